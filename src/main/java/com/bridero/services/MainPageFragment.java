/*
 * Builds the home screen inside its host activity: a navigation drawer, a toolbar, bottom buttons,
 * a quick-pay button and a five-column grid of service tiles with a banner carousel at the top.
 * onCreateView wires the views and starts loadMenuItems. That method's background task fills the
 * shared menuItems list from the local service_codes table and from preference flags, then hands a
 * copy to MenuAdapter. Tile, button, banner and drawer taps all lead to openSection. It either
 * lays a destination fragment over this one or, when nobody is signed in, starts Auth_Activity
 * with request code 600, and onActivityResult reopens the chosen section afterwards. Logout runs
 * in LogoutTask, which clears the preferences and recreates the activity.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.dortarix.ec.sdk.api.core.CardPayment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment that serves as the click listener for its own buttons. The fields prefs,
 * connectionChecker, analytics, loginText and drawerLayout are set in onCreateView and read by
 * every later handler, so no handler may run before that method has finished.
 */
public final class MainPageFragment extends Fragment implements
        View.OnClickListener {
    private FirebaseAnalytics analytics;
    private AppCompatActivity actionBarActivity;
    private DrawerLayout drawerLayout;
    private ProgressDialog progressDialog;
    private FragmentTransaction fragmentTransaction;
    private SharedPreferences prefs;
    private NetworkChecker connectionChecker;
    private TextView notifyText, loginText;
    private Button loginButton, homeButton, historyButton, profileButton;
    private Toolbar toolbar;
    private AutoScrollViewPager bannerPager;
    private RecyclerView menuRecycler;
    private MenuAdapter menuAdapter;
    private GridLayoutManager gridLayoutManager;
    private View rootView;
    /**
     * Starts as a color resource id and is overwritten in onCreateView with the ThemeHelper accent
     * value. onBindViewHolder passes it to ContextCompat.getColor, which reads it as a resource id
     * when tinting tile icons.
     */
    private int primaryColor = R.color.teal_600;
    /**
     * Written by requestLogout on the background thread and read by onPostExecute on the main
     * thread. It stays null when the user was not signed in or when the request threw before the
     * assignment.
     */
    private org.json.JSONObject logoutResponse = null;
    /**
     * Value returned by requestLogout. It changes from the empty string only when that call
     * throws.
     */
    private String verifyResult = "";
    int pageIndex = 0;
    String apiKey = "12345454adsa";
    CardPayment cardPayment = new CardPayment();
    ExecutorService executor = Executors.newSingleThreadExecutor();

    String pendingType = "";

    /**
     * Static guard that lets openSection commit one destination fragment. openSection sets it to
     * true and only onCreateView sets it back to false; while it is true, openSection still builds
     * the fragment but commits nothing.
     */
    static boolean fragmentBusy = false;

    private final ArrayList<String> menuItems = new ArrayList<>();
    /**
     * Static slot holding the last destination fragment built by openSection, by the help drawer
     * item or by the notification click.
     */
    private static Fragment currentFragment;
    /**
     * Transaction used only by the help drawer item.
     */
    private static FragmentTransaction pendingTransaction;

    androidx.recyclerview.widget.DiffUtil.ItemCallback itemCallback = new androidx.recyclerview.widget.DiffUtil.ItemCallback() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return false;
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return false;
        }
    };

    public MainPageFragment() {
    }

    /**
     * All setup runs in one try block. An exception at any step is logged, the remaining listeners
     * stay unset, and whatever rootView holds at that moment is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        try {
            // prefs and connectionChecker must be assigned before loadMenuItems and before any
            // listener fires, because both are read without null checks.
            connectionChecker = new NetworkChecker(getActivity());
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Started before the layout is inflated. Its onPostExecute touches menuRecycler and
            // loginButton, which are assigned further down. That step is posted to the main
            // thread, and this method holds the main thread, so it cannot run until onCreateView
            // returns.
            loadMenuItems("");

            rootView = inflater.inflate(R.layout.fragment_mainpage,
                    container, false);

            setHasOptionsMenu(true);
            loginText = rootView.findViewById(R.id.mlogin_button);
            loginText.setOnClickListener(this);

            menuRecycler = rootView.findViewById(R.id.mainpage_recyclerview);
            // zero out the item animator's duration
            menuRecycler.getItemAnimator().setChangeDuration(0L);
            // A fixed size lets content changes skip re-measuring the RecyclerView itself. Up to
            // 20 off-screen holders stay cached, so scrolling back reuses them directly.
            menuRecycler.setHasFixedSize(true);
            menuRecycler.setItemViewCacheSize(20);
            menuRecycler.setDrawingCacheEnabled(true);

            // accent color used to tint the menu icons
            final ThemeHelper themeHelper = new ThemeHelper(getActivity());
            primaryColor = themeHelper.getAccentColor();

            toolbar = rootView.findViewById(R.id.supermain_toolbar);
            // The cast requires the host to be an AppCompatActivity. If it is not, the
            // ClassCastException is caught below and the rest of the setup, including the drawer,
            // is skipped.
            actionBarActivity = (AppCompatActivity) getActivity();
            actionBarActivity.setSupportActionBar(toolbar);

            analytics = FirebaseAnalytics.getInstance(getActivity());

            FloatingActionButton quickpayButton = rootView.findViewById(R.id.quickpay_floatbutton);
            quickpayButton.setOnClickListener(this);

            // Clears the guard that openSection sets, so a freshly created view can open a section
            // again.
            fragmentBusy = false;

            homeButton = rootView.findViewById(R.id.home_button);
            homeButton.setOnClickListener(this);
            historyButton = rootView.findViewById(R.id.history_button);
            historyButton.setOnClickListener(this);
            profileButton = rootView.findViewById(R.id.profile_button);
            profileButton.setOnClickListener(this);
            rootView.findViewById(R.id.manage_button).setOnClickListener(this);

            final NavigationView navigationView = rootView.findViewById(R.id.mainpage_naviview);
            // first child of the navigation header container
            View headerLayout = navigationView.getHeaderView(0);

            drawerLayout = rootView.findViewById(R.id.drawer_layout);
            // The drawer-header login button does not open login itself. It closes the drawer and,
            // 200 ms later, clicks loginText, which reuses the mlogin_button path in onClick, with
            // its connection check.
            loginButton = headerLayout.findViewById(R.id.mlogin_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String token = prefs.getString("a_token", "");
                        // A stored token of five characters or fewer, including the empty default,
                        // counts as signed out. loadMenuItems uses the same test to decide whether
                        // this button is visible.
                        if (token.length() <= 5) {
                            Log.e("Login", "Login");
                            trackSelection("Mainpage Button", "Login");
                            drawerLayout.closeDrawers();
                            // The 200 ms delay lets the drawer finish closing before the next
                            // screen appears.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loginText.performClick();
                                }
                            }, 200);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            navigationView
                    .setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem item) {
                            Log.e("id is ", String.valueOf(item.getItemId()));
                            int id = item.getItemId();
                            trackSelection("Mainpage menu", item.getTitle().toString());

                            // Flips the item's checked state on each selection.
                            if (item.isChecked())
                                item.setChecked(false);
                            else
                                item.setChecked(true);
                            drawerLayout.closeDrawers();
                            // Each case defers its work by the same 200 ms so the drawer close
                            // animation can finish. The listener returns true for every id,
                            // including ids not listed, so every selection counts as handled.
                            switch (id) {
                                case R.id.action_preferences:
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(getActivity(), SettingsActivity.class);
                                            // Request code 95 makes onActivityResult recreate the
                                            // activity, so changes made in settings take effect on
                                            // a fresh activity.
                                            startActivityForResult(intent, 95);
                                        }
                                    }, 200);
                                    return true;
                                case R.id.action_logout:
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Only a signed-in user, by the is_in flag, gets the
                                                // confirmation dialog. Anyone else sees a toast.
                                                if (prefs.getBoolean("is_in", false)) {
                                                    AlertDialog.Builder logoutDialog = new AlertDialog.Builder(getActivity());
                                                    logoutDialog.setMessage(R.string.logout_dialog);
                                                    logoutDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            trackSelection("Mainpage Button", "Logout");
                                                            if (connectionChecker.isConnected()) {
                                                                Log.d("logout", "called");
                                                                // LogoutTask takes the login id from prefs, not from
                                                                // this argument. The task runs only when
                                                                // connectionChecker reports a connection.
                                                                new LogoutTask().execute("fff");
                                                            } else {
                                                                Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                    logoutDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                                    logoutDialog.create().show();
                                                } else {
                                                    Toast.makeText(getActivity(), getString(R.string.logout_msg), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                Log.e("crash", "error on aboutus");
                                            }
                                        }
                                    }, 200);
                                    return true;
                                case R.id.action_merchant:
                                    // register for a merchant account
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Goes through openSection, so a signed-out user is
                                            // sent to Auth_Activity first and comes back here
                                            // through request code 600.
                                            openSection("Agent Enrollment");
                                        }
                                    }, 200);
                                    return true;
                                case R.id.action_about:
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Intent intent = new Intent(getActivity(), AboutActivity.class);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                Log.e("crash", "error on aboutus");
                                            }
                                        }
                                    }, 200);
                                    return true;
                                case R.id.action_help:
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Unlike openSection, the help item replaces this
                                            // fragment instead of hiding it, and it ignores both
                                            // fragmentBusy and sign-in state. Back still returns
                                            // here because of addToBackStack.
                                            currentFragment = new HelpFragment();

                                            pendingTransaction = getActivity().getSupportFragmentManager()
                                                    .beginTransaction();

                                            pendingTransaction.replace(R.id.fragment_container,
                                                    currentFragment, null)
                                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
                                        }
                                    }, 200);
                                    return true;
                                case R.id.action_rateus:
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The market scheme opens the store app. When no
                                                // activity can handle it, the web listing for the
                                                // same package opens instead.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                                            }
                                        }
                                    }, 200);
                                    return true;
                            }
                            return true;
                        }
                    });

            // Links the toolbar's navigation icon to the drawer. syncState sets the icon to match
            // the drawer's current open or closed state.
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                    getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_open) {
            };

            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();

        } catch (Exception e) {
            Log.e("fatal", "crash on frag mainpage create " + e.toString());
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Runs each time the fragment resumes. A sign-in finished in Auth_Activity therefore shows up
     * as a greeting on return, and a language change is applied again.
     */
    @Override
    public void onResume() {
        try {
            if (prefs.getBoolean("is_in", false)) {
                // Signed-in users see the welcome string followed by the stored username; an
                // absent username gives the greeting alone.
                loginText.setText(getString(R.string.user_welcome) + " "
                        + prefs.getString("username", ""));
            } else {
                loginText.setText("Login/Register");
            }

            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String lang = sharedPref.getString("pref_lang", "en");

                // Applies the stored language code, default en, to the JVM default locale and to
                // this fragment's resources. Text already on screen stays in the old language
                // until it is set again.
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.setLocale(locale);
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            } catch (Exception e) {
                Log.e("crash", "setting language");
            }

        } catch (Exception e) {
            Log.e("crash", "error on fragment main resume");
            e.printStackTrace();
        }

        super.onResume();
    }

    /**
     * Stops the banner carousel. bannerPager is non-null only after a BannerViewHolder has been
     * created, so the null check covers a grid that never showed the banner.
     */
    @Override
    public void onPause() {
        try {
            if (bannerPager != null) {
                bannerPager.stopAutoScroll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The notification action uses a custom action view, so its count text and image are wired by
     * hand. Clicks on the image go to onClick, not to onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        try {
            menuInflater.inflate(R.menu.main, menu);
            MenuItem myMenuItem = menu.findItem(R.id.action_notify);
            View view = myMenuItem.getActionView();

            notifyText = view.findViewById(R.id.notify_text);
            ImageView notifyImg = view.findViewById(R.id.notify_image);
            notifyImg.setOnClickListener(this);
            // The count is stored as a string. The default 0 is shown when nothing has been saved.
            notifyText.setText(prefs.getString("notification_count", "0"));
        } catch (Exception e) {
            Log.e("error", "on create options menu");
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Both the share item and the notification item build a plain-text share chooser with a store
     * link. The super call's result is returned in every case, so this method never marks the item
     * as handled itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_share:
                case R.id.notify_image:
                    final String appLink = "https://play.google.com/store/apps/details?id=com.bridero.services";
                    String shareBody = "I tried this app for recharge and its cool\n" + Uri.parse(appLink);
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, "Share the news in"));
                    break;
            }
        } catch (Exception e) {
            Log.e("crash", "error on onOptionsItemSelected" + e);
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes clicks from views that registered this fragment as their listener. Quick pay and home
     * open Quick Pay Data without a connection check. The three bottom buttons need a connection
     * and pass their visible label to openSection, so each label must match a title there.
     */
    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.quickpay_floatbutton:
                case R.id.home_button:
                    trackSelection("Mainpage Button", "Quickpay");
                    openSection("Quick Pay Data");
                    return;
                case R.id.profile_button:
                case R.id.history_button:
                case R.id.manage_button:
                    if (connectionChecker.isConnected()) {
                        // The button text is the section key. A button reading History opens
                        // HistoryFragment, and a label with no match falls through to
                        // ServicesFragment.
                        Button button = (Button) view;
                        openSection(button.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                    }
                    return;
                case R.id.mlogin_button:
                    if (connectionChecker.isConnected()) {
                        try {
                            // A signed-in user gets no action from this button.
                            if (!prefs.getBoolean("is_in", false)) {
                                trackSelection("Mainpage Button", "Login");
                                openSection("Login");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                    }
                    return;
                // Adds NotifyFragment on top under the tag noti without going through openSection,
                // so neither fragmentBusy nor sign-in state is checked.
                case R.id.notify_image:
                    fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    currentFragment = new NotifyFragment();
                    fragmentTransaction.hide(this);
                    fragmentTransaction.add(R.id.fragment_container, currentFragment, "noti");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return;
            }
        } catch (Exception e) {
            Log.e("crash", "error on main frag click " + e.toString());
            // Failures are logged to the console and to Crashlytics, and the click is dropped.
            com.crashlytics.android.Crashlytics.log(Log.ERROR, "crash", "error on main frag click");
        }
    }

    /**
     * Maps a section title to a destination fragment and shows it over this one, or sends the user
     * to Auth_Activity. Auth is used when nobody is signed in, or when the title is Login even for
     * a signed-in user. The auth screen returns through request code 600 with selected_option,
     * which onActivityResult passes back here. Any title not listed, such as a service-code tile
     * read from the database, opens ServicesFragment with that title as bundle_type.
     */
    private void openSection(String itemTitle) {
        try {
            if (prefs.getBoolean("is_in", false)) {
                if (!itemTitle.equals("Login")) {
                    Bundle bundle = new Bundle();
                    if (itemTitle.equals("Quick Pay Data")) {
                        currentFragment = new QuickPayFragment();
                    } else if (itemTitle.equals("Manage Info")) {
                        currentFragment = new ManageCardsFragment();
                    } else if (itemTitle.equals("Notification")) {
                        currentFragment = new NotifyFragment();
                    } else if (itemTitle.equals("History")) {
                        currentFragment = new HistoryFragment();
                    } else if (itemTitle.equals("My Profile")) {
                        currentFragment = new WalletProfileFragment();
                    } else if (itemTitle.equals("Invite Friends")) {
                        currentFragment = new InviteFragment();
                    } else if (itemTitle.equals(getString(R.string.title_managetickets))) {
                        currentFragment = new TicketHistoryFragment();
                    } else if (itemTitle.equals("Bus Tickets")) {
                        currentFragment = new BusTicketsFragment();
                    } else if (itemTitle.equals("Domestic Flights")) {
                        // Both flight titles open FlightTicketsFragment. bundle_type carries the
                        // title, which is all that tells the two apart.
                        currentFragment = new FlightTicketsFragment();
                    } else if (itemTitle.equals("International Flights")) {
                        currentFragment = new FlightTicketsFragment();
                    } else if (itemTitle.equals("Hotels")) {
                        currentFragment = new HotelSearchFragment();
                    } else if (itemTitle.equals("Money Transfer")) {
                        currentFragment = new MoneyTransferFragment();
                    } else if (itemTitle.equals("Gift Cards")) {
                        currentFragment = new VoucherListFragment();
                    } else if (itemTitle.equals("Hot Deals")) {
                        currentFragment = new HotDealsFragment();
                    } else if (itemTitle.equals("Digital Gold")) {
                        currentFragment = new GoldFragment();
                    } else if (itemTitle.equals("Agent Enrollment")) {
                        currentFragment = new AgentEnrollFragment();
                    } else {
                        currentFragment = new ServicesFragment();
                    }

                    // While the guard is set, the fragment built above is discarded. The flag
                    // stays set after commit, so further sections open only after onCreateView
                    // runs again.
                    if (!fragmentBusy) {
                        fragmentBusy = true;
                        fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        bundle.putString("bundle_type", itemTitle);
                        bundle.putBoolean("create_quickpay", false);
                        currentFragment.setArguments(bundle);
                        // hide keeps this fragment alive beneath the new one, and addToBackStack
                        // lets back reveal it again. The title doubles as the new fragment's tag,
                        // and create_quickpay is always false from here.
                        fragmentTransaction.hide(this);
                        fragmentTransaction.add(R.id.fragment_container, currentFragment, itemTitle);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                } else {
                    Intent auth_intent = new Intent(getActivity(), Auth_Activity.class);
                    auth_intent.putExtra("selected_option", itemTitle);
                    // onActivityResult handles request code 600 and reopens the section named in
                    // selected_option.
                    startActivityForResult(auth_intent, 600);
                }
            } else {
                Intent auth_intent = new Intent(getActivity(), Auth_Activity.class);
                auth_intent.putExtra("selected_option", itemTitle);
                startActivityForResult(auth_intent, 600);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three request codes. 500 marks the app as rated, so the next loadItems drops the
        // Rateus tile. 95 recreates the activity after settings. 600 reopens the section requested
        // before auth.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case 500:
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("is_rated", true);
                    editor.apply();
                    break;
                case 95:
                    FragmentActivity thisActivity = getActivity();
                    thisActivity.recreate();
                    break;
                case 600:
                    // Only an action other than login_done or login_cancelled reopens the section.
                    // A null result intent or a missing action throws and is caught, so nothing
                    // opens in that case.
                    String processAction = data.getStringExtra("action");
                    if (!processAction.equals("login_done") && !processAction.equals("login_cancelled")) {
                        String sectionName = data.getStringExtra("selected_option");
                        openSection(sectionName);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("crash", "on activityresult main");
            e.printStackTrace();
        }
    }

    /**
     * Logs a SELECT_CONTENT analytics event with the given category and item name. A failure, such
     * as analytics still being null, is only logged.
     */
    private void trackSelection(String category, String name) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            Log.e("crash", "error in analytics");
            e.printStackTrace();
        }
    }

    /**
     * Fills menuItems off the main thread and then installs an adapter on the main thread. With
     * type refresh it only sets a new adapter and keeps the existing layout manager, so it relies
     * on an earlier call with another type. Any other value, such as the empty string from
     * onCreateView, also builds the grid layout manager.
     */
    @SuppressLint("StaticFieldLeak")
    final void loadMenuItems(final String type) {
        AsyncTask<String, Void, Object> shortcutAsync = new AsyncTask<String, Void, Object>() {
            final int count = 0;

            @Override
            protected void onPreExecute() {
                try {
                    Log.i("init main ", "type is " + type);
                } catch (Exception e) {
                    Log.e("crash", "preex");
                }
            }

            @Override
            protected final Object doInBackground(String... params) {
                return loadItems();
            }

            // Order of the list is fixed: "Images", "Recharge and Bills", the database codes,
            // "Ticketing" with its entries, then "Others" with its entries, then "Rateus" until the
            // user has rated the app. For a USR user with 3 active codes who has not rated the
            // list holds 2 + 3 + 6 + 1 + 3 + 1 = 16 items.
            private Object loadItems() {
                try {
                    // Cleared first so a repeated load does not append a second copy. Each
                    // MenuAdapter keeps its own copy, so adapters already built are not affected
                    // by this clear.
                    menuItems.clear();

                    SQLiteDatabase db = DatabaseHelper.getInstance(getActivity())
                            .getReadableDatabase();
                    db.enableWriteAheadLogging();
                    // Distinct active sub-service codes under Bill Payments and Recharge, sorted
                    // ascending, become tiles between the Recharge and Bills header and the
                    // Ticketing header. The status is bound as a query parameter.
                    String dbQuery = "select distinct sub_service_code from service_codes where main_service_code in ('Bill Payments','Recharge') AND status = ? order by sub_service_code asc";
                    String[] dbParams = new String[]{"ACT"};
                    Cursor cursor = db.rawQuery(dbQuery, dbParams);
                    menuItems.add("Images");
                    menuItems.add("Recharge and Bills");
                    if (cursor.moveToFirst()) {
                        do {
                            String category = cursor.getString(cursor.getColumnIndex("sub_service_code"));
                            menuItems.add(category);
                        } while (cursor.moveToNext());
                    }
                    menuItems.add("Ticketing");
                    menuItems.add("Bus Tickets");
                    menuItems.add("Domestic Flights");
                    menuItems.add("International Flights");
                    menuItems.add("My Bookings");
                    menuItems.add("Others");

                    // USR is the default, so an unset user_type gets Invite Friends. AGT gets
                    // Money Transfer instead, and any other type gets neither.
                    if (prefs.getString("user_type", "USR").equalsIgnoreCase("USR")) {
                        menuItems.add("Invite Friends");
                    }

                    if (prefs.getString("user_type", "USR").equalsIgnoreCase("AGT")) {
                        menuItems.add("Money Transfer");
                    }

                    menuItems.add("Gift Cards");
                    menuItems.add("Digital Gold");
                    menuItems.add("Hot Deals");
                    // The Rateus row stays until is_rated is stored, whether by the rating bar or
                    // by request code 500.
                    if (!prefs.getBoolean("is_rated", false)) {
                        menuItems.add("Rateus");
                    }

                    cursor.close();
                    db.close();

                } catch (SQLiteException e) {
                    try {
                        new DatabaseHelper(getActivity()).createDatabase();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The task's result is always null. onPostExecute works from the shared menuItems
                // list instead.
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
                try {
                    Log.i("init values ", "in post cat is " + type);
                    if (type.equalsIgnoreCase("refresh")) {
                        menuAdapter = new MenuAdapter(menuItems);
                        menuRecycler.setAdapter(menuAdapter);
                    } else {
                        // Five columns. Tiles take one column, while the header, banner and rating
                        // rows take all five.
                        gridLayoutManager = new GridLayoutManager(getContext(), 5);

                        gridLayoutManager.setAutoMeasureEnabled(true);
                        // section headers span the full row
                        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                // Reads menuAdapter.items rather than menuItems, so spans follow
                                // the copy the adapter shows. menuAdapter is assigned below,
                                // before any layout pass asks for a span.
                                try {
                                    // "Login" is not added by loadItems. It only takes the full
                                    // row if put in the list elsewhere.
                                    return (menuAdapter.items.get(position).equals("Images") ||
                                            menuAdapter.items.get(position).equals("Recharge and Bills") ||
                                            menuAdapter.items.get(position).equals("Ticketing") ||
                                            menuAdapter.items.get(position).equals("Others") ||
                                            menuAdapter.items.get(position).equals("Login") ||
                                            menuAdapter.items.get(position).equals("Rateus")) ? 5 : 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return 0;
                                }
                            }
                        });

                        menuRecycler.setLayoutManager(gridLayoutManager);

                        menuAdapter = new MenuAdapter(menuItems);
                        menuRecycler.setAdapter(menuAdapter);
                    }

                    // Uses the same token-length test as the drawer login handler: five characters
                    // or fewer shows the header login button.
                    if (prefs.getString("a_token", "").length() <= 5) {
                        loginButton.setVisibility(View.VISIBLE);
                    } else {
                        loginButton.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Log.e("error", "cannot get version name");
                    e.printStackTrace();
                }
            }
        };

        shortcutAsync.execute();
    }

    // menu adapter
    final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The adapter's own copy of the list passed in, so later clears of menuItems do not change
         * what it shows.
         */
        final ArrayList<String> items;

        MenuAdapter(ArrayList<String> items) {
            this.items = new ArrayList<>(items);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType equals the position (see getItemViewType), so the title at that position
            // picks the layout. The three header titles, Rateus and Images get their own layouts,
            // and every other title becomes a clickable tile. With one type per position, a holder
            // is never reused for a different position.
            View view;
            switch (items.get(viewType)) {
                case "Recharge and Bills":
                case "Ticketing":
                case "Others":
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mainpage_header, parent, false);
                    return new HeaderViewHolder(view);
                case "Rateus":
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mini_rateus_layout, parent, false);
                    return new RatingViewHolder(view);
                case "Images":
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mini_scrollimages, parent, false);
                    final BannerViewHolder bvh = new BannerViewHolder(view);
                    bvh.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    return bvh;
            }

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_main, parent, false);
            final MenuViewHolder holder = new MenuViewHolder(view);

            // The position is read at click time through getAdapterPosition, so the title that
            // opens matches the holder's current place in the list.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        trackSelection("Mainpage", items.get(holder.getAdapterPosition()));
                        Bundle b = new Bundle();
                        if (connectionChecker.isConnected()) {
                            openSection(items.get(holder.getAdapterPosition()));
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e("crash", "error on main fragment");
                        e.printStackTrace();
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            // Only headers and tiles receive data here. The banner and rating holders set
            // themselves up in their constructors.
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).headerTitle.setText(items.get(pos));
            } else if (holder instanceof BannerViewHolder) {
            } else if (holder instanceof SpacerViewHolder) {
            } else if (holder instanceof RatingViewHolder) {
            } else if (holder instanceof EmptyViewHolder) {
            } else {
                ((MenuViewHolder) holder).label.setText(items.get(pos));
                try {
                    com.squareup.picasso.Picasso picasso = com.squareup.picasso.Picasso.with(getContext());
                    // The icon name is the title with every space removed, plus .png; for example,
                    // Bus Tickets gives BusTickets.png under the static image path.
                    String url = "https://cdn.mobile-app.example/img/static_v1/main/" + items.get(pos).replaceAll(" ", "") + ".png";
                    // The first request may use the network. The second request for the same
                    // ImageView replaces it and reads only the offline cache. On a cache miss, the
                    // error callback loads again without fade and only logs a final failure.
                    picasso.load(url).into(((MenuViewHolder) holder).icon, null);

                    // try the offline cache first, fall back to the network
                    com.squareup.picasso.RequestCreator offlineRequest = com.squareup.picasso.Picasso.with(getActivity()).load(url);
                    offlineRequest.networkPolicy(com.squareup.picasso.NetworkPolicy.OFFLINE);
                    offlineRequest.into(((MenuViewHolder) holder).icon, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    com.squareup.picasso.Picasso.with(getActivity())
                                            .load(url)
                                            .noFade()
                                            .into(((MenuViewHolder) holder).icon, new com.squareup.picasso.Callback() {
                                                @Override
                                                public void onSuccess() {
                                                }

                                                @Override
                                                public void onError() {
                                                    Log.v("Picasso", "Could not fetch image");
                                                }
                                            });
                                }
                            });

                    ((MenuViewHolder) holder).icon.setColorFilter(ContextCompat
                            .getColor(getActivity(), primaryColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(final int position) {
            // Returning the position as the type lets onCreateViewHolder read the title and pick a
            // layout without a separate type table.
            return position;
        }

        /**
         * Tile holder with a label and an icon, both filled by onBindViewHolder.
         */
        final class MenuViewHolder extends RecyclerView.ViewHolder {
            final TextView label;
            final ImageView icon;

            MenuViewHolder(View v) {
                super(v);
                this.label = v.findViewById(R.id.menuname_label);
                this.icon = v.findViewById(R.id.menuicon_imageview);
            }
        }

        /**
         * Row that asks for a rating. The card itself is not clickable; only the rating bar
         * reacts.
         */
        final class RatingViewHolder extends RecyclerView.ViewHolder {
            final RatingBar ratingBar;
            final CardView ratingCard;

            RatingViewHolder(View itemView) {
                super(itemView);

                ratingCard = itemView.findViewById(R.id.cardview_rating);
                ratingCard.setClickable(false);
                ratingBar = itemView.findViewById(R.id.ratingBar);
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // Four or five stars open the store listing and mark the app as rated.
                        // Three stars or fewer show a dialog offering to send feedback by email or
                        // to go to the store anyway.
                        if (rating > 3) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                            }
                            // The flag is written after the store opens. The Rateus row leaves the
                            // grid the next time loadItems runs, not in the current list.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("is_rated", true);
                            editor.apply();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("We are sorry");
                            builder.setMessage("Can you provide us a feedback on what went wrong so that we can avoid the same issues again in the future ?");

                            builder.setPositiveButton(R.string.update_yes_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.setType("message/rfc822");
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mobile-app.example"});
                                    // The email subject carries the stored login id, which is
                                    // empty when none is saved.
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Application feedback from " + prefs.getString("loginid", ""));
                                    try {
                                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback)));
                                    } catch (ActivityNotFoundException e) {
                                    }
                                }
                            });

                            builder.setNegativeButton(R.string.update_no_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Request code 500 makes onActivityResult store is_rated
                                        // again on return. The fallback web intent does not report
                                        // back, which is why the flag is also written right away
                                        // below.
                                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bridero.services")), 500);
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bridero.services")));
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("is_rated", true);
                                    editor.apply();
                                }
                            });

                            builder.create().show();
                        }
                    }
                });
            }
        }

        /**
         * Section header holder; onBindViewHolder puts the header title into its TextView.
         */
        final class HeaderViewHolder extends RecyclerView.ViewHolder {
            final TextView headerTitle;

            HeaderViewHolder(View v) {
                super(v);
                this.headerTitle = v.findViewById(R.id.headerTitle);
            }
        }

        final class EmptyViewHolder extends RecyclerView.ViewHolder {
            protected EmptyViewHolder() {
                super(null);
            }
        }

        /**
         * Builds the banner carousel from the banner_images preference. That preference is a JSON
         * object whose values array holds url and action pairs; when it is absent, a one-entry
         * default is used.
         */
        final class BannerViewHolder extends RecyclerView.ViewHolder {
            BannerPagerAdapter bannerAdapter;
            final DotsIndicator dotsIndicator;

            BannerViewHolder(View view) {
                super(view);
                org.json.JSONObject bannerJson = null;
                try {
                    // If the JSON fails to parse, the exception is caught, bannerAdapter stays
                    // null and the pager is given a null adapter.
                    bannerJson = new org.json.JSONObject(prefs.getString("banner_images",
                            "{\"values\":[{\"url\": \"https://s19.postimg.cc/bldf84z6r/3-min.png\",\"action\": \"https://social.example/mobile-app\"}]}"));
                    bannerAdapter = new BannerPagerAdapter(getActivity(),
                            bannerJson.getJSONArray("values"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dotsIndicator = view.findViewById(R.id.dots_indicator);

                // Stored in the fragment field so onPause can stop auto scrolling. With one view
                // type per position, only the Images row creates this holder.
                bannerPager = view.findViewById(R.id.pager_introduction);
                bannerPager.startAutoScroll();
                // Pages advance every 3000 ms. With cycle on, the pager wraps from the last page
                // back to the first.
                bannerPager.setInterval(3000);
                bannerPager.setCycle(true);

                // Keeps up to five pages on each side alive, so small banner sets are not rebuilt
                // while swiping. Touching stops auto scroll.
                bannerPager.setOffscreenPageLimit(5);
                bannerPager.setBorderAnimation(false);
                bannerPager.setStopScrollWhenTouch(true);

                bannerPager.setAdapter(bannerAdapter);
                dotsIndicator.setViewPager(bannerPager);
                bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }
                });
            }
        }

        final class SpacerViewHolder extends RecyclerView.ViewHolder {
            protected SpacerViewHolder() {
                super(null);
            }
        }
    }

    /**
     * Page adapter over a JSON array of objects, each with url and action. Each page loads its
     * image with Picasso and, when tapped, follows its action.
     */
    final class BannerPagerAdapter extends PagerAdapter {
        private final Context context;
        final org.json.JSONArray urls;
        org.json.JSONObject currentItem = null;
        private int position = 0;

        BannerPagerAdapter(final Context context, final org.json.JSONArray urls) {
            this.context = context;
            this.urls = urls;
        }

        @Override
        public int getCount() {
            return urls.length();
        }

        /**
         * Inflates an intro_home page for the given position, starts the image load, attaches the
         * tap handler and adds the page to the container. The returned view is the key that
         * isViewFromObject and destroyItem later check.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.intro_home, container, false);

            final ImageView b = view.findViewById(R.id.img_pager_item);

            try {
                org.json.JSONObject item = this.urls.getJSONObject(position);
                com.squareup.picasso.Picasso.with(context);
                final String url = item.getString("url");
                // If the load fails, the same URL is tried once more without fade; a second
                // failure is only logged.
                com.squareup.picasso.Picasso.with(getActivity())
                        .load(url)
                        .into(b, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                com.squareup.picasso.Picasso.with(getActivity())
                                        .load(url)
                                        .noFade()
                                        .into(b, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                            }

                                            @Override
                                            public void onError() {
                                                Log.v("Picasso", "Could not fetch image");
                                            }
                                        });
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a banner needs a connection; without one, a toast is shown.
                    if (connectionChecker.isConnected()) {
                        try {
                            // Uses the page's own position, captured by this listener from the
                            // method argument, not the adapter's position field.
                            currentItem = BannerPagerAdapter.this.urls.getJSONObject(position);
                            String action = currentItem.getString("action");
                            // An action containing https opens as a view intent. Any other text
                            // that does not contain null is treated as a section title for
                            // openSection, so Hot Deals opens HotDealsFragment. Text containing
                            // null does nothing.
                            if (action.contains("https")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                                startActivity(intent);
                            } else if (!action.contains("null")) {
                                openSection(action);
                            }
                        } catch (org.json.JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Moves the adapter-wide counter through 0 to length minus 1 and back to 0. Page
            // content and clicks use the position argument instead.
            if (this.position >= urls.length() - 1)
                this.position = 0;
            else
                this.position++;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(final ViewGroup container, int position, final Object object) {
            // The cast requires the root of the intro_home page inflated above to be a
            // LinearLayout.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // A page belongs to this adapter when its view is the one instantiateItem returned.
            return view == object;
        }
    }

    /**
     * AsyncTask that shows a progress dialog, calls the logout endpoint in the background and
     * then, on the main thread, clears the preferences and recreates the activity.
     */
    @SuppressLint("StaticFieldLeak")
    final class LogoutTask extends
            AsyncTask {
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(),
                    "", getString(R.string.async_process_txn));
        }

        protected final Object doInBackground(Object[] voids) {
            return requestLogout();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate((Object[]) values);
        }

        protected void onPostExecute(Object obj) {
            // The cast accepts the String that requestLogout returns.
            super.onPostExecute((String) obj);
            try {
                progressDialog.dismiss();
                // A response flag other than 1 first shows the server's status_msg. The flag does
                // not decide whether the preferences are cleared below.
                if (logoutResponse.optInt("flag", 0) != 1) {
                    Toast.makeText(getActivity(), logoutResponse.getString("status_msg"), Toast.LENGTH_SHORT).show();
                }
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    // clear removes every key, including is_in, a_token, is_rated and pref_lang,
                    // so the recreated activity starts signed out and with default settings.
                    editor.clear();
                    editor.apply();
                    getActivity().recreate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("crash", "crash in server response on logout " + e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Posts the stored login id as JSON to Account/Logout through ApiClient, but only when
         * is_in is set. On flag 1 it also resets PaymentsActivity.sessionIndexes and clears
         * BrideroAnalytics.pendingItems. Any exception sets verifyResult, and that value is
         * returned.
         */
        private String requestLogout() {
            try {
                ApiClient client = ApiClient.getInstance(getActivity());
                org.json.JSONObject dataObj = new org.json.JSONObject();
                if (prefs.getBoolean("is_in", false)) {
                    dataObj.put("loginid", prefs.getString("loginid", ""));
                    logoutResponse = client.requestJson("Account/Logout", dataObj.toString());
                    if (logoutResponse.optInt("flag", 0) == 1) {
                        try {
                            PaymentsActivity.sessionIndexes = null;
                            BrideroAnalytics.pendingItems.clear();
                        } catch (Exception e) {
                            Log.e("error", "in reset");
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                verifyResult = "verify_executed";
            }
            return verifyResult;
        }
    }
}
