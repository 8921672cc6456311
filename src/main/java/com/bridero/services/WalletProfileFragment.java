/*
 * Runs a profile screen that fills its fields from default SharedPreferences, draws the cached
 * profile_data JSON at once, then posts a GetProfile request through OkHttp and redraws the
 * counters and updates the cache when the reply's flag is 1. The user_type value picks the layout:
 * AGT shows the wallet card and agent section and hides the user card, and any other value does
 * the reverse. A single throttled onClick sends each button either to sendWalletRequest (async
 * OkHttp posts to Wallet/<action>), to one of two AsyncTasks that call ApiClient.requestJson in
 * the background, or to another screen. The callbacks and tasks share the response, pendingAction,
 * newEmail, newUsername and form-field members, so each onPostExecute reads whatever response the
 * matching background step last wrote. The most recent OkHttp call is kept in a field so it can be
 * cancelled when the fragment is removed.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class WalletProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Built in onCreateView from the fragment context; the token lookups below call
     * KeyStoreCipher.decryptWithAlias statically rather than through this instance.
     */
    private KeyStoreCipher tokenHelper;
    private CardView walletCard, userCard;
    /**
     * walletLayout and enrollLayout are hidden during setup; agentsLayout is shown or hidden
     * together with walletCard by updateCardVisibility.
     */
    private View walletLayout, enrollLayout, agentsLayout;
    private TextView walletBalanceText;
    /**
     * Amount entry inside the wallet layout; the preset buttons write into it, and LoadWalletCheck
     * posts its trimmed text and later passes it to the payment screen.
     */
    private TextInputLayout amountLayout;
    private Button amount1Button, amount2Button, amount3Button, amount4Button, amount5Button, payButton,
            verifyButton, otpButton, createWalletButton, loginWalletButton, balanceButton, paymentButton,
            topupButton, checkButton, kycButton, commissionButton;
    private Spinner bankSpinner;
    /**
     * Deposit dialog fields, looked up again each time the dialog is built; runProfileUpdate reads
     * them on the background thread when it sends update_deposit.
     */
    TextInputLayout bankNameLayout,bankRefLayout,bankAmountLayout;
    private RadioGroup moneyRadioGroup;
    /**
     * Holds only the most recently enqueued OkHttp call; each new GetProfile or wallet request
     * overwrites it, so onDetach can cancel only the latest one.
     */
    private Call call;
    /**
     * The add-money dialog, dismissed by ProfileUpdateTask when a deposit reply has flag 1 and a
     * data object.
     */
    private AlertDialog dialog;
    /**
     * resultState is what runProfileUpdate returns, and it keeps its last value between tasks.
     * mobile comes from the key_name preference, with "0" when that key is missing.
     */
    private String resultState = "", mobile = "";
    /**
     * Shared reply slot written by background work (runProfileUpdate, fetchWallet) and by the
     * GetProfile callbacks, then read on the UI thread by the matching result handler.
     */
    JSONObject response = null;
    /**
     * email and username hold the stored values and are compared with the form on update; an empty
     * mobileError or emailError means that field passed validation.
     */
    private String email = "", username = "", mobileError = "", emailError = "";
    /**
     * newEmail and newUsername hold the validated form values. They go into the UpdateProfile and
     * GetProfile bodies and are written to preferences after a successful update. pendingAction
     * picks the branch in the GetProfile response handler.
     */
    String newEmail = "", newUsername = "", pendingAction="";
    /**
     * Sent as transfer_type in the deposit body; starts as IMPS and is changed by the radio group
     * in the add-money dialog.
     */
    String transferType="IMPS";
    private TextInputLayout mobileLayout, emailLayout;
    TextView balanceText, totalTxnText, loyaltyText, loyaltyExpiryText, totalReferralText, referralPointsText, referralExpiryText,
            totalLoyaltyText, agentIdText, activationDateText, agentPlanText, agentTxnText, agentVolumeText, agentEarningsText;
    SwipeRefreshLayout swipeLayout;
    SharedPreferences prefs;
    /**
     * elapsedRealtime of the last accepted click; onClick drops any click less than 1000 ms after
     * it.
     */
    private long lastClickTime = 0;

    /**
     * Inflates the dashboard, sets up the toolbar, wires every button to this fragment's onClick,
     * renders any cached profile, and schedules the first GetProfile fetch plus the
     * pull-to-refresh listener.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dashboard_customer_layout, container, false);
        final Toolbar toolbar = rootView.findViewById(R.id.profile_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.profile);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // All of setup shares one try. Any exception, such as a missing view or an unparseable
        // profile_data string, is logged, and the partly wired view is still returned.
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            getActivity().getPackageName();
            // key_name holds the mobile number. It is also used as the alias for decrypting the
            // access token, and it is sent as mobile in the profile and deposit bodies.
            mobile = prefs.getString("key_name", "0");
            try {
                email = prefs.getString("email", "0");
                username = prefs.getString("username", "0");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            tokenHelper = new KeyStoreCipher(getContext());

            // The fixed mobile field shows the stored number and is disabled, so the number cannot
            // be edited on this screen.
            TextInputLayout fixedMobileLayout = rootView.findViewById(R.id.mobile_autotext_layout);
            fixedMobileLayout.getEditText().setText(mobile);
            fixedMobileLayout.setEnabled(false);

            walletCard = rootView.findViewById(R.id.wallet_cardview);
            userCard = rootView.findViewById(R.id.user_cardview);
            walletLayout = rootView.findViewById(R.id.wallet_main_layout);
            // Starts hidden; only the preset-amount and pay buttons inside it feed the
            // LoadWalletCheck flow.
            walletLayout.setVisibility(View.GONE);
            walletBalanceText = walletLayout.findViewById(R.id.wbalance_text);
            amountLayout = walletLayout.findViewById(R.id.wamount_autotext_layout);
            amount1Button = walletLayout.findViewById(R.id.amt1_button);
            // Each preset button only writes its amount into amountLayout; the request starts
            // later from pay_button.
            amount1Button.setOnClickListener(this);
            amount2Button = walletLayout.findViewById(R.id.amt2_button);
            amount2Button.setOnClickListener(this);
            amount3Button = walletLayout.findViewById(R.id.amt3_button);
            amount3Button.setOnClickListener(this);
            amount4Button = walletLayout.findViewById(R.id.amt4_button);
            amount4Button.setOnClickListener(this);
            amount5Button = walletLayout.findViewById(R.id.amt5_button);
            amount5Button.setOnClickListener(this);
            payButton = walletLayout.findViewById(R.id.pay_button);
            payButton.setOnClickListener(this);

            enrollLayout = rootView.findViewById(R.id.wallet_enroll_layout);
            enrollLayout.setVisibility(View.GONE);
            verifyButton = enrollLayout.findViewById(R.id.v_button);
            verifyButton.setOnClickListener(this);
            otpButton = enrollLayout.findViewById(R.id.sotp_button);
            otpButton.setOnClickListener(this);
            createWalletButton = enrollLayout.findViewById(R.id.c_button);
            createWalletButton.setOnClickListener(this);
            loginWalletButton = enrollLayout.findViewById(R.id.l_button);
            loginWalletButton.setOnClickListener(this);
            balanceButton = enrollLayout.findViewById(R.id.bb_button);
            balanceButton.setOnClickListener(this);
            paymentButton = enrollLayout.findViewById(R.id.p_button);
            paymentButton.setOnClickListener(this);
            topupButton = enrollLayout.findViewById(R.id.topup_button);
            topupButton.setOnClickListener(this);
            checkButton = enrollLayout.findViewById(R.id.chk_button);
            checkButton.setOnClickListener(this);
            kycButton = enrollLayout.findViewById(R.id.kyc_button);
            kycButton.setOnClickListener(this);

            // Must be found before updateCardVisibility runs below, because that method sets its
            // visibility.
            agentsLayout = rootView.findViewById(R.id.dashboard_agents_layout);

            commissionButton = rootView.findViewById(R.id.comn_button);
            commissionButton.setOnClickListener(this);

            // Applies the cached role before any network reply arrives. The default USR means a
            // first run with no stored type shows the user card.
            updateCardVisibility(prefs.getString("user_type", "USR"));

            balanceText = rootView.findViewById(R.id.balance_text);;
            emailLayout = rootView.findViewById(R.id.email_autotext_layout);
            mobileLayout = rootView.findViewById(R.id.mobileno_autotext_layout);
            Button updateButton = rootView.findViewById(R.id.update_button);
            updateButton.setOnClickListener(this);
            Button loadMoneyButton = rootView.findViewById(R.id.loadmoney_button);
            loadMoneyButton.setOnClickListener(this);
            Button addMoneyButton = rootView.findViewById(R.id.addmoney_button);
            addMoneyButton.setOnClickListener(this);

            totalTxnText = rootView.findViewById(R.id.totaltx_textview);;
            loyaltyText = rootView.findViewById(R.id.txnlty_textview);;
            loyaltyExpiryText = rootView.findViewById(R.id.txnexpiry_textview);;
            totalReferralText = rootView.findViewById(R.id.totalref_textview);;
            referralPointsText = rootView.findViewById(R.id.reflty_textview);;
            referralExpiryText = rootView.findViewById(R.id.refexpiry_textview);;
            totalLoyaltyText = rootView.findViewById(R.id.totallty_textview);;

            agentIdText = rootView.findViewById(R.id.agentid_textview);;
            activationDateText = rootView.findViewById(R.id.act_date_textview);;
            agentPlanText = rootView.findViewById(R.id.agt_plan_textview);;
            agentTxnText = rootView.findViewById(R.id.agt_totaltx_textview);;
            agentVolumeText = rootView.findViewById(R.id.agt_volume_textview);;
            agentEarningsText = rootView.findViewById(R.id.agt_earnings_textview);;

            swipeLayout = rootView.findViewById(R.id.swipe_layout);

            // Draws the last saved profile immediately so the screen is not blank while the fresh
            // request runs. USR and WUSR show the loyalty counters; any other type fills the agent
            // fields.
            if (prefs.contains("profile_data")){
                JSONObject profile=new JSONObject(prefs.getString("profile_data",""));
                if (prefs.getString("user_type","USR").equalsIgnoreCase("USR") || prefs.getString("user_type", "USR").equalsIgnoreCase("WUSR")) {
                    totalTxnText.setText(String.valueOf(profile.optInt("total_txn",0)));
                    loyaltyText.setText(String.valueOf(profile.optInt("loyalty_points",0)));
                    loyaltyExpiryText.setText(profile.optString("loyalty_expiry_date",""));
                    totalReferralText.setText(String.valueOf(profile.optInt("total_referral",0)));
                    referralPointsText.setText(String.valueOf(profile.optInt("referral_points",0)));
                    referralExpiryText.setText(profile.optString("referral_expiry_date",""));
                    // The total is loyalty plus referral points, with missing keys read as 0. For
                    // example, 120 and 30 show "150", and with only loyalty_points 40 present it
                    // shows "40".
                    totalLoyaltyText.setText(String.valueOf(profile.optInt("loyalty_points",0)+profile.optInt("referral_points",0)));
                }
                else {
                    // The agent fields use optString with an empty default, so a cached profile
                    // without these keys shows blanks rather than throwing.
                    balanceText.setText(profile.optString("balance",""));
                    agentIdText.setText(profile.optString("agent_id",""));
                    activationDateText.setText(String.valueOf(profile.optString("agent_date","")));
                    agentPlanText.setText(profile.optString("agent_plan",""));
                    agentTxnText.setText(profile.optString("total_txn",""));
                    agentVolumeText.setText(profile.optString("txn_volume",""));
                    agentEarningsText.setText(profile.optString("total_earnings",""));
                }
            }

            // post defers the first fetch until the layout is attached, so setRefreshing(true) can
            // show the spinner before the request goes out.
            swipeLayout.post(new Runnable() {
                public void run() {
                    swipeLayout.setRefreshing(true);
                    // Set before the request so the UI-thread handler takes the get_profile branch
                    // when the reply arrives.
                    pendingAction="get_profile";
                    // The stored a_token is passed through KeyStoreCipher.decryptWithAlias with
                    // the mobile number as alias, and the result goes into the URL query as
                    // access_token.
                    final String secret=KeyStoreCipher.decryptWithAlias(mobile, prefs.getString("a_token",""));
                    final String requestURL = getString(R.string.m_url)+"Data/GetProfile/?access_token="+secret;
                    final long startTime = System.currentTimeMillis();
                    // At first load newEmail and newUsername are still empty strings, so the body
                    // carries the mobile number and two empty fields.
                    JSONObject paramDetails = new JSONObject();
                    try {
                        paramDetails.put("mobile", mobile);
                        paramDetails.put("email", newEmail);
                        paramDetails.put("username", newUsername);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    ApiClient apiClient= ApiClient.getInstance(getContext());
                    OkHttpClient client=apiClient.getHttpClient();
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramDetails.toString());
                    // maxAge(35) is set but noCache() is also applied, so OkHttp will not use a
                    // cached response without validating it with the server.
                    CacheControl.Builder cacheBuilder = new CacheControl.Builder().maxAge(35, TimeUnit.SECONDS);
                    cacheBuilder.noCache();
                    Request request = new Request.Builder()
                            .cacheControl(cacheBuilder.build())
                            .addHeader("accept", "application/json")
                            .url(requestURL)
                            .method("POST", body)
                            .build();
                    // Stored in the field before enqueueing so onDetach can cancel this request if
                    // the fragment is removed mid-flight.
                    call= client.newCall(request);
                    // OkHttp runs these callbacks on a background thread, so every view change
                    // below is posted with runOnUiThread.
                    call.enqueue(new Callback() {
                        @Override
                        public final void onFailure(Call call, IOException ex) {
                            // getActivity() returns null once the fragment is detached; the
                            // surrounding try catches the resulting exception so the callback
                            // still logs its timing.
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        swipeLayout.setRefreshing(false);
                                    }
                                });
                            } catch (Exception uiEx) {
                                uiEx.printStackTrace();
                            }
                            long endTime = System.currentTimeMillis();
                            Log.d("Time getprofie okhttp", String.valueOf(endTime - startTime));

                            call.cancel();
                        }
                        @Override
                        public final void onResponse(Call call, Response httpResponse) throws IOException {
                            long endTime = System.currentTimeMillis();
                            Log.d("Time getprofie okhttp", String.valueOf(endTime - startTime));
                            Log.i("Headr", httpResponse.headers().toString());
                            // string() reads the body once. The reply is kept in resp before the
                            // body is closed, and the parse happens later on the UI thread from
                            // that copy.
                            final String resp = httpResponse.body().string();
                            ResponseBody responseBody = httpResponse.body();
                            responseBody.close();
                            // Only a 2xx reply is handled. Any other status skips this block,
                            // including the line that stops the spinner.
                            if (httpResponse.isSuccessful()) {
                                System.out.println("\nResponse 1 response:          " + resp);
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public final void run() {
                                            swipeLayout.setRefreshing(false);

                                            try {
                                                response = new JSONObject(resp);
                                                // The update_profile branch repeats the
                                                // ProfileUpdateTask success handling: it shows
                                                // status_msg, saves the new username and email, and
                                                // pops this fragment on flag 1.
                                                if (pendingAction.equals("update_profile")) {
                                                    try {
                                                        if (response.getInt("flag") == 1) {
                                                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                                                            try {
                                                                SharedPreferences.Editor editor = prefs.edit();
                                                                editor.putString("username", newUsername);
                                                                editor.putString("email", newEmail);
                                                                editor.apply();
                                                            } catch (Exception editorEx) {
                                                                editorEx.printStackTrace();
                                                            }
                                                            getFragmentManager().popBackStack();
                                                        } else {
                                                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (Exception updateEx) {
                                                        updateEx.printStackTrace();
                                                    }
                                                } else if (pendingAction.equals("get_profile")) {
                                                    // flag 1 means success. Any other flag leaves the
                                                    // screen and cache as they were, with no toast on
                                                    // this path.
                                                    if (response.getInt("flag") == 1) {
                                                        JSONObject profile=response.getJSONObject("data");
                                                        // The server's user_type is applied before
                                                        // rendering, so an account whose role changed
                                                        // switches cards on this reply.
                                                        updateCardVisibility(profile.getString("user_type"));
                                                        // Unlike the cached path, only USR takes this branch
                                                        // here, so WUSR falls to the agent fields. Strict
                                                        // getInt and getString calls mean a missing key
                                                        // throws and is logged below, leaving later fields
                                                        // unchanged.
                                                        if (profile.getString("user_type").equalsIgnoreCase("USR")){
                                                            totalTxnText.setText(String.valueOf(profile.getInt("total_txn")));
                                                            loyaltyText.setText(String.valueOf(profile.getInt("loyalty_points")));
                                                            loyaltyExpiryText.setText(profile.getString("loyalty_expiry_date"));
                                                            totalReferralText.setText(String.valueOf(profile.getInt("total_referral")));
                                                            referralPointsText.setText(String.valueOf(profile.getInt("referral_points")));
                                                            referralExpiryText.setText(profile.getString("referral_expiry_date"));
                                                            totalLoyaltyText.setText(String.valueOf(profile.getInt("loyalty_points")+profile.getInt("referral_points")));
                                                        }
                                                        else {
                                                            balanceText.setText(profile.optString("balance",""));
                                                            agentIdText.setText(profile.optString("agent_id",""));
                                                            activationDateText.setText(String.valueOf(profile.optString("agent_date","")));
                                                            agentPlanText.setText(profile.optString("agent_plan",""));
                                                            agentTxnText.setText(profile.optString("total_txn",""));
                                                            agentVolumeText.setText(profile.optString("txn_volume",""));
                                                            agentEarningsText.setText(profile.optString("total_earnings",""));
                                                        }
                                                        // Saves the fresh profile and role so the next
                                                        // onCreateView can draw them from cache before its
                                                        // own request completes.
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("profile_data", profile.toString());
                                                        editor.putString("user_type", profile.getString("user_type"));
                                                        editor.apply();
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.e("error", "error on history post execute\n" + ex.toString());
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });

                }
            });
            // Pull-to-refresh repeats the initial GetProfile request and response handling,
            // without turning the spinner on itself, since the swipe gesture already shows it.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public final void onRefresh() {
                    pendingAction="get_profile";
                    final String secret=KeyStoreCipher.decryptWithAlias(mobile, prefs.getString("a_token",""));
                    final String requestURL = getString(R.string.m_url)+"Data/GetProfile/?access_token="+secret;
                    final long startTime = System.currentTimeMillis();
                    JSONObject paramDetails = new JSONObject();
                    try {
                        paramDetails.put("mobile", mobile);
                        paramDetails.put("email", newEmail);
                        paramDetails.put("username", newUsername);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    ApiClient apiClient= ApiClient.getInstance(getContext());
                    OkHttpClient client=apiClient.getHttpClient();
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramDetails.toString());
                    CacheControl.Builder cacheBuilder = new CacheControl.Builder().maxAge(35, TimeUnit.SECONDS);
                    cacheBuilder.noCache();
                    Request request = new Request.Builder()
                            .cacheControl(cacheBuilder.build())
                            .addHeader("accept", "application/json")
                            .url(requestURL)
                            .method("POST", body)
                            .build();
                    call= client.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public final void onFailure(Call call, IOException ex) {
                            try {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        swipeLayout.setRefreshing(false);
                                    }
                                });
                            } catch (Exception uiEx) {
                                uiEx.printStackTrace();
                            }
                            long endTime = System.currentTimeMillis();
                            Log.d("Time getprofie okhttp", String.valueOf(endTime - startTime));

                            call.cancel();
                        }
                        @Override
                        public final void onResponse(Call call, Response httpResponse) throws IOException {
                            long endTime = System.currentTimeMillis();
                            Log.d("Time getprofie okhttp", String.valueOf(endTime - startTime));
                            Log.i("Headr", httpResponse.headers().toString());
                            final String resp = httpResponse.body().string();
                            ResponseBody responseBody = httpResponse.body();
                            responseBody.close();
                            if (httpResponse.isSuccessful()) {
                                System.out.println("\nResponse 1 response:          " + resp);
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public final void run() {
                                            swipeLayout.setRefreshing(false);

                                            try {
                                                response = new JSONObject(resp);
                                                if (pendingAction.equals("update_profile")) {
                                                    try {
                                                        if (response.getInt("flag") == 1) {
                                                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                                                            try {
                                                                SharedPreferences.Editor editor = prefs.edit();
                                                                editor.putString("username", newUsername);
                                                                editor.putString("email", newEmail);
                                                                editor.apply();
                                                            } catch (Exception editorEx) {
                                                                editorEx.printStackTrace();
                                                            }
                                                            getFragmentManager().popBackStack();
                                                        } else {
                                                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                                                        }
                                                    } catch (Exception updateEx) {
                                                        updateEx.printStackTrace();
                                                    }
                                                } else if (pendingAction.equals("get_profile")) {
                                                    if (response.getInt("flag") == 1) {
                                                        JSONObject profile=response.getJSONObject("data");
                                                        updateCardVisibility(profile.getString("user_type"));
                                                        if (profile.getString("user_type").equalsIgnoreCase("USR")){
                                                            totalTxnText.setText(String.valueOf(profile.getInt("total_txn")));
                                                            loyaltyText.setText(String.valueOf(profile.getInt("loyalty_points")));
                                                            loyaltyExpiryText.setText(profile.getString("loyalty_expiry_date"));
                                                            totalReferralText.setText(String.valueOf(profile.getInt("total_referral")));
                                                            referralPointsText.setText(String.valueOf(profile.getInt("referral_points")));
                                                            referralExpiryText.setText(profile.getString("referral_expiry_date"));
                                                            totalLoyaltyText.setText(String.valueOf(profile.getInt("loyalty_points")+profile.getInt("referral_points")));
                                                        }
                                                        else {
                                                            balanceText.setText(profile.optString("balance",""));
                                                            agentIdText.setText(profile.optString("agent_id",""));
                                                            activationDateText.setText(String.valueOf(profile.optString("agent_date","")));
                                                            agentPlanText.setText(profile.optString("agent_plan",""));
                                                            agentTxnText.setText(profile.optString("total_txn",""));
                                                            agentVolumeText.setText(profile.optString("txn_volume",""));
                                                            agentEarningsText.setText(profile.optString("total_earnings",""));
                                                        }
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("profile_data", profile.toString());
                                                        editor.putString("user_type", profile.getString("user_type"));
                                                        editor.apply();
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.e("error", "error on history post execute\n" + ex.toString());
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                    // Runs right after enqueue, so the spinner stops before the reply arrives
                    // rather than when the callback finishes.
                    swipeLayout.setRefreshing(false);
                }
            });

            // A missing email preference defaults to "0", which is not empty, so that value is
            // shown and the field is locked; only an empty stored email leaves it editable.
            if (!email.equals("")) {
                emailLayout.getEditText().setText(email);
                emailLayout.setEnabled(false);
            }

            // Prefills the editable username field from preferences. Default "0" is shown when the
            // key is absent.
            if (!username.equals("")) {
                mobileLayout.getEditText().setText(username);
            }

            // Typing in the email field clears any validation error set by the update button, so
            // an old error is not left beside new input.
            emailLayout.getEditText().addTextChangedListener(new TextWatcher() {
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (emailLayout.isErrorEnabled()) {
                        emailLayout.setError((CharSequence) null);
                        emailLayout.setErrorEnabled(false);
                    }

                }

                public final void afterTextChanged(Editable e) {
                }
            });

            // Same error reset for the username field, whose error text comes from mobileError.
            mobileLayout.getEditText().addTextChangedListener(new TextWatcher() {
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mobileLayout.isErrorEnabled()) {
                        mobileLayout.setError((CharSequence) null);
                        mobileLayout.setErrorEnabled(false);
                    }

                }

                public final void afterTextChanged(Editable e) {
                }
            });

        } catch (Exception ex) {
            Log.e("fatal", "fatal error in history fragment\n" + ex.toString());
            ex.printStackTrace();
        }

        return rootView;
    }

    public final void onClick(View v) {
        // Ignore clicks that come within a second of the previous one
        if ((SystemClock.elapsedRealtime() - this.lastClickTime >= 1000L)) {
            // The time is recorded before handling so the next click is measured from here. For
            // example, clicks at 5000 ms and 5600 ms: the second is dropped (600 < 1000); one at
            // 6100 ms is accepted.
            this.lastClickTime = SystemClock.elapsedRealtime();
            switch(v.getId()) {
                // Opens the date picker in single-selection mode with request code 111.
                // onActivityResult has no case for 111, so the result only reaches its logging.
                case R.id.agent_date_textview:
                    Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                    intent.putExtra("selection_mode", "single");
                    startActivityForResult(intent, 111);
                    break;
                // Builds a fresh deposit dialog on each click and stores its views in fields so
                // the background deposit request can read them.
                case R.id.addmoney_button:
                    AlertDialog.Builder builderBankDialog = new AlertDialog.Builder(getActivity());
                    final View bankView = LayoutInflater.from(getActivity()).inflate(R.layout.add_deposit_layout, null);

                    bankSpinner = bankView.findViewById(R.id.rbank_spinner);
                    bankNameLayout = bankView.findViewById(R.id.bank_name_layout);
                    bankRefLayout = bankView.findViewById(R.id.bank_ref_layout);
                    bankAmountLayout = bankView.findViewById(R.id.bank_amount_layout);

                    // Each deposit field clears its own error when the user types, matching the
                    // errors set by the submit handler.
                    bankNameLayout.getEditText().addTextChangedListener(new TextWatcher() {
                        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (bankNameLayout.isErrorEnabled()) {
                                bankNameLayout.setError((CharSequence) null);
                                bankNameLayout.setErrorEnabled(false);
                            }

                        }
                        public final void afterTextChanged(Editable e) {
                        }
                    });
                    bankRefLayout.getEditText().addTextChangedListener(new TextWatcher() {
                        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (bankRefLayout.isErrorEnabled()) {
                                bankRefLayout.setError((CharSequence) null);
                                bankRefLayout.setErrorEnabled(false);
                            }

                        }
                        public final void afterTextChanged(Editable e) {
                        }
                    });
                    bankAmountLayout.getEditText().addTextChangedListener(new TextWatcher() {
                        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }
                        public final void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (bankAmountLayout.isErrorEnabled()) {
                                bankAmountLayout.setError((CharSequence) null);
                                bankAmountLayout.setErrorEnabled(false);
                            }

                        }
                        public final void afterTextChanged(Editable e) {
                        }
                    });

                    moneyRadioGroup = bankView.findViewById(R.id.money_radiogroup);
                    moneyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Unlisted ids leave transferType unchanged, and if the user never
                            // touches the group, the deposit goes out as IMPS.
                            switch (checkedId) {
                                case R.id.imps_radiobutton:
                                    transferType="IMPS";
                                    break;
                                case R.id.neft_radiobutton:
                                    transferType="NEFT";
                                    break;
                                case R.id.others_radiobutton:
                                    transferType="OTHERS";
                                    break;
                            }
                        }
                    });
                    Button bankButton =  bankView.findViewById(R.id.submit_button);

                    builderBankDialog.setView(bankView);
                    dialog=builderBankDialog.create();
                    // The dialog can be dismissed by back or an outside touch. Its field
                    // references stay in the members until the next dialog replaces them.
                    dialog.setCancelable(true);

                    // Runs every check before deciding, so each invalid field shows its own error
                    // in the same tap.
                    bankButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                boolean valid = true;
                                // The bank name must be 4 to 19 characters after trimming. For
                                // example, "ABC" (3) is rejected and gets the hint appended to the
                                // generic invalid text.
                                if (bankNameLayout.getEditText().getText().toString().trim().length() >= 4 && bankNameLayout.getEditText().getText().toString().trim().length() <= 19) {
                                    valid = true;
                                } else {
                                    valid = false;
                                    bankNameLayout.setError(getString(R.string.invalid_general) + bankNameLayout.getHint());
                                }
                                // The reference must be 9 to 20 trimmed characters. For example,
                                // an 8-character reference fails, and a 9-character one passes.
                                if (bankRefLayout.getEditText().getText().toString().trim().length() < 9 || bankRefLayout.getEditText().getText().toString().trim().length() > 20) {
                                    valid = false;
                                    bankRefLayout.setError(getString(R.string.invalid_general) + bankRefLayout.getHint());
                                }
                                // An empty amount becomes 0 and fails the range check. Non-numeric
                                // text makes parseInt throw; the outer catch logs it, and no field
                                // error or request follows.
                                int bamount=0;
                                if (bankAmountLayout.getEditText().getText().length() == 0){
                                    bamount=0;
                                }else {
                                    bamount = Integer.parseInt(bankAmountLayout.getEditText().getText().toString());
                                }
                                // The accepted range is 1000 to 500000 inclusive. For example, 999
                                // is rejected, and 1000 or 500000 passes.
                                if (bamount < 1000 || bamount > 500000) {
                                    valid = false;
                                    bankAmountLayout.setError(getString(R.string.invalid_general) + bankAmountLayout.getHint());
                                }
                                // The keyboard is hidden and update_deposit runs only when every
                                // check passed. The dialog stays open until a successful reply
                                // dismisses it.
                                if (valid) {
                                    hideKeyboard();
                                    (new ProfileUpdateTask()).execute(new String[]{"update_deposit"});
                                }
                            } catch (Exception ex) {
                                Log.e("error", "error in pay_button select\n" + ex.toString());
                                ex.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                    break;
                // Hides this fragment and adds DepositFragment on top in fragment_container under
                // the tag depo. The back stack entry lets back return here with this fragment's
                // state intact.
                case R.id.loadmoney_button:
                    DepositFragment billerFrag =new DepositFragment();
                    FragmentTransaction billerFragTx=this.getFragmentManager().beginTransaction();
                    billerFragTx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    billerFragTx.hide(this);
                    billerFragTx.add(R.id.fragment_container, billerFrag,"depo");
                    billerFragTx.addToBackStack(null);
                    billerFragTx.commit();
                    break;
                // CreateWallet, MakePayment, LoadWallet, GetBalance, GetWalletOTP, VerifyWallet
                // and LoginWallet go through sendWalletRequest. Of these, only GetBalance updates
                // the screen.
                case R.id.c_button:
                    sendWalletRequest("CreateWallet");
                    break;
                case R.id.p_button:
                    sendWalletRequest("MakePayment");
                    break;
                // Turns the spinner on before the task starts; WalletRequestTask.onPostExecute
                // turns it off again.
                case R.id.kyc_button:
                    swipeLayout.setRefreshing(true);
                    new WalletRequestTask().execute(new String[]{"VerifyWallet"});
                    break;
                case R.id.topup_button:
                    sendWalletRequest("LoadWallet");
                    break;
                // The check and pay buttons both run LoadWalletCheck, which posts the current
                // amount. On success it opens the payment screen with that amount.
                case R.id.chk_button:
                    new WalletRequestTask().execute(new String[]{"LoadWalletCheck"});
                    break;
                // return leaves onClick directly. Nothing follows the switch, so this acts like
                // break, and the click time was already recorded.
                case R.id.amt1_button:
                    amountLayout.getEditText().setText("100");
                    return;
                case R.id.amt2_button:
                    amountLayout.getEditText().setText("200");
                    return;
                case R.id.amt3_button:
                    amountLayout.getEditText().setText("500");
                    return;
                case R.id.amt4_button:
                    amountLayout.getEditText().setText("1000");
                    return;
                case R.id.amt5_button:
                    amountLayout.getEditText().setText("2000");
                    return;
                case R.id.bb_button:
                    sendWalletRequest("GetBalance");
                    break;
                case R.id.sotp_button:
                    sendWalletRequest("GetWalletOTP");
                    break;
                case R.id.v_button:
                    sendWalletRequest("VerifyWallet");
                    break;
                case R.id.l_button:
                    sendWalletRequest("LoginWallet");
                    break;
                case R.id.pay_button:
                    new WalletRequestTask().execute(new String[]{"LoadWalletCheck"});
                    break;
                case R.id.update_button:
                    hideKeyboard();
                    // The username must be 4 to 19 trimmed characters. mobileError is a member, so
                    // an empty value here marks the field as valid for the combined check below.
                    if (mobileLayout.getEditText().getText().toString().trim().length() >= 4 && mobileLayout.getEditText().getText().toString().trim().length() <= 19) {
                        mobileError = "";
                    } else {
                        mobileError = getString(R.string.register_error1_label);
                        mobileLayout.setError(mobileError);
                    }

                    if (Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(emailLayout.getEditText().getText().toString().trim()).find()) {
                        emailError = "";
                    } else {
                        emailError = getString(R.string.regsiter_error2_label);
                        emailLayout.setError(emailError);
                    }

                    // Both error strings must be empty. They are reset on every press, so a field
                    // fixed since the last attempt no longer blocks.
                    if (mobileError.equals("") && emailError.equals("")) {
                        newEmail = emailLayout.getEditText().getText().toString().trim();
                        newUsername = mobileLayout.getEditText().getText().toString().trim();
                        // When the trimmed values equal the stored ones, only a toast is shown and
                        // no request is made. For example, retyping the same email with spaces
                        // added still counts as unchanged.
                        if (email.equals(newEmail) && username.equals(newUsername)) {
                            Toast.makeText(getActivity(), R.string.no_update_needed, Toast.LENGTH_SHORT).show();
                        } else {
                            new ProfileUpdateTask().execute(new String[]{"update_profile"});
                        }
                    }
                    break;
                // Opens AgentPlansActivity with request code 321, which onActivityResult handles
                // through its default case.
                case R.id.comn_button:
                    Intent commissionUrlIntent =new Intent(getActivity(),AgentPlansActivity.class);
                    startActivityForResult(commissionUrlIntent,321);
                    break;
            }
        }
    }

    /**
     * Posts {"loginid": ...} to Wallet/<walletAction> with the decrypted access token. GetBalance
     * success puts the balance on screen, get_profile replies are cached, and other actions only
     * stop the spinner.
     */
    private void sendWalletRequest(String walletAction) {
        // Reads key_name from preferences directly, the same value onCreateView stored in mobile,
        // as the alias for decrypting a_token.
        final String secret=KeyStoreCipher.decryptWithAlias(prefs.getString("key_name", "0"), prefs.getString("a_token",""));
        final String requestURL = getString(R.string.m_url)+"Wallet/"+walletAction+"/?access_token="+secret;
        // The callbacks pick their branch and log tag from this copy of the action name.
        final String actionName=walletAction;
        final long startTime = System.currentTimeMillis();
        JSONObject paramDetails = new JSONObject();
        try {
            paramDetails.put("loginid", prefs.getString("loginid",""));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        ApiClient apiClient= ApiClient.getInstance(getActivity());
        OkHttpClient client=apiClient.getHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), paramDetails.toString());
        CacheControl.Builder cacheBuilder = new CacheControl.Builder().maxAge(35, TimeUnit.SECONDS);
        cacheBuilder.noCache();
        Request request = new Request.Builder()
                .cacheControl(cacheBuilder.build())
                .addHeader("accept", "application/json")
                .url(requestURL)
                .method("POST", body)
                .build();
        // Overwrites the shared call field, so a GetProfile request still in flight can no longer
        // be cancelled by onDetach.
        call= client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public final void onFailure(Call call, IOException ex) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            swipeLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception uiEx) {
                    uiEx.printStackTrace();
                }
                long endTime = System.currentTimeMillis();
                Log.d(actionName+" okhttp", String.valueOf(endTime - startTime));

                // Called on the failed call passed to the callback, not on the field, which may
                // already point to a newer request.
                call.cancel();
            }
            @Override
            public final void onResponse(Call call, Response response) throws IOException {
                long endTime = System.currentTimeMillis();
                Log.d(actionName + " okhttp", String.valueOf(endTime - startTime));
                final String resp = response.body().string();
                ResponseBody responseBody = response.body();
                responseBody.close();
                // A non-2xx reply is dropped without posting to the UI thread, so the spinner is
                // left as it was.
                if (response.isSuccessful()) {
                    Log.i("resp ", resp);
                    try {
                        final JSONObject root = new JSONObject(resp);
                        // optJSONObject gives null when data is absent. data.toString() then
                        // throws, the catch below logs it, and the UI runnable is never posted.
                        final JSONObject data=root.optJSONObject("data");
                        Log.i("wallet out", data.toString());

                        getActivity().runOnUiThread(new Runnable() {
                            public final void run() {
                                swipeLayout.setRefreshing(false);

                                try {
                                    if(actionName.equals("GetBalance")) {
                                        // Two levels of success: the wrapper flag must be 1, and
                                        // the nested ResponseCode must be 0. For example, flag 1
                                        // with ResponseCode 5 leaves the old balance with no
                                        // message.
                                        if (root.getInt("flag") == 1) {
                                            try {
                                                if (data.getInt("ResponseCode")==0) {
                                                    walletBalanceText.setText(String.valueOf(data.getInt("Balance")));
                                                }
                                            } catch (Exception balanceEx) {
                                                balanceEx.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), root.getString("status_msg"), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else if(actionName.equals("get_profile")) {
                                        if (root.getInt("flag") == 1) {
                                            JSONObject results =root.getJSONObject("data");
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("profile_data", results.toString());
                                            editor.apply();
                                        }

                                    }
                                } catch (Exception ex) {
                                    Log.e("error", "error on history post execute\n" + ex.toString());
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     * Cancels the latest call only when the fragment is being removed and the call has started;
     * merely detaching for other reasons leaves it running.
     */
    public final void onDetach() {
        super.onDetach();
        if (this.isRemoving() && this.call != null && this.call.isExecuted()) {
            Call cl = this.call;
            if (cl != null) {
                cl.cancel();
            }
        }

    }

    /**
     * Wraps ApiClient.requestJson for profile update, profile fetch and deposit. A modal progress
     * dialog covers the request, and the reply is handled on the UI thread by the result string.
     */
    final class ProfileUpdateTask extends AsyncTask {
        /**
         * Created when the task object is constructed, which here happens on the UI thread inside
         * onClick, so getActivity() is the host at that moment.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        /**
         * execute(new String[]{...}) passes the String array itself as the varargs array, so this
         * cast succeeds and params[0] is the operation name.
         */
        protected final Object doInBackground(Object[] params) {
            return runProfileUpdate((String[])params);
        }

        protected final void onPostExecute(Object resultObject) {
            String result = (String)resultObject;

            try {
                super.onPostExecute(result);
                // The dialog is dismissed before any branch runs, so an exception in the handling
                // below still clears the wait screen.
                this.progressDialog.dismiss();
                Log.d("post result", result);
                // The background step returns update_profile_executed even when the request threw.
                // In that case response is null, and this branch changes nothing.
                if (result.equals("update_profile_executed")) {
                    try {
                        if (response.getInt("flag") == 1) {
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                            try {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("username", newUsername);
                                editor.putString("email", newEmail);
                                editor.apply();
                            } catch (Exception editorEx) {
                                editorEx.printStackTrace();
                            }
                            // Clears MainPageFragment.fragmentBusy before popping this fragment
                            // off the back stack after a successful update.
                            MainPageFragment.fragmentBusy=false;
                            getFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception updateEx) {
                        updateEx.printStackTrace();
                    }
                }
                else if(result.equals("get_profile_executed")) {
                    // If the request threw, the catch in case 2 leaves response as the previous
                    // reply, so this branch renders that older object or throws when it is still
                    // null.
                    Log.i("keys out is ", response.toString());
                    swipeLayout.setRefreshing(false);
                    if (response.getInt("flag") == 1) {
                        JSONObject results =response.getJSONObject("data");
                        totalTxnText.setText(String.valueOf(results.getInt("total_txn")));
                        loyaltyText.setText(String.valueOf(results.getInt("loyalty_points")));
                        loyaltyExpiryText.setText(results.getString("loyalty_expiry_date"));
                        totalReferralText.setText(String.valueOf(results.getInt("total_referral")));
                        referralPointsText.setText(String.valueOf(results.getInt("referral_points")));
                        referralExpiryText.setText(results.getString("referral_expiry_date"));
                        // Same total as the cached path. For example, 25 loyalty and 10 referral
                        // points show "35". A missing key throws here and is logged by the outer
                        // catch.
                        totalLoyaltyText.setText(String.valueOf(results.getInt("loyalty_points")+results.getInt("referral_points")));
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("profile_data", results.toString());
                        editor.apply();
                    }

                }
                else if(result.equals("update_deposit_executed")) {
                    try {
                        if (response.getInt("flag") == 1) {
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                            try {
                                // The reply must carry a data object. If it is missing,
                                // getJSONObject throws before dismiss, so the dialog stays open
                                // after the success toast.
                                response.getJSONObject("data");
                                dialog.dismiss();
                                Log.i("casd",response.toString());
                            } catch (Exception dismissEx) {
                                dismissEx.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception depositEx) {
                        depositEx.printStackTrace();
                    }

                }

            } catch (Exception ex) {
                // Catches failures from the cast, a null result, or a null response, and logs them
                // so the UI thread keeps running.
                Log.e("error", "error on history post execute\n" + ex.toString());
                ex.printStackTrace();
            }

        }

        protected final void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Cancellation does nothing here, and the progress dialog is dismissed only by
         * onPostExecute.
         */
        protected final void onCancelled() {
        }

        /**
         * The dialog cannot be cancelled by the user, so the screen is blocked until onPostExecute
         * dismisses it.
         */
        protected final void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(getString(R.string.async_please_wait));
            this.progressDialog.show();
        }

        /**
         * Maps the operation name to a task code, then runs the matching request. send_dispute (1)
         * and unknown names (-1) send nothing and return whatever resultState held from an earlier
         * task, or "" if none ran.
         */
        private String runProfileUpdate(String... params) {
            String operation = params[0];
            int taskType = -1;
            switch(operation) {
                case "update_profile":
                    taskType = 0;
                    break;
                case "get_profile":
                    taskType = 2;
                    break;
                case "send_dispute":
                    taskType = 1;
                    break;
                case "update_deposit":
                    taskType = 3;
                    break;
                default:
                    taskType = -1;
                    break;
            }

            switch(taskType) {
                case 0:
                    try {
                        JSONObject paramDetails = new JSONObject();
                        // Sends the mobile number and the validated new values, which onClick
                        // wrote to the members before starting this task.
                        paramDetails.put("mobile", mobile);
                        paramDetails.put("email", newEmail);
                        paramDetails.put("username", newUsername);
                        ApiClient apiClient= ApiClient.getInstance(getActivity());
                        response =apiClient.requestJson("Account/UpdateProfile",paramDetails.toString());
                        resultState = "update_profile_executed";
                    } catch (Exception ex) {
                        // response is cleared on failure, but the executed state is still
                        // returned. onPostExecute then reaches the update branch, and its null
                        // response is caught there.
                        response = null;
                        resultState = "update_profile_executed";
                        ex.printStackTrace();
                    }
                    break;
                case 1:
                    break;
                case 2:
                    try {
                        long startTime = System.currentTimeMillis();
                        JSONObject paramDetails = new JSONObject();
                        paramDetails.put("mobile", mobile);
                        // The fetch sends the stored email, not newEmail, unlike the OkHttp
                        // GetProfile body.
                        paramDetails.put("email", email);
                        ApiClient apiClient= ApiClient.getInstance(getActivity());
                        response =apiClient.requestJson("Data/GetProfile",paramDetails.toString());
                        resultState = "get_profile_executed";
                        long endTime = System.currentTimeMillis();
                        Log.d("Total elapsed getprofie", String.valueOf(endTime - startTime));
                    } catch (Exception ex) {
                        resultState = "get_profile_executed";
                        ex.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        JSONObject paramDetails = new JSONObject();
                        paramDetails.put("mobile", mobile);
                        // The spinner and text fields are read from this background thread. A
                        // spinner with nothing selected makes toString throw, and that goes to the
                        // catch below.
                        paramDetails.put("rbank_name", bankSpinner.getSelectedItem().toString());
                        paramDetails.put("transfer_type", transferType);
                        paramDetails.put("bank_reference", bankRefLayout.getEditText().getText().toString().trim());
                        paramDetails.put("bank_name", bankNameLayout.getEditText().getText().toString().trim());
                        // The amount is sent as trimmed text, not the parsed integer, so a value
                        // like " 1500 " goes out as "1500".
                        paramDetails.put("amount", bankAmountLayout.getEditText().getText().toString().trim());

                        ApiClient apiClient= ApiClient.getInstance(getActivity());
                        response =apiClient.requestJson("Agent/UpdateDeposit",paramDetails.toString());
                        resultState = "update_deposit_executed";
                    } catch (Exception ex) {
                        response = null;
                        resultState = "update_deposit_executed";
                        ex.printStackTrace();
                    }
                    break;
            }

            // The returned string selects the onPostExecute branch; it is the executed marker for
            // the three handled operations.
            return resultState;
        }
    }

    /**
     * Uses mobileLayout's window token for the whole window's keyboard. Any failure, such as a
     * detached activity, is printed and ignored.
     */
    final void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mobileLayout.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Logs results from the started activities. A null data intent throws on the first read and is
     * logged as a crash rather than propagated.
     */
    @Override
    public final void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        try {
            data.getStringExtra("action");
            Log.d("back to frag", "frag" + requestCode + responseCode);
            switch (requestCode) {
                case 100:
                    Log.d("back to frag", "frag reqcode is " + 100);
                    break;
                // Code 101 is used by both the KYC and payment screens. After reading ResponseCode
                // it falls through to default, which only breaks.
                case 101:
                    try {
                        data.getIntExtra("ResponseCode",0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                default:
                    break;
            }
        } catch (Exception ex) {
            Log.e("crash", "crash on onresultactivity\n" + ex.toString());
        }

    }

    /**
     * Runs Wallet/VerifyWallet or Wallet/LoadWalletCheck through ApiClient.requestJson with a
     * progress dialog, and then either opens the KYC screen or the payment screen.
     */
    final class WalletRequestTask extends AsyncTask {
        /**
         * Assigned in onPreExecute by ProgressDialog.show and cancelled in onPostExecute.
         */
        ProgressDialog progressDialog;

        protected final Object doInBackground(Object[] params) {
            return fetchWallet((String[])params);
        }

        /**
         * The result is the action name that fetchWallet returned, and the case-insensitive checks
         * below pick the handler from it.
         */
        protected final void onPostExecute(Object resultObject) {
            String paramResult = (String)resultObject;
            super.onPostExecute(paramResult);
            this.progressDialog.cancel();
            // Stops the spinner that kyc_button turned on; for the check and pay buttons it was
            // not turned on by the click.
            swipeLayout.setRefreshing(false);
            if (paramResult.equalsIgnoreCase("VerifyWallet")) {
                try {
                    if (response.getInt("flag") == 1) {
                        Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                        try {
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                            // status_flag 410 or 310 opens WalletKycActivity with the flag and the
                            // data object as a JSON string. Any other value ends after the toasts.
                            int statusCode = response.getInt("status_flag");
                            if (statusCode == 410 || statusCode == 310) {
                                Intent intent = new Intent(getActivity(), WalletKycActivity.class);
                                intent.putExtra("status_flag", statusCode);
                                // optJSONObject returns null when data is absent, so toString
                                // throws here and the inner catch logs it without starting the KYC
                                // screen.
                                intent.putExtra("data", response.optJSONObject("data").toString());
                                startActivityForResult(intent, 101);
                            }

                            prefs.edit().apply();
                        } catch (Exception kycEx) {
                            kycEx.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (paramResult.equalsIgnoreCase("LoadWalletCheck")) {
                try {
                    // The nested data.Wallet object is read before the flag check. If it is
                    // missing, paramObject is null.
                    JSONObject paramObject=response.optJSONObject("data") == null ? null : response.optJSONObject("data").optJSONObject("Wallet");
                    if (response.getInt("flag") == 1) {
                        try {
                            // A ResponseCode of 0 is required before starting the payment. Any
                            // other code, or no data.Wallet, shows a generic toast.
                            if (paramObject != null && paramObject.getInt("ResponseCode")==0) {
                                try {
                                    Intent intent =new Intent(getActivity(),PaymentsActivity.class);
                                    intent.putExtra("circle","None");
                                    intent.putExtra("circle_id","0");
                                    intent.putExtra("operator","Wallet");
                                    intent.putExtra("operator_name","Wallet");
                                    intent.putExtra("category","Recharge");
                                    intent.putExtra("subcategory","Wallet Recharge");
                                    intent.putExtra("billno","0");
                                    intent.putExtra("remarks","none");
                                    // The amount is read again when the reply arrives, so an edit
                                    // made while the check ran changes final_amount, while the
                                    // checked value was the one posted.
                                    intent.putExtra("final_amount",amountLayout.getEditText().getText().toString().trim());
                                    intent.putExtra("bill_token","");
                                    intent.putExtra("is_bbps",false);
                                    intent.putExtra("bill_fetch","");
                                    intent.putExtra("bill_details","");
                                    intent.putExtra("sub_details","");
                                    intent.putExtra("eref_no","");
                                    intent.putExtra("parameter1","");
                                    intent.putExtra("wallet_topup",true);
                                    // Request code 101 is the same one used for the KYC screen, so
                                    // onActivityResult cannot tell the two apart.
                                    startActivityForResult(intent,101);
                                } catch (Exception startEx) {
                                    startEx.printStackTrace();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Something wrong !!!",Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception checkEx) {
                            checkEx.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        protected final void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.async_please_wait));
        }

        /**
         * Builds the body per action: VerifyWallet sends loginid, and LoadWalletCheck sends
         * loginid and amount. Any other action posts an empty object. The reply is stored in
         * response and the action name is returned.
         */
        private String fetchWallet(String... params) {
            JSONObject paramDetails = new JSONObject();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            try {
                if (params[0].equalsIgnoreCase("VerifyWallet")) {
                    paramDetails.put("loginid", preferences.getString("loginid", ""));
                }
                else if (params[0].equalsIgnoreCase("LoadWalletCheck")) {
                    paramDetails.put("loginid", preferences.getString("loginid", ""));
                    // Reads the amount field from the background thread; the text at this moment
                    // is the amount the server checks.
                    paramDetails.put("amount",amountLayout.getEditText().getText().toString().trim());
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            Log.i("req data is ", paramDetails.toString());
            ApiClient apiClient= ApiClient.getInstance(getActivity());
            // The reply replaces the shared response slot, which onPostExecute reads after this
            // returns.
            response =apiClient.requestJson("Wallet/"+params[0],paramDetails.toString());
            Log.i("Data is", response.toString());
            return params[0];
        }
    }

    /**
     * Compares the role ignoring case, so "AGT" and "agt" both show the wallet card and agent
     * section. Any other role, including WUSR, shows only the user card.
     */
    final void updateCardVisibility(String role){
        if (role.equalsIgnoreCase("AGT")){
            walletCard.setVisibility(View.VISIBLE);agentsLayout.setVisibility(View.VISIBLE);userCard.setVisibility(View.GONE);
        }
        else {
            walletCard.setVisibility(View.GONE);agentsLayout.setVisibility(View.GONE);
            userCard.setVisibility(View.VISIBLE);
        }
    }
}
