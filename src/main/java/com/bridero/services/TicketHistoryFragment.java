/*
 * Loads the signed-in user's ticket history from a backend and shows each transaction as a card in
 * a RecyclerView, with a long-press menu on each card. Network work runs in TicketRequestTask: the
 * caller sets fields such as action, historyType, txnId or disputeType, then executes the task.
 * performRequest fills the shared response, resultState, resultKey and tickets fields off the UI
 * thread. onPostExecute then switches on the returned key to update the list, show a toast or
 * build a refund-status dialog. TicketAdapter keeps the same tickets list the task fills, so both
 * read and write one list.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Also serves as its own click listener, though its onClick has no cases, so views routed here do
 * nothing.
 */
public final class TicketHistoryFragment extends Fragment implements OnClickListener {

    private TicketAdapter adapter;
    /**
     * Last JSON reply from any request, written in performRequest on the background thread and
     * read afterwards in onPostExecute on the UI thread.
     */
    private org.json.JSONObject response;
    private String action;
    /**
     * Outcome code of the last request: gethistory sets 0 on success and 1 on any exception, and
     * the favourites-save and dispute branches set 4 when they fail.
     */
    private int resultState;

    /**
     * Rows of the history list, one map of field name to string per transaction; the adapter holds
     * this same reference, so clearing or refilling it changes what the adapter shows.
     */
    private final ArrayList<HashMap<String, String>> tickets = new ArrayList<HashMap<String, String>>();
    /**
     * No grouping symbol and at most two fraction digits, so 250 formats as "250" and 99.5 as
     * "99.5"; the decimal separator follows the default locale.
     */
    private final DecimalFormat amountFormat = new DecimalFormat("###.##");

    /**
     * Label returned from performRequest, of the form "<action>_executed", which onPostExecute
     * switches on.
     */
    private String resultKey = "";
    private String errorMessage = "";
    private String historyType = "";
    private String favouriteName = "";
    private final String emptyName = "";

    private String payuKey = "";
    private String payuSalt = "";
    private final String emptyValue = "";
    private String emptyHint = "";
    private String[] disputeNames;

    private TypedArray circleImages;
    private int[] disputeIds;

    private SimpleDateFormat dateFormat;
    private String loadingMessage = "";

    private String txnId;
    private int disputeType;
    private Boolean selected = false;

    private Boolean pending = false;
    private Boolean active = false;
    private Boolean expanded = false;
    private Boolean loading = false;
    private SharedPreferences prefs;
    private androidx.appcompat.app.AlertDialog alertDialog = null;
    private LayoutInflater inflater;
    private boolean darkTheme = false;

    private RecyclerView ticketRecycler;

    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View historyView = inflater.inflate(R.layout.tickets_layout, viewGroup, false);
        Toolbar appBar = historyView.findViewById(R.id.history_toolbar);

        androidx.appcompat.app.AppCompatActivity homeActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        homeActivity.setSupportActionBar(appBar);
        androidx.appcompat.app.ActionBar actionBar = homeActivity.getSupportActionBar();

        actionBar.setTitle(getString(R.string.my_bookings));
        homeActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {

            // Pattern of a two-digit day, month and year, a bar, then a 12-hour time with an AM/PM
            // marker.
            dateFormat = new SimpleDateFormat("dd-MM-yy | h:mm a");

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            darkTheme = prefs.getBoolean("pref_darktheme", false);

            androidx.fragment.app.FragmentActivity activity = getActivity();
            NetworkChecker checker = new NetworkChecker(activity);

            emptyView = historyView.findViewById(R.id.emptyhistory_textview);
            // Stays hidden until a history load fails in onPostExecute.
            emptyView.setVisibility(View.GONE);

            ticketRecycler = historyView.findViewById(R.id.history_recyclerview);
            ticketRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            ticketRecycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

            // These three resource arrays are loaded once here for later use by the fragment.
            disputeNames = getResources().getStringArray(R.array.dispute_names);
            circleImages = getResources().obtainTypedArray(R.array.circle_images);
            disputeIds = getResources().getIntArray(R.array.dispute_ids);

            // The history request is started only when a connection is available; otherwise the
            // recycler is left without an adapter and only a toast is shown.
            if (checker.isConnected()) {

                emptyView.setVisibility(TextView.GONE);
                // historyType goes into the request body, and action selects the branch in
                // performRequest; loadingMessage must be set before execute because onPreExecute
                // reads it.
                historyType = "all";
                action = "gethistory";
                loadingMessage = getString(R.string.async_please_wait);
                new TicketRequestTask().execute(new String[]{action});

            } else {

                Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();

            }

        } catch (Exception error) {

            Log.e("fatal", "fatal error in history fragment\n" + error.toString());
            error.printStackTrace();

        }

