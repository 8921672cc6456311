/*
 * Shows the user's own share code and referral benefits, lets them share that code through a send
 * intent, and lets them enter someone else's code. onCreateView fills the views from cached
 * preferences, then starts loadInviteData, which posts an OkHttp request. The request's
 * InviteCallback writes fresh values back into the package-private fields and preferences.
 * Entering a code goes through a dialog that checks for six characters and runs InviteTask. On
 * success, InviteTask locks the button to show the referrer. A stored rid other than "NON" keeps
 * the enter-code button disabled.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteFragment extends Fragment implements OnClickListener {

    /**
     * Package-private so that InviteCallback can update these from its response handler.
     */
    TextView uidTextView;
    Button enterCodeButton;
    /**
     * The user's own share code. It starts empty, is loaded from preferences in onCreateView, and
     * is replaced when the invite data arrives.
     */
    String uid = "";
    /**
     * The referrer code. "NON" means there is none, and any other value disables enterCodeButton.
     */
    String rid = "";
    SharedPreferences prefs;
    TextView benefitTextView;
    TextView receiverTextView;
    private String loginId;
    private Button sendInviteButton;
    private TextView rulesTextView;
    private KeyStoreCipher authHelper;
    /**
     * The last invite-data call, kept so that onDetach can cancel it.
     */
    private Call pendingCall;
    /**
     * The trimmed code from the dialog, which InviteTask reads on its background thread.
     */
    private String referralCode = "";
    /**
     * Written by InviteTask.checkInvite and read in onPostExecute. A null value means the request
     * failed.
     */
    private JSONObject response = null;
    private String spareText = "";
    /**
     * The elapsed-realtime milliseconds of the last accepted tap, used by the one-second guard in
     * onClick.
     */
    private long lastClickTime = 0;
    SwipeRefreshLayout swipeLayout;

    public InviteFragment() {
    }

    // Calling on click events
    public final void onClick(View v)
    {

        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            Log.i("fast press " ,"returning");
            return;
        }

        // Only accepted taps move the window. For example, a tap accepted at 5000 ms sets this to
        // 5000. A tap at 5600 gives 600, which is under 1000, so it is dropped. A tap at 6000
        // passes.
        lastClickTime = SystemClock.elapsedRealtime();

        try {
            // The uid text view also uses this listener but has no case here, so tapping it only
            // restarts the one-second window.
            switch ((v.getId())) {
                case R.id.sendinvite_button:
                    // The message joins the share text, the code label and uid, with the link on
                    // its own line. An empty uid is shared as it is.
                    String msg = getString(R.string.share_message) + getString(R.string.use_code) + uid + "\n" +
                            Uri.parse("share.example/app");

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);

                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title)));
                    break;

                case R.id.entercode_button:
                    try {

                        // A new dialog is built on each tap. Because it is not cancelable, it
                        // closes only through its OK or cancel button.
                        View mpinalertview = getActivity().getLayoutInflater().inflate(R.layout.redeem_layout, null);
                        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getActivity());
                        dialogbuilder.setView(mpinalertview);
                        dialogbuilder.setCancelable(false);
                        final AlertDialog mpindialog = dialogbuilder.create();
                        mpindialog.show();
                        final TextInputLayout codeLayout = (TextInputLayout) mpinalertview.findViewById(R.id.referal_autotext_layout);
                        // The length filter caps input at six characters, and the OK handler still
                        // requires exactly six.
                        codeLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                        Button mpinok = (Button) mpinalertview.findViewById(R.id.code_ok_button);
                        mpinok.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                try {

                                    // Both checks use the untrimmed text, and the trim is applied
                                    // only to the stored code. A code equal to the user's own uid
                                    // is refused with the same error.
                                    if (codeLayout.getEditText().length() != 6) {
                                        codeLayout.setErrorEnabled(true);
                                        codeLayout.setError(getString(R.string.invalid_referal_code));
                                        return;
                                    }
                                    if (codeLayout.getEditText().getText().toString().equals(uid)) {
                                        codeLayout.setErrorEnabled(true);
                                        codeLayout.setError(getString(R.string.invalid_referal_code));
                                        return;
                                    }
                                    codeLayout.setErrorEnabled(false);
                                    codeLayout.setError(null);
                                    referralCode = codeLayout.getEditText().getText().toString().trim();
                                    // The dialog closes only after both checks pass, so an invalid
                                    // code leaves it open with the error shown.
                                    mpindialog.dismiss();
                                    // InviteTask does not read this argument; the code travels
                                    // through referralCode.
                                    new InviteTask().execute("check_code");
                                } catch (Exception ex) {
                                    Log.e("crash", "error on mpin ok button\n" + ex.toString());
                                }
                            }

                        });
                        // cancel button
                        Button mpinccancel = (Button) mpinalertview.findViewById(R.id.mpin_cancel_button);
                        mpinccancel.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v)
                            {
                                try {
                                    mpindialog.dismiss();
                                } catch (Exception ex) {
                                    Log.e("crash", "error on mpin cancel button" + ex.toString());
                                }
                            }

                        });
                    } catch (Exception e) {
                        Log.e("crash", "error on loyalty");
                        e.printStackTrace();
                    }
                    break;
            }

        } catch (Exception e) {
            Log.e("fatal", "fatal error on invite friend buttons\n" + e.toString());
        }
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.invite_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.invite_friends));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {

            // Preferences are loaded first because the rule text, benefit values, uid and rid
            // below all read from them.
            this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            this.loginId = this.prefs.getString("loginid", "");
            this.prefs.getString("username", "");
            sendInviteButton = (Button) rootView.findViewById(R.id.sendinvite_button);
            sendInviteButton.setOnClickListener(this);
            enterCodeButton = (Button) rootView.findViewById(R.id.entercode_button);
            enterCodeButton.setOnClickListener(this);

            swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);

            benefitTextView = (TextView) rootView.findViewById(R.id.benefit_textview);
            receiverTextView = (TextView) rootView.findViewById(R.id.receiver_textview);
            rulesTextView = (TextView) rootView.findViewById(R.id.rules_textview);

            authHelper = new KeyStoreCipher(getActivity());
            // bene / 50 is integer division done before the float conversion, so 120 gives 2, not
            // 2.4.
            int bene = prefs.getInt("referral_benefit", 0);
            float times = bene / 50;
            // The rule string is split on each "250", every "5" left in the pieces becomes times,
            // and the pieces are rejoined with bene. For bene 100, times is 2, so "250" becomes
            // "100" and a lone "5" becomes "2". The -1 limit keeps trailing empty pieces, so a
            // "250" at the very end is still replaced.
            String[] ruleParts = getString(R.string.refer_rules).split("250", -1);
            for (int i = 0; i < ruleParts.length; i++) {
                ruleParts[i] = ruleParts[i].replace("5", String.valueOf((int)times));
            }
            String temp = TextUtils.join(String.valueOf(bene), ruleParts);
            rulesTextView.setText(temp);

            // These fall back to 100 when nothing is stored, while the rule text above falls back
            // to 0.
            benefitTextView.setText("" + prefs.getInt("referral_benefit", 100));
            receiverTextView.setText("" + prefs.getInt("referral_receiver_benefit", 100));

            uid = prefs.getString("uid", "");
            rid = prefs.getString("rid", "");
            uidTextView = (TextView) rootView.findViewById(R.id.uid_textview);
            uidTextView.setOnClickListener(this);
            uidTextView.setText(uid);

            // Posting to the view runs the first load after it is attached, with the spinner
            // already showing. Swipe refreshes call loadInviteData directly because the layout
            // shows its own spinner.
            swipeLayout.post(new Runnable() {
                public void run() {
                    swipeLayout.setRefreshing(true);
                    loadInviteData();
                }
            });

            swipeLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        public void onRefresh() {
                            loadInviteData();
                        }
                    }
            );

            // Applies the cached referrer before the network result arrives. InviteCallback
            // repeats this check with the server's value.
            if (rid != null && !rid.equals("NON")) {
                enterCodeButton.setText(getString(R.string.referred_by) + rid);
                enterCodeButton.setEnabled(false);
            }
        } catch (Exception ex) {
            // A failure while wiring the views is logged, and the partly set-up view is still
            // returned.
            Log.e("fatal", "fatal error in invite friends activity");
            ex.printStackTrace();
        }
        return rootView;
    }

    public final void onDetach() {
        super.onDetach();
        Log.e("detach ", "called");
        // Cancels the invite-data call only when the fragment is being removed and the call has
        // been enqueued. A detach without removal leaves the call running.
        if (isRemoving() && this.pendingCall != null && this.pendingCall.isExecuted()) {
            if (this.pendingCall != null) {
                this.pendingCall.cancel();
            }
        }
    }

    /**
     * Builds a JSON body holding the key_name value and, when versionName parses as a double,
     * app_version. It posts the body with the access token in the query string and hands the
     * result to InviteCallback.
     */
    private void loadInviteData() {
        final JSONObject building = new JSONObject();
        try {
            building.put("mobile", this.prefs.getString("key_name", ""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            // A versionName such as "2.5" becomes 2.5. One like "1.2.3" fails to parse, and
            // app_version is left out without notice.
            double version = (double)Double.parseDouble(getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
            building.put("app_version", version);
        } catch (Exception e) {
        }
        ApiClient tava = ApiClient.getInstance(getActivity());
        // key_name serves both as the mobile value above and as the alias passed with the stored
        // a_token.
        String key = KeyStoreCipher.decryptWithAlias(this.prefs.getString("key_name", ""), this.prefs.getString("a_token", ""));
        String url = getString(R.string.m_url) + "Data/GetInviteData/?access_token=" + key;

        // The start time for the elapsed-time logs in InviteCallback.
        long t = System.currentTimeMillis();
        OkHttpClient client = tava.getHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), building.toString());
        // An empty CacheControl adds no Cache-Control directives, so the client's own caching
        // applies.
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().build())
                .addHeader("accept", "application/json")
                .url(url).method("POST", body).build();

        Log.i("okhttp req is ", request.headers().toString());
        // Stored before enqueue so that onDetach can cancel it.
        this.pendingCall = client.newCall(request);
        pendingCall.enqueue(new InviteCallback(this, t));
    }

    // Checks the entered referral code with the server
    final class InviteTask extends AsyncTask {

        /**
         * Shown in onPreExecute and dismissed first in onPostExecute on every path, including a
         * null response.
         */
        ProgressDialog dialog;

        // Pre Execute Method
        protected final void onPreExecute() {
            // Start Progress Dialog (Message)
            super.onPreExecute();
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.async_process_txn));
        }

        // Run Task in Background Thread
        protected final Object doInBackground(Object[] params) {
            // onPostExecute does not use the returned string; the result travels through the
            // response field.
            return checkInvite();
        }

        private String checkInvite() {
            // A fixed return value, independent of how the request turns out.
            String strResponse = "fetchmobile_plans_executed";
            // Cleared first so that a result from an earlier run cannot be taken for this one.
            response = null;
            try {
                JSONObject jsonRequest = new JSONObject();
                // loginId comes from the "loginid" preference read in onCreateView.
                jsonRequest.put("loginid", loginId);
                jsonRequest.put("referal_code", referralCode);
                jsonRequest.put("platform", "ANDROID");
                try {
                    double version = (double)Double.parseDouble(getActivity().getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0).versionName);
                    jsonRequest.put("app_version", version);
                } catch (Exception e) {
                }
                ApiClient tava = ApiClient.getInstance(getActivity());
                // Written on the background thread and read in onPostExecute. If the request
                // throws, response stays null.
                response = tava.requestJson("Account/CheckInvite", jsonRequest.toString());
            } catch (Exception e) {
                Log.e("IOexcep", e.toString());
            }
            return strResponse;
        }

        // Post Execute Method
        protected final void onPostExecute(Object strFromDoInBg) {
            try {
                super.onPostExecute(strFromDoInBg);

                // Cancel Progress Dialog
                dialog.dismiss();
                // The dialog is already dismissed at this point, so a null response shows a
                // message without leaving the spinner up.
                if (response == null) {
                    Toast.makeText(getActivity(), "Request failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A flag of 1 locks the button to show the entered code and stores the code as
                // rid; any other flag only shows the server message. Only preferences get the new
                // value here, and the rid field keeps its old value until onCreateView or
                // InviteCallback sets it.
                if (response.getInt("flag") == 1) {
                    Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                    enterCodeButton.setText(getString(R.string.referred_by) + referralCode);
                    enterCodeButton.setEnabled(false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("rid", referralCode);
                    editor.apply();
                } else {
                    Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                }


            } catch (Exception e) {
                // A missing flag or status_msg throws JSONException, which is logged here.
                Log.e("error", "error on transaction post execute" + e);
                e.printStackTrace();
            }
        }

        // On Progress Update Method
        protected final void onProgressUpdate(Object []values) {
            super.onProgressUpdate((Integer[]) values);
        }

    }
}
