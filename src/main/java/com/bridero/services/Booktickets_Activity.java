/*
 * Collects the passenger details, builds a block request and runs a two-step booking before
 * payment. onCreate fills the trip summary and the point spinners from the intent extras. onClick
 * checks the form and turns seat_data into one inventory item per seat. BookTask then blocks and
 * books in the background, and pay() opens the offers screen only when both steps return a value.
 * The block request, block key, ticket number and error message are fields shared across these
 * steps and written in order: onClick, then the task, then pay or the error toast.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Bus booking screen. It shows the trip and the seats picked on Seatselection_Activity, takes the
 * boarding point and the passenger's details, blocks and books the seats on the bus API
 * (HttpFetcher, signed GET on R.string.bus_url) and then pays the way the flight booking does:
 * OffersActivity2, which hands the extras on to PaymentsActivity.
 */
public class Booktickets_Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Never null after onCreate; an intent without extras gets an empty Bundle, so every lookup
     * falls back to its default.
     */
    private Bundle extras;
    private TextInputLayout nameLayout, ageLayout, mobileLayout, emailLayout;
    private RadioButton femaleRadio;
    private Spinner boardingSpinner, droppingSpinner;
    /**
     * Parallel to the spinner entries: index i of boardingIds is the id of the i-th boarding name,
     * which is how the selected position maps to an id.
     */
    private final ArrayList<String> boardingIds = new ArrayList<>();
    private final ArrayList<String> droppingIds = new ArrayList<>();
    /**
     * Set in onClick and sent by BookTask; also passed on to the payment screen as
     * booking_request.
     */
    private String blockRequest = "";
    /**
     * Filled by the block step and used as input to the book step.
     */
    private String blockKey = "";
    /**
     * Ticket number from the book step; passed on twice, as parameter1 and as tin.
     */
    private String tin = "";
    /**
     * Written by answer() on the background thread and read in onPostExecute for the failure
     * toast.
     */
    private String errorMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booktickets_layout);
        Toolbar toolbar = findViewById(R.id.booktickets_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        ((TextView) findViewById(R.id.route_text)).setText(extras.getString("trip_from", "") + " to " + extras.getString("trip_to", "") + " | " + extras.getString("trip_date", ""));
        ((TextView) findViewById(R.id.operatorname_text)).setText(extras.getString("bus_details", "") + " " + extras.getString("bus_type", ""));
        ((TextView) findViewById(R.id.selectedseats_text)).setText(extras.getString("selected_seats", ""));
        ((TextView) findViewById(R.id.totalfare_text)).setText(extras.getString("total_fare", "0"));

        boardingSpinner = findViewById(R.id.boarding_spinner);
        droppingSpinner = findViewById(R.id.dropping_spinner);
        // An empty or unreadable list leaves the spinner empty and its id list empty; the empty
        // boarding list is then caught in onClick.
        boardingSpinner.setAdapter(pointsAdapter(extras.getString("boarding_list", ""), boardingIds));
        droppingSpinner.setAdapter(pointsAdapter(extras.getString("dropping_list", ""), droppingIds));

        nameLayout = findViewById(R.id.passengername_layout);
        ageLayout = findViewById(R.id.passengerage_layout);
        mobileLayout = findViewById(R.id.usermobile_text);
        emailLayout = findViewById(R.id.usermail_text);
        femaleRadio = findViewById(R.id.female_radiobutton);
        // The mobile and email fields start from the stored login id and email, or blank.
        mobileLayout.getEditText().setText(prefs.getString("loginid", ""));
        emailLayout.getEditText().setText(prefs.getString("email", ""));

        ((Button) findViewById(R.id.confirmtickets_button)).setOnClickListener(this);
    }

    /**
     * The boarding and dropping lists are the trip's boardingTimes / droppingTimes text: one point
     * object or an array of them ({bpId, bpName, location, time}). Ids go into ids by position.
     */
    private ArrayAdapter<String> pointsAdapter(String list, ArrayList<String> ids) {
        ArrayList<String> names = new ArrayList<>();
        try {
            // nextValue accepts either form: a single point object is wrapped into a one-element
            // array, so the loop below handles both the same way.
            Object value = new JSONTokener(list).nextValue();
            JSONArray points = new JSONArray();
            if (value instanceof JSONArray) {
                points = (JSONArray) value;
            } else if (value instanceof JSONObject) {
                points.put(value);
            }
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                ids.add(point.optString("bpId"));
                // time: minutes after midnight of the day of journey (may pass midnight)
                int minutes = point.optInt("time", 0) % 1440;
                // Example: time 1500 gives 1500 % 1440 = 60, hour (1 + 11) % 12 + 1 = 1, so "1:00
                // AM"; time 780 gives "1:00 PM", and time 0 gives "12:00 AM".
                names.add(point.optString("bpName", point.optString("location")) + " "
                        + String.format(java.util.Locale.US, "%d:%02d %s", (minutes / 60 + 11) % 12 + 1, minutes % 60, minutes < 720 ? "AM" : "PM"));
            }
        } catch (Exception e) {
            Log.e("error", "no boarding/dropping points");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered with this listener, but the id check keeps other
        // views from starting a booking.
        if (v.getId() != R.id.confirmtickets_button) {
            return;
        }
        boolean valid = true;
        String name = nameLayout.getEditText().getText().toString().trim();
        String age = ageLayout.getEditText().getText().toString().trim();
        String mobile = mobileLayout.getEditText().getText().toString().trim();
        String email = emailLayout.getEditText().getText().toString().trim();
        // At least three characters, letters and spaces only; digits or punctuation set the error.
        if (name.length() < 3 || !name.matches("[a-zA-Z ]+")) {
            nameLayout.setError("Invalid Name");
            valid = false;
        }
        // One to three digits, with no range check, so "0" and "999" both pass.
        if (!age.matches("[0-9]{1,3}")) {
            ageLayout.setError("Invalid Age");
            valid = false;
        }
        // Only the length is checked: exactly ten characters.
        if (mobile.length() != 10) {
            mobileLayout.setError("Invalid Mobile Number");
            valid = false;
        }
        if (email.length() < 5) {
            emailLayout.setError("Invalid Email ID");
            valid = false;
        }
        // Without a boarding id the request could not be built, since the selected position has no
        // id to map to.
        if (boardingIds.isEmpty()) {
            Toast.makeText(this, "No boarding point available", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        // All the checks above run before returning, so every invalid field shows its error at
        // once.
        if (!valid) {
            return;
        }
        try {
            // Every seat of seat_data ({seat name: fare}) is booked for the same passenger; the
            // first one is the primary passenger.
            boolean female = femaleRadio.isChecked();
            // Defaults to "{}", which yields no inventory items, and the request is still sent.
            JSONObject seats = new JSONObject(extras.getString("seat_data", "{}"));
            JSONArray inventoryItems = new JSONArray();
            Iterator<String> seatNames = seats.keys();
            while (seatNames.hasNext()) {
                String seatName = seatNames.next();
                JSONObject passenger = new JSONObject();
                passenger.put("name", name);
                passenger.put("title", female ? "Ms" : "Mr");
                passenger.put("gender", female ? "FEMALE" : "MALE");
                passenger.put("age", age);
                passenger.put("mobile", mobile);
                passenger.put("email", email);
                // "true" only for the first key the iterator returns, because inventoryItems is
                // still empty at that point; every later seat gets "false".
                passenger.put("primary", String.valueOf(inventoryItems.length() == 0));
                JSONObject item = new JSONObject();
                item.put("seatName", seatName);
                // The fare string is copied as stored under that seat name in seat_data.
                item.put("fare", seats.getString(seatName));
                item.put("ladiesSeat", "false");
                item.put("passenger", passenger);
                inventoryItems.put(item);
            }
            JSONObject request = new JSONObject();
            request.put("availableTripId", extras.getString("trip_id", ""));
            request.put("boardingPointId", boardingIds.get(boardingSpinner.getSelectedItemPosition()));
            // Optional: with no dropping points the key is left out of the request.
            if (!droppingIds.isEmpty()) {
                request.put("droppingPointId", droppingIds.get(droppingSpinner.getSelectedItemPosition()));
            }
            request.put("source", extras.getString("from_id", ""));
            request.put("destination", extras.getString("to_id", ""));
            request.put("inventoryItems", inventoryItems);
            // Stored in a field so BookTask and pay() can both use the same serialized request.
            blockRequest = request.toString();
            new BookTask().execute();
        } catch (Exception e) {
            Log.e("crash", "error on bus booking request\n" + e);
            e.printStackTrace();
        }
    }

    /**
     * Opens the offers screen with the extras PaymentsActivity reads (category, subcategory,
     * operator, amount, final_amount), like FlightTickets4 does for flights.
     */
    private void pay() {
        Intent intent = new Intent(this, OffersActivity2.class);
        intent.putExtra("loginid", "");
        intent.putExtra("category", "TicketBooking");
        intent.putExtra("subcategory", "Bus");
        intent.putExtra("circle", extras.getString("trip_from", "") + " to " + extras.getString("trip_to", ""));
        intent.putExtra("circle_id", extras.getString("from_id", "") + " to " + extras.getString("to_id", ""));
        intent.putExtra("tripdate", extras.getString("trip_date", ""));
        // seat_count is read as an int extra and passed on as a string.
        intent.putExtra("passengers", String.valueOf(extras.getInt("seat_count", 0)));
        intent.putExtra("operator", extras.getString("bus_details", ""));
        intent.putExtra("operator_name", extras.getString("bus_details", ""));
        intent.putExtra("operator_id", extras.getString("trip_id", ""));
        intent.putExtra("billno", "Bus");
        intent.putExtra("remarks", extras.getString("selected_seats", ""));
        intent.putExtra("amount", extras.getString("total_fare", "0"));
        intent.putExtra("final_amount", extras.getString("total_fare", "0"));
        // Filled only after a successful book step, since pay() runs only when tin is not empty.
        intent.putExtra("parameter1", tin);
        intent.putExtra("block_key", blockKey);
        intent.putExtra("tin", tin);
        intent.putExtra("booking_request", blockRequest);
        startActivity(intent);
    }

    /**
     * Blocks the seats (GET {bus_url}blockTicket?blockRequest=JSON, answer: the block key), then
     * books them (GET {bus_url}bookticket?blockKey=KEY, answer: the ticket number, tin). An
     * answer that is empty or a JSON object is an error.
     */
    final class BookTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Shown before the network calls and dismissed in onPostExecute on both outcomes.
            progressDialog = ProgressDialog.show(Booktickets_Activity.this, "", "Booking your seats...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HttpFetcher fetcher = new HttpFetcher(Booktickets_Activity.this);
                String busUrl = getString(R.string.bus_url);
                // The JSON request is URL-encoded because it goes into a GET query string.
                blockKey = answer(fetcher.fetch(busUrl + "blockTicket?blockRequest=" + URLEncoder.encode(blockRequest, "UTF-8")));
                // A failed block stops here, so the book step never runs without a key.
                if (blockKey.isEmpty()) {
                    return false;
                }
                // A fresh fetcher is used for the second request.
                tin = answer(new HttpFetcher(Booktickets_Activity.this).fetch(busUrl + "bookticket?blockKey=" + URLEncoder.encode(blockKey, "UTF-8")));
                return !tin.isEmpty();
            } catch (Exception e) {
                Log.e("crash", "error on bus booking\n" + e);
                e.printStackTrace();
                return false;
            }
        }

        /** The trimmed answer, or "" (with errorMessage set) when it is missing or an error. */
        private String answer(String result) {
            // Null, empty or whitespace-only answers count as failures with the generic message.
            if (result == null || result.trim().isEmpty()) {
                errorMessage = "Booking failed, please try again";
                return "";
            }
            result = result.trim();
            // A success answer is plain text, so any answer starting with "{" is read as an error
            // object; its "message" is shown if present.
            if (result.startsWith("{")) {
                try {
                    errorMessage = new JSONObject(result).optString("message", "Booking failed, please try again");
                } catch (Exception e) {
                    errorMessage = "Booking failed, please try again";
                }
                return "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean booked) {
            progressDialog.dismiss();
            // booked is true only when both the block key and the ticket number are non-empty.
            if (booked) {
                pay();
            } else {
                Toast.makeText(Booktickets_Activity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