        return historyView;

    }

    // Hex-encoded digest of the text's bytes using the given algorithm
    private static String digestHex(final String algorithm, final String key) {

        // getBytes uses the platform default charset, so the digest depends on that encoding of
        // the text.
        final byte bytes[] = key.getBytes();
        final StringBuilder rv = new StringBuilder();

        try {

            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.reset();
            md.update(bytes);
            byte b[] = md.digest();

            for (byte aB : b) {

                // Masking with 0xff turns the signed byte into 0 to 255, so byte -1 becomes 255
                // and prints as "ff" instead of a negative value.
                String hex = Integer.toHexString(0xff & aB);

                // Pads single-digit values, so byte 10 gives "0a" and each byte always takes two
                // characters; a SHA-512 digest gives 128 hex characters.
                if (hex.length() == 1) {

                    rv.append("0");

                }

                rv.append(hex);

            }

        } catch (NoSuchAlgorithmException e) {
            // ignore
        }

        // If the algorithm is unavailable, the exception is swallowed and rv is still empty, so an
        // empty string is returned.
        return rv.toString();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

        }

    }


    /**
     * Runs one request per execute call: the first parameter is an action name, doInBackground
     * returns the matching result key, and onPostExecute handles it on the UI thread.
     */
    final class TicketRequestTask extends AsyncTask<Object, Object, Object> {

        /**
         * Built when the task object is created, using the fragment's current activity, so the
         * task must be created while the fragment is attached.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected Object doInBackground(Object... objects) {

            // execute receives a String[] as its varargs array, so the runtime array type is
            // String[] and this cast succeeds.
            return performRequest((String[]) objects);

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Made non-cancelable so the user cannot dismiss it while the request runs;
            // onPostExecute dismisses it before handling the result.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(loadingMessage);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Object result) {

            try {

                super.onPostExecute(result);

                progressDialog.dismiss();

                // An unknown action leaves resultKey at its previous value (initially ""), which
                // falls to the default case.
                switch ((String) result) {

                    case "gethistory_executed":
                        // A value of 0 means the whole transaction array parsed, so a new adapter
                        // over the shared tickets list is attached.
                        if (resultState == 0) {

                            try {

                                adapter = new TicketAdapter(tickets);
                                ticketRecycler.setAdapter(adapter);

                            } catch (Exception error) {

                                emptyView.setVisibility(TextView.VISIBLE);
                                Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                error.printStackTrace();

                            }

                        } else if (resultState == 1) {

                            // A value of 1 is set when the history request or its parsing threw;
                            // the empty-history text is shown in place of the list.
                            emptyView.setVisibility(TextView.VISIBLE);
                            Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                            Log.e("Unknown error", errorMessage);

                        } else {

                            Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                            Log.e("No records found!", errorMessage);

                        }

                        break;

                    case "update_favorites_executed":

                        Toast.makeText(getActivity(), R.string.msg_favorite_added, Toast.LENGTH_SHORT).show();

                        break;

                    case "remove_favourites_executed":

                        Toast.makeText(getActivity(), R.string.msg_favorite_removed, Toast.LENGTH_SHORT).show();

                        break;

                    case "send_dispute_executed":

                        Log.e("inside", "dipute execurted");

                        try {

                            // Refreshes the cards and shows the server's status_msg; if the
                            // adapter or response is missing, the exception is only logged.
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_LONG).show();

                        } catch (Exception error) {

                            Log.e("Crash", "Crash at send dispute\n" + error.toString());

                        }

                        break;

                    case "getrefundstatus_executed":

                        try {

                            org.json.JSONObject refundObj = response.getJSONObject("transaction_details").getJSONObject("").getJSONObject("");

                            inflater = LayoutInflater.from(getActivity());

                            @SuppressLint("InflateParams") View refundView = inflater.inflate(R.layout.refundstatus_layout, null);
                            androidx.fragment.app.FragmentActivity refundActivity = getActivity();

                            AlertDialog.Builder refundDialog = new AlertDialog.Builder(refundActivity);

                            TextView passStatus = refundView.findViewById(R.id.refundstatus_textview);
                            TextView passBank = refundView.findViewById(R.id.bankrefnum_textview);
                            TextView passUTR = refundView.findViewById(R.id.utrno_textview);
                            TextView passAmt = refundView.findViewById(R.id.refundamount_textview);
                            TextView passDate = refundView.findViewById(R.id.refunddate_textview);

                            refundDialog.setView(refundView);

                            // The detail dialog is built only when the reply's status is "1"; any
                            // other status shows a toast instead.
                            if (response.getString("status").equals("1")) {

                                // The literal text "NULL" for UTR_no is treated as no transfer
                                // number yet, so an in-progress message replaces the server
                                // status; otherwise the status is shown in green.
                                if (refundObj.getString("UTR_no").equals("NULL")) {

                                    passStatus.setText(R.string.refund_under_progress);

                                } else {

                                    passStatus.setText(refundObj.getString("status"));
                                    passStatus.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.holo_green_dark));

                                }

                                passBank.setText(refundObj.getString("bank_ref_num"));
                                passUTR.setText(refundObj.getString("UTR_no"));
                                passAmt.setText(refundObj.getString("amt"));
                                passDate.setText(refundObj.getString("value_date"));

                                // A null listener on the negative button means tapping it just
                                // dismisses the dialog.
                                refundDialog.setNegativeButton(getString(R.string.close), null);
                                refundDialog.create().show();

                            } else {

                                Toast.makeText(getActivity(), R.string.msg_stats_unavailable, Toast.LENGTH_SHORT).show();

                            }

                        } catch (Exception error) {

                            // Any missing key or absent response in the refund branch ends here
                            // with a status-unavailable toast.
                            Log.e("crash", "error on refund dialog " + error.toString());
                            Toast.makeText(getActivity(), R.string.status_unavailable, Toast.LENGTH_SHORT).show();
                            error.printStackTrace();

                        }

                        break;

                    default:

                        break;

                }

            } catch (Exception error) {

                // Reached for failures outside the inner handlers, including a null result key in
                // the switch.
                Log.e("error", "error on history post execute\n" + error.toString());
                error.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();

            }

        }

        /**
         * Dispatches on strings[0]; each branch makes one request and sets resultKey even when it
         * fails, so onPostExecute always has a case to run.
         */
        private String performRequest(String[] strings) {

            switch (strings[0]) {

                case "getrefundstatus":

                    try {

                        // Reads two preference entries and Base64-decodes them with default flags;
                        // if decoding fails, payuKey and payuSalt keep their previous values.
                        payuKey = new String(Base64.decode(prefs.getString("check4", ""), 0));
                        payuSalt = new String(Base64.decode(prefs.getString("check5", ""), 0));

                    } catch (Exception error) {

                        Log.e("fatal", "error in paymentactivity checksum");
                        error.printStackTrace();

                    }

                    try {

                        // key|command|var1|salt, with an empty var1
                        String temp = payuKey + "|" + "check_action_status" + "||" + payuSalt;

                        // Posts a form with the key, the command, the hex SHA-512 of temp and
                        // var1, waiting up to 60 seconds; the page text is then parsed as a JSON
                        // object.
                        final Document hi = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", payuKey)
                                .data("command", "check_action_status")
                                .data("hash", digestHex("SHA-512", temp))
                                .data("var1", emptyValue)
                                .timeout(60000)
                                .post();

                        Log.e("refund out is ", hi.text());
                        response = new org.json.JSONObject(hi.text());
                        resultKey = "getrefundstatus_executed";

                    } catch (Exception error) {

                        Log.e("crash in rf status", error.toString());
                        // The executed key is set even on failure so onPostExecute still runs the
                        // refund branch, whose own catch reports the status as unavailable.
                        resultKey = "getrefundstatus_executed";

                    }

                    break;

                case "gethistory":

                    try {

                        // Emptied before refilling so a repeated load does not duplicate rows.
                        tickets.clear();

                        final long totalStart, start;

                        HashMap<String, String> hashMap;
                        Log.d("start soap", "soap");

                        // The two timestamps split the logged time into request time and parse
                        // time.
                        start = System.currentTimeMillis();

                        org.json.JSONObject historyValues = new org.json.JSONObject();
                        org.json.JSONObject dataObj = new org.json.JSONObject();

                        // Request body has the shape {"history_values":{"loginid":...,
                        // "history_type":...}}, with the login id read from preferences or "" when
                        // absent.
                        historyValues.put("loginid", prefs.getString("loginid", ""));
                        historyValues.put("history_type", historyType);
                        dataObj.put("history_values", historyValues);

                        ApiClient api = ApiClient.getInstance(getActivity());
                        // Sends the JSON text to the Data/GetTickets path through the shared
                        // ApiClient and keeps the reply in response.
                        response = api.requestJson("Data/GetTickets", dataObj.toString());
                        Log.d("Total elapsed soap", String.valueOf((System.currentTimeMillis() - start)));

                        Log.d("parse soap", "soap");
                        totalStart = System.currentTimeMillis();

                        // historyValues is reused to hold the reply's "data" object, whose
                        // transaction_history array holds one object per ticket.
                        historyValues = response.getJSONObject("data");
                        org.json.JSONArray transObject = historyValues.getJSONArray("transaction_history");

                        for (int i = 0; i < transObject.length(); i++) {

                            hashMap = new HashMap<String, String>();
                            org.json.JSONObject tempObject = transObject.getJSONObject(i);

                            hashMap.put("txn_date", tempObject.getString("txn_date"));
                            hashMap.put("from_customer_id", tempObject.getString("from_customer_id"));
                            hashMap.put("txn_id", tempObject.getString("txn_id"));

                            // tin_id and travel_date are optional: if tin_id is missing, neither
                            // key is stored; if only travel_date is missing, tin_id is kept.
                            try {

                                hashMap.put("tin_id", tempObject.getString("tin_id"));
                                hashMap.put("travel_date", tempObject.getString("travel_date"));

                            } catch (org.json.JSONException exception) {

                                exception.printStackTrace();

                            }

                            hashMap.put("operator", tempObject.getString("operator"));
                            // get returns the raw JSON value; an Integer 250 formats as "250" and
                            // a Double 99.5 as "99.5", while a non-numeric value throws and fails
                            // the whole load.
                            hashMap.put("cust_txn_amount", amountFormat.format(tempObject.get("cust_txn_amount")));
                            hashMap.put("mem_est_txn_amount", amountFormat.format(tempObject.get("mem_est_txn_amount")));
                            hashMap.put("txn_category", tempObject.getString("txn_category"));
                            hashMap.put("txn_account_details", tempObject.getString("txn_account_details"));

                            hashMap.put("additional_reference", tempObject.getString("additional_reference"));
                            hashMap.put("location", tempObject.getString("location"));
                            // Read as an int so a non-numeric count fails the load, then stored as
                            // text for display.
                            hashMap.put("passengers", String.valueOf(tempObject.getInt("passengers")));
                            hashMap.put("gateway_status", tempObject.getString("gateway_status"));
                            hashMap.put("txn_ref_no_gateway", tempObject.getString("txn_ref_no_gateway"));
                            hashMap.put("txn_status", tempObject.getString("txn_status"));
                            hashMap.put("dispute_flag", tempObject.getString("dispute_flag"));
                            hashMap.put("favourite", tempObject.getString("favourite"));

                            tickets.add(hashMap);

                        }

                        Log.d("Total parse time", String.valueOf((System.currentTimeMillis() - totalStart)));
                        resultState = 0;
                        resultKey = "gethistory_executed";

                    } catch (Exception error) {

                        // Any exception, from the request or from a missing required key, marks
                        // the load as failed; rows parsed before the failure remain in tickets.
                        resultState = 1;
                        errorMessage = error.toString();
                        resultKey = "gethistory_executed";
                        error.printStackTrace();

                    }

                    break;

                case "remove_favourites":

                    // Body is {"txn_id", "favourite_name", "type":"remove"} and uses the txnId and
                    // favouriteName fields set before execute; the save branch below differs only
                    // in type "save".
                    resultKey = "remove_favourites_executed";

                    try {

                        org.json.JSONObject reqObj = new org.json.JSONObject();

                        reqObj.put("txn_id", txnId);
                        reqObj.put("favourite_name", favouriteName);
                        reqObj.put("type", "remove");

                        ApiClient api = ApiClient.getInstance(getActivity());
                        response = api.requestJson("Data/UpdateFavourites", reqObj.toString());

                        resultState = 0;
                        resultKey = "remove_favourites_executed";

                    } catch (Exception error) {

                        Log.e("crash", error.toString());
                        resultKey = "remove_favourites_executed";
                        error.printStackTrace();

                    }


                    break;

                case "update_favorites":

                    try {

                        org.json.JSONObject reqObj = new org.json.JSONObject();

                        reqObj.put("txn_id", txnId);
                        reqObj.put("favourite_name", favouriteName);
                        reqObj.put("type", "save");

                        ApiClient api = ApiClient.getInstance(getActivity());
                        response = api.requestJson("Data/UpdateFavourites", reqObj.toString());
                        resultKey = "update_favorites_executed";

                    } catch (Exception error) {

                        Log.e("fatal", "error on update favourites" + error.toString());
                        // onPostExecute's favourites cases read only resultKey, so this failure
                        // code and errorMessage are not shown to the user.
                        resultState = 4;
                        errorMessage = error.toString();
                        resultKey = "update_favorites_executed";

                    }

                    break;

                case "send_dispute":

                    try {

                        org.json.JSONObject reqJson = new org.json.JSONObject();

                        // Dispute body carries the login id, the selected txnId and the
                        // disputeType field, which must be set before the task runs.
                        reqJson.put("loginid", prefs.getString("loginid", ""));
                        reqJson.put("txn_id", txnId);
                        reqJson.put("type", "");
                        reqJson.put("dispute_type", disputeType);

                        ApiClient api = ApiClient.getInstance(getActivity());
                        response = api.requestJson("Data/ManageDisputes", reqJson.toString());
                        resultKey = "send_dispute_executed";

                    } catch (Exception error) {

                        Log.e("fatal", "error on update favourites" + error.toString());
                        resultState = 4;
                        errorMessage = error.toString();
                        resultKey = "send_dispute_executed";

                    }

                    break;

                default:

                    break;

            }

            // Returns the key set by the branch above; the default branch returns whatever
            // resultKey already held.
            return resultKey;

        }

        @Override
        protected void onProgressUpdate(Object... values) {

            super.onProgressUpdate(values);

        }

    }

    /**
     * Binds each ticket map to a card view and handles taps and long-press menus; it holds the
     * fragment's tickets list, not a copy.
     */
    public final class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

        final ArrayList<HashMap<String, String>> tickets;

        TicketAdapter(ArrayList<HashMap<String, String>> tickets) {

            this.tickets = tickets;

        }

        @Override
        public TicketViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_tickets, parent, false);

            return new TicketViewHolder(view);

        }

        @Override
        public void onBindViewHolder(final TicketViewHolder holder, final int position) {

            // Requests a redraw of the recycled card on the next animation frame.
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
            // Stored so the click and context-menu handlers, which use this field, read the row
            // this holder was last bound to.
            holder.position = position;
            holder.dateText.setText(tickets.get(position).get("travel_date"));

            holder.operatorText.setText(tickets.get(position).get("operator"));
            holder.txnIdText.setText("#" + tickets.get(position).get("txn_id"));
            holder.locationText.setText(tickets.get(position).get("location"));

            holder.passengersText.setText(tickets.get(position).get("passengers") + " Passenger(s)");

            // Image name is the operator text with spaces and slashes removed, so "City
            // Line/Express" becomes "CityLineExpress.png".
            final String url = "https://www.ticketshop.example/img/static_v1/" +
                tickets.get(position).get("operator").replaceAll(" ", "").replaceAll("/", "")
                    + ".png";

            // On a load error, the same URL is tried once more without the fade; a second failure
            // is only logged and leaves the image view as it was.
            com.squareup.picasso.Picasso.with(getActivity())
                    .load(url)
                    .into(holder.operatorImage, new com.squareup.picasso.Callback() {

                        @Override
                        public void onError() {

                            com.squareup.picasso.Picasso.with(getActivity())
                                    .load(url)
                                    .noFade()
                                    .into(holder.operatorImage, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onError() {
                                            Log.v("Picasso", "Could not fetch image");

                                        }
                                        @Override
                                        public void onSuccess() {}

                                    });
                        }
                        @Override
                        public void onSuccess() {}

                    });

        }

        @Override
        public int getItemCount() {

            return tickets.size();

        }

        /**
         * Shows one ticket card: a tap opens the ticket detail screen and a long press builds the
         * action menu.
         */
        public final class TicketViewHolder extends RecyclerView.ViewHolder
                implements MenuItem.OnMenuItemClickListener, OnClickListener, OnCreateContextMenuListener {

            final ImageView operatorImage;
            final CardView card;
            final TextView dateText;
            final TextView txnIdText;
            final TextView passengersText;
            final TextView locationText;
            final TextView operatorText;

            int position;

            TicketViewHolder(final View itemView) {

                super(itemView);

                // The context-menu listener set here stays in effect, while this click listener is
                // replaced by the anonymous one below.
                itemView.setOnClickListener(this);
                itemView.setOnCreateContextMenuListener(this);

                card = itemView.findViewById(R.id.cardview_historycard);
                dateText = itemView.findViewById(R.id.txntime_label);
                txnIdText = itemView.findViewById(R.id.txnid_label);
                passengersText = itemView.findViewById(R.id.pxcount_label);
                locationText = itemView.findViewById(R.id.operatorname_label);
                operatorText = itemView.findViewById(R.id.billno_label);
                operatorImage = itemView.findViewById(R.id.operator_imageview);

                // setOnClickListener keeps only the last listener, so item taps run this handler
                // and not the holder's own onClick.
                itemView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        try {

                            Intent intent;

                            // Category "Bus" opens the bus ticket screen; every other category
                            // opens the flight ticket screen.
                            if (tickets.get(position).get("txn_category").equals("Bus")) {

                                intent = new Intent(getActivity(), Viewbustickets_Activity.class);

                            } else {

                                intent = new Intent(getActivity(), Viewflighttickets_Activity.class);

                            }

                            // Passes the row's fields as extras; a key not stored in the row's map
                            // arrives as a null extra.
                            intent.putExtra("bundle_type", tickets.get(position).get("txn_category"));
                            intent.putExtra("selected_number", tickets.get(position).get("tin_id"));
                            intent.putExtra("selected_reference", tickets.get(position).get("additional_reference"));
                            intent.putExtra("selected_category", tickets.get(position).get("sub_category"));
                            intent.putExtra("selected_operator", tickets.get(position).get("operator"));
                            intent.putExtra("selected_paymentmode", tickets.get(position).get("payment_through"));
                            intent.putExtra("selected_traveldate", tickets.get(position).get("travel_date"));
                            intent.putExtra("selected_location", tickets.get(position).get("location"));
                            intent.putExtra("selected_txnid", tickets.get(position).get("txn_id"));

                            startActivity(intent);

                        } catch (Exception error) {

                            Log.e("crash", "error on ticket listview item click");
                            error.printStackTrace();

                        }

                    }
                });

            }


            /**
             * Menu item ids and order run 0 to 4: a non-Bus ticket gets pay again plus remove or
             * add favourites, a FAILURE ticket with gateway_status "Refunded" gets refund status,
             * and every ticket gets claim dispute. For example, a refunded Bus ticket shows only
             * items 3 and 4.
             */
            @Override
            public void onCreateContextMenu(ContextMenu historyMenu, View view, ContextMenuInfo menuInfo) {

                if (!tickets.get(position).get("txn_category").equals("Bus")) {

                    historyMenu.add(0, 0, 0, R.string.pay_again).setOnMenuItemClickListener(this);

                    // A favourite value of "1" offers removal; any other value offers adding.
                    if (tickets.get(position).get("favourite").equals("1")) {

                        historyMenu.add(0, 1, 1, R.string.remove_favorites).setOnMenuItemClickListener(this);

                    } else {

                        historyMenu.add(0, 2, 2, R.string.add_favorites).setOnMenuItemClickListener(this);

                    }

                }

                if (tickets.get(position).get("txn_status").equals("FAILURE")) {

                    if (tickets.get(position).get("gateway_status").equals("Refunded")) {

                        historyMenu.add(0, 3, 3, R.string.check_refund_stats).setOnMenuItemClickListener(this);

                    }

                }

                historyMenu.add(0, 4, 4, R.string.claim_dispute).setOnMenuItemClickListener(this);

            }

            @Override
            public void onClick(View view) {

            }

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Returning true marks the menu click as handled for every item.
                return true;

            }
        }

    }

}
