/*
 * Lets a user pick a payment method for a purchase described by the launching intent's extras
 * (category, operator, amount and others), checks the entered card, bank or UPI details, and pays
 * through one of several gateway routes. A pay click runs PaymentTask with "get_orderid", which
 * creates an order on the app server. The reply's route string picks one of four ways to pay: the
 * PayU custom browser, a UPI app intent, a UPI collect request polled by checkUpiStatus, or a
 * card-payment SDK. The routes report back by running PaymentTask with "transaction_main", whose
 * reply opens SummaryActivity, and that activity's result decides whether this one finishes. Saved
 * cards, banks and UPI IDs are listed by CardAdapter from the shared BrideroAnalytics.sentItems
 * list and managed by CardTask, while updateAmounts writes the fee-inclusive total into the pay
 * button text that get_orderid later parses back into the amount it sends.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.payu.custombrowser.CustomBrowser;
import com.payu.custombrowser.PayUCustomBrowserCallback;
import com.payu.custombrowser.bean.CustomBrowserConfig;

import in.dortarix.ec.sdk.api.APICallback;
import in.dortarix.ec.sdk.api.Environment;
import in.dortarix.ec.sdk.api.core.CardPayment;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fields double as the messages between steps. The background threads of CardTask, PaymentTask,
 * fetchCardIssuer and saveCardEntry read the form views and write fields such as paymentMode,
 * txnResponse, settingsJson and lastOperation. The matching onPostExecute, or a later click, reads
 * them back. A caller sets progressMessage and nextAction before starting a PaymentTask, because
 * its onPreExecute shows progressMessage in a new dialog and nextAction is what gets executed.
 */
