/*
 * Shows the user's saved quick-pay entries as cards, first from a JSON copy kept in shared
 * preferences and then from the list the server returns over HTTP. The floating action menu opens
 * a creation form for the tapped category. Tapping a card opens a delete context menu, and its pay
 * button opens a payment screen prefilled from that entry. On pause the list is written back to
 * preferences and handed to a background service for syncing. The fragment and its adapter share
 * one ArrayList, so every update changes that list in place and then notifies the adapter.
 */
package com.bridero.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Acts as the click listener for every floating action button, and in onPause registers itself as
 * the sync receiver's callback.
 */
public final class QuickPayFragment extends Fragment
        implements View.OnClickListener, SyncReceiver.SyncCallback {
    /**
     * Both navigation paths reuse these two fields, so they only hold the most recent transaction
     * and the fragment it added.
     */
    FragmentTransaction fragmentTransaction;
    Fragment currentFragment;
    private SwipeRefreshLayout swipeRefresh;
    private SharedPreferences prefs;
    /**
     * Each entry maps string keys such as bill_no, default_amount and index to values. The adapter
     * keeps this same object, so code that refreshes it must clear and refill it rather than
     * assign a new list once the adapter exists.
     */
    private ArrayList<HashMap<String, String>> quickPayList = new ArrayList<>();
    private RecyclerView recyclerView;
    private FrameLayout overlayFrame;
    private FloatingActionButton fabMobile, fabDth, fabDatacard, fabBroadband, fabElectricity, fabGas,
            fabInsurance, fabLandline, fabWater;
    /**
     * Scratch map reused while building entries, both in the fetch callback and in addQuickPay.
     */
    private HashMap<String, String> currentRecord;
    private QuickPayAdapter adapter;
    /**
     * Set when a card is tapped and read by the delete handler. It holds the entry's stored index,
     * not necessarily the adapter position.
     */
    int selectedIndex = 0;
    private int selectedMode = 0;
    private Boolean darkTheme = false;
    /**
     * mobileNumber serves as the key alias for decrypting the access token and as the body of the
     * fetch request. "0" is used when no number is stored.
     */
    private String requestType = "", mobileNumber = "0";
    /**
     * Holds the last enqueued fetch so onDetach can cancel it.
     */
    private Call activeCall;
    private FloatingActionsMenu fabMenu;
    private KeyStoreCipher cipher;
    /**
     * Throttles the floating buttons. lastPressTime below separately throttles the card pay
     * buttons, so the two don't block each other.
     */
    private long lastClickTime = 0;
    long lastPressTime = 0;
    DecimalFormat amountFormat = new DecimalFormat("#,##,###");
    String quickPayName = "";
    String mainCategory = "";
    String subCategory = "";
    String billNo = "";
    String additionalNo = "";
    String vendorName = "";
    String defaultAmount = "";

    /**
     * Builds the view, wires the toolbar, overlay and floating menu, shows any locally stored
     * list, then starts a server fetch. A failure anywhere in setup is logged, and the partly
     * wired view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedState) {
        View rootView = inflate.inflate(R.layout.quickpaydata_layout, container, false);
        androidx.appcompat.widget.Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.quickpay_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle(R.string.title_quickpay);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // prefs must be set here before fetchQuickPays and onPause run, since both read from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        darkTheme = prefs.getBoolean("pref_darktheme", false);
        try {
            cipher = new KeyStoreCipher(getContext());
            mobileNumber = prefs.getString("key_name", "0");
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.quickpay_swipe_layout);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.quickpay_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

           overlayFrame= (FrameLayout) rootView.findViewById(R.id.frame_layout);
            // The overlay starts fully transparent and only dims once the menu expands.
            overlayFrame.getBackground().setAlpha(0);

            fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.fab_menu);
            fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    // dim the list and close the menu on any touch outside it
                    overlayFrame.getBackground().setAlpha(240);
                    // Returning true consumes the touch, so the list beneath doesn't react while
                    // the menu is open.
                    overlayFrame.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            fabMenu.collapse();
                            return  true;
                        }
                    });
                }

                @Override
                public void onMenuCollapsed() {
                    overlayFrame.getBackground().setAlpha(0);
                    // Removing the listener lets touches reach the list again once the menu has
                    // closed.
                    overlayFrame.setOnTouchListener(null);
                }
            });
            fabMobile = (FloatingActionButton) rootView.findViewById(R.id.fab_mobile);
            fabMobile.setOnClickListener(this);
            fabDth = (FloatingActionButton) rootView.findViewById(R.id.fab_dth);
            fabDth.setOnClickListener(this);
            fabDatacard = (FloatingActionButton) rootView.findViewById(R.id.fab_datacard);
            fabDatacard.setOnClickListener(this);
            fabBroadband = (FloatingActionButton) rootView.findViewById(R.id.fab_broadband);
            fabBroadband.setOnClickListener(this);
            fabElectricity = (FloatingActionButton) rootView.findViewById(R.id.fab_electricity);
            fabElectricity.setOnClickListener(this);
            fabGas = (FloatingActionButton) rootView.findViewById(R.id.fab_gas);
            fabGas.setOnClickListener(this);
            fabInsurance = (FloatingActionButton) rootView.findViewById(R.id.fab_insurance);
            fabInsurance.setOnClickListener(this);
            fabLandline = (FloatingActionButton) rootView.findViewById(R.id.fab_landline);
            fabLandline.setOnClickListener(this);
            fabWater = (FloatingActionButton) rootView.findViewById(R.id.fab_water);
            fabWater.setOnClickListener(this);
            String freshs = prefs.getString("local_quickpay", "");
            try {
                quickPayList.clear();
                // A stored string of 10 characters or fewer, such as "[]" or the empty default, is
                // treated as no local copy. The adapter then stays null until a fetch or an add
                // creates it.
                if (freshs.length() > 10) {
                    // The reference is replaced here before the adapter is built, so the adapter
                    // still shares the list that later updates modify.
                    quickPayList = new Gson().fromJson(freshs, new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType());
                    Log.d("beofre", "adapter init");
                    adapter = new QuickPayAdapter(quickPayList);
                    recyclerView.setAdapter(adapter);
                    Log.d("aaafter", "adapter init");
                    // The spinner runs until the fetch callback stops it.
                    swipeRefresh.setRefreshing(true);
                }
                requestType = "get_profile";
                fetchQuickPays();
            } catch (Exception e) {
                Log.e("crash", "error in populate");
                e.printStackTrace();
            }
            // Pull-to-refresh simply reruns the same server fetch.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    requestType = "get_profile";
                    fetchQuickPays();
                }
            });
        } catch (Exception e) {
            Log.e("Fatal", "Fatal error on Quickpaydata activity" + e.toString());
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.quickpaydata_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Every options item is reported as handled without any action being taken.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Registers item id 1, which the selection handler treats as delete.
        menu.add(0, 1, 1, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        try {
            if (item.getItemId() == 0) {
                selectedMode = 0;
                openQuickPayForm("Mobile Recharge");
            } else if (item.getItemId() == 1) {
                // After removal the remaining entries are renumbered from 0, because the delete
                // for the next tap reads the stored index. For example, deleting index 1 of three
                // entries leaves the old entries 0 and 2 holding indices 0 and 1.
                quickPayList.remove(selectedIndex);
                for (int i = 0; i < quickPayList.size(); i++) quickPayList.get(i).put("index", String.valueOf(i));
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("crash", "error on context item select");
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onPause() {
        // Saves locally first, so the list is already stored even if building or starting the sync
        // request fails.
        try {
            Gson localGson = new Gson();
            String freshs = localGson.toJson(quickPayList);
            SharedPreferences.Editor Prefedit = prefs.edit();
            Prefedit.putString("local_quickpay", freshs);
            Prefedit.commit();
            // The sync payload carries the login id, the operation "sync" and the whole list as a
            // JSON string.
            JSONObject joo = new JSONObject();
            try {
                joo.put("loginid", prefs.getString("loginid", ""));
                joo.put("op_type", "sync");
                joo.put("data", freshs);
            } catch (Exception e) {
                Log.e("Error into json", e.toString());
            }
            // A Handler created here binds to the thread running onPause, which is the main
            // thread, so the service's results arrive there.
            SyncReceiver syncReceiver = new SyncReceiver(new Handler());
            syncReceiver.callback = this;
            // The extras tell the service which endpoint path to call, the parameter name, and the
            // JSON values to send.
            Intent syncIntent = new Intent(Intent.ACTION_SYNC, null, getActivity(), Download_Service.class);
            syncIntent.putExtra("method_name", "Data/UpdateQuickPay");
            syncIntent.putExtra("request_name", "param");
            syncIntent.putExtra("request_values", joo.toString());
            syncIntent.putExtra("receiver", syncReceiver);
            getActivity().startService(syncIntent);
        } catch (Exception e) {
            Log.e("crash", "error on exit dialog" + String.valueOf(e));
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The in-flight fetch is cancelled only when the fragment is actually being removed, not
        // on a detach where it stays.
        if (isRemoving() && activeCall != null) {
            activeCall.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // ignore taps that come within a second of the previous one
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        Log.i("error ", "returning");
        // For example, a tap at 5000 ms is handled, and a second tap at 5600 ms is dropped because
        // 600 < 1000.
        lastClickTime = SystemClock.elapsedRealtime();
        // Each category button passes its own title as the form type and closes the menu
        // afterwards.
        switch (v.getId()) {
            case R.id.add_floatbutton:
                try {
                    openQuickPayForm("");
                } catch (Exception e) {
                    Log.e("error", "flaoting quickpay");
                }
                break;
            case R.id.fab_mobile:
                openQuickPayForm(fabMobile.getTitle());
                fabMenu.collapse();
                break;
            case R.id.fab_dth:
                openQuickPayForm(fabDth.getTitle());
                fabMenu.collapse();
                break;
            case R.id.fab_datacard:
                openQuickPayForm(fabDatacard.getTitle());
                fabMenu.collapse();
                break;
            case R.id.fab_broadband:
                openQuickPayForm(fabBroadband.getTitle());
                fabMenu.collapse();
                break;
            case R.id.fab_electricity:
                openQuickPayForm(fabElectricity.getTitle());
                fabMenu.collapse();
                break;
            case R.id.fab_gas:
                openQuickPayForm(fabGas.getTitle());
                fabMenu.collapse();
                break;
            case R.id.fab_insurance:
                openQuickPayForm(fabInsurance.getTitle());
                fabMenu.collapse();
                break;
            case R.id.fab_landline:
                openQuickPayForm(fabLandline.getTitle());
                fabMenu.collapse();
                break;
            case R.id.fab_water:
                openQuickPayForm(fabWater.getTitle());
                fabMenu.collapse();
                break;
        }
    }

    private void fetchQuickPays() {
        // The stored token is decrypted with the mobile number as alias and then sent in the query
        // string.
        String accessToken = KeyStoreCipher.decryptWithAlias(mobileNumber, prefs.getString("a_token", ""));
        String URL_TO_FETCH = getString(R.string.m_url) + "Data/GetQuickPay/?access_token=" + accessToken;
        final long before = System.currentTimeMillis();
        JSONObject jo = new JSONObject();
        try {
            jo.put("mobile", mobileNumber);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        OkHttpClient myClient = ApiClient.getInstance(getContext()).getHttpClient();
        // The POST body is {"mobile": mobileNumber}.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jo.toString());
        Request.Builder req = new Request.Builder();
        CacheControl.Builder cc = new CacheControl.Builder();
        cc.maxAge(35, TimeUnit.SECONDS);
        // noCache makes OkHttp check with the server instead of answering from its cache.
        cc.noCache();
        activeCall = myClient.newCall(req.cacheControl(cc.build()).addHeader("accept", "application/json").url(URL_TO_FETCH).method("POST", requestBody).build());
        // OkHttp runs these callbacks on a background thread, so every view change is posted with
        // runOnUiThread.
        activeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                try {
                    // If the fragment is detached, getActivity returns null. The resulting
                    // exception is caught here so the callback can still finish.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                } catch (Exception oo) {
                    oo.printStackTrace();
                }
                Log.d("Time getprofie okhttp", String.valueOf(System.currentTimeMillis() - before));
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("Time getprofie okhttp", String.valueOf(System.currentTimeMillis() - before));
                // The body can be read only once, so it is copied into a string before being
                // closed.
                String response_string = response.body().string();
                response.body().close();
                if (response.isSuccessful()) {
                    try {
                        final ArrayList<HashMap<String, String>> freshList = new ArrayList<>();
                        JSONObject jobj = new JSONObject(response_string);
                        // The list is rebuilt only when the response's flag is 1. Any other value
                        // leaves the current list untouched.
                        if (jobj.getInt("flag") == 1) {
                            JSONObject quickpaydata = jobj.getJSONObject("data");
                            // quickpay_data arrives as a string holding a JSON array, so it is
                            // read as a string and parsed again.
                            JSONArray jarray = new JSONArray(quickpaydata.getString("quickpay_data"));
                            for (int i = 0; i < jarray.length(); i++) {
                                // If a record lacks any key, getString throws and only that record
                                // is skipped. The index comes from freshList.size(), so the kept
                                // records still number 0, 1, 2… without gaps.
                                try {
                                    JSONObject jo1 = jarray.getJSONObject(i);
                                    currentRecord = new HashMap<>();
                                    // Delete removes the entry at the position stored here, so it
                                    // is set to the record's place in the list as loaded.
                                    currentRecord.put("index", String.valueOf(freshList.size()));
                                    currentRecord.put("quickpay_name", jo1.getString("quickpay_name"));
                                    currentRecord.put("main_category", jo1.getString("main_category"));
                                    currentRecord.put("sub_category", jo1.getString("sub_category"));
                                    currentRecord.put("bill_no", jo1.getString("bill_no"));
                                    currentRecord.put("additional_no", jo1.getString("additional_no"));
                                    // Two fixed suffixes are removed from the vendor name, so both
                                    // the displayed text and the logo file name use the shortened
                                    // name.
                                    String myvendor = jo1.getString("vendor_name").replace("/NetConnect 3G", "").replace("/NetConnect 1X/+", "");
                                    currentRecord.put("vendor_name", myvendor);
                                    currentRecord.put("circle_id", jo1.getString("circle_id"));
                                    currentRecord.put("default_amount", jo1.getString("default_amount"));
                                    currentRecord.put("reminder_state", jo1.getString("reminder_state"));
                                    currentRecord.put("reminder_date", jo1.getString("reminder_date"));
                                    currentRecord.put("reminder_id", jo1.getString("reminder_id"));
                                    freshList.add(currentRecord);
                                } catch (Exception ee) {
                                    Log.e("error", "record not available/ some error");
                                    ee.printStackTrace();
                                }
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefresh.setRefreshing(false);
                                    try {
                                        // The shared list is refilled in place so the adapter's
                                        // reference stays valid.
                                        quickPayList.clear();
                                        quickPayList.addAll(freshList);
                                        // Cached item views are dropped so no stale cards are
                                        // reused after a full data change.
                                        recyclerView.getRecycledViewPool().clear();
                                        // The adapter is null when no local copy existed at
                                        // startup, so it is created on the first successful fetch.
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            getActivity();
                                            adapter = new QuickPayAdapter(quickPayList);
                                            recyclerView.setAdapter(adapter);
                                        }
                                    } catch (Exception e) {
                                        Log.e("error", "error on history post execute\n" + e.toString());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Log.i("quickpay ", "nodata found");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }


    /**
     * Appends an entry built from the form fields quickPayName, mainCategory, subCategory, billNo,
     * additionalNo, vendorName and defaultAmount, which must be set before this is called. It is
     * skipped with a toast when the same bill number and amount already exist.
     */
    public void addQuickPay() {
        try {
            // The new entry's index equals the current size, so indices stay 0 to n-1 with the
            // entry added at the end.
            int ii = quickPayList.size();
            currentRecord = new HashMap<>();
            currentRecord.put("quickpay_name", quickPayName);
            currentRecord.put("main_category", mainCategory);
            currentRecord.put("sub_category", subCategory);
            currentRecord.put("bill_no", billNo);
            currentRecord.put("additional_no", additionalNo);
            currentRecord.put("vendor_name", vendorName);
            // The circle is derived from the bill number's prefix, and "None" is used when it
            // can't be found.
            currentRecord.put("circle_id", lookupCircle(billNo));
            currentRecord.put("default_amount", defaultAmount);
            // New entries start with the reminder off and zero reminder date and id.
            currentRecord.put("reminder_state", "false");
            currentRecord.put("reminder_date", "0");
            currentRecord.put("reminder_id", "0");
            currentRecord.put("index", String.valueOf(ii));
            if (isNewRecord(quickPayList, billNo, defaultAmount)) {
                quickPayList.add(ii, currentRecord);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    getActivity();
                    adapter = new QuickPayAdapter(quickPayList);
                    recyclerView.setAdapter(adapter);
                }
            } else {
                Toast.makeText(getActivity(), "Duplicate Record ! Please delete old one or change data !!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("error", "error in pay_button select\n" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns false on the first entry whose bill_no and default_amount both match. Equality is
     * exact, so for example "9876543210"/"500" duplicates an existing "9876543210"/"500" but not
     * "9876543210"/"499".
     */
    private static boolean isNewRecord(ArrayList<HashMap<String, String>> myArrayList, String currentNumber, String amount) {
        for (HashMap<String, String> hh : myArrayList) {
            if (hh.get("bill_no").equals(currentNumber) && hh.get("default_amount").equals(amount)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the creation form with the given category. An empty string is passed when no category
     * is chosen.
     */
    private void openQuickPayForm(String mytype) {
        Bundle bundle = new Bundle();
        currentFragment = new ServicesFragment();
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        bundle.putString("bundle_type", mytype);
        bundle.putBoolean("create_quickpay", true);
        currentFragment.setArguments(bundle);
        // The list fragment is hidden rather than replaced, so its views and list stay in memory.
        // The back-stack entry brings it back on Back.
        fragmentTransaction.hide(this);
        fragmentTransaction.add(R.id.fragment_container, currentFragment, "qpay");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    // looks up the circle by the number's five-digit prefix
    private String lookupCircle(String mystring) {
        // "None" is returned when the number is shorter than five characters (substring throws),
        // when the database call fails, or when no row matches. For example, "9876543210" is
        // looked up with the prefix "98765".
        String tempString = "None";
        try {
            String prefix = mystring.substring(0, 5);
            SQLiteDatabase myDataBase = getActivity().openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
            // The prefix is bound as a query argument instead of being joined into the SQL text.
            Cursor mycursor = myDataBase.rawQuery("SELECT * FROM mobile_codes where _id=?", new String[]{prefix});
            String circle;
            if (mycursor.moveToFirst()) {
                circle = mycursor.getString(mycursor.getColumnIndex("Circle"));
            } else {
                circle = "None";
            }
            // Cursor and database are closed on the success path before the result is kept.
            mycursor.close();
            myDataBase.close();
            tempString = circle;
        } catch (Exception dd) {
            Log.e(getClass().getSimpleName(), "error fetchin circle in qpaye");
            dd.printStackTrace();
        }
        return tempString;
    }

    /**
     * Renders the shared list as cards. items is the same ArrayList the fragment updates, so
     * notifyDataSetChanged sees the changes.
     */
    public final class QuickPayAdapter extends RecyclerView.Adapter {
        final ArrayList<HashMap<String, String>> items;

        QuickPayAdapter(ArrayList<HashMap<String, String>> arr) {
            items = arr;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_quickpay, parent, false);
            final QuickPayViewHolder holder = new QuickPayViewHolder(itemView);
            // A tap records the entry's stored index and opens the context menu on that card.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The stored index is used rather than the position. The two agree because
                        // indices are kept at 0 to n-1 in list order.
                        selectedIndex = Integer.parseInt(items.get(holder.getAdapterPosition()).get("index"));
                        registerForContextMenu(view);
                        // With long click disabled, the menu opens only through this tap handler.
                        view.setLongClickable(false);
                        getActivity().openContextMenu(view);
                    } catch (Exception e) {
                        Log.e("crash", "error on itemview");
                        e.printStackTrace();
                    }
                }
            });

            // The pay button opens the payment fragment with the entry's fields as prefilled
            // arguments.
            holder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses its own one-second throttle, separate from the floating buttons'
                    // throttle.
                    if (SystemClock.elapsedRealtime() - lastPressTime < 1000) {
                        Log.i("fast press ", "returning");
                        return;
                    } else {
                        lastPressTime = SystemClock.elapsedRealtime();
                    }
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_shortcut", true);
                        // sub_category fills three arguments: the screen type, the selected
                        // category and the payment mode.
                        bundle.putString("bundle_type", items.get(holder.getAdapterPosition()).get("sub_category"));
                        bundle.putString("selected_number", items.get(holder.getAdapterPosition()).get("bill_no"));
                        bundle.putString("selected_reference", items.get(holder.getAdapterPosition()).get("additional_no"));
                        bundle.putString("selected_category", items.get(holder.getAdapterPosition()).get("sub_category"));
                        bundle.putString("selected_circle", items.get(holder.getAdapterPosition()).get("circle_id"));
                        bundle.putString("selected_operator", items.get(holder.getAdapterPosition()).get("vendor_name"));
                        bundle.putString("selected_amount", items.get(holder.getAdapterPosition()).get("default_amount"));
                        bundle.putString("selected_paymentmode", items.get(holder.getAdapterPosition()).get("sub_category"));
                        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        currentFragment = new BillPayFragment();
                        currentFragment.setArguments(bundle);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.add(R.id.fragment_container, currentFragment, "paybills");
                        // This list is hidden and kept on the back stack, so Back returns to it.
                        fragmentTransaction.hide(QuickPayFragment.this);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Log.e("crash", "error on shortcut pay button");
                        e.printStackTrace();
                    }

                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position) {
            final QuickPayViewHolder holder = (QuickPayViewHolder) holder1;
            try {
                holder.nameText.setText(items.get(position).get("quickpay_name"));
                holder.reminderText.setText(items.get(position).get("reminder_state"));
                holder.subCategoryText.setText(items.get(position).get("sub_category"));
                holder.billNoText.setText(items.get(position).get("bill_no"));

                // The logo file name is the vendor name with spaces and slashes removed plus
                // ".png". For example, "A B/C" becomes "ABC.png".
                final String url = "https://www.billpay.example/img/static_v1/" + items.get(position).get("vendor_name").replaceAll(" ", "").replaceAll("/", "") + ".png";
                Picasso.with(getActivity()).load(url).into(holder.logoImage, new com.squareup.picasso.Callback() {

                    @Override
                    public void onError() {
                        // A failed load is retried once without the fade. A second failure only
                        // logs.
                        Picasso.with(getActivity()).load(url).noFade().into(holder.logoImage, new com.squareup.picasso.Callback() {
                            @Override
                            public void onError() {
                                Log.v("Picasso", "Could not fetch image");
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
                holder.operatorText.setText(items.get(position).get("vendor_name"));
                holder.amountText.setText(items.get(position).get("default_amount"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Caches the card's child views once per inflated card, so binding does no repeated
         * lookups.
         */
        public final class QuickPayViewHolder extends RecyclerView.ViewHolder {
            final CardView cardView;
            final TextView nameText, reminderText, subCategoryText, billNoText, operatorText, amountText;
            final Button payButton;
            final ImageView logoImage;

            QuickPayViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.cardview_qpaycard);
                nameText = view.findViewById(R.id.quickpay_name_text);
                reminderText = view.findViewById(R.id.quickpay_remainder_text);
                subCategoryText = view.findViewById(R.id.quickpay_subcategory_text);
                billNoText = view.findViewById(R.id.quickpay_billno_text);
                operatorText = view.findViewById(R.id.quickpay_operator_text);
                amountText = view.findViewById(R.id.quickpay_amount_label);
                payButton = view.findViewById(R.id.quickpay_pay_button);
                logoImage = view.findViewById(R.id.historyop_imageview);
            }
        }
    }
}
