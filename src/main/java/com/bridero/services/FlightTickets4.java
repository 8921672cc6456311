/*
 * Collects the title, names and, for children and infants, birth date of each traveller on a
 * flight already chosen, then asks the server for pricing and opens the offers screen. onCreate
 * reads the passenger counts, travel dates, trip and travel types and the flight JSON from the
 * intent extras. It builds one card per passenger, kept in parallel arrays indexed by passenger
 * position. The confirm button validates every field, turns the cards into the passengers
 * JSONArray and starts PricingTask. That task builds bookingRequest from the extras in the
 * background, stores the server reply in response, and on the UI thread attaches the passengers
 * and starts OffersActivity2 when the reply's error field is empty.
 */
package com.bridero.services;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the click listener only for the confirm button, so onClick below handles that one
 * view id.
 */
public class FlightTickets4 extends AppCompatActivity implements OnClickListener {

    /**
     * Indexed by the 0-based monthOfYear that DatePicker reports, so index 0 gives JAN and index
     * 11 gives DEC.
     */
    private final String[] monthNames = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN",
            "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    /**
     * Offered on adult cards; the first entry is pre-checked when each card is built.
     */
    private final String[] adultTitles = {"Mr.", "Ms.", "Mrs."};
    /**
     * Offered on both child and infant cards, with the first entry pre-checked.
     */
    private final String[] childTitles = {"Mstr.", "Miss."};
    NetworkChecker activityHelper = new NetworkChecker(this);

    private TextView operatorText, routeText;
    /**
     * These seven arrays are parallel and sized passengerCount: slot i in each belongs to the i-th
     * card, adults first, then children, then infants.
     */
    private RadioGroup[] titleGroups;
    private TextInputLayout[] givenNameLayouts;
    private TextInputLayout[] surNameLayouts;
    private TextInputLayout[] dobLayouts;
    private TextInputEditText[] givenNameEdits;
    private TextInputEditText[] surNameEdits;
    /**
     * Only child and infant slots are filled; adult slots stay null because adults have no
     * birth-date field.
     */
    private TextInputEditText[] dobEdits;
    private Button confirmButton;
    private TextInputLayout emailLayout, mobileLayout;
    private JSONArray passengers;
    /**
     * Sum of the AdultPax, ChildPax and InfantPax extras, fixed in onCreate; it bounds every loop
     * over the per-passenger arrays.
     */
    private int passengerCount = 0;
    /**
     * Parses the doj1 and doj2 extras, which must be in yyyy-MM-dd form or parse throws.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private JSONObject request;
    private String resultStatus, progressMessage = "";
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat timeFormat12 = new SimpleDateFormat("h:mm a");
    /**
     * Written by fetchPricing on the background thread and read by onPostExecute on the UI thread;
     * it is set to null when the request fails.
     */
    private JSONObject response;
    private String fromLabel = "", email = "", loginId = "";
    /**
     * Built in fetchPricing, then given the personName array in onPostExecute before being passed
     * on as the booking_request extra.
     */
    private JSONObject bookingRequest;
    private String tripType = "", travelType = "";
    /**
     * Replaced by travelType inside fetchPricing before it is sent on as the operator extra, so
     * this default only applies if that method never reaches that line.
     */
    private String operatorType = "Domestic";


    /**
     * Kept as a field because PricingTask reads the dates, counts, flight JSON and amount from it
     * long after onCreate.
     */
    Bundle extras;

