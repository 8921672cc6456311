/*
 * Shows a searchable list of banks and returns the chosen bank's name and IFSC code to the calling
 * activity as its result. On creation the list is parsed from a JSON copy kept in shared
 * preferences. When that copy is three days old, missing or unreadable, the list is fetched from
 * the Data/GetRemitterBank endpoint instead. The background fetch sorts the banks by name and
 * stores them with the fetch time in preferences, and the UI thread then copies them into the
 * banks list behind the adapter. Search narrows that same list in place from the full copy in
 * allBanks, so the adapter only needs notifying.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class MoneyTransferBanksActivity extends AppCompatActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {


    /**
     * Backing list of the adapter; it is final and refilled in place by loading, fetching and
     * filtering, so every adapter built here shows its current contents.
     */
    private final ArrayList<HashMap<String, String>> banks = new ArrayList<>();
    /**
     * allBanks keeps the complete unfiltered list that each search starts from, and filterSource
     * is the copy the search loop walks. Both stay null until a cached or fetched list has been
     * read.
     */
    private ArrayList<HashMap<String, String>> allBanks, filterSource;
    private BankListAdapter mAdapter;
    private RecyclerView recyclerView;
    private SharedPreferences preferences;
    private SearchView searchView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The locale from the pref_lang setting, default "en", is applied before the layout is
        // inflated so string resources load in that language.
        Locale locale = new Locale(preferences.getString("pref_lang", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        // Theme and accent style are applied before setContentView so the inflated views pick them
        // up.
        setTheme(new ThemeHelper(MoneyTransferBanksActivity.this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(MoneyTransferBanksActivity.this).getAccentThemeStyle(), true);
        setContentView(R.layout.banksearch_layout);
        Toolbar toolbar = findViewById(R.id.bussearch_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Select Bank");

        recyclerView = findViewById(R.id.list22);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        searchView = (SearchView) findViewById(R.id.bus_searchview);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        // With no stored time the default "0" makes the difference equal to the current epoch
        // time, far past the limit, so the first launch always fetches; the limit 259200000 ms is
        // 3 × 24 × 3600 × 1000.
        long lastUpdateTime = Long.parseLong(preferences.getString("local_dmtbanklist_updatetime", "0"));

        // the cached bank list is refreshed after three days
        if (System.currentTimeMillis() - lastUpdateTime >= 259200000) {
            new FetchBanksTask().execute(new String[]{"gethistory"});
        } else {
            Log.d("Bank", "route update not required");
            // If nothing is cached, the empty string fails to parse and loadCachedBanks falls back
            // to a network fetch.
            loadCachedBanks(preferences.getString("local_dmtbanklist", ""));
        }

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.moneytransferbanks_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int action = item.getItemId();
        switch (action) {
            // Refresh hides the keyboard when a text field has focus, then forces a fetch whatever
            // the age of the cache.
            case R.id.action_refresh:
                if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                new FetchBanksTask().execute(new String[]{"gethistory"});

                break;
            case android.R.id.home:
                Log.i("back", "backkk");
                onBackPressed();
                break;
        }
        // Both handled items still fall through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving without a choice returns result code 25 with selected_option "none", while a tap
        // on a row returns code 23, so callers tell the two apart by code.
        final Intent returnIntent = new Intent();
        returnIntent.putExtra("selected_option", "none");
        setResult(25, returnIntent);
        finish();
    }

    @Override
    public final boolean onClose() {
        Log.e("close", "close");
        // Returning false lets the search view handle closing itself.
        return false;
    }

    /**
     * Parses the cached JSON array of objects with bank_name and branch_ifsc into banks, then
     * copies banks into allBanks and filterSource and binds a new adapter to it. Any parse
     * failure, including the empty string or an object lacking one of the two keys, is caught and
     * a network fetch is started instead.
     */
    private void loadCachedBanks(String data) {
        try {
            // Clearing first keeps entries from an earlier load out of the new list.
            banks.clear();

            org.json.JSONArray result = new org.json.JSONArray(data);
            for (int i = 0; i < result.length(); i++) {

                HashMap<String, String> routeHashMap = new HashMap<>();
                org.json.JSONObject obj = result.getJSONObject(i);
                routeHashMap.put("bank_name", obj.getString("bank_name"));

                routeHashMap.put("branch_ifsc", obj.getString("branch_ifsc"));

                banks.add(routeHashMap);

                allBanks = new ArrayList(banks);
                filterSource = new ArrayList(banks);
                mAdapter = new BankListAdapter(banks);
                recyclerView.setAdapter(mAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();

            new FetchBanksTask().execute(new String[]{"gethistory"});


        }
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit to the search view's default handling; filtering already
        // happens on every text change.
        return false;
    }


    @Override
    public final boolean onQueryTextChange(final String newText) {
        final String qText = newText.toLowerCase();
        try {
            filterSource = new ArrayList(allBanks);
            banks.clear();

            if (qText.length() == 0) {
                banks.addAll(allBanks);
            } else {
                final Iterator<HashMap<String, String>> recieverIterator = filterSource.iterator();

                while (recieverIterator.hasNext()) {
                    final HashMap<String, String> currentReciever = recieverIterator.next();

                    if (currentReciever.get("bank_name").toLowerCase().contains(qText.toLowerCase())) {

                        banks.add(currentReciever);
                    }

                }
            }

            // The adapter holds this same banks list, so notifying it is enough to redraw the
            // filtered rows.
            mAdapter.notifyDataSetChanged();
        } catch (final Exception e) {
            Log.e("crash", "filter text");
            e.printStackTrace();
        }
        // Returning true marks the change as handled.
        return true;
    }

    /**
     * Shows one row per bank map with its name, and on a row tap finishes the activity with that
     * bank as the result.
     */
    public final class BankListAdapter extends RecyclerView.Adapter<BankListAdapter.BankViewHolder> {


        /**
         * Kept as a reference, not a copy, so changes the activity makes to its list show up after
         * a notify.
         */
        final ArrayList<HashMap<String, String>> banks;


        BankListAdapter(ArrayList<HashMap<String, String>> banks) {

            this.banks = banks;
        }

        @Override
        public final int getItemViewType(final int position) {

            // Returning the position gives each row its own view type, so a holder is only reused
            // for the same position.
            return position;

        }

        @Override
        public final int getItemCount() {
            return banks.size();
        }

        @Override
        public final BankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_banksearch, parent, false);

            final BankViewHolder holder = new BankViewHolder(itemView);

            return holder;
        }


        @Override
        public final void onBindViewHolder(final BankViewHolder holder, final int position) {


            // Requests a redraw of the row on the next animation frame.
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);

            holder.bankNameView.setText(banks.get(position).get("bank_name"));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    try {

                        // A tap returns result code 23 with action "success" and the row's
                        // bank_name and branch_ifsc (as bank_ifsc), read through the position
                        // captured at bind time, then finishes.
                        final Intent returnIntent = new Intent();
                        returnIntent.putExtra("action", "success");
                        returnIntent.putExtra("bank_name", banks.get(position).get("bank_name"));
                        returnIntent.putExtra("bank_ifsc", banks.get(position).get("branch_ifsc"));
                        Log.e("bank ifsc ", banks.get(position).get("branch_ifsc"));
                        setResult(23, returnIntent);
                        finish();

                    } catch (final Exception e) {
                        Log.e("crash", "error on ticket listview item click");
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Holds the row's bank name text view, looked up once per inflated row.
         */
        public final class BankViewHolder extends RecyclerView.ViewHolder {

            final TextView bankNameView;


            BankViewHolder(final View view) {
                super(view);
                bankNameView = (TextView) view.findViewById(R.id.bankname_text);
            }

        }
    }

    /**
     * Fetches the bank list off the UI thread behind a non-cancelable progress dialog, and
     * "gethistory" is the only command that triggers a request. Results pass back through the
     * task's fields: response and fetchedBanks are written in doInBackground and read in
     * onPostExecute.
     */
    final class FetchBanksTask extends AsyncTask {

        /**
         * Server reply kept for onPostExecute to read flag and status_msg; it stays null if the
         * request throws before returning.
         */
        org.json.JSONObject response;

        final ArrayList<HashMap<String, String>> fetchedBanks = new ArrayList<>();

        final ProgressDialog progressDialog;

        FetchBanksTask() {
            // The dialog is built in the constructor, so the task has to be created on the UI
            // thread.
            progressDialog = new ProgressDialog(MoneyTransferBanksActivity.this);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Fetching Banks...");

            progressDialog.show();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The raw Object[] parameters are cast to the String[] passed to execute, and
            // requestBankList reads its first element as the command.
            return requestBankList((String[]) params);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            try {
                super.onPostExecute((String) result);
                progressDialog.dismiss();

                // The hash switch followed by equals maps the result string to a case number. Only
                // "gethistory_executed" gives case 0, and any other result, such as the empty
                // string for an unknown command, does nothing.
                int n = -1;
                switch (((String) result).hashCode()) {
                    case 2081771056:
                        if (((String) result).equals("gethistory_executed")) {
                            n = 0;
                        }
                        break;
                }

                switch (n) {

                    case 0:
                        // On flag 1 banks is refilled from fetchedBanks and the adapter is rebound
                        // to it. On flag 0 the server's status_msg is shown.
                        if (response.optInt("flag", 0) == 1) {

                            try {
                                banks.clear();
                                banks.addAll(fetchedBanks);

                                // A new adapter is bound even though banks is the same list, so
                                // the recycler view rebuilds all rows.
                                mAdapter = new BankListAdapter(banks);
                                recyclerView.setAdapter(mAdapter);
                            } catch (final Exception e) {
                                Toast.makeText(MoneyTransferBanksActivity.this, getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                e.printStackTrace();
                            }
                        } else if (response.optInt("flag", 0) == 0) {

                            Toast.makeText(MoneyTransferBanksActivity.this, response.optString("status_msg", ""), Toast.LENGTH_SHORT).show();


                        }
                        // Flags other than 0 and 1 reach here with the list and screen left
                        // unchanged.
                        break;
                }
            } catch (Exception e) {

                // A null response, left when the request threw, ends up here: the exception from
                // reading its flag is logged and the no-records message is shown.
                Log.e("error", "error on history post execute\n" + e.toString());
                e.printStackTrace();
                Toast.makeText(MoneyTransferBanksActivity.this, getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected final void onProgressUpdate(final Object[] values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs from doInBackground, fills fetchedBanks and replaces allBanks and filterSource.
         */
        private String requestBankList(final String[] params) {
            // Stays empty for an unrecognised command. It is set to the executed marker before the
            // request, so onPostExecute runs its handling even when the request fails.
            String result = "";
            final String command = params[0];
            int n = -1;
            switch (command.hashCode()) {
                case 299141246:
                    if (command.equals("gethistory")) {
                        n = 0;
                    }
                    break;
            }
            switch (n) {

                case 0:
                    try {
                        result = "gethistory_executed";

                        // fetchedBanks is cleared up front; unless flag is 1 it stays empty.
                        fetchedBanks.clear();
                        final long startFunc = System.currentTimeMillis();
                        final org.json.JSONObject data = new org.json.JSONObject();
                        final org.json.JSONObject voucherObj = new org.json.JSONObject();



                        data.put("loginid", preferences.getString("loginid", ""));
                        data.put("platform", "ANDROID");
                        try {
                            PackageInfo pInfo = MoneyTransferBanksActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                            // versionName is sent as a number. A name that does not parse as a
                            // double, such as one with two dots, throws, and app_version is left
                            // out of the request.
                            double version = Double.parseDouble(pInfo.versionName);
                            data.put("app_version", version);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Blocking call made on the background thread; the JSON body carries
                        // loginid, platform and, when parsed, app_version.
                        response = ApiClient.getInstance(MoneyTransferBanksActivity.this).requestJson("Data/GetRemitterBank", data.toString());

                        Log.d("Total elapsed vouch", String.valueOf(System.currentTimeMillis() - startFunc));

                        // getInt throws if flag is absent or not numeric; the catch below absorbs
                        // it, and onPostExecute, reading flag with a default of 0, then shows
                        // status_msg.
                        if (response.getInt("flag") == 1) {

                            // The data field holds a JSON object encoded as a string, with the
                            // bank array under its own data key; a missing field in an entry
                            // becomes an empty string.
                            final org.json.JSONObject dataObj = new org.json.JSONObject(response.optString("data", ""));
                            final org.json.JSONArray dataArray = dataObj.optJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                final HashMap<String, String> histHashMap = new HashMap<>();
                                final org.json.JSONObject innerobj = dataArray.optJSONObject(i);
                                histHashMap.put("bank_name", innerobj.optString("bank_name", ""));
                                histHashMap.put("branch_ifsc", innerobj.optString("branch_ifsc", ""));

                                fetchedBanks.add(histHashMap);


                            }
                            // Sorted with String.compareTo on bank_name, which is case-sensitive,
                            // so for example "Zeta" sorts before "axis".
                            Collections.sort(fetchedBanks, new Comparator<HashMap<String, String>>() {

                                public final int compare(final HashMap<String, String> a, final HashMap<String, String> b) {

                                    return a.get("bank_name").compareTo(b.get("bank_name"));
                                }
                            });
                            // allBanks and filterSource are replaced here on the background
                            // thread; banks itself is only refilled later in onPostExecute.
                            allBanks = new ArrayList(fetchedBanks);
                            filterSource = new ArrayList(fetchedBanks);

                            // Saving the time restarts the three-day window checked in onCreate.
                            // The list is stored next to it as a Gson array of maps with the same
                            // two keys that loadCachedBanks reads.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("local_dmtbanklist_updatetime", String.valueOf(System.currentTimeMillis()));
                            editor.apply();

                            Gson gson = new Gson();
                            String json = gson.toJson(fetchedBanks);
                            editor.putString("local_dmtbanklist", json);
                            editor.commit();
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
            return result;
        }
    }


}
