/*
 * Builds a flight search form: origin and destination come from FlightsearchActivity, departure
 * and optional return dates from calendar dialogs, plus a cabin class and adult, child and infant
 * counts whose total is capped at nine. The bundle_type argument sets the toolbar title and the
 * trip type, and picks which of two SharedPreferences keys holds a JSON history of up to five
 * recent routes. loadRecentSearches fills savedSearches from that history and prefills the form
 * with the newest route or a fixed default pair. The nested adapter shows that same list as cards,
 * and tapping a card copies its route into the form. On search, the route moves to the end of the
 * history and is saved, then FlightTicketsFragment2 is added on top with every choice in its
 * arguments while this fragment is hidden on the back stack.
 */
package com.bridero.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * The shared onClick handles the route buttons, both date fields, the cabin radios and the search
 * button. The passenger steppers get their own listeners in onCreateView.
 */
public final class FlightTicketsFragment extends Fragment implements View.OnClickListener {
    /**
     * The origin airport code is shown on this button and the city name on fromLabel, and the same
     * holds for toButton and toLabel. Validation and history matching compare the labels, while
     * fromCode and toCode travel on as the ids.
     */
    Button fromButton;
    Button toButton;
    TextView fromLabel;
    TextView toLabel;
    private Button showButton;
    private RadioButton economyRadio;
    private RadioButton businessRadio;
    private TextView adultsText;
    private TextView kidsText;
    private TextView infantsText;
    private RecyclerView recentRecycler;
    private RecentSearchAdapter recentAdapter;
    private final ArrayList<HashMap<String, String>> recentSearches = new ArrayList<>();
    /**
     * Codes of the chosen airports. They are set from picker results, stored history, a tapped
     * card or the defaults, and are passed on as from_id and to_id.
     */
    String fromCode = "";
    String toCode = "";
    private TextInputLayout departDateLayout;
    private TextInputLayout returnDateLayout;
    /**
     * Departure date in yyyy-MM-dd form, the format the return calendar parses back to set its
     * minimum. onCreateView sets it to today.
     */
    private String departDate = "";
    /**
     * Stays the literal None until a return day is picked, and is sent as doj2 either way. Whether
     * the trip is one-way is judged from the return field's text, not from this value.
     */
    private String returnDate = "None";
    /**
     * History of recent routes, oldest first. The adapter holds this same list object, so changes
     * made here appear after notifyDataSetChanged.
     */
    private final ArrayList<HashMap<String, String>> savedSearches = new ArrayList<>();
    /**
     * Cap on stored routes. Once it is reached, adding a route drops the oldest one.
     */
    private final int maxRecent = 5;
    private SharedPreferences prefs;
    /**
     * Running total of all passengers, adjusted by the stepper listeners rather than recomputed.
     * Each plus button refuses to raise it past 9.
     */
    private int totalPax = 1;
    private int adultCount = 1;
    private int kidCount = 0;
    private int infantCount = 0;
    /**
     * E for economy or B for business, sent as cabin_type.
     */
    private String cabinType = "";
    /**
     * Sent as travel_type to the airport picker and to the results screen. It starts from
     * bundle_type and is overwritten by picker results and by taps on recent cards.
     */
    String tripType = "";
    /**
     * Chooses between the two history keys: values containing Domestic use recent_flightsearch,
     * and all others use recent_flightsearch2.
     */
    private String bundleType;
    /**
     * SystemClock.elapsedRealtime of the last accepted click, used to drop repeat taps that come
     * within a second.
     */
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flighttickets, container, false);
        // All wiring sits in one try block, so a failure partway through is only logged and the
        // partly set-up view is still returned.
        try {
            // The default preferences hold both route histories. show_button reuses this instance
            // to save them.
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.getString("loginid", "");
            Toolbar toolbar = rootView.findViewById(R.id.flightsearch_toolbar);
            // The cast needs the host to be an AppCompatActivity, because the toolbar becomes its
            // support action bar with an up arrow.
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            fromButton = rootView.findViewById(R.id.from_button);
            fromButton.setOnClickListener(this);
            fromLabel = rootView.findViewById(R.id.from_label);
            toButton = rootView.findViewById(R.id.to_button);
            toButton.setOnClickListener(this);
            toLabel = rootView.findViewById(R.id.to_label);
            showButton = rootView.findViewById(R.id.show_button);
            showButton.setOnClickListener(this);
            economyRadio = rootView.findViewById(R.id.economy_radiobutton);
            // Economy starts checked, so cabinType is set to match without waiting for a radio
            // click.
            economyRadio.setChecked(true);
            economyRadio.setOnClickListener(this);
            cabinType = "E";
            businessRadio = rootView.findViewById(R.id.business_radiobutton);
            businessRadio.setOnClickListener(this);
            adultsText = rootView.findViewById(R.id.adults_text);
            kidsText = rootView.findViewById(R.id.kids_text);
            infantsText = rootView.findViewById(R.id.infants_text);
            // Recent routes scroll horizontally as cards.
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            recentRecycler = rootView.findViewById(R.id.recenttickets_recyclerview);
            recentRecycler.setLayoutManager(mLayoutManager);
            recentRecycler.setItemAnimator(new DefaultItemAnimator());
            //calendar stuff
            departDateLayout = rootView.findViewById(R.id.operatorname_text_layout);
            returnDateLayout = rootView.findViewById(R.id.returndate_text_layout);
            // Departure defaults to today in two forms: EEE, MMM d for the field and yyyy-MM-dd
            // for departDate, which is the value sent on and parsed later.
            Calendar calendar = Calendar.getInstance();
            departDateLayout.getEditText().setText(new SimpleDateFormat("EEE, MMM d").format(calendar.getTime()));
            departDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
            //pax & cabin stuff
            adultsText = rootView.findViewById(R.id.adults_text);
            kidsText = rootView.findViewById(R.id.kids_text);
            infantsText = rootView.findViewById(R.id.infants_text);
            TextView departureText = rootView.findViewById(R.id.operatorname_text);
            departureText.setOnClickListener(this);
            TextView returnText = rootView.findViewById(R.id.returndate_text);
            returnText.setOnClickListener(this);
            try {
                // bundle_type drives the title, the trip type and which history loads. For
                // example, Domestic Flights gives tripType Domestic and loads recent_flightsearch.
                // Without this argument no history is read and no adapter is attached.
                if (getArguments() != null && getArguments().containsKey("bundle_type")) {
                    bundleType = getArguments().getString("bundle_type");
                    Log.e("bundi type is ", bundleType);
                    tripType = bundleType.replaceAll(" Flights", "");
                    activity.getSupportActionBar().setTitle(bundleType);
                    if (bundleType.contains("Domestic")) {
                        loadRecentSearches(prefs.getString("recent_flightsearch", ""));
                    } else {
                        loadRecentSearches(prefs.getString("recent_flightsearch2", ""));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Button aminusButton = rootView.findViewById(R.id.aminus_button);
            aminusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Each stepper reads its count back from the text view before changing it,
                        // while totalPax is only moved by the same step.
                        adultCount = Integer.parseInt(adultsText.getText().toString());
                        // At least one adult always remains. When adults drop below infants,
                        // infants are cut to match and totalPax loses the excess: adults 3,
                        // infants 3 and total 6 becomes adults 2 and total 5, then infants 2 and
                        // total 4.
                        if (adultCount > 1) {
                            adultCount -= 1;
                            totalPax -= 1;
                            adultsText.setText(String.valueOf(adultCount));
                            if (infantCount > adultCount) {
                                totalPax -= (infantCount - adultCount);
                                infantCount = adultCount;
                                infantsText.setText(String.valueOf(infantCount));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("crash", "aminus\n" + e);
                        e.printStackTrace();
                    }
                }
            });

            Button aplusButton = rootView.findViewById(R.id.aplus_button);
            aplusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        adultCount = Integer.parseInt(adultsText.getText().toString());
                        // Both the running total and the adult count must stay under 9. With 5
                        // adults and 4 kids the total is 9, so the tap is ignored.
                        if ((totalPax < 9) && (adultCount < 9)) {
                            adultCount += 1;
                            totalPax += 1;
                            adultsText.setText(String.valueOf(adultCount));
                        }
                    } catch (Exception e) {
                        Log.e("crash", "aminus\n" + e);
                        e.printStackTrace();
                    }
                }
            });

            Button kminusButton = rootView.findViewById(R.id.kminus_button);
            kminusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        kidCount = Integer.parseInt(kidsText.getText().toString());
                        // Kids can go down to zero, unlike adults.
                        if (kidCount > 0) {
                            kidCount -= 1;
                            totalPax -= 1;
                            kidsText.setText(String.valueOf(kidCount));
                        }
                    } catch (Exception e) {
                        Log.e("crash", "aminus\n" + e);
                        e.printStackTrace();
                    }
                }
            });

            Button kplusButton = rootView.findViewById(R.id.kplus_button);
            kplusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        kidCount = Integer.parseInt(kidsText.getText().toString());
                        if ((totalPax < 9) && (kidCount < 9)) {
                            kidCount += 1;
                            totalPax += 1;
                            kidsText.setText(String.valueOf(kidCount));
                        }
                    } catch (Exception e) {
                        Log.e("crash", "aminus\n" + e);
                        e.printStackTrace();
                    }
                }
            });

            Button iminusButton = rootView.findViewById(R.id.iminus_button);
            iminusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        infantCount = Integer.parseInt(infantsText.getText().toString());
                        if (infantCount > 0) {
                            infantCount -= 1;
                            totalPax -= 1;
                            infantsText.setText(String.valueOf(infantCount));
                        }
                    } catch (Exception e) {
                        Log.e("crash", "aminus\n" + e);
                        e.printStackTrace();
                    }
                }
            });

            Button iplusButton = rootView.findViewById(R.id.iplus_button);
            iplusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        infantCount = Integer.parseInt(infantsText.getText().toString());
                        if ((totalPax < 9) && (infantCount < 9)) {
                            // Besides the total cap, infants may not outnumber adults. The
                            // comparison uses adultCount as last set by the adult steppers.
                            if (infantCount < adultCount) {
                                infantCount += 1;
                                totalPax += 1;
                                infantsText.setText(String.valueOf(infantCount));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("crash", "aminus\n" + e);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("fatal", "error on flight tickets fragment" + e);
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, v.getId(), 0, "Delete Card");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Log.e("flight", "search return " + requestCode + resultCode);
            if (requestCode == 111) {
                try {
                    if (data.getStringExtra("action").equals("success")) {
                        fromButton.setText(data.getStringExtra("airport_name"));
                        fromLabel.setText(data.getStringExtra("city_name"));
                        // The airport_name extra fills both the button text and the code, and the
                        // picker's trip_type replaces tripType.
                        fromCode = data.getStringExtra("airport_name");
                        tripType = data.getStringExtra("trip_type");
                        Log.e("ap code is", fromCode);
                    }
                } catch (Exception e) {
                    Log.e("crash", "result1");
                }
            } else if (requestCode == 112) {
                try {
                    if (data.getStringExtra("action").equals("success")) {
                        toButton.setText(data.getStringExtra("airport_name"));
                        toLabel.setText(data.getStringExtra("city_name"));
                        toCode = data.getStringExtra("airport_name");
                        tripType = data.getStringExtra("trip_type");
                    }
                } catch (Exception e2) {
                    Log.e("crash", "result1");
                }
            }
        } catch (Exception e3) {
            Log.e("crash", "crash on onresultactivity\n" + e3.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores any click on these views within 1000 ms of the last accepted one, except the
        // radio buttons. The passenger buttons have their own listeners and are not throttled.
        if (v != businessRadio && v != economyRadio && SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        // Accepted clicks are dispatched by view id. Ids not listed here do nothing.
        switch (v.getId()) {
            case R.id.business_radiobutton: {
                // The cabin changes only when the clicked radio is actually checked.
                if (businessRadio.isChecked()) {
                    cabinType = "B";
                }
                break;
            }
            case R.id.economy_radiobutton: {
                if (economyRadio.isChecked()) {
                    cabinType = "E";
                }
                break;
            }
            case R.id.from_button: {
                // Opens the airport picker in from mode with the current trip type. The reply
                // arrives in onActivityResult under request code 111.
                Intent intent = new Intent(getActivity(), FlightsearchActivity.class);
                intent.putExtra("mode", "from");
                intent.putExtra("travel_type", tripType);
                startActivityForResult(intent, 111);
                break;
            }
            case R.id.operatorname_text: {
                // Shows the calendar in a dialog whose own OK button is hidden further down, so
                // picking a day is what closes the dialog.
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.calendar_layout, null);
                AlertDialog.Builder calbuilder = new AlertDialog.Builder(getActivity());
                calbuilder.setView(dialogView);
                final AlertDialog dialog = calbuilder.create();
                dialog.show();
                CalendarView aview = dialogView.findViewById(R.id.calender_view);
                // Days range from just before now to 364 days ahead. The long literal keeps
                // 364*24*3600*1000 = 31,449,600,000 ms from overflowing int arithmetic.
                aview.setMinDate(System.currentTimeMillis() - 1000);
                aview.setMaxDate(System.currentTimeMillis() + (364L * 24 * 3600 * 1000));
                aview.setFirstDayOfWeek(Calendar.MONDAY);
                // move to the max date and back to the initial one
                final long initialDate = aview.getDate();
                aview.setDate(aview.getMaxDate(), false, true);
                aview.setDate(initialDate, false, true);
                aview.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                        // Above API 21 every day-change callback counts as a pick. On API 21 and
                        // below, a callback is acted on only when the view's date differs from
                        // initialDate, so one that reports the starting day changes nothing.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            // CalendarView months are zero-based, so one is added, and both month
                            // and day are zero-padded: month 2, day 7 becomes -03-07 after the
                            // year.
                            int bmonth = month + 1;
                            String mterm = "";
                            if (dayOfMonth < 10) {
                                mterm = "0" + String.valueOf(dayOfMonth);
                            } else {
                                mterm = String.valueOf(dayOfMonth);
                            }
                            if (bmonth < 10) {
                                departDate = year + "-0" + bmonth + "-" + mterm;
                            } else {
                                departDate = year + "-" + bmonth + "-" + mterm;
                            }
                            Log.i("date is ", departDate);
                            try {
                                Date d = new SimpleDateFormat("yyyy-MM-dd").parse(departDate);
                                departDateLayout.getEditText().setText(new SimpleDateFormat("EEE, MMM d").format(d));
                                // A new departure resets the return field's text to None, so the
                                // search becomes one-way until a return day is picked again.
                                returnDateLayout.getEditText().setText("None");
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                            dialog.cancel();
                        } else {
                            if (view.getDate() != initialDate) {
                                int bmonth = month + 1;
                                String mterm = "";
                                if (dayOfMonth < 10) {
                                    mterm = "0" + String.valueOf(dayOfMonth);
                                } else {
                                    mterm = String.valueOf(dayOfMonth);
                                }
                                if (bmonth < 10) {
                                    departDate = year + "-0" + bmonth + "-" + mterm;
                                } else {
                                    departDate = year + "-" + bmonth + "-" + mterm;
                                }
                                Log.i("date is ", departDate);
                                try {
                                    Date d = new SimpleDateFormat("yyyy-MM-dd").parse(departDate);
                                    departDateLayout.getEditText().setText(new SimpleDateFormat("EEE, MMM d").format(d));
                                    returnDateLayout.getEditText().setText("None");
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }
                                dialog.cancel();
                            }
                        }
                    }
                });
                Button okButton = dialogView.findViewById(R.id.show_avial_button);
                // With the button gone, the only way out of the dialog besides dismissing it is
                // choosing a day.
                okButton.setVisibility(View.GONE);
                break;
            }
            case R.id.returndate_text: {
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.calendar_layout, null);
                AlertDialog.Builder calbuilder = new AlertDialog.Builder(getActivity());
                calbuilder.setView(dialogView);
                final AlertDialog dialog = calbuilder.create();
                dialog.show();
                final CalendarView aview = dialogView.findViewById(R.id.calender_view);
                // Return days start at the later of now and the departure date parsed at local
                // midnight. If departDate fails to parse, the minimum stays at now.
                long minReturn = System.currentTimeMillis() - 1000;
                try {
                    minReturn = Math.max(minReturn, new SimpleDateFormat("yyyy-MM-dd").parse(departDate).getTime());
                } catch (ParseException e3) {
                    e3.printStackTrace();
                }
                aview.setMinDate(minReturn);
                aview.setMaxDate(System.currentTimeMillis() + (364L * 24 * 3600 * 1000));
                aview.setFirstDayOfWeek(Calendar.MONDAY);
                // move to the max date and back to the initial one
                final long initialDate = aview.getDate();
                aview.setDate(aview.getMaxDate(), false, true);
                aview.setDate(initialDate, false, true);
                aview.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                        // Same API split and yyyy-MM-dd assembly as the departure calendar, but
                        // this writes returnDate. Here the minimum is the later of today and the
                        // chosen departure date.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            int bmonth = month + 1;
                            String mterm = "";
                            if (dayOfMonth < 10) {
                                mterm = "0" + String.valueOf(dayOfMonth);
                            } else {
                                mterm = String.valueOf(dayOfMonth);
                            }
                            if (bmonth < 10) {
                                returnDate = year + "-0" + bmonth + "-" + mterm;
                            } else {
                                returnDate = year + "-" + bmonth + "-" + mterm;
                            }
                            // Only the return field's text and returnDate change here; departDate
                            // is left as it was.
                            try {
                                Date d = new SimpleDateFormat("yyyy-MM-dd").parse(returnDate);
                                returnDateLayout.getEditText().setText(new SimpleDateFormat("EEE, MMM d").format(d));
                            } catch (ParseException e2) {
                                e2.printStackTrace();
                            }
                            dialog.cancel();
                        } else {
                            if (aview.getDate() != initialDate) {
                                int bmonth = month + 1;
                                String mterm = "";
                                if (dayOfMonth < 10) {
                                    mterm = "0" + String.valueOf(dayOfMonth);
                                } else {
                                    mterm = String.valueOf(dayOfMonth);
                                }
                                if (bmonth < 10) {
                                    returnDate = year + "-0" + bmonth + "-" + mterm;
                                } else {
                                    returnDate = year + "-" + bmonth + "-" + mterm;
                                }
                                try {
                                    Date d = new SimpleDateFormat("yyyy-MM-dd").parse(returnDate);
                                    returnDateLayout.getEditText().setText(new SimpleDateFormat("EEE, MMM d").format(d));
                                } catch (ParseException e2) {
                                    e2.printStackTrace();
                                }
                                dialog.cancel();
                            }
                        }
                    }
                });
                Button okButton = dialogView.findViewById(R.id.show_avial_button);
                okButton.setVisibility(View.GONE);
                break;
            }
            case R.id.show_button: {
                try {
                    // Falls back to today when departDate is empty, and also writes that date in
                    // dd-MM-yyyy form onto the search button itself.
                    if (departDate.equals("")) {
                        DateFormat df2 = new SimpleDateFormat("dd-MM-yyyy");
                        departDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        showButton.setText(df2.format(new Date()));
                    }
                    // Both city labels must be non-empty, and identical labels are turned away
                    // with a separate message.
                    if (!(fromLabel.getText().toString().isEmpty()) && !(toLabel.getText().toString().isEmpty())) {
                        if (fromLabel.getText().toString().equals(toLabel.getText().toString())) {
                            Snackbar snackbar = Snackbar.make(showButton, R.string.msg_invalid_travel2, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        } else {
                            try {
                                // New entries carry no index key, unlike those read by
                                // loadRecentSearches. The adapter reads only the name, code and
                                // travel_type keys.
                                HashMap<String, String> hashObj = new HashMap<>();
                                hashObj.put("recents_from", fromLabel.getText().toString());
                                hashObj.put("from_id", fromCode);
                                hashObj.put("recents_to", toLabel.getText().toString());
                                hashObj.put("to_id", toCode);
                                hashObj.put("travel_type", tripType);
                                //remove old duplicate of the item, if exists, and then add again
                                for (HashMap<String, String> tempObj : savedSearches) {
                                    // Only the first entry with the same from and to labels is
                                    // removed. The break ends the loop right after the removal,
                                    // before the iterator is advanced again.
                                    if (tempObj.get("recents_from").equals(fromLabel.getText().toString()) && tempObj.get("recents_to").equals(toLabel.getText().toString())) {
                                        savedSearches.remove(tempObj);
                                        break;
                                    }
                                }
                                //check max recent list size
                                int nextIndex = savedSearches.size();
                                // With five stored routes, the oldest at index 0 goes, leaving
                                // four, and the new route is added at index 4, the end. Below the
                                // cap it is simply appended. Either way the newest route is last,
                                // which loadRecentSearches relies on to prefill the form.
                                if (nextIndex >= maxRecent) {
                                    savedSearches.remove(0);
                                    savedSearches.add(nextIndex - 1, hashObj);
                                } else {
                                    savedSearches.add(nextIndex, hashObj);
                                }
                                recentAdapter.notifyDataSetChanged();
                                //json array to string
                                Gson gson = new Gson();
                                Log.e(fromCode + toCode, departDate);
                                // Gson writes the list of maps as a JSON array of string-valued
                                // objects, the shape loadRecentSearches parses back with org.json.
                                String sresult = gson.toJson(savedSearches);
                                SharedPreferences.Editor editor = prefs.edit();
                                //update to correct pref
                                if (bundleType.contains("Domestic")) {
                                    editor.putString("recent_flightsearch", sresult);
                                } else {
                                    editor.putString("recent_flightsearch2", sresult);
                                }
                                editor.apply();
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                            // The keyboard is hidden only when an EditText has focus. The return
                            // field's window token is used because it lives in the same window.
                            if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(returnDateLayout.getEditText().getWindowToken(), 0);
                            }
                            // The results fragment is added over this one, which is hidden rather
                            // than removed and put on the back stack, so Back shows the form again
                            // with its state intact.
                            FragmentTransaction fTrans = getActivity().getSupportFragmentManager().beginTransaction();
                            Fragment frg = new FlightTicketsFragment2();
                            Bundle bundle = new Bundle();
                            // bundle_type is always flight here. source and destination are the
                            // city labels, doj1 and doj2 are the yyyy-MM-dd dates or None, and the
                            // three passenger counts go as ints.
                            bundle.putString("bundle_type", "flight");
                            bundle.putString("source", fromLabel.getText().toString());
                            bundle.putString("destination", toLabel.getText().toString());
                            // The trip is one-way only when the return field's text is exactly
                            // None; any picked return day makes it a round trip.
                            if (returnDateLayout.getEditText().getText().toString().equals("None")) {
                                bundle.putString("trip_type", "ONE");
                            } else {
                                bundle.putString("trip_type", "ROUND");
                            }
                            bundle.putString("travel_type", tripType);
                            bundle.putString("from_id", fromCode);
                            bundle.putString("to_id", toCode);
                            bundle.putString("doj1", departDate);
                            bundle.putString("doj2", returnDate);
                            bundle.putString("cabin_type", cabinType);
                            bundle.putInt("AdultPax", adultCount);
                            bundle.putInt("ChildPax", kidCount);
                            bundle.putInt("InfantPax", infantCount);
                            frg.setArguments(bundle);

                            fTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fTrans.add(R.id.fragment_container, frg, "tickets");
                            fTrans.hide(this);
                            fTrans.addToBackStack(null);
                            fTrans.commit();
                        }
                    } else {
                        Snackbar snackbar = Snackbar.make(showButton, R.string.msg_invalid_travel, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                } catch (Exception e4) {
                    Log.e("crash", "error on mpin ok button\n" + e4.toString());
                    e4.printStackTrace();
                }
                break;
            }
            case R.id.to_button: {
                // Same as the origin picker but in to mode, replying under request code 112.
                Intent intent = new Intent(getActivity(), FlightsearchActivity.class);
                intent.putExtra("mode", "to");
                intent.putExtra("travel_type", tripType);
                startActivityForResult(intent, 112);
                break;
            }
        }
    }

    /**
     * Rebuilds savedSearches from a stored JSON array, then attaches a new adapter over that list.
     * An empty array and unparsable text, such as the empty default from prefs, both fall back to
     * a fixed route chosen by bundleType.
     */
    private void loadRecentSearches(String data) {
        try {
            savedSearches.clear();
            try {
                org.json.JSONArray jresponse = new org.json.JSONArray(data);
                // An empty history gets a fixed starting route: MAA to BOM when bundleType
                // contains Domestic, otherwise BOM to JFK.
                if (jresponse.length() == 0) {
                    //set default values
                    if (bundleType.contains("Domestic")) {
                        fromButton.setText("MAA");
                        fromLabel.setText("Chennai");
                        fromCode = "MAA";
                        toButton.setText("BOM");
                        toLabel.setText("Mumbai");
                        toCode = "BOM";
                    } else {
                        fromButton.setText("BOM");
                        fromLabel.setText("Mumbai");
                        fromCode = "BOM";
                        toButton.setText("JFK");
                        toLabel.setText("New York");
                        toCode = "JFK";
                    }
                    savedSearches.clear();
                } else {
                    for (int i = 0; i < jresponse.length(); i++) {
                        try {
                            org.json.JSONObject asset = jresponse.getJSONObject(i);
                            // Entries are stored oldest first, so the last one is the most recent
                            // search and prefills the form.
                            if (i == jresponse.length() - 1) {
                                //populate last recent item
                                fromButton.setText(asset.getString("from_id"));
                                fromLabel.setText(asset.getString("recents_from"));
                                fromCode = asset.getString("from_id");
                                toButton.setText(asset.getString("to_id"));
                                toLabel.setText(asset.getString("recents_to"));
                                toCode = asset.getString("to_id");
                            }
                            HashMap<String, String> hashObj = new HashMap<>();
                            hashObj.put("index", String.valueOf(i));
                            hashObj.put("recents_from", asset.getString("recents_from"));
                            hashObj.put("from_id", asset.getString("from_id"));
                            hashObj.put("recents_to", asset.getString("recents_to"));
                            hashObj.put("to_id", asset.getString("to_id"));
                            hashObj.put("travel_type", asset.getString("travel_type"));
                            savedSearches.add(i, hashObj);
                        } catch (Exception e) {
                            Log.e("error", "record not available/ some error");
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("error", "novalues to intiate");
                //set default values
                if (bundleType.contains("Domestic")) {
                    fromButton.setText("MAA");
                    fromLabel.setText("Chennai");
                    fromCode = "MAA";
                    toButton.setText("BOM");
                    toLabel.setText("Mumbai");
                    toCode = "BOM";
                } else {
                    fromButton.setText("BOM");
                    fromLabel.setText("Mumbai");
                    fromCode = "BOM";
                    toButton.setText("JFK");
                    toLabel.setText("New York");
                    toCode = "JFK";
                }
            }
            Context ctx = getActivity();
            ArrayList<HashMap<String, String>> ticketList = savedSearches;
            // The adapter wraps savedSearches itself, not a copy, so edits made in show_button
            // reach it.
            recentAdapter = new RecentSearchAdapter(ticketList);
            recentRecycler.setAdapter(recentAdapter);
        } catch (Exception e2) {
            Log.e("crash", "error in populate");
            e2.printStackTrace();
        }
    }

    /**
     * Shows each saved route as a card with its two city names. A tap loads that route back into
     * the enclosing fragment's form fields.
     */
    public final class RecentSearchAdapter extends RecyclerView.Adapter implements Filterable {
        final ArrayList<HashMap<String, String>> items;

        RecentSearchAdapter(ArrayList<HashMap<String, String>> list) {
            this.items = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_recenttrips, parent, false);
            return new RecentViewHolder(row);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ViewCompat.postInvalidateOnAnimation(holder.itemView);
            ((RecentViewHolder) holder).fromText.setText(items.get(position).get("recents_from"));
            ((RecentViewHolder) holder).toText.setText(items.get(position).get("recents_to"));
            // The click copies codes, city names and trip type for the bound position into the
            // outer fragment, leaving dates, cabin and passenger counts as they are.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        fromButton.setText(items.get(position).get("from_id"));
                        fromLabel.setText(items.get(position).get("recents_from"));
                        toButton.setText(items.get(position).get("to_id"));
                        toLabel.setText(items.get(position).get("recents_to"));
                        fromCode = items.get(position).get("from_id");
                        toCode = items.get(position).get("to_id");
                        tripType = items.get(position).get("travel_type");
                    } catch (Exception e) {
                        Log.e("crash", "error on recent search click");
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the shared savedSearches list, so it follows additions and removals made by
            // the fragment.
            return items.size();
        }

        @Override
        public Filter getFilter() {
            return null;
        }

        /**
         * Holds the two city-name text views of one card so that binding reuses them instead of
         * looking them up again.
         */
        public final class RecentViewHolder extends RecyclerView.ViewHolder {
            final TextView fromText;
            final TextView toText;

            RecentViewHolder(View view) {
                super(view);
                toText = view.findViewById(R.id.recents_to_text);
                fromText = view.findViewById(R.id.recents_from_text);
            }
        }
    }
}