    /**
     * Builds the whole form from the intent extras; any exception in the outer try is logged at
     * the bottom and the rest of the setup is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FlightTickets4.this);

            // The theme and accent are applied before super.onCreate and setContentView so the
            // inflated views pick up the chosen style.
            setTheme(new ThemeHelper(this).getThemeStyle());
            getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);

            super.onCreate(savedInstanceState);
            setContentView(R.layout.flighttickets2_layout);
            Toolbar bookticketsToolbar = (Toolbar) findViewById(R.id.booktickets_toolbar);
            setSupportActionBar(bookticketsToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            routeText = (TextView) findViewById(R.id.route_text);

            try {
                // Prefills the contact fields: the stored email goes to the email box and the
                // stored loginid to the mobile box.
                email = pref.getString("email", "");
                loginId = pref.getString("loginid", "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            extras = getIntent().getExtras();
            try {
                if (extras != null) {
                    // Trip type, travel type and the route text are only read when bundle_type is
                    // present; otherwise tripType and travelType stay empty.
                    if (extras.containsKey("bundle_type")) {
                        Log.e("data received\n", extras.getString("all_data"));
                        tripType = extras.getString("trip_type");
                        travelType = extras.getString("travel_type");
                        routeText.setText(extras.getString("from") + " to " + extras.getString("to"));

                    }
                }
            } catch (Exception ex) {
                Log.e("crash", "on bundle");
                ex.printStackTrace();
            }

            operatorText = (TextView) findViewById(R.id.operatorname_text);

            confirmButton = (Button) findViewById(R.id.confirmtickets_button);
            confirmButton.setOnClickListener(this);
            emailLayout = (TextInputLayout) findViewById(R.id.usermail_text);
            mobileLayout = (TextInputLayout) findViewById(R.id.usermobile_text);

            emailLayout.getEditText().setText(email);
            mobileLayout.getEditText().setText(loginId);

            final LinearLayout adultsLayout =
                    (LinearLayout) findViewById(R.id.adults_layout);
            LinearLayout kidsLayout = (LinearLayout) findViewById(R.id.kids_layout);
            LinearLayout infantsLayout = (LinearLayout) findViewById(R.id.infants_layout);


            // Read outside the bundle_type check; a missing count reads as 0, while a null extras
            // bundle throws here and ends setup through the outer catch.
            passengerCount = extras.getInt("AdultPax") + extras.getInt("ChildPax") +
                    extras.getInt("InfantPax");

            // Any tripType other than ONE, including the empty default, takes the round-trip
            // branch and needs doj2 as well.
            if (tripType.equals("ONE")) {
                // This raw-date text stays on screen only if the parse below throws; otherwise it
                // is replaced straight away by the formatted version.
                operatorText.setText("One Way Trip | " + extras.getString("doj1") +
                        " | " + passengerCount + " Ticket(s)");
                Date d1 = dateFormat.parse(extras.getString("doj1"));
                // MMM d turns a yyyy-MM-dd date into a short month name and a day number without a
                // leading zero.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d");
                operatorText.setText("One Way Trip | " + simpleDateFormat.format(d1) +
                        " | " + passengerCount + " Ticket(s)");

            } else {
                Date d1 = dateFormat.parse(extras.getString("doj1"));
                Date d2 = dateFormat.parse(extras.getString("doj2"));
                operatorText.setText("Round Trip | " +
                        new SimpleDateFormat("MMM d").format(d1) +
                        " to " + new SimpleDateFormat("MMM d").format(d2) +
                        " | " + passengerCount + " Ticket(s)");
            }

            // Shared by every name and birth-date edit box; weight and centre gravity only matter
            // inside a LinearLayout parent.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);
            params.weight = 1f;
            params.gravity = Gravity.CENTER;

            // The larger bottom margin spaces the stacked passenger cards apart.
            LinearLayout.LayoutParams paramsCardView = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            paramsCardView.setMargins(5, 5, 5, 15);

            Log.i("Total cnt", String.valueOf(passengerCount));

            titleGroups = new RadioGroup[passengerCount];
            givenNameLayouts = new TextInputLayout[passengerCount];
            surNameLayouts = new TextInputLayout[passengerCount];
            dobLayouts = new TextInputLayout[passengerCount];
            givenNameEdits = new TextInputEditText[passengerCount];
            surNameEdits = new TextInputEditText[passengerCount];
            dobEdits = new TextInputEditText[passengerCount];

            // Validation in onClick sets an error on this field; any edit clears it again, so the
            // message stays only until the user types.
            emailLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    emailLayout.setError(null);
                    emailLayout.setErrorEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });


            mobileLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mobileLayout.setError(null);
                    mobileLayout.setErrorEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Each pass builds one card. With AdultPax 2, ChildPax 1 and InfantPax 1, indexes 0
            // and 1 become adult cards, 2 a child card and 3 an infant card.
            for (int i = 0; i < passengerCount; i++) {


                CardView cardView = new CardView(FlightTickets4.this);
                cardView.setCardElevation(8f);
                cardView.setPadding(12, 12, 12, 12);
                cardView.setRadius(20f);
                cardView.setLayoutParams(paramsCardView);

                final LinearLayout layout = new LinearLayout(FlightTickets4.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                titleGroups[i] = new RadioGroup(FlightTickets4.this);
                titleGroups[i].setOrientation(RadioGroup.HORIZONTAL);

                givenNameLayouts[i] = new TextInputLayout(FlightTickets4.this);
                givenNameLayouts[i].setPadding(5, 5, 5, 5);

                surNameLayouts[i] = new TextInputLayout(FlightTickets4.this);
                surNameLayouts[i].setPadding(5, 5, 5, 5);

                // Created for every passenger so the card layout is the same, but adult cards get
                // no edit box or hint in it.
                dobLayouts[i] = new TextInputLayout(FlightTickets4.this);

                // The bands are chosen by index alone, so the order adults, children, infants is
                // fixed by the counts in the extras.
                if (i < extras.getInt("AdultPax")) {

                    RadioButton[] radioButtons = new RadioButton[adultTitles.length];
                    for (int j = 0; j < adultTitles.length; j++) {
                        radioButtons[j] = new RadioButton(FlightTickets4.this);
                        radioButtons[j].setText(adultTitles[j]);
                        titleGroups[i].addView(radioButtons[j]);

                    }
                    // getId is read after addView because RadioGroup gives a generated id to each
                    // child that has none when it is added; the check makes the first title the
                    // default.
                    titleGroups[i].check(radioButtons[0].getId());
                    // This tag on the given-name layout marks the passenger type; onClick reads it
                    // to decide whether a birth date is required and sends it as psgrtype.
                    givenNameLayouts[i].setTag("adt");
                    // Hints use the overall position, so in the example above the child card says
                    // Child 3, not Child 1.
                    givenNameLayouts[i].setHint("Adult " + (i + 1) + " First and Middle Name");
                    surNameLayouts[i].setHint("Adult " + (i + 1) + " Last name");
                } else if ((i >= extras.getInt("AdultPax")) &&
                        (i < (extras.getInt("AdultPax") + extras.getInt("ChildPax")))) {
                    RadioButton[] radioButtons = new RadioButton[childTitles.length];
                    for (int j = 0; j < childTitles.length; j++) {
                        radioButtons[j] = new RadioButton(FlightTickets4.this);
                        radioButtons[j].setText(childTitles[j]);
                        titleGroups[i].addView(radioButtons[j]);

                    }
                    titleGroups[i].check(radioButtons[0].getId());
                    givenNameLayouts[i].setTag("chd");
                    givenNameLayouts[i].setHint("Child " + (i + 1) + " First and Middle Name");
                    surNameLayouts[i].setHint("Child " + (i + 1) + " Last name");
                    dobLayouts[i].setHint("Child " + (i + 1) + " Birth Date");

                    dobEdits[i] = new TextInputEditText(FlightTickets4.this);
                    dobEdits[i].setSingleLine();
                    // Not focusable, so tapping does not open the keyboard and goes to the click
                    // listener; the text can only come from the date dialog.
                    dobEdits[i].setFocusable(false);
                    dobEdits[i].setLayoutParams(params);

                    dobLayouts[i].addView(dobEdits[i]);

                    // A final copy of the loop index, so each anonymous listener keeps its own
                    // card position.
                    final int index = i;

                    // getEditText returns the dobEdits box just added, so this clears the
                    // birth-date error when the picker writes a new date.
                    dobLayouts[index].getEditText().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            dobLayouts[index].setError(null);
                            dobLayouts[index].setErrorEnabled(false);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // Opens a date picker whose range stops the chosen birth date from falling
                    // outside the child age band.
                    dobEdits[i].setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("TAG", "index :" + index);
                            try {
                                final View dialogView = View.inflate(FlightTickets4.this,
                                        R.layout.dialog_passenger_kid, null);

                                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
                                Calendar now = Calendar.getInstance();
                                // The minimum is today minus 12 years; adding 10 years back sets
                                // the maximum to today minus 2 years, so children are at least 2
                                // and at most 12.
                                now.add(Calendar.YEAR, -12);
                                datePicker.setMinDate(now.getTimeInMillis());
                                now.add(Calendar.YEAR, 10);
                                datePicker.setMaxDate(now.getTimeInMillis());

                                // Re-initialising with the picker's own current date keeps its
                                // position and only attaches the listener.
                                datePicker.init(datePicker.getYear(), datePicker.getMonth(),
                                        datePicker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                                            @Override
                                            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                                // Builds day, month abbreviation and year joined by
                                                // dashes; dayOfMonth 5 with monthOfYear 2 gives
                                                // 5-MAR- followed by the year.
                                                String selectedDate = String.valueOf(dayOfMonth) + "-" +
                                                        monthNames[monthOfYear] + "-" + String.valueOf(year);

                                                dobLayouts[index].getEditText().setText(selectedDate);

                                            }
                                        });

                                AlertDialog.Builder builder = new AlertDialog.Builder(FlightTickets4.this);
                                builder.setView(dialogView);
                                final Dialog dialog = builder.create();

                                // The finish button only closes the dialog; the date was already
                                // written by the change listener.
                                Button finishButton = (Button) dialogView.findViewById(R.id.finish_button);
                                finishButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } catch (Exception ex) {
                                Log.e("crash", "error in showing birth date dialog child\n" + ex);
                                ex.printStackTrace();
                                // A failure while showing the picker logs the error and closes the
                                // whole activity.
                                finish();
                            }
                        }
                    });

                } else {
                    // Infants are offered the same title choices as children.
                    RadioButton[] radioButtons = new RadioButton[childTitles.length];
                    for (int j = 0; j < childTitles.length; j++) {

                        radioButtons[j] = new RadioButton(FlightTickets4.this);
                        radioButtons[j].setText(childTitles[j]);
                        titleGroups[i].addView(radioButtons[j]);

                    }
                    titleGroups[i].check(radioButtons[0].getId());
                    givenNameLayouts[i].setTag("inf");
                    givenNameLayouts[i].setHint("Infant " + (i + 1) + " First and Middle Name");
                    surNameLayouts[i].setHint("Infant " + (i + 1) + " Last name");
                    dobLayouts[i].setHint("Infant " + (i + 1) + " Birth Date");

                    dobEdits[i] = new TextInputEditText(FlightTickets4.this);
                    dobEdits[i].setSingleLine();
                    dobEdits[i].setFocusable(false);
                    dobEdits[i].setLayoutParams(params);

                    dobLayouts[i].addView(dobEdits[i]);

                    final int index = i;

                    dobLayouts[index].getEditText().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            dobLayouts[index].setError(null);
                            dobLayouts[index].setErrorEnabled(false);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // Same dialog as the child card, but with the infant age range.
                    dobEdits[i].setOnClickListener(new OnClickListener() {


                        @Override
                        public void onClick(View v) {
                            Log.i("TAG", "index :" + index);
                            try {
                                final View dialogView = View.inflate(FlightTickets4.this,
                                        R.layout.dialog_passenger_kid, null);
                                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);

                                Calendar now = Calendar.getInstance();
                                // The minimum is today minus 2 years and the maximum today, so
                                // infants fall in the last two years.
                                now.add(Calendar.YEAR, -2);
                                datePicker.setMinDate(now.getTimeInMillis());
                                now.add(Calendar.YEAR, 2);
                                datePicker.setMaxDate(now.getTimeInMillis());

                                datePicker.init(datePicker.getYear(), datePicker.getMonth(),
                                        datePicker.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
                                            @Override
                                            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                                String selectedDate = String.valueOf(dayOfMonth) + "-" +
                                                        monthNames[monthOfYear] + "-" + String.valueOf(year);

                                                dobLayouts[index].getEditText().setText(selectedDate);

                                            }
                                        });

                                AlertDialog.Builder builder = new AlertDialog.Builder(FlightTickets4.this);
                                builder.setView(dialogView);
                                final Dialog dialog = builder.create();

                                Button finishButton = (Button) dialogView.findViewById(R.id.finish_button);
                                finishButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();

                            } catch (Exception ex) {
                                Log.e("crash", "error in showing birth date dialog infant\n" + ex);
                                ex.printStackTrace();
                                finish();
                            }
                        }
                    });

                }

                // Name boxes are built for every passenger type after the type-specific parts, so
                // each card holds the title row, given name, surname and birth-date row in that
                // order.
                givenNameEdits[i] = new TextInputEditText(FlightTickets4.this);
                givenNameEdits[i].setTag("adt");
                givenNameEdits[i].setSingleLine();
                givenNameEdits[i].setLayoutParams(params);

                surNameEdits[i] = new TextInputEditText(FlightTickets4.this);
                surNameEdits[i].setTag("adt");
                surNameEdits[i].setSingleLine();
                surNameEdits[i].setLayoutParams(params);

                givenNameLayouts[i].addView(givenNameEdits[i]);
                surNameLayouts[i].addView(surNameEdits[i]);

                layout.addView(titleGroups[i]);
                layout.addView(givenNameLayouts[i]);
                layout.addView(surNameLayouts[i]);
                layout.addView(dobLayouts[i]);

                cardView.addView(layout);

                // Captured by the two name watchers below so each one clears errors on its own
                // card only.
                final int index = i;
                givenNameEdits[i].addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        givenNameLayouts[index].setError(null);
                        givenNameLayouts[index].setErrorEnabled(false);

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                surNameEdits[i].addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        surNameLayouts[index].setError(null);
                        surNameLayouts[index].setErrorEnabled(false);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Every card, whatever its passenger type, goes into the adults container, in
                // index order.
                adultsLayout.addView(cardView);
            }

        } catch (Exception ex) {
            Log.e("crash", "crash on booktickets main method\n" + ex.toString());
            ex.printStackTrace();
        }

    }

    /**
     * Handles the confirm button: it checks every field, builds the passengers array, and starts
     * the pricing task only when all checks pass.
     */
    @Override
    public void onClick(View v) {
        try {

            switch (v.getId()) {
                case R.id.confirmtickets_button: {
                    try {
                        // All fields are checked before returning, so every invalid field shows
                        // its error at once instead of only the first.
                        Boolean validate = true;

                        email = emailLayout.getEditText().getText().toString().trim();
                        loginId = mobileLayout.getEditText().getText().toString().trim();

                        // Measures the untrimmed text, so exactly ten characters are needed; a
                        // ten-digit number followed by a space fails.
                        if (mobileLayout.getEditText().getText().length() != 10) {
                            mobileLayout.setError("Invalid Mobile Number");
                            mobileLayout.setErrorEnabled(true);
                            validate = false;
                        }

                        // Only a length check: any text of five or more characters passes.
                        if (emailLayout.getEditText().getText().length() < 5) {
                            emailLayout.setError("Invalid Email ID");
                            emailLayout.setErrorEnabled(true);
                            validate = false;
                        }

                        for (int i = 0; i < passengerCount; i++) {
                            // Names need at least three characters made only of letters and
                            // spaces, so Ann Marie passes while Al and Ann-Marie fail.
                            if ((givenNameLayouts[i].getEditText().getText().length() < 3) || (!givenNameLayouts[i].getEditText().getText().toString().matches("[a-zA-Z ]+"))) {
                                givenNameLayouts[i].setErrorEnabled(true);
                                givenNameLayouts[i].setError("Invalid Name");
                                validate = false;
                            }
                            if ((surNameLayouts[i].getEditText().getText().length() < 3) || (!surNameLayouts[i].getEditText().getText().toString().matches("[a-zA-Z ]+"))) {
                                surNameLayouts[i].setErrorEnabled(true);
                                surNameLayouts[i].setError("Invalid Name");
                                validate = false;
                            }
                            // Only child and infant cards have a birth-date box; checking the tag
                            // first keeps adults, whose dobLayouts hold no edit box, out of this
                            // test.
                            if (givenNameLayouts[i].getTag().equals("chd") || givenNameLayouts[i].getTag().equals("inf")) {
                                // A date from the picker is always at least seven characters long,
                                // so under five means no date was picked.
                                if ((dobLayouts[i].getEditText().getText().length() < 5)) {
                                    dobLayouts[i].setErrorEnabled(true);
                                    dobLayouts[i].setError("Invalid Date Of Birth");
                                    validate = false;
                                }
                            }

                        }

                        if (!validate) {
                            return;
                        }

                        // Rebuilt on each confirm, so a second tap after fixing errors replaces
                        // the earlier array instead of appending to it.
                        passengers = new JSONArray();
                        int selectedRadioButtonId = -1;
                        String title = "";
                        for (int i = 0; i < passengerCount; i++) {
                            JSONObject tempJo = new JSONObject();

                            // Returns -1 when no button in the group is checked; the radio button
                            // is then looked up through the activity because its id came from
                            // RadioGroup.
                            selectedRadioButtonId = titleGroups[i].getCheckedRadioButtonId();

                            if (selectedRadioButtonId != -1) {
                                RadioButton radioButton = (RadioButton) findViewById(selectedRadioButtonId);
                                title = radioButton.getText().toString();

                                Log.i("test is ", title);
                            }

                            // Adults get an empty dob; children and infants send the text written
                            // by the date picker.
                            if (givenNameLayouts[i].getTag().equals("adt"))
                                tempJo.put("dob", "");
                            else
                                tempJo.put("dob", dobLayouts[i].getEditText().getText());

                            tempJo.put("givenName", givenNameLayouts[i].getEditText().getText());
                            tempJo.put("nameReference", title);
                            // The tag set in onCreate gives adt, chd or inf.
                            tempJo.put("psgrtype", givenNameLayouts[i].getTag());
                            tempJo.put("surName", surNameLayouts[i].getEditText().getText());

                            passengers.put(tempJo);
                        }
                        Log.i("final array", passengers.toString());

                        // Set before execute because onPreExecute shows this message in the
                        // progress dialog.
                        progressMessage = "Checking ticket pricing...";
                        new PricingTask().execute("availabletrips_main");
                    } catch (Exception ex) {
                        Log.e("crash", "error on main fragment");
                        ex.printStackTrace();
                    }
                }
                break;
            }

        } catch (Exception ex) {
            Log.e("crash", "crash on onClick\n" + ex.toString());
        }
    }

