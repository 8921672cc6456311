/*
 * Shows a bus trip's seat map, lets the user pick up to five seats, and returns the choice to the
 * calling screen. onCreate inflates the layout and starts TripDetailsTask, which fetches the
 * trip's seat list off the main thread and then builds one ToggleButton per seat in a lower-deck
 * grid and, for sleeper buses, an upper-deck grid. Both check listeners update the same
 * selectedCount, totalFare, seatData and selected-seats text, so the limit of five counts both
 * decks together. The OK button and Back both finish with result code 25 and put the selected
 * names, fare total and seatData JSON into the result Intent.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for the OK button and as the check listener for lower-deck buttons;
 * upper-deck buttons use the separate sleeperCheckListener field instead.
 */
public class  Seatselection_Activity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{


    /**
     * Lower-deck buttons, indexed by the seat's position in the JSON "seats" array; slots for
     * upper-deck entries stay null, and each button's view id is set to its own index so listeners
     * can look it up.
     */
    private ToggleButton[] seatButtons;
    /**
     * Upper-deck buttons, created only for sleeper buses and indexed the same way as seatButtons,
     * so slots for lower-deck entries stay null.
     */
    private ToggleButton[] sleeperButtons;
    /**
     * Intent extras from the caller; "trip_id" builds the request URL and "bus_type" decides
     * whether the upper deck is shown.
     */
    private Bundle extras;
    private TextView selectedSeatsText;
    private TextView fareText;
    /**
     * Raw response body of the trip-details request, written by the background fetch and parsed in
     * onPostExecute; left empty when the fetch throws.
     */
    private String tripJson = "";
    private String loadingMessage = "";
    /**
     * Set to "tripdetails_executed" by the fetch whether it succeeds or fails, so onPostExecute
     * builds the map or shows an error only after a "tripdetails" request.
     */
    private String resultStatus = "" ;
    /**
     * Number of lower-deck entries whose JSON "row" is 2 (row2SeatCount) or 3 (row3SeatCount);
     * when either is zero on a non-sleeper bus, an invisible placeholder is added to the grid.
     */
    private int row2SeatCount = 0;
    private int row3SeatCount = 0 ;
    /**
     * Holds only the newly added name plus a comma after a check, but the whole remaining list
     * after an uncheck; the TextView, not this field, keeps the full selection.
     */
    private String selectedSeatNames = "";
    /**
     * Number of checked seats across both decks; bounded to five by the check listeners and
     * required to be above zero before OK returns a result.
     */
    private int selectedCount = 0;
    /**
     * Sum of the selected seats' fares, each cut to an int before adding or subtracting, so
     * "450.75" counts as 450 both ways and the total returns to its start when a seat is
     * unchecked.
     */
    private int totalFare = 0;
    /**
     * Map from seat name to fare string for every checked seat; created in onPostExecute, so it is
     * null until the seat list has loaded.
     */
    private JSONObject seatData;
    /**
     * Largest lower-deck JSON "row" and "column" values; they size the grid, with "row" used as
     * the grid column and "column" as the grid row.
     */
    private int maxRow = 0;
    private int maxColumn =0 ;
    /**
     * Same maxima for upper-deck entries, used only when the upper-deck grid is shown.
     */
    private int maxSleeperRow = 0;
    private int maxSleeperColumn =0 ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with it; it is set again
        // inside the try before the accent style is laid over it.
        setTheme(new ThemeHelper(this).getThemeStyle());
        super.onCreate(savedInstanceState);
        try {
            setTheme(new ThemeHelper(this).getThemeStyle());
            // Passing true lets the accent style overwrite attributes already defined by the base
            // theme.
            getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
            setContentView(R.layout.seatselection_layout);
            Button b1 = (Button) findViewById(R.id.seatsok_button);
            b1.setOnClickListener(this);
            Log.e("Inside","Seat selection");
            // Read before the task starts, because both the background fetch and onPostExecute
            // read trip_id and bus_type from this bundle.
            extras = getIntent().getExtras();

            selectedSeatsText = (TextView) findViewById(R.id.selectedseats_text);
            fareText = (TextView) findViewById(R.id.busfare_text);

            // The loading text is read here on the main thread and shown by the task's progress
            // dialog in onPreExecute.
            loadingMessage = getString(R.string.loading_desc);
            final TripDetailsTask tripDetailsTask = new TripDetailsTask();
            // The argument must be a String array whose first element is "tripdetails";
            // doInBackground casts the array it receives to String[], and fetchTripDetails only
            // fetches for that value.
            tripDetailsTask.execute(new String[]{"tripdetails"});

        } catch (final Exception ex) {
            // Any failure while setting up the screen is only logged, so the activity stays open
            // with whatever part of the layout was built.
            Log.e("fatal","error on seatselection activity"+ex);
            ex.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // Back returns the current selection as a result even when nothing is chosen, but reports
        // seat_count as 0 instead of selectedCount.
        Intent returnIntent = new Intent();
        try {
            returnIntent.putExtra("selected_seats", selectedSeatsText.getText().toString().trim());
            returnIntent.putExtra("total_fare", String.valueOf(totalFare));
            // seatData is still null if Back is pressed before the seat list loads; the exception
            // path then finishes with the partly filled Intent.
            returnIntent.putExtra("seat_data", seatData.toString());
            returnIntent.putExtra("seat_count", 0);
            // Result code 25 is used on every exit path here and in onClick, so the caller tells
            // the cases apart by the extras, not by the code.
            setResult(25, returnIntent);
            finish();
        } catch (Exception e) {
            Log.e("error", "on sseat selection done");
            e.printStackTrace();
            setResult(25, returnIntent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.seatsok_button) {
            // OK only returns when at least one seat is checked; with zero it keeps the screen
            // open and shows a toast.
            if(selectedCount >0) {
                Intent returnIntent = new Intent();
                try {
                    // The names come from the TextView, which holds the full comma-separated list
                    // such as "A1,B2,", trimmed of surrounding spaces.
                    returnIntent.putExtra("selected_seats", selectedSeatsText.getText().toString().trim());
                    returnIntent.putExtra("total_fare", String.valueOf(totalFare));
                    returnIntent.putExtra("seat_data", seatData.toString());
                    // Unlike Back, OK reports the real number of checked seats.
                    returnIntent.putExtra("seat_count", selectedCount);
                    setResult(25, returnIntent);
                    finish();
                } catch (Exception e) {
                    Log.e("error", "on sseat selection done");
                    e.printStackTrace();
                    setResult(25, returnIntent);
                    finish();
                }
            } else {
                Toast.makeText(getBaseContext(),R.string.msg_seat_select,Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Setting Button Listener for Seats
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // The text before this change is kept so a new name can be appended to it, or a
            // removed name cut out of it.
            String oldseats = selectedSeatsText.getText().toString();

            // The button's view id equals its index in seatButtons, set when the map was built, so
            // this reads the same button that fired the event.
            if (seatButtons[buttonView.getId()].isChecked()) {
                // The limit counts seats from both decks, since the upper-deck listener changes
                // the same selectedCount.
                if (selectedCount < 5) {

                     // A seat whose length and width tags are both "1" gets the seat drawables;
                     // any other size is drawn as a sleeper berth.
                     if(seatButtons[buttonView.getId()].getTag(R.id.BUTTON_TAG_LENGTH).toString().equals("1") && seatButtons[buttonView.getId()].getTag(R.id.BUTTON_TAG_WIDTH).toString().equals("1"))
                        seatButtons[buttonView.getId()].setBackgroundResource(R.drawable.seat_selected);
                    else
                        seatButtons[buttonView.getId()].setBackgroundResource(R.drawable.sleeper_selected);
                    selectedCount = selectedCount + 1;
                    // The fare tag holds the JSON "fare" text; it is parsed as a double and cut to
                    // an int, so "499.5" adds 499.
                    totalFare = totalFare +(int) Double.parseDouble(buttonView.getTag(R.id.BUTTON_TAG_RATE).toString());
                    selectedSeatNames = buttonView.getTag(R.id.BUTTON_TAG_NAME).toString() + ",";
                    // Keyed by seat name, so each seat has one entry whose value is its fare text.
                    seatData.put(buttonView.getTag(R.id.BUTTON_TAG_NAME).toString(),buttonView.getTag(R.id.BUTTON_TAG_RATE).toString());
                    // Appending builds the comma-terminated list shown on screen; checking A1 then
                    // B2 shows "A1,B2,".
                    selectedSeatsText.setText(oldseats + selectedSeatNames);
                    fareText.setText(String.valueOf(totalFare));

                } else {
                    // Over the limit the seat is unchecked again and redrawn as available, so the
                    // sixth pick is refused.
                    Toast.makeText(getBaseContext(),
                            getString(R.string.seats_limit), Toast.LENGTH_SHORT)
                            .show();
                    seatButtons[buttonView.getId()].setChecked(false);
                    if(seatButtons[buttonView.getId()].getTag(R.id.BUTTON_TAG_LENGTH).toString().equals("1") && seatButtons[buttonView.getId()].getTag(R.id.BUTTON_TAG_WIDTH).toString().equals("1"))
                        seatButtons[buttonView.getId()].setBackgroundResource(R.drawable.seat_available);
                    else
                        seatButtons[buttonView.getId()].setBackgroundResource(R.drawable.sleeper_available);
                }
            } else {

                // Unchecked seats go back to the available drawable for their size, chosen by the
                // same tag test as when checking.
                if(seatButtons[buttonView.getId()].getTag(R.id.BUTTON_TAG_LENGTH).toString().equals("1") && seatButtons[buttonView.getId()].getTag(R.id.BUTTON_TAG_WIDTH).toString().equals("1"))
                {
                    seatButtons[buttonView.getId()].setBackgroundResource(R.drawable.seat_available);
                }
                else {
                    seatButtons[buttonView.getId()].setBackgroundResource(R.drawable.sleeper_available);
                }

                selectedCount = selectedCount - 1;
                // Removing "name," from the shown list keeps the others in order; unchecking A1
                // from "A1,B2," leaves "B2,".
                selectedSeatNames = oldseats.replace(buttonView.getTag(R.id.BUTTON_TAG_NAME).toString() + ",", "");
                seatData.remove(buttonView.getTag(R.id.BUTTON_TAG_NAME).toString());
                selectedSeatsText.setText(selectedSeatNames);
                // Subtracts the same truncated fare that was added on check.
                totalFare = totalFare - (int)Double.parseDouble(buttonView.getTag(R.id.BUTTON_TAG_RATE).toString());
                fareText.setText(String.valueOf(totalFare));
            }
        } catch (Exception e) {
            Log.e("crash", "crash on oncheckedchanged\n" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Listener for upper-deck berths; it mirrors the lower-deck handler but looks buttons up in
     * sleeperButtons and always uses the sleeper drawables.
     */
    private final CompoundButton.OnCheckedChangeListener sleeperCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            try {
                final String oldseats = Seatselection_Activity.this.selectedSeatsText.getText().toString();
                // Upper-deck button ids are also their indexes, here into sleeperButtons.
                if (Seatselection_Activity.this.sleeperButtons[buttonView.getId()].isChecked()) {
                    // Shares the five-seat limit with the lower deck through selectedCount.
                    if (Seatselection_Activity.this.selectedCount < 5) {
                        Seatselection_Activity.this.sleeperButtons[buttonView.getId()].setBackgroundResource(R.drawable.sleeper_selected);
                        Seatselection_Activity.this.selectedCount = Seatselection_Activity.this.selectedCount + 1;
                        Seatselection_Activity.this.totalFare = Seatselection_Activity.this.totalFare + (int) Double.parseDouble(buttonView.getTag(R.id.BUTTON_TAG_RATE).toString());
                        Seatselection_Activity.this.selectedSeatNames = buttonView.getTag(R.id.BUTTON_TAG_NAME).toString() + ",";
                        Seatselection_Activity.this.seatData.put(buttonView.getTag(R.id.BUTTON_TAG_NAME).toString(), buttonView.getTag(R.id.BUTTON_TAG_RATE).toString());
                        Seatselection_Activity.this.selectedSeatsText.setText(oldseats + Seatselection_Activity.this.selectedSeatNames);
                        Seatselection_Activity.this.fareText.setText(String.valueOf(Seatselection_Activity.this.totalFare));
                    } else {
                        Toast.makeText(Seatselection_Activity.this.getBaseContext(), R.string.seats_limit, Toast.LENGTH_SHORT).show();
                        Seatselection_Activity.this.sleeperButtons[buttonView.getId()].setChecked(false);
                        Seatselection_Activity.this.sleeperButtons[buttonView.getId()].setBackgroundResource(R.drawable.sleeper_available);
                    }
                } else {
                    Seatselection_Activity.this.sleeperButtons[buttonView.getId()].setBackgroundResource(R.drawable.sleeper_available);
                    Seatselection_Activity.this.selectedCount = Seatselection_Activity.this.selectedCount - 1;
                    // Cuts "name," out of the shown list, as in the lower-deck handler.
                    Seatselection_Activity.this.selectedSeatNames = oldseats.replace(buttonView.getTag(R.id.BUTTON_TAG_NAME).toString() + ",", "");
                    Seatselection_Activity.this.seatData.remove(buttonView.getTag(R.id.BUTTON_TAG_NAME).toString());
                    Seatselection_Activity.this.selectedSeatsText.setText(Seatselection_Activity.this.selectedSeatNames);
                    Seatselection_Activity.this.totalFare = Seatselection_Activity.this.totalFare - (int) Double.parseDouble(buttonView.getTag(R.id.BUTTON_TAG_RATE).toString());
                    Seatselection_Activity.this.fareText.setText(String.valueOf(Seatselection_Activity.this.totalFare));
                }
            } catch (Exception e) {
                Log.e("crash", "crash on button_set_2_checkedchanged\n" + e.toString());
            }
        }
    };

    /**
     * Fetches the trip's seat list in the background, then builds both seat grids on the main
     * thread; it is a raw AsyncTask, so values pass through as Object and are cast back to String.
     */
    final class TripDetailsTask extends AsyncTask {

        /**
         * Shown in onPreExecute and dismissed at the start of onPostExecute, before the result is
         * checked.
         */
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(final Object[] array) {
            // Works only when execute was given a String array; the array arrives as the varargs
            // array itself, so the cast succeeds.
            return this.fetchTripDetails((String[])array);
        }

        @Override
        protected void onPostExecute(final Object o) {
            final String s = (String)o;
            super.onPostExecute(s);
            // Dismissed before any layout work, so an error below still clears the dialog.
            this.progressDialog.dismiss();
            if (s.equals("tripdetails_executed")) {
                try {
                    // An empty body means the request failed or returned nothing, and no grid is
                    // built.
                    if (tripJson.equals("")) {
                        Toast.makeText(Seatselection_Activity.this,R.string.msg_service, Toast.LENGTH_SHORT).show();
                    } else {
                        int i = 0;
                        while (i <= tripJson.length() / 1000) {
                            ++i;
                            if (i * 1000 > tripJson.length()) {
                                tripJson.length();
                            }
                        }
                        // The bus type decides whether the upper deck is built and shown.
                        final String string = Seatselection_Activity.this.extras.getString("bus_type");
                        seatData = new JSONObject();
                        GridLayout seatLayout = (GridLayout) findViewById(R.id.gd1);
                        GridLayout sleeperLayout = (GridLayout) findViewById(R.id.gd2);
                        LinearLayout seat_top_layout = (LinearLayout) findViewById(R.id.full_linearlayout);
                        LinearLayout sleeper_layout = (LinearLayout) findViewById(R.id.seat2_linearlayout);
                        // The display size in pixels sets each button's minimum size: length is
                        // the screen width and width is the screen height.
                        Point size = new Point();
                        getWindowManager().getDefaultDisplay().getSize(size);
                        int length = size.x;
                        int width = size.y;
                        int case1 = 0;
                        Pattern pr = Pattern.compile("(Sleeper|sleeper|Semisleeper)");
                        Matcher mr = pr.matcher(string);
                        // The upper deck is shown only when the type contains "Sleeper" or
                        // "sleeper" and neither "Semi" nor "semi"; "AC Sleeper" sets case1 to 1,
                        // while "Semisleeper" and "Seater" leave it at 0.
                        if (mr.find() && !Pattern.compile("(Semi|semi)").matcher(string).find()) {
                            case1 = 1;
                        } else {
                            // Without an upper deck, the lower-deck container stops filling a
                            // fixed width and wraps its content.
                            seat_top_layout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            // The upper-deck grid takes no space. The lower deck then shrinks to
                            // its content width.
                            sleeper_layout.setVisibility(View.GONE);

                        }
                        // The count is cleared before the buttons are made, since none start
                        // checked.
                        Seatselection_Activity.this.selectedCount = 0;
                        // The response must be a JSON object with a "seats" array; each entry is
                        // read for zIndex, row, column, length, width, available, ladiesSeat, name
                        // and fare.
                        final JSONArray array = new JSONObject(tripJson).getJSONArray("seats");
                        Log.e(" seats length", String.valueOf(array.length()));
                        for (int j = 0; j < array.length(); ++j) {
                            final JSONObject object = array.getJSONObject(j);
                            // zIndex "0" marks the lower deck; any other value is counted as upper
                            // deck.
                            if (object.getString("zIndex").equals("0")) {
                                if (Seatselection_Activity.this.maxRow <= Integer.parseInt(object.getString("row"))) {
                                    Seatselection_Activity.this.maxRow = Integer.parseInt(object.getString("row"));
                                }
                                if (Seatselection_Activity.this.maxColumn <= Integer.parseInt(object.getString("column"))) {
                                    Seatselection_Activity.this.maxColumn = Integer.parseInt(object.getString("column"));
                                }
                                // Lower-deck seats in JSON rows 2 and 3 are counted to decide
                                // below whether a placeholder is needed.
                                if (Integer.parseInt(object.getString("row")) == 2) {
                                    Seatselection_Activity.this.row2SeatCount = Seatselection_Activity.this.row2SeatCount + 1;
                                }
                                if (Integer.parseInt(object.getString("row")) == 3) {
                                    Seatselection_Activity.this.row3SeatCount = Seatselection_Activity.this.row3SeatCount + 1;
                                }
                            } else {
                                // Upper-deck maxima are gathered even when no upper deck will be
                                // shown; they are only used when case1 is 1.
                                if (Seatselection_Activity.this.maxSleeperRow <= Integer.parseInt(object.getString("row"))) {
                                    Seatselection_Activity.this.maxSleeperRow = Integer.parseInt(object.getString("row"));
                                }
                                if (Seatselection_Activity.this.maxSleeperColumn <= Integer.parseInt(object.getString("column"))) {
                                    Seatselection_Activity.this.maxSleeperColumn = Integer.parseInt(object.getString("column"));
                                }
                            }
                        }
                        // Counts are maximum index plus one because grid indexes start at 0; JSON
                        // rows 0 to 4 give 5 grid columns.
                        seatLayout.setColumnCount(Seatselection_Activity.this.maxRow + 1);
                        seatLayout.setRowCount(Seatselection_Activity.this.maxColumn + 1);
                        // The upper-deck grid and array exist only for sleeper buses; otherwise
                        // sleeperButtons stays null and upper-deck entries are skipped.
                        if (case1 == 1) {
                            sleeperLayout.setColumnCount(Seatselection_Activity.this.maxSleeperRow + 1);
                            sleeperLayout.setRowCount(Seatselection_Activity.this.maxSleeperColumn + 1);
                            Seatselection_Activity.this.sleeperButtons = new ToggleButton[array.length()];
                        }
                        // Sized to the whole seat list so a JSON index can be used directly as
                        // both array index and view id.
                        Seatselection_Activity.this.seatButtons = new ToggleButton[array.length()];
                        // Each button gets its own LayoutParams, since GridLayout places a child
                        // by the specs in its params.
                        final GridLayout.LayoutParams[] array2 = new GridLayout.LayoutParams[array.length()];
                        for (int k = 0; k < array.length(); ++k) {
                            final JSONObject object2 = array.getJSONObject(k);
                            array2[k] = new GridLayout.LayoutParams();
                            (array2[k]).height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            (array2[k]).width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            // The JSON row becomes the grid column and the JSON column becomes the
                            // grid row, so the map is drawn transposed.
                            if (object2.getString("zIndex").equals("0")) {
                                (array2[k]).columnSpec = GridLayout.spec(Integer.parseInt(object2.getString("row")));
                                (array2[k]).rowSpec = GridLayout.spec(Integer.parseInt(object2.getString("column")));
                                Seatselection_Activity.this.seatButtons[k] = new ToggleButton(Seatselection_Activity.this);
                                Seatselection_Activity.this.seatButtons[k].setLayoutParams(array2[k]);
                                // A 1 by 1 seat gets a small square-ish minimum size; every other
                                // size is drawn larger as a berth.
                                if (object2.getString("length").equals("1") && object2.getString("width").equals("1")) {
                                    Seatselection_Activity.this.seatButtons[k].setBackgroundResource(R.drawable.seat_available);
                                    // One thirtieth of the screen on each axis; on a 1080 by 1920
                                    // screen that is 36 by 64 pixels.
                                    Seatselection_Activity.this.seatButtons[k].setMinWidth(length / 30);
                                    Seatselection_Activity.this.seatButtons[k].setMinHeight(width / 30);
                                    Seatselection_Activity.this.seatButtons[k].setMinimumWidth(length / 30);
                                    Seatselection_Activity.this.seatButtons[k].setMinimumHeight(width / 30);
                                    // A seat marked not available gets a booked or ladies drawable
                                    // and is disabled, so it cannot be toggled.
                                    if (object2.getString("available").equals("false")) {
                                        if (object2.getString("ladiesSeat").equals("true")) {
                                            Seatselection_Activity.this.seatButtons[k].setBackgroundResource(R.drawable.seat_ladies);
                                        } else {
                                            Seatselection_Activity.this.seatButtons[k].setBackgroundResource(R.drawable.seat_booked);
                                        }
                                        Seatselection_Activity.this.seatButtons[k].setEnabled(false);
                                    }
                                } else {
                                    Seatselection_Activity.this.seatButtons[k].setBackgroundResource(R.drawable.sleeper_available);
                                    // Berths use a twentieth of the width and a fifteenth of the
                                    // height; on 1080 by 1920 that is 54 by 128 pixels.
                                    Seatselection_Activity.this.seatButtons[k].setMinWidth(length / 20);
                                    Seatselection_Activity.this.seatButtons[k].setMinHeight(width / 15);
                                    Seatselection_Activity.this.seatButtons[k].setMinimumWidth(length / 20);
                                    Seatselection_Activity.this.seatButtons[k].setMinimumHeight(width / 15);
                                   // A width of "2" marks a berth lying the other way, so the
                                   // button is turned a quarter turn.
                                   if(object2.getString("width").equals("2")) {
                                       Seatselection_Activity.this.seatButtons[k].setRotation(90);
                                   }
                                    if (object2.getString("available").equals("false")) {
                                        if (object2.getString("ladiesSeat").equals("true")) {
                                            Seatselection_Activity.this.seatButtons[k].setBackgroundResource(R.drawable.sleeper_ladies);
                                        } else {
                                            Seatselection_Activity.this.seatButtons[k].setBackgroundResource(R.drawable.sleeper_booked);
                                        }
                                        Seatselection_Activity.this.seatButtons[k].setEnabled(false);
                                    }
                                }
                                // All three texts are cleared so the drawable alone shows the seat
                                // state, without ToggleButton's ON or OFF labels.
                                Seatselection_Activity.this.seatButtons[k].setTextOff("");
                                Seatselection_Activity.this.seatButtons[k].setTextOn("");
                                Seatselection_Activity.this.seatButtons[k].setText("");
                                // The tags carry the seat's name, size and fare to the check
                                // listeners, which read them instead of the JSON.
                                Seatselection_Activity.this.seatButtons[k].setTag(R.id.BUTTON_TAG_NAME, object2.getString("name"));
                                Seatselection_Activity.this.seatButtons[k].setTag(R.id.BUTTON_TAG_LENGTH, object2.getString("length"));
                                Seatselection_Activity.this.seatButtons[k].setTag(R.id.BUTTON_TAG_WIDTH, object2.getString("width"));
                                Seatselection_Activity.this.seatButtons[k].setTag(R.id.BUTTON_TAG_RATE, object2.getString("fare"));
                                // The id must equal k, because both listeners index their arrays
                                // with getId().
                                Seatselection_Activity.this.seatButtons[k].setId(k);
                                // Lower-deck buttons report to this activity's onCheckedChanged.
                                Seatselection_Activity.this.seatButtons[k].setOnCheckedChangeListener(Seatselection_Activity.this);
                                seatLayout.addView(Seatselection_Activity.this.seatButtons[k]);
                            } else {
                                (array2[k]).columnSpec = GridLayout.spec(Integer.parseInt(object2.getString("row")));
                                (array2[k]).rowSpec = GridLayout.spec(Integer.parseInt(object2.getString("column")));
                                // Upper-deck entries become buttons only for sleeper buses.
                                if (case1 == 1) {
                                    Seatselection_Activity.this.sleeperButtons[k] = new ToggleButton(Seatselection_Activity.this);
                                    Seatselection_Activity.this.sleeperButtons[k].setLayoutParams(array2[k]);
                                    Seatselection_Activity.this.sleeperButtons[k].setBackgroundResource(R.drawable.sleeper_available);
                                    Seatselection_Activity.this.sleeperButtons[k].setTextOff("");
                                    Seatselection_Activity.this.sleeperButtons[k].setTextOn("");
                                    Seatselection_Activity.this.sleeperButtons[k].setMinWidth(length / 20);
                                    Seatselection_Activity.this.sleeperButtons[k].setMinHeight(width / 15);
                                    Seatselection_Activity.this.sleeperButtons[k].setMinimumWidth(length / 20);
                                    Seatselection_Activity.this.sleeperButtons[k].setMinimumHeight(width / 15);
                                    if(object2.getString("width").equals("2")) {
                                        Seatselection_Activity.this.sleeperButtons[k].setRotation(90);
                                    }
                                    Seatselection_Activity.this.sleeperButtons[k].setText("");
                                    Seatselection_Activity.this.sleeperButtons[k].setTag(R.id.BUTTON_TAG_NAME, object2.getString("name"));
                                    Seatselection_Activity.this.sleeperButtons[k].setTag(R.id.BUTTON_TAG_LENGTH, object2.getString("length"));
                                    Seatselection_Activity.this.sleeperButtons[k].setTag(R.id.BUTTON_TAG_WIDTH, object2.getString("width"));
                                    Seatselection_Activity.this.sleeperButtons[k].setTag(R.id.BUTTON_TAG_RATE, object2.getString("fare"));
                                    Seatselection_Activity.this.sleeperButtons[k].setId(k);
                                    // Upper-deck buttons use the separate listener that indexes
                                    // sleeperButtons.
                                    Seatselection_Activity.this.sleeperButtons[k].setOnCheckedChangeListener(Seatselection_Activity.this.sleeperCheckListener);
                                    sleeperLayout.addView(Seatselection_Activity.this.sleeperButtons[k]);
                                    // Availability is applied after the button is added; the
                                    // drawable and enabled state still change it on screen.
                                    if (object2.getString("available").equals("false")) {
                                        if (object2.getString("ladiesSeat").equals("true")) {
                                            Seatselection_Activity.this.sleeperButtons[k].setBackgroundResource(R.drawable.sleeper_ladies);
                                        } else {
                                            Seatselection_Activity.this.sleeperButtons[k].setBackgroundResource(R.drawable.sleeper_booked);
                                        }
                                        Seatselection_Activity.this.sleeperButtons[k].setEnabled(false);
                                    }
                                }
                            }
                        }
                        // Only on non-sleeper buses, when either JSON row 2 or row 3 has no
                        // lower-deck seats, an extra hidden button is placed.
                        if ((Seatselection_Activity.this.row2SeatCount == 0 || Seatselection_Activity.this.row3SeatCount == 0) && case1 == 0) {
                            final GridLayout.LayoutParams layoutParams6 = new GridLayout.LayoutParams();
                            // It sits at grid column 2, row 2, the cell where JSON row 2 is drawn,
                            // with a seat's minimum size, so that column keeps a seat-sized width.
                            layoutParams6.columnSpec = GridLayout.spec(2);
                            layoutParams6.rowSpec = GridLayout.spec(2);
                            final ToggleButton toggleButton = new ToggleButton(Seatselection_Activity.this);
                            toggleButton.setMinWidth(length / 30);
                            toggleButton.setMinHeight(width / 30);
                            toggleButton.setMinimumWidth(length / 30);
                            toggleButton.setMinimumHeight(width / 30);
                            // The placeholder keeps its size but is never shown or clickable.
                            toggleButton.setVisibility(View.INVISIBLE);
                            toggleButton.setLayoutParams(layoutParams6);
                            seatLayout.addView(toggleButton);
                        }
                    }
                } catch (Exception e) {
                    Log.e("crash", "error on seatselection inflater\n" + e.toString());
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog uses the loading text read in onCreate and stays up until onPostExecute.
            this.progressDialog = ProgressDialog.show(Seatselection_Activity.this, "", Seatselection_Activity.this.loadingMessage);
        }

        /**
         * Runs on the background thread and writes tripJson and resultStatus, which onPostExecute
         * reads after this returns.
         */
        private String fetchTripDetails(final String... array) {
            if (array[0].equals("tripdetails")) {
                try {
                    // The URL is the configured base plus "tripdetails?id=" and the caller's
                    // trip_id; HttpFetcher returns the body as a string.
                    tripJson = new HttpFetcher(Seatselection_Activity.this).fetch(Seatselection_Activity.this.getString(R.string.bus_url) + "tripdetails" + "?id=" + Seatselection_Activity.this.extras.getString("trip_id"));
                    Seatselection_Activity.this.resultStatus = "tripdetails_executed";
                } catch (Exception e) {
                    // On failure the body is cleared so onPostExecute shows the service error
                    // instead of building a grid.
                    tripJson = "";
                    Seatselection_Activity.this.resultStatus = "tripdetails_executed";
                }
            }
            // Returns the last status set; for an argument other than "tripdetails" that is the
            // empty initial value, and onPostExecute then does nothing beyond closing the dialog.
            return Seatselection_Activity.this.resultStatus;
        }

        /**
         * Nothing here calls publishProgress, so this override only forwards to the base class.
         */
        @Override
        protected void onProgressUpdate(final Object... array) {
            super.onProgressUpdate(array);
        }
    }
}
