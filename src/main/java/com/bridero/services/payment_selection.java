/*
 * Lets the user choose how to pay (saved entry, card, net banking or UPI), checks the chosen form
 * and returns the choice to the launching activity as a result. onCreate applies theme and
 * language, hides all four panels, loads saved entries from BrideroAnalytics.pendingItems or
 * through a background CardTask, fills the bank spinner and then opens a tab. Tab clicks,
 * saved-row clicks and selectPreferredTab all write paymentMode, which the pay button reads to
 * pick its validation branch. CardTask saves, deletes and re-fetches gateway-stored cards and
 * refreshes the list when it finishes.
 */
package com.bridero.services;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * The activity is its own View.OnClickListener, so a single onClick handles the four tabs, the pay
 * button and the terms button, telling them apart by view id.
 */
public class payment_selection extends AppCompatActivity implements View.OnClickListener {

    private final DecimalFormat roundFormat = new DecimalFormat("###.##");
    /**
     * Passed to setResult both when the user leaves through the home arrow and when payment
     * details pass validation; the caller tells the two apart by the extras, not by this code.
     */
    private int resultCode = 10;

    /**
     * Parallel lists: the spinner shows bankNames, and a saved net-banking row is found in it by
     * name with indexOf. onCreate replaces both lists before the spinner is built.
     */
    List<String> bankNames= new ArrayList<>();
    List<String> bankIds= new ArrayList<>();

    private TextView savedCardTab,creditCardTab,netBankingTab, upiTab;
    private RecyclerView cardsRecycler;
    private CardAdapter cardAdapter;
    private BottomSheetBehavior mBottomSheetBehavior;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NetworkChecker nc;
    /**
     * Tab text colours as the layout defines them; each tab click gives these back to the three
     * tabs it does not highlight.
     */
    private ColorStateList oldColors;
    private NestedScrollView scrollView;
    private TextView provisionalchargesText;
    /**
     * One panel per tab. A tab click hides the other three and toggles its own, and a saved-row
     * click hides the saved panel and shows the matching form.
     */
    LinearLayout scCard, ccdcCard, nbCard, upiCard;
    private final String blankValue = "";
    private RadioGroup upiRadioGroup;
    RadioGroup nbRadIOgroup;
    private Button payButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    private int accentColor;
    CheckBox saveCardCheck;
    private RadioButton upi1RadioButton;
    RadioButton upi2RadioButton;

    private String bankName = "",cardType="",cardBank="";
    private int cardImage=0;
    /**
     * Time of the last accepted click on the elapsedRealtime clock; onClick drops any click that
     * arrives within one second of it.
     */
    private long mLastClicktime = 0;

    TextInputLayout cardno_textinputlayout, validity_textinputlayout, cvvno_textinputlayout,upi_textinputlayout;
    Spinner bankSpinner;
    private String fee="0";
    private TextView balanceText;
    private String PAYU_MERCHANT_KEY = "",PAYU_MERCHANT_SALT="",transactionId="";
    private String PayuCommand="",PayuHash ="";

    private final DecimalFormat df2 = new DecimalFormat("#####0.00");
    SharedPreferences prefs = null;

    private boolean shortCardAllowed = false;//allows card numbers of 14 digits or more
    private boolean isError=false;
    private String nullcat="NULL",nbfortimeout="NULL",creditcardfortimeout="NULL";
    /**
     * Current payment mode, read by the pay button to choose its checks. Tab clicks set CC, NB or
     * UPI, saved card rows set SC, and saved net-banking or UPI rows set the row's own card_mode.
     */
    String paymentMode="CC";
    /**
     * Four-letter net-banking code chosen during pay validation. It stays set between presses, and
     * the card-number length check reads it as well.
     */
    private String nbBankCode ="None";
    private String zionhash = blankValue,currentTimeStamp = blankValue,mpin="";
    private String logTokens = "NULL";
    private String name_of_card= "";
    private String PGResponseStatus = "",cvvNumberNB="";
    private String cardTypeImage ="";
    private String merchant_reference_no= "";
    private String error_monthint_v = "";//holds month value of the validity
    private String error_monthint_vreal = "";
    private String error_monthint_yreal= "";//holds year value of the validity
    private final String sms_phone= "",PayuTxtID="",inputName_bankName="",card_number_to_sent="",month_validity="",accountNumberBT="",onlyYearValidity="";
    private String error_cvv="";
    private String selectedBank="null";
    /**
     * Token of the saved card picked in the list. SC validation needs it non-empty, deleting a
     * card sends it to the gateway, and selectPreferredTab clears it when it opens the saved tab.
     */
    String SavedToken="";
    private JSONObject jObject_userCard = null;
    private JSONObject savedCardsJson = null;
    private String error_cardno = "";
    private String error_monthreal = "";
    /**
     * Tab to open first. selectPreferredTab maps CC/DC, UPI and NB to their tabs and treats any
     * other value, this empty default included, as no preference.
     */
    private String preferredMode = "";
    private String progressMessage = "";

    private double greaterAmount=0.0d;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences are loaded first because the language choice below and the card flags later
        // in this method both come from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Theme and accent style are applied before super.onCreate and setContentView, since a
        // theme changed after the views are inflated would not style them.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
//language determination
        Locale newLocale = new Locale(prefs.getString("pref_lang","en"));
        // Both the JVM default locale and the resource configuration are switched, so getString
        // and the layout inflated below resolve strings in the chosen language. pref_lang falls
        // back to en.
        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.setLocale(newLocale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());//language determination

