/*
 * Collects a beneficiary's bank details, registers the beneficiary with the server, confirms it by
 * OTP, and hands payments to a separate payment screen. The launching intent's "selected_option"
 * extra sets the mode. "pay" locks prefilled fields and checks only the amount. "validate"
 * prefills the fields and submits at once. Any other value shows the add-beneficiary form. onClick
 * validates the form, then either opens the payment screen or starts a BeneficiaryTask, whose
 * result tag steers onPostExecute into the registration, validation or bank-list branch; ifscCode,
 * beneficiaryId, otp, transferMode and otpDialog carry state between the form, the picker result
 * and successive tasks.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Serves as the click listener for both the bank-name field, which opens the bank picker, and the
 * submit button; onCreate registers it on each.
 */
public class MoneyTransferActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Amount section, shown or hidden by the add-and-pay checkbox and by the launch mode.
     */
    CardView fundTransferCard;
    private Button submitButton;
    /**
     * When checked, the amount is validated, and after a successful OTP check the payment screen
     * opens instead of the activity finishing.
     */
    private CheckBox addAndPayCheck;
    /**
     * Entry point to the bank picker; its text is filled from the picker result and sent as
     * bank_name on registration.
     */
    private EditText bankNameEdit;
    private TextInputLayout amountLayout , accountLayout , nameLayout;
    private RadioButton fundTransferRadio,beneficiaryRadio;
    private RadioButton impsRadio , neftRadio;
    private RadioGroup operationGroup , moneyGroup;
    /**
     * Filled in name order by the bank-list request; stays null until that request succeeds.
     */
    private ArrayList<String> bankNames ;
    private SharedPreferences prefs;
    /**
     * Tag returned from the background request; onPostExecute matches it to choose which response
     * branch runs.
     */
    private String lastResult = "";
    /**
     * Starts at 10 and is set to 0 whenever a request throws; status_msg toasts for a flag other
     * than 1 appear only once it is 0.
     */
    private int retryCount = 10;
    private final ArrayList<HashMap<String, String>> beneficiaryRows = new ArrayList<>();
    /**
     * Launch extras, read again in onClick and in the request builders, so they must stay set for
     * the activity's lifetime.
     */
    private Bundle extras;
    /**
     * IFSC of the chosen bank, from the launch extras or the picker result; an empty value blocks
     * submission in add mode.
     */
    private String ifscCode = "";
    /**
     * Created only after a successful registration reply, so it is null before that.
     */
    AlertDialog otpDialog;
    EditText otpEdit;
    /**
     * Trimmed code from the OTP dialog, sent with the validation request.
     */
    String otp = "";
    /**
     * Server id of the beneficiary, taken from the launch extras in pay mode or from the
     * registration reply, then sent for validation and to the payment screen.
     */
    private String beneficiaryId = "";
    /**
     * Sent as operator and operator_name to the payment screen; IMPS matches the radio button
     * checked in onCreate.
     */
    private String transferMode = "IMPS";
    /**
     * Applies the saved language and theme before inflating the layout, wires the listeners, then
     * configures the form from the launch mode.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The pref_lang value, default en, becomes the default locale and the resources'
        // configuration before setContentView, so the layout inflates with strings for that
        // language.
        String myLang = sharedPref.getString("pref_lang", "en");
        Locale locale = new Locale(myLang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        // Theme and accent are applied before setContentView so the inflated views pick them up.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        setContentView(R.layout.moneytransfer_layout);
        Toolbar toolbar = findViewById(R.id.fundtransfer_toolbar);
        setSupportActionBar(toolbar);

        PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().hide();
        findViewById(R.id.add_beneficiary_cardview);
        fundTransferCard = findViewById(R.id.fund_transfer_cardview);
        accountLayout = findViewById(R.id.fundtransfer_accno_layout);
        nameLayout = findViewById(R.id.fundtransfer_name_layout);
        amountLayout = findViewById(R.id.fundtransfer_amount_layout);
        bankNameEdit = findViewById(R.id.bank_name_textview);
        bankNameEdit.setOnClickListener(this);
        submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        addAndPayCheck = findViewById(R.id.addandpay_checkbox);
        addAndPayCheck.setOnCheckedChangeListener(checkedChangeListener);
        beneficiaryRadio = findViewById(R.id.beneficiary_radiobutton);
        impsRadio = findViewById(R.id.imps_radiobutton);
        // IMPS starts checked, matching transferMode's initial value.
        impsRadio.setChecked(true);
        neftRadio = findViewById(R.id.neft_radiobutton);
        fundTransferRadio = findViewById(R.id.fundtransfer_radiobutton);
        moneyGroup = findViewById(R.id.money_radiogroup);
        operationGroup = findViewById(R.id.b_operation_radiogroup);
        operationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Only the fund-transfer choice changes anything here: it disables the account,
                // name and bank fields.
                if (i != R.id.beneficiary_radiobutton && i == R.id.fundtransfer_radiobutton) {
                    MoneyTransferActivity.this.accountLayout.setEnabled(false);
                    MoneyTransferActivity.this.nameLayout.setEnabled(false);
                    MoneyTransferActivity.this.bankNameEdit.setEnabled(false);
                }
            }
        });
        moneyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Keeps transferMode in step with the selected rail: IMPS or NEFT sets it, and any
                // other id leaves it as it was.
                if (i != R.id.imps_radiobutton) {
                    if (i == R.id.neft_radiobutton) {
                        transferMode = "NEFT";
                        return;
                    }
                    return;
                }
                transferMode = "IMPS";
            }
        });
        // Every mode below, and onClick, read selected_option from these extras.
        extras = getIntent().getExtras();
        assert extras != null;
        // Without a selected_option extra none of the mode setup runs and every section keeps its
        // layout default.
        if (extras.containsKey("selected_option")) {
            // Pay mode shows the beneficiary's details locked and forces add-and-pay on, which
            // makes the amount card visible through the checkbox listener registered above.
            if (extras.get("selected_option").equals("pay")) {
                getSupportActionBar().setTitle("Money Transfer");
                accountLayout.getEditText().setText(extras.getString("account"));
                nameLayout.getEditText().setText(extras.getString("name"));
                bankNameEdit.setText(extras.getString("bank"));
                accountLayout.setEnabled(false);
                nameLayout.setEnabled(false);
                bankNameEdit.setEnabled(false);
                addAndPayCheck.setChecked(true);
                addAndPayCheck.setEnabled(false);
                ifscCode = extras.getString("ifsc");
                beneficiaryId = extras.getString("beneficiary_id");
                amountLayout.requestFocus();
            } else if (extras.get("selected_option").equals("validate")) {
                getSupportActionBar().setTitle("Validate Beneficiary");
                accountLayout.getEditText().setText(extras.getString("account"));
                nameLayout.getEditText().setText(extras.getString("name"));
                bankNameEdit.setText(extras.getString("bank"));
                ifscCode = extras.getString("ifsc");
                fundTransferCard.setVisibility(View.VISIBLE);
                amountLayout.requestFocus();
                // Submitting from onCreate sends the request straight away, since onClick treats
                // validate mode as always valid.
                submitButton.performClick();
            } else {
                getSupportActionBar().setTitle("Add Beneficiary");
                fundTransferCard.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the amount card only while add-and-pay is checked; the setChecked call in onCreate
     * fires it as well.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
            if (z) {
                fundTransferCard.setVisibility(View.VISIBLE);
            } else {
                fundTransferCard.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onBackPressed() {

        // Backing out reports result code 25 with action none; the success paths use the same code
        // with action success, so callers must read the action extra to tell them apart.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("action", "none");
        setResult(25, returnIntent);
        finish();

    }

    /**
     * Only the bank-picker request (150) is handled; the payment screen's request code 101 falls
     * through untouched.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == 150) {

                try {
                    // The picker's bank_name and bank_ifsc replace the current bank only when its
                    // action is SUCCESS, in any letter case.
                    if (intent.getStringExtra("action").equalsIgnoreCase("SUCCESS")) {
                        bankNameEdit.setText(intent.getStringExtra("bank_name"));
                        ifscCode = intent.getStringExtra("bank_ifsc");
                    }
                } catch (Exception e) {
                    // Any exception while reading the result is logged, and the bank fields keep
                    // their previous values.
                    Log.e("crash","crash on onresultactivity\n"+e.toString());
                    e.printStackTrace();
                }

        }
    }

    /**
     * Submit validates by mode and, when valid, hides the keyboard and either opens the payment
     * screen or starts registration; the bank field opens the picker instead.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.bank_name_textview) {
            if (id == R.id.submit_button) {
                // i is the validity flag: 1 lets submission go ahead, 0 blocks it.
                int amount , i = 0;
                String option = extras.getString("selected_option");
                Log.e("option si ",option);
                if(option.equals("pay")){
                    // An empty or non-numeric amount counts as 0; for example "abc" fails parsing,
                    // becomes 0, and is then rejected.
                    if (amountLayout.getEditText().getText().length() == 0) {
                        amount = 0;
                    } else {
                        try {
                            amount = Integer.parseInt(amountLayout.getEditText().getText().toString());
                        } catch (NumberFormatException e) {
                            amount = 0;
                        }
                    }

                    // Only whole amounts from 1 to 5000 pass: 5000 is accepted, while 5001 and 0
                    // show the amount error.
                    if (amount <= 0 || amount > 5000) {
                        amountLayout.setError(getString(R.string.error_invalid_amt));

                    } else {
                        i = 1;
                    }
                }else if(option.equals("validate")){
                    // Validate mode skips all field checks.
                    i = 1;
                }else{
                    // Trimmed account length must be 4 to 19 characters; this check sets i first,
                    // so the later checks can only clear it.
                    if (accountLayout.getEditText().getText().toString().trim().length() >= 4 && accountLayout.getEditText().getText().toString().trim().length() <= 19) {
                        i = 1;
                    } else {
                        accountLayout.setError(getString(R.string.error_bankname));
                        i = 0;
                    }
                    // Trimmed name must be 4 to 20 characters; a 3-letter name clears i even when
                    // the account was valid.
                    if (nameLayout.getEditText().getText().toString().trim().length() < 4 || nameLayout.getEditText().getText().toString().trim().length() > 20) {
                        nameLayout.setError(getString(R.string.register_error1_label));
                        i = 0;
                    }
                    Log.e("add and pay ",String.valueOf(addAndPayCheck.isChecked()));
                    // The amount is checked only when add-and-pay is ticked, with the same 1 to
                    // 5000 rule as pay mode.
                    if (addAndPayCheck.isChecked()) {
                        if (amountLayout.getEditText().getText().length() == 0) {
                            amount = 0;
                        } else {
                            try {
                                amount = Integer.parseInt(amountLayout.getEditText().getText().toString());
                            } catch (NumberFormatException e) {
                                amount = 0;
                            }
                        }

                        if (amount <= 0 || amount > 5000) {
                            amountLayout.setError(getString(R.string.error_invalid_amt));

                            i = 0;
                        }
                    }
                    // no bank selected yet
                    if(ifscCode.equalsIgnoreCase(""))
                        i = 0;
                }
                if (i != 0) {
                    // The keyboard is hidden only when an EditText has focus; the window token
                    // comes from the name field, which is in the same window.
                    if (getCurrentFocus() != null && (getCurrentFocus() instanceof EditText)) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.nameLayout.getEditText().getWindowToken(), 0);
                    }
                    if (extras.get("selected_option").equals("pay")) {
                        openPaymentScreen();
                    } else if (extras.get("selected_option").equals("validate")) {
                        // Validate mode sends the same registration request as add mode; OTP
                        // validation follows only from its reply.
                        new BeneficiaryTask().execute(new String[]{"add_beneficiary"});
                    } else {
                        new BeneficiaryTask().execute(new String[]{"add_beneficiary"});
                    }
                } else {
                    // This one toast appears for every failed check, alongside any field errors
                    // set above.
                    Toast.makeText(this, "Selected Bank not available ! Please retry later !!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            return;
        }
        // The bank picker needs the network, so without it only a no-internet toast appears.
        if (new NetworkChecker(this).isNetworkAvailable()) {
            Intent intent = new Intent(this, MoneyTransferBanksActivity.class);
            intent.putExtra("selected_option", "add");
            // Request code 150 routes the picked bank back through onActivityResult.
            startActivityForResult(intent, 150);

            return;
        }

        Toast.makeText(this, getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the payment screen for the typed amount, passing the account as billno plus the
     * beneficiary id and remitter number.
     */
    private void openPaymentScreen(){
        try {
            Intent intent;
            // The offers screen is used only when the stored preferences JSON has offers_enabled
            // true; when no preferences string is stored, the default cannot be parsed as JSON,
            // the catch below swallows the exception, and nothing opens.
            if (new JSONObject(prefs.getString("preferences", "nopee")).optBoolean("offers_enabled", false)) {
                intent =new Intent(this, OffersActivity2.class);
            }else {
                intent =new Intent(this, PaymentsActivity.class);
            }
            intent.putExtra("circle", "None");
            intent.putExtra("circle_id", "0");
            // transferMode, IMPS or NEFT from the radio group, goes in as the operator.
            intent.putExtra("operator", transferMode);
            intent.putExtra("operator_name", transferMode);
            intent.putExtra("category", "Remittance");
            intent.putExtra("subcategory", "Money Transfer");
            intent.putExtra("billno", this.accountLayout.getEditText().getText().toString().trim());
            intent.putExtra("remarks", "none");
            intent.putExtra("amount", this.amountLayout.getEditText().getText().toString().trim());
            // amount and final_amount carry the same trimmed text as typed.
            intent.putExtra("final_amount", this.amountLayout.getEditText().getText().toString().trim());
            intent.putExtra("bill_token", "");
            intent.putExtra("is_bbps", false);
            intent.putExtra("bill_fetch", false);
            intent.putExtra("bill_details", "");
            intent.putExtra("sub_details", "");
            intent.putExtra("eref_no", "");
            intent.putExtra("beneficiary_id", beneficiaryId);
            // remitter_no comes from the launch extras, while the server requests in
            // BeneficiaryTask send remitter_id instead.
            intent.putExtra("parameter1",extras.getString("remitter_no"));

            startActivityForResult(intent, 101);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs one server request off the main thread and reports back on the main thread; an
     * AsyncTask can execute only once, so each submit or OTP confirm creates a new task.
     */
    final class BeneficiaryTask extends AsyncTask {
        /**
         * Parsed server reply, set in the background and read in onPostExecute; it stays null if
         * the request throws before returning.
         */
        JSONObject response;
        /**
         * Built when the task is constructed, shown in onPreExecute and dismissed first in
         * onPostExecute.
         */
        final ProgressDialog progressDialog = new ProgressDialog(MoneyTransferActivity.this);

        BeneficiaryTask() {
        }

        /**
         * Chooses the request from the first argument (add_beneficiary, validate_beneficiary or
         * gethistory) and returns the matching tag for onPostExecute.
         */
        private String executeRequest(String... strings) {
            PackageInfo packageInfo = null;
            try {
                // The app's version name is sent as a number in every request body.
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String str = strings[0];
            // 65535 is the no-match marker: it equals none of the branch indices 0, 1 and 2, so an
            // unknown request name sends nothing and returns lastResult unchanged.
            char  noMatch = 65535;
            // Each hash constant is paired with an equals check on the exact name, so a colliding
            // string cannot pick a branch.
            int hashCode = str.hashCode();
            if (hashCode != 166444348) {
                if (hashCode != 299141246) {
                    if (hashCode == 724706375) {
                        if (str.equals("add_beneficiary")) {
                            noMatch = 1;
                        }
                    }
                } else if (str.equals("gethistory")) {
                    noMatch = 0;
                }
            } else if (str.equals("validate_beneficiary")) {
                noMatch = 2;
            }
            if (noMatch != 0) {
                if (noMatch != 1) {
                    if (noMatch == 2) {
                        try {
                            JSONObject jsonObject = new JSONObject();

                            jsonObject.put("loginid", MoneyTransferActivity.this.prefs.getString("loginid", ""));
                            jsonObject.put("platform", "ANDROID");
                            jsonObject.put("app_version", Double.parseDouble(packageInfo.versionName));
                            // register_validate confirms the beneficiary created by the earlier
                            // register call, using its id and the OTP the user typed.
                            jsonObject.put("op_type", "register_validate");
                            jsonObject.put("beneficiary_id",beneficiaryId);
                            jsonObject.put("remitter_id", extras.getString("remitter_id"));
                            jsonObject.put("otp", otp);

                            response = ApiClient.getInstance(MoneyTransferActivity.this).requestJson("Data/GetBeneficiary", jsonObject.toString());
                            // Reading flag here makes a reply without it throw, which lands in the
                            // catch and sets retryCount to 0.
                            response.getInt("flag");
                            // The tag is set on success and failure alike, so onPostExecute always
                            // enters the validation branch for this request.
                            lastResult = "validate_beneficiary_executed";
                        } catch (Exception e2) {
                            retryCount = 0;
                            lastResult = "validate_beneficiary_executed";
                            e2.printStackTrace();
                        }
                    }
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("loginid", MoneyTransferActivity.this.prefs.getString("loginid", ""));
                        jsonObject.put("platform", "ANDROID");
                        jsonObject.put("app_version", Double.parseDouble(packageInfo.versionName));
                        // register creates the beneficiary from the form fields, plus the remitter
                        // id from the launch extras.
                        jsonObject.put("op_type", "register");
                        jsonObject.put("bank_name", bankNameEdit.getText().toString().trim());
                        jsonObject.put("name", nameLayout.getEditText().getText().toString().trim());
                        jsonObject.put("ifsc", ifscCode);
                        jsonObject.put("remitter_id", extras.getString("remitter_id"));
                        jsonObject.put("account", accountLayout.getEditText().getText().toString().trim());

                        response = ApiClient.getInstance(MoneyTransferActivity.this).requestJson("Data/GetBeneficiary", jsonObject.toString());
                        response.getInt("flag");
                        lastResult = "add_beneficiary_executed";
                    } catch (Exception e3) {
                        // Any failure drops retryCount to 0, so a later reply with a non-1 flag
                        // shows its status message.
                        retryCount = 0;
                        lastResult = "add_beneficiary_executed";
                        e3.printStackTrace();
                    }
                }
            } else {
                try {
                    Log.d("start vouch", "soap");
                    long currentTimeMillis = System.currentTimeMillis();

                    JSONObject jsonObject = new JSONObject();
                    new JSONObject();
                    jsonObject.put("loginid", MoneyTransferActivity.this.prefs.getString("loginid", ""));
                    jsonObject.put("platform", "ANDROID");
                    jsonObject.put("app_version", Double.parseDouble(packageInfo.versionName));
                    // The bank list comes from a separate endpoint and needs only the login and
                    // app details.
                    response = ApiClient.getInstance(MoneyTransferActivity.this).requestJson("Data/GetRemitterBank", jsonObject.toString());
                    long currentTimeMillis2 = System.currentTimeMillis();
                    Log.d("Total elapsed vouch", String.valueOf(currentTimeMillis2 - currentTimeMillis));
                    Log.d("parse soap", "soap");
                    // Only flag 1 rebuilds bankNames; otherwise the previous list, or null, stays.
                    if (response.getInt("flag") == 1) {
                        // The data field holds a JSON string that is parsed again to reach its
                        // inner data array; entries missing a field get an empty string.
                        JSONArray bankArray = new JSONObject(response.optString("data", "")).optJSONArray("data");
                        bankNames = new ArrayList<>();
                        ArrayList arrayList = new ArrayList();
                        for (int i = 0; i < bankArray.length(); i++) {
                            HashMap hashMap = new HashMap();
                            hashMap.put("bank_name", bankArray.optJSONObject(i).optString("bank_name", ""));
                            hashMap.put("branch_ifsc", bankArray.optJSONObject(i).optString("branch_ifsc", ""));
                            arrayList.add(hashMap);
                        }
                        // Sorted with String.compareTo, which is case-sensitive, so "Zeta" sorts
                        // before "abc" because capitals come first.
                        Collections.sort(arrayList, new Comparator() {
                            @Override
                            public final int compare(Object lhs, Object rhs) {
                                HashMap hashMap = (HashMap) lhs;
                                HashMap hashMap2 = (HashMap) rhs;
                                return ((String) hashMap.get("bank_name")).compareTo((String) hashMap2.get("bank_name"));
                            }
                        });

                        // Only the names are kept, in sorted order; the IFSC values collected
                        // above are dropped.
                        for (int i = 0; i < arrayList.size(); i++) {
                            bankNames.add((String) ((HashMap) arrayList.get(i)).get("bank_name"));
                        }
                    }
                    lastResult = "gethistory_executed";
                } catch (Exception e4) {
                    retryCount = 0;
                    lastResult = "gethistory_executed";
                    e4.printStackTrace();
                }
            }
            return lastResult;
        }

        /**
         * The non-cancelable dialog blocks the form until onPostExecute dismisses it.
         */
        public final void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.setCancelable(false);
            this.progressDialog.setMessage(MoneyTransferActivity.this.getString(R.string.async_please_wait));
            this.progressDialog.show();
        }

        public final void onCancelled() {
        }

        public final void onProgressUpdate(Object... objArr) {
            super.onProgressUpdate(objArr);
        }

        /**
         * Dismisses the progress dialog, then matches the tag to handle the registration,
         * validation or bank-list reply. Any exception, including one from a response that was
         * never set, ends in the outer catch with a no-records toast.
         */
        public final void onPostExecute(Object obj) {
            String str = (String) obj;
            // Same no-match marker as in executeRequest.
            char  c = 65535;
            try {
                super.onPostExecute(str);
                this.progressDialog.dismiss();
                int hashCode = str.hashCode();
                if (hashCode != -528489337) {
                    if (hashCode != -413495502) {
                        if (hashCode == 2081771056 && str.equals("gethistory_executed")) {
                            c = 0;
                        }
                    } else if (str.equals("validate_beneficiary_executed")) {
                        c = 2;
                    }
                } else if (str.equals("add_beneficiary_executed")) {
                    c = 1;
                }
                if (c != 0) {
                    if (c != 1) {
                        if (c == 2) {
                            // Validation counts as successful only when flag is 1 and
                            // data.statuscode is TXN.
                            if (this.response.optInt("flag", 0) == 1) {
                                try {
                                    if (response.optJSONObject("data").getString("statuscode").equalsIgnoreCase("TXN")) {
                                        Toast.makeText(MoneyTransferActivity.this, this.response.optString("status_msg", ""), Toast.LENGTH_SHORT).show();
                                        // With add-and-pay ticked the flow continues straight to
                                        // payment; otherwise the activity returns success to its
                                        // caller.
                                        if(addAndPayCheck.isChecked()){
                                           openPaymentScreen();
                                        }else {

                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("action", "success");
                                            setResult(25, returnIntent);
                                            finish();
                                        }
                                    }else {
                                        // A non-TXN status is shown as a wrong OTP, and dismissing
                                        // the dialog means the user must submit again to get a new
                                        // one.
                                        Toast.makeText(MoneyTransferActivity.this, getString(R.string.cb_incorrect_otp_e), Toast.LENGTH_SHORT).show();
                                        otpDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(MoneyTransferActivity.this, getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                                    Log.e("Error", "in his post execute");
                                    e.printStackTrace();
                                }
                            } else if (retryCount == 0) {
                                // A failed flag is announced only after retryCount has been set to
                                // 0 by an earlier request exception.
                                Toast.makeText(MoneyTransferActivity.this, this.response.optString("status_msg", ""), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // For a registration reply, flag 1 with statuscode TXN opens the OTP
                        // dialog.
                        if (this.response.getInt("flag") == 1) {
                            try {
                                JSONObject jsonObject = this.response.optJSONObject("data");
                                String statuscode = jsonObject.optString("statuscode", "");
                                if(statuscode.equalsIgnoreCase("TXN")){
                                    // The new id sits at data.data.beneficiary.id; an empty string
                                    // is stored when id is absent, and a missing inner object
                                    // throws into the catch below.
                                    beneficiaryId = jsonObject.optJSONObject("data").optJSONObject("beneficiary").optString("id","");
                                    View dialogBoxView = View.inflate(MoneyTransferActivity.this, R.layout.addbeneficiary_otp_layout, null);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MoneyTransferActivity.this);
                                    builder.setView(dialogBoxView);
                                    dialogBoxView.findViewById(R.id.logtitle_text);
                                    otpEdit = (EditText) dialogBoxView.findViewById(R.id.otp_edittext);
                                    Button okButton = (Button) dialogBoxView.findViewById(R.id.otp_ok_button);
                                    Button laterButton = (Button) dialogBoxView.findViewById(R.id.otp_later_button);
                                    // Non-cancelable, so only OK with a six-character code, Later,
                                    // or a failed validation closes it.
                                    otpDialog = builder.create();
                                    otpDialog.setCancelable(false);
                                    otpDialog.show();
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            // The code must be exactly six characters as typed; it
                                            // is trimmed only after this check.
                                            if (otpEdit.getText().length() == 6) {
                                                otp = otpEdit.getText().toString().trim();
                                                // Each confirm starts a fresh validation task that
                                                // reads the otp and beneficiaryId fields.
                                                new BeneficiaryTask().execute(new String[]{"validate_beneficiary"});
                                            }else
                                                otpEdit.setError(getString(R.string.cb_incorrect_otp_e));
                                        }
                                    });
                                    // Later finishes with success even though the beneficiary has
                                    // not been validated.
                                    laterButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            otpDialog.dismiss();
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("action", "success");
                                            setResult(25, returnIntent);
                                            finish();
                                        }
                                    });
                                }else {
                                    // The server's status text explains the rejection; otpDialog
                                    // can be null here because it is created only after a
                                    // successful registration.
                                    Toast.makeText(MoneyTransferActivity.this, jsonObject.getString("status"), Toast.LENGTH_SHORT).show();
                                    if (otpDialog != null) {
                                        otpDialog.dismiss();
                                    }
                                }

                            } catch (Exception e2) {
                                Toast.makeText(MoneyTransferActivity.this, getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                e2.printStackTrace();
                            }
                        } else if (retryCount == 0) {
                            Toast.makeText(MoneyTransferActivity.this, this.response.optString("status_msg", ""), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (this.response.getInt("flag") == 1) {
                        try {
                            new ArrayAdapter<>(MoneyTransferActivity.this, android.R.layout.simple_spinner_item, bankNames);
                        } catch (Exception e3) {
                            Toast.makeText(MoneyTransferActivity.this, getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                            Log.e("Error", "in his post execute");
                            e3.printStackTrace();
                        }
                    } else if (retryCount == 0) {
                        // Same rule as the other branches: a non-1 flag is shown only once
                        // retryCount is 0.
                        Toast.makeText(MoneyTransferActivity.this, this.response.optString("status_msg", ""), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e4) {
                Log.e("error", "error on history post execute\n" + e4.toString());
                e4.printStackTrace();
                Toast.makeText(MoneyTransferActivity.this, getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Runs executeRequest on the background thread; every caller passes a single request name
         * in a String array, so the cast holds.
         */
        public final Object doInBackground(Object[] objArr) {
            return executeRequest((String[]) objArr);
        }
    }
}
