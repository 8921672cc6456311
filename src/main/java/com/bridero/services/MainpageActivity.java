/*
 * Hosts the app's main screen. onCreate applies the theme and the saved "pref_lang" locale, then
 * fills R.id.fragment_container with a fragment chosen by the launch intent's action; any action
 * it does not recognize gets the home fragment, tagged "main". While the activity is resumed, two
 * receivers run: one reacts to status codes from the download service, and the other resends a
 * stored transaction when the network comes back. The status 1 handler, request code 3 and the
 * service-code sync all look up the fragment tagged "main" and cast it to MainPageFragment.
 * openOption only opens account screens when the "is_in" preference is set; otherwise it starts
 * Auth_Activity with request code 600, and the result of that activity calls openOption again. The
 * inner task replaces the service_codes table with server data, then resets "update_count" and
 * stores the newest sync date.
 */
package com.bridero.services;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MainpageActivity extends AppCompatActivity implements SyncEvents.SyncListener, GoldFragment.OnFragmentInteractionListener {

    /**
     * Created once with the activity and committed under the tag "main" only when the intent
     * action matches none of the shortcut actions in onCreate.
     */
    private final MainPageFragment homeFragment = new MainPageFragment();
    /**
     * Set by a back press on an empty back stack and cleared 2000 ms later. A second press while
     * it is true finishes the activity.
     */
    private boolean exitPressed = false;
    /**
     * Read in onCreate. The receiver parses its versionName as a double, so a name such as "9.03"
     * compares as the number 9.03.
     */
    private PackageInfo packageInfo;
    private NetworkChecker appInitializer;
    /**
     * Default shared preferences, assigned first in onCreate. Both receivers, openOption and the
     * sync task read them.
     */
    private SharedPreferences prefs;
    private FirebaseAnalytics analytics;
    private Fragment selectedFragment;
    /**
     * Reassigned in openOption because a committed transaction cannot be committed again. Each
     * navigation starts a new one.
     */
    private FragmentTransaction fragmentTransaction;

    private final String logTag = "DownloadService";

    /**
     * Reacts to the "STATUS" code sent on "com.bridero.service.receiver". 1 runs the update or
     * offer check and refreshes the menu, 3 resets session state and recreates, 15 re-syncs
     * service codes, and 101 recreates. It is registered in onResume and unregistered in onPause,
     * so nothing is received while the activity is paused.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            Log.i(logTag, "received from result");
            Bundle bundle = arg1.getExtras();
            if (bundle != null) {
                int mResultCode = bundle.getInt("STATUS");
                Log.i("DownloadService", "Rcode iss" + String.valueOf(mResultCode));


                try {
                    // This parse runs before the code is examined. A versionName that is not a
                    // number throws here, and the catch at the end skips every status branch,
                    // including 3, 15 and 101.
                    double currentVersion = Double.parseDouble(packageInfo.versionName);
                    if (mResultCode == 1) {
                        // With no stored "lapp_version" the default 0.0 never exceeds a
                        // non-negative version, so no update dialog appears. With installed 9.03
                        // and stored 9.1, 9.03 < 9.1 and the dialog is shown.
                        double lversion = Double.parseDouble(prefs.getString("lapp_version", "0.0"));
                        if (currentVersion < lversion) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainpageActivity.this);
                            builder.setTitle(R.string.update_title_label);
                            String version = " " + String.valueOf(lversion) + " ";
                            builder.setMessage(getString(R.string.update_msg1_label) + version + getString(R.string.update_msg2_label));
                            builder.setPositiveButton(R.string.update_yes_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Opens the store app's details page first. If no activity
                                        // handles that URI, ActivityNotFoundException falls
                                        // through to the web page below.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bridero.services")));
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.bridero.services")));
                                    }
                                }
                            });
                            // The listener is empty. The dialog closes on its own and nothing else
                            // happens.
                            builder.setNegativeButton(R.string.update_no_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.create().show();
                        } else if (prefs.getBoolean("isoffer_avail", false)) {
                            try {
                                View offerView = View.inflate(MainpageActivity.this, R.layout.offer_layout, null);
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(MainpageActivity.this);
                                ImageView imageView = offerView.findViewById(R.id.imageView2);
                                // Picasso loads the image asynchronously into the view after the
                                // dialog is built. A null callback means load failures are not
                                // reported here.
                                Picasso.with(MainpageActivity.this)
                                        .load(prefs.getString("offer_url", ""))
                                        .into(imageView, null);
                                builder2.setView(offerView);
                                builder2.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                });
                                builder2.create().show();
                            } catch (Exception e) {
                                Log.e("crash", "on offer_layout show");
                                e.printStackTrace();
                            }
                        }
                        // "update_count" is written to 0 by SyncServiceCodesTask after a
                        // successful sync.
                        if (prefs.getInt("update_count", 0) == 0) {
                            Log.i(logTag, "refresh not needed");
                        } else {
                            ((MainPageFragment) getSupportFragmentManager().findFragmentByTag("main")).loadMenuItems("refresh");
                        }
                        ((MainPageFragment) getSupportFragmentManager().findFragmentByTag("main")).loadMenuItems("refresh");
                    } else if (mResultCode == 3) {
                        try {
                            // Clears static session state before the reset. openOption("") with
                            // "is_in" set matches no option and replaces nothing; with "is_in"
                            // unset it starts Auth_Activity with an empty option.
                            PaymentsActivity.sessionIndexes = null;
                            BrideroAnalytics.pendingItems.clear();
                            openOption("");
                        } catch (Exception e) {
                            Log.e("error", "in reset");
                        }
                        try {
                            // Recreating runs onCreate again, so the fragment choice and
                            // permission check use the preferences as they are now.
                            recreate();
                        } catch (Exception e) {
                            Log.e("crash", "error in logout");
                            e.printStackTrace();
                        }
                    } else if (mResultCode == 15) {
                        try {
                            // The receiver runs on the main thread, which AsyncTask.execute
                            // requires; the progress dialog opens at once.
                            new SyncServiceCodesTask().execute();
                        } catch (Exception e) {
                            Log.e("crash", "error in logout");
                            e.printStackTrace();
                        }
                    } else if (mResultCode == 101) {
                        try {
                            recreate();
                        } catch (Exception e) {
                            Log.e("crash", "error in logout");
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {

                    Log.e("crash", "post update call " + e.toString());
                    e.printStackTrace();
                }

                // Runs after the try whatever happened inside it, including a failed version
                // parse.
                if (mResultCode == 1) {
                    Log.i(logTag, "refresh not needed");
                }
            }
        }
    };

    /**
     * Registered in onResume for connectivity changes and unregistered in onPause, so offline data
     * is resent only while this screen is in front.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "Network connectivity change");
            // Broadcasts without extras are ignored, because neither branch below can tell the
            // network state without them.
            if (intent.getExtras() != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (ni != null && ni.isConnectedOrConnecting()) {
                    Log.i(logTag, "Network " + ni.getTypeName() + " connected");
                    // resend a transaction that was stored while offline
                    if (prefs.contains("temp_data")) {
                        // The stored request body goes to Download_Service under the
                        // "Txn/PerformTxn" method name. This code does not remove "temp_data", so
                        // each later reconnection sends it again while the key exists.
                        Intent intent1 = new Intent("android.intent.action.SYNC", null, MainpageActivity.this, Download_Service.class);
                        intent1.putExtra("method_name", "Txn/PerformTxn");
                        intent1.putExtra("request_values", prefs.getString("temp_data", ""));
                        startService(intent1);
                    }
                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d(logTag, "There's no network connectivity");
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            // Assigned before anything else because the rest of onCreate and both receivers read
            // prefs.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // setTheme has to come before super.onCreate and setContentView so the window and
            // layout are built with this theme.
            setTheme(new ThemeHelper(this).getThemeStyle());
            // The accent style is layered on the base theme, and force=true lets its attributes
            // override ones the base theme already set.
            getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);

            super.onCreate(savedInstanceState);

            appInitializer = new NetworkChecker(MainpageActivity.this);
            // With readAgain false, defaults from pref_general are written only if they have never
            // been applied, so existing user choices are kept.
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
            // Begun once here and committed in exactly one of the action branches below.
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // A lookup failure throws, and the outer catch then skips the rest of setup, including
            // setContentView.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Applied before setContentView, so the layout and the fragment committed below use
            // this locale. "pref_lang" defaults to "en".
            Locale locale = new Locale(prefs.getString("pref_lang", "en"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            setContentView(R.layout.mainpage_layout);
            // Crash reporting starts after the layout is set, so failures earlier in onCreate are
            // only logged.
            Fabric.with(this, new Crashlytics());

            try {
                analytics = FirebaseAnalytics.getInstance(this);
            } catch (Exception e) {
                Log.e("crash", "analytics");
            }
            try {
                // A start from a push notification carries its text in the "data" extra, and it is
                // shown as a snackbar over the content view.
                showSnackbar(getIntent().getStringExtra("data"));
            } catch (Exception e) {
                Log.e("push", "no data received");
            }
            Log.e("shortcut action is", getIntent().getAction());

            // Shortcut actions map to fragments. The "bundle_type" argument tells the fragment
            // which variant to show: "Mobile" here and "Postpaid" for bills.
            if (getIntent().getAction().equals("android.intent.action.testingone")) {
                Log.e("action is", getIntent().getAction());

                Bundle bundle = new Bundle();
                bundle.putString("bundle_type", "Mobile");
                BillPayFragment lendFragment = new BillPayFragment();
                lendFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_container, lendFragment, "paybills");
                fragmentTransaction.commit();
            } else if (getIntent().getAction().equals("android.intent.action.bills")) {
                Log.e("action is", getIntent().getAction());
                Bundle bundle = new Bundle();
                bundle.putString("bundle_type", "Postpaid");
                BillPayFragment lendFragment = new BillPayFragment();
                lendFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_container, lendFragment, "paybills");
                fragmentTransaction.commit();
            } else if (getIntent().getAction().equals("android.intent.action.quickpay")) {
                Log.e("action is", getIntent().getAction());
                Bundle bundle = new Bundle();
                bundle.putString("bundle_type", "Quickpay");
                QuickPayFragment lendFragment = new QuickPayFragment();
                lendFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_container, lendFragment, "paybills");
                fragmentTransaction.commit();
            } else if (getIntent().getAction().equals("android.intent.action.bustickets")) {
                Log.e("action is", getIntent().getAction());
                Bundle bundle = new Bundle();
                bundle.putString("bundle_type", "Quickpay");
                BusTicketsFragment busFragment = new BusTicketsFragment();
                busFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_container, busFragment, "paybills");
                fragmentTransaction.commit();
            } else if (getIntent().getAction().equals("com.bridero.services.Notify")) {
                NotifyFragment btFragment = new NotifyFragment();
                fragmentTransaction.replace(R.id.fragment_container, btFragment, "notify").commit();
            } else {
                // The tag "main" is what the receiver, onActivityResult and the sync task use to
                // find this fragment.
                fragmentTransaction.replace(R.id.fragment_container, homeFragment, "main").commit();
            }
            // When contacts access is denied, an explanation dialog comes first. The changelog
            // then waits for the permission answer at request code 5. Choosing deny here shows no
            // changelog on this start.
            if (ContextCompat.checkSelfPermission(MainpageActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainpageActivity.this);
                builder.setTitle(R.string.permission_title_label);
                builder.setMessage(R.string.permission_desc_label);
                builder.setPositiveButton(R.string.permission_allow_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Log.e("about to ask", "permission");
                            // Request code 5 is the one onRequestPermissionsResult handles.
                            ActivityCompat.requestPermissions(MainpageActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                builder.setNegativeButton(R.string.permission_deny_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } else {
                showChangelogDialog();
                Log.e("not asking for", "permission");
            }
        } catch (Exception e) {

            Log.e("fatal", "Fatal error in mainpage\n" + e.toString());
            e.printStackTrace();
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("message", "saveinstance");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Log.e("mainpage result", String.valueOf(requestCode) + "'" + String.valueOf(resultCode));

            // Each request code is routed on its own; the cancelled-result check below runs for
            // all codes after this switch.
            switch (requestCode) {

                // Results for request code 3 are passed straight to the fragment tagged "main".
                case 3:
                    ((MainPageFragment) getSupportFragmentManager().findFragmentByTag("main")).onActivityResult(requestCode, resultCode, data);
                    break;
                // Comes back from Auth_Activity, started in openOption. The option chosen before
                // login is echoed as "selected_option" and reopened now that "is_in" should hold.
                // A "login_cancelled" action skips reopening. Null data throws and is caught
                // below.
                case 600:
                    Log.i("final ", "succyyyyyyyyyyyyyyyyyyyyyyyyyy");
                    String action2 = data.getStringExtra("action");
                    Log.d("back to main", action2 + String.valueOf(requestCode) + String.valueOf(resultCode));
                    if (!action2.equals("login_cancelled")) {
                        openOption(data.getStringExtra("selected_option"));
                    }
                    break;
                // Recreating after the preferences screen runs onCreate again, so a new theme or
                // "pref_lang" takes effect.
                case 95:
                    Log.e("returned from ", "preference");
                    recreate();
                    break;
            }

            // A cancelled result whose "action" extra is "SUCCESS" backs out one step. When data
            // or the extra is missing, the inner catch logs it.
            if (resultCode == RESULT_CANCELED) {
                try {
                    if (data.getStringExtra("action").equals("SUCCESS")) {
                        onBackPressed();
                    } else {
                        Log.e("failed", "txn");
                    }
                } catch (Exception e) {
                    Log.e("error", "dis_contacts activitiy");
                }
            }
        } catch (Exception e) {
            Log.e("crash", "on activityresult main");
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 5:
                // An empty grantResults, as when the request is interrupted, counts as a denial
                // and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("permission", "granted");
                } else {
                    Toast.makeText(this, R.string.permission_toast_label, Toast.LENGTH_LONG).show();
                }
                // The changelog follows the permission answer whether access was granted or not.
                showChangelogDialog();
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            // For the up button, the keyboard is hidden when an EditText has focus, and the home
            // fragment's busy flag is cleared. The item is still passed to super, so it is not
            // consumed here.
            if (itemId == android.R.id.home) {
                try {
                    if (getCurrentFocus() != null && (getCurrentFocus() instanceof EditText)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MainPageFragment.fragmentBusy = false;

            }
        } catch (Exception e) {
            Log.e("crash", "error on onOptionsItemSelected" + e);
            e.printStackTrace();

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        try {
            //this to check flight booking
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                boolean vmatch = false;
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FlightTicketsFragment2) {
                        FlightTicketsFragment2 flightFragment = (FlightTicketsFragment2) fragment;
                        // A round-trip search on its second tab goes back to the first tab instead
                        // of popping. For example, "ROUND" with selectedTab 1 moves the pager to
                        // tab 0, and vmatch stops the loop and the pop.
                        if ((flightFragment.tripType.equals("ROUND"))) {
                            if (flightFragment.selectedTab == 1) {
                                flightFragment.viewPager.setCurrentItem(0);
                                vmatch = true;
                            }
                        }
                        if (vmatch)
                            break;
                    } else if (fragment instanceof MainPageFragment) {
                        Log.i("home", " pg");
                        // Clears the static busy flag whenever the home fragment is still attached
                        // during a pop.
                        MainPageFragment.fragmentBusy = false;
                    }
                }
                if (!vmatch) {
                    // The pop is posted so it runs after this callback returns, not while the
                    // fragment list is being walked.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().popBackStack();
                        }
                    });
                }

            } else {
                // First press on an empty stack arms the flag and shows the exit hint. A second
                // press within 2000 ms finishes. For example, presses at 0 ms and 1500 ms exit,
                // while presses at 0 ms and 2500 ms only show the hint twice.
                if (exitPressed) {
                    finish();
                }
                exitPressed = true;
                showSnackbar(getResources().getString(R.string.exit_label));
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        exitPressed = false;
                    }
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here skips the keyboard hiding below after a failure.
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            assert imm != null;
            // When nothing has focus, getCurrentFocus is null, this throws, and the empty catch
            // ignores it.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {

        }


    }

    @Override
    public void onResume() {
        // Registered on every resume and removed in onPause, so status broadcasts sent while
        // paused are not received.
        registerReceiver(resultReceiver, new IntentFilter("com.bridero.service.receiver"), Context.RECEIVER_NOT_EXPORTED);
        try {
            final IntentFilter theFilter = new IntentFilter();
            theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Kept in its own try so a failure here still leaves the result receiver registered
            // and the analytics event logged.
            registerReceiver(this.connectivityReceiver, theFilter, Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Log.e("crash", "error on receiver register");
        }


        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Main");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Homepage");
            // analytics stays null if getInstance failed in onCreate. The call then throws and is
            // caught.
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            Log.i(logTag, "Setting screen name: name");
        } catch (Exception e) {
            Log.e("crash", "error on mainpage resume");
            e.printStackTrace();
        }


        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // resultReceiver is unregistered first, so it is removed even if the connectivity
            // receiver was never registered and its unregister throws.
            if (resultReceiver != null) {
                unregisterReceiver(resultReceiver);
            }
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("mainpage", "destroy");
    }

    private void openOption(String selectedoption) {
        // "is_in" gates the account screens; without it the user is sent to Auth_Activity first.
        if (prefs.getBoolean("is_in", false)) {

            try {
                Log.e("title uis", selectedoption);
                Bundle bundle = new Bundle();
                selectedFragment = null;
                // The current fragment is checked by type so choosing the screen already shown
                // does nothing. For example, selecting "History" while HistoryFragment is shown
                // leaves selectedFragment null.
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // Only these three option texts open a screen. Any other text, including "",
                // leaves selectedFragment null.
                if (selectedoption.equals("Manage Info")) {
                    if (!(currentFragment instanceof ManageCardsFragment)) {
                        selectedFragment = new ManageCardsFragment();
                    }
                } else if (selectedoption.equals("History")) {
                    if (!(currentFragment instanceof HistoryFragment)) {
                        selectedFragment = new HistoryFragment();
                    }
                } else if (selectedoption.equals("My Profile")) {
                    if (!(currentFragment instanceof WalletProfileFragment)) {
                        selectedFragment = new WalletProfileFragment();
                    }
                }


                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                bundle.putString("bundle_type", selectedoption);
                if (null != selectedFragment) {
                    selectedFragment.setArguments(bundle);
                    Log.i("other ", "fragment and tag is " + String.valueOf(selectedoption));
                    // The option text doubles as the fragment tag.
                    fragmentTransaction.replace(R.id.fragment_container, selectedFragment, selectedoption);
                    // Added to the back stack so onBackPressed can pop back to the previous
                    // fragment.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                } else {
                    Log.i("frag", " already added");
                }


            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error", e.getMessage());
            }
        } else {
            // Request code 600 brings the result back to onActivityResult, which reopens the same
            // option.
            Intent intent = new Intent(this, Auth_Activity.class);
            intent.putExtra("selected_option", selectedoption);
            startActivityForResult(intent, 600);
        }
    }


    private void showChangelogDialog() {
        // The 300 ms delay lets the first layout and the fragment commit finish before the dialog
        // appears.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(
                            getPackageName(), PackageManager.GET_ACTIVITIES);
                    // One flag per versionCode, so each new build shows the changelog once. Build
                    // 42, for example, uses "changelog_42".
                    final String changelogKey = "changelog_" + info.versionCode;
                    final SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(MainpageActivity.this);
                    // The flag stays false until OK is pressed, so closing the dialog any other
                    // way shows it again on the next call.
                    if (!preferences.getBoolean(changelogKey, false)) {
                        View view = View.inflate(MainpageActivity.this, R.layout.changelog_layout, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                MainpageActivity.this);
                        builder.setView(view);

                        TextView mTitle = view.findViewById(R.id.logtitle_text);
                        TextView mWhatsNew = view.findViewById(R.id.changelog_text);

                        String title = getString(R.string.app_name) + " v" + info.versionName;
                        mTitle.setText(title);
                        // API 24 and later take an explicit parsing mode; older releases only
                        // offer the single-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            mWhatsNew.setText(Html.fromHtml(getString(R.string.changelog_dialog_text), Html.FROM_HTML_MODE_COMPACT));
                        } else {
                            mWhatsNew.setText(Html.fromHtml(getString(R.string.changelog_dialog_text)));
                        }

                        builder.setPositiveButton(getResources().getString(
                                android.R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean(changelogKey, true);
                                        editor.apply();
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                } catch (Exception e) {
                    Log.e("Exception", "in change log " + e.toString());
                    e.printStackTrace();
                }
            }
        }, 300);

    }

    private void showSnackbar(String message) {
        // Null or empty messages are ignored, such as the missing "data" extra of a start that is no push.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // Anchored to the content view, so it works whichever fragment is showing.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();


    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation pops one fragment, and returning true marks the event as handled.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * Runs the service-code sync off the main thread. onPreExecute shows a progress dialog,
     * doInBackground does the network call and database writes, and onPostExecute dismisses the
     * dialog and reloads the home menu.
     */
    final class SyncServiceCodesTask extends AsyncTask<Object, Object, String> {


        ProgressDialog pd;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Shown on the main thread before the background work starts, and dismissed only in
            // onPostExecute.
            pd = ProgressDialog.show(MainpageActivity.this, "", "Syncing data...");
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(Object... params) {
            // syncServiceCodes catches its own errors and returns null, so onPostExecute always
            // runs with s null.
            return syncServiceCodes();
        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
            // Runs after both a successful and a failed sync, so the menu is reloaded from
            // whatever the table holds.
            pd.dismiss();
            ((MainPageFragment) getSupportFragmentManager().findFragmentByTag("main")).loadMenuItems("refresh");

        }

        private String syncServiceCodes() {
            try {
                ApiClient apiClient = ApiClient.getInstance(MainpageActivity.this);
                org.json.JSONObject syncReqObject = new org.json.JSONObject();
                // The request body names the platform and a fixed app version string, not the
                // installed versionName.
                syncReqObject.put("platform", "ANDROID");
                syncReqObject.put("app_version", "9.03");
                org.json.JSONObject response = apiClient.requestJson("Data/SyncService", syncReqObject.toString());
                SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The service codes come from the response's "data" object. A missing key throws
                // before the database is opened.
                org.json.JSONObject data = response.getJSONObject("data");

                long ms = System.currentTimeMillis();
                DatabaseHelper helper = DatabaseHelper.getInstance(MainpageActivity.this);
                SQLiteDatabase db = helper.getWritableDatabase();
                // Write-ahead logging lets readers keep querying the old rows while this
                // transaction runs.
                db.enableWriteAheadLogging();
                // A failure before this line keeps the old rows. A failure after it rolls back
                // to the old rows, and the preferences below are not written.
                db.beginTransaction();
                try {
                // The table is emptied and refilled in one transaction, so readers see either the
                // old set or the complete new one.
                db.execSQL("delete from service_codes");
                org.json.JSONArray array;
                array = data.getJSONArray("service_codes");
                org.json.JSONObject object;
                int length = array.length();
                // main_service_code, sub_service_code, operator, status, is_bbps and sync_date are
                // required, and getString or getInt throws when one is missing. validation,
                // operator_id and logo_url fall back to "".
                for (int i1 = 0; i1 < length; i1++) {
                    object = array.getJSONObject(i1);
                    ContentValues values = new ContentValues();
                    values.put("main_service_code", object.getString("main_service_code"));
                    values.put("sub_service_code", object.getString("sub_service_code"));
                    values.put("validation", object.optString("validation", ""));
                    values.put("operator", object.getString("operator"));
                    values.put("operator_id", object.optString("operator_id", ""));
                    values.put("status", object.getString("status"));
                    values.put("is_bbps", object.getInt("is_bbps"));
                    values.put("sync_date", object.getString("sync_date"));
                    // The server's "logo_url" is stored in the "icon_url" column.
                    values.put("icon_url", object.optString("logo_url", ""));
                    db.insert("service_codes", null, values);
                }
                db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                Log.i("sync time is ", String.valueOf(System.currentTimeMillis() - ms));

                SharedPreferences.Editor editor1 = prefs.edit();

                // Resetting to 0 makes the next status 1 skip the conditional menu refresh.
                editor1.putInt("update_count", 0);
                // MAX compares the stored sync_date text. When the array was empty, the query
                // still returns one row, holding null.
                String sql = "select MAX(sync_date) as sync_date from service_codes";
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    editor1.putString("service_sync_date", cursor.getString(cursor.getColumnIndex("sync_date")));
                }
                cursor.close();


                // The preferences are written only after the transaction committed, since any
                // earlier failure jumps to the catch.
                editor1.apply();
                db.close();
                CacheUtils.CacheCleaner cacher = new CacheUtils.CacheCleaner();
                // Removes the image disk cache under the app cache directory, so images are loaded
                // again on their next request.
                File cacheDir = new File(getApplicationContext().getCacheDir(), "picasso-cache");
                if (cacheDir.exists() && cacheDir.isDirectory())
                    cacher.clearDirectory(cacheDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always null, and onPostExecute does not use it.
            return null;
        }
    }
}
