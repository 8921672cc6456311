/*
 * Collects merchant details, an amount and a payment mode, then starts PaymentsActivity with them
 * as extras. Every button and radio button routes to the single onClick. Depending on the view it
 * sets a mode code, resets the selection, logs a sample merchant payload, or validates the form
 * and launches the payment. The amount view, the mode and the app version are static fields, so
 * every instance of this screen shares them.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

public class Fragment_scanpay extends FragmentActivity
        implements View.OnClickListener {

    private TextView merchantNameLabel;
    private TextView merchantDataLabel;
    private static TextView amountText;
    private static String paymentMode = "";
    private RadioGroup paymentRadioGroup;
    private static String appVersion = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The "pref_darktheme" preference picks the dark or light Holo theme before setContentView
        // inflates the layout.
        if(sp.getBoolean("pref_darktheme",false)){setTheme(android.R.style.Theme_Holo);}else {setTheme(android.R.style.Theme_Holo_Light);}

        setContentView(R.layout.fragment_taxi3);

        ((Button) this.findViewById(R.id.scancode_button)).setOnClickListener(this);
        ((Button) this.findViewById(R.id.enterdata_button)).setOnClickListener(this);
        merchantNameLabel = (TextView) this.findViewById(R.id.merchant_name_label);
        merchantNameLabel.setOnClickListener(this);
        merchantDataLabel = (TextView) this.findViewById(R.id.merchant_data_label);
        merchantDataLabel.setOnClickListener(this);
        amountText = (TextView) this.findViewById(R.id.payment_amount_text);
        amountText.setOnClickListener(this);
        paymentRadioGroup = (RadioGroup) this.findViewById(R.id.payment_radiogroup);
        paymentRadioGroup.clearCheck();
        // Because paymentMode is static, it is cleared only on a fresh start, and a recreated
        // screen keeps the mode chosen before.
        if (savedInstanceState == null) {
            paymentMode = "";
        }

        ((RadioButton) this.findViewById(R.id.cc_radio_button)).setOnClickListener(this);
        ((RadioButton) this.findViewById(R.id.dc_radio_button)).setOnClickListener(this);
        ((RadioButton) this.findViewById(R.id.nb_radio_button)).setOnClickListener(this);
        ((RadioButton) this.findViewById(R.id.w_radio_button)).setOnClickListener(this);

        ((Button) this.findViewById(R.id.proceed_payment_button)).setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {
        // Each radio button stores a short mode code (NB, DC, CC or W), which is later sent as
        // payment_through.
        int id = view.getId();
        if (id == R.id.nb_radio_button) {
            paymentMode = "NB";
        } else if (id == R.id.dc_radio_button) {
            paymentMode = "DC";
        } else if (id == R.id.cc_radio_button) {
            paymentMode = "CC";
        } else if (id == R.id.w_radio_button) {
            paymentMode = "W";
        } else if (id == R.id.scancode_button) {
            try {
                // Clears both the stored mode and the checked radio button, so a mode must be
                // chosen again before proceeding.
                paymentMode = "";
                paymentRadioGroup.clearCheck();

            } catch (Exception e) {
                Log.e ("dd", e.toString());
                e.printStackTrace();
                Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                startActivity(marketIntent);
            }
        } else if (id == R.id.enterdata_button) {

            // builds a sample merchant payload and logs it with its Base64 form
            JSONObject all_details = null;
            try {
                 all_details = new JSONObject();
                try {
                    all_details.put("ezee_flag", "True");
                    all_details.put("merchant_name", "Sample Corner Cafe");
                    all_details.put("merchant_type", "Payment");
                    all_details.put("merchant_data", "Market Road Branch,Example City");
                    all_details.put("merchant_data1", "None");
                    Log.e("before encode\n", all_details.toString());
                    // Base64.DEFAULT wraps the output into lines and ends it with a newline, so
                    // the logged text can span several lines.
                    Log.e("encoded qr code\n", Base64.encodeToString(all_details.toString().getBytes(),
                            Base64.DEFAULT));

                } catch (Exception e) {
                    Log.e("crash", "error in json" + e.toString());
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
        }
        else if (id == R.id.proceed_payment_button) {
            String validateStr = "";
            // The checks run in order and the first failure wins: merchant name and data, then
            // amount, then payment mode. For example, with both merchant labels filled and an
            // empty amount, the field gets the error "Amount cannot be empty" and the mode is not
            // checked.
            if (merchantNameLabel.getText().toString().equals("") || merchantDataLabel.getText().toString().equals("")) {
                validateStr = "Please scan merchant QR Code or enter details manually";
                Toast.makeText(Fragment_scanpay.this, validateStr, Toast.LENGTH_SHORT).show();
            } else if (amountText.getText().toString().equals("")) {
                amountText.setError("Amount cannot be empty");
                validateStr = "Amount cannot be empty";
            } else if (paymentMode.equals("")) {
                validateStr = "Please select the payment mode";
            }
            // An empty validateStr means every check passed; a missing login id still stops the
            // payment with a toast.
            if (validateStr.equals("")) {
                String loginID = PreferenceManager.getDefaultSharedPreferences(Fragment_scanpay.this).getString("loginid", "");
                if (loginID.equals("")) {
                    Toast.makeText(Fragment_scanpay.this, "Authentication failed,  please login into the application again !", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Every extra is a string: the merchant name and amount are trimmed, and
                // parameter1 is the literal text "null".
                Intent i = new Intent(this, PaymentsActivity.class);
                i.putExtra("loginid", loginID);
                i.putExtra("category", "scannpay");
                i.putExtra("subcategory", merchantNameLabel.getText().toString().trim());
                i.putExtra("amount", amountText.getText().toString().trim());

                i.putExtra("payment_type", "Wallet");
                i.putExtra("payment_through", paymentMode);
                i.putExtra("parameter1", "null");
                try {
                    // If the package lookup fails, appVersion keeps whatever the static field held
                    // before, which starts as the empty string.
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 1).versionName;
                } catch (PackageManager.NameNotFoundException e2) {
                    Log.e("error", "cannot get version name");
                }
                i.putExtra("app_version", appVersion);
                this.startActivity(i);
                return;
            }
            // Shows the message of whichever check failed.
            Toast.makeText(this, validateStr, Toast.LENGTH_SHORT).show();
        }

    }


}