public class PaymentsActivity extends AppCompatActivity implements View.OnClickListener {
    public static int[] sessionIndexes;
    private TextView upiTab;
    private TextView timerText;
    TextView balanceText;
    TextInputLayout cardNoLayout;
    TextInputLayout expiryLayout;
    TextInputLayout cvvLayout;
    TextInputLayout upiIdLayout;
    LinearLayout savedCardLayout;
    LinearLayout cardFormLayout;
    LinearLayout netBankingLayout;
    LinearLayout upiFormLayout;
    private String loginId;
    /**
     * Tab text colours captured from savedCardTab before any tab is recoloured. Each tab click
     * paints its own tab with accentColor and restores these colours on the other three.
     */
    private ColorStateList defaultTextColors;
    private RecyclerView savedCardsList;
    private Button termsButton;
    private View upiPendingView;
    private RadioButton upiAppRadio;
    RadioButton upiIdRadio;
    private RadioGroup upiRadioGroup;
    RadioGroup netBankingRadioGroup;
    /**
     * Countdown for a pending UPI collect request. It is created and started in the collect branch
     * of PaymentTask.onPostExecute and cancelled by onBackPressed.
     */
    private PaymentTimer paymentTimer;
    /**
     * Order request sent to Txn/CreateTxn, rebuilt from scratch by each get_orderid run.
     */
    private JSONObject walletOrderJson;
    SwipeRefreshLayout refreshLayout;
    private Call balanceCall;
    private CardView walletCard;
    private CardView gatewayCard;
    private BottomSheetBehavior bottomSheetBehavior;
    private BottomSheetDialog messageSheet;
    private View bottomSheetView;
    CheckBox walletCheckBox;
    CheckBox saveCardCheckBox;
    /**
     * Wraps BrideroAnalytics.sentItems by reference, not a copy. Entries added by saveCardEntry,
     * or removed through the item menu, change that shared list and appear after
     * notifyDataSetChanged. It is rebuilt after each saved-card fetch.
     */
    private CardAdapter cardAdapter = new CardAdapter(BrideroAnalytics.sentItems);
    private Bundle paymentExtras;
    SharedPreferences prefs;
    private NetworkChecker networkHelper;
    /**
     * Reply of the latest card issuer lookup, written on fetchCardIssuer's background thread; its
     * cardCategory becomes paymentMode.
     */
    JSONObject settingsJson;
    Spinner bankSpinner;
    private LinearLayout chargesLayout;
    private NestedScrollView payScroll;
    Button payButton;
    private FirebaseAnalytics analytics;
    private ProgressDialog progressDialog;
    private TextView provisionalChargesText;
    private TextView pgChargesText;
    private TextView savedCardTab;
    private TextView cardTab;
    private TextView netBankingTab;
    /**
     * Formats charges without trailing zeros and with up to two decimals: 1520.0 becomes "1520"
     * and 99.5 becomes "99.5". updateAmounts writes the total into the pay button with this
     * format.
     */
    private final DecimalFormat chargeFormat = new DecimalFormat("###.##");
    private final String blankText = "";
    /**
     * Fixed two-decimal format used for the wallet balance preview and for the order amount: 1520
     * becomes "1520.00" and 0.5 becomes "0.50".
     */
    final DecimalFormat paymentFormat = new DecimalFormat("#####0.00");
    /**
     * Result code handed to setResult whenever the activity finishes. It starts at 10 and is set
     * to 4 when a favourites, points or transaction request throws.
     */
    int resultCode = 10;
    /**
     * Holds the expiry field's length just before each edit. The expiry watcher uses it to tell
     * typing a second digit (previous length 1) from deleting the slash (previous length 3).
     */
    int retryCount = 0;
    /**
     * Set by setCardType for the DINR code. When true, a non-Maestro number of 14 or 15 digits
     * passes the length check instead of needing exactly 16.
     */
    boolean allowShortCardNo = false;
    /**
     * Extra charge worked out by updateAmounts from category and paymentMode. It is added to the
     * amount on the pay button, checked against the wallet balance, and sent with order and
     * transaction requests.
     */
    private double additionalCharges = 0;
    /**
     * Second charge that updateAmounts takes from FeeCalculator for Bill Payments. It stays zero
     * for other categories and is sent as pg_amount with the order.
     */
    private double pgAmount = 0;
    /**
     * Action name handed to PaymentTask.execute, such as get_orderid or transaction_main. onCreate
     * and the refresh listener also set it to get_balance before refreshBalance.
     */
    String nextAction = "";
    /**
     * Per-attempt validation messages, reset at the start of each pay click. A payment starts only
     * when all three are empty after the mode's checks.
     */
    private String cardError = "";
    private String expiryError = "";
    private String cvvError = "";
    /**
     * Text shown by the next PaymentTask's progress dialog; it is set before each execute.
     */
    String progressMessage = "";
    /**
     * Completion marker shared by CardTask, PaymentTask and the favourites task. Each
     * doInBackground writes its "_executed" string here and the post step branches on it, so the
     * post step sees whichever marker was written last.
     */
    String lastOperation = "";
    /**
     * Gateway command and the "|"-joined text whose SHA-512 hex, made by digestHex, is sent as the
     * hash. Both are overwritten before each gateway request.
     */
    String payuCommand = "";
    String payuHashInput = "";
    /**
     * payuVar1, payuKey and payuVar2 come from prefs entries decrypted with the login id in
     * onCreate. The key goes first and payuVar2 last in every hash input built here.
     */
    private String payuVar1 = "";
    String payuKey = "";
    String payuVar2 = "";
    /**
     * Brand or bank code, "None" until chosen. setCardType stores brand codes and NB validation
     * stores bank codes for the five named banks. The NB gateway path falls back to bankIds when
     * it is still "None".
     */
    String cardType = "None";
    private String userName = "";
    private String userEmail = "";
    private String customerId = "";
    /**
     * Purchase category from the extras. It chooses the fee rule in updateAmounts, which stored
     * credentials are decrypted, and whether the UPI timer's expiry reports a cancelled
     * transaction.
     */
    String category = "";
    private String subcategory = "";
    private String operator = "";
    private String amountText = "";
    /**
     * Payment outcome sent as payment_status. It stays "NULL" until a route sets Captured, Failed,
     * Cancelled or Pending.
     */
    String txnStatus = "NULL";
    /**
     * Chosen method code: CC, DC or CC/DC for card entry, SC for a saved entry, NB, UPI, or W for
     * wallet. The pay-button validation and the gateway branches switch on it, and fetchCardIssuer
     * may replace it with the card category from its lookup.
     */
    String paymentMode = "CC";
    /**
     * Gateway or UPI reference sent as payment_id with the transaction report.
     */
    String paymentId = "NULL";
    String extraId = "NULL";
    private String appVersionName = "";
    String remarks = "";
    /**
     * JSON reply of the last ApiClient call. get_orderid sets it to null when building or sending
     * the order throws, and its post step then shows a network error.
     */
    JSONObject txnResponse = null;
    /**
     * Name and transaction id for the favourites request. txnId is also set from the txn_id in the
     * order reply and sent as the transaction and partner reference.
     */
    String favouriteName = "";
    String txnId = "";
    private final String emptyValue = "";
    /**
     * Month and year split from the MM/YY field during card validation.
     */
    private String expiryMonth = "";
    private String expiryYear = "";
    private String nullMarker = "null";
    private String offerType = "NULL";
    private String offerValue = "0";
    private String preferredMode = "";
    private double offerAmount = 0;
    /**
     * Token of the chosen saved entry; SC validation refuses to pay while it is empty.
     */
    String cardToken = "";
    /**
     * Issuer code detected after the first three digits. saveCardEntry and the save_user_card task
     * send it as the card mode whenever paymentMode is not CC.
     */
    String savedCardMode = "";
    private final String reservedText = "";
    /**
     * Amount sent with the order. get_orderid parses it from the pay button text and formats it
     * with paymentFormat; it stays "0" until the first order attempt.
     */
    private String payAmount = "0";
    /**
     * Gateway id sent with order and transaction requests. The PayU route replaces the default
     * before its transaction report.
     */
    private String gatewayId = "0000000001";
    /**
     * Wallet balance as text, refreshed from prefs and by refreshBalance, and parsed with
     * Double.parseDouble wherever it is compared.
     */
    String walletBalance = "0";
    private final String reservedCode = "";
    private final String reservedName = "";
    private final String reservedValue = "";
    private final String reservedTag = "";
    private final String reservedNote = "";
    private int accentColor = 0;
    private JSONObject txnData = null;
    /**
     * True from the start of a UPI collect request until a final status arrives, the timer expires
     * or back is pressed. A polled final status starts the transaction report only while it is
     * true, and it makes back press report a failed payment instead of leaving.
     */
    private boolean upiAwaitingPayment = false;
    /**
     * Time of the last accepted click, read by the one-second guard in onClick.
     */
    private long lastClickTime = 0;
    /**
     * Mode of the saved entry last tapped in the list. It is sent as temp_payment_through and
     * restored into paymentMode on the SC gateway path.
     */
    String tempPaymentMode = "";
    /**
     * Spinner labels and gateway bank codes, kept index-aligned. The NB gateway path takes bankIds
     * at the spinner's selected position, so both lists must have the same length and order.
     */
    List<String> bankNames = new ArrayList<>();
    List<String> bankIds = new ArrayList<>();
    /**
     * Wallet toggle. When checked, the amount plus additionalCharges is compared with
     * walletBalance. For example, amount 100, charges 10 and balance 250 sets mode W and previews
     * 140.00, while a balance of 90 shows the warning and disables Pay.
     */
    private final CompoundButton.OnCheckedChangeListener walletCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Local view for the low-balance warning. It shadows the balanceText field, which is
            // reached through PaymentsActivity.this below.
            final TextView balanceText = (TextView) findViewById(R.id.wallet_message);
            if (isChecked) {
                double amount = Double.parseDouble(amountText) + additionalCharges;
                if (Double.parseDouble(walletBalance) < amount) {
                    balanceText.setVisibility(View.VISIBLE);
                    payButton.setEnabled(false);
                } else {
                    balanceText.setVisibility(View.GONE);
                    // Re-reads the stored balance, which refreshBalance keeps current, before
                    // working out the preview.
                    walletBalance = prefs.getString("main_balance", "0");
                    paymentMode = "W";
                    double balanceAfter = Double.parseDouble(walletBalance) - amount;
                    // Mode is set to W before updateAmounts so the Bill Payments fee is computed
                    // for a wallet payment.
                    updateAmounts();
                    PaymentsActivity.this.balanceText.setText(String.valueOf(paymentFormat.format(balanceAfter)));
                }
            } else {
                // Unchecking re-enables Pay, switches to SC and shows the full balance again.
                payButton.setEnabled(true);
                balanceText.setVisibility(View.GONE);
                paymentMode = "SC";
                PaymentsActivity.this.balanceText.setText(walletBalance);
            }
        }
    };

    //*** Overall Methods ***//

    //***This method is for initiating the activity***//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Theme and accent are applied before super.onCreate and setContentView, so the views
        // inflated below take them.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
        // Language from pref_lang, default "en", is applied to the resources before the layout is
        // inflated, so the layout's strings come out in that language.
        Locale locale = new Locale(prefs.getString("pref_lang", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setContentView(R.layout.payment_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.paymentmethod_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        analytics = FirebaseAnalytics.getInstance(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.payment_swipelayout);
        walletCard = (CardView) findViewById(R.id.wallet_cardview);
        gatewayCard = (CardView) findViewById(R.id.pg_cardview);
        bottomSheetView = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        try {
            // USR accounts get the wallet card hidden. Other accounts see it, and they see the
            // gateway card only when the stored preferences JSON has pg_enabled set to true.
            if (prefs.getString("user_type", "USR").equalsIgnoreCase("USR")) {
                walletCard.setVisibility(View.GONE);
            } else {
                walletCard.setVisibility(View.VISIBLE);
                // If the preferences entry is missing, its default text is not valid JSON, so the
                // parse throws and the catch leaves the gateway card as inflated.
                if (new JSONObject(prefs.getString("preferences", "nopee")).optBoolean("pg_enabled", false)) {
                    gatewayCard.setVisibility(View.VISIBLE);
                } else {
                    gatewayCard.setVisibility(View.GONE);
                }
            }
        } catch (JSONException excep) {
            excep.printStackTrace();
        }
        // The four tabs text1 to text4 select saved entries, card entry, net banking and UPI;
        // onClick switches on their ids.
        savedCardTab = (TextView) findViewById(R.id.text1);
        savedCardTab.setOnClickListener(this);
        cardTab = (TextView) findViewById(R.id.text2);
        cardTab.setOnClickListener(this);
        netBankingTab = (TextView) findViewById(R.id.text3);
        netBankingTab.setOnClickListener(this);
        upiTab = (TextView) findViewById(R.id.text4);
        upiTab.setOnClickListener(this);
        balanceText = (TextView) findViewById(R.id.balance_text);
        bankSpinner = (Spinner) findViewById(R.id.bank_spinner);
        payScroll = (NestedScrollView) findViewById(R.id.fullpayment_layout);
        chargesLayout = (LinearLayout) findViewById(R.id.charges_linearlayout);
        chargesLayout.setVisibility(View.GONE);
        provisionalChargesText = (TextView) findViewById(R.id.provisionalcharges_text);
        pgChargesText = (TextView) findViewById(R.id.pgcharges_text);
        cardNoLayout = (TextInputLayout) findViewById(R.id.cardno_autotext_layout);
        cardNoLayout.setLongClickable(false);
        expiryLayout = (TextInputLayout) findViewById(R.id.expiry_autotext_layout);
        cvvLayout = (TextInputLayout) findViewById(R.id.cvvno_autotext_layout);
        netBankingRadioGroup = (RadioGroup) findViewById(R.id.nb_radiogroup);
        payButton = (Button) findViewById(R.id.pay_button);
        payButton.setOnClickListener(this);
        termsButton = (Button) findViewById(R.id.terms_button);
        termsButton.setOnClickListener(this);
        TypedValue typedValue = new TypedValue();
        // accentColor stays 0 if the theme lacks colorAccent.
        if (getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            accentColor = typedValue.data;
        }
        defaultTextColors = savedCardTab.getTextColors();
        walletCheckBox = (CheckBox) findViewById(R.id.wallet_checkbox);
        // Disabled until a balance response arrives; refreshBalance's onResponse enables it.
        walletCheckBox.setEnabled(false);
        walletCheckBox.setOnCheckedChangeListener(walletCheckListener);
        saveCardCheckBox = (CheckBox) findViewById(R.id.savecard_checkbox);
        savedCardLayout = (LinearLayout) findViewById(R.id.sc_card);
        // All four method sections start hidden; selectPreferredPayment or a tab click opens one.
        savedCardLayout.setVisibility(View.GONE);
        cardFormLayout = (LinearLayout) findViewById(R.id.ccdc_card);
        cardFormLayout.setVisibility(View.GONE);
        netBankingLayout = (LinearLayout) findViewById(R.id.nb_card);
        netBankingLayout.setVisibility(View.GONE);
        upiFormLayout = (LinearLayout) findViewById(R.id.upi_card);
        upiFormLayout.setVisibility(View.GONE);
        upiRadioGroup = (RadioGroup) findViewById(R.id.upi_radiogroup);
        upiAppRadio = (RadioButton) findViewById(R.id.upi1_radiobutton);
        upiIdRadio = (RadioButton) findViewById(R.id.upi2_radiobutton);
        upiIdLayout = (TextInputLayout) findViewById(R.id.upi_autotext_layout);
        upiIdLayout.setVisibility(View.GONE);
        upiRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (upiAppRadio.isChecked()) {
                    upiIdLayout.setVisibility(View.GONE);
                    saveCardCheckBox.setVisibility(View.GONE);
                    Uri uri = Uri.parse("upi://pay");
                    Intent upiIntent = new Intent(Intent.ACTION_VIEW);
                    upiIntent.setData(uri);
                    boolean upiAppAvailable = upiIntent.resolveActivityInfo(getPackageManager(), 0) != null;
                    if (!upiAppAvailable) {
                        showMessageSheet(getString(R.string.error_noupi));
                        upiIdRadio.setChecked(true);
                        saveCardCheckBox.setVisibility(View.VISIBLE);
                    }
                } else if (upiIdRadio.isChecked()) {
                    upiIdLayout.setVisibility(View.VISIBLE);
                    saveCardCheckBox.setVisibility(View.VISIBLE);
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        savedCardsList = (RecyclerView) findViewById(R.id.managecards_recyclerview);
        savedCardsList.setLayoutManager(layoutManager);
        savedCardsList.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(savedCardsList.getContext(), layoutManager.getOrientation());
        savedCardsList.addItemDecoration(itemDecoration);
        try {
            networkHelper = new NetworkChecker(this);
            loginId = prefs.getString("loginid", "");
            userName = prefs.getString("username", "");
            userEmail = prefs.getString("email", "");
            walletBalance = prefs.getString("main_balance", "0");
            balanceText.setText(walletBalance);
            preferredMode = prefs.getString("pref_paymentmode", "");
            payScroll = (NestedScrollView) findViewById(R.id.fullpayment_layout);
            try {
                appVersionName = getPackageManager().getPackageInfo(getPackageName(), 1).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("error", "cannot get version name");
            }
            // Extras describe the purchase. A missing category makes the equals calls below throw,
            // and the inner catch skips the rest of this block, including the title and credential
            // setup. The listeners after it are still attached.
            paymentExtras = getIntent().getExtras();
            try {
                category = paymentExtras.getString("category");
                subcategory = paymentExtras.getString("subcategory");
                operator = paymentExtras.getString("operator");
                amountText = paymentExtras.getString("amount");
                offerType = paymentExtras.getString("offer_type");
                offerValue = paymentExtras.getString("offer_val");
                // getDouble gives 0.0 when offer_amount is absent.
                offerAmount = paymentExtras.getDouble("offer_amount");
                // Initial label; updateAmounts rewrites it with fees once a method is selected.
                payButton.setText("Make Payment ₹ " + amountText);
                provisionalChargesText.setText("0");
                pgChargesText.setText("0");
                // A wallet top-up hides the wallet card, so the wallet cannot pay for its own
                // top-up.
                if (paymentExtras.containsKey("wallet_topup")) {
                    walletCard.setVisibility(View.GONE);
                }
                if (paymentExtras.getString("category").equals("Recharge") || paymentExtras.getString("category").equals("Bill Payments")) {
                    if (paymentExtras.getBoolean("is_bbps", false)) {
                        ImageView bbpsImage = (ImageView) findViewById(R.id.bbps_imageview);
                        bbpsImage.setVisibility(View.VISIBLE);
                    }
                } else if (paymentExtras.getString("category").equals("TicketBooking")) {

                } else if (paymentExtras.getString("category").equals("scannpay")) {
                    if (paymentMode.equals("W")) {
                        txnStatus = "W";
                        new PaymentTask().execute("scannpay_main");
                    }
                } else {
                    Log.e("error", "no values passed from fragment ");
                }
                ab.setTitle(category);
                ab.setSubtitle("Pay ₹" + amountText + " for " + operator);
                try {
                    String alias = prefs.getString("loginid", "");
                    new KeyStoreCipher(this);
                    // Recharge purchases use the credentials stored under check1 and check2, and
                    // every other category those under check4 and check5; check3 is shared. A
                    // decryption failure is logged and leaves the fields as they were.
                    if (paymentExtras.getString("category").equals("Recharge")) {
                        payuKey = KeyStoreCipher.decryptWithAlias(alias, prefs.getString("check1", ""));
                        payuVar2 = KeyStoreCipher.decryptWithAlias(alias, prefs.getString("check2", ""));
                    } else {
                        payuKey = KeyStoreCipher.decryptWithAlias(alias, prefs.getString("check4", ""));
                        payuVar2 = KeyStoreCipher.decryptWithAlias(alias, prefs.getString("check5", ""));
                    }
                    payuVar1 = KeyStoreCipher.decryptWithAlias(alias, prefs.getString("check3", ""));
                    customerId = prefs.getString("customer_id", "");
                } catch (Exception e) {
                    Log.e("fatal", "error in paymentactivity checksum");
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e("crash", "error in bundle receive");
                e.printStackTrace();
            }
            final com.payu.india.Payu.PayuUtils payuUtils = new com.payu.india.Payu.PayuUtils();
            cardNoLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // s is the text before the edit. An edit at position 0 resets the form for a
                    // new number: expiry and CVV are shown and cleared, the brand is set to VISA,
                    // and the length is capped at 19, which fits 16 digits plus three dashes.
                    if (start == 0) {
                        expiryLayout.setVisibility(View.VISIBLE);
                        cvvLayout.setVisibility(View.VISIBLE);
                        expiryLayout.setHint("Expiry Month/Year (MM/YY)");
                        cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.creditcards, 0);
                        cvvLayout.getEditText().setText("");
                        expiryLayout.getEditText().setText("");
                        cardNoLayout.requestFocus();
                        cardType = "VISA";
                        cardNoLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
                    } else if (start == 3) {
                        savedCardMode = s.toString().equals("622") ? "SMAE" : payuUtils.getIssuer(s.toString());
                        setCardType(savedCardMode);
                    } else if (start == 7) {
                        fetchCardIssuer(s.toString().replace("-", ""));
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Normalizes dashes. The first loop removes any dash that is not at index 4,
                    // 9, 14 and so on, or that ends the text. The second loop inserts one before
                    // each digit or X found at those indexes, so "12345678" becomes "1234-5678".
                    // Edits to s re-enter this watcher, which then finds the text already
                    // formatted.
                    cardNoLayout.setError(null);
                    for (int i = 0; i < s.length(); ) {
                        if (s.charAt(i) == '-' && ((i + 1) % 5 != 0 || i + 1 == s.length())) {
                            s.delete(i, i + 1);
                        } else {
                            i++;
                        }
                    }
                    for (int j = 4; j < s.length(); j += 5) {
                        if ("0123456789X".indexOf(s.charAt(j)) >= 0) {
                            s.insert(j, "-");
                        }
                    }
                }
            });
            expiryLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    retryCount = expiryLayout.getEditText().getText().length();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Emptying the expiry moves focus back to the card number. Reaching two
                    // characters by typing appends "/" and puts the caret after it, so "08"
                    // becomes "08/". A full "MM/YY" moves focus to CVV. Deleting back from "08/"
                    // leaves "08", because the previous length was 3.
                    if (s.length() == 0) {
                        cardNoLayout.getEditText().requestFocus();
                    } else if (s.length() == 2 && retryCount != 3) {
                        expiryLayout.getEditText().setText(s + "/");
                        expiryLayout.getEditText().setSelection(3);
                    } else if (s.length() == 5) {
                        cvvLayout.getEditText().requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    expiryLayout.setError(null);
                }
            });
            // Done on the CVV keyboard hides it and presses Pay; returning false lets the default
            // editor action run too.
            cvvLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideKeyboard();
                        payButton.performClick();
                    }
                    return false;
                }
            });
            upiIdLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    upiIdLayout.setError(null);
                }
            });
            cvvLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    cvvLayout.setError(null);
                }
            });
            // Posted so it runs after the layout is attached; AGT accounts load the wallet balance
            // at start.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (prefs.getString("user_type", "USR").equalsIgnoreCase("AGT")) {
                        nextAction = "get_balance";
                        refreshBalance();
                    }
                }
            });
            // Pull to refresh reloads the balance for AGT accounts and, for other accounts,
            // refetches saved cards when online.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (prefs.getString("user_type", "USR").equalsIgnoreCase("AGT")) {
                        nextAction = "get_balance";
                        refreshBalance();
                    } else if (networkHelper.isOnline()) {
                        new CardTask().execute("get_user_cards");
                    }
                }
            });
            Log.i("fff", "card store stat is " + prefs.getString("card_store_flag", ""));
            // With card_store_flag "1", a non-empty cached list is bound at once and the preferred
            // method is selected after 500 ms. Otherwise the list is fetched and CardTask's post
            // step does the selection. Without the flag, the preferred method is selected straight
            // away.
            if (prefs.getString("card_store_flag", "").equals("1")) {
                if (BrideroAnalytics.sentItems != null && !BrideroAnalytics.sentItems.isEmpty()) {
                    cardAdapter = new CardAdapter(BrideroAnalytics.sentItems);
                    savedCardsList.setAdapter(cardAdapter);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            selectPreferredPayment();
                        }
                    }, 500);
                } else {
                    progressMessage = getString(R.string.async_fetch_card);
                    if (networkHelper.isOnline()) {
                        new CardTask().execute("get_user_cards");
                    }
                }
            } else {
                selectPreferredPayment();
            }
            // Stored bank lists are Gson JSON arrays. A names string under 10 characters, such as
            // "[]", counts as absent and the resource arrays are used instead.
            String bankNamesList = prefs.getString("local_banklist_name", null);
            String bankIdsList = prefs.getString("local_banklist_id", null);
            if (bankNamesList == null || bankNamesList.length() < 10) {
                bankNames = Arrays.asList(getResources().getStringArray(R.array.banks_category));
                bankIds = Arrays.asList(getResources().getStringArray(R.array.banks_category_id));
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<String>>() {
                }.getType();
                bankNames = gson.fromJson(bankNamesList, listType);
                bankIds = gson.fromJson(bankIdsList, listType);
            }
            ArrayAdapter<String> spinneraAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, bankNames);
            bankSpinner.setAdapter(spinneraAdapter);
        } catch (Exception e) {
            Log.e("crash", "error on other payments overall method" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    //*** Manual Methods ***//

    private static boolean isUniqueCard(ArrayList<HashMap<String, String>> sentItems, String name) {
        // Returns false when any entry's card_name contains the new name as a substring, so saving
        // "user" after "user@bank" counts as a duplicate.
        for (HashMap<String, String> item : sentItems) {
            if (item.get("card_name").contains(name)) {
                return false;
            }
        }
        return true;
    }

    private void saveToLocalList(HashMap<String, String> entry) {
        ArrayList<HashMap<String, String>> localList;
        // Appends one entry to the Gson list stored under local_savelist. An empty stored value
        // parses to null, so the copy throws and the list restarts empty. commit writes
        // synchronously on the calling thread, which here is saveCardEntry's background thread.
        String storedList = prefs.getString("local_savelist", "");
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
        }.getType();
        try {
            ArrayList<HashMap<String, String>> storedItems = gson.fromJson(storedList, listType);
            localList = new ArrayList<>(storedItems);
        } catch (Exception e) {
            localList = new ArrayList<>();
        }
        localList.add(entry);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("local_savelist", gson.toJson(localList));
        editor.commit();
    }

    private static void toggleVisibility(View paymentMethodLayout) {
        // Tapping a tab whose section is already open closes it.
        if (paymentMethodLayout.getVisibility() == View.VISIBLE) {
            paymentMethodLayout.setVisibility(View.GONE);
        } else {
            paymentMethodLayout.setVisibility(View.VISIBLE);
        }
    }

    //This method is for getting response 'out' from gateways
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        try {
            // Any returning activity first brings the form back and hides the UPI pending view.
            if (upiPendingView != null) {
                upiPendingView.setVisibility(View.GONE);
            }
            payScroll.setVisibility(View.VISIBLE);
            // Code 112 returns a picked card. Its number and brand icon fill the form, expiry is
            // hidden, and the token and card_mode are taken for the payment.
            if (requestCode == 112) {
                if (data.getStringExtra("action").equals("done")) {
                    cardNoLayout.getEditText().setText(data.getStringExtra("card_no"));
                    cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, data.getIntExtra("card_type", R.drawable.creditcards), 0);
                    expiryLayout.setVisibility(View.GONE);
                    cardToken = data.getStringExtra("card_token");
                    cvvLayout.requestFocus();
                    paymentMode = "SC";
                    paymentMode = data.getStringExtra("card_mode");
                    updateAmounts();
                }
            } else if (requestCode == 222) {
                if (data.getStringExtra("action").toLowerCase().equalsIgnoreCase("success")) {
                    data.getBooleanExtra("store_card", false);
                    if (data.getBooleanExtra("is_fav", false)) {
                        favouriteName = data.getStringExtra("favourite_name");
                        txnId = data.getStringExtra("txn_id");
                        progressMessage = getString(R.string.async_update_favourites);
                        // Sends the same request as PaymentTask's update_favorites action. The
                        // post step finishes with an empty action extra and the current
                        // resultCode.
                        new AsyncTask<Void, Void, Void>() {
                            JSONObject favRequest;

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    favRequest = new JSONObject();
                                    favRequest.put("txn_id", txnId);
                                    favRequest.put("favourite_name", favouriteName);
                                    favRequest.put("type", "save");
                                    ApiClient client = ApiClient.getInstance(PaymentsActivity.this);
                                    txnResponse = client.requestJson("Data/UpdateFavourites", favRequest.toString());
                                    lastOperation = "update_favorites_executed";
                                } catch (Exception e) {
                                    resultCode = 4;
                                    Log.e("crash", "error updating favorites");
                                    lastOperation = "update_favorites_executed";
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (lastOperation.equals("update_favorites_executed")) {
                                    Toast.makeText(PaymentsActivity.this, R.string.msg_added_to_favorites, Toast.LENGTH_SHORT).show();
                                    Intent intent = getIntent();
                                    intent.putExtra("action", "");
                                    setResult(resultCode, intent);
                                    finish();
                                }
                            }
                        }.execute();
                    }
                } else {
                    if (walletCheckBox.isChecked()) {
                        walletCheckBox.setChecked(false);
                    }
                    selectPreferredPayment();
                }
            } else if (requestCode == 420) {
                String response = data != null ? data.getStringExtra("response") : null;
                Bundle bundle = data != null ? data.getExtras() : null;
                Map<String, String> resMap = new HashMap<>();
                if (bundle != null && response != null) {
                    String[] res_split = response.split("&");
                    for (String r : res_split) {
                        String[] x_split = r.split("=");
                        String decoded_key, decoded_value = emptyValue;
                        decoded_key = URLDecoder.decode(x_split[0]);
                        if (x_split.length == 2) {
                            decoded_value = URLDecoder.decode(x_split[1]);
                        }
                        resMap.put(decoded_key, decoded_value);
                    }
                }
                // Either capitalisation of the status key is accepted. A missing status, or no
                // returned data at all, counts as Failed, and the transaction is still reported.
                String upiStatus = resMap.containsKey("Status") ? resMap.get("Status") : resMap.get("status");
                if ("Success".equalsIgnoreCase(upiStatus)) {
                    txnStatus = "Captured";
                } else {
                    txnStatus = "Failed";
                }
                paymentMode = "UPI";
                paymentId = resMap.containsKey("txnId") ? resMap.get("txnId") : "None";
                progressMessage = "Processing Payment..";
                nextAction = "transaction_main";
                new PaymentTask().execute(nextAction);
            }
        } catch (Exception e) {
            Log.e("crash", "on gateway dis_contacts");
            e.printStackTrace();
        }
    }

    //***This method is for handling options menu selections***//
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Toolbar up reports FAILURE to the caller and finishes.
            Intent intent = getIntent();
            intent.putExtra("action", "FAILURE");
            setResult(resultCode, intent);
            finish();
        }
        return true;
    }

    //***This method is for clicking actions for java enabled components***//
    @Override
    public void onClick(View v) {
        // Clicks within one second of the last accepted one are dropped. performClick calls made
        // from code pass through the same guard, so a second programmatic tab selection inside
        // that second is ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.text1:
                try {
                    // Saved tab: highlights itself, hides the other sections and toggles the saved
                    // list. paymentMode is left unchanged until an entry is picked.
                    savedCardTab.setTextColor(accentColor);
                    cardTab.setTextColor(defaultTextColors);
                    netBankingTab.setTextColor(defaultTextColors);
                    upiTab.setTextColor(defaultTextColors);
                    cardFormLayout.setVisibility(View.GONE);
                    netBankingLayout.setVisibility(View.GONE);
                    upiFormLayout.setVisibility(View.GONE);
                    toggleVisibility(savedCardLayout);
                    saveCardCheckBox.setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e("error", "error in text1 select\n" + e.toString());
                    e.printStackTrace();
                }
                break;
            case R.id.text2:
                try {
                    // Card tab: resets mode to CC and clears the number. When the number had text,
                    // clearing it makes its watcher reset brand, expiry and CVV.
                    cardTab.setTextColor(accentColor);
                    savedCardTab.setTextColor(defaultTextColors);
                    netBankingTab.setTextColor(defaultTextColors);
                    upiTab.setTextColor(defaultTextColors);
                    saveCardCheckBox.setVisibility(View.VISIBLE);
                    saveCardCheckBox.setChecked(false);
                    paymentMode = "CC";
                    cardNoLayout.getEditText().setText("");
                    savedCardLayout.setVisibility(View.GONE);
                    netBankingLayout.setVisibility(View.GONE);
                    upiFormLayout.setVisibility(View.GONE);
                    toggleVisibility(cardFormLayout);
                } catch (Exception e) {
                    Log.e("error", "error in text2 select\n" + e.toString());
                    e.printStackTrace();
                }
                break;
            case R.id.text3:
                try {
                    // Net banking tab: mode NB, the spinner back to its first entry, and the
                    // named-bank radios shown. updateAmounts then recomputes the fees for NB.
                    netBankingTab.setTextColor(accentColor);
                    savedCardTab.setTextColor(defaultTextColors);
                    cardTab.setTextColor(defaultTextColors);
                    upiTab.setTextColor(defaultTextColors);
                    saveCardCheckBox.setVisibility(View.VISIBLE);
                    saveCardCheckBox.setChecked(false);
                    paymentMode = "NB";
                    bankSpinner.setSelection(0);
                    savedCardLayout.setVisibility(View.GONE);
                    cardFormLayout.setVisibility(View.GONE);
                    upiFormLayout.setVisibility(View.GONE);
                    netBankingRadioGroup.setVisibility(View.VISIBLE);
                    toggleVisibility(netBankingLayout);
                    updateAmounts();
                } catch (Exception e) {
                    Log.e("error", "error in text3 select\n" + e.toString());
                    e.printStackTrace();
                }
                break;
            case R.id.text4:
                try {
                    // UPI tab: mode UPI. Checking the app option fires the UPI radio listener when
                    // it was not already checked, and that listener falls back to the ID option if
                    // no UPI app is installed.
                    saveCardCheckBox.setChecked(false);
                    upiTab.setTextColor(accentColor);
                    savedCardTab.setTextColor(defaultTextColors);
                    cardTab.setTextColor(defaultTextColors);
                    netBankingTab.setTextColor(defaultTextColors);
                    paymentMode = "UPI";
                    upiAppRadio.setChecked(true);
                    savedCardLayout.setVisibility(View.GONE);
                    cardFormLayout.setVisibility(View.GONE);
                    netBankingLayout.setVisibility(View.GONE);
                    toggleVisibility(upiFormLayout);
                    upiIdLayout.getEditText().setText("");
                    updateAmounts();
                } catch (Exception e) {
                    Log.e("error", "error in text4 select\n" + e.toString());
                    e.printStackTrace();
                }
                break;
            case R.id.pay_button:
                try {
                    cardError = "";
                    expiryError = "";
                    cvvError = "";
                    // Validation depends on paymentMode. Each failing field shows its error on
                    // screen and records it in cardError, expiryError or cvvError.
                    switch (paymentMode) {
                        case "CC":
                        case "CC/DC":
                        case "DC":
                            // The number is checked with dashes removed: first for emptiness, then
                            // with the Luhn check, then for length.
                            if (cardNoLayout.getEditText().getText().toString().replaceAll("-", "").equals("")) {
                                cardError = getString(R.string.error_emptycardno);
                                cardError = getString(R.string.error_emptycardno);
                                cardError = getString(R.string.error_emptycardno);
                                cardNoLayout.setError(cardError);
                            } else if (!isValidCardNumber(cardNoLayout.getEditText().getText().toString().replaceAll("-", ""))) {
                                cardError = getString(R.string.error_invalid_cardno);
                                cardNoLayout.setError(cardError);
                            } else {
                                // Length rule: 16 digits pass; SMAE and MAES need at least 12;
                                // other brands need 14 or more when allowShortCardNo is set and
                                // exactly 16 otherwise. For example, a 15-digit VISA number fails
                                // with the 16-digit message.
                                if (cardNoLayout.getEditText().getText().toString().replaceAll("-", "").trim().length() != 16) {
                                    if (cardType.equals("SMAE") || cardType.equals("MAES")) {
                                        if (cardNoLayout.getEditText().getText().toString().replaceAll("-", "").trim().length() < 12) {
                                            cardError = getString(R.string.error_cardno12);
                                            cardNoLayout.setError(cardError);
                                        } else {
                                            cardError = "";
                                        }
                                    } else {
                                        if (allowShortCardNo) {
                                            if (cardNoLayout.getEditText().getText().toString().replaceAll("-", "").trim().length() < 14) {
                                                cardError = getString(R.string.error_cardno14);
                                                cardNoLayout.setError(cardError);
                                            } else {
                                                cardError = "";
                                            }
                                        } else {
                                            cardError = getString(R.string.error_cardno16);
                                            cardNoLayout.setError(cardError);
                                        }
                                    }
                                } else {
                                    cardError = "";
                                    cardNoLayout.setError(null);
                                }
                            }
                            // Expiry needs at least five characters, split on "/". The month must
                            // be at most 12 and the two-digit year from 17 to 35, so "08/27"
                            // passes and "08/15" fails. Non-numeric parts throw and end the click
                            // in the outer catch.
                            if (!(expiryLayout.getEditText().getText().toString().length() < 5)) {
                                String[] expiryDetails = expiryLayout.getEditText().getText().toString().split("/");
                                expiryMonth = expiryDetails[0];
                                expiryYear = expiryDetails[1];
                                if (Integer.parseInt(expiryDetails[0]) <= 12 && Integer.parseInt(expiryDetails[1]) > 16 && Integer.parseInt(expiryDetails[1]) <= 35) {
                                    expiryError = "";
                                    expiryLayout.setError(null);
                                } else {
                                    expiryError = getString(R.string.error_invalidmonth);
                                    expiryLayout.setError(expiryError);
                                }
                            } else {
                                expiryError = getString(R.string.error_invalidmonth);
                                expiryLayout.setError(expiryError);
                            }
                            // CVV must be exactly three characters after trimming.
                            if (cvvLayout.getEditText().getText().toString().trim().length() != 3) {
                                cvvError = getString(R.string.error_cvvno);
                                cvvLayout.setError(cvvError);
                            } else {
                                cvvError = "";
                                cvvLayout.setError(null);
                            }
                            break;
                        case "SC":
                            // A saved entry needs a token and a three-digit CVV.
                            if (!cardToken.equals("")) {
                                cardError = "";
                            } else {
                                cardError = "Please select a valid saved information !";
                            }
                            if (cvvLayout.getEditText().getText().toString().trim().length() != 3) {
                                cvvError = getString(R.string.error_cvvno);
                                cvvLayout.setError(cvvError);
                            } else {
                                cvvError = "";
                                cvvLayout.setError(null);
                            }
                            break;
                        case "NB":
                            String bankName = "None";
                            // Bank name comes from the checked named-bank radio, or is "None" if
                            // no radio is checked.
                            int selectedId = netBankingRadioGroup.getCheckedRadioButtonId();
                            if (selectedId != -1) {
                                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                                bankName = radioButton.getText().toString();
                            }
                            // The five named banks set their bank code in cardType and skip the
                            // spinner check. Any other case needs a spinner choice past position
                            // 0.
                            if (bankName.equalsIgnoreCase("AXIS Bank NetBanking")) {
                                cardType = "AXIB";
                            } else if (bankName.equalsIgnoreCase("HDFC Bank")) {
                                cardType = "HDFB";
                            } else if (bankName.equalsIgnoreCase("ICICI Netbanking")) {
                                cardType = "ICIB";
                            } else if (bankName.equalsIgnoreCase("State Bank of India")) {
                                cardType = "SBIB";
                            } else if (bankName.equalsIgnoreCase("Punjab National Bank - Retail Banking")) {
                                cardType = "PNBB";
                            } else {
                                int selectionIndex = bankSpinner.getSelectedItemPosition();
                                if (selectionIndex == 0) {
                                    cardError = getString(R.string.error_bankname);
                                } else {
                                    cardError = "";
                                }
                            }
                            break;
                        case "UPI":
                            if (upiIdRadio.isChecked()) {
                                Pattern upiPattern = Pattern.compile("^([A-Za-z0-9.])+\\@[A-Za-z0-9]+$");
                                Matcher upiMatcher = upiPattern.matcher(upiIdLayout.getEditText().getText().toString().trim());
                                if (upiMatcher.find()) {
                                    upiIdLayout.setErrorEnabled(false);
                                    upiIdLayout.setError(null);
                                    cardError = "";
                                } else {
                                    cardError = getString(R.string.msg_invalid_name);
                                    upiIdLayout.setError(cardError);
                                }
                            } else {
                                cardError = "";
                            }
                            break;
                        case "W":
                            // Wallet mode compares the balance with payAmount.
                            if (Double.parseDouble(walletBalance) < Double.parseDouble(payAmount)) {
                                cardError = "Wallet balance too low !!";
                                showMessageSheet(cardError);
                            } else {
                                cardError = "";
                            }
                            break;
                        default:
                            break;
                    }
                    // With no network, a message is shown and nothing starts. With all errors
                    // empty, the form is hidden and get_orderid starts the order.
                    if (!networkHelper.isOnline()) {
                        showMessageSheet(getString(R.string.msg_nointernet));
                    } else if (cardError.equals("") && expiryError.equals("") && cvvError.equals("")) {
                        hideKeyboard();
                        payScroll.setVisibility(View.INVISIBLE);
                        progressMessage = "Initiating Payment, please wait...";
                        nextAction = "get_orderid";
                        new PaymentTask().execute(nextAction);
                    } else {
                        // cardError is empty when only expiry or CVV failed. showMessageSheet then
                        // shows its general error text, because the message is under four
                        // characters.
                        showMessageSheet(cardError);
                    }
                } catch (Exception e) {
                    Log.e("error", "error in pay_button select\n" + e.toString());
                    e.printStackTrace();
                }
                break;
            case R.id.terms_button:
                try {
                    String heading = getString(R.string.title_terms);
                    TextView termsView = new TextView(this);
                    termsView.setWidth(40);
                    termsView.setGravity(Gravity.CENTER_VERTICAL);
                    termsView.setGravity(Gravity.RIGHT);
                    termsView.setMaxLines(1);
                    termsView.setText(getString(R.string.eula));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(heading).setMessage(termsView.getText()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Do nothing, but close the dialog
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (Exception e) {
                    Log.e("error", "error in terms select\n" + e.toString());
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // During a UPI collect wait, back does not leave. It stops the timer, reports the
            // payment as Failed and stays open for the summary. Otherwise it returns FAILURE to
            // the caller and finishes.
            if (upiAwaitingPayment) {
                try {
                    paymentTimer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                upiAwaitingPayment = false;
                txnStatus = "Failed";
                paymentMode = "UPI";
                paymentId = "None";
                progressMessage = "Processing Payment..";
                nextAction = "transaction_main";
                new PaymentTask().execute(nextAction);
            } else {
                Intent intent = getIntent();
                intent.putExtra("action", "FAILURE");
                setResult(resultCode, intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Hex digest of the input with the given algorithm; empty if the algorithm is unavailable
    static String digestHex(String algorithm, String input) {
        byte[] inputBytes = input.getBytes();
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.reset();
            digest.update(inputBytes);
            byte[] digestBytes = digest.digest();
            for (byte digestByte : digestBytes) {
                // Each byte becomes two lowercase hex digits: 0x0a gives "a", which is padded to
                // "0a". The input bytes use the platform default charset.
                String hex = Integer.toHexString(digestByte & 0xff);
                if (hex.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(hex);
            }
        } catch (NoSuchAlgorithmException e) {
        }
        return hexString.toString();
    }

    private void hideKeyboard() {
        // Acts only when an EditText has focus. The CVV field's window token serves for the whole
        // window.
        if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cvvLayout.getWindowToken(), 0);
        }
    }

    // Luhn checksum of the card number
    private static Boolean isValidCardNumber(String cardNumber) {
        try {
            int i = cardNumber.length() - 1;
            int sum = 0;
            boolean n = false;
            // Walks the digits from the right, doubling every second one and folding results over
            // 9 (16 becomes 7). For "79927398713" the sum is 70, so the number is valid. Any
            // non-digit makes parseInt throw and gives false.
            while (i >= 0) {
                int num = Integer.parseInt(cardNumber.substring(i, i + 1));
                if (n) {
                    num *= 2;
                    if (num > 9) {
                        num = (num % 10) + 1;
                    }
                }
                sum += num;
                i--;
                n = (n ^ true);
            }
            if (sum % 10 == 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e("crash", "error on l check");
        }
        return false;
    }

    final void updateAmounts() {
        // Recomputes charges for the current category and paymentMode and writes the total into
        // the pay button, which get_orderid later parses as the amount to charge. Callers must set
        // paymentMode first.
        double amount = Double.parseDouble(amountText);
        if (category.equals("Bill Payments")) {
            FeeCalculator feeCalculator = new FeeCalculator();
            additionalCharges = 0;
            pgAmount = 0;
            // FeeCalculator returns two numbers joined by "&&"; the first becomes
            // additionalCharges and the second pgAmount, and both are added to the amount.
            String fees = feeCalculator.calculateFee(paymentMode, amount, prefs.getBoolean("upi_enabled", false), paymentExtras.getBoolean("is_bbps", false), subcategory);
            String[] feeTokens = fees.split("&&");
            additionalCharges = Double.parseDouble(feeTokens[0]);
            pgAmount = Double.parseDouble(feeTokens[1]);
            amount = amount + additionalCharges + pgAmount;
            chargesLayout.setVisibility(View.VISIBLE);
            provisionalChargesText.setText(chargeFormat.format(additionalCharges));
            pgChargesText.setText(chargeFormat.format(pgAmount));
        } else if (category.equals("Remittance")) {
            // Remittance charges step by amount: 10 up to 1000, 20 up to 2000, 30 up to 3000, 40
            // up to 4000, then 50. For example, 1500 gives 20 and a total of 1520.
            if (amount <= 500) {
                additionalCharges = 10;
            } else if (amount > 500 && amount <= 1000) {
                additionalCharges = 10;
            } else if (amount > 1000 && amount <= 2000) {
                additionalCharges = 20;
            } else if (amount > 2000 && amount <= 3000) {
                additionalCharges = 30;
            } else if (amount > 3000 && amount <= 4000) {
                additionalCharges = 40;
            } else {
                additionalCharges = 50;
            }
            amount += additionalCharges;
            chargesLayout.setVisibility(View.VISIBLE);
            provisionalChargesText.setText(chargeFormat.format(additionalCharges));
        } else {
            // Other categories carry no extra charge, and the provisional charges text shows the
            // amount itself.
            additionalCharges = 0;
            provisionalChargesText.setText(chargeFormat.format(amount));
        }
        payButton.setText(getString(R.string.make_payment) + chargeFormat.format(amount));
    }

    private void selectPreferredPayment() {
        try {
            // A pref_paymentmode of "CC/DC", "UPI" or "NB" opens that tab. Anything else opens
            // saved entries when BrideroAnalytics.sentItems has any, and the card tab otherwise; a
            // null list throws here and is logged.
            switch (preferredMode) {
                case "CC/DC":
                    cardTab.performClick();
                    break;
                case "UPI":
                    upiTab.performClick();
                    break;
                case "NB":
                    netBankingTab.performClick();
                    break;
                default:
                    if (BrideroAnalytics.sentItems.size() == 0) {
                        cardTab.performClick();
                    } else {
                        savedCardTab.performClick();
                        // After the saved tab opens, the mode is SC with no token, so Pay is
                        // refused until an entry is picked.
                        paymentMode = "SC";
                        cardToken = "";
                    }
                    break;
            }
            updateAmounts();
        } catch (Exception e) {
            Log.e("crash", "error on preferred payment");
            e.printStackTrace();
        }
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        // Falls back to "UNK" only if the lookup throws.
        String uid = "UNK";
        try {
            uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.i("u_id", "unknown");
        }
        return uid;
    }

    // Polls the UPI collect status until the bank reports a final result
    @SuppressLint("StaticFieldLeak")
    final void checkUpiStatus(final String txnId) {
        // Each call runs one AsyncTask that posts a status request. Its onPostExecute either calls
        // checkUpiStatus again or acts on the final answer, so polling is a chain of tasks rather
        // than a loop.
        AsyncTask<String, Void, Object> task = new AsyncTask<String, Void, Object>() {
            Response response;

            @Override
            protected Object doInBackground(String... params) {
                return fetchStatus();
            }

            @Override
            protected void onPreExecute() {
                try {
                    Log.i("init check ", "status ");
                } catch (Exception e) {
                    Log.e("crash", "preex");
                }
            }

            private Object fetchStatus() {
                try {
                    final OkHttpClient client = new OkHttpClient();
                    new KeyStoreCipher(PaymentsActivity.this);
                    JSONObject payload = new JSONObject();
                    // Merchant ids come from the check7 and check8 prefs entries, decrypted with
                    // the login id.
                    payload.put("merchId", KeyStoreCipher.decryptWithAlias(loginId, prefs.getString("check7", "")));
                    payload.put("merchChanId", KeyStoreCipher.decryptWithAlias(loginId, prefs.getString("check8", "")));
                    payload.put("unqTxnId", txnId);
                    // The checksum is encryptRsa applied to the merchant id, channel id and
                    // transaction id, joined with nothing between them.
                    String request = payload.getString("merchId") + payload.getString("merchChanId") + payload.getString("unqTxnId");
                    String checksum = PaymentsActivity.encryptRsa(request);
                    payload.put("checkSum", checksum);
                    URL url = new URL("https://pingupi.axisbank.co.in/WebPaymentS2S/Merchant/status");
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload.toString());
                    Request request1 = new Request.Builder().header("accept", "application/json").url(url).method("POST", body).build();
                    response = client.newCall(request1).execute();
                    // The two-second pause after each reply spaces out the chained polls.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                try {
                    // A request that threw leaves response null, so this line throws and the catch
                    // ends the chain.
                    String rawResponse = response.body().string();
                    JSONObject resultJson = new JSONObject(rawResponse);
                    if (response.code() == 200) {
                        // Code "222" in a 200 reply starts another poll. Any other code is handled
                        // as final: while upiAwaitingPayment is still set, result "Success"
                        // becomes Captured and anything else Failed, with wCollectTxnId as payment
                        // id, and the transaction is reported. After a back press or timer expiry
                        // the flag is clear, and the answer is ignored.
                        if (resultJson.optString("code", "").equals("222")) {
                            checkUpiStatus(txnId);
                        } else {
                            if (upiAwaitingPayment) {
                                upiAwaitingPayment = false;
                                JSONObject dataJson = resultJson.getJSONObject("data");
                                String result1 = resultJson.optString("result", "");
                                if (result1.equalsIgnoreCase("Success")) {
                                    txnStatus = "Captured";
                                } else {
                                    txnStatus = "Failed";
                                }
                                paymentMode = "UPI";
                                paymentId = dataJson.optString("wCollectTxnId", "");
                                progressMessage = "Processing Payment..";
                                nextAction = "transaction_main";
                                new PaymentTask().execute(nextAction);
                            }
                        }
                    } else {
                        txnStatus = "Failed";
                        paymentMode = "UPI";
                        paymentId = "";
                        progressMessage = "Processing Payment..";
                        nextAction = "transaction_main";
                    }

                } catch (Exception e) {
                    Log.e("error", "cannot get version name");
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    // RSA-encrypts the input with the bank's public key and returns it as hex
    private static String encryptRsa(String str) {
        PublicKey publicKey;
        String Repdata = "";
        String rsaPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAz9LHFbblPlZrJtoV0VZk " +
                "ZQHy5kJLuJDY3AA7vEcu+pJltZzxBIUhYmne/1+lgDo2zhy/Dozvnohr62K7b+bK " +
                "tyfwdU5/8YkRH0+MwvHZ6EDBjBLDs7Dwo8rfVg8mMRmVqtMpEQl2L3s5scV74c9J " +
                "Lhpei/Nyzr9Vl968agbxaizbB8o/xLKXO1K10RkCGbaarMWlJEBRjja+4t3LIL/Y " +
                "3kQjhoXN0zvO1ngpAdwMgjaF1tDLsGmgDVvjnjcOVUu3P1tMZs9sevzJEQFlpFI3 " +
                "8cTrYn76z7x1qzf/+rp38v7ntGR1+aBoPvMuMXi5ht591Qszpi0/GFCAtQXu7Gqm " +
                "MQIDAQAB";
        KeyFactory keyFactory;
        try {
            // The embedded key is Base64 X.509 data. On any of the caught failures, the method
            // returns the empty Repdata.
            byte[] publicKeyData = Base64.decode(rsaPublicKey, 0);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyData);
            keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(publicKeySpec);
            // PKCS1 padding encrypts the whole input as one block, so the input must fit within
            // the key size less the padding.
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedbytes = cipher.doFinal(str.getBytes());
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < encryptedbytes.length; i++) {
                // Adding 0x100 before formatting and dropping the first character pads each byte
                // to two hex digits: 0x0a gives "10a", then "0a".
                hexString.append(Integer.toString((encryptedbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            Repdata = hexString.toString();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return Repdata;
    }

    private void showMessageSheet(String message) {
        // A persistent bottom sheet that is expanded in the layout is collapsed first, so the
        // dialog shows alone.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View sheet_view = getLayoutInflater().inflate(R.layout.sheet_common, null);
        TextView nameText = (TextView) sheet_view.findViewById(R.id.name);
        nameText.setText("Message");
        // Messages of three characters or fewer, including empty ones, are replaced by the general
        // error text.
        if (message.length() > 3)
            ((TextView) sheet_view.findViewById(R.id.address)).setText(message);
        else {
            ((TextView) sheet_view.findViewById(R.id.address)).setText(R.string.error_general);
        }
        View closeButton = sheet_view.findViewById(R.id.bt_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageSheet.dismiss();
            }
        });
        // A new dialog is made on each call and stored in messageSheet. The close button dismisses
        // whatever that field holds at click time, and dismissal clears the field.
        messageSheet = new BottomSheetDialog(this);
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        messageSheet.setContentView(sheet_view);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            messageSheet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        messageSheet.show();
        messageSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                messageSheet = null;
            }
        });
    }

    private void refreshBalance() {
        // Shows the refresh spinner and unchecks the wallet. If the wallet was checked,
        // walletCheckListener runs and sets paymentMode to SC.
        refreshLayout.setRefreshing(true);
        walletCheckBox.setChecked(false);
        new KeyStoreCipher(PaymentsActivity.this);
        String alias = prefs.getString("key_name", "");
        // The access token comes from the a_token pref decrypted with key_name as alias, and it
        // travels in the URL query.
        String aToken = KeyStoreCipher.decryptWithAlias(alias, prefs.getString("a_token", ""));
        String balanceUrl = getString(R.string.m_url) + "Data/GetBalance/?access_token=" + aToken;
        final long startTime = System.currentTimeMillis();
        JSONObject objectJson = new JSONObject();
        try {
            objectJson.put("loginid", alias);
            objectJson.put("email", userEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttpClient client = ApiClient.getInstance(this).getHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), objectJson.toString());
        Request.Builder requestBuilder = new Request.Builder();
        // no-cache makes the client revalidate instead of reusing a stored balance.
        CacheControl.Builder cacheBuilder = new CacheControl.Builder().maxAge(35, TimeUnit.SECONDS);
        cacheBuilder.noCache();
        CacheControl cc = cacheBuilder.build();
        balanceCall = client.newCall(requestBuilder.cacheControl(cc).header("accept", "application/json").url(balanceUrl).method("POST", body).build());
        balanceCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The failure kind is read from the exception text: timeout, canceled, or
                        // anything else.
                        if (e.toString().toLowerCase().contains("timeout")) {
                            Toast.makeText(PaymentsActivity.this, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                        } else if (e.toString().toLowerCase().contains("canceled")) {
                            Toast.makeText(PaymentsActivity.this, R.string.msg_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PaymentsActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                        }
                        refreshLayout.setRefreshing(false);
                        e.printStackTrace();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's callback thread. View changes go through
                // runOnUiThread, while walletBalance and prefs are written here directly.
                final String res = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        walletCheckBox.setEnabled(true);
                    }
                });
                // A "nope" body is ignored. Status "1" stores av_balance; any other status shows
                // the server's msg, or a failure text carrying the status code.
                if (!res.equals("nope")) {
                    try {
                        final JSONObject returnedJson = new JSONObject(res);
                        final String status = returnedJson.optString("status", "2");
                        if (status.equals("1")) {
                            final String balance = returnedJson.optString("av_balance", "0");
                            walletBalance = balance;
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("main_balance", balance).apply();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    balanceText.setText(balance);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @SuppressLint("StringFormatInvalid")
                                @Override
                                public void run() {
                                    showMessageSheet(returnedJson.optString("msg", getString(R.string.msg_failed_with_code, status)));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setCardType(String type) {
        // Stores the code and sets the brand icon; codes not listed keep the current icon.
        cardType = type;
        switch (type) {
            case "AME":
                cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cards_americanexpress, 0);
                break;
            case "VISA":
                cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cards_visa, 0);
                break;
            case "MAST":
                cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cards_mastercard, 0);
                break;
            case "MAES":
                cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cards_maestro, 0);
                // MAES hides CVV and fills it with "999", so the three-digit CVV check passes.
                cvvLayout.setVisibility(View.GONE);
                cvvLayout.getEditText().setText("999");
                break;
            case "SMAE":
                cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cards_maestro, 0);
                // SMAE allows 23 characters, hides expiry and CVV, and fills them with fixed
                // values.
                cardNoLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(23)});
                expiryLayout.setVisibility(View.GONE);
                cvvLayout.setVisibility(View.GONE);
                expiryLayout.getEditText().setText("10/2020");
                cvvLayout.getEditText().setText("999");
                cardNoLayout.requestFocus();
                break;
            case "DINR":
                allowShortCardNo = true;
                cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cards_diners, 0);
                break;
            case "RUPAY":
                cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cards_rupay, 0);
                break;
            default:
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void fetchCardIssuer(final String issuer) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // Runs on a background thread. It posts the six-digit prefix with
                    // check_isDomestic and sets paymentMode from cardCategory. A known cardType is
                    // returned; an "Unknown" one returns the current cardType, and so does any
                    // failure, which also resets the mode to CC.
                    payuHashInput = payuKey + "|check_isDomestic|" + issuer + "|" + payuVar2;
                    Document document = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2").data("key", payuKey).data("command", "check_isDomestic").data("hash", digestHex("SHA-512", payuHashInput)).data("var1", issuer).timeout(40000).post();
                    settingsJson = new JSONObject(document.text());
                    paymentMode = settingsJson.getString("cardCategory");
                    if (!settingsJson.getString("cardType").equalsIgnoreCase("Unknown")) {
                        return settingsJson.getString("cardType");
                    }
                } catch (Exception e) {
                    paymentMode = "CC";
                    Log.e("error", "opening connection");
                }
                return cardType;
            }

            @Override
            protected void onPostExecute(String result) {
                // Back on the UI thread, the brand is applied and fees are recomputed, since the
                // Bill Payments fee depends on paymentMode.
                setCardType(result);
                updateAmounts();
            }
        }.execute();
    }

    private void saveCardEntry() {
        // Runs inside PaymentTask's get_orderid background step, so adapter updates are posted to
        // the UI thread. UPI and NB entries are kept only locally and return early. Card entries
        // are sent to the gateway's save_user_card and then reported to Data/UpdateCardstore.
        try {
            HashMap<String, String> entryMap = new HashMap<>();
            if (paymentMode.equals("UPI")) {
                String upi = upiIdLayout.getEditText().getText().toString().trim();
                // card_type must parse as an int, because CardAdapter hands it to
                // setImageResource.
                entryMap.put("card_type", "2131231119");
                entryMap.put("card_no", upi);
                entryMap.put("original_card_no", upi);
                entryMap.put("card_name", upi);
                entryMap.put("card_mode", paymentMode);
                entryMap.put("card_validity", "UPI");
                // Duplicates, judged by isUniqueCard's substring match on card_name, are skipped.
                if (isUniqueCard(BrideroAnalytics.sentItems, upi)) {
                    BrideroAnalytics.sentItems.add(entryMap);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cardAdapter.notifyDataSetChanged();
                        }
                    });
                    saveToLocalList(entryMap);
                } else {
                    Log.i("duplicate ", "entry upi");
                }
                return;
            }
            if (paymentMode.equals("NB")) {
                String bankName = "";
                // The bank name comes from the named radio when the spinner is at its first
                // position, and from the spinner label otherwise.
                if (bankSpinner.getSelectedItemPosition() == 0) {
                    int radioButtonId = netBankingRadioGroup.getCheckedRadioButtonId();
                    if (radioButtonId != -1) {
                        RadioButton radioButton = (RadioButton) findViewById(radioButtonId);
                        bankName = radioButton.getText().toString();
                    }
                } else {
                    bankName = bankSpinner.getSelectedItem().toString();
                }
                HashMap<String, String> entryMap2 = new HashMap<>();
                entryMap2.put("card_type", "2131231040");
                entryMap2.put("card_no", bankName);
                entryMap2.put("original_card_no", bankName);
                entryMap2.put("card_name", bankName);
                entryMap2.put("card_mode", paymentMode);
                entryMap2.put("card_validity", "Net Banking");
                if (isUniqueCard(BrideroAnalytics.sentItems, bankName)) {
                    BrideroAnalytics.sentItems.add(entryMap2);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cardAdapter.notifyDataSetChanged();
                        }
                    });
                    saveToLocalList(entryMap2);
                } else {
                    Log.i("duplicate ", "entry nb");
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            String cardMode = "DC";
            // The card mode is CC when paymentMode is CC, and otherwise the issuer code from
            // savedCardMode.
            if (paymentMode.equals("CC")) {
                cardMode = paymentMode;
            } else {
                cardMode = savedCardMode;
            }
            // Login id with non-alphanumeric characters stripped.
            String loginId = prefs.getString("loginid", "").replaceAll("[^a-zA-Z0-9]", "");
            String cardNo = cardNoLayout.getEditText().getText().toString().replaceAll("-", "").trim();
            String[] expiryValues = expiryLayout.getEditText().getText().toString().split("/");
            String monthValue = expiryValues[0];
            // A two-digit year becomes four digits: "27" gives "2027".
            String yearValue = "20" + expiryValues[1];
            payuCommand = "save_user_card";
            payuHashInput = payuKey + "|" + payuCommand + "|" + payuVar1 + "|" + payuVar2;
            Document mainDoc = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                    .data("key", payuKey)
                    .data("command", payuCommand)
                    .data("hash", digestHex("SHA-512", payuHashInput))
                    .data("var1", payuVar1)
                    .data("var2", "").data("var3", paymentMode).data("var4", cardMode).
                            data("var5", loginId).data("var6", cardNo).data("var7", monthValue).
                            data("var8", yearValue)
                    .timeout(60000).post();
            JSONObject jsonObject = new JSONObject(mainDoc.text());
            // getString throws when status or msg is missing, which skips the card store update.
            jsonObject.getString("status");
            jsonObject.getString("msg");
            JSONObject updateRequest = new JSONObject();
            updateRequest.put("loginid", prefs.getString("loginid", ""));
            updateRequest.put("type", "save");
            ApiClient.getInstance(PaymentsActivity.this).requestJson("Data/UpdateCardstore", updateRequest.toString());
        } catch (Exception e) {
            lastOperation = "save_user_card_executed";
        }
    }

    private void logSelection(String content_type, String content_value) {
        // Logs a Firebase select_content event; analytics errors are logged and ignored.
        try {
            Bundle logParams = new Bundle();
            logParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, content_type);
            logParams.putString(FirebaseAnalytics.Param.ITEM_NAME, content_value);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, logParams);
        } catch (Exception e) {
            Log.e("crash", "error in analytics");
        }
    }

    // Keeps only UPI and net banking entries in the locally stored list
    private void saveLocalCards(ArrayList<HashMap<String, String>> cards) {
        Gson gson = new Gson();
        ArrayList<HashMap<String, String>> localList = new ArrayList<>();
        // The stored value is replaced, not merged. card_mode is matched with contains, and an
        // entry without card_mode throws.
        for (HashMap<String, String> card : cards) {
            if (!card.get("card_mode").contains("UPI") && !card.get("card_mode").contains("NB")) {
                continue;
            }
            localList.add(card);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("local_savelist", gson.toJson(localList));
        editor.commit();
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    private static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    final class PaymentTimer extends CountDownTimer {

        PaymentTimer() {
            // 200 seconds, ticking once a second.
            super(200 * 1000, 1000);
        }

        @Override
        public void onFinish() {
            // Expiry cancels the wait. For Recharge, Bill Payments, TicketBooking, Vouchers and
            // Remittance the cancellation is reported as a transaction; other categories only stop
            // waiting.
            txnStatus = "Cancelled";
            upiAwaitingPayment = false;
            progressMessage = getString(R.string.async_cancel_txn);
            if (category.equals("Recharge") || category.equals("Bill Payments") ||
                    category.equals("TicketBooking") || category.equals("Vouchers") || category.equals("Remittance")) {
                nextAction = "transaction_main";
                new PaymentTask().execute(nextAction);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining time into minutes and leftover seconds, so 200000 ms shows "3
            // Min 20 Sec".
            String countDuration = String.format(Locale.getDefault(), "%01d Min %01d Sec", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
            timerText.setText(String.valueOf(countDuration));
        }
    }

    //***This class is for handling saved card tasks***//
    final class CardTask extends AsyncTask<String, Integer, Object> {
        String executionStatus = "100", messageString = "100";

        //***This method is for executing a function on background and issue an action based on 'What is to execute' string***//
        @Override
        protected Object doInBackground(String... params) {
            // get_user_cards delegates to PayuFetcher. save_user_card and delete_user_card post to
            // the gateway with a hash of key, command, payuVar1 and payuVar2. Each case sets
            // lastOperation even on failure, so the post step still runs.
            String operation = params[0];
            switch (operation) {
                case "get_user_cards":
                    try {
                        PayuFetcher payuFetcher = new PayuFetcher(PaymentsActivity.this);
                        payuFetcher.fetchSavedCards();
                        lastOperation = "get_user_cards_executed";
                    } catch (Exception cde) {
                        Log.e("crashhhhh", cde.toString());
                        cde.printStackTrace();
                        lastOperation = "get_user_cards_executed";
                    }
                    break;
                case "save_user_card":
                    try {
                        String cardMode = "DC";
                        if (paymentMode.equals("CC")) {
                            cardMode = paymentMode;
                        } else {
                            cardMode = savedCardMode;
                        }
                        String loginId = prefs.getString("loginid", "").replaceAll("[^a-zA-Z0-9]", "");
                        String cardNo = cardNoLayout.getEditText().getText().toString().replaceAll("-", "").trim();
                        String[] expiryValues = expiryLayout.getEditText().getText().toString().split("/");
                        String monthValue = expiryValues[0];
                        String yearValue = "20" + expiryValues[1];
                        payuCommand = params[0].trim();
                        payuHashInput = payuKey + "|" + payuCommand + "|" + payuVar1 + "|" + payuVar2;
                        Document mainDoc = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", payuKey)
                                .data("command", payuCommand)
                                .data("hash", digestHex("SHA-512", payuHashInput))
                                .data("var1", payuVar1)
                                .data("var2", "").data("var3", paymentMode).data("var4", cardMode).
                                        data("var5", loginId).data("var6", cardNo).data("var7", monthValue).
                                        data("var8", yearValue)
                                .timeout(60000).post();
                        JSONObject jsonObject = new JSONObject(mainDoc.text());
                        executionStatus = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        messageString = msg;
                        JSONObject updateRequest = new JSONObject();
                        updateRequest.put("loginid", prefs.getString("loginid", ""));
                        updateRequest.put("type", "save");
                        ApiClient.getInstance(PaymentsActivity.this).requestJson("Data/UpdateCardstore", updateRequest.toString());
                        lastOperation = "save_user_card_executed";
                    } catch (Exception e) {
                        lastOperation = "save_user_card_executed";
                    }
                    break;
                case "delete_user_card":
                    try {
                        payuCommand = params[0].trim();
                        payuHashInput = payuKey + "|" + payuCommand + "|" + payuVar1 + "|" + payuVar2;
                        Document mainDoc = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", payuKey)
                                .data("command", payuCommand)
                                .data("hash", digestHex("SHA-512", payuHashInput))
                                .data("var1", payuVar1)
                                .data("var2", cardToken).timeout(50000).post();
                        JSONObject jsonObject = new JSONObject(mainDoc.text());
                        executionStatus = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        messageString = msg;
                        // After deleting by cardToken, the remaining cards are listed. A listing
                        // status of "0" sends a remove request to Data/UpdateCardstore.
                        payuCommand = "get_user_cards";
                        payuHashInput = payuKey + "|" + payuCommand + "|" + payuVar1 + "|" + payuVar2;
                        Document getCardsDoc = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", payuKey)
                                .data("command", payuCommand)
                                .data("hash", digestHex("SHA-512", payuHashInput))
                                .data("var1", payuVar1).timeout(20000).post();
                        JSONObject getCardsObject = new JSONObject(getCardsDoc.text());
                        String getCardsStatus = getCardsObject.getString("status");
                        if (getCardsStatus.equals("0")) {
                            JSONObject updateRequest = new JSONObject();
                            updateRequest.put("loginid", prefs.getString("loginid", ""));
                            updateRequest.put("type", "remove");
                            ApiClient.getInstance(PaymentsActivity.this).requestJson("Data/UpdateCardstore", updateRequest.toString());
                        }
                        lastOperation = "delete_user_card_executed";
                    } catch (Exception e) {
                        Log.e("IOexcep", e.toString());
                    }
                    lastOperation = "delete_user_card_executed";
                    break;
            }
            return lastOperation;
        }

        @Override
        protected void onPostExecute(Object resultString2) {
            super.onPostExecute((String) resultString2);
            final String resultString = (String) resultString2;
            refreshLayout.setRefreshing(false);
            // The list fetch rebinds the adapter to BrideroAnalytics.sentItems and reselects the
            // preferred method. A save with status "1" sets card_store_flag and refetches, and a
            // delete with status "1" refetches. The gateway's message is shown after either.
            if (lastOperation.equals("get_user_cards_executed")) {
                try {
                    cardAdapter = new CardAdapter(BrideroAnalytics.sentItems);
                    savedCardsList.setAdapter(cardAdapter);
                    selectPreferredPayment();
                } catch (Exception e) {
                    Log.e("error", "error on get cds post execute" + e);
                    Toast.makeText(PaymentsActivity.this, R.string.msg_card_unavailable, Toast.LENGTH_SHORT).show();
                }
            } else if (resultString.equals("save_user_card_executed")) {
                try {
                    if (executionStatus.trim().equals("1")) {
                        progressMessage = "Fetching card data";
                        new CardTask().execute("get_user_cards");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("card_store_flag", "1");
                        editor.commit();
                    }
                    Toast.makeText(PaymentsActivity.this, messageString, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("crash", "error on save card execute");
                }

            } else if (lastOperation.equals("delete_user_card_executed")) {
                if (executionStatus.trim().equals("1")) {
                    progressMessage = getString(R.string.async_fetch_card);
                    new CardTask().execute("get_user_cards");
                }
                Toast.makeText(PaymentsActivity.this, messageString, Toast.LENGTH_LONG).show();

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The refresh spinner stays up until onPostExecute.
            refreshLayout.setRefreshing(true);

        }

    }

    //***Adapter listing the saved payment options***//
    public final class CardAdapter extends RecyclerView.Adapter {
        final ArrayList<HashMap<String, String>> cards;

        CardAdapter(ArrayList<HashMap<String, String>> data) {
            cards = data;
        }

        //***This is a method for getting the count of rows in the assigned variable on this class***//
        @Override
        public int getItemCount() {
            return cards.size();
        }

        //***This method is for creating a holder for each row in a recycler view***//
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_cards_plain, parent, false);
            return new CardViewHolder(itemView);
        }

        //***This method is for binding each value with its assigned holder for each row in a recycler view***//
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CardViewHolder viewHolder = (CardViewHolder) holder;
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(viewHolder.itemView);
            // Each entry is a string map. card_mode picks the label, and any mode other than CC,
            // NB or UPI reads as a debit card.
            viewHolder.nameLabel.setText(cards.get(position).get("card_validity"));
            viewHolder.cardNoLabel.setText(cards.get(position).get("card_no"));
            switch (cards.get(position).get("card_mode")) {
                case "CC":
                    viewHolder.validityLabel.setText("Credit\nCard");
                    break;
                case "NB":
                    viewHolder.validityLabel.setText("Net\nBanking");
                    break;
                case "UPI":
                    viewHolder.validityLabel.setText("UPI");
                    break;
                default:
                    viewHolder.validityLabel.setText("Debit\nCard");
                    break;
            }
            // card_type holds a drawable id as text; a non-numeric value throws.
            viewHolder.cardImage.setImageResource(Integer.parseInt(cards.get(position).get("card_type")));
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(PaymentsActivity.this, viewHolder.menuButton);
                    popup.getMenuInflater().inflate(R.menu.card_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            // Pay takes the entry's mode and original_card_no as the token, then
                            // opens the saved tab with CVV focused.
                            if (id == R.id.action_pay) {
                                paymentMode = cards.get(position).get("card_mode");
                                cardToken = cards.get(position).get("original_card_no");
                                cvvLayout.getEditText().setText("");
                                expiryLayout.getEditText().setText("");
                                savedCardTab.performClick();
                                updateAmounts();
                                cvvLayout.requestFocus();
                            } else if (id == R.id.action_copy) {
                                ClipboardManager clipboard = (ClipboardManager) PaymentsActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("saved card", cards.get(position).get("card_name"));
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(PaymentsActivity.this, R.string.msg_copied, Toast.LENGTH_LONG).show();
                            } else if (id == R.id.action_remove && (cards.get(position).get("card_mode").equals("NB") || cards.get(position).get("card_mode").equals("UPI"))) {
                                cards.remove(position);
                                notifyDataSetChanged();
                                saveLocalCards(cards);
                            } else if (id == R.id.action_remove) {
                                cardToken = cards.get(position).get("card_token");
                                payuCommand = "delete_user_card";
                                progressMessage = getResources().getString(R.string.async_delete_saved);
                                new CardTask().execute(payuCommand);
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an entry switches to its section and pre-fills it. Net banking
                    // selects the bank by name in the spinner and UPI fills the ID. A card shows
                    // its number with expiry hidden and sets mode SC with its card_token.
                    // tempPaymentMode keeps the entry's own mode for the gateway step.
                    paymentMode = cards.get(position).get("card_mode");
                    cardToken = cards.get(position).get("original_card_no");
                    cvvLayout.getEditText().setText("");
                    expiryLayout.getEditText().setText("");
                    savedCardTab.performClick();
                    updateAmounts();
                    cvvLayout.requestFocus();
                    saveCardCheckBox.setVisibility(View.GONE);
                    tempPaymentMode = paymentMode;
                    if (paymentMode.equals("NB")) {
                        hideView(savedCardLayout);
                        showView(netBankingLayout);
                        netBankingRadioGroup.setVisibility(View.GONE);
                        // indexOf matches the stored name against bankNames, and the result is
                        // used as the spinner position.
                        bankSpinner.setSelection(bankNames.indexOf(cards.get(position).get("original_card_no")), true);
                    } else if (paymentMode.equals("UPI")) {
                        hideView(savedCardLayout);
                        showView(upiFormLayout);
                        upiIdRadio.setChecked(true);
                        upiIdLayout.getEditText().setText(cards.get(position).get("original_card_no"));
                    } else {
                        hideView(savedCardLayout);
                        showView(cardFormLayout);
                        cardNoLayout.getEditText().setText(cards.get(position).get("original_card_no"));
                        cardNoLayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, Integer.parseInt(cards.get(position).get("card_type")), 0);
                        expiryLayout.setVisibility(View.GONE);
                        cardToken = cards.get(position).get("card_token");
                        paymentMode = "SC";
                    }
                }
            });
        }

        //***This class maps the attributes we get from a card recycler list adapter row***//
        public final class CardViewHolder extends RecyclerView.ViewHolder {
            final LinearLayout cardLayout;
            final TextView validityLabel;
            final TextView nameLabel;
            final TextView cardNoLabel;
            final ImageView cardImage;
            final ImageButton menuButton;

            CardViewHolder(View view) {
                super(view);
                cardLayout = (LinearLayout) view.findViewById(R.id.cardview_managecards);
                validityLabel = (TextView) view.findViewById(R.id.card_validity_label);
                nameLabel = (TextView) view.findViewById(R.id.card_name_label);
                cardNoLabel = (TextView) view.findViewById(R.id.card_no_label);
                cardImage = (ImageView) view.findViewById(R.id.card_imageview);
                menuButton = (ImageButton) view.findViewById(R.id.card_menu);
            }

        }
    }

    //***This class is for handling all parts related to payment process through server or gateway***//
    final class PaymentTask extends AsyncTask<String, String, Object> {
        String executionStatus = "";
        double appVersion = 0;

        //***This method is for executing a function on background and issue an action based on 'What is to execute' string***//
        @Override
        protected Object doInBackground(String... params) {
            try {
                // versionName is sent as a number: "2.5" gives 2.5, while a name with two dots
                // fails to parse and leaves 0.
                appVersion = Double.parseDouble(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (Exception e) {
                Log.e("error", "cant get app version");
            }
            switch (params[0]) {
                case "transaction_main":
                case "transaction_update":
                    try {
                        txnData = new JSONObject();
                        // Each extra is copied into the payload first, skipping any value
                        // JSONObject rejects, so the fields put afterwards replace any extra with
                        // the same key.
                        for (String key : paymentExtras.keySet()) {
                            try {
                                txnData.put(key, paymentExtras.get(key));
                            } catch (JSONException jse) {
                            }
                        }
                        txnData.put("loginid", loginId);
                        // The partner reference key depends on the operator: Domestic uses
                        // partnerRefId, all others PartnerreferenceID.
                        if (operator.equals("Domestic")) {
                            txnData.put("partnerRefId", txnId);
                        } else {
                            txnData.put("PartnerreferenceID", txnId);
                        }
                        txnData.put("txn_id", txnId);
                        txnData.put("payment_status", txnStatus);
                        txnData.put("payment_through", paymentMode);
                        txnData.put("gateway_id", gatewayId);
                        txnData.put("payment_id", paymentId);
                        txnData.put("u_id", getAndroidId());
                        txnData.put("platform", "ANDROID");
                        txnData.put("app_version", appVersion);
                        txnData.put("additional_charges", additionalCharges);
                        txnData.put("op_type", "proceed");
                        if (subcategory.equals("Flight")) {
                            // Flight bookings carry booking_request as JSON text in the extras,
                            // and it is sent as a nested object.
                            JSONObject requestJson = new JSONObject(paymentExtras.getString("booking_request"));
                            txnData.put("booking_request", requestJson);
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        // The payload is stored synchronously in temp_data before the call is
                        // made.
                        editor.putString("temp_data", txnData.toString()).commit();
                        ApiClient client = ApiClient.getInstance(PaymentsActivity.this);
                        txnResponse = client.requestJson("Txn/PerformTxn", txnData.toString());
                        lastOperation = "transactioncall_executed";
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultCode = 4;
                        Log.e("crash", "error on txn main");
                        lastOperation = "transactioncall_executed";
                    }
                    break;
                case "get_points":
                    try {
                        JSONObject pointsRequest = new JSONObject();
                        JSONObject payload = new JSONObject();
                        pointsRequest.put("loginid", loginId);
                        payload.put("get_points_request", pointsRequest);
                        ApiClient client = ApiClient.getInstance(PaymentsActivity.this);
                        txnResponse = client.requestJson("Data/GetPoints", pointsRequest.toString());
                        lastOperation = "get_points_executed";
                    } catch (Exception e) {
                        resultCode = 4;
                        Log.e("crash", "error getting points");
                        lastOperation = "get_points_executed";
                    }
                    break;
                case "get_orderid":
                    try {
                        // Saving the chosen entry happens before the order, on this background
                        // thread.
                        if (saveCardCheckBox.isChecked()) {
                            saveCardEntry();
                        }
                        // Subscribes to a messaging topic named after the subcategory with spaces
                        // removed, so "Data Card" becomes "DataCard".
                        FirebaseMessaging.getInstance().subscribeToTopic(subcategory.replaceAll(" ", "")).addOnSuccessListener(new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object o) {
                                Log.i("topic", "success");
                            }
                        });
                        // The amount is read back from the pay button: "₹" and the
                        // make_payment_alone text are removed and the rest is parsed. The label
                        // written by updateAmounts must therefore leave only a number after that;
                        // for example, 1520 is sent as "1520.00".
                        payAmount = payButton.getText().toString().replace("₹", "").
                                replace(getString(R.string.make_payment_alone), "").trim();
                        payAmount = String.valueOf(paymentFormat.format(Double.parseDouble(payAmount)));
                        walletOrderJson = new JSONObject();
                        walletOrderJson.put("loginid", prefs.getString("loginid", ""));
                        walletOrderJson.put("amount", payAmount);
                        walletOrderJson.put("final_amount", payAmount);
                        // customer_id is written twice, and the later customerId value wins.
                        // Fields put before the extras loop can be replaced by an extra of the
                        // same name, while fields put after it replace such extras.
                        walletOrderJson.put("customer_id", "YOUR_MERCHANT_ID");
                        if (paymentMode.equalsIgnoreCase("UPI") && upiIdRadio.isChecked()) {
                            walletOrderJson.put("upi_id", upiIdLayout.getEditText().getText().toString().trim());
                        }
                        walletOrderJson.put("temp_payment_through", tempPaymentMode);
                        walletOrderJson.put("customer_email", prefs.getString("email", ""));
                        walletOrderJson.put("customer_phone", prefs.getString("loginid", ""));
                        walletOrderJson.put("product_id", category);
                        walletOrderJson.put("description", subcategory);
                        for (String key : paymentExtras.keySet()) {
                            try {
                                walletOrderJson.put(key, paymentExtras.get(key));
                            } catch (JSONException jse) {
                            }
                        }
                        walletOrderJson.put("customer_id", customerId);
                        walletOrderJson.put("additional_amount", additionalCharges);
                        walletOrderJson.put("pg_amount", pgAmount);
                        walletOrderJson.put("user_type", prefs.getString("user_type", "USR"));
                        walletOrderJson.put("gateway_id", gatewayId);
                        walletOrderJson.put("payment_through", paymentMode);
                        walletOrderJson.put("u_id", getAndroidId());
                        walletOrderJson.put("platform", "ANDROID");
                        walletOrderJson.put("platform_version", Build.VERSION.RELEASE);
                        JSONObject orderJson = walletOrderJson;
                        NetworkChecker checker = networkHelper;
                        // Network type label: WIFI; a 2G, 3G or 4G group from the mobile subtype
                        // code, with unlisted codes giving "?"; UNK for other transports; and "-"
                        // when not connected.
                        checker.connectivityManager = (ConnectivityManager) checker.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = checker.connectivityManager.getActiveNetworkInfo();
                        String networkType;
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                networkType = "WIFI";
                            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 7:
                                    case 11:
                                        networkType = "2G";
                                        break;
                                    case 3:
                                    case 5:
                                    case 6:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 12:
                                    case 14:
                                    case 15:
                                        networkType = "3G";
                                        break;
                                    case 13:
                                        networkType = "4G";
                                        break;
                                    default:
                                        networkType = "?";
                                        break;
                                }
                            } else {
                                networkType = "UNK";
                            }
                        } else {
                            networkType = "-";
                        }
                        orderJson.put("network_type", networkType);
                        walletOrderJson.put("app_version", appVersion);
                        ApiClient client = ApiClient.getInstance(PaymentsActivity.this);
                        txnResponse = client.requestJson("Txn/CreateTxn", walletOrderJson.toString());
                        lastOperation = "get_orderid_executed";
                    } catch (Exception e) {
                        txnResponse = null;
                        e.printStackTrace();
                    }
                    // lastOperation is set even after a failure, so the post step reports the null
                    // txnResponse.
                    lastOperation = "get_orderid_executed";
                    break;
                case "update_favorites":
                    try {
                        JSONObject requestJson = new JSONObject();
                        requestJson.put("txn_id", txnId);
                        requestJson.put("favourite_name", favouriteName);
                        requestJson.put("type", "save");
                        ApiClient client = ApiClient.getInstance(PaymentsActivity.this);
                        txnResponse = client.requestJson("Data/UpdateFavourites", requestJson.toString());
                        lastOperation = "update_favorites_executed";
                    } catch (Exception e) {
                        resultCode = 4;
                        Log.e("crash", "error updating favorites");
                        lastOperation = "update_favorites_executed";
                        e.printStackTrace();
                    }
                    break;
                case "get_all":
                    try {
                        PayuFetcher payuFetcher = new PayuFetcher(PaymentsActivity.this);
                        payuFetcher.fetchBankList();
                        payuFetcher.fetchSavedCards();
                        lastOperation = "get_all_executed";
                    } catch (Exception e) {
                        Log.e("crash", e.toString());
                        lastOperation = "get_all_executed";
                    }
                    break;
            }
            return lastOperation;
        }

        //***This method is for getting return data from executing in thread and issue what to do function based on 'What was executed' string from executing parameter***//
        @Override
        protected void onPostExecute(Object resultObject) {
            String result = (String) resultObject;
            super.onPostExecute(result);
            // progressDialog holds the dialog of the most recently started PaymentTask, so this
            // dismisses that one.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result.equals("get_all_executed")) {

            } else if (result.equals("transactioncall_executed")) {
                // The summary opens only if the activity is not finishing, and its result returns
                // as code 222.
                if (!isFinishing()) {
                    try {
                        Intent gotoSummary = new Intent(PaymentsActivity.this, SummaryActivity.class);
                        gotoSummary.putExtra("txn_out", txnResponse.toString());
                        gotoSummary.putExtra("txn_data", txnData.toString());
                        startActivityForResult(gotoSummary, 222);
                        hideKeyboard();
                    } catch (Exception e) {
                        Log.e("crash", "error txn post execute " + e.toString());
                        e.printStackTrace();
                    }
                }
            } else if (lastOperation.equals("update_favorites_executed")) {
                Toast.makeText(PaymentsActivity.this, R.string.msg_added_to_favorites, Toast.LENGTH_SHORT).show();
                Intent gotoSummary = getIntent();
                gotoSummary.putExtra("action", "");
                setResult(resultCode, gotoSummary);
                finish();
            } else if (lastOperation.equals("get_points_executed")) {

            } else if (lastOperation.equals("get_orderid_executed")) {
                if (txnResponse == null) {
                    payScroll.setVisibility(View.VISIBLE);
                    showMessageSheet(getString(R.string.error_network));
                    return;
                }
                try {
                    payScroll.setVisibility(View.INVISIBLE);
                    Log.i("create out", txnResponse.toString());
                    JSONObject payuPayloadJson = txnResponse.has("data") ? txnResponse.getJSONObject("data") : new JSONObject();
                    // The order's txn_id becomes both txnId and executionStatus; the routes below
                    // use executionStatus as the order id and payment reference.
                    txnId = executionStatus = payuPayloadJson.optString("txn_id", "");
                    String route = payuPayloadJson.optString("route", "");
                    // Only flag 1 with status CREATED proceeds, and the route string then picks
                    // the gateway.
                    if (txnResponse.optInt("flag", 0) == 1 && payuPayloadJson.optString("status", "").equalsIgnoreCase("CREATED")) {
                        if (route.equalsIgnoreCase("payu")) {
                            try {
                                payScroll.setVisibility(View.INVISIBLE);
                                hideKeyboard();
                                logSelection("Payment NetType", "");
                                gatewayId = "0000000002";
                                String nameOnCard = userName.replaceAll("[^a-zA-Z0-9]", "");
                                // Hash input: key, txn id, amount, category, user name and email,
                                // then empty fields and payuVar2, joined by "|". These values must
                                // match the ones set on the params below.
                                payuHashInput = payuKey + "|" + txnId + "|" + payAmount + "|" + category + "|" +
                                        userName + "|" + userEmail + "|||||||||||" + payuVar2;
                                final CustomBrowserConfig browserConfig = new CustomBrowserConfig(payuKey, txnId);
                                browserConfig.setAutoApprove(true);
                                browserConfig.setPostURL("https://secure.payu.in/_payment");
                                // This setAutoApprove call replaces the one above, so parse_otp
                                // decides.
                                browserConfig.setAutoApprove(prefs.getBoolean("parse_otp", false));
                                browserConfig.setAutoSelectOTP(prefs.getBoolean("approve_otp", false));
                                browserConfig.setEnableSurePay(1);
                                browserConfig.setDisableBackButtonDialog(false);
                                com.payu.india.Model.PaymentParams mPaymentParams = new com.payu.india.Model.PaymentParams();
                                com.payu.india.Payu.Payu.setInstance(PaymentsActivity.this);
                                mPaymentParams.setKey(payuKey);
                                mPaymentParams.setAmount(payAmount);
                                mPaymentParams.setProductInfo(category);
                                mPaymentParams.setFirstName(userName);
                                mPaymentParams.setEmail(userEmail);
                                mPaymentParams.setPhone(loginId);
                                mPaymentParams.setTxnId(txnId);
                                mPaymentParams.setSurl(getResources().getString(R.string.m_url) + "Txn/Receive/");
                                mPaymentParams.setFurl(getResources().getString(R.string.m_url) + "Txn/Receive/");
                                mPaymentParams.setUdf1("");
                                mPaymentParams.setUdf2("");
                                mPaymentParams.setUdf3("");
                                mPaymentParams.setUdf4("");
                                mPaymentParams.setUdf5("");
                                mPaymentParams.setHash(digestHex("SHA-512", payuHashInput));
                                // mPaymentParams.W = 1; (an int flag of the old PayU SDK, probably enableOneClickPayment: payu-sdk 5.4.0 has no such member)
                                com.payu.paymentparamhelper.PostData response;
                                // Post data is built per mode: UPI with the typed ID, SC with the
                                // saved token and CVV, NB with a bank code, and anything else as a
                                // new card with number, expiry year as 20YY, and CVV.
                                switch (paymentMode) {
                                    case "UPI":
                                        mPaymentParams.setVpa(upiIdLayout.getEditText().getText().toString().trim());
                                        response = new com.payu.india.PostParams.PaymentPostParams(mPaymentParams, "upi").getPaymentPostParams();
                                        break;
                                    case "SC":
                                        // SC is replaced by the saved entry's own mode before the
                                        // transaction is reported.
                                        paymentMode = tempPaymentMode;
                                        mPaymentParams.setUserCredentials(payuVar1);
                                        mPaymentParams.setCardToken(cardToken);
                                        mPaymentParams.setCardName(nameOnCard);
                                        mPaymentParams.setNameOnCard(nameOnCard);
                                        mPaymentParams.setCvv(cvvLayout.getEditText().getText().toString().trim());
                                        response = new com.payu.india.PostParams.PaymentPostParams(mPaymentParams, "CC").getPaymentPostParams();
                                        break;
                                    case "NB":
                                        if (cardType.equalsIgnoreCase("None")) {
                                            // With no named bank chosen, the code comes from
                                            // bankIds at the spinner position.
                                            cardType = bankIds.get(bankSpinner.getSelectedItemPosition());
                                        }
                                        browserConfig.setViewPortWideEnable(true);
                                        mPaymentParams.setBankCode(cardType);
                                        response = new com.payu.india.PostParams.PaymentPostParams(mPaymentParams, "NB").getPaymentPostParams();
                                        break;
                                    default:
                                        String[] expiryValues = expiryLayout.getEditText().getText().toString().split("/");
                                        mPaymentParams.setCardNumber(cardNoLayout.getEditText().getText().toString().replaceAll("-", "").trim());
                                        mPaymentParams.setCardName(nameOnCard);
                                        mPaymentParams.setNameOnCard(nameOnCard);
                                        mPaymentParams.setExpiryMonth(expiryValues[0]);
                                        mPaymentParams.setExpiryYear("20" + expiryValues[1]);
                                        mPaymentParams.setCvv(cvvLayout.getEditText().getText().toString().trim());
                                        response = new com.payu.india.PostParams.PaymentPostParams(mPaymentParams, "CC").getPaymentPostParams();
                                        break;
                                }
                                // Only code 0 opens the custom browser; any other code shows the
                                // builder's message as a toast.
                                if (response.getCode() == 0) {
                                    final com.payu.india.Model.PayuConfig coBean = new com.payu.india.Model.PayuConfig();
                                    coBean.setEnvironment(0);
                                    coBean.setData(response.getResult());
                                    browserConfig.setPayuPostData(coBean.getData());
                                    PayUCustomBrowserCallback browserCallback = new PayUCustomBrowserCallback() {

                                        //***This method is for getting response from payu gateway***//
                                        @Override
                                        public void onPaymentSuccess(String payuResponse, String merchantResponse) {
                                            // Success reports Captured with the order id as
                                            // payment id, failure reports Failed, and
                                            // back-approval reports Cancelled. Each starts
                                            // transaction_main, whose reply opens the summary.
                                            paymentId = executionStatus;
                                            txnStatus = "Captured";
                                            progressMessage = "Processing Payment..";
                                            nextAction = "transaction_main";
                                            new PaymentTask().execute(nextAction);
                                        }

                                        @Override
                                        public void onPaymentFailure(String payuResponse, String merchantResponse) {
                                            txnStatus = "Failed";
                                            progressMessage = "Processing Payment..";
                                            nextAction = "transaction_main";
                                            new PaymentTask().execute(nextAction);
                                        }

                                        @Override
                                        public void onPaymentTerminate() {
                                        }

                                        @Override
                                        public void onBackApprove() {
                                            txnStatus = "Cancelled";
                                            progressMessage = getString(R.string.async_cancel_txn);
                                            nextAction = "transaction_main";
                                            new PaymentTask().execute(nextAction);
                                        }
                                    };
                                    new CustomBrowser().addCustomBrowser(PaymentsActivity.this, browserConfig, browserCallback);
                                    return;
                                }
                                Toast.makeText(PaymentsActivity.this, response.getResult(), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (route.equalsIgnoreCase("axis")) {
                            if (paymentMode.equalsIgnoreCase("UPI")) {
                                if (upiAppRadio.isChecked()) {
                                    String payMessage = operator + " " + subcategory;
                                    String upiTempUrl = "upi://pay?pa=merchantpay@exampleupi&pn=" + URLEncoder.encode(userName) + "&mc=7299&tid=" + executionStatus + "&tr=" + executionStatus + "&tn=" + payMessage + "&am=" + payAmount + "&cu=INR&refUrl=null";
                                    try {
                                        // Spaces are replaced with "+" before parsing, so the note
                                        // stays within one parameter.
                                        Uri upiUri = Uri.parse(upiTempUrl.replace(" ", "+"));
                                        Intent intent = new Intent(Intent.ACTION_VIEW, upiUri);
                                        startActivityForResult(intent, 420);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        // With no app for the intent, the ID option is selected
                                        // instead.
                                        showMessageSheet(getString(R.string.error_noupi));
                                        upiIdRadio.performClick();
                                    }
                                } else {
                                    try {
                                        // Shows the pending view with amount and txn id, then
                                        // starts the 200-second timer and the first status poll
                                        // for the order id.
                                        upiAwaitingPayment = true;
                                        progressDialog.dismiss();
                                        upiPendingView = findViewById(R.id.upi_layout);
                                        TextView amountText = (TextView) upiPendingView.findViewById(R.id.bill_amount_text);
                                        amountText.setText(payAmount);
                                        TextView txnIdText = (TextView) upiPendingView.findViewById(R.id.txnid_text);
                                        txnIdText.setText(txnId);
                                        timerText = (TextView) upiPendingView.findViewById(R.id.timer_text);
                                        upiPendingView.setVisibility(View.VISIBLE);
                                        payScroll.setVisibility(View.GONE);
                                        paymentTimer = new PaymentTimer();
                                        paymentTimer.start();
                                        upiAwaitingPayment = true;
                                        checkUpiStatus(executionStatus);
                                    } catch (Exception e) {
                                        Log.e("crash", "crash in server response on logout " + e.toString());
                                        e.printStackTrace();
                                    }
                                }
                            } else if (paymentMode.equalsIgnoreCase("DC")) {
                                Environment.configure("https://axisbank.dortarix.in", "YOUR_MERCHANT_ID");
                                CardPayment cardPayment = new CardPayment();
                                cardPayment.setOrderId(executionStatus);
                                cardPayment.setMerchantId("YOUR_MERCHANT_ID");
                                String nameOnCard = userName.replaceAll("[^a-zA-Z0-9]", "");
                                String[] monthYear = expiryLayout.getEditText().getText().toString().split("/");
                                cardPayment.setNameOnCard(nameOnCard).setCardNumber(cardNoLayout.getEditText().getText().toString().replaceAll("-", "").trim()).
                                        setCardExpMonth(monthYear[0]).
                                        setCardExpYear("20" + monthYear[1]).
                                        setAuthType("").setCardSecurityCode(cvvLayout.getEditText().getText().toString().trim());
                                // Reaching a URL that matches the end regex reports Pending; an
                                // aborted transaction reports Failed with payment id None.
                                cardPayment.setEndUrlRegexes(new String[]{".*https://www.payments.example:8443/AppServer/Txn/Receive2.*"}).startPayment(PaymentsActivity.this, new BrowserParams(), new BrowserCallback() {

                                    @Override
                                    public void endUrlReached(WebView webView, JSONObject data) {
                                        GodelTracker.getInstance().trackPaymentStatus(txnId, GodelTracker.SUCCESS);
                                        DortarixSafeBrowser.exit();
                                        txnStatus = "Pending";
                                        progressMessage = getString(R.string.async_process_txn);
                                        nextAction = "transaction_main";
                                        new PaymentTask().execute(nextAction);
                                    }

                                    @Override
                                    public void onTransactionAborted(JSONObject data) {
                                        GodelTracker.getInstance().trackPaymentStatus(txnId, GodelTracker.FAILURE);
                                        DortarixSafeBrowser.exit();
                                        txnStatus = "Failed";
                                        paymentId = "None";
                                        progressMessage = "Processing Payment..";
                                        nextAction = "transaction_main";
                                        new PaymentTask().execute(nextAction);
                                    }
                                }, new APICallback() {

                                    @Override
                                    public void onSuccess(Object data) {
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                    }
                                });
                            }

                        } else if (route.equalsIgnoreCase("OXY")) {
                            // This route has no payment step on the device and reports Pending
                            // straight away.
                            txnStatus = "Pending";
                            progressMessage = getString(R.string.async_process_txn);
                            nextAction = "transaction_main";
                            new PaymentTask().execute(nextAction);
                        }
                    } else {
                        // Any other order reply restores the form and shows its status_msg.
                        payScroll.setVisibility(View.VISIBLE);
                        showMessageSheet(txnResponse.optString("status_msg", ""));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (result.equals("check_coupon_executed")) {

            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // Each task shows a new non-cancelable dialog with the current progressMessage.
                progressDialog = new ProgressDialog(PaymentsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(progressMessage);
                progressDialog.show();
            } catch (Exception e) {
                Log.e("crash", "preex");
            }
        }

    }

}