        setContentView(R.layout.activity_payment_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar was just called, so an action bar exists here. The up arrow it shows
        // is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        nc = new NetworkChecker(this);

        // Tabs text1 to text4 are saved entries, card, net banking and UPI, in that order. onClick
        // tells them apart by these ids.
        savedCardTab=(TextView)findViewById(R.id.text1);
        savedCardTab.setOnClickListener(this);

        creditCardTab=(TextView)findViewById(R.id.text2);
        creditCardTab.setOnClickListener(this);

        netBankingTab=(TextView)findViewById(R.id.text3);
        netBankingTab.setOnClickListener(this);

        upiTab=(TextView)findViewById(R.id.text4);
        upiTab.setOnClickListener(this);

        balanceText=(TextView)findViewById(R.id.balance_text);
        bankSpinner=(Spinner) findViewById(R.id.bank_spinner);
        scrollView = (NestedScrollView) findViewById(R.id.fullpayment_layout);
        provisionalchargesText=(TextView)findViewById(R.id.provisionalcharges_text);

        cardno_textinputlayout = (TextInputLayout) findViewById(R.id.cardno_autotext_layout);
        cardno_textinputlayout.setLongClickable(false);

        validity_textinputlayout = (TextInputLayout) findViewById(R.id.expiry_autotext_layout);
        cvvno_textinputlayout = (TextInputLayout) findViewById(R.id.cvvno_autotext_layout);
        nbRadIOgroup=(RadioGroup) findViewById(R.id.nb_radiogroup);

        payButton = (Button) findViewById(R.id.pay_button);
        payButton.setOnClickListener(this);

        TypedValue typedValue = new TypedValue();
        // accentColor keeps its default of 0 when the theme defines no colorAccent. It is the
        // colour of the highlighted tab label.
        if (getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)) {
            accentColor = typedValue.data;
        }

        // Read from savedCardTab before any tab has been coloured, so it holds the layout's own
        // colours rather than the accent.
        oldColors =  savedCardTab.getTextColors();
        saveCardCheck = (CheckBox) findViewById(R.id.savecard_checkbox);
        // All four panels start hidden. The first visible one appears only when selectPreferredTab
        // or the user opens a tab.
        scCard = (LinearLayout) findViewById(R.id.sc_card);
        scCard.setVisibility(View.GONE);
        ccdcCard = (LinearLayout) findViewById(R.id.ccdc_card);
        ccdcCard.setVisibility(View.GONE);
        nbCard = (LinearLayout) findViewById(R.id.nb_card);
        nbCard.setVisibility(View.GONE);
        upiCard = (LinearLayout) findViewById(R.id.upi_card);
        upiCard.setVisibility(View.GONE);
        upiRadioGroup = (RadioGroup) findViewById(R.id.upi_radiogroup);
        upi1RadioButton = (RadioButton) findViewById(R.id.upi1_radiobutton);
        upi2RadioButton = (RadioButton) findViewById(R.id.upi2_radiobutton);
        upi_textinputlayout = (TextInputLayout) findViewById(R.id.upi_autotext_layout);
        upi_textinputlayout.setVisibility(View.GONE);

        upiRadioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (upi1RadioButton.isChecked()) {
                upi_textinputlayout.setVisibility(View.GONE);
                saveCardCheck.setVisibility(View.GONE);
                //Check if any UPI id app is installed
                final String scheme = "upi://pay";
                Uri uri = Uri.parse(scheme);
                Intent payIntent = new Intent("android.intent.action.VIEW");
                payIntent.setData(uri);
                ActivityInfo activityInfo = payIntent.resolveActivityInfo(getPackageManager(), 0);
                if (activityInfo == null) {
                    showMessageSheet(getString(R.string.error_noupi));//inform the user
                    upi2RadioButton.setChecked(true);
                    saveCardCheck.setVisibility(View.VISIBLE);
                }
            }
            else if (upi2RadioButton.isChecked()) {
                // Typing an id needs the id field, and the save check box is offered with this
                // option only.
                upi_textinputlayout.setVisibility(View.VISIBLE);
                saveCardCheck.setVisibility(View.VISIBLE);
            }
        });
        // Orientation 1 is LinearLayoutManager.VERTICAL. The divider decoration takes the same
        // orientation, so lines fall between rows.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, 1, false);
        cardsRecycler = (RecyclerView) findViewById(R.id.managecards_recyclerview);
        cardsRecycler.setLayoutManager(mLayoutManager);
        cardsRecycler.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                cardsRecycler.getContext(),
                mLayoutManager.getOrientation()
        );
        cardsRecycler.addItemDecoration(dividerItemDecoration);

        Log.i("fff","card store stat is "+prefs.getString("card_store_flag", ""));
        // A card_store_flag of 1 means saved entries may exist. Reuse
        // BrideroAnalytics.pendingItems if it already has items; otherwise fetch in CardTask,
        // whose onPostExecute then opens the tab. Any other flag value opens a tab right away with
        // no list.
        if (prefs.getString("card_store_flag", "").equals("1")) {

            if (BrideroAnalytics.pendingItems != null && !BrideroAnalytics.pendingItems.isEmpty()) {
                // The adapter keeps this very list object, so removals made in the adapter change
                // BrideroAnalytics.pendingItems too.
                cardAdapter = new CardAdapter(BrideroAnalytics.pendingItems);

                cardsRecycler.setAdapter(cardAdapter);
                // Tab selection is posted to run 500 ms later on the main thread, not inline.
                new Handler().postDelayed(this::selectPreferredTab, 500);
            }
            else {
                progressMessage = getString(R.string.async_fetch_card);
                nc.isConnected();
                new CardTask().execute("get_user_cards");
            }
        } else {
            selectPreferredTab();
        }
        //Prepare bank names on the spinner
        if (prefs.getString("local_banklist_name","").length()<10)
        {
            // Stored JSON shorter than 10 characters falls back to the resource arrays. This
            // covers the empty default when nothing is stored, and an empty array [] of 2
            // characters.
            bankNames= Arrays.asList(getResources().getStringArray(R.array.banks_category));
            bankIds=Arrays.asList(getResources().getStringArray(R.array.banks_category_id));
        }
        else
        {
            Gson gson = new Gson();
            String json = prefs.getString("local_banklist_name", null);
            Type type = new com.google.gson.reflect.TypeToken<ArrayList<String>>() {}.getType();
            // Both lists were stored as JSON string arrays and are read with the same
            // ArrayList<String> type token. The name and id lists are expected to line up by
            // index.
            bankNames= gson.fromJson(json, type);
            json=prefs.getString("local_banklist_id", null);
            bankIds= gson.fromJson(json, type);
        }

        // The spinner shows bankNames in order. Net-banking validation treats position 0, the
        // first entry, as no bank chosen.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, bankNames);
        bankSpinner.setAdapter(adapter);
    }

    private BottomSheetDialog sheetDialog;
    /**
     * Shows a dismissible bottom sheet with the fixed title Message and the given text. The close
     * button reads the sheetDialog field when tapped, and the dismiss listener clears that field
     * again.
     */
    private void showMessageSheet(String message) {
        if (mBottomSheetBehavior != null && mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        View view = getLayoutInflater().inflate(R.layout.sheet_common, null);
        TextView txtAddress = view.findViewById(R.id.name);
        txtAddress.setText("Message");

        // Text of three characters or fewer is replaced by the general error string. Example: when
        // only the CVV fails, the pay button calls this with an empty error_cardno, and the sheet
        // shows R.string.error_general.
        if (message.length() > 3) {
            ((TextView) view.findViewById(R.id.address)).setText(message);
        }
        else {
            ((TextView) view.findViewById(R.id.address)).setText(R.string.error_general);
        }

        view.findViewById(R.id.bt_close).setOnClickListener(v -> sheetDialog.dismiss());
        sheetDialog = new BottomSheetDialog(this);


        // The activity theme and accent are applied again before the sheet's content view is set.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        sheetDialog.setContentView(view);
        // On API 21 and later the sheet's window gets a translucent status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = sheetDialog.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        sheetDialog.show();
        // Set after show. Clearing the field on dismiss leaves the close lambda pointing only at
        // whichever sheet is current.
        sheetDialog.setOnDismissListener(dialog -> sheetDialog = null);

    }


    /**
     * Home/up returns the launching intent with action FAILURE and finishes. Every menu item,
     * handled or not, is reported as consumed by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            Intent intent=getIntent();
            intent.putExtra("action","FAILURE");
            setResult(resultCode,intent);
            finish();
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        // Clicks within 1000 ms of the previous accepted one are ignored. This includes
        // performClick calls from selectPreferredTab, which pass through this same method.
        if (SystemClock.elapsedRealtime() - mLastClicktime < 1000) {
            return;
        }
        mLastClicktime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            // Each tab case colours its own label with the accent, restores the other three
            // labels, hides the other panels and toggles its own, so a second tap on the same tab
            // closes its panel. The saved tab leaves paymentMode as it was; it becomes SC only
            // through selectPreferredTab or a tapped card row.
            case R.id.text1:
                try {
                    savedCardTab.setTextColor(accentColor);
                    creditCardTab.setTextColor(oldColors);
                    netBankingTab.setTextColor(oldColors);
                    upiTab.setTextColor(oldColors);

                    ccdcCard.setVisibility(View.GONE);
                    nbCard.setVisibility(View.GONE);
                    upiCard.setVisibility(View.GONE);
                    toggleVisibility(scCard);
                    saveCardCheck.setVisibility(View.GONE);
                }
                catch (Exception ex) {
                    Log.e("error", "error in text1 select\n" + ex.toString());
                    ex.printStackTrace();
                }
                break;

            case R.id.text2:
                try {
                    creditCardTab.setTextColor(accentColor);
                    savedCardTab.setTextColor(oldColors);
                    netBankingTab.setTextColor(oldColors);
                    upiTab.setTextColor(oldColors);

                    // The card tab resets the mode to CC and empties the number field, so a number
                    // filled in from a saved row does not carry over.
                    saveCardCheck.setVisibility(View.VISIBLE);
                    saveCardCheck.setChecked(false);

                    paymentMode = "CC";
                    cardno_textinputlayout.getEditText().setText("");
                    scCard.setVisibility(View.GONE);
                    nbCard.setVisibility(View.GONE);
                    upiCard.setVisibility(View.GONE);
                    toggleVisibility(ccdcCard);
                } catch (Exception ex) {
                    Log.e("error", "error in text2 select\n" + ex.toString());
                    ex.printStackTrace();
                }
                break;

            case R.id.text3:
                try {
                    netBankingTab.setTextColor(accentColor);
                    savedCardTab.setTextColor(oldColors);
                    creditCardTab.setTextColor(oldColors);
                    upiTab.setTextColor(oldColors);

                    saveCardCheck.setVisibility(View.VISIBLE);
                    saveCardCheck.setChecked(false);

                    paymentMode = "NB";

                    // Net banking resets the spinner to its first entry and shows the radio list
                    // again, which a tapped saved net-banking row hides.
                    bankSpinner.setSelection(0);
                    scCard.setVisibility(View.GONE);
                    ccdcCard.setVisibility(View.GONE);
                    upiCard.setVisibility(View.GONE);
                    nbRadIOgroup.setVisibility(View.VISIBLE);
                    toggleVisibility(nbCard);
                } catch (Exception ex) {
                    Log.e("error", "error in text3 select\n" + ex.toString());
                    ex.printStackTrace();
                }
                break;

            case R.id.text4:
                try {
                    // UPI starts on the app option. Checking upi1 runs the radio listener, which
                    // hides the id field or, when no handler is installed, falls back to upi2; the
                    // id field is emptied afterwards.
                    saveCardCheck.setChecked(false);
                    upiTab.setTextColor(accentColor);
                    savedCardTab.setTextColor(oldColors);
                    creditCardTab.setTextColor(oldColors);
                    netBankingTab.setTextColor(oldColors);

                    paymentMode = "UPI";
                    upi1RadioButton.setChecked(true);
                    scCard.setVisibility(View.GONE);
                    ccdcCard.setVisibility(View.GONE);
                    nbCard.setVisibility(View.GONE);
                    toggleVisibility(upiCard);
                    upi_textinputlayout.getEditText().setText("");
                } catch (Exception ex) {
                    Log.e("error", "error in text4 select\n" + ex.toString());
                    ex.printStackTrace();
                }
                break;
            // Pay validates the form for paymentMode, then returns the choice only when all three
            // error strings are empty and the device is online.
            case R.id.pay_button:
                //validate everything
                try {
                    // The three error strings are cleared first. Each branch below sets only the
                    // ones it checks, an empty string means passed, and a mode with no case leaves
                    // all three empty.
                    error_cardno = "";
                    error_monthreal = "";
                    error_cvv = "";
                    Log.e("in validate pay tab is", paymentMode);
                    switch (paymentMode) {
                        // CC/DC, CC and DC share the full card checks: number, expiry and CVV.
                        case "CC/DC":
                        case "CC":
                        case "DC":
                            // Dashes are stripped before every check, so a number typed with
                            // dashes is judged by its digits alone.
                            if (cardno_textinputlayout.getEditText().getText().toString().replaceAll("-", "").equals("")) {
                                error_cardno = getString(R.string.error_emptycardno);
                                error_cardno = getString(R.string.error_emptycardno);
                                error_cardno = getString(R.string.error_emptycardno);
                                cardno_textinputlayout.setError(error_cardno);
                            } else if (!isValidCardNumber(cardno_textinputlayout.getEditText().getText().toString().replaceAll("-", ""))) {
                                error_cardno = getString(R.string.error_invalid_cardno);
                                cardno_textinputlayout.setError(error_cardno);
                            } else {
                                // Exactly 16 digits passes. Otherwise an nbBankCode of SMAE or
                                // MAES allows 12 or more digits, shortCardAllowed allows 14 or
                                // more, and every other case fails. Example: 15 digits with
                                // nbBankCode None and shortCardAllowed false gets error_cardno16.
                                if (cardno_textinputlayout.getEditText().getText().toString().replaceAll("-", "").trim().length() != 16) {

                                    if (nbBankCode.equals("SMAE") || nbBankCode.equals("MAES")) {
                                        if (cardno_textinputlayout.getEditText().getText().toString().replaceAll("-", "").trim().length() < 12) {
                                            error_cardno = getString(R.string.error_cardno12);
                                            cardno_textinputlayout.setError(error_cardno);
                                        } else error_cardno = "";
                                    } else {
                                        if (shortCardAllowed) {
                                            if (cardno_textinputlayout.getEditText().getText().toString().replaceAll("-", "").trim().length() < 14) {
                                                error_cardno = getString(R.string.error_cardno14);
                                                cardno_textinputlayout.setError(error_cardno);
                                            } else error_cardno = "";
                                        } else {
                                            error_cardno = getString(R.string.error_cardno16);
                                            cardno_textinputlayout.setError(error_cardno);
                                        }
                                    }


                                } else {
                                    error_cardno = "";
                                    cardno_textinputlayout.setError(null);
                                }
                            }
                            //month year
                            if (validity_textinputlayout.getEditText().getText().toString().length() < 5) {
                                error_monthreal = getString(R.string.error_invalidmonth);
                                validity_textinputlayout.setError(error_monthreal);
                            } else {
                                String[] validityParts = validity_textinputlayout.getEditText().getText().toString().split("/");
                                error_monthint_v = validityParts[0];
                                error_monthint_yreal = validityParts[1];
                                if ((Integer.parseInt(error_monthint_v) <= 12 && Integer.parseInt(error_monthint_yreal) > 16 && Integer.parseInt(error_monthint_yreal) <= 35)) {
                                    error_monthreal = "";
                                    validity_textinputlayout.setError(null);
                                } else {
                                    error_monthreal = getString(R.string.error_invalidmonth);
                                    validity_textinputlayout.setError(error_monthreal);
                                }
                            }

                            // CVV must trim to exactly 3 characters; this check does not test
                            // whether they are digits.
                            if (cvvno_textinputlayout.getEditText().getText().toString().trim().length() != 3) {
                                error_cvv = getString(R.string.error_cvvno);
                                cvvno_textinputlayout.setError(error_cvv);
                            } else {
                                error_cvv = "";
                                cvvno_textinputlayout.setError(null);
                            }
                            break;


                        case "UPI":
                            // Only the typed-id option (upi2) is validated. The app option needs
                            // no id and passes.
                            if (upi2RadioButton.isChecked()) {
                                // Anchored pattern: letters, digits or dots, one '@', then letters
                                // or digits only. So name.x@bank1 matches, while a@b-c and a@b@c
                                // do not.
                                Pattern upiPattern = Pattern.compile("^([A-Za-z0-9.])+\\@[A-Za-z0-9]+$");
                                if (upiPattern.matcher(upi_textinputlayout.getEditText().getText().toString().trim()).find()) {
                                    //valid upi id
                                    upi_textinputlayout.setErrorEnabled(false);
                                    upi_textinputlayout.setError(null);
                                    error_cardno = "";
                                } else {
                                    error_cardno = getString(R.string.msg_invalid_name);
                                    upi_textinputlayout.setError(error_cardno);
                                }
                            } else error_cardno = "";
                            break;
                        case "SC":
                            // A saved card needs a token from a tapped row plus a 3-character CVV.
                            // The expiry is not checked, because tapping a card row hides that
                            // field.
                            if (SavedToken.equals("")) {
                                error_cardno = "Please select a valid saved information !";
                            } else {
                                error_cardno = "";
                            }
                            if (cvvno_textinputlayout.getEditText().getText().toString().trim().length() != 3) {
                                error_cvv = getString(R.string.error_cvvno);
                                cvvno_textinputlayout.setError(error_cvv);
                            } else {
                                error_cvv = "";
                                cvvno_textinputlayout.setError(null);
                            }
                            break;
                        case "NB":
                            //check selected NB option
                            String Nb_radio = "None";

                            // getCheckedRadioButtonId returns -1 when nothing is checked. Nb_radio
                            // then stays None and the spinner decides.
                            int selected_nb_radio_id = nbRadIOgroup.getCheckedRadioButtonId();
                            if (selected_nb_radio_id != -1) {
                                RadioButton radioSelected = (RadioButton) findViewById(selected_nb_radio_id);
                                Nb_radio = radioSelected.getText().toString();
                                selectedBankName = Nb_radio;
                            }


                            // The named net banking choices map to fixed four-letter bank codes.
                            // Their names are the payment data, as the spinner's bank name is.
                            if (Nb_radio.equalsIgnoreCase("AXIS Bank NetBanking")) {
                                nbBankCode = "AXIB";
                            } else if (Nb_radio.equalsIgnoreCase("HDFC Bank")) {
                                nbBankCode = "HDFB";
                            } else if (Nb_radio.equalsIgnoreCase("ICICI Netbanking")) {
                                nbBankCode = "ICIB";
                            } else if (Nb_radio.equalsIgnoreCase("State Bank of India")) {
                                nbBankCode = "SBIB";
                            } else if (Nb_radio.equalsIgnoreCase("Punjab National Bank - Retail Banking")) {
                                nbBankCode = "PNBB";
                            } else {
                                // handle when all the choices including  other nb choices is selected
                                if (bankSpinner.getSelectedItemPosition() == 0) {
                                    error_cardno = getString(R.string.error_bankname);
                                } else {
                                    error_cardno = "";
                                    selectedBankName = bankSpinner.getSelectedItem().toString();
                                }
                            }
                            break;

                        case "W":
                            // Both balances are numeric strings parsed as doubles. A non-numeric
                            // value throws into the outer catch.
                            if (Double.parseDouble(walletBalance) < Double.parseDouble(minimumBalance)) {
                                error_cardno = "Wallet balance too low !!";
                                showMessageSheet(error_cardno);
                            } else {
                                error_cardno = "";
                            }

                            break;
                    }
                    // Connectivity is checked after validation, so an offline user sees the
                    // no-internet message instead of any validation error.
                    if (nc.isConnected()) {
                        if (error_cardno.equals("") && error_monthreal.equals("") && error_cvv.equals("")) {
                            // The launching intent is reused as the result, so its original extras
                            // go back together with payment_through and payment_data.
                            Intent intent = getIntent();
                            intent.putExtra("payment_through", paymentMode);
                            intent.putExtra("payment_data", selectedBankName);
                            setResult(resultCode, intent);
                            finish();
                        } else {
                            showMessageSheet(error_cardno);
                        }
                    } else {
                        showMessageSheet(getString(R.string.msg_nointernet));
                    }
                } catch (Exception ex) {
                    Log.e("error", "error in pay_button select\n" + ex.toString());
                    ex.printStackTrace();
                }
                break;

            // Shows the EULA string in an alert whose single OK button only dismisses it.
            case R.id.terms_button:
                try {

                    String msg=getString(R.string.eula);
                    String title=getString(R.string.title_terms);


                    final TextView message = new TextView(this);
                    message.setWidth(40);
                    message.setGravity(Gravity.CENTER_VERTICAL);
                    message.setGravity(Gravity.RIGHT);
                    message.setMaxLines(1);
                    message.setText(msg);

                    new AlertDialog.Builder(this).setTitle(title)
                            .setMessage(message.getText()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    }).create()
                            .show();
                } catch (Exception ex) {
                    Log.e("error", "error in terms select\n" + ex.toString());
                    ex.printStackTrace();
                }
                break;

        }
    }


    /**
     * Switches between VISIBLE and GONE. INVISIBLE counts as not visible and becomes VISIBLE.
     */
    private static void toggleVisibility(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Luhn checksum on a digit string. From the right, every second digit is doubled and reduced
     * by 9 when above 9 (n % 10 + 1 gives the same result), and the sum must end in 0. Example 59:
     * 9, then 5*2=10 becomes 1, sum 10, valid. A non-digit makes parseInt throw and returns false.
     * An empty string sums to 0 and returns true, which the pay button avoids by rejecting empty
     * input first.
     */
    private static Boolean isValidCardNumber(String ccNumber) {
        try {
            int sum = 0;
            boolean alternate = false;
            for (int i = ccNumber.length() - 1; i >= 0; i--) {
                int n = Integer.parseInt(ccNumber.substring(i, i + 1));
                if (alternate) {
                    n *= 2;
                    if (n > 9) {
                        n = (n % 10) + 1;
                    }
                }
                sum += n;
                alternate = !alternate;
            }
            if (sum % 10 == 0) {
                return true;
            }
        } catch (Exception ex) {
            Log.e("crash", "error on l check");
        }
        return false; //invalid
    }

    /**
     * Opens the tab for preferredMode by simulating a click, so onClick's debounce and toggle
     * apply. With no preference it opens the card tab when pendingItems is empty, otherwise the
     * saved tab. In that case it sets mode SC itself, because the saved tab's click leaves
     * paymentMode alone, and clears SavedToken so a row must be picked before paying.
     */
    private void selectPreferredTab() {
        try {
            switch (preferredMode) {
                case "CC/DC":
                    creditCardTab.performClick();
                    break;
                case "UPI":
                    upiTab.performClick();
                    break;
                case "NB":
                    netBankingTab.performClick();
                    break;
                default:
                    if (BrideroAnalytics.pendingItems.size() == 0) {
                        creditCardTab.performClick();
                    } else {
                        savedCardTab.performClick();
                        paymentMode = "SC";
                        SavedToken = "";
                    }
                    break;
            }
        }
        catch (Exception ex) {
            Log.e("crash", "error on preferred payment");
            ex.printStackTrace();
        }
    }

    /**
     * Hashes the string's bytes, taken in the platform default charset, with the named algorithm.
     * Returns the digest as lowercase hex, two characters per byte, high nibble first: byte 0xA3
     * becomes a3, and SHA-512 gives 128 characters. An unknown algorithm name returns an empty
     * string.
     */
    private static String digestHex(String algo, String key) {
        byte[] unencodedByte = key.getBytes();
        StringBuilder buf = new StringBuilder();

        try {
            MessageDigest hash = MessageDigest.getInstance(algo);
            hash.reset();
            hash.update(unencodedByte);
            for (byte aByte : hash.digest()) {
                // The byte widens to a sign-extended int, but masking with 0x0F after the unsigned
                // shift still leaves just the high nibble: -93 (0xA3) gives 0xA. The do-while then
                // emits the low nibble on its second pass.
                int halfByte = (aByte >>> 4) & 0x0F;
                int two_halfs = 0;
                do {
                    buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                    halfByte = aByte & 0x0F;
                } while (two_halfs++ < 1);
            }
        } catch (NoSuchAlgorithmException ignored) {
        }
        return buf.toString();
    }

    /**
     * Runs one gateway card command, named by its first parameter, off the main thread.
     * doInBackground returns the resulting state, and onPostExecute rebuilds the list or reports
     * the outcome on the main thread.
     */
    final class CardTask extends AsyncTask<String, Integer, String> {


        /**
         * Both start at 100 and change only when a gateway reply is parsed. A failed save or
         * delete therefore keeps 100, and onPostExecute skips the refresh, which needs 1.
         */
        String StatusCode = "100";
        String StatusMessage = "100";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }




        /**
         * Every command writes the activity's taskState field, which all CardTask instances share,
         * and returns it. An unknown command name leaves taskState as it was.
         */
        private String runCardCommand(String... params) {
            switch (params[0]) {
                case "get_user_cards":
                    try {
                        // get_user_cards hands off to PayuFetcher. Success and failure both end in
                        // get_user_cards_executed, so onPostExecute rebuilds the list either way.
                        new PayuFetcher(payment_selection.this).fetchSavedCards();
                        taskState = "get_user_cards_executed";
                    }
                    catch (Exception e) {
                        Log.e("crashhhhh", e.toString());
                        e.printStackTrace();
                        taskState = "get_user_cards_executed";
                    }
                    break;
                case "save_user_card":
                    try {
                        String flagToGetBalc;
                        // When the mode is CC it is sent again as the fourth value; any other mode
                        // sends fallbackMode there instead.
                        if (paymentMode.equals("CC")) {
                            flagToGetBalc = paymentMode;
                        } else {
                           flagToGetBalc = fallbackMode;
                        }
                        // Login id with all non-alphanumeric characters removed, e.g. ab.c-12
                        // becomes abc12.
                        String storeID = prefs.getString("loginid", "").replaceAll("[^a-zA-Z0-9]", "");

                        String number = cardno_textinputlayout.getEditText().getText().toString().replaceAll("-", "").trim();
                        // Expiry 08/27 yields month 08 and year 2027, so the gateway receives a
                        // four-digit year.
                        String[] validityParts = validity_textinputlayout.getEditText().getText().toString().split("/");
                        String month = validityParts[0];
                        String year = "20" + validityParts[1];

                        PayuCommand = params[0].trim();
                        // The hash input is key|command|var1|salt, hex-encoded with SHA-512
                        // through digestHex. The same layout is built for every command in this
                        // task.
                        PayuHash = PAYU_MERCHANT_KEY + '|' + PayuCommand + '|' + transactionId + '|' + PAYU_MERCHANT_SALT;
                        // Form post with a 60 s timeout. The reply's body text is parsed as JSON
                        // and must carry status and msg; a missing field throws and ends the
                        // command with StatusCode unchanged.
                        org.jsoup.nodes.Document payucnfrmdoc = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", PAYU_MERCHANT_KEY)
                                .data("command", PayuCommand)
                                .data("hash", digestHex("SHA-512", PayuHash))
                                .data("var1", transactionId)
                                .data("var2", "")
                                .data("var3", paymentMode)
                                .data("var4", flagToGetBalc)
                                .data("var5", storeID)
                                .data("var6", number)
                                .data("var7", month)
                                .data("var8", year)
                                .timeout(60*1000)
                                .post();
                        JSONObject payucnfrmjson=new JSONObject(payucnfrmdoc.text());
                        StatusCode=payucnfrmjson.getString("status");
                        StatusMessage=payucnfrmjson.getString("msg");
                        //update store flag
                        JSONObject data = new JSONObject();
                        data.put("loginid", prefs.getString("loginid", ""));
                        data.put("type", "save");
                        ApiClient apiClient = ApiClient.getInstance(payment_selection.this);
                        apiClient.requestJson("Data/UpdateCardstore", data.toString());
                        taskState = "save_user_card_executed";
                    }
                    catch (Exception e) {
                        taskState = "save_user_card_executed";
                    }
                    break;

                case "delete_user_card":
                    try {
                        PayuCommand = params[0].trim();
                        // Deletion sends the token of the tapped saved card as var2, with a 50 s
                        // timeout.
                        PayuHash = PAYU_MERCHANT_KEY + '|' + PayuCommand + '|' + transactionId + '|' + PAYU_MERCHANT_SALT;
                        org.jsoup.nodes.Document payucnfrmdoc = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", PAYU_MERCHANT_KEY)
                                .data("command", PayuCommand)
                                .data("hash", digestHex("SHA-512", PayuHash))
                                .data("var1", transactionId)
                                .data("var2", SavedToken)
                                .timeout(50*1000)
                                .post();
                        JSONObject payucnfrmjson=new JSONObject(payucnfrmdoc.text());
                        StatusCode=payucnfrmjson.getString("status");
                        StatusMessage=payucnfrmjson.getString("msg");
                        // The card list is requested again right after deletion, with a 20 s
                        // timeout. The backend is told type remove only when that second call
                        // returns status 0.
                        PayuCommand = "get_user_cards";
                        PayuHash = PAYU_MERCHANT_KEY + '|' + PayuCommand + '|' + transactionId + '|' + PAYU_MERCHANT_SALT;
                        payucnfrmdoc = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", PAYU_MERCHANT_KEY)
                                .data("command", PayuCommand)
                                .data("hash", digestHex("SHA-512", PayuHash))
                                .data("var1", transactionId)
                                .timeout(20*1000)
                                .post();
                        payucnfrmjson=new JSONObject(payucnfrmdoc.text());
                        if(payucnfrmjson.getString("status").equals("0")) {
                            //update flag
                            JSONObject data = new JSONObject();
                            data.put("loginid", prefs.getString("loginid", ""));
                            data.put("type", "remove");
                            ApiClient apiClient = ApiClient.getInstance(payment_selection.this);
                            apiClient.requestJson("Data/UpdateCardstore", data.toString());
                        }
                        taskState = "delete_user_card_executed";
                    }
                    catch (Exception e) {
                        Log.e("IOexcep", e.toString());
                    }
                    // The state is also set after the try, so onPostExecute takes the delete
                    // branch even when a network call threw.
                    taskState = "delete_user_card_executed";
                    break;

            }
            return taskState;
        }

        @Override
        protected String doInBackground(String... params) {
            return runCardCommand(params);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);


        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // get_user_cards rebuilds the adapter from BrideroAnalytics.pendingItems and reselects
            // the tab. A failure there shows the card-unavailable toast instead of crashing.
            if (taskState.equals("get_user_cards_executed")) {
                try {
                    cardAdapter = new CardAdapter(BrideroAnalytics.pendingItems);
                    cardsRecycler.setAdapter(cardAdapter);
                    selectPreferredTab();

                } catch (Exception e) {
                    Log.e("error", "error on get cds post execute" + e);
                    Toast.makeText(payment_selection.this, R.string.msg_card_unavailable, Toast.LENGTH_SHORT).show();
                }
            } else {
                // This branch tests the returned result while the others test taskState; both hold
                // the same value, since runCardCommand returns taskState.
                if (result.equals("save_user_card_executed")) {
                    try {
                        // A status of 1 starts a fresh fetch and marks cards as stored. The
                        // gateway's message is shown as a toast on every outcome.
                        if (StatusCode.trim().equals("1")) {
                            progressMessage = "Fetching card data";
                            new CardTask().execute("get_user_cards");
                            SharedPreferences.Editor editor = prefs.edit();
                            // commit writes the flag synchronously, so a later onCreate reads
                            // card_store_flag 1 and takes the saved-card path.
                            editor.putString("card_store_flag", "1");
                            editor.commit();
                        }
                        Toast.makeText(payment_selection.this, StatusMessage, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Log.e("crash", "error on save card execute");
                    }
                } else if (taskState.equals("delete_user_card_executed")) {
                    // After a delete, only status 1 triggers a refetch. The list on screen stays
                    // as it was until that fetch completes.
                    if (StatusCode.trim().equals("1")) {
                        progressMessage = getString(R.string.async_fetch_card);
                        new CardTask().execute("get_user_cards");
                    }
                    Toast.makeText(payment_selection.this, StatusMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Wallet amounts kept as numeric strings, parsed by the W validation branch.
     */
    private String walletBalance = "0";
    private double pendingAmount=0;
    private String minimumBalance ="0";
    private String transactionIDNum = "0000000001";

    /**
     * State of the last CardTask command. It lives on the activity, so every CardTask reads and
     * writes the same value.
     */
    private String taskState = "";
    private String fallbackMode="";

    /**
     * Mode of the saved card row last tapped, recorded before paymentMode is switched to SC.
     */
    String originalMode="";
    /**
     * Rows are maps keyed card_validity, card_no, card_mode, card_type, card_token and
     * original_card_no. card_type holds a drawable resource id written as a decimal string.
     */
    public final class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {


        final ArrayList<HashMap<String, String>> cards;

        CardAdapter(ArrayList<HashMap<String, String>> modulee) {
            // The list is kept by reference, not copied, so removals here change the caller's list
            // as well.
            cards = modulee;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_cards_plain, parent, false);

            return new CardViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(final CardViewHolder holder, final int position) {
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
            // nameText shows card_validity and numberText shows card_no. validityText gets a label
            // chosen from card_mode, and any mode other than CC, NB or UPI is labelled as a debit
            // card.
            holder.nameText.setText(cards.get(position).get("card_validity"));
            holder.numberText.setText(cards.get(position).get("card_no"));

            switch (cards.get(position).get("card_mode")) {
                case "CC":
                    holder.validityText.setText("Credit\nCard");
                    break;
                case "NB":
                    holder.validityText.setText("Net\nBanking");
                    break;
                case "UPI":
                    holder.validityText.setText("UPI");
                    break;
                default:
                    holder.validityText.setText("Debit\nCard");
                    break;
            }

            // card_type must parse as an int resource id; a non-numeric value throws here during
            // binding.
            holder.cardImage.setImageResource(Integer.parseInt(cards.get(position).get("card_type")));
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        PopupMenu popup = new PopupMenu(payment_selection.this, holder.menuButton);
                        // The popup offers a single Remove item with id 0, which the listener
                        // below checks for.
                        popup.getMenu().add(Menu.NONE,0,0,"Remove");

                        popup.show();
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == 0) {
                                    // Net-banking and UPI rows live only on the device: the row is
                                    // removed from the list, and the NB and UPI rows that remain
                                    // are saved as JSON under local_savelist. Any other row is a
                                    // gateway-stored card and is deleted remotely through CardTask
                                    // with its token; the list refreshes when that task refetches.
                                    switch (cards.get(position).get("card_mode")) {
                                        case "NB":
                                            cards.remove(position);
                                            CardAdapter.this.notifyDataSetChanged();
                                            Gson gson = new Gson();
                                            ArrayList<Map<String, String>> listT = new ArrayList<>();
                                            for (HashMap<String, String> map : cards) {
                                                if (map.get("card_mode").contains("UPI") || map.get("card_mode").contains("NB")) {
                                                    listT.add(map);
                                                }
                                            }
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("local_savelist", gson.toJson(listT));
                                            editor.commit();
                                            break;
                                        case "UPI":
                                            cards.remove(position);
                                            CardAdapter.this.notifyDataSetChanged();
                                            Gson gson1 = new Gson();
                                            ArrayList<Map<String, String>> listT1 = new ArrayList<>();
                                            for (HashMap<String, String> map : cards) {
                                                if (map.get("card_mode").contains("UPI") || map.get("card_mode").contains("NB")) {
                                                    listT1.add(map);
                                                }
                                            }
                                            SharedPreferences.Editor editor1 = prefs.edit();
                                            editor1.putString("local_savelist", gson1.toJson(listT1));
                                            editor1.commit();
                                            break;
                                        default:
                                            SavedToken = cards.get(position).get("card_token");
                                            new CardTask().execute("delete_user_card");
                                            break;
                                    }
                                }
                                return true;
                            }
                        });
                    }
                    catch(Exception ex)
                    {
                        Log.e("crash","on history filter");
                    }
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Tapping a row fills the matching panel from that row's data and hides
                        // the save check box, since the entry is already stored.
                        saveCardCheck.setVisibility(View.GONE);
                        switch(cards.get(position).get("card_mode")) {
                            case "NB":
                                scCard.setVisibility(View.GONE);
                                nbCard.setVisibility(View.VISIBLE);
                                nbRadIOgroup.setVisibility(View.GONE);
                                // Finds the bank by name in bankNames; indexOf returns -1 when
                                // original_card_no is not among them.
                                bankSpinner.setSelection(bankNames.indexOf(cards.get(position).get("original_card_no")), true);
                                paymentMode = cards.get(position).get("card_mode");
                                break;
                            case "UPI":
                                scCard.setVisibility(View.GONE);
                                upiCard.setVisibility(View.VISIBLE);
                                // Checking upi2 runs the radio listener, which shows the id field
                                // before the saved id is written into it.
                                upi2RadioButton.setChecked(true);
                                upi_textinputlayout.getEditText().setText(cards.get(position).get("original_card_no"));
                                paymentMode = cards.get(position).get("card_mode");
                                break;
                            default:
                                scCard.setVisibility(View.GONE);
                                ccdcCard.setVisibility(View.VISIBLE);
                                cardno_textinputlayout.getEditText().setText(cards.get(position).get("original_card_no"));
                                // The card's brand drawable, from card_type, is drawn at the end
                                // of the number field.
                                cardno_textinputlayout.getEditText().setCompoundDrawablesWithIntrinsicBounds(0, 0, Integer.parseInt(cards.get(position).get("card_type")), 0);
                                // Expiry is hidden for saved cards, matching SC validation, which
                                // checks only the token and CVV.
                                validity_textinputlayout.setVisibility(View.GONE);

                                SavedToken = cards.get(position).get("card_token");
                                cvvno_textinputlayout.requestFocus();
                                // The card's own mode is kept in originalMode, then paymentMode
                                // becomes SC so the pay button checks token and CVV instead of the
                                // full card form.
                                paymentMode = cards.get(position).get("card_mode");
                                originalMode = paymentMode;
                                paymentMode = "SC";
                                break;
                        }
                        // For every row type original_card_no becomes the pending payment_data.
                        // Net-banking validation may replace it with a radio label or spinner name
                        // on pay.
                        selectedBankName=cards.get(position).get("original_card_no");
                    }
                    catch (Exception ex)
                    {
                        Log.e("crash","error on main fragment");
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reports the live size of the shared list, so local removals show after
            // notifyDataSetChanged.
            return cards.size();
        }

        public final class CardViewHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView numberText;
            final TextView validityText;
            final ImageView cardImage;
            final ImageButton menuButton;
            final LinearLayout cardLayout;

            /**
             * Looks up each row view once, so onBindViewHolder can reuse them for every position
             * it binds.
             */
            CardViewHolder(View view) {
                super(view);
                cardLayout = (LinearLayout) view.findViewById(R.id.cardview_managecards);
                validityText = (TextView) view.findViewById(R.id.card_validity_label);
                nameText = (TextView) view.findViewById(R.id.card_name_label);
                numberText = (TextView) view.findViewById(R.id.card_no_label);
                cardImage = (ImageView) view.findViewById(R.id.card_imageview);
                menuButton = (ImageButton) view.findViewById(R.id.card_menu);
            }
        }
    }

    /**
     * Returned as payment_data on a successful pay: a tapped row's original_card_no, the checked
     * net-banking radio's label, or the spinner's bank name.
     */
    String selectedBankName="";


}
