/*
 * Shows the outcome of a payment: onCreate reads the request JSON from the "txn_data" extra and
 * the server reply from "txn_out", fills the summary views, and picks the status image and text
 * from the reply's "flag" and "status". On SUCCESS or PENDING it also logs the entry and starts a
 * background loyalty-point update. The finish button then either restarts the main page in a fresh
 * task or returns the status to the caller. The fields parsed in onCreate are shared state that
 * onClick and updateLoyaltyPoints read later, so they only hold real values once onCreate has
 * parsed them.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryActivity extends AppCompatActivity implements View.OnClickListener {
    private String txnOut = "", subcategory = "", amount = "", category = "";
    /**
     * status starts as "Failure", so if the reply is never parsed, onClick takes the path that
     * returns a result to the caller.
     */
    private String txnId = "", status = "Failure", billNo = "", offerType = "", offerValue = "";
    private double offerAmount = 0;

    private ImageView pstatusImage, bbpsImage;
    private TextView paymentStatusText, notification1Text, notification2Text, txnIdText;
    private TextView dateText, bnameText, bidText, refNoText, billNoText, ccfText, amountText;
    private LinearLayout cnameLayout, bnameLayout;
    private SharedPreferences prefs;
    private TransactionLogger transactionLogger;
    private JSONObject responseJson = null;

    DecimalFormat amountFormat = new DecimalFormat("#,##,###");
    /**
     * Used for "additional_charges", giving two decimals with no grouping, e.g. 12.5 becomes
     * "12.50".
     */
    private final DecimalFormat priceFormat = new DecimalFormat("#####0.00");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both themes are applied before setContentView so the inflated views use them; the accent
        // style is layered on with force=true, so its attributes override the base theme.
        int theme_id = new ThemeHelper(SummaryActivity.this).getThemeStyle();
        this.setTheme(theme_id);
        int lytheme_id = new ThemeHelper(SummaryActivity.this).getAccentThemeStyle();
        this.getTheme().applyStyle(lytheme_id, true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved language (default "en") is pushed into the resources before the layout is
        // inflated, so strings load in that language.
        String languageToLoad = prefs.getString("pref_lang", "en");
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        transactionLogger = new TransactionLogger(this);
        setContentView(R.layout.summary_activity);

        pstatusImage = findViewById(R.id.pstatus_imageview);
        bbpsImage = findViewById(R.id.bbps);
        bbpsImage.setVisibility(View.GONE);

        cnameLayout = findViewById(R.id.summary_cname_layout);
        bnameLayout = findViewById(R.id.summary_bname_layout);

        paymentStatusText = findViewById(R.id.paymentstatus_text);
        notification1Text = findViewById(R.id.notification1_text);
        notification1Text.setVisibility(View.GONE);
        notification2Text = findViewById(R.id.notification2_text);
        notification2Text.setVisibility(View.GONE);

        txnIdText = findViewById(R.id.summary_txnid_text);
        dateText = findViewById(R.id.summary_date_text);
        bnameText = findViewById(R.id.summary_bname_text);
        bidText = findViewById(R.id.summary_bid_text);
        refNoText = findViewById(R.id.summary_refno_text);
        billNoText = findViewById(R.id.summary_billno_text);
        ccfText = findViewById(R.id.summary_ccf_text);
        amountText = findViewById(R.id.summary_amt_text);
        Button finishButton = findViewById(R.id.finish_button);
        finishButton.setOnClickListener(this);

        // A missing extras bundle or an unparsable "txn_data" throws into the outer catch, which
        // only logs, leaving the screen with its initial views.
        Bundle extras = this.getIntent().getExtras();
        try {
            responseJson = new JSONObject(extras.getString("txn_data"));
            // Kept in its own try so a bad amount or field here does not stop the status display
            // below.
            try {
                txnOut = extras.getString("txn_out");
                billNo = responseJson.optString("billno", "");
                category = responseJson.optString("category", "");
                subcategory = responseJson.optString("subcategory", "");
                amount = responseJson.optString("amount", "");
                offerType = responseJson.optString("offer_type", "");
                offerValue = responseJson.optString("offer_val", "");
                // A missing "offer_amount" counts as 0, so the amount truncation and the BBPS
                // layout toggles below still run.
                offerAmount = responseJson.optDouble("offer_amount", 0);
                // Truncates to whole units, e.g. "499.75" becomes "499". A non-numeric or empty
                // amount throws here, leaving amount as the raw string and skipping the BBPS
                // toggles below.
                Double tAmt = Double.parseDouble(amount);
                amount = String.valueOf(tAmt.intValue());

                // Non-BBPS payments hide the customer and biller name rows.
                if (responseJson.optBoolean("is_bbps", false))
                    bbpsImage.setVisibility(View.VISIBLE);
                else {
                    cnameLayout.setVisibility(View.GONE);
                    bnameLayout.setVisibility(View.GONE);
                    bbpsImage.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e("error", "no values passed for final ");
                e.printStackTrace();
            }

            try {
                // A "txn_out" that is not valid JSON, or a reply without "status" (getString
                // below), lands in the catch, which closes the activity.
                final JSONObject data = new JSONObject(txnOut);
                int flag = data.optInt("flag", 0);
                String statusMsg = data.optString("status_msg", "");
                JSONObject resdata = data.optJSONObject("data");
                if (resdata == null) resdata = new JSONObject();

                status = data.getString("status");
                txnId = resdata.optString("txn_id", "");

                // The saved "temp_data" is removed unless the status message equals the n_error
                // string; commit writes synchronously.
                if (!statusMsg.equalsIgnoreCase(getString(R.string.n_error))) {
                    SharedPreferences.Editor saveTxnObject = prefs.edit();
                    saveTxnObject.remove("temp_data");
                    saveTxnObject.commit();
                }
                txnIdText.setText("#" + resdata.optString("txn_id", ""));
                dateText.setText(resdata.optString("txn_date", ""));
                bnameText.setText(resdata.optString("operator", ""));
                billNoText.setText(billNo);
                amountText.setText("\u20B9 " + amount);

                // The charges row is filled only when the request carries "additional_charges";
                // otherwise it keeps its layout text.
                if (responseJson.has("additional_charges")) {
                    ccfText.setText(String.valueOf(priceFormat.format(responseJson.getDouble("additional_charges"))));
                }

                notification1Text.setText(statusMsg);

                // Only flag 1 branches on the status string; flags 0, 20, 3 and 4 each have a
                // fixed display, and any other value shows "#NULL" as the id.
                if (flag == 1) {
                    switch (status) {
                        case "SUCCESS":
                            JSONObject resOthers = resdata.optJSONObject("others");
                            if (resOthers == null) resOthers = new JSONObject();
                            if (responseJson.optBoolean("is_bbps", false)) {
                                // "sub_details" is a string holding a JSON array; its first
                                // object's "Name" relabels the bill-number row. An empty array
                                // throws and closes the activity through the catch.
                                JSONArray subDetail = new JSONArray(responseJson.getString("sub_details"));
                                JSONObject gn = subDetail.getJSONObject(0);

                                ((TextView) findViewById(R.id.summary_billno_label)).setText(gn.optString("Name", ""));
                                // If "others" is missing, resOthers is empty and the field is
                                // left blank.
                                bidText.setText(resOthers.optString("operator_id", ""));
                                bbpsImage.setVisibility(View.VISIBLE);
                            }

                            refNoText.setText(resOthers.optString("operator_ref", ""));
                            pstatusImage.setImageResource(R.drawable.pay_success);
                            paymentStatusText.setText(R.string.success);
                            // SUCCESS and PENDING both record the bill and amount and trigger the
                            // loyalty update; other statuses do neither.
                            transactionLogger.savePendingEntry(billNo, amount);
                            updateLoyaltyPoints();
                            break;
                        case "PENDING":
                            paymentStatusText.setTextColor(ContextCompat.getColor(SummaryActivity.this, R.color.orange_600));
                            pstatusImage.setImageResource(R.drawable.pay_pending);
                            paymentStatusText.setText(getString(R.string.pending));
                            notification1Text.setVisibility(View.VISIBLE);
                            notification1Text.setText(statusMsg);
                            transactionLogger.savePendingEntry(billNo, amount);
                            updateLoyaltyPoints();
                            break;
                        // Any other status under flag 1 shows both notification lines and red
                        // status text but keeps the default image.
                        default:
                            notification1Text.setVisibility(View.VISIBLE);
                            notification2Text.setVisibility(View.VISIBLE);
                            paymentStatusText.setTextColor(ContextCompat.getColor(SummaryActivity.this, R.color.holo_red_dark));
                            notification1Text.setText(statusMsg);
                            break;
                    }


                } else if (flag == 0) {
                    notification1Text.setVisibility(View.VISIBLE);
                    paymentStatusText.setText(R.string.failed);
                    pstatusImage.setImageResource(R.drawable.pay_fail);
                } else if (flag == 20) {
                    // Overwrites the "#"-prefixed id set above with the bare id.
                    txnIdText.setText(txnId);
                    paymentStatusText.setText(statusMsg);
                } else if (flag == 3) {
                    txnIdText.setText(txnId);
                    paymentStatusText.setTextColor(Color.BLUE);
                    paymentStatusText.setText(R.string.time_out);
                } else if (flag == 4) {
                    txnIdText.setText(txnId);
                    paymentStatusText.setTextColor(Color.RED);
                    paymentStatusText.setText(statusMsg);
                } else {
                    txnIdText.setText("#NULL");
                    paymentStatusText.setTextColor(Color.RED);
                    paymentStatusText.setText(statusMsg);
                    billNoText.setText(billNo);
                    // Unlike the earlier amount text, this one has no rupee sign.
                    amountText.setText(amount);
                }
            } catch (Exception e) {
                Log.e("crash", "error in showing payment status\n" + e);
                e.printStackTrace();
                finish();
            }
        } catch (Exception e) {
            Log.e("crash", "error on summary " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The empty body swallows the back press, so the user leaves through the finish button.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.finish_button) {
            Log.i("final ", "in finish");
            // Compared case-insensitively, so a status parsed as "success" also counts.
            if (status.equalsIgnoreCase("SUCCESS") || status.equalsIgnoreCase("PENDING")) {
                AppState.active=false;
                Intent intentFav = new Intent(SummaryActivity.this, MainpageActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the back stack, so the payment screens
                // cannot be returned to.
                intentFav.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentFav.setAction("com.bridero.services.MAIN");
                startActivity(intentFav);
            } else {
                AppState.active=false;
                // The launching intent is reused as result data, with "action" carrying the
                // status, e.g. the default "Failure" when the reply was never parsed; the caller
                // receives result code 100.
                Intent i = getIntent();
                i.putExtra("action", status);
                i.putExtra("store_card", false);
                i.putExtra("is_fav", false);

                setResult(100, i);
                finish();
            }
        }
    }

    // Recalculates the stored loyalty points according to the applied offer type
    private void updateLoyaltyPoints() {
        // The thread reads amount, offerType, offerValue, offerAmount and status as set in
        // onCreate. amount is a whole number only if its truncation there succeeded, since
        // Integer.parseInt rejects decimals.
        Thread updateLoy = new Thread(new Runnable() {
            @Override
            public void run() {
                int loyalty_points = Integer.parseInt(prefs.getString("loyalty_points", "0"));
                Log.i("in update points ", String.valueOf(loyalty_points));
                Log.i("in update cocde is", offerType);
                switch (offerType) {
                    case "CPN":
                        // Example: 100 points, amount 500, offerAmount 50.75 gives 100 + 500 - 50
                        // = 550; the cast drops the fraction.
                        loyalty_points = loyalty_points + Integer.parseInt(amount) - (int) offerAmount;
                        break;
                    case "LTY":
                        Log.i("in lty ,curr points ", String.valueOf(loyalty_points));
                        Log.i("in lty ,offer val ", offerValue);
                        Log.i("in lty ,offer amt ", String.valueOf(offerAmount));
                        // For a pending LTY payment the amount is not added: 1000 points,
                        // offer_val 200 and offerAmount 20 give 780; the same payment on success
                        // gives 1000 + 500 - 200 - 20 = 1280.
                        if (status.equalsIgnoreCase("PENDING")) {
                            loyalty_points = loyalty_points - Integer.parseInt(offerValue) - (int) offerAmount;
                        } else {
                            loyalty_points = loyalty_points + Integer.parseInt(amount) - Integer.parseInt(offerValue) - (int) offerAmount;
                        }
                        break;
                    default:
                        // Without an offer, points grow by the amount only when the payment is not
                        // pending.
                        if (!status.equalsIgnoreCase("PENDING")) {
                            loyalty_points = loyalty_points + Integer.parseInt(amount);
                        }
                        break;
                }
                SharedPreferences.Editor saveLoy = prefs.edit();
                saveLoy.putString("loyalty_points", String.valueOf(loyalty_points));
                // apply saves asynchronously, so the value is in memory at once but may reach disk
                // later.
                saveLoy.apply();
            }
        });
        updateLoy.start();
    }
}
