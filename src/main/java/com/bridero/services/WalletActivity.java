/*
 * Runs a wallet top-up screen. Preset buttons fill an amount field, and other buttons post wallet
 * operations to a backend by one of two routes: sendRequest, which queues an OkHttp call, or
 * WalletTask, an AsyncTask that calls ApiClient.requestJson in the background. Both routes read
 * the login id and other values from the default SharedPreferences, which onCreate loads first.
 * sendRequest handles GetBalance replies by showing and caching the balance. WalletTask keeps its
 * reply in the shared response field, then either opens the KYC screen or starts PaymentsActivity
 * for a top-up. Pressing back returns a cancelled result to the caller.
 */
package com.bridero.services;

import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As its own View.OnClickListener, every button registered in onCreate is routed to onClick, which
 * tells them apart by view id.
 */
public class WalletActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    private Button topupButton,payButton,kycButton,verifyButton,sotpButton,createWalletButton,loginWalletButton,balanceButton,makePaymentButton,checkButton;

    private TextInputLayout amountLayout;
    private Button amt1Button, amt2Button, amt3Button, amt4Button, amt5Button;
    private TextView balanceText;
    private SwipeRefreshLayout swipeLayout;
    private CardView addMoneyCard,walletKycCard;

    private SharedPreferences prefs;
    /**
     * Holds the latest WalletTask reply. It is assigned in doInBackground on a worker thread and
     * read afterwards in onPostExecute on the UI thread.
     */
    private JSONObject response;
    private KeyStoreCipher walletHelper;


    /**
     * Each sendRequest call replaces this with the call it just queued.
     */
    private okhttp3.Call call;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that inflated views
        // pick it up. applyStyle with force true lays the accent style over the base theme.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The language saved in "pref_lang" (default "en") is applied before setContentView, so
        // the layout's strings resolve in that locale.
        String key_language = prefs.getString("pref_lang", "en");
        Locale myLocale = new Locale(key_language);

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        // On API 17 and later the locale is set with setLocale. Older versions write the public
        // locale field directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(myLocale);
        } else {
            config.locale = myLocale;
        }

        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setContentView(R.layout.wallet_main_layout);

        balanceText=(TextView)findViewById(R.id.wbalance_text);
        amountLayout=(TextInputLayout)findViewById(R.id.wamount_autotext_layout);

        amt1Button=(Button)findViewById(R.id.amt1_button);
        amt1Button.setOnClickListener(this);
        amt2Button=(Button)findViewById(R.id.amt2_button);
        amt2Button.setOnClickListener(this);
        amt3Button=(Button)findViewById(R.id.amt3_button);
        amt3Button.setOnClickListener(this);
        amt4Button=(Button)findViewById(R.id.amt4_button);
        amt4Button.setOnClickListener(this);
        amt5Button=(Button)findViewById(R.id.amt5_button);
        amt5Button.setOnClickListener(this);
        topupButton=(Button)findViewById(R.id.topup_button);
        topupButton.setOnClickListener(this);
        payButton=(Button)findViewById(R.id.pay_button);
        payButton.setOnClickListener(this);
        kycButton=(Button)findViewById(R.id.kyc_button);
        kycButton.setOnClickListener(this);
        verifyButton=(Button)findViewById(R.id.v_button);
        verifyButton.setOnClickListener(this);
        sotpButton=(Button)findViewById(R.id.sotp_button);
        sotpButton.setOnClickListener(this);
        createWalletButton=(Button)findViewById(R.id.c_button);
        createWalletButton.setOnClickListener(this);
        loginWalletButton=(Button)findViewById(R.id.l_button);
        loginWalletButton.setOnClickListener(this);
        balanceButton=(Button)findViewById(R.id.bb_button);
        balanceButton.setOnClickListener(this);
        makePaymentButton=(Button)findViewById(R.id.p_button);
        makePaymentButton.setOnClickListener(this);
        checkButton=(Button)findViewById(R.id.chk_button);
        checkButton.setOnClickListener(this);

        swipeLayout = findViewById(R.id.swipe_layout);
        addMoneyCard = (CardView)findViewById(R.id.addmoney_cardview);
        walletKycCard=(CardView)findViewById(R.id.walletkyc_cardview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.wallet_toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Load Wallet");

        walletHelper= new KeyStoreCipher(this);

        // posting defers this until the layout has been attached, so setRefreshing can actually
        // show the spinner. When "wallet_login" is false or absent, the cards are shown, the
        // cached balance (default "0") is displayed, and a fresh balance is requested.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                if(!prefs.getBoolean("wallet_login",false)){
                    addMoneyCard.setVisibility(View.VISIBLE);
                    walletKycCard.setVisibility(View.VISIBLE);
                    balanceText.setText(prefs.getString("wallet_balance","0"));
                    swipeLayout.setRefreshing(true);
                    sendRequest("GetBalance");
                }
            }
        });
        // Pulling to refresh only requests the balance again. The spinner is cleared in the reply
        // or failure callback.
        swipeLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh data here!
                        sendRequest("GetBalance");
                    }
                });

    }

    @Override
    public void onBackPressed(){
        // Sends result code 23 with action "cancelled" and amount "0", so the caller can tell that
        // no top-up happened.
        Intent backIntent = new Intent();
        backIntent.putExtra("action","cancelled");
        backIntent.putExtra("amount","0");
        setResult(23,backIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Preset buttons only write the amount text, so tapping 500 and then top-up sends "500".
        // The pay and check buttons both run LoadWalletCheck through WalletTask. VerifyWallet can
        // go through WalletTask (kyc button) or through sendRequest (v button), and sendRequest's
        // reply handler acts only on GetBalance and get_profile.
        switch (v.getId()) {
            case R.id.amt1_button:
                amountLayout.getEditText().setText("100");
                break;
            case R.id.amt2_button:
                amountLayout.getEditText().setText("200");
                break;
            case R.id.amt3_button:
                amountLayout.getEditText().setText("500");
                break;
            case R.id.amt4_button:
                amountLayout.getEditText().setText("1000");
                break;
            case R.id.amt5_button:
                amountLayout.getEditText().setText("2000");
                break;
            case R.id.topup_button:
                sendRequest("LoadWallet");
                break;
            case R.id.pay_button:
                new WalletActivity.WalletTask().execute("LoadWalletCheck");
                break;
            case R.id.kyc_button:
                // The kyc button turns on the swipe spinner itself, and onPostExecute turns it off
                // again.
                swipeLayout.setRefreshing(true);
                new WalletActivity.WalletTask().execute("VerifyWallet");
                break;
            case R.id.v_button:
                sendRequest("VerifyWallet");
                break;
            case R.id.sotp_button:
                sendRequest("GetWalletOTP");
                break;
            case R.id.c_button:
                sendRequest("CreateWallet");
                break;
            case R.id.l_button:
                sendRequest("LoginWallet");
                break;
            case R.id.bb_button:
                sendRequest("GetBalance");
                break;
            case R.id.p_button:
                sendRequest("MakePayment");
                break;
            case R.id.chk_button:
                new WalletActivity.WalletTask().execute("LoadWalletCheck");
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("wallet kyc", "activity result shabba and code is " + String.valueOf(resultCode));
        // Check which request we're responding to
        if (requestCode == 101) {
            // getIntExtra on a null intent throws NullPointerException. The try catches that, and
            // the ResponseCode default is 0 when the extra is missing.
            try{
                int flag = data.getIntExtra("ResponseCode", 0);
            }catch (Exception e){e.printStackTrace();}
        }
    }

    /**
     * Builds the URL from m_url, "Wallet/", the endpoint and the access token. For GetBalance that
     * gives m_url + "Wallet/GetBalance/?access_token=" + token. The token comes from decrypting
     * the stored "a_token" under the alias in "key_name", which defaults to "0". The body is
     * always just {"loginid": …}, whatever the endpoint.
     */
    private void sendRequest(String endpoint){
        // starts the request
        String a_token = KeyStoreCipher.decryptWithAlias(prefs.getString("key_name", "0"), prefs.getString("a_token", ""));


        String access = getString(R.string.m_url) +"Wallet/"+endpoint+"/?access_token=" + a_token;
        // Both callbacks read this start time and log the elapsed milliseconds under the endpoint
        // name.
        final long startTime = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        try{
            json.put("loginid", prefs.getString("loginid",""));

        }catch (JSONException e) {
            e.printStackTrace();
        }

        okhttp3.OkHttpClient client = ApiClient.getInstance(this).getHttpClient();

        okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json.toString());

        // Final copy of the endpoint so the anonymous callbacks can choose how to handle the
        // reply.
        final String reqm=endpoint;
        okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder();

        // The 35-second maxAge is followed by noCache. With noCache, OkHttp will not use a stored
        // response unless the server first validates it.
        CacheControl.Builder builder = new CacheControl.Builder().maxAge(35, TimeUnit.SECONDS);
        builder.noCache();
        okhttp3.CacheControl cacheControl = builder.build();

        requestBuilder.cacheControl(cacheControl).addHeader("accept", "application/json");


        final okhttp3.Request request = requestBuilder
                .url(access).method("POST", body).build();
        Log.i("okhttp req is ", endpoint);

        call = client.newCall(request);

        // enqueue returns at once, and the callbacks run on an OkHttp worker thread. That is why
        // every view change inside them goes through runOnUiThread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }catch (Exception e2){e2.printStackTrace();}

                final long endTime = System.currentTimeMillis();
                Log.d( reqm+" okhttp" , String.valueOf(endTime-startTime));
                call.cancel();
            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {



        final long endTime = System.currentTimeMillis();
        Log.d( reqm+" okhttp" , String.valueOf(endTime-startTime));



        // string() consumes the body, so it is read once here and the closed body is never used
        // again. Closing it frees the connection for reuse.
        final String body=response.body().string();
        final JSONObject json;
        response.body().close();

        // On a non-success status the spinner is cleared and a message is shown.
        if (!response.isSuccessful()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setRefreshing(false);
                    Toast.makeText(WalletActivity.this, "Something wrong !!!", Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            // response is ok
            Log.i("resp ", body);

            try{
                // optJSONObject returns null when "data" is missing or is not an object. In that
                // case json.toString() on the next line throws, and the outer catch handles it.
                final JSONObject json1 = new JSONObject(body);
                json=json1.optJSONObject("data");
                Log.i("wallet out", json.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        try{

                            // A GetBalance reply needs flag 1 at the top level and ResponseCode 0
                            // inside "data". For example,
                            // {"flag":1,"data":{"ResponseCode":0,"Balance":250}} shows "250" and
                            // caches it in "wallet_balance", which onCreate shows at the next
                            // launch. With flag 1 and a non-zero ResponseCode nothing changes. Any
                            // other flag shows status_msg.
                            if(reqm.equals("GetBalance")) {

                                if (json1.getInt("flag") == 1) {

                                    try {

                                            if (json.getInt("ResponseCode")==0){
                                                // getInt throws when Balance is missing or not
                                                // numeric. The catch below handles that, so the text
                                                // and the cached value stay as they were.
                                                balanceText.setText(String.valueOf(json.getInt("Balance")));
                                                SharedPreferences.Editor spe = prefs.edit();
                                                spe.putString("wallet_balance", String.valueOf(json.getInt("Balance")));
                                                spe.apply();


                                            }




                                    } catch (Exception elogin) {
                                        elogin.printStackTrace();
                                    }


                                } else {

                                    Toast.makeText(WalletActivity.this, json1.getString("status_msg"), Toast.LENGTH_SHORT).show();
                                }
                            }else if (reqm.equals("get_profile")) {
                                // With flag 1, a get_profile reply's "data" object is saved as a
                                // JSON string under "profile_data".
                                if (json1.getInt("flag") == 1) {
                                    JSONObject data = json1.getJSONObject("data");
                                    SharedPreferences.Editor spe = prefs.edit();
                                    spe.putString("profile_data", data.toString());
                                    spe.apply();
                                }
                            }


                    } catch(Exception e){
                        Log.e("error", "error on history post execute\n" + e.toString());
                        e.printStackTrace();
                    }


                    }
                });

            }catch (Exception e){e.printStackTrace();}
        }
            }
        });
    }

    /**
     * onPreExecute shows a modal dialog on the UI thread. doInBackground then fills the response
     * field through requestWallet and returns the endpoint name, and onPostExecute uses that name
     * to pick a branch. As an inner class it reaches the activity's fields and views directly.
     */
    final class WalletTask extends AsyncTask<String, String, String> {

        ProgressDialog progressDialog;

        protected String doInBackground(String... key) {
            requestWallet(key);
            return key[0];
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog and the swipe spinner are both closed before the reply is examined,
            // whichever branch follows.
            progressDialog.cancel();
            swipeLayout.setRefreshing(false);

            // Endpoint names are compared here ignoring case, unlike the exact match in
            // sendRequest.
            if (result.equalsIgnoreCase("VerifyWallet")) {
                try {
                        if (response.getInt("flag")==1) {
                            Toast.makeText(WalletActivity.this, response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                            try {

                                Toast.makeText(WalletActivity.this, response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                                int status_flag = response.getInt("status_flag");

                                // Only status_flag 410 or 310 opens WalletKycActivity. It receives
                                // that flag and the "data.Wallet" object as a JSON string. Any
                                // other status_flag shows status_msg and nothing more.
                                if (status_flag==410||status_flag==310){
                                    Intent kycintent=new Intent(WalletActivity.this,WalletKycActivity.class);
                                    kycintent.putExtra("status_flag",status_flag);
                                    // If "data" or "Wallet" is missing, optJSONObject gives null
                                    // and this call throws. The inner catch handles it, so the KYC
                                    // screen does not open, but popBackStack below still runs.
                                    kycintent.putExtra("data",response.optJSONObject("data").optJSONObject("Wallet").toString());
                                    startActivityForResult(kycintent, 101);
                                }
                               prefs.edit().apply();


                            }catch (Exception e){e.printStackTrace();}
                            getFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(WalletActivity.this, response.getString("status_msg"), Toast.LENGTH_SHORT).show();


                        }


                } catch(Exception e){e.printStackTrace();}
            }else if (result.equalsIgnoreCase("LoadWalletCheck")) {
                try {
                    // "data.Wallet" is read before the flag check. If it is missing, data is null.
                    JSONObject data=response.optJSONObject("data") == null ? null : response.optJSONObject("data").optJSONObject("Wallet");
                    if (response.getInt("flag")==1) {

                        try {

                            // ResponseCode 0 approves the top-up and opens the payments screen.
                            // Any other code, or no "data.Wallet", shows a generic toast. A "flag"
                            // other than 1 shows the reply's status_msg.
                            if (data != null && data.getInt("ResponseCode")==0){


                                try {
                                    // Starts the payments screen with fixed values that mark a
                                    // wallet recharge. Both amount and final_amount carry the
                                    // trimmed amount text, and wallet_topup is true. Its result
                                    // comes back through onActivityResult with code 101.
                                    Intent servic = new Intent(WalletActivity.this, PaymentsActivity.class);
                                    servic.putExtra("circle", "None");
                                    servic.putExtra("circle_id", "0");
                                    servic.putExtra("operator", "Wallet");
                                    servic.putExtra("operator_name", "Wallet");
                                    servic.putExtra("category", "Recharge");
                                    servic.putExtra("subcategory", "Wallet Recharge");
                                    servic.putExtra("billno", "0");
                                    servic.putExtra("remarks", "none");
                                    servic.putExtra("amount", amountLayout.getEditText().getText().toString().trim());
                                    servic.putExtra("final_amount", amountLayout.getEditText().getText().toString().trim());
                                    servic.putExtra("bill_token","");
                                    servic.putExtra("is_bbps", false);
                                    servic.putExtra("bill_fetch","");
                                    servic.putExtra("bill_details", "");
                                    servic.putExtra("sub_details", "");
                                    servic.putExtra("eref_no", "");
                                    servic.putExtra("parameter1", "");
                                    servic.putExtra("wallet_topup", true);
                                    startActivityForResult(servic, 101);
                                }catch (Exception e){e.printStackTrace();}

                            } else
                                Toast.makeText(WalletActivity.this, "Something wrong !!!", Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        Toast.makeText(WalletActivity.this, response.getString("status_msg"), Toast.LENGTH_SHORT).show();


                } catch (Exception e) {e.printStackTrace();}

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown before doInBackground starts and stays up until onPostExecute
            // cancels it, which blocks the screen while the request runs.
            progressDialog = ProgressDialog.show(WalletActivity.this,"",
                    getString(R.string.async_please_wait));

        }



        /**
         * Builds the request body from the endpoint name. VerifyWallet sends only loginid.
         * LoadWalletCheck also sends the trimmed amount, so after tapping the 500 preset the body
         * is {"loginid":"…","amount":"500"}. Any other name sends {}. The body is posted to
         * "Wallet/" plus the name.
         */
        private String requestWallet(String... entryParams)  {


            JSONObject json = new JSONObject();
            // This local copy of the preferences hides the activity's prefs field, but it reads
            // the same default store.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WalletActivity.this);
            try{
                if(entryParams[0].equalsIgnoreCase("VerifyWallet")) {
                    json.put("loginid", prefs.getString("loginid",""));

                }else if(entryParams[0].equalsIgnoreCase("LoadWalletCheck")) {
                    json.put("loginid", prefs.getString("loginid",""));
                    json.put("amount", amountLayout.getEditText().getText().toString().trim());


                }


            }catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("req data is ", json.toString());
            ApiClient mApiClient = ApiClient.getInstance(WalletActivity.this);
            // Runs on the worker thread and blocks until the reply arrives. The result goes into
            // the activity's response field, which onPostExecute reads.
            response = mApiClient.requestJson("Wallet/"+entryParams[0], json.toString());
            Log.i("Data is", response.toString());

            return entryParams[0];
        }
    }
}