    /**
     * Request code 105 matches the startActivityForResult call in PricingTask; the result is only
     * logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 105) {
            try {
                Log.i("return from", " payment pager");

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inner AsyncTask: onPreExecute and onPostExecute run on the UI thread and fetchPricing runs
     * in the background, sharing state through the activity's fields.
     */
    final class PricingTask extends AsyncTask<Object, Object, String> {

        ProgressDialog progressDialog;

        /**
         * Its result reaches onPostExecute as s, but that method decides what to do from the
         * response field instead.
         */
        @Override
        protected String doInBackground(Object... params) {
            String result = fetchPricing();
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Dismissed before the try, so the progress dialog closes even when handling the reply
            // throws.
            progressDialog.dismiss();

            try {

                // If fetchPricing threw, response is null. A null makes this line throw into
                // the catch below, and no screen opens.
                if (response.has("error") && response.getString("error").equals("")) {
                    // The names are added only now, after pricing; the pricing request sent by
                    // fetchPricing did not contain them.
                    bookingRequest.put("personName", passengers);
                    // Logs the JSON in slices of 1000 characters. For a length of 2500 the loop
                    // runs for i 0 to 2 and logs slices 0 to 1000, 1000 to 2000 and 2000 to 2500;
                    // an exact multiple ends with one empty slice.
                    for (int i = 0; i <= bookingRequest.toString().length() / 1000; i++) {
                        int start = i * 1000;
                        int end = (i + 1) * 1000;
                        if (end > bookingRequest.toString().length()) {
                            end = bookingRequest.toString().length();
                        }
                        Log.e("logi", bookingRequest.toString().substring(start, end));
                    }
                    Intent intent = new Intent(FlightTickets4.this, OffersActivity2.class);
                    intent.putExtra("loginid", "");
                    intent.putExtra("category", "TicketBooking");
                    intent.putExtra("booking_request", bookingRequest.toString());
                    intent.putExtra("subcategory", "Flight");
                    intent.putExtra("circle", routeText.getText().toString());
                    intent.putExtra("circle_id", routeText.getText().toString());
                    intent.putExtra("tripdate", extras.getString("doj1"));
                    intent.putExtra("doj2", extras.getString("doj2"));
                    intent.putExtra("passengers", passengerCount);
                    intent.putExtra("operator", operatorType);
                    intent.putExtra("operator_name", extras.getString("flight_name"));
                    intent.putExtra("operator_id", "");
                    intent.putExtra("billno", "Flight");
                    intent.putExtra("passengers", String.valueOf(passengerCount));
                    intent.putExtra("remarks", "none");
                    // The amount extra is read as an int, 0 when absent, and passed on as a string
                    // in both amount fields.
                    intent.putExtra("amount", String.valueOf(extras.getInt("amount", 0)));
                    intent.putExtra("final_amount", String.valueOf(extras.getInt("amount", 0)));
                    intent.putExtra("parameter1", "null");


                    // Code 105 is the one onActivityResult checks when the offers screen returns.
                    startActivityForResult(intent, 105);
                } else {

                    Toast.makeText(FlightTickets4.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                Log.e("crash", "crash on fill seats post execute" + ex.toString());
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reads progressMessage, which onClick sets before calling execute.
            progressDialog = ProgressDialog.show(FlightTickets4.this, "", progressMessage);

        }


        /**
         * Builds the pricing request from the contact fields and extras, passes it to ApiClient,
         * and stores the reply in response; it reads the view text from the background thread.
         */
        private String fetchPricing() {
            try {
                bookingRequest = new JSONObject();

                JSONObject telephoneObj = new JSONObject();
                telephoneObj.put("phoneNumber", mobileLayout.getEditText().getText().toString().trim());
                bookingRequest.put("telePhone", telephoneObj);

                JSONObject emailObj = new JSONObject();
                emailObj.put("emailAddress", emailLayout.getEditText().getText().toString().trim());
                bookingRequest.put("email", emailObj);
                // bookingRequest holds the contact details and flights; the outer request wraps it
                // as content together with a name and a type.
                bookingRequest.put("demo", false);

                request = new JSONObject();
                Log.e("travel type is", travelType);
                // The travel type is copied here so onPostExecute can pass it on as the operator
                // extra.
                operatorType = travelType;

                // Domestic and international requests differ in shape: domestic nests the flight
                // under onwardFlights and uses AdultPax keys, international puts it at the top and
                // uses noadults keys.
                if (travelType.equals("Domestic")) {


                    //onward trip
                    JSONObject onwardedobj = new JSONObject();

                    // The all_data extra must hold a JSON object string, or this throws and the
                    // catch clears response.
                    onwardedobj.put("OriginDestinationOption", new JSONObject(extras.getString("all_data")));

                    bookingRequest.put("onwardFlights", onwardedobj);

                    JSONObject retobj = new JSONObject();
                    // A round trip needs the all_data2 extra; any other trip type sends
                    // returnFlights as an empty object.
                    if (tripType.equals("ROUND")) {
                        //Returned data is also available
                        retobj.put("OriginDestinationOption", new JSONObject(extras.getString("all_data2")));

                        bookingRequest.put("returnFlights", retobj);
                    } else {

                        bookingRequest.put("returnFlights", retobj);
                    }

                    bookingRequest.put("AdultPax", extras.getInt("AdultPax"));
                    bookingRequest.put("ChildPax", extras.getInt("ChildPax"));
                    bookingRequest.put("InfantPax", extras.getInt("InfantPax"));

                    // The request name and type fields select domestic pricing here and
                    // international pricing in the branch below.
                    request.put("name", "DOMFlightPricing");
                    request.put("type", "DOM");
                } else {


                    JSONObject onwardedobj = new JSONObject(extras.getString("all_data"));

                    bookingRequest.put("OriginDestinationOption", onwardedobj);

                    JSONObject retobj = new JSONObject();
                    if (tripType.equals("ROUND")) {
                        //Returned data is also available
                        retobj.put("OriginDestinationOption", new JSONObject(extras.getString("all_data2")));

                        bookingRequest.put("returnFlights", retobj);
                    } else {

                        bookingRequest.put("returnFlights", retobj);
                    }


                    bookingRequest.put("noadults", extras.getInt("AdultPax"));
                    bookingRequest.put("nochild", extras.getInt("ChildPax"));
                    bookingRequest.put("noinfant", extras.getInt("InfantPax"));

                    request.put("name", "Pricing");
                    request.put("type", "INT");
                }
                request.put("content", bookingRequest);
                request.put("demo", false);

                ApiClient client = ApiClient.getInstance(FlightTickets4.this);

                // The reply is stored in the shared field before the logging below, so
                // onPostExecute sees it even if a later line throws.
                response = client.requestJson("Txn/FlightApi", request.toString());

                // getInt throws when the reply has no integer code, sending control to the catch,
                // which sets response back to null.
                Log.d("wcall res code", String.valueOf(response.getInt("code")));

                Log.d("data", response.toString());

                if (response.equals(bookingRequest)) {
                    Log.i("true", "true");
                } else {
                    Log.i("true", "true");
                }

            } catch (Exception ex) {
                Log.e("error", "no busses");
                // Clearing response makes onPostExecute fail at its first check, so no offers
                // screen opens after a failed request.
                response = null;
                resultStatus = "availabletrips_executed";
                ex.printStackTrace();
            }
            return resultStatus;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

        }
    }
}
