/*
 * Runs a phone-number login screen with an intro slide pager above a mobile-number field and an
 * OTP stage driven by a countdown timer. The string mAPI_CALLED switches the one floating button
 * between sending an OTP ("send_otp") and verifying it ("verify_login_otp"). The timer's onFinish
 * and the SMS receiver both move the screen to the verify stage. Each server call runs in a
 * LoginTask: its background thread writes mJOBJECT_RESPONSE and a status string, and onPostExecute
 * reads them on the UI thread to update views. A verified login stores tokens encrypted under a
 * keystore alias named after the mobile number, starts a sync service and finishes with action
 * "login_done", while Back finishes with "login_cancelled".
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

/**
 * The activity is its own click listener for the three buttons and its own page listener for the
 * intro pager, so onClick dispatches by view id and onPageSelected by page position.
 */
public class Auth_Activity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private LinearLayout mAUTOOTP_LINEARLAYOUT, mSUBMIT_OTP_LAYOUT,mOTPLABEL_LINEARLAYOUT;
    private ProgressBar mOTP_PROGRESSBAR;
    private TextView mCOUNTER_TEXT,mOTP_WAITLABEL,mOTP_ERROR_LABEL,mINTRO_TEXT,mMOBILENO_LABEL,mOTP_LABEL;
    private OTPTextView mOTP_TEXTVIEW;
    private FloatingActionButton mLOGIN_FLOATBUTTON;
    private Button mRESEND_OTP_BUTTON,mMANUAL_OTP_BUTTON;
    /**
     * Five slides. onPageSelected and IntroPagerAdapter.instantiateItem handle positions 0 to 4 by
     * hand, so a sixth image would get the previous intro text and a background colour of 0, which
     * is transparent.
     */
    private final int[] mSLIDE_IMAGES = {R.drawable.slide_1, R.drawable.slide_2,
            R.drawable.slide_3, R.drawable.slide_4, R.drawable.slide_5};
    /**
     * Registered in onResume and unregistered in onPause, so an OTP SMS only reaches it while the
     * activity is in the foreground.
     */
    private BroadcastReceiver br;
    private TextInputLayout mMOBILENO_AUTOTEXT_LAYOUT;
    /**
     * Stays null until the first add_login reply with flag 1. The cancel() calls in the receiver
     * and the buttons sit inside try blocks, so a null timer there only prints a stack trace.
     */
    private OtpCountDownTimer mOTP_TIMER;
    /**
     * onClick sets this to 15000 before every send, so each OTP wait lasts 15 seconds and the
     * progress bar max becomes 15.
     */
    private long mCOUNT_TIMER_MILLIS = 20000;
    /**
     * mAPI_CALLED is the stage flag read by the login button; any value other than the two checked
     * strings makes the button do nothing. mPROGRESS_MSG must be set before each LoginTask runs
     * because onPreExecute shows it in the dialog.
     */
    private String mOTP_CODE = "", mAPI_CALLED = "send_otp", mPROGRESS_MSG = "",mMOBILENO = "",RESULT_STATUS="";
    /**
     * Shared across threads: callServer assigns the parsed reply, or null after any exception, in
     * the background, and onPostExecute reads it on the UI thread.
     */
    private org.json.JSONObject mJOBJECT_RESPONSE = null;
    private ProgressDialog mPROGRESS_DIALOG;
    private NetworkChecker mNET_CHECKER;
    /**
     * An empty string means the typed number passed the pattern check in onClick.
     */
    private String MOBILEVALIDATION = "",selectedoption="";
    /**
     * True from the first timer tick until onFinish runs; the SMS receiver ignores codes while it
     * is false.
     */
    private boolean COUNTER_STARTED = false;
    private LinearLayout dots_layout;
    private ImageView[] dots;
    private IntroPagerAdapter introPagerAdapter;
    private int dotsCount;
    private final String LOG_TAG=   this.getClass().getSimpleName();

    /**
     * Default shared preferences hold loginid, which prefills the field, and every token and value
     * written after a verified login.
     */
    private SharedPreferences pref;

    public Auth_Activity() {
    }

   static final int CREDENTIAL_PICKER_REQUEST = 349;  // Set to an unused request code
    /**
     * Elapsed-realtime of the last accepted click, used by the 500 ms debounce in onClick. The
     * resend branch zeroes it so that its own performClick is not dropped.
     */
    private long mLastClickTime = 0;

    /**
     * The window feature must be requested and the theme applied before super.onCreate and
     * setContentView. The rest wires the views, builds the indicator dots and opens the
     * phone-number hint picker, whose result arrives in onActivityResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_layout);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.auth_appbar);

        // App bar takes a quarter of the screen height
        float _hei = getResources().getDisplayMetrics().heightPixels / 4;
        // heightPixels / 4 is integer division done before the float conversion, so a 1920-pixel
        // display gives exactly 480 px for the app bar.
        CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appBarParams.height = (int) _hei;

        Bundle extras = getIntent().getExtras();
        // The selected option is only carried through: onBackPressed puts it back on the result
        // intent unchanged.
        if(extras.containsKey("selected_option"))
        {
            selectedoption=extras.getString("selected_option");
        }
        else {
            selectedoption="";
        }

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        mNET_CHECKER = new NetworkChecker(this);

        mAUTOOTP_LINEARLAYOUT = (LinearLayout) findViewById(R.id.autootp_linearlayout);

        mSUBMIT_OTP_LAYOUT = (LinearLayout) findViewById(R.id.submit_otp_layout);
        // At start only the mobile-number stage is visible; a successful add_login reply shows the
        // OTP views.
        mSUBMIT_OTP_LAYOUT.setVisibility(View.GONE);

        mMOBILENO_AUTOTEXT_LAYOUT = (TextInputLayout) findViewById(R.id.mobileno_autotext_layout);
        mINTRO_TEXT = (TextView) findViewById(R.id.intro_text);
        mMOBILENO_LABEL = (TextView) findViewById(R.id.mobileno_label);
        mOTP_LABEL = (TextView) findViewById(R.id.otp_label);
        mOTPLABEL_LINEARLAYOUT = (LinearLayout) findViewById(R.id.otplabel_linearlayout);
        mOTPLABEL_LINEARLAYOUT.setVisibility(View.GONE);
        mOTP_WAITLABEL = (TextView) findViewById(R.id.otpwait_label);
        mOTP_ERROR_LABEL = (TextView) findViewById(R.id.otperror_label);
        mOTP_WAITLABEL.setVisibility(View.GONE);
        mOTP_TEXTVIEW = (OTPTextView) findViewById(R.id.otp_textview);
        mOTP_TEXTVIEW.setVisibility(View.GONE);

        mLOGIN_FLOATBUTTON = (FloatingActionButton) findViewById(R.id.login_float_button);
        mLOGIN_FLOATBUTTON.setOnClickListener(this);

        mRESEND_OTP_BUTTON = (Button) findViewById(R.id.resendotp_button);
        mRESEND_OTP_BUTTON.setOnClickListener(this);

        mMANUAL_OTP_BUTTON = (Button) findViewById(R.id.manualotp_button);
        mMANUAL_OTP_BUTTON.setOnClickListener(this);
        mMANUAL_OTP_BUTTON.setVisibility(View.GONE);

        mCOUNTER_TEXT = (TextView) findViewById(R.id.counter_text);
        mOTP_PROGRESSBAR = (ProgressBar) findViewById(R.id.otp_progressbar);



        dots_layout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        introPagerAdapter = new IntroPagerAdapter(this,mSLIDE_IMAGES);
        ViewPager introPager = (ViewPager) findViewById(R.id.pager_introduction);
        introPager.setAdapter(introPagerAdapter);
        introPager.setCurrentItem(0);
        // The activity receives page changes so that it can swap the intro text and move the
        // selected dot.
        introPager.setOnPageChangeListener(this);

        dotsCount = introPagerAdapter.mImages.length;
        dots = new ImageView[dotsCount];

        // One unselected dot per slide. dots[0] is then marked selected to match
        // setCurrentItem(0).
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_indicator_unselected));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );

            // setMargins takes pixels, so the 16 is raw pixels on each side, not dp.
            params.setMargins(16, 0, 16, 0);

            dots_layout.addView(dots[i], params);
        }
        dots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_indicator_selected));

        // The stored loginid is only prefilled when it is exactly 10 characters, the length the
        // send-stage pattern requires.
        if (pref.getString("loginid", "").length() == 10) {
            mMOBILENO_AUTOTEXT_LAYOUT.getEditText().setText(pref.getString("loginid", ""));
        }

        mOTP_TEXTVIEW.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit to the OTP field clears an earlier error message.
                mOTP_ERROR_LABEL.setVisibility(View.GONE);
                mOTP_ERROR_LABEL.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Handles SMS Retriever results. On a successful read it fills the OTP field, ends the
        // wait and clicks the login button to verify.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Log.e("innn ", "receiverrrr");
                    // The filter also carries CONNECTIVITY_ACTION; those broadcasts fail this
                    // check and are ignored.
                    if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {

                            String _smsbody = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                            Log.e("coddddeee ", "sms received");
                            // Takes the first run of digits in the message. For example, "Your
                            // code is 482913" yields "482913", but a message whose first number is
                            // something other than the code yields that number.
                            Pattern p = Pattern.compile("\\d+");
                            Matcher m = p.matcher(_smsbody);
                            // Only the first number in the SMS is taken, and only while the timer runs
                            if (m.find() && COUNTER_STARTED) {
                                mOTP_CODE = m.group().trim();
                                mOTP_TEXTVIEW.setText(mOTP_CODE);

                                try {
                                    // CountDownTimer.cancel() does not call onFinish, so it is
                                    // called directly. That sets the verify stage and clears
                                    // COUNTER_STARTED, so a second SMS is ignored.
                                    mOTP_TIMER.cancel();
                                    mOTP_TIMER.onFinish();
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                                mAPI_CALLED = "verify_login_otp";
                                // The click goes through onClick, so the 500 ms debounce and the
                                // six-character check still apply. A code of another length shows
                                // the length error instead of reaching the server.
                                mLOGIN_FLOATBUTTON.performClick();

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A client for the Credentials API, used only to build the phone-number hint picker
        // intent.
        GoogleApiClient mCredentialsApiClient= new GoogleApiClient.Builder(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        // Asks only for phone numbers; email identifiers are switched off and a cancel button is
        // shown.
        HintRequest hintRequest = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder()
                        .setShowCancelButton(true)
                        .build())
                .setPhoneNumberIdentifierSupported(true)
                .setEmailAddressIdentifierSupported(false)
                .setAccountTypes(IdentityProviders.GOOGLE)
                .build();
        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(mCredentialsApiClient, hintRequest);
        try {
            // 349 is the same value as CREDENTIAL_PICKER_REQUEST, which onActivityResult checks. A
            // cancelled picker returns another result code and leaves the typed-number path.
            startIntentSenderForResult(intent.getIntentSender(),
                    349, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CREDENTIAL_PICKER_REQUEST) {
            if (resultCode == RESULT_OK) {

                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                // Strips the "+91" prefix, so "+919876543210" becomes "9876543210". The picked
                // number skips the pattern check in onClick; only an id containing '@' is
                // rejected.
                mMOBILENO = credential.getId().replaceAll("\\+91", "");
                if (mMOBILENO.contains("@")) {
                    Toast.makeText(this, getString(R.string.invalid_mobileno), Toast.LENGTH_SHORT).show();
                } else {
                    mPROGRESS_MSG = getString(R.string.sending_otp);
                    // This path sends at once using the picked number; the login button is not
                    // involved.
                    new LoginTask().execute(new String[]{"add_login"});
                }
            }
        }
    }


    @Override
    public void onClick(View v) {

        // Drops clicks that come within 500 ms of the last accepted one. For example, a click at
        // 1200 ms after one at 900 ms returns here and does not update mLastClickTime.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500){
            Log.i("fast press ","returning");
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {


            case R.id.login_float_button:

                    // Reset before every send, so a resend also waits 15 seconds.
                    mCOUNT_TIMER_MILLIS = 15000;

                    // Without a connection nothing changes; the stage and the fields stay as they
                    // were.
                    if (!mNET_CHECKER.isConnected()) {
                        Toast.makeText(this,"Please check your internet connectivity!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Log.d("mode is ", mAPI_CALLED);

                    if (mAPI_CALLED.equals("send_otp")) {

                        mOTP_TEXTVIEW.setText("");

                        // Accepts exactly ten digits starting with 6 to 9. For example,
                        // "9876543210" passes and "5876543210" fails.
                        Pattern ptrn = Pattern.compile("^[6-9][0-9]{9}$");
                        Matcher mobMatcher = ptrn.matcher(mMOBILENO_AUTOTEXT_LAYOUT.getEditText().getText().toString().trim());
                        if (!mobMatcher.find()) {
                            MOBILEVALIDATION = getString(R.string.invalid_mobileno);
                            mMOBILENO_AUTOTEXT_LAYOUT.setError(MOBILEVALIDATION);
                        } else {
                            MOBILEVALIDATION = "";
                        }

                        // mMOBILENO is updated even when the number is invalid, but the task only
                        // runs when MOBILEVALIDATION is empty.
                        mMOBILENO = mMOBILENO_AUTOTEXT_LAYOUT.getEditText().getText().toString().trim();
                        if (MOBILEVALIDATION.equals("")) {
                            hideKeyboard();
                            mPROGRESS_MSG = getString(R.string.sending_otp);
                            new LoginTask().execute(new String[]{"add_login"});

                        }
                    } else if (mAPI_CALLED.equals("verify_login_otp")) {

                        // Exactly six characters are required; anything else shows the length
                        // error and sends nothing.
                        if (mOTP_TEXTVIEW.getText().length() == 6) {
                            hideKeyboard();
                            mMOBILENO_AUTOTEXT_LAYOUT.setErrorEnabled(false);
                            mMOBILENO_AUTOTEXT_LAYOUT.setError(null);
                            mOTP_CODE = mOTP_TEXTVIEW.getText().toString();
                            mPROGRESS_MSG = getString(R.string.async_please_wait);
                            new LoginTask().execute(new String[]{"verify_login"});
                        } else {
                            mOTP_ERROR_LABEL.setVisibility(View.VISIBLE);
                            mOTP_ERROR_LABEL.setText(getString(R.string.invalid_otp_length_please_check_again));
                        }
                    }

                break;
            // Ends the automatic wait early through onFinish, which shows the login button, and
            // asks for the soft keyboard so the user can type the code.
            case R.id.manualotp_button:

                try {
                    mOTP_TIMER.cancel();
                    mOTP_TIMER.onFinish();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Ends any running wait, returns to the send stage and re-sends the stored number.
            // Zeroing mLastClickTime lets the performClick below pass the debounce that this click
            // has just armed.
            case R.id.resendotp_button:

                try {
                    mOTP_TIMER.cancel();
                    mOTP_TIMER.onFinish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mLastClickTime =0;
                mAPI_CALLED = "send_otp";
                mOTP_WAITLABEL.setVisibility(View.VISIBLE);
                // The send stage reads the number from the field, not from mMOBILENO, so the
                // stored number is written back first.
                mMOBILENO_AUTOTEXT_LAYOUT.getEditText().setText(mMOBILENO);
                mLOGIN_FLOATBUTTON.performClick();


                break;


        }
    }

    @Override
    public void onResume() {

        super.onResume();

        try {

            // The SEND_PERMISSION argument limits delivery to senders that hold it. If
            // registration throws, the receiver stays unregistered for this resume.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(br, intentFilter, SmsRetriever.SEND_PERMISSION, null);

        } catch (Exception se) {
            Log.e("crash", "error on receiver register");
            return;
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        try {

            // unregisterReceiver throws when the receiver is not registered, for example after
            // registration in onResume failed; the catch logs that case.
            if (br != null) {

                unregisterReceiver(br);

            }


        } catch (Exception e) {
            Log.e("exception caught", "fro bacast pause");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

        if (position == 0) {
            mINTRO_TEXT.setText(R.string.intro1);
        } else if (position == 1) {
            mINTRO_TEXT.setText(R.string.intro2);
        } else if (position == 2) {
            mINTRO_TEXT.setText(R.string.intro3);
        } else if (position == 3) {
            mINTRO_TEXT.setText(R.string.intro4);
        } else if (position == 4) {
            mINTRO_TEXT.setText(R.string.intro5);
        }
        // Every dot is reset first, so exactly one dot is selected after each page change.
        for (int i = 0; i < dotsCount; i++) {
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_indicator_unselected));
        }
        dots[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.circle_indicator_selected));

        if (position + 1 == dotsCount) {

            String _password = new String(Base64.decode(pref.getString("pwd", ""), Base64.DEFAULT));

            if (_password.length() > 0 && pref.getString("loginid", "").length() > 0) {

            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {

        Intent returnIntent = getIntent();
        returnIntent.putExtra("action", "login_cancelled");
        returnIntent.putExtra("selected_option",selectedoption);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    private void hideKeyboard() {
        // Acts only when an EditText has focus. The mobile field's window token is used because
        // every view here shares the activity window.
        if (this.getCurrentFocus() != null && this.getCurrentFocus() instanceof EditText) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mMOBILENO_AUTOTEXT_LAYOUT.getEditText().getWindowToken(), 0);
        }
    }

    /**
     * Ticks once per second. Each tick shows the seconds left and fills the progress bar; onFinish
     * switches the screen to the verify stage.
     */
    final class OtpCountDownTimer extends CountDownTimer {
        @SuppressLint("MissingPermission")
        OtpCountDownTimer(long millis) {
            super(millis, 1000);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onTick(long millisUntilFinished) {

            // toSeconds truncates, so 14300 ms shows "0:14".
            String hms = "0:" + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
            mCOUNTER_TEXT.setText(hms);
            int _tick = (int) (millisUntilFinished / 1000);
            // The whole seconds left, matching the bar max of mCOUNT_TIMER_MILLIS / 1000. For
            // 15000 ms the bar drains from about 14 down to 0.
            mOTP_PROGRESSBAR.setProgress(_tick);
            // Set on every tick; CountDownTimer delivers the first tick right after start(), so
            // the SMS receiver is armed almost at once.
            COUNTER_STARTED = true;
            mMANUAL_OTP_BUTTON.setVisibility(View.VISIBLE);

        }

        @SuppressLint("WrongConstant")
        @Override
        public void onFinish() {

            mAUTOOTP_LINEARLAYOUT.setVisibility(View.GONE);
            mOTP_WAITLABEL.setVisibility(View.GONE);
            mOTP_PROGRESSBAR.setProgress(0);
            mAPI_CALLED = "verify_login_otp";
            COUNTER_STARTED = false;
            mLOGIN_FLOATBUTTON.show();
            mRESEND_OTP_BUTTON.setVisibility(View.VISIBLE);
            mMANUAL_OTP_BUTTON.setVisibility(View.GONE);

        }
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        String r = "";
        try{
            r= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e){
            Log.i("u_id","unknown");
            r= "UNK";
        }

        return r;
    }

    /**
     * A raw AsyncTask. It takes a one-element String array naming the command, "add_login" or
     * "verify_login", and returns the status string that onPostExecute compares.
     */
    final class LoginTask extends AsyncTask {
        @Override
        protected void onProgressUpdate(Object[] params) {
            super.onProgressUpdate(params);
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // The cast works because execute is passed a String[], which becomes the varargs array
            // itself.
            return callServer((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute((String) result);

            // callServer reports the same status even when it throws, so the dialog is still
            // dismissed. A null mJOBJECT_RESPONSE then ends in the catch below.
            if(((String) result).equals("add_login_executed")) {

                try {
                    mPROGRESS_DIALOG.dismiss();
                    // getInt throws when "flag" is missing, and the catch below then skips the
                    // rest. Flag 1 means the OTP was sent, so the screen switches to the OTP stage
                    // and the timer starts.
                    if (mJOBJECT_RESPONSE.getInt("flag") == 1) {
                        mMOBILENO_LABEL.setVisibility(View.GONE);
                        mMOBILENO_AUTOTEXT_LAYOUT.setVisibility(View.GONE);
                        mOTP_TEXTVIEW.setVisibility(View.VISIBLE);

                        mOTPLABEL_LINEARLAYOUT.setVisibility(View.VISIBLE);
                        mOTP_LABEL.setText(mMOBILENO);

                        mSUBMIT_OTP_LAYOUT.setVisibility(View.VISIBLE);

                        mAUTOOTP_LINEARLAYOUT.setVisibility(View.VISIBLE);

                        // The int cast applies before the division: 15000 becomes 15000 / 1000 =
                        // 15.
                        mOTP_PROGRESSBAR.setMax((int) mCOUNT_TIMER_MILLIS / 1000);
                        mOTP_TIMER = new OtpCountDownTimer(mCOUNT_TIMER_MILLIS);
                        mOTP_TIMER.start();
                        mLOGIN_FLOATBUTTON.hide();
                        mRESEND_OTP_BUTTON.setVisibility(View.GONE);

                    } else {
                        Toast.makeText(Auth_Activity.this, mJOBJECT_RESPONSE.getString("status_msg"), Toast.LENGTH_SHORT).show();
                    }

                    // Starts the retriever whatever the flag was. A matching SMS is then delivered
                    // to br as SMS_RETRIEVED_ACTION.
                    Task<Void> task = SmsRetriever.getClient(Auth_Activity.this).startSmsRetriever();
                    task.addOnSuccessListener(new LoginSuccessListener(this));
                    task.addOnFailureListener(new LoginFailureListener(this));
                } catch (Exception _ex) {
                    Log.e("crash", "crash in server response on add login " + _ex.toString());
                    _ex.printStackTrace();
                }
            } else  if(((String) result).equals("verify_login_executed")){

                try {
                    mPROGRESS_DIALOG.dismiss();
                    // optInt defaults to 0, so a reply without a flag falls to the last branch.
                    if (mJOBJECT_RESPONSE.optInt("flag", 0) == 1) {

                        Intent returnIntent = getIntent();
                        returnIntent.putExtra("action", "login_done");
                        // The result code is the flag, 1, which equals RESULT_FIRST_USER, so the
                        // caller sees neither RESULT_OK nor RESULT_CANCELED.
                        setResult(mJOBJECT_RESPONSE.optInt("flag", 0), returnIntent);
                        finish();

                    } else if (mJOBJECT_RESPONSE.optInt("flag", 0) == 2) {
                        // Flag 2 hides the resend button and shows the server's message under the
                        // OTP field.
                        mRESEND_OTP_BUTTON.setVisibility(View.GONE);
                        mOTP_ERROR_LABEL.setVisibility(View.VISIBLE);
                        mOTP_ERROR_LABEL.setText(mJOBJECT_RESPONSE.optString("status_msg", ""));
                    } else {
                        // For any other flag the server's message is shown, and the resend button
                        // keeps whatever visibility it already had.
                        mMOBILENO_AUTOTEXT_LAYOUT.setErrorEnabled(true);
                        mOTP_ERROR_LABEL.setVisibility(View.VISIBLE);
                        mOTP_ERROR_LABEL.setText(mJOBJECT_RESPONSE.optString("status_msg", ""));
                    }
                }catch (Exception ex){
                    Log.e("crash", "crash in server response on add login " + ex.toString());
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the background work starts; both onPostExecute
            // branches dismiss it.
            mPROGRESS_DIALOG = ProgressDialog.show(Auth_Activity.this, "", mPROGRESS_MSG);
        }

        private String callServer(String... params) {
            Log.d("param is",params.toString());
            // Registers the number with the server, which is expected to send the OTP. The number
            // goes in as both loginid and mobile.
            if (params[0].equals("add_login")) {
                try {
                    org.json.JSONObject request = new org.json.JSONObject();

                    request.put("username","");
                    request.put("loginid",mMOBILENO);
                    request.put("mobile",mMOBILENO);
                    request.put("device_type",getAndroidId());

                    String fcmToken = "";
                    try{
                        // If the token lookup throws, an empty string is sent as gcm_token.
                        fcmToken = FirebaseInstanceId.getInstance().getToken();
                    }catch (Exception e) {
                        Log.d(LOG_TAG,"Error in fetching GCM token due to " + e);
                    }
                    request.put("gcm_token",fcmToken);
                    request.put("platform","ANDROID");
                    try{
                        PackageInfo pinfo;
                        pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
                        // The version name is sent as a number: "2.5" becomes 2.5. A name that
                        // does not parse throws inside the empty catch, so app_version is left
                        // out.
                        request.put("app_version",Double.parseDouble(pinfo.versionName));
                    }catch(Exception e){
                    }

                    final ApiClient rapiClient = ApiClient.getInstance(Auth_Activity.this);
                    mJOBJECT_RESPONSE = rapiClient.requestJson("Account/AddLogin", request.toString());

                    RESULT_STATUS = "add_login_executed";

                } catch (Exception ex) {
                    // Any failure, whether building the request or in the request itself, nulls
                    // the response but reports the same status, so onPostExecute still runs its
                    // add_login branch.
                    mJOBJECT_RESPONSE = null;
                    RESULT_STATUS = "add_login_executed";
                }
            } else if(params[0].equals("verify_login")){

                try {

                    org.json.JSONObject request = new org.json.JSONObject();

                    request.put("mobile",mMOBILENO);
                    request.put("otp_code",mOTP_CODE);

                    final ApiClient rapiClient = ApiClient.getInstance(Auth_Activity.this);
                    mJOBJECT_RESPONSE = rapiClient.requestJson("Account/VerifyLogin", request.toString());

                    // Only flag 1 stores anything. A missing flag throws here, reaching the outer
                    // catch, which nulls the response.
                    if(mJOBJECT_RESPONSE.getInt("flag")==1) {
                        org.json.JSONObject _data = mJOBJECT_RESPONSE.getJSONObject("data");
                        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(Auth_Activity.this);
                        // The mobile number is the keystore alias, so one key pair exists per
                        // number and a repeat login reuses it.
                        String alias = mMOBILENO;
                        try {
                            // Create new key if needed
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                if (!keyStoreCipher.keyStore.containsAlias(alias)) {
                                    // API 23 and above use KeyGenParameterSpec with PKCS#1
                                    // padding. API 18 to 22 use KeyPairGeneratorSpec with a
                                    // self-signed certificate.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                                        keyGenerator.initialize(
                                                new KeyGenParameterSpec.Builder(alias,
                                                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                                        .setDigests(KeyProperties.DIGEST_SHA256,
                                                                KeyProperties.DIGEST_SHA512)
                                                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                                        .build());
                                        keyGenerator.generateKeyPair();
                                    } else {
                                        Calendar start = Calendar.getInstance();
                                        Calendar end = Calendar.getInstance();
                                        // The certificate is valid from now until one year from
                                        // now.
                                        end.add(Calendar.YEAR, 1);
                                        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(keyStoreCipher.context)
                                                .setAlias(alias)
                                                .setSubject(new X500Principal("CN=Sample Name, O=Example Authority"))
                                                .setSerialNumber(BigInteger.ONE)
                                                .setStartDate(start.getTime())
                                                .setEndDate(end.getTime())
                                                .build();
                                        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                                        kpGenerator.initialize(spec);
                                        kpGenerator.generateKeyPair();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A generation failure is only logged, and storage continues with the
                            // encrypt calls below.
                            Log.e("KeyStore", Log.getStackTraceString(e));
                        }

                        // Reloads the keystore aliases after a new key may have been added.
                        keyStoreCipher.loadAliases();

                        SharedPreferences.Editor edit = pref.edit();
                        // key_name records which alias encrypted the stored values.
                        edit.putString("key_name",mMOBILENO);

                        edit.putString("USER_PASS","");

                        // The server's verify_code and access_token are stored only after
                        // encryption with the alias key.
                        edit.putString("r_token",KeyStoreCipher.encryptWithAlias(mMOBILENO, _data.optString("verify_code","")));

                        edit.putString("loginid", mMOBILENO);
                        edit.putString("username", _data.optString("username",""));
                        edit.putString("user_type", _data.optString("user_type",""));

                        if (_data.has("agent_status")) {
                            edit.putString("agent_status",_data.optString("agent_status","") );
                        }

                        edit.putString("a_token", KeyStoreCipher.encryptWithAlias(mMOBILENO, _data.optString("access_token", "")));

                        // The check and amazon values arrive in base64 and are decoded before
                        // encryption. key1, key2 and the affiliate keyword are stored as received.
                        // A malformed value throws, the outer catch then skips commit() and
                        // clears the response, so onPostExecute does not see flag 1.
                        edit.putString("check1", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("check1", ""), Base64.DEFAULT))));
                        edit.putString("check2", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("check2", ""), Base64.DEFAULT))));
                        edit.putString("check3", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("check3", ""), Base64.DEFAULT))));
                        edit.putString("check4", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("check4", ""), Base64.DEFAULT))));
                        edit.putString("check5", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("check5", ""), Base64.DEFAULT))));
                        edit.putString("check6", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("check6", ""), Base64.DEFAULT))));
                        edit.putString("check7", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("check7", ""), Base64.DEFAULT))));
                        edit.putString("check8", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("check8", ""), Base64.DEFAULT))));
                        edit.putString("key1", _data.optString("key1",""));
                        edit.putString("key2", _data.optString("key2",""));

                        edit.putString("amazon_access_key_id", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("amazon_access_key_id", ""), Base64.DEFAULT))));
                        edit.putString("amazon_secret_key", KeyStoreCipher.encryptWithAlias(mMOBILENO, new String(Base64.decode(_data.optString("amazon_secret_key", ""), Base64.DEFAULT))));
                        edit.putString("amazon_affiliate_keyword", _data.optString("amazon_affiliate_keyword", ""));

                        // is_in marks the device as logged in. commit() writes synchronously,
                        // which is acceptable on this background thread, and the write completes
                        // before the status is returned.
                        edit.putBoolean("is_in",true);
                        edit.commit();

                        try {
                            org.json.JSONObject loginRequest = new org.json.JSONObject();
                            PackageInfo pinfo;
                            // The version name is parsed to a double. String.valueOf then gives
                            // the topic name, so "3" subscribes to "3.0" and "2.5" to "2.5".
                            Double _verrr = 0.0;
                            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            _verrr = Double.parseDouble(pinfo.versionName);

                            FirebaseMessaging.getInstance().subscribeToTopic( String.valueOf(_verrr)).addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {
                                    Log.i("topic","success");
                                }
                            });

                            try {

                                // "fgrxewq" carries the mobile number.
                                loginRequest.put("fgrxewq", mMOBILENO);
                                loginRequest.put("ver", "android");
                                loginRequest.put("device_type", getAndroidId());
                                loginRequest.put("language", pref.getString("pref_lang", "en"));
                                loginRequest.put("platform", "ANDROID");
                                loginRequest.put("app_version", _verrr);
                                // When no sync has run yet, these fixed dates are sent as the last
                                // sync times.
                                loginRequest.put("service_sync_date", pref.getString("service_sync_date", "2017-12-14 12:01:15"));
                                loginRequest.put("update_sync_date", pref.getString("update_sync_date", "2017-12-14 12:01:15"));



                            } catch (Exception _ex) {
                                // This catch covers only the puts. The service still starts with
                                // whatever fields were added before a failure.
                                Log.e("error", "cannot get version name");
                            }

                            // Hands the UpdateInfo request to Download_Service as an ACTION_SYNC
                            // intent carrying the method name and the JSON body.
                            Intent _versionSync = new Intent(Intent.ACTION_SYNC, null, Auth_Activity.this, Download_Service.class);
                            _versionSync.putExtra("method_name", "Data/UpdateInfo");
                            _versionSync.putExtra("request_values", loginRequest.toString());
                            startService(_versionSync);
                        }catch (Exception e){
                            Log.e("crash","service call "+e.toString());
                            e.printStackTrace();
                        }
                    }

                    // Reached for any flag, so onPostExecute decides what the reply means.
                    RESULT_STATUS = "verify_login_executed";

                } catch (Exception _ex) {
                    mJOBJECT_RESPONSE = null;
                    RESULT_STATUS = "verify_login_executed";
                }
            }
            // For a command other than the two names, the previous status is returned (empty at
            // first), and onPostExecute then matches neither branch.
            return RESULT_STATUS;
        }
    }
    /**
     * Builds one page per image from the intro_item layout. Each page's view is also the key
     * object the ViewPager uses to match pages.
     */
    final class IntroPagerAdapter extends PagerAdapter {
        private final Context mContext;
        final int[] mImages;

        IntroPagerAdapter(Context context, int[] images) {
            mContext = context;
            mImages = images;
        }


        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View itemView = inflater.inflate(R.layout.intro_item, container, false);


            // Positions 0 to 4 get fixed colours; any other position keeps 0, which is
            // transparent.
            int background = 0;
            if (position == 0) {
                background = ContextCompat.getColor(mContext, R.color.light_green_600);
            } else if (position == 1) {
                background = ContextCompat.getColor(mContext, R.color.indigo_600);
            } else if (position == 2) {
                background = ContextCompat.getColor(mContext, R.color.orange_400);
            } else if (position == 3) {
                background = ContextCompat.getColor(mContext, R.color.blue_grey_600);
            } else if (position == 4) {
                background = ContextCompat.getColor(mContext, R.color.red_400);
            }

            itemView.setBackgroundColor(background);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.img_pager_item);
            imageView.setImageResource(mImages[position]);

            // The view must be added to the container here, because the ViewPager only tracks the
            // object that is returned.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for this position.
            container.removeView((LinearLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }
}
