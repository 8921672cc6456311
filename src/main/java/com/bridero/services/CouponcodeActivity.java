/*
 * Shows the coupons a server offers for a pending payment and returns the one the user picks, with
 * its discount, to the calling activity. onCreate reads subcategory, circle, operator and amount
 * from the launching intent and, when the network checker reports a connection, starts
 * CouponFetchTask. The task's background step posts these values plus the stored loginid as JSON,
 * fills the shared coupons list and sets resultCode and status. Its UI-thread step then binds the
 * list through CouponAdapter or shows the empty view. Tapping a card checks the coupon against
 * amount and usage counts and finishes with result code 23, as do back and home with a cancelled
 * result.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class CouponcodeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared between the background fetch, which clears and refills it, and CouponAdapter, which
     * receives this same list reference; each entry maps the eleven JSON field names copied in
     * fetchCoupons to their string values.
     */
    final ArrayList<HashMap<String, String>> coupons = new ArrayList<>();
    // init all variable
    private TextView emptyView;
    private RecyclerView recyclerView;
    private SharedPreferences prefs;
    /**
     * Set to "gethistory_executed" by fetchCoupons on success and on failure alike; onPostExecute
     * acts only when it matches.
     */
    private String status = "";
    /**
     * Read by onPreExecute for the progress dialog, so it must be assigned before the task is
     * executed, as onCreate does.
     */
    private String loadingMessage = "";
    private String subcategory = "";
    /**
     * Payment amount from the intent, kept as a string; it is sent to the server, parsed as an int
     * for the minimum-amount check and as a double for the discount.
     */
    String amount = "";
    private String circle = "";
    private String operator = "";
    // 0 = coupons loaded, 1 = request failed
    private int resultCode = 100;
    /**
     * Read when each view holder is built to swap the card background, so it must be set in
     * onCreate before any adapter exists.
     */
    private boolean darkTheme = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        prefs = PreferenceManager.getDefaultSharedPreferences(CouponcodeActivity.this);
        darkTheme = prefs.getBoolean("pref_darktheme", false);
        NetworkChecker networkChecker = new NetworkChecker(CouponcodeActivity.this);
        setContentView(R.layout.couponcode_layout);

        Toolbar toolbar = findViewById(R.id.couponcode_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        emptyView = findViewById(R.id.emptycoupon_textview);
        recyclerView = findViewById(R.id.couponcode_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // If the intent carries no extras, the getString calls throw inside this try, the error is
        // only logged and the fields keep their initial values, so the request still goes out.
        Bundle recievebundle = getIntent().getExtras();
        try {
            subcategory = recievebundle.getString("subcategory");
            circle = recievebundle.getString("circle");
            operator = recievebundle.getString("operator");
            amount = recievebundle.getString("amount");
        } catch (Exception e) {
            Log.e("error", "no values passed for coupon check ");
            e.printStackTrace();
        }

        // executing ascync
        try {
            // Without a connection only a toast is shown; no task runs, so the list is never bound
            // and the progress dialog never appears.
            if (networkChecker.isConnected()) {
                emptyView.setVisibility(View.GONE);
                loadingMessage = getString(R.string.async_msg_coupons);
                new CouponFetchTask().execute(new String[]{"getcoupons"});
            } else {
                Toast.makeText(CouponcodeActivity.this, getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("crash", "error on coupon activity " + e.toString());
            e.printStackTrace();
        }
    }

    // navigation to previous activity
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "cancelled");
        returnIntent.putExtra("amount", "0");
        // Result code 23 with action "cancelled" and amount "0" is the same reply the toolbar home
        // button sends, so the caller can handle both exits alike.
        setResult(23, returnIntent);
        finish();
    }


    // item click for toolbar items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("action", "cancelled");
                returnIntent.putExtra("amount", "0");
                setResult(23, returnIntent);
                finish();
                break;
        }
        // Returns true for every item, including ones the switch ignores, so each menu event
        // counts as handled.
        return true;
    }

    // onclick event trigger
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    // adapter for the recycler view
    public final class CouponAdapter extends RecyclerView.Adapter {

        /**
         * Caches the card and its three labels so binding only sets text; the dark background is
         * applied once per holder and stays with it through recycling.
         */
        public final class CouponViewHolder extends RecyclerView.ViewHolder {
            final CardView cardView;
            final TextView couponLabel;
            final TextView operatorLabel;
            final TextView commissionTypeLabel;

            CouponViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardview_cpcards);
                if (darkTheme) {
                    cardView.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(CouponcodeActivity.this, R.color.material_darkbg));
                }
                couponLabel = itemView.findViewById(R.id.coupon_label);
                operatorLabel = itemView.findViewById(R.id.op_name_label);
                commissionTypeLabel = itemView.findViewById(R.id.comn_type_label);
            }
        }

        final ArrayList<HashMap<String, String>> coupons;
        /**
         * Keeps the given list reference rather than a copy, so the row count is whatever
         * fetchCoupons put into the activity's list.
         */
        CouponAdapter(ArrayList<HashMap<String, String>> coupons) {
            this.coupons = coupons;
        }

        @Override
        public final int getItemCount() {
            return coupons.size();
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final CouponViewHolder viewHolder = (CouponViewHolder) holder;
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(viewHolder.itemView);
            viewHolder.couponLabel.setText(CouponcodeActivity.this.coupons.get(position).get("voucher_code"));
            // Example: description "Flat off" with amount_from "200" shows "Flat off for payment
            // of ₹200 and above".
            viewHolder.operatorLabel.setText(coupons.get(position).get("voucher_description") + " for payment of ₹" + coupons.get(position).get("amount_from") + " and above");
            viewHolder.commissionTypeLabel.setText("Validity : " + coupons.get(position).get("voucher_validity_from") + " to " + coupons.get(position).get("voucher_validity_to"));

            // The listener captures this bind's position; checks run as minimum amount, then
            // repeat count, then remaining usage, and the first failure shows a toast and keeps
            // the activity open.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        int repeat_count1 = Integer.parseInt(coupons.get(position).get("unique_usage_count"));
                        int repeat_count2 =  Integer.parseInt(coupons.get(position).get("repeat_count"));
                        int usage_left = Integer.parseInt(coupons.get(position).get("usage_count"));
                        // Example: amount "150" against amount_from "200" stops here with
                        // msg_payment1 followed by 200. A non-numeric amount or field throws
                        // NumberFormatException, which the catch below only logs.
                        if (Integer.parseInt(amount) < Integer.parseInt(coupons.get(position).get("amount_from"))) {
                            Toast.makeText(CouponcodeActivity.this, getString(R.string.msg_payment1) + coupons.get(position).get("amount_from"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Log.e("cnti is ", String.valueOf(repeat_count1) + String.valueOf(repeat_count2));

                        // Rejects the coupon once unique_usage_count reaches repeat_count: 2
                        // against 2 is refused, 1 against 2 passes.
                        if(repeat_count1 >= repeat_count2){
                            Toast.makeText(CouponcodeActivity.this, "Coupon already used on your account !!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // usage_count is read as uses left, so zero or a negative value refuses
                        // the coupon.
                        if(usage_left <= 0){
                            Toast.makeText(CouponcodeActivity.this, "All Coupons used !!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // percentage discount below amount_to, the max benefit otherwise
                        double disc_amt = 0.0;
                        double amt_now = Double.parseDouble(amount);
                        // Example: amount 500, amount_to 1000, voucher_benefit 10 gives 500 × 10 /
                        // 100.0 = 50.0; amount 1200 with max_benefit 100 gives 100.0. Dividing by
                        // 100.0 keeps fractions, so 125 at 10 gives 12.5.
                        if(amt_now < Double.parseDouble(coupons.get(position).get("amount_to"))){
                             disc_amt = amt_now * Integer.parseInt(coupons.get(position).get("voucher_benefit")) / 100.0;
                        }else{
                            disc_amt = Integer.parseInt(coupons.get(position).get("max_benefit"));
                        }

                        Intent i = new Intent();
                        i.putExtra("action", "done");
                        i.putExtra("voucher_code", CouponcodeActivity.this.coupons.get(position).get("voucher_code"));
                        i.putExtra("voucher_description", CouponcodeActivity.this.coupons.get(position).get("voucher_description"));
                        // disc_amt goes in as a double extra, so the caller reads it with
                        // getDoubleExtra; the result uses code 23 like the cancel paths but with
                        // action "done".
                        i.putExtra("disc_amt", (disc_amt));
                        setResult(23,i);
                        finish();
                    } catch (Exception e) {
                        Log.e("crash", "error on main fragment");
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false so RecyclerView adds the card itself while the parent still
            // supplies the layout params.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_coupons, parent, false);
            return new CouponViewHolder(itemView);
        }
    }
    /**
     * Raw AsyncTask whose single parameter is the operation name; the dialog is built with the
     * activity context here and shown in onPreExecute before the background work starts.
     */
    final class CouponFetchTask extends AsyncTask {
        final ProgressDialog progressDialog;
        CouponFetchTask() {
            progressDialog = new ProgressDialog(CouponcodeActivity.this);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // execute receives a String[] as its varargs array, so params is that String[] and the
            // cast holds; a plain Object[] would throw ClassCastException here.
            return fetchCoupons((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String s2 = (String) result;
            try {
                super.onPostExecute(s2);
                progressDialog.dismiss();
                // Only a finished getcoupons request sets this status; resultCode then chooses
                // between binding the list, showing the empty view with msg_nocoupons, or
                // msg_norecords for any other value.
                if (s2.equals("gethistory_executed")) {
                    if (resultCode == 0) {
                        try {
                            // The adapter is created only after the fetch completes, so it reads
                            // the fully populated list.
                            CouponAdapter historyadapter = new CouponAdapter(coupons);
                            recyclerView.setAdapter(historyadapter);
                        } catch (Exception e) {
                            emptyView.setVisibility(View.VISIBLE);
                            Toast.makeText(CouponcodeActivity.this, R.string.msg_norecords, Toast.LENGTH_SHORT).show();
                            Log.e("Error", "in his post execute");
                            e.printStackTrace();
                        }
                    } else if (resultCode == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        Toast.makeText(CouponcodeActivity.this, R.string.msg_nocoupons, Toast.LENGTH_SHORT).show();
                        Log.e("Unknown error", "errir");
                    } else {
                        Toast.makeText(CouponcodeActivity.this, getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                        Log.e("No records found!", "eff");

                    }
                }
            } catch (Exception e) {
                Log.e("error", "error on history post execute\n" + e.toString());
                e.printStackTrace();
                Toast.makeText(CouponcodeActivity.this, getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
            // is where it is dismissed.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(loadingMessage);
            progressDialog.show();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        // getting datas from api
        private String fetchCoupons(String... params) {

            // Any other operation name skips the request and returns status unchanged.
            if (params[0].equals("getcoupons")) {
                try {
                    // Cleared first so a repeated fetch does not append duplicates to the list the
                    // adapter reads.
                    coupons.clear();
                    Log.d("start soap", "soap");
                    long lStartTime = System.currentTimeMillis();
                    org.json.JSONObject req = new org.json.JSONObject();
                    // loginid comes from default shared preferences; the other fields are the
                    // intent values read in onCreate.
                    req.put("loginid", prefs.getString("loginid", ""));
                    req.put("subcategory", subcategory);
                    req.put("operator",operator);
                    req.put("circle",circle);
                    req.put("amount", amount);
                    // Runs synchronously on this background thread and returns the response as a
                    // JSONObject.
                    org.json.JSONObject json = ApiClient.getInstance(CouponcodeActivity.this).requestJson("Data/GetCoupons", req.toString());
                    long lEndTime = System.currentTimeMillis();
                    long difference = lEndTime - lStartTime;
                    Log.d("Total elapsed soap", String.valueOf(difference));
                    //end soap
                    Log.d("parse soap", "soap");
                    lStartTime = System.currentTimeMillis();
                    // Expects the coupons under data.codes; a missing key or field makes
                    // getJSONObject, getJSONArray or getString throw, which the catch turns into
                    // resultCode 1. Coupons added before the failing entry stay in the list but
                    // are not bound.
                    org.json.JSONArray array = json.getJSONObject("data").getJSONArray("codes");
                    for (int i = 0; i < array.length(); i++) {
                        HashMap<String, String> individualCoupon = new HashMap<>();
                        org.json.JSONObject couponobj = array.getJSONObject(i);
                        individualCoupon.put("voucher_code", couponobj.getString("voucher_code"));
                        individualCoupon.put("voucher_description", couponobj.getString("voucher_description"));
                        individualCoupon.put("voucher_validity_from", couponobj.getString("voucher_validity_from"));
                        individualCoupon.put("voucher_validity_to", couponobj.getString("voucher_validity_to"));
                        individualCoupon.put("voucher_benefit", couponobj.getString("voucher_benefit"));
                        individualCoupon.put("max_benefit", couponobj.getString("max_benefit"));
                        individualCoupon.put("amount_from", couponobj.getString("amount_from"));
                        individualCoupon.put("amount_to", couponobj.getString("amount_to"));
                        individualCoupon.put("repeat_count", couponobj.getString("repeat_count"));
                        individualCoupon.put("usage_count", couponobj.getString("usage_count"));
                        individualCoupon.put("unique_usage_count", couponobj.getString("unique_usage_count"));

                        coupons.add(individualCoupon);

                    }
                    lEndTime = System.currentTimeMillis();
                    difference = lEndTime - lStartTime;
                    Log.d("Total parse time", String.valueOf(difference));
                    // An empty codes array still counts as success and binds an adapter with no
                    // rows.
                    resultCode = 0;
                    status = "gethistory_executed";

                } catch (Exception e) {
                    resultCode = 1;
                    status = "gethistory_executed";
                    e.printStackTrace();
                }
            }

            return status;
        }
    }

}
