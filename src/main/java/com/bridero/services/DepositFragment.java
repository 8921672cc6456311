/*
 * Lists a user's deposits from the Data/GetDeposits service in a RecyclerView of cards and reloads
 * them on swipe-to-refresh. onCreateView sets up the toolbar and the list, reads the login id from
 * preferences and runs DepositLoadTask. That task posts the request through ApiClient on a
 * background thread, refills deposits, and in onPostExecute installs a DepositAdapter or shows the
 * server's status message. A swipe instead sends an OkHttp POST carrying a decrypted access token,
 * parses the reply on the network thread and swaps the rows into deposits on the main thread. Both
 * paths build row maps with the same keys, and onDetach cancels the latest refresh call when the
 * fragment is being removed.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Fragment listing deposits, with pull to refresh
 */

public final class DepositFragment extends Fragment implements View.OnClickListener, SyncReceiver.SyncCallback {
    private SharedPreferences prefs;

    /**
     * Login id read from the "key_name" preference, or "0" if absent; it is sent as "loginid" in
     * both requests and serves as the alias that decrypts the stored access token.
     */
    private String loginId = "0";

    /**
     * Shared by the initial load task, which clears and refills it on a background thread, and the
     * refresh callback, which does so on the main thread. Every DepositAdapter holds this same
     * list, not a copy.
     */
    final ArrayList<HashMap<String, String>> deposits = new ArrayList<>();
    /**
     * Scratch reference to the row being built; each record gets a fresh map, so rows already
     * added to a list are not overwritten.
     */
    HashMap<String, String> depositRow;
    /**
     * Latest refresh call; each swipe replaces it, so onDetach can cancel only the most recent
     * one.
     */
    private okhttp3.Call call;
    RecyclerView recyclerView;
    DepositAdapter adapter;
    private TextView emptyView;
    SwipeRefreshLayout swipeRefresh;
    private KeyStoreCipher sessionHelper;

