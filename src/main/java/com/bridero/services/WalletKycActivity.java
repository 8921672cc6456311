/*
 * Shows a wallet screen that reveals either an OTP login card or a KYC detail card, chosen by an
 * integer status_flag extra, then posts the user's input as JSON through ApiClient on a background
 * AsyncTask. onCreate applies theme, accent and the stored language before inflating the layout.
 * The task stores the server's "data" object in the activity's response field, and onPostExecute
 * reads it to show a result dialog. A nonzero ResponseCode finishes the screen with result code
 * 23, while code 0 records wallet_login in preferences when OK is pressed.
 */
package com.bridero.services;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WalletKycActivity extends AppCompatActivity implements View.OnClickListener {

  private Button kycButton;
  private CardView loginSubmitCard, kycSubmitCard;
  private TextInputLayout proofNameLayout, proofNoLayout, proofVerifyLayout, proofDobLayout, proofOtpLayout;
  private Spinner proofTypeSpinner;
  private TextView proofDobText;
  /**
   * Written by the background task from the "data" member of the last reply and read in
   * onPostExecute.
   */
  private JSONObject response;
  /**
   * Read again inside the task, where status_flag picks the endpoint and the fields sent.
   */
  private Bundle intentExtras;

  SharedPreferences prefs;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // Theme and accent are applied before super.onCreate so the views inflated afterwards pick
    // them up.
    setTheme( new ThemeHelper(WalletKycActivity.this).getThemeStyle() );
    getTheme().applyStyle( new ThemeHelper(WalletKycActivity.this).getAccentThemeStyle(), true  );

    super.onCreate(savedInstanceState);

    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Falls back to "en" when no language has been chosen.
    String lang = prefs.getString("pref_lang", "en");
    Locale locale = new Locale(lang);
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    // Configuration.setLocale exists only from API 17; older releases assign the public locale
    // field directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
      config.setLocale(locale);
    else
      config.locale = locale;
    // Updating resources before setContentView makes the layout inflate with strings in the chosen
    // language.
    getResources().updateConfiguration(config,
            getResources().getDisplayMetrics());
    setContentView(R.layout.wallet_kyc_layout);

    Toolbar myToolbar = (Toolbar) findViewById(R.id.wallet_toolbar);
    setSupportActionBar(myToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle("Wallet Activation");

    loginSubmitCard = (CardView) findViewById(R.id.loginsubmit_cardview);
    loginSubmitCard.setVisibility(View.GONE);

    kycSubmitCard = (CardView) findViewById(R.id.kycsubmit_cardview);
    kycSubmitCard.setVisibility(View.GONE);

    proofTypeSpinner = (Spinner) findViewById(R.id.prooftype_spinner);
    proofNameLayout = (TextInputLayout) findViewById(R.id.proofname_text_layout);
    proofNoLayout = (TextInputLayout) findViewById(R.id.proofno_text_layout);
    proofNoLayout.getEditText().setText("989898776655");
    proofVerifyLayout = (TextInputLayout) findViewById(R.id.proofverify_text_layout);
    proofOtpLayout = (TextInputLayout) findViewById(R.id.proofotp_text_layout);
    proofDobLayout = (TextInputLayout) findViewById(R.id.proofdob_text_layout);
    proofDobLayout.setOnClickListener(this);
    
    proofDobText = (TextView) findViewById(R.id.proofdob_text);
    proofDobText.setOnClickListener(this);

    kycButton = (Button) findViewById(R.id.kyc_button);
    kycButton.setOnClickListener(this);

    // 310: wallet login with OTP, 410: KYC details for wallet creation
    intentExtras = getIntent().getExtras();
    // A status_flag other than 310 or 410, or none at all, leaves both cards hidden.
    if (intentExtras.containsKey("status_flag")) {
      if (intentExtras.getInt("status_flag") == 310) {
        loginSubmitCard.setVisibility(View.VISIBLE);
      }
      else if (intentExtras.getInt("status_flag") == 410) {
        kycSubmitCard.setVisibility(View.VISIBLE);
      }
    }

  }

  @Override
  public void onBackPressed() {
    Intent returnIntent = new Intent();
    returnIntent.putExtra("action", "cancelled");
    returnIntent.putExtra("amount", "0");
    // Result code 23 is also used by the RETRY path, so the caller tells them apart by the extras:
    // "action" here, "ResponseCode" there.
    setResult(23, returnIntent);
    finish();
  }


  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.kyc_button:
        // Only a default: sendRequest replaces it when status_flag is 310 or 410.
        final String status_flag = "CreateWallet";
        new WalletSubmitTask().execute(status_flag);
        break;

      case R.id.pay_button:
        try {
          // Opens PaymentsActivity for a wallet recharge of the fixed amount "10", with
          // bill-related extras set to empty, zero or "None".
          String opName = "Wallet";
          String btnText = "Wallet Recharge";
          String amount = "10";

          Intent intentb = new Intent(WalletKycActivity.this, PaymentsActivity.class);
          intentb.putExtra("operator", opName);
          intentb.putExtra("operator_name", opName);
          intentb.putExtra("circle", "None");
          intentb.putExtra("circle_id", "0");
          intentb.putExtra("category", "Recharge");
          intentb.putExtra("subcategory", btnText);
          intentb.putExtra("billno", "0");
          intentb.putExtra("remarks", "none");
          intentb.putExtra("amount", amount);
          intentb.putExtra("bill_token", "");
          intentb.putExtra("is_bbps", false);
          intentb.putExtra("bill_fetch", "");
          intentb.putExtra("bill_details", "");
          intentb.putExtra("sub_details", "");
          intentb.putExtra("eref_no", "");
          intentb.putExtra("parameter1", "");

          startActivityForResult(intentb, 101);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        break;

      case R.id.proofdob_text:
      case R.id.proofdob_text_layout:
        // The picker opens on today's date.
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(WalletKycActivity.this,
                new DatePickerDialog.OnDateSetListener() {
                  @Override
                  public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker months are zero-based; for example, day 5 with month index 2
                    // becomes "05/03/" followed by the year.
                    month = month + 1;
                    String New_month_value = String.valueOf(month);
                    String New_day_value = String.valueOf(dayOfMonth);

                    if (month < 10) {
                      New_month_value = "0" + String.valueOf(month);
                    }

                    if (dayOfMonth < 10) {
                      New_day_value = "0" + String.valueOf(dayOfMonth);
                    }
                    String d = New_day_value + "/" + New_month_value + "/" + year;
                    proofDobLayout.getEditText().setText(d);
                  }
                }, mYear, mMonth, mDay);
        // Capping the picker at the current time keeps a future date of birth from being chosen.
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
        datePickerDialog.show();
        break;
    }

  }

  /**
   * onPreExecute shows a progress dialog, doInBackground builds and sends the request, and
   * onPostExecute dismisses the dialog and reports the reply.
   */
  final class WalletSubmitTask extends AsyncTask<String, Void, String> {

    ProgressDialog progressDialog;

    @Override
    protected final String doInBackground(String... paramss) {
      // sendRequest returns null in every case, so the outcome reaches onPostExecute only through
      // the response field.
      String responseString = sendRequest(paramss);
      return responseString;
    }

    private String sendRequest(String... keys) {
      try {

        JSONObject jsonObject = new JSONObject();

        // Reads the login id from default preferences, sending an empty string if none is stored.
        jsonObject.put("loginid", PreferenceManager
                .getDefaultSharedPreferences(WalletKycActivity.this)
                .getString("loginid", ""));

        String status_flag = keys[0];

        // The status_flag extra decides the request: 310 goes to "LoginWallet" with the otp, 410
        // goes to "CreateWallet" with the identity fields, and any other value keeps keys[0].
        if (intentExtras.getInt("status_flag") == 310) {
          status_flag = "LoginWallet";
          jsonObject.put("otp", proofOtpLayout.getEditText().getText().toString().trim());
        }

        else if (intentExtras.getInt("status_flag") == 410) {
          status_flag = "CreateWallet";

          proofTypeSpinner = (Spinner) findViewById(R.id.prooftype_spinner);
          proofNameLayout = (TextInputLayout) findViewById(R.id.proofname_text_layout);
          proofNoLayout = (TextInputLayout) findViewById(R.id.proofno_text_layout);
          proofVerifyLayout = (TextInputLayout) findViewById(R.id.proofverify_text_layout);
          proofDobLayout = (TextInputLayout) findViewById(R.id.proofdob_text_layout);


          jsonObject.put("Name", proofNameLayout.getEditText().getText().toString().trim());
          // The selected spinner item's text is sent as the proof type.
          jsonObject.put("type", proofTypeSpinner.getSelectedItem().toString());
          jsonObject.put("type_id", proofNoLayout.getEditText().getText().toString().trim());
          jsonObject.put("DOB", proofDobLayout.getEditText().getText().toString().trim());
          jsonObject.put("VerificationCode", proofVerifyLayout.getEditText().getText().toString().trim());
          jsonObject.put("mpin", ((TextInputLayout) findViewById(R.id.proofmpin_text_layout)).getEditText().getText().toString().trim());
        }

        // The endpoint path is "Wallet/" plus the chosen action, for example
        // "Wallet/CreateWallet", with the JSON text as the body.
        JSONObject jobj = ApiClient.getInstance(WalletKycActivity.this).requestJson("Wallet/" + status_flag, jsonObject.toString());
        // Only the "data" object is kept; a reply without it sets response to null.
        response = jobj.optJSONObject("data");
        Log.i("asdasd", jobj.toString());

      } catch (JSONException e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected final void onPostExecute(String result) {
      super.onPostExecute(result);
      try {
        progressDialog.dismiss();
        // A missing ResponseCode defaults to 0, which takes the success branch below.
        final int responseCode = response.optInt("ResponseCode", 0);
        final String responseMessage = response.optString("ResponseMessage", "");
        AlertDialog.Builder builder2 = new AlertDialog.Builder(WalletKycActivity.this);
        builder2.setMessage(responseMessage);
        // On a nonzero code the RETRY button closes this screen and returns the code as an extra
        // with result 23.
        if (responseCode != 0) {
          builder2.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
              Intent returnIntent = new Intent();
              returnIntent.putExtra("ResponseCode", responseCode);
              setResult(23, returnIntent);
              finish();
            }
          });
        } else {
        // The OK handler is attached only for code 0, and pressing it stores wallet_login as
        // true.
        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {

            // Uses the same default preferences loaded in onCreate, so wallet_login is stored
            // alongside loginid and pref_lang.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("wallet_login", true);
            edit.apply();

            dialog.cancel();
          }
        });
        }
        AlertDialog dialog2 = builder2.create();
        dialog2.show();
      } catch (Exception e2) {
        Log.e("crash", "error on user_dialogt" + e2.toString());
      }


      if (intentExtras.getInt("status_flag") == 310) {
        if (response != null && response.optInt("ResponseCode", 0) == 0) {
        }
      }
      else if (intentExtras.getInt("status_flag") == 410) {

      }

    }

    @Override
    protected final void onPreExecute() {
      super.onPreExecute();
      // Shown before the request starts and dismissed at the start of onPostExecute.
      progressDialog = ProgressDialog.show(WalletKycActivity.this, "", getString(R.string.async_please_wait));
    }
  }

}
