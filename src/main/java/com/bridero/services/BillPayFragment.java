/*
 * Collects the inputs for paying one operator's bill, optionally fetches the bill from the server,
 * checks the payment and then opens the payment screen. When the arguments carry a bill type, a
 * background query reads the operator's row from the service_codes table, and showParameters
 * parses its validation JSON into operatorConfig. That config decides how many inputs show, their
 * hints, lengths and regexes, the circle spinner, and the plan and fetch buttons. The fetch button
 * runs validateInputs and then FetchBillsTask. The proceed button runs proceed, which validates
 * and then either hands the entry to a QuickPayFragment or runs CheckPaymentsTask followed by
 * startPayment. The tasks pass response, subDetails, billToken, billDetails and eRefNo to each
 * other through fields, so a fetch has to finish before proceed for the fetched token and details
 * to reach the payment screen.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

public class BillPayFragment extends Fragment implements View.OnClickListener {
    /**
     * Icons given to every ImageSpinnerAdapter built here, including the city lists that
     * showParameters swaps in for the circle names.
     */
    TypedArray circleImages;
    /**
     * Set only when the fragment starts with a bundle_type argument. The shortcut branch later
     * reads the saved operator, number, reference, amount and circle from it.
     */
    Bundle arguments;
    Spinner circleSpinner;
    String loginId;
    /**
     * Backs the dropdown of billNumberInput for the mobile and datacard types and stays null for
     * every other type. The item click listener splits each entry on '~' to get the number back.
     */
    String[] contacts;
    SharedPreferences prefs;
    /**
     * JSON text from the operator's service_codes row, which showParameters parses into
     * operatorConfig. If no row is found it stays empty, parsing fails inside showParameters' try
     * block, and the inputs keep their layout defaults.
     */
    String validation = "";
    /**
     * is_bbps column of the same row. showParameters maps 1 to isBbps true and any other value to
     * false.
     */
    int bbpsFlag = 0;
    TextView operatorNameText;
    TextInputLayout operatorLayout, amountLayout, quickPayNameLayout;
    Button planButton, fetchButton, proceedButton;
    /**
     * billType comes from the bundle, with Postpaid and Mobile renamed; category is the row's
     * main_service_code; operator is the selected operator name sent with both server checks.
     */
    String billType = "", category = "", operator = "";
    /**
     * FetchBillsTask sets verifyStatus to "verify_executed" once a request returns without an
     * exception. Nothing here resets it.
     */
    private String verifyStatus = "", pendingStatus = "";
    /**
     * Resolved from the theme's colorAccent; it stays 0 when the theme lacks that attribute.
     */
    private int accentColor = 0;
    private int pendingIndex = 0;
    /**
     * Elapsed-realtime stamp of the last accepted click. onClick ignores any click that arrives
     * less than 1000 ms after it.
     */
    private long lastClickTime = 0;
    /**
     * Accumulator shared by validateInputs and validateAmount. Each method resets it to true
     * first, and any failing check turns it false.
     */
    private boolean validated = false;
    /**
     * Holds the last server reply from either task. Each task replaces it before sending its own
     * request, so when a request throws, onPostExecute sees an empty object rather than the other
     * task's old reply.
     */
    private org.json.JSONObject response = new org.json.JSONObject();
    /**
     * flag from the CheckPayments reply. It is reset to 100 at the start of each check, so a
     * request that throws or returns no flag never counts as 1 and never starts the payment by
     * itself.
     */
    private int billFlag = 100;
    /**
     * Filled by a fetch whose ResponseCode is 00, US or DE; BillsAdapter also sets billDetails to
     * the whole line-item array. All three go to the payment screen as they stand and remain empty
     * strings if no fetch filled them.
     */
    String billToken = "", billDetails = "", eRefNo = "";
    private String pendingDetails = "";
    private String[] circleNames;
    /**
     * Null until showParameters parses validation. Keys read from it include text_input,
     * inputN_regex, inputN_type, inputN_text, inputN_max, spinner_input, spinner1_text,
     * spinner2_text, amount_length, amount_text, amount_min, amount_max, plan_button, fetch_button
     * and supportBillValidation.
     */
    org.json.JSONObject operatorConfig;
    private org.json.JSONObject billData;
    private BillsAdapter billsAdapter;
    private RecyclerView billsRecycler;
    /**
     * Name/Value array built from the hints and texts of the first text_input fields. It is
     * rebuilt before each fetch, each payment check and startPayment, so it reflects the fields at
     * that moment.
     */
    org.json.JSONArray subDetails = new org.json.JSONArray();
    /**
     * When true, the shortcut path leaves the saved amount out, and the flag is sent as is_bbps to
     * the check and to the payment screen.
     */
    boolean isBbps = false;
    ImageView operatorLogo, bbpsImage;
    /**
     * isShortcut prefills the form from a saved entry and is cleared after first use.
     * createQuickPay turns proceed into saving a quick pay entry instead of paying.
     */
    Boolean isShortcut = false, createQuickPay = false;
    String circleNamesEn[];
    CheckBox saveQuickPayCheckbox;
    private NetworkChecker connectivity;
    ImageButton contactsButton;
    AutoCompleteTextView billNumberInput;
    /**
     * The config's text_input count says how many of these five are used, always counted from
     * index 0. inputLayouts[0] is treated as the bill number everywhere, and inputLayouts[1] feeds
     * parameter1 when the spinner is hidden.
     */
    final TextInputLayout[] inputLayouts = new TextInputLayout[5];
    String[] inputNames = {"input1", "input2", "input3", "input4", "input5"};

    /**
     * Builds the form and wires every listener. Only when the arguments name a bill type does it
     * start the operator lookup. Any exception is logged and the view is still returned, so the
     * screen can open partly configured.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_paybills, container, false);
        try {
            connectivity = new NetworkChecker(getActivity());
            new TransactionLogger(getActivity());
            new DatabaseHelper(getActivity());

            Toolbar toolbar = view.findViewById(R.id.flightsearch_toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            TypedValue typedValue = new TypedValue();
            // resolveAttribute returns false when the attribute is missing, which leaves
            // accentColor at 0.
            if (getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)) {
                accentColor = typedValue.data;
            }

            loginId = prefs.getString("loginid", "");

            // The code indexes circleNamesEn by the spinner's position, so both arrays are
            // expected to list the circles in the same order. circleNames holds the displayed
            // labels.
            circleNames = getResources().getStringArray(R.array.circles_names);
            circleNamesEn = getResources().getStringArray(R.array.circles_names_en);
            circleImages = getResources().obtainTypedArray(R.array.circle_images);
            circleSpinner = view.findViewById(R.id.circle_spinner);
            circleSpinner.setAdapter(new ImageSpinnerAdapter(getActivity(), circleNames, circleImages, "circle_spinner"));

            operatorNameText = view.findViewById(R.id.operatorname_text);
            operatorNameText.setOnClickListener(this);
            operatorLogo = view.findViewById(R.id.operatorlogo_imageview);
            view.findViewById(R.id.paybillsinput_linearlayout);
            view.findViewById(R.id.amount_layout);
            CardView inputsCard = view.findViewById(R.id.paybills_cardview1);
            inputsCard.setVisibility(View.VISIBLE);
            contactsButton = view.findViewById(R.id.contacts_button);
            contactsButton.setOnClickListener(this);
            planButton = view.findViewById(R.id.plan_option_button);
            planButton.setOnClickListener(this);
            planButton.setVisibility(View.GONE);
            fetchButton = view.findViewById(R.id.fetch_option_button);
            fetchButton.setOnClickListener(this);
            fetchButton.setVisibility(View.GONE);
            proceedButton = view.findViewById(R.id.proceed_button);
            proceedButton.setOnClickListener(this);
            saveQuickPayCheckbox = view.findViewById(R.id.savequickpay_checkbox);
            saveQuickPayCheckbox.setOnCheckedChangeListener(checkedListener);
            quickPayNameLayout = view.findViewById(R.id.quickpay_name_layout);
            quickPayNameLayout.setVisibility(View.GONE);
            bbpsImage = view.findViewById(R.id.bbps_imageview);
            operatorLayout = view.findViewById(R.id.operatorname_text_layout);
            inputLayouts[0] = view.findViewById(R.id.input1_text_layout);
            inputLayouts[1] = view.findViewById(R.id.input2_text_layout);
            inputLayouts[2] = view.findViewById(R.id.input3_text_layout);
            inputLayouts[3] = view.findViewById(R.id.input4_text_layout);
            inputLayouts[4] = view.findViewById(R.id.input5_text_layout);

            amountLayout = view.findViewById(R.id.payment_amount_text_layout);
            billNumberInput = view.findViewById(R.id.payment_billno_autotext);
            billsRecycler = view.findViewById(R.id.bills_recyclerview);
            billsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            billsRecycler.setItemAnimator(new DefaultItemAnimator());

            try {
                // Without a bundle_type argument none of the operator setup below runs, so
                // operatorConfig stays null and the fetch and proceed paths end in their catch
                // blocks.
                if (getArguments() != null && getArguments().containsKey("bundle_type")) {
                    arguments = getArguments();
                    billType = arguments.getString("bundle_type");
                    operator = arguments.getString("selected_operator");
                    Log.e("bundi type is ", billType + "---" + operator);
                    isShortcut = arguments.getBoolean("is_shortcut");
                    createQuickPay = arguments.getBoolean("create_quickpay");

                    // For example, "Postpaid" becomes "Mobile Postpaid". That lets the switch
                    // below and the Mobile/Datacard checks in showParameters' watchers match it.
                    if (billType.equals("Postpaid")) {
                        billType = "Mobile Postpaid";
                    } else if (billType.equals("Mobile")) {
                        billType = "Mobile Recharge";
                    }

                    // Final copy for the anonymous task, so its title and switch use the value the
                    // type had when the task was created.
                    final String typeName = billType;

                    // onPreExecute runs on the UI thread before the query, and doInBackground
                    // reads the database off the UI thread. onPostExecute then configures the form
                    // once validation, bbpsFlag and category are filled, which is why
                    // showParameters is called only from there.
                    new AsyncTask<String, Void, Object>() {
                        @Override
                        protected void onPreExecute() {
                            try {
                                ((MainpageActivity) getActivity()).getSupportActionBar().setTitle(typeName);
                                switch (typeName) {
                                    case "Mobile Recharge":
                                    case "Datacard":
                                    case "Mobile Postpaid":
                                    case "Datacard Postpaid":
                                        // Only phone-number types get contact suggestions.
                                        // loadContacts queries the contacts provider here on the
                                        // UI thread, and any failure is caught inside it.
                                        loadContacts();
                                        billNumberInput.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, contacts) {
                                            @Override
                                            public View getView(final int position, final View convertView, final ViewGroup parent) {
                                                return super.getView(position, convertView, parent);
                                            }
                                        });
                                        break;
                                    default:
                                        // Other bill types have no phone number to pick, so the
                                        // contact picker button is hidden.
                                        contactsButton.setVisibility(View.GONE);
                                        break;
                                }
                            } catch (Exception e) {
                                Log.e("crash", "preex");
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected Object doInBackground(String... params) {
                            try {
                                final SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance(getActivity()).getReadableDatabase();

                                sqLiteDatabase.enableWriteAheadLogging();

                                // Looks the operator up by name with a bound parameter, and only
                                // the first matching row is read. With no match, validation,
                                // bbpsFlag and category keep their defaults.
                                Cursor c = sqLiteDatabase.rawQuery("select * from service_codes where operator= ? ", new String[]{operator});
                                if (c.moveToFirst()) {
                                    validation = c.getString(c.getColumnIndex("validation"));
                                    bbpsFlag = c.getInt(c.getColumnIndex("is_bbps"));
                                    category = c.getString(c.getColumnIndex("main_service_code"));
                                } else {
                                    Log.e("error ", "no result from db");
                                }

                                c.close();
                                sqLiteDatabase.close();

                            } catch (Exception e) {
                                Log.e("error", "opening db in pay");
                                e.printStackTrace();

                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);

                            try {
                                // The shortcut path calls showParameters first so that the input
                                // types, hints and length filters are in place before the saved
                                // values are written into the fields.
                                if (isShortcut) {
                                    billNumberInput.setAdapter(null);
                                    showParameters(arguments.getString("selected_operator"));
                                    operator = arguments.getString("selected_operator");
                                    operatorLayout.getEditText().setText(arguments.getString("selected_operator"));
                                    inputLayouts[0].getEditText().setText(arguments.getString("selected_number"));
                                    inputLayouts[1].getEditText().setText(arguments.getString("selected_reference"));
                                    // BBPS operators leave the amount out, since it is expected to
                                    // come from a bill fetch.
                                    if (!isBbps) {
                                        amountLayout.getEditText().setText(arguments.getString("selected_amount"));
                                    }
                                    try {
                                        String c = arguments.getString("selected_circle");
                                        // If the saved circle is not in circleNamesEn, indexOf
                                        // gives -1. Any exception that results is caught here so
                                        // the rest of the shortcut still runs.
                                        circleSpinner.setSelection(Arrays.asList(circleNamesEn).indexOf(c), true);
                                    } catch (Exception e) {
                                        Log.e("crash", "reading circle " + e.toString());
                                        e.printStackTrace();
                                    }
                                    // A shortcut already comes from a saved entry, so offering to
                                    // save it again is hidden.
                                    saveQuickPayCheckbox.setVisibility(View.GONE);
                                    // Fetches at once for operators whose config shows the fetch
                                    // button. performClick goes through onClick's 1000 ms guard,
                                    // so the fetch is dropped if a click was accepted less than a
                                    // second earlier.
                                    if (fetchButton.getVisibility() == View.VISIBLE) {
                                        fetchButton.performClick();
                                    }
                                } else {
                                    showParameters(operator);
                                }

                                // Cleared after the first run so the form is treated as a normal
                                // entry from then on.
                                isShortcut = false;

                            } catch (Exception e) {
                                Log.e("error", "cannot get version name");
                                e.printStackTrace();

                            }

                        }
                    }.execute();
                }


            } catch (Exception e) {
                Log.e("crash", "on bundle");
                e.printStackTrace();
            }

            // Typing in the second input clears its error. The same watcher's afterTextChanged
            // also formats one operator's consumer numbers.
            inputLayouts[1].getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                    if (inputLayouts[1].isErrorEnabled()) {
                        inputLayouts[1].setError(null);
                        inputLayouts[1].setErrorEnabled(false);
                    }
                }

                @Override

                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public final void afterTextChanged(final Editable s) {
                    try {
                        // MSEDC consumer numbers get a '/' after every four characters
                        if (operator.equals("MSEDC - MAHARASHTRA")) {
                            // First pass deletes any '/' that is not at index 4, 9, 14 and so on,
                            // and any '/' that ends the text. The i-- re-checks the character that
                            // slides into the deleted slot.
                            for (int i = 0; i < s.length(); i++) {
                                if ('/' == s.charAt(i) && ((i + 1) % 5 != 0 || i + 1 == s.length())) {
                                    s.delete(i, i + 1);
                                    i--;
                                }
                            }
                            // Second pass inserts '/' before a digit or X found at index 4, 9, 14.
                            // For example, "12345" becomes "1234/5", and deleting the 5 leaves
                            // "1234/", which the first pass trims back to "1234". These edits fire
                            // this watcher again, but the text is already settled, so the nested
                            // call changes nothing.
                            for (int i = 4; i < s.length(); i += 5) {
                                if ("0123456789X".indexOf(s.charAt(i)) >= 0) {
                                    s.insert(i, "/");
                                }
                            }
                        }
                    } catch (final Exception e) {
                        Log.e("crash", "error on cardno after text change");
                    }
                }
            });

            billNumberInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                    try {
                        // An entry such as "9876543210 ~ Name" splits into "9876543210 " (with a
                        // trailing space) and " Name". The first part is written to the first
                        // input, and its first five characters, "98765", select the circle. An
                        // entry shorter than five characters throws and is only logged.
                        String autotext = parent.getItemAtPosition(position).toString();
                        String billnumber = autotext.trim();
                        final String[] billarray = billnumber.split("~");
                        inputLayouts[0].getEditText().setText(billarray[0]);

                        String circlepart = billarray[0].subSequence(0, 5).toString();
                        lookupCircle(circlepart);

                    } catch (Exception e) {
                        Log.e("crash", "on bill auto text");
                        e.printStackTrace();
                    }

                }
            });

            ((EditText) amountLayout.getEditText()).addTextChangedListener(new TextWatcher() {
                @Override
                public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                    // Any edit to the amount clears the error left by validateAmount.
                    if (amountLayout.isErrorEnabled()) {
                        amountLayout.setError(null);
                        amountLayout.setErrorEnabled(false);
                    }
                }

                @Override
                public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public final void afterTextChanged(final Editable s) {

                }
            });

            amountLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    // The keyboard's Done key acts like Proceed. Because performClick routes
                    // through onClick, it is subject to the same 1000 ms click guard.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        proceedButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            Log.e("crash", "crash on fragment_paybills oncreate\n" + e.toString());
            e.printStackTrace();
        }

        return view;
    }

    private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(final CompoundButton buttonView, final boolean b) {

            // The name field is shown only while saving as quick pay is ticked; CheckPaymentsTask
            // reads it when the box is checked.
            if (b) {
                quickPayNameLayout.setVisibility(View.VISIBLE);
            } else {
                quickPayNameLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Result codes and request codes are checked independently. Result code 10 with action SUCCESS
     * pops this fragment, and result code 23 carries the plans outcome. Request 37 is the contact
     * picker and request 600 the login screen. A callback with null data throws at the first
     * getStringExtra, and the outer catch then skips all handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String result = data.getStringExtra("action");
            Log.d("back to frag", "frag" + String.valueOf(requestCode) + (String.valueOf(resultCode)));
            if (resultCode == 10) {
                if (result.equalsIgnoreCase("SUCCESS")) {
                    assert getFragmentManager() != null;
                    getFragmentManager().popBackStack();
                }
            } else if (resultCode == 23) {
                try {
                    switch (result) {
                        case "done":
                            // "done" copies the amount of the chosen plan into the amount field.
                            amountLayout.getEditText().setText(data.getStringExtra("amount"));
                            break;
                        case "noplans":
                            // When no plans are available, the user may email a request naming the
                            // operator, the selected circle label and the login id.
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.noplans_dialog);
                                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        Intent email = new Intent(Intent.ACTION_SEND);
                                        email.setType("message/rfc822");
                                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@billpay.example"});
                                        email.putExtra(Intent.EXTRA_SUBJECT, "Request mobile plans");
                                        email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Requesting mobile plans for " + operator + "/" + circleSpinner.getSelectedItem().toString() + " circle from " + loginId));
                                        try {
                                            // The chooser lets the user pick a mail app; if none
                                            // can handle the intent, a toast says so instead.
                                            startActivity(Intent.createChooser(email, "Sending request..."));
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(getActivity(), R.string.msg_nomailclients, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } catch (Exception e) {
                                Log.e("crash", "error on onlogout_button_select" + e);
                            }
                            Log.e("reg cancelled , data is", result);

                            break;
                        default:
                            Log.i("info", "plans closed");
                            break;
                    }
                } catch (Exception e) {
                    Log.e("crash", "result1");
                }
            }


            // Request 37 comes from the contacts button's ACTION_PICK on phone numbers.
            if (requestCode == 37) {
                billNumberInput.setAdapter(null);

                // The cursor's NUMBER column is normalised by stripping spaces, "+91", brackets
                // and dashes, so "+91 98765-43210" becomes "9876543210" before it fills the first
                // input.
                final Uri uri = data.getData();
                final Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
                String phone = null;
                final int phoneIndex;

                if (cursor.moveToFirst()) {
                    phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    phone = cursor.getString(phoneIndex);
                }
                phone = phone.replace(" ", "").replace("+91", "").replace("(", "").replace(")", "").replace("-", "");
                inputLayouts[0].getEditText().setText(phone);

                // lookupCircle uses the first five digits to select the circle spinner entry.
                lookupCircle(phone);
                cursor.close();
            } else if (requestCode == 600) {
                Log.i("final ", "succyyyyyyyyyyyyyyyyyyyyyyyyyy");

                result = data.getStringExtra("action");
                Log.d("back to main", result + String.valueOf(requestCode) + (String.valueOf(resultCode)));

                // The login screen returns the option it was started with. Unless login was
                // cancelled, proceed runs again, and it reopens the login screen if the is_in
                // preference is still false.
                if (!result.equals("login_cancelled")) {
                    proceed(data.getStringExtra("selected_option"));
                }

            }
        } catch (Exception e) {
            Log.e("crash", "crash on onresultactivity\n" + e.toString());
        }

    }

    /**
     * One handler for every button. The first check drops any click within 1000 ms of the last
     * accepted one, including performClick calls from code, so a double tap starts one request
     * rather than two.
     */
    @Override
    public void onClick(final View v) {
        try {
            long currentClickTime = SystemClock.elapsedRealtime();
            if ((currentClickTime - lastClickTime) < 1000) {
                Log.i("fast press ", "returning");
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            switch (v.getId()) {
                case R.id.contacts_button:
                    // The picked contact comes back to onActivityResult under request code 37.
                    final Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    //Start the contact picker activity
                    startActivityForResult(contactIntent, 37);
                    break;
                case R.id.proceed_button:
                    // billType is passed as the option to forward to the login screen if the user
                    // is not logged in.
                    proceed(billType);
                    break;

                case R.id.plan_option_button:

                    try {
                        // Plans need both an operator and a number. The circle is sent as the
                        // English name at the spinner's position, and the result comes back under
                        // request code 111.
                        if (!operator.equals("") && !inputLayouts[0].getEditText().getText().toString().trim().equals("")) {

                            if (connectivity.isConnected()) {
                                Intent intent = new Intent(getActivity(), MobileplansActivity.class);
                                intent.putExtra("operator", operator);
                                intent.putExtra("circle", circleNamesEn[circleSpinner.getSelectedItemPosition()]);
                                intent.putExtra("type", billType);
                                startActivityForResult(intent, 111);
                                hideKeyboard();
                            } else {
                                Toast.makeText(getActivity(), "Please check your internet connectivity!", Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getActivity(), "Please select mobile operator/number", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e("crash", "error on plan button click");
                    }
                    break;
                case R.id.operatorname_text:
                    hideKeyboard();
                    assert getFragmentManager() != null;
                    // Pops this fragment, returning to the previous back-stack entry so another
                    // operator can be chosen.
                    getFragmentManager().popBackStack();
                    break;
                case R.id.fetch_option_button:
                    // The Clubs type shows a fixed details dialog without any request, and Pay
                    // puts 500 into the amount.
                    if (billType.equalsIgnoreCase("Clubs")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Payment Details");
                        builder.setMessage(" Name : Mr. Sample\n\n Last Paid Amount : ₹ 300\n\n Pending Amount : ₹ 5,000\n\n Due Date : 03, August 2018\n\n Minimum Due : ₹ 500 ");
                        builder.setPositiveButton(getString(R.string.pay), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                amountLayout.setVisibility(View.VISIBLE);
                                amountLayout.getEditText().setText("500");
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        try {
                            hideKeyboard();
                            // The fetch runs only when every configured input matches its regex;
                            // failing fields show their errors instead.
                            if (validateInputs()) {
                                new FetchBillsTask().execute();
                            }

                        } catch (Exception e) {
                            Log.e("crash", "error on onlogout_button_select" + e);
                            e.printStackTrace();
                        }
                    }

                    break;
                case R.id.clear_fields_button:
                    // Only the first two inputs and the amount are cleared; inputs three to five
                    // keep their text.
                    inputLayouts[0].getEditText().setText("");
                    inputLayouts[0].getEditText().setError(null);
                    inputLayouts[1].getEditText().setText("");
                    inputLayouts[1].setError(null);
                    amountLayout.getEditText().setText("");
                    amountLayout.setError(null);
                    break;
            }
        } catch (Exception e) {
            Log.e("crash", "crash on on click event\n" + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.i("back ", "inn switch");

        switch (item.getItemId()) {
            case android.R.id.home:
                Log.i("back ", "inn bill pay");
                // The toolbar's up arrow behaves like the system back key. The item still goes on
                // to the superclass afterwards.
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides keyboard.
     */
    private void hideKeyboard() {
        // Acts only while an EditText has focus. Any view in the window supplies the window token,
        // so amountLayout's token hides the keyboard whichever field is focused.
        if (getActivity().getCurrentFocus() != null &&
                getActivity().getCurrentFocus() instanceof EditText) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(amountLayout.getWindowToken(), 0);
        }
    }

    /**
     * Validates all inputs for fetch bills.
     *
     * @return true if valid
     */
    private boolean validateInputs() {

        // Every configured field is checked even after one fails, so all errors show at once.
        validated = true;

        try {
            // With text_input 2, input1_regex is tested against inputLayouts[0] and input2_regex
            // against inputLayouts[1].
            int inputs = operatorConfig.getInt("text_input");
            for (int i = 0; i < inputs; i++) {
                int j = i + 1;

                String inputRegex = "input" + j + "_regex";

                String rgx = operatorConfig.getString(inputRegex);
                Log.i("regex is ", rgx);
                Pattern pattern = Pattern.compile(rgx);
                String inputVal = inputLayouts[i].getEditText().getText().toString().trim();
                // find() passes when any part of the value matches, so a regex must carry ^ and $
                // anchors to check the whole value. For example, \d{10} alone accepts
                // "x1234567890y".
                if (pattern.matcher(inputVal).find()) {
                    Log.i("regex is ", "match");
                    inputLayouts[i].setError(null);
                    inputLayouts[i].setErrorEnabled(false);
                } else {
                    Log.i("regex is ", "failed");
                    validated = false;
                    inputLayouts[i].setErrorEnabled(true);
                    inputLayouts[i].setError("Invalid " + inputLayouts[i].getHint().toString());
                }
            }
        } catch (Exception e) {
            Log.e("error", "in bill fetch validation");
            validated = false;
        }

        return validated;
    }

    /**
     * Async task for fetching bills.
     */
    final class FetchBillsTask extends AsyncTask {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, even when the request failed.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.async_process_txn));
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return fetchBillsInBackground();
        }

        /**
         * Builds
         * {"data":{"MerchantValidationRequestDetails":{"SubscriptionDetails":[{"Name":hint,"Value":text},...]}},"operator":...,"loginid":...},
         * with one Name/Value pair per configured input, and posts it to Data/GetBills.
         */
        private String fetchBillsInBackground() {

            try {
                response = new org.json.JSONObject();
                subDetails = new org.json.JSONArray();
                int inputs = operatorConfig.getInt("text_input");
                org.json.JSONObject[] jsonObject = new org.json.JSONObject[inputs];
                for (int i = 0; i < inputs; i++) {
                    jsonObject[i] = new org.json.JSONObject();
                    jsonObject[i].put("Name", inputLayouts[i].getHint().toString());
                    jsonObject[i].put("Value", inputLayouts[i].getEditText().getText());
                    subDetails.put(jsonObject[i]);
                }

                org.json.JSONObject jsonObject2 = new org.json.JSONObject();
                jsonObject2.put("SubscriptionDetails", subDetails);

                org.json.JSONObject jsonObject1 = new org.json.JSONObject();
                jsonObject1.put("MerchantValidationRequestDetails", jsonObject2);

                org.json.JSONObject json = new org.json.JSONObject();
                json.put("data", jsonObject1);

                json.put("operator", operator);
                json.put("loginid", prefs.getString("loginid", ""));
                ApiClient api = ApiClient.getInstance(getActivity());

                response = api.requestJson("Data/GetBills", json.toString());

                // Reached only when the request returned without throwing. On an exception,
                // response stays the empty object created at the start of this method.
                verifyStatus = "verify_executed";

            } catch (Exception e) {
                e.printStackTrace();
            }

            return verifyStatus;
        }

        @Override
        protected void onProgressUpdate(final Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final Object result1) {
            String result = (String) result1;
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Payment Details");
                // The amount is reset to 0 before the reply is read, so an earlier bill's amount
                // never carries over to this fetch.
                amountLayout.getEditText().setText("0");
                // flag 1 leads to reading data; any other flag, including a failed request with an
                // empty response, shows status_msg. When status_msg is missing, getString throws
                // and no dialog appears.
                if (response.optInt("flag", 0) == 1) {

                    billData = response.optJSONObject("data");
                    amountLayout.setVisibility(View.VISIBLE);


                    View dialogView = View.inflate(getActivity(), R.layout.dialog_billinfo, null);
                    builder.setView(dialogView);
                    // The data is read one of three ways: a School Fees category, an Apartments or
                    // Universities line-item list, or a bill keyed by ResponseCode.
                    if (billData.optString("category", "").equalsIgnoreCase("School Fees")) {
                        ((TextView) dialogView.findViewById(R.id.customername_text)).setText(billData.optString("apartment_name", ""));
                        ((TextView) dialogView.findViewById(R.id.billdate_text)).setText(billData.optString("bill_date", ""));
                        ((TextView) dialogView.findViewById(R.id.duedate_text)).setText(billData.optString("due_date", ""));
                        ((TextView) dialogView.findViewById(R.id.billnumber_text)).setText(billData.optString("bill_number", ""));
                        ((TextView) dialogView.findViewById(R.id.billperiod_text)).setText(billData.optString("bill_date", ""));

                        // An empty or non-numeric amount throws here and the outer catch drops the
                        // dialog.
                        final double schoolAmount = Double.parseDouble(billData.optString("amount", ""));
                        ((TextView) dialogView.findViewById(R.id.amount_text)).setText(String.valueOf(schoolAmount));

                        // The Pay button appears only for amounts of 10 or more, which matches
                        // validateAmount's minimum of 10 for operators that fetch.
                        if (schoolAmount >= 10) {
                            builder.setPositiveButton(getString(R.string.pay), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int which) {
                                    amountLayout.getEditText().setText(String.valueOf(schoolAmount));
                                }
                            });
                        }

                        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                    } else if (billData.optString("category", "").equalsIgnoreCase("Apartments") || billData.optString("category", "").equalsIgnoreCase("Universities")) {
                        Log.d("data is ", billData.toString());

                        org.json.JSONArray billsInArray;
                        // lineItems may be a single object or an array, and both are turned into
                        // one array. A missing key throws here and nothing is shown.
                        Object isArray = billData.get("lineItems");

                        billsInArray = new org.json.JSONArray();
                        if (isArray instanceof org.json.JSONObject) {
                            billsInArray.put(billData.optJSONObject("lineItems"));
                        } else if (isArray instanceof org.json.JSONArray) {
                            billsInArray = billData.optJSONArray("lineItems");
                        }

                        Log.d("array is ", billsInArray.toString());


                        billsAdapter = new BillsAdapter(billsInArray);
                        billsRecycler.setAdapter(billsAdapter);
                        // Returns before the dialog is built, since line items are shown in the
                        // list and binding them fills the amount.
                        return;
                    } else if (billData.optString("ResponseCode", "").equals("00") || billData.optString("ResponseCode", "").equals("US") || billData.optString("ResponseCode", "").equals("DE")) {
                        org.json.JSONObject billDetail = billData.getJSONObject("BillDetail");
                        billDetails = billData.getJSONObject("BillDetail").toString();
                        billToken = billData.getString("BillPaymentToken");
                        eRefNo = billData.optString("EuronetRefNo", "");
                        // The text "null" for Amount is treated as 0, so the parse below does not
                        // throw.
                        if (billDetail.optString("Amount", "").equals("null")) {
                            billDetail.put("Amount", "0");
                        }
                        // The amount is divided by 100, so "125050" gives 1250.5.
                        final double billAmount = Double.parseDouble(billDetail.optString("Amount", "")) / 100;
                        ((TextView) dialogView.findViewById(R.id.customername_text)).setText(billDetail.optString("CustomerName", ""));
                        // For example, 1250.5 prints as "1250.5", which is six characters, so the
                        // cap is 8.
                        if (String.valueOf(billAmount).contains(".")) {
                            // The cap is at least eight characters and always fits the fetched amount.
                            amountLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Math.max(8, String.valueOf(billAmount).length()))});
                        } else {
                            amountLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(operatorConfig.getInt("amount_length"))});
                        }
                        ((TextView) dialogView.findViewById(R.id.amount_text)).setText("₹ " + String.valueOf(billAmount));
                        ((TextView) dialogView.findViewById(R.id.duedate_text)).setText(billDetail.optString("DueDate", ""));
                        ((TextView) dialogView.findViewById(R.id.billdate_text)).setText(billDetail.optString("BillDate", ""));
                        ((TextView) dialogView.findViewById(R.id.billnumber_text)).setText(billDetail.optString("BillNumber", ""));
                        ((TextView) dialogView.findViewById(R.id.billperiod_text)).setText(billDetail.optString("BillPeriod", ""));

                        // Below 10 there is no Pay button, so the amount stays at 0 and proceed
                        // later asks the user to fetch first.
                        if (billAmount >= 10) {
                            builder.setPositiveButton(getString(R.string.pay), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int which) {
                                    amountLayout.getEditText().setText(String.valueOf(billAmount));
                                }
                            });
                        }

                        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                    } else if (billData.optString("ResponseCode", "").equals("NBA") || billData.optString("ResponseCode", "").equals("EG")) {
                        builder.setMessage(billData.optString("ResponseMessage", ""));
                        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                    } else {
                        builder.setMessage("Unable to get bill, please retry later !!! ");
                        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                    }
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    builder.setMessage(response.getString("status_msg"));
                    builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } catch (Exception e) {
                Log.e("crash", "crash in server response on logout " + e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Async task for validate payment.
     */
    @SuppressLint("StaticFieldLeak")
    final class CheckPaymentsTask extends AsyncTask {
        /**
         * Built when the task is constructed, which happens in proceed on the UI thread. The
         * dialog cannot be cancelled while the check runs.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.async_please_wait));
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(final Object[] params) {
            return checkPaymentsInBackground();
        }

        /**
         * Optionally saves the entry as a local quick pay, then posts the payment check. It
         * returns null, so onPostExecute decides only from billFlag and response.
         */
        private String checkPaymentsInBackground() {
            billFlag = 100;
            response = new org.json.JSONObject();
            try {
                if (saveQuickPayCheckbox.isChecked()) {
                    String localQuickpay = prefs.getString("local_quickpay", "");
                    ArrayList<HashMap<String, String>> localQP;
                    // A stored string of 10 characters or fewer, such as "" or "[]", counts as no
                    // saved list.
                    if (localQuickpay.length() > 10) {
                        Gson gson = new Gson();
                        Type type = new com.google.gson.reflect.TypeToken<ArrayList<HashMap<String, String>>>() {
                        }.getType();
                        localQP = new ArrayList<>(gson.fromJson(localQuickpay, type));
                    } else {
                        localQP = new ArrayList<>();
                    }
                    // The new entry is added at the end, so its "index" equals its position. With
                    // three entries saved, it gets index "3".
                    int index = localQP.size();
                    String bill = inputLayouts[0].getEditText().getText().toString().trim();
                    // lookupCircle returns the matched circle name, "None" when no row matches, or
                    // "" when the number is shorter than five characters or the database fails. It
                    // may also move the circle spinner.
                    String circleid = lookupCircle(inputLayouts[0].getEditText().getText().toString().trim());
                    String amnt = amountLayout.getEditText().getText().toString().trim();

                    HashMap<String, String> newQuickPay = new HashMap<>();
                    newQuickPay.put("quickpay_name", quickPayNameLayout.getEditText().getText().toString().trim());
                    newQuickPay.put("main_category", category);
                    newQuickPay.put("sub_category", billType);
                    newQuickPay.put("bill_no", bill);
                    newQuickPay.put("additional_no", "");
                    newQuickPay.put("vendor_name", operator);
                    newQuickPay.put("circle_id", circleid);
                    newQuickPay.put("default_amount", amnt);
                    newQuickPay.put("reminder_state", "false");
                    newQuickPay.put("reminder_date", "0");
                    newQuickPay.put("reminder_id", "0");
                    newQuickPay.put("index", String.valueOf(index));


                    // An entry counts as a duplicate only when both its bill number and amount
                    // match one already saved.
                    if (isNewQuickPay(localQP, bill, amnt)) {
                        localQP.add(index, newQuickPay);
                        String newQuickPayString = new Gson().toJson(localQP);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("local_quickpay", newQuickPayString);
                        // commit writes synchronously, which is acceptable on this background
                        // thread. The whole list is then sent with op_type "sync", and that reply
                        // is not read.
                        editor.commit();
                        org.json.JSONObject jsonObject = new org.json.JSONObject();
                        try {
                            jsonObject.put("loginid", prefs.getString("loginid", ""));
                            jsonObject.put("op_type", "sync");
                            jsonObject.put("data", newQuickPayString);
                        } catch (Exception e) {
                            Log.e("Error into json", e.toString());
                        }
                        ApiClient api = ApiClient.getInstance(getActivity());
                        api.requestJson("Data/UpdateQuickPay", jsonObject.toString());
                    } else {
                        Log.i("duplicate ", "quickpay entry");
                    }
                }
                final long transTime = System.currentTimeMillis();

                org.json.JSONObject jsonObject1 = new org.json.JSONObject();
                jsonObject1.put("loginid", prefs.getString("loginid", ""));
                jsonObject1.put("operator", operator);
                jsonObject1.put("circle", circleSpinner.getSelectedItem().toString());
                // Non-numeric amount text throws here and skips the check, leaving billFlag at 100
                // so onPostExecute takes the error path.
                jsonObject1.put("amount", Double.parseDouble(amountLayout.getEditText().getText().toString().trim()));
                jsonObject1.put("billno", inputLayouts[0].getEditText().getText().toString().trim());
                jsonObject1.put("subcategory", billType);
                jsonObject1.put("is_bbps", isBbps);
                // is_validate is sent as the config's supportBillValidation text, or empty when
                // the key is missing.
                jsonObject1.put("is_validate", operatorConfig.optString("supportBillValidation", ""));
                subDetails = new org.json.JSONArray();
                int inputs = operatorConfig.getInt("text_input");
                org.json.JSONObject[] jsonObject = new org.json.JSONObject[inputs];
                for (int i = 0; i < inputs; i++) {
                    jsonObject[i] = new org.json.JSONObject();
                    jsonObject[i].put("Name", inputLayouts[i].getHint().toString());
                    jsonObject[i].put("Value", inputLayouts[i].getEditText().getText());
                    subDetails.put(jsonObject[i]);
                }
                jsonObject1.put("data", subDetails);
                ApiClient api = ApiClient.getInstance(getActivity());
                response = api.requestJson("Data/CheckPayments", jsonObject1.toString());
                // A reply without flag throws here, leaving billFlag at 100.
                billFlag = response.getInt("flag");
                final long duration = System.currentTimeMillis() - transTime;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(final Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final Object result1) {
            String result = (String) result1;
            try {
                super.onPostExecute(result);
                progressDialog.dismiss();

                // flag 1 opens the payment screen directly. Otherwise status_msg is shown, and a
                // "Proceed Anyway" button appears only when the reply's data sets proceed_anyway.
                if (billFlag == 1) {
                    startPayment();
                } else {
                    try {
                        // If the reply has no data object, optBoolean below throws, no dialog is
                        // shown and the error is only logged.
                        org.json.JSONObject data = response.optJSONObject("data");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(response.optString("status_msg", ""));
                        if (data.optBoolean("proceed_anyway", false)) {
                            builder.setPositiveButton("Proceed Anyway", new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialog, final int which) {
                                    dialog.cancel();
                                    startPayment();
                                }
                            });
                        }
                        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog dialog1 = builder.create();
                        dialog1.show();
                    } catch (Exception e) {
                        Log.e("crash", "error on user_dialogt" + e.toString());
                    }
                }

            } catch (Exception e) {
                Log.e("error", "error on history post execute\n" + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Adapter for bills.
     */
    public final class BillsAdapter extends RecyclerView.Adapter {
        final org.json.JSONArray items;
        /**
         * Both are recomputed on every bind. totalAmount is the sum over all rows, not only the
         * row being bound.
         */
        double totalAmount = 0, itemAmount = 0;
        /**
         * Starts at 0 and is set from the holder's own click handler.
         */
        int selectedPosition = 0;

        BillsAdapter(final org.json.JSONArray list) {
            items = list;
        }

        @Override
        public final int getItemCount() {
            return items.length();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_bills, parent, false);
            return new BillViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position) {
            BillViewHolder holder = (BillViewHolder) holder1;
            try {
                androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);

                // Kept on the holder so the row knows which item it shows.
                holder.position = position;

                Log.d("i is ", String.valueOf(position));
                org.json.JSONObject items1 = items.getJSONObject(position);
                Log.d("ite value is ", items1.toString());
                // Each item holds text keys "0", "1", and so on, plus item_data, so length()-1
                // counts the text keys. For example, {"0":"Flat 12","1":"March","item_data":{...}}
                // shows two texts.
                for (int j = 0; j < items1.length() - 1; j++) {
                    Log.d("ite j is ", String.valueOf(j));
                    holder.itemTexts[j].setVisibility(View.VISIBLE);
                    holder.itemTexts[j].setText(items1.optString(String.valueOf(j), ""));
                }
                // isRequired defaults to true. Required rows are ticked and locked, optional rows
                // start unticked and can be changed, and the tick state does not enter the total.
                if (items1.optJSONObject("item_data").optBoolean("isRequired", true)) {
                    holder.mandatoryCheckBox.setChecked(true);
                    holder.mandatoryCheckBox.setEnabled(false);
                } else {
                    holder.mandatoryCheckBox.setChecked(false);
                    holder.mandatoryCheckBox.setEnabled(true);
                }
                // The amount field shows the sum of all item amounts, so rows of 250 and 100
                // give 350.0. billDetails is set to the whole item array for the payment screen.
                itemAmount = Double.parseDouble(items1.optJSONObject("item_data").optString("amount", ""));
                totalAmount = 0;
                // Every bind writes the full sum into the amount field, so binding any row
                // refreshes the total.
                for (int k = 0; k < items.length(); k++) {
                    totalAmount += Double.parseDouble(items.getJSONObject(k).optJSONObject("item_data").optString("amount", ""));
                }
                Log.i("bill fina amt is ", String.valueOf(totalAmount));
                holder.amountText.setText(String.valueOf(itemAmount));
                amountLayout.getEditText().setText(String.valueOf(totalAmount));
                billDetails = items.toString();
                Log.d("bill detrail is ", billDetails);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                    }
                });

                holder.mandatoryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        Log.i("dfdsf", String.valueOf(position));
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * ViewHolder for bills adapter.
         */
        public final class BillViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
            int position;
            private final TextView itemTexts[];
            private final TextView amountText;
            private CheckBox mandatoryCheckBox;

            BillViewHolder(final View view) {
                // All five texts start hidden, and onBindViewHolder shows as many as the item has
                // text keys.
                super(view);

                itemTexts = new TextView[5];

                view.setOnClickListener(this);
                itemTexts[0] = view.findViewById(R.id.bill_text_0);
                itemTexts[0].setVisibility(View.GONE);
                itemTexts[1] = view.findViewById(R.id.bill_text_1);
                itemTexts[1].setVisibility(View.GONE);
                itemTexts[2] = view.findViewById(R.id.bill_text_2);
                itemTexts[2].setVisibility(View.GONE);
                itemTexts[3] = view.findViewById(R.id.bill_text_3);
                itemTexts[3].setVisibility(View.GONE);
                itemTexts[4] = view.findViewById(R.id.bill_text_4);
                itemTexts[4].setVisibility(View.GONE);
                amountText = view.findViewById(R.id.camount_text);
                mandatoryCheckBox = view.findViewById(R.id.mandatory_checkbox);
            }

            @Override
            public final void onClick(View view) {
                // getAdapterPosition gives the row's current place in the adapter, which can
                // differ from the position it was bound at.
                selectedPosition = getAdapterPosition();
            }

            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.i("dfs", "dsfdsf");
            }
        }
    }

    /**
     * Matches the first five characters of a number against _id in mobilecodes_db's mobile_codes
     * table and selects that row's Circle in the spinner. For example, "9876543210" looks up
     * "98765". It returns the circle name, "None" when no row matches, or "" when the number is
     * too short or the lookup fails.
     */
    final String lookupCircle(String billNumber) {
        String circle = "";
        final String[] circleText = getResources().getStringArray(R.array.circles_names);
        try {

            final String circlecode = billNumber.substring(0, 5);
            final SQLiteDatabase mydatabase = getActivity().openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
            final Cursor rs = mydatabase.rawQuery("SELECT * FROM mobile_codes where _id=?", new String[]{circlecode});
            if (rs.moveToFirst()) {
                String operatorValue = rs.getString(rs.getColumnIndex("Operator"));
                circle = rs.getString(rs.getColumnIndex("Circle"));
                Log.i("circle/op/type", circle + operatorValue + billType);
                // The spinner is searched by the displayed names in circles_names, so the Circle
                // column is expected to use those labels.
                circleSpinner.setSelection(Arrays.asList(circleText).indexOf(circle), true);
                rs.close();
                mydatabase.close();
            } else {
                circle = "None";
            }
        } catch (final Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Error in call db");
            ex.printStackTrace();
        }
        return circle;
    }

    /**
     * Tries the 3-, 4- and 5-character prefixes at once and uses the first row the query returns.
     * For example, "0221234567" tries "022", "0221" and "02212". It selects that row's STATE_NAMES
     * in the spinner and returns true on a match; a number under five characters throws and gives
     * false.
     */
    final boolean lookupStdCode(String billNumber) {
        Boolean isStd = false;

        try {
            String circlecode = billNumber;

            String[] stdParts = {circlecode.substring(0, 3),
                    circlecode.substring(0, 4),
                    circlecode.substring(0, 5)};

            final SQLiteDatabase mydatabase = getActivity().openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
            final Cursor rs = mydatabase.rawQuery("select * from stdcodes where std_codes in (?,?,?)", stdParts);
            if (rs.moveToFirst()) {
                String circle = rs.getString(rs.getColumnIndex("STATE_NAMES"));
                circleSpinner.setSelection(Arrays.asList(circleNames).indexOf(circle), true);
                isStd = true;
            } else {
                isStd = false;
            }

            rs.close();
            mydatabase.close();
        } catch (final Exception ex) {
            Log.e(this.getClass().getSimpleName(), "error in std code part" + ex.toString());
            ex.printStackTrace();
        }

        return isStd;
    }

    /**
     * Paying requires the is_in preference. The argument c is used only as the selected_option
     * handed to the login screen and returned under request 600.
     */
    private void proceed(String c) {
        if (prefs.getBoolean("is_in", false)) {
            try {
                if (validateAmount()) {
                    hideKeyboard();
                    if (createQuickPay) {
                        // Needs a QuickPayFragment under the tag "Quick Pay Data". The fields are
                        // copied into it before addQuickPay, and two back-stack pops leave both
                        // this screen and the one before it. If no such fragment is found, the
                        // catch below only logs.
                        QuickPayFragment quickPayFragment = (QuickPayFragment) getActivity().getSupportFragmentManager().findFragmentByTag("Quick Pay Data");
                        quickPayFragment.quickPayName = quickPayNameLayout.getEditText().getText().toString().trim();
                        quickPayFragment.mainCategory = category;
                        quickPayFragment.subCategory = billType;
                        quickPayFragment.billNo = inputLayouts[0].getEditText().getText().toString().trim();
                        quickPayFragment.additionalNo = "";
                        quickPayFragment.vendorName = operator;
                        quickPayFragment.defaultAmount = amountLayout.getEditText().getText().toString().trim();
                        quickPayFragment.addQuickPay();
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();
                    } else {
                        if (connectivity.isConnected()) {
                            new CheckPaymentsTask().execute();
                        } else {
                            // No check is sent offline; the user is told and can try again.
                            Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("error", e.getMessage());
            }
        } else {
            Intent intent = new Intent(getActivity(), Auth_Activity.class);
            intent.putExtra("selected_option", c);
            startActivityForResult(intent, 600);
            // The toast is shown right after the login screen is started.
            Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Validates amount and all inputs for payment.
     *
     * @return true if valid
     */
    private boolean validateAmount() {

        validated = true;

        double amount;
        if (amountLayout.getEditText().getText().toString().trim().equals("")) {
            // An empty amount counts as 0, so it fails both the min/max range and the fetch rule
            // of 10 or more.
            amount = 0;
        } else {
            // Non-numeric text throws before the try blocks, and proceed's catch then stops the
            // payment.
            amount = Double.parseDouble(amountLayout.getEditText().getText().toString().trim());
        }

        try {
            int inputs = operatorConfig.getInt("text_input");
            for (int i = 0; i < inputs; i++) {
                int j = i + 1;

                String inputRegex = "input" + j + "_regex";

                Pattern pattern = Pattern.compile(operatorConfig.getString(inputRegex));
                String inputVal = inputLayouts[i].getEditText().getText().toString().trim();
                if (pattern.matcher(inputVal).find()) {
                    inputLayouts[i].setError(null);
                    inputLayouts[i].setErrorEnabled(false);
                } else {
                    validated = false;
                    inputLayouts[i].setErrorEnabled(true);
                    inputLayouts[i].setError("Invalid " + inputLayouts[i].getHint().toString());
                }
            }

            // spinner_input 2 means the circle or city spinner is shown. Position 0 counts as
            // nothing picked, and the toast names the field with spinner2_text.
            if (operatorConfig.getInt("spinner_input") == 2 && circleSpinner.getSelectedItemPosition() == 0) {
                validated = false;
                Toast.makeText(getActivity(), "Invalid " + operatorConfig.getString("spinner2_text"), Toast.LENGTH_SHORT).show();
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        try {
            if (!operatorConfig.optBoolean("fetch_button", false)) {
                // Operators that don't fetch take any amount within amount_min and amount_max
                // inclusive. With 10 and 10000, 9.5 fails and 10 passes.
                if (amount >= operatorConfig.getInt("amount_min") && amount <= operatorConfig.getInt("amount_max")) {
                    amountLayout.setError(null);
                    amountLayout.setErrorEnabled(false);
                } else {
                    validated = false;
                    if (operatorConfig.optBoolean("fetch_button", false)) {
                        Toast.makeText(getActivity(), "Please fetch bill amount first !!", Toast.LENGTH_SHORT).show();
                    } else {
                        amountLayout.setError(getString(R.string.error_invalid_amt));
                    }
                }
            } else {
                // Creating a quick pay needs no fetched amount.
                if (createQuickPay) {
                    validated = true;
                } else {
                    // For fetch operators, an amount under 10 means no payable bill was fetched,
                    // because a fetch either sets 0 or offers Pay only from 10 upward.
                    if (amount < 10) {
                        validated = false;
                        Toast.makeText(getActivity(), "Please fetch bill amount first !!", Toast.LENGTH_SHORT).show();
                    } else {
                        validated = true;
                    }
                }
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }

        return validated;
    }

    /**
     * Returns false only when one saved entry matches both the bill number and the amount. For
     * example, the same bill saved with 199 still lets a new entry with 299 through.
     */
    static boolean isNewQuickPay(final ArrayList<HashMap<String, String>> quickPays, final String billNo, final String amount) {
        for (final HashMap<String, String> quickPay : quickPays) {
            if (quickPay.get("bill_no").equals(billNo)) {
                if (quickPay.get("default_amount").equals(amount)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills the contacts array with "number ~ name" entries for the bill number suggestions.
     */
    private void loadContacts() {
        try {
            // Rows come sorted by display_name. contacts is sized to the row count, so each row
            // fills one slot.
            Cursor cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");
            contacts = new String[cursor.getCount()];
            int index = 0;
            String name = "";
            while (cursor.moveToNext()) {
                // When has_phone_number is 0, name keeps the value from the previous row.
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex("has_phone_number"))) > 0) {
                    name = cursor.getString(cursor.getColumnIndex("display_name"));
                }
                String number = cursor.getString(cursor.getColumnIndex("data1"));
                // "(022) 1234-5678" becomes "02212345678", and the entry is that number followed
                // by " ~ " and the name.
                contacts[index] = number.replace(" ", "").replace("+91", "").replace("(", "").replace(")", "").replace("-", "") + " ~ " + name;
                index++;
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("crash", "in load contacts");
            e.printStackTrace();
        }
    }

    /**
     * Shows the input fields configured for the selected operator.
     */
    private void showParameters(final String operatorName) {
        try {
            // Inputs two to five are hidden first, so an operator needing fewer fields than the
            // last one hides the extras. The first input is left as it is.
            inputLayouts[1].setVisibility(View.GONE);
            inputLayouts[2].setVisibility(View.GONE);
            inputLayouts[3].setVisibility(View.GONE);
            inputLayouts[4].setVisibility(View.GONE);
            // The text "null" skips the name and logo. Otherwise Picasso loads a logo from a URL
            // built from the name with its spaces and slashes removed.
            if (!operatorName.equals("null")) {
                Log.i("op selecte is ", operatorName);
                operatorNameText.setText(operatorName);
                String logo = "https://www.billpay.example/img/static_v1/" + operatorName.replaceAll(" ", "").replaceAll("/", "") + ".png";
                com.squareup.picasso.Picasso.with(getActivity()).load(logo).into(operatorLogo, null);
            }

            // Every later step reads this config, so a parse failure skips all of them through the
            // catch below.
            operatorConfig = new org.json.JSONObject(validation);

            if (bbpsFlag == 1) {
                isBbps = true;
                bbpsImage.setVisibility(View.VISIBLE);
            } else {
                bbpsImage.setVisibility(View.GONE);
                isBbps = false;
            }

            operatorLayout.setHint(operatorConfig.getString("spinner1_text"));
            final int inputs = operatorConfig.getInt("text_input");
            // With text_input 2, input1_type, input1_text and input1_max set up inputLayouts[0],
            // and the input2 keys set up inputLayouts[1].
            for (int i = 0; i < inputs; i++) {
                inputLayouts[i].setVisibility(View.VISIBLE);
                int j = i + 1;
                String inputType = "input" + j + "_type";
                String inputText = "input" + j + "_text";
                String inputMax = "input" + j + "_max";
                if (operatorConfig.optString(inputType, "").equals("Number")) {
                    inputLayouts[i].getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                } else {
                    inputLayouts[i].getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                }
                // setFilters replaces any earlier filters on the field, so the limit always comes
                // from the current config.
                inputLayouts[i].getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(operatorConfig.getInt(inputMax))});
                inputLayouts[i].setHint(operatorConfig.getString(inputText));
                final int inputIndex = i;
                inputLayouts[i].getEditText().addTextChangedListener(new TextWatcher() {

                    @Override
                    public final void afterTextChanged(final Editable s) {
                        // For mobile and datacard types, any configured input reaching exactly
                        // five characters with a digit looks up the circle from the first input's
                        // text. Emptying it resets the spinner to position 0.
                        if (billType.contains("Mobile") || billType.contains("Datacard")) {
                            if (s.length() == 5) {
                                if (s.toString().matches(".*\\d+.*")) {
                                    String c = inputLayouts[0].getEditText().getText().toString();
                                    lookupCircle(c);
                                }
                            } else if (s.length() == 0) {
                                circleSpinner.setSelection(0, true);
                            }
                        }
                    }

                    @Override
                    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    }

                    @Override
                    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        // inputIndex is a final copy of i, so each watcher clears the error of its
                        // own field.
                        if (inputLayouts[inputIndex].isErrorEnabled()) {
                            inputLayouts[inputIndex].setError(null);
                            inputLayouts[inputIndex].setErrorEnabled(false);
                        }
                    }
                });
            }

            // Three operators, chosen by name, get their own city lists instead of the circle
            // list. Every other operator keeps the circles loaded in onCreateView.
            if (operatorConfig.getInt("spinner_input") == 2) {
                if (operatorName.equals("North Bihar Electricity")) {
                    circleSpinner.setAdapter(new ImageSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.northbihar_cities), circleImages, "circle_spinner"));
                } else if (operatorName.equals("South Bihar Electricity")) {
                    circleSpinner.setAdapter(new ImageSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.southbihar_cities), circleImages, "circle_spinner"));
                } else if (operatorName.equals("Torrent Power")) {
                    circleSpinner.setAdapter(new ImageSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.torrentpower_cities), circleImages, "circle_spinner"));
                }
                circleSpinner.setVisibility(View.VISIBLE);
            } else {
                circleSpinner.setVisibility(View.GONE);
            }

            // The amount's length cap and hint come from the config.
            amountLayout.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(operatorConfig.getInt("amount_length"))});
            amountLayout.setHint(operatorConfig.getString("amount_text"));

            if (operatorConfig.optBoolean("plan_button", false)) {
                planButton.setVisibility(View.VISIBLE);
            } else {
                planButton.setVisibility(View.GONE);
            }

            // For fetch operators the amount is hidden and disabled. FetchBillsTask makes it
            // visible on flag 1 but leaves it disabled, so only the dialog's Pay button sets it.
            if (operatorConfig.optBoolean("fetch_button", false)) {
                fetchButton.setVisibility(View.VISIBLE);
                amountLayout.getEditText().setEnabled(false);
                amountLayout.setVisibility(View.GONE);
            } else {
                amountLayout.setVisibility(View.VISIBLE);
                fetchButton.setVisibility(View.GONE);
                amountLayout.getEditText().setEnabled(true);
            }

            // Creating a quick pay hides the fetch and the save checkbox, shows the name field and
            // relabels Proceed.
            if (createQuickPay) {
                fetchButton.setVisibility(View.GONE);
                proceedButton.setText("Save Quickpay");
                saveQuickPayCheckbox.setVisibility(View.GONE);
                quickPayNameLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the payment screen with the entered bill details.
     */
    private void startPayment() {
        try {
            // Rebuilt from the current fields, so edits made after the payment check still reach
            // the payment screen.
            subDetails = new org.json.JSONArray();
            int inputs = operatorConfig.getInt("text_input");
            org.json.JSONObject[] jsonObject = new org.json.JSONObject[inputs];
            for (int i = 0; i < inputs; i++) {
                jsonObject[i] = new org.json.JSONObject();
                jsonObject[i].put("Name", inputLayouts[i].getHint().toString());
                jsonObject[i].put("Value", inputLayouts[i].getEditText().getText());
                subDetails.put(jsonObject[i]);
            }
            // If the preferences entry is missing, its default text is not valid JSON, the
            // constructor throws, and the catch below ends the method without opening a screen.
            org.json.JSONObject obj = new org.json.JSONObject(prefs.getString("preferences", "nopee"));
            Intent intent = null;
            // offers_enabled chooses the offers screen over the plain payments screen. Both
            // receive the same extras.
            if (obj.optBoolean("offers_enabled", false)) {
                intent = new Intent(getActivity(), OffersActivity2.class);
            } else {
                intent = new Intent(getActivity(), PaymentsActivity.class);
            }

            if (billType.equals("Landline")) {
                String billnumber = inputLayouts[0].getEditText().getText().toString().trim();

                // Called for its side effect of selecting the state in the spinner, so it must run
                // before the spinner is read below.
                lookupStdCode(billnumber);
            }

            // Position 0 is sent as "None", and circle_id carries the position as text, for
            // example "0" or "5".
            if (circleSpinner.getSelectedItemPosition() == 0) {
                intent.putExtra("circle", "None");
            } else {
                intent.putExtra("circle", circleSpinner.getSelectedItem().toString());
            }

            intent.putExtra("circle_id", String.valueOf(circleSpinner.getSelectedItemPosition()));
            intent.putExtra("operator", operator);
            intent.putExtra("operator_name", operator);
            intent.putExtra("category", category);
            intent.putExtra("subcategory", billType);
            intent.putExtra("billno", inputLayouts[0].getEditText().getText().toString().trim());
            intent.putExtra("remarks", "none");
            intent.putExtra("amount", amountLayout.getEditText().getText().toString().trim());
            intent.putExtra("final_amount", amountLayout.getEditText().getText().toString().trim());
            // These hold what the last fetch stored and are empty when nothing was fetched.
            intent.putExtra("bill_token", billToken);
            intent.putExtra("is_bbps", isBbps);
            intent.putExtra("bill_fetch", operatorConfig.optBoolean("fetch_button", false));
            intent.putExtra("bill_details", billDetails);
            intent.putExtra("sub_details", subDetails.toString());

            intent.putExtra("eref_no", eRefNo);

            // While the spinner is shown (except for one operator excluded by name), parameter1 is
            // the English circle name at the spinner's position, so position 3 sends
            // circleNamesEn[3]. Otherwise it is the second input's text.
            if (circleSpinner.getVisibility() == View.VISIBLE && !operator.equalsIgnoreCase("BSNL Mobile")) {
                intent.putExtra("parameter1", String.valueOf(circleNamesEn[circleSpinner.getSelectedItemPosition()]));
            } else {
                intent.putExtra("parameter1", inputLayouts[1].getEditText().getText().toString().trim());
            }
            // Request code 101 identifies the payment screen's result.
            startActivityForResult(intent, 101);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }
}