    public DepositFragment() {
        // Required empty public constructor
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View fragmentRoot = inflater.inflate(R.layout.deposit_layout, container, false);
        Toolbar toolbar = (Toolbar) fragmentRoot.findViewById(R.id.quickpay_toolbar);
        // The host must be an AppCompatActivity or this cast throws; the fragment's toolbar then
        // becomes the activity's action bar, titled Deposit with an up arrow.
        final androidx.appcompat.app.AppCompatActivity currentActivity = (androidx.appcompat.app.AppCompatActivity) this.getActivity();
        currentActivity.setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        currentActivity.getSupportActionBar().setTitle("Deposit");
        currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        try {
            Context context = getContext();
            // get login userdata
            this.sessionHelper = new KeyStoreCipher(context);
            this.loginId = this.prefs.getString("key_name", "0");
            swipeRefresh = (SwipeRefreshLayout) fragmentRoot.findViewById(R.id.quickpay_swipe_layout);
            recyclerView = (RecyclerView) fragmentRoot.findViewById(R.id.quickpay_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
            recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
            emptyView = (TextView) fragmentRoot.findViewById(R.id.emptydeposit_textview);
            // First load, run on a background thread; the refresh listener registered below works
            // independently of this task.
            new DepositLoadTask().execute(new String[]{"get_deposit"});
            Log.i("in ", "depositttt");
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The stored "a_token" preference is decrypted on every swipe with loginId as
                    // the alias, then appended to the URL as the access_token query parameter.
                    final String accessToken = KeyStoreCipher.decryptWithAlias(loginId, prefs.getString("a_token", ""));
                    String url = getString(R.string.m_url) + "Data/GetDeposits/?access_token=" + accessToken;
                    final long startTime = System.currentTimeMillis();
                    // Same body as the initial load: loginid, a fixed platform name and
                    // app_version.
                    org.json.JSONObject jsonObject = new org.json.JSONObject();
                    try {
                        jsonObject.put("loginid", loginId);
                        jsonObject.put("platform", "ANDROID");
                        jsonObject.put("app_version", "0.0");
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                    okhttp3.OkHttpClient client = ApiClient.getInstance(getContext()).getHttpClient();
                    okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), jsonObject.toString());
                    okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();
                    okhttp3.CacheControl.Builder cacheBuilder = new okhttp3.CacheControl.Builder().maxAge(35, TimeUnit.SECONDS);
                    // noCache() makes OkHttp send a no-cache directive alongside max-age, so a
                    // cached response is not served without revalidating with the server.
                    cacheBuilder.noCache();
                    call = client.newCall(requestBuilder
                            .cacheControl(cacheBuilder.build())
                            .addHeader("accept", "application/json")
                            .url(url)
                            .method("POST", requestBody)
                            .build());
                    // enqueue runs the request on OkHttp's own threads, so neither callback
                    // touches views directly; every view change goes through runOnUiThread.
                    call.enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                            // On a network failure the spinner is stopped and the list keeps its
                            // current rows.
                            stopRefreshing();
                            Log.d("Time getprofie okhttp", String.valueOf(System.currentTimeMillis() - startTime));
                            call.cancel();
                        }

                        @Override
                        public void onResponse(@NonNull okhttp3.Call call, @NonNull okhttp3.Response response) throws IOException {
                            long time = System.currentTimeMillis() - startTime;
                            Log.d("Time getprofie okhttp", String.valueOf(time));
                            // The body can be read only once; it is read before the status check,
                            // so it is consumed and closed for error responses too.
                            final String result = response.body().string();
                            response.body().close();
                            // Success here depends on the HTTP status alone; the "flag" field is
                            // not examined, and a missing data or deposit_data key throws into the
                            // catch that stops the spinner.
                            if (response.isSuccessful()) {
                                Log.i("resp ", result);
                                try {
                                    // Parsed into a local list on the network thread; deposits
                                    // itself is replaced on the main thread below.
                                    final ArrayList<HashMap<String, String>> parsed = new ArrayList<>();
                                    org.json.JSONObject messageData;
                                    org.json.JSONObject rootObj = new org.json.JSONObject(result);
                                    messageData = rootObj.getJSONObject("data");
                                    // deposit_data is read as text and then parsed as a JSON
                                    // array.
                                    org.json.JSONArray depositjSONArray = new org.json.JSONArray(messageData.getString("deposit_data"));
                                    //noinspection ForLoopReplaceableByForEach
                                    for (int i = 0; i < depositjSONArray.length(); i++) {
                                        try {
                                            final org.json.JSONObject depositobj = depositjSONArray.getJSONObject(i);
                                            depositRow = new HashMap<>();
                                            // index is the record's position in the server array,
                                            // not in the list: if record 1 fails to parse, the
                                            // rows carry indexes "0" and "2".
                                            depositRow.put("index", String.valueOf(i));
                                            depositRow.put("tracker_id", depositobj.getString("tracker_id"));
                                            depositRow.put("deposit_date", depositobj.getString("DEPOSIT_DATE"));
                                            depositRow.put("deposit_reference", depositobj.getString("deposit_reference"));
                                            // getInt accepts a JSON number and drops any fraction,
                                            // so 150.75 is stored as "150"; non-numeric text
                                            // throws and only this record is skipped.
                                            depositRow.put("deposit_amount", String.valueOf(depositobj.getInt("deposit_amount")));
                                            depositRow.put("sender_bank", depositobj.getString("sender_bank"));
                                            depositRow.put("receiver_bank", depositobj.getString("receiver_bank"));
                                            depositRow.put("payment_mode", depositobj.getString("payment_mode"));
                                            depositRow.put("status", depositobj.getString("status"));
                                            // Appended, so a skipped record does not affect later ones.
                                            parsed.add(depositRow);
                                        } catch (Exception e) {
                                            Log.e("error", "record not available/ some error");
                                            e.printStackTrace();
                                        }
                                    }
                                    // The swap runs on the main thread, so the adapter never sees
                                    // deposits change during a layout pass.
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @SuppressLint("LongLogTag")
                                                @Override
                                                public void run() {
                                                    swipeRefresh.setRefreshing(false);
                                                    deposits.clear();
                                                    deposits.addAll(parsed);
                                                    try {
                                                        // A fresh adapter over the same list replaces the
                                                        // old one, which redraws the whole list instead of
                                                        // notifying single changes.
                                                        adapter = new DepositAdapter(deposits);
                                                        recyclerView.setAdapter(adapter);
                                                    } catch (Exception e) {
                                                        Log.e("error", "error on history post execute\n" + e.toString());
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                    );
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    stopRefreshing();
                                }

                            } else {
                                // Responses outside the 2xx range leave the list as it was.
                                stopRefreshing();
                            }
                        }
                    });
                }
            });

        } catch (Exception e) {
            Log.e("Fatal", "Fatal error on Quickpaydata activity" + e.toString());
            e.printStackTrace();
        }
        return fragmentRoot;
    }

    /**
     * Callable from any thread: it posts the spinner stop to the main thread, and the catch covers
     * a fragment that no longer has an activity.
     */
    private void stopRefreshing() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.quickpaydata_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // isRemoving is true only while the fragment is being removed, so an in-flight refresh is
        // cancelled then and not on other detaches.
        if (this.isRemoving()) {
            if (this.call != null) {
                this.call.cancel();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so each menu selection counts as handled and no other
        // handler receives it.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Adapter showing each deposit as a card
     */
    public final class DepositAdapter extends
            RecyclerView.Adapter {
        /**
         * Not a copy: getItemCount and binding read the fragment's deposits list as it stands when
         * they run.
         */
        final ArrayList<HashMap<String, String>> deposits;

        public final class DepositViewHolder extends RecyclerView.ViewHolder {
            final CardView card;
            final TextView trackerIdView;
            final TextView dateView;
            final TextView amountView;
            final TextView statusView;
            final TextView referenceView;
            final TextView viaView;

            DepositViewHolder(View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.cardview_depositcard);
                trackerIdView = itemView.findViewById(R.id.tracker_id_label);
                dateView = itemView.findViewById(R.id.deposit_time_label);
                amountView = itemView.findViewById(R.id.deposit_amount_label);
                statusView = itemView.findViewById(R.id.deposit_status_label);
                referenceView = itemView.findViewById(R.id.deposit_reference_label);
                viaView = itemView.findViewById(R.id.deposit_via_label);
            }
        }

        DepositAdapter(ArrayList<HashMap<String, String>> txn) {
            deposits = txn;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Holders come only from onCreateViewHolder, which always builds a DepositViewHolder,
            // so this cast holds.
            DepositViewHolder holder1 = (DepositViewHolder) holder;
            try {
                // The tracker id gets a "#" prefix and the reference sits under a "Bank reference"
                // line; the other fields are shown as stored.
                holder1.trackerIdView.setText("#" + deposits.get(position).get("tracker_id"));
                holder1.dateView.setText(deposits.get(position).get("deposit_date"));
                holder1.amountView.setText(deposits.get(position).get("deposit_amount"));
                holder1.statusView.setText(deposits.get(position).get("status"));
                holder1.viaView.setText(deposits.get(position).get("payment_mode"));
                holder1.referenceView.setText("Bank reference\n" + deposits.get(position).get("deposit_reference"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return deposits.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.cardview_deposit, parent, false);
            DepositViewHolder holder = new DepositViewHolder(view);
            // A tap opens the activity's context menu for the card; registerForContextMenu makes
            // the view long-clickable, so long-click is switched off again and only the tap opens
            // the menu.
            holder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                registerForContextMenu(view);
                                view.setLongClickable(false);
                                getActivity().openContextMenu(view);
                            } catch (Exception e) {
                                Log.e("crash", "error on itemview");
                                e.printStackTrace();
                            }
                        }
                    }
            );
            return holder;
        }
    }

    /**
     * <------------------------------AsyncTask Class------------------------------------------------>
     * <p>
     * AsyncTask class to load the deposit list
     */
    final class DepositLoadTask extends AsyncTask {
        /**
         * Built in the constructor, so the task must be created while the fragment has an
         * activity.
         */
        final ProgressDialog progressDialog;
        /**
         * Parsed reply kept for onPostExecute, which reads flag and status_msg from it again.
         */
        org.json.JSONObject response;

        DepositLoadTask() {
            progressDialog = new ProgressDialog(getActivity());
        }

        /**
         * Stays empty unless the code is "get_deposit"; onPostExecute acts only on
         * "get_deposit_executed".
         */
        String resultCode = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss the dialog while the list loads.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.async_please_wait));
            progressDialog.show();
        }

        /**
         * Async task class to get json by making HTTP call
         */

        @Override
        protected String doInBackground(Object[] paramsObj) {
            String[] params = (String[]) paramsObj;
            String code = params[0];
            // Only the "get_deposit" code does any work; any other code returns an empty result
            // and onPostExecute changes nothing.
            switch (code) {
                case "get_deposit": {
                    try {
                        long startTime = System.currentTimeMillis();
                        org.json.JSONObject jsonObject = new org.json.JSONObject();
                        try {
                            jsonObject.put("loginid", loginId);
                            jsonObject.put("platform", "ANDROID");
                            jsonObject.put("app_version", "0.0");
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                        response = ApiClient.getInstance(getActivity()).requestJson(
                                "Data/GetDeposits", jsonObject.toString());
                        // Set as soon as a reply arrives, and again in the catch, so onPostExecute
                        // enters its branch even when parsing failed.
                        resultCode = "get_deposit_executed";
                        Log.d("elapsed get deposit", String.valueOf(System.currentTimeMillis() - startTime));
                        int status_code = response.getInt("flag");
                        // Rows are replaced only when flag is 1; with any other flag deposits
                        // keeps its previous contents.
                        if (status_code == 1)
                        {
                            deposits.clear();
                            org.json.JSONObject messageobj = response.getJSONObject("data");
                            // A missing deposit_data gives an empty string, which fails to parse;
                            // deposits has already been cleared by then, so with flag 1 an empty
                            // list is shown.
                            org.json.JSONArray depositjSONArray = new org.json.JSONArray(messageobj.optString("deposit_data", ""));
                            //noinspection ForLoopReplaceableByForEach
                            for (int i = 0; i < depositjSONArray.length(); i++) {
                                try {
                                    org.json.JSONObject depositobj = depositjSONArray.getJSONObject(i);
                                    depositRow = new HashMap<>();
                                    depositRow.put("index", String.valueOf(i));
                                    depositRow.put("tracker_id", depositobj.getString("tracker_id"));
                                    depositRow.put("deposit_date", depositobj.getString("DEPOSIT_DATE"));
                                    depositRow.put("deposit_reference", depositobj.getString("deposit_reference"));
                                    depositRow.put("deposit_amount", String.valueOf(depositobj.getInt("deposit_amount")));
                                    depositRow.put("sender_bank", depositobj.getString("sender_bank"));
                                    depositRow.put("receiver_bank", depositobj.getString("receiver_bank"));
                                    depositRow.put("payment_mode", depositobj.getString("payment_mode"));
                                    depositRow.put("status", depositobj.getString("status"));
                                    // Appended, as on the refresh path, so a skipped record
                                    // does not affect later ones.
                                    deposits.add(depositRow);
                                } catch (Exception e) {
                                    Log.e("error", "record not available/ some error");
                                    e.printStackTrace();
                                }
                            }

                        }
                    } catch (Exception e) {
                        resultCode = "get_deposit_executed";
                        e.printStackTrace();
                    }
                }
            }
            return resultCode;
        }

        /**
         * Update the UI after background processes completes
         */

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Object result) {
            String postResult = (String) result;
            try {
                super.onPostExecute(postResult);
                // The dialog is dismissed before anything here that can throw, so a later error
                // does not leave it on screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.d("post result", postResult);
                if (postResult.equals("get_deposit_executed")) {
                    // flag is read again from the kept response; if requestJson failed, response
                    // may be unset, and the catch logs the error instead.
                    if (response.getInt("flag") == 1) {
                        adapter = new DepositAdapter(deposits);
                        recyclerView.setAdapter(adapter);
                    } else {
                        // For any flag other than 1, the server's status_msg is shown both in the
                        // empty view and as a toast.
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(response.getString("status_msg"));
                        Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.e("error", "error on history post execute\n" + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
        }
    }
}
