/*
 * Shows one booked bus ticket, fetched from a remote service by the ticket number passed in the
 * launching intent, and lets the user cancel the whole ticket or chosen seats and read the
 * cancellation policy. onCreate starts a TicketTask with action "get_ticket_data". On a background
 * thread, performRequest makes the call, stores the reply in ticketJson and sets resultState.
 * onPostExecute then branches on resultState, either filling the views or reporting a cancellation
 * and reloading. The cancel dialogs depend on seatNameList, primaryList and
 * partialCancellationAllowed, which are only filled after a ticket load, so a load must finish
 * before cancelling works.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

//implementing activity for viewing the selected bus ticket
public class Viewbustickets_Activity extends AppCompatActivity implements View.OnClickListener
{
    private final String emptyText = "";
    private final String emptyTextAlt = "";
    List<String> seatNames = new ArrayList();
    private TextView emptyCardsText;
    private ScrollView ticketScrollView;
    private LinearLayout cancelButtonLayout;
    private TextView busNameText;
    private TextView fromToText;
    private TextView busTypeText;
    private TextView pnrText;
    private TextView dojText;
    private TextView dobText;
    private TextView passengerInfoText;
    private TextView locationText;
    private TextView totalFareText;
    private TextView statusText;
    private Button cancelTicketButton;
    /**
     * Ticket number from the intent extra "selected_number", sent as "tin" in both the fetch URL
     * and the cancel body.
     */
    private String selectedNumber = "";
    /**
     * Always the empty string in this class; sent as "txn_id" with each cancel request.
     */
    private String txnId = "";
    private Bundle extras;
    private String passengerNames = "";
    /**
     * Comma-separated seat names built from inventoryItems after a load, for example "A1,B2"; both
     * cancel dialogs split it on ",".
     */
    private String seatNameList = "";
    /**
     * The "primary" flags of the passengers, joined with " , " in the same order as seatNameList,
     * so entry i belongs to seat i.
     */
    private String primaryList = "";
    /**
     * Copied from the ticket JSON; only the exact text "true" (after trimming) opens the per-seat
     * dialog.
     */
    private String partialCancellationAllowed = "";
    private String cancellationPolicy = "";
    private SharedPreferences prefs;
    private String loginId = "";
    /**
     * action picks the request performRequest runs; resultState is written on the background
     * thread and read in onPostExecute to choose the branch.
     */
    private String action = "", resultState = "";
    /**
     * Holds the last reply, either ticket details or a cancel result. Each cancel overwrites the
     * ticket data until the next reload.
     */
    private JSONObject ticketJson = null;
    /**
     * Index of the last inventory item after an array load (three items give 2), or 1 after the
     * single-object fallback; sizes checkedSeats.
     */
    private int seatIndex = 0;
    /**
     * Seat names each followed by "&&", for example "A1&&B2&&", sent as "seatnames" in the cancel
     * request.
     */
    private String seatNamesToCancel = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // it. The accent style is then applied on top with force=true, overriding matching
        // attributes.
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            setTheme(
                    new ThemeHelper(this).getThemeStyle()
            );
            getTheme().applyStyle(
                    new ThemeHelper(this).getAccentThemeStyle(),
                    true
            );

            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_bustickets_layout);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.viewtickets_toolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setTitle(R.string.view_tickets);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            NetworkChecker networkChecker = new NetworkChecker(this);
            // Read once here and sent with every cancel request.
            loginId = prefs.getString("loginid", "");
            emptyCardsText = (TextView) findViewById(R.id.emptycards_textview);

            //initialising views and setting visibility and texts of them
            ticketScrollView = (ScrollView) findViewById(R.id.ticket_scrollview);
            // The ticket details and the cancel area stay hidden until a successful load result
            // makes them visible in onPostExecute.
            ticketScrollView.setVisibility(View.GONE);

            cancelButtonLayout = (LinearLayout) findViewById(R.id.cancelbutton_linearlayout);
            cancelButtonLayout.setVisibility(View.GONE);

            busNameText = (TextView) findViewById(R.id.busname_text);
            fromToText = (TextView) findViewById(R.id.fromto_text);
            busTypeText = (TextView) findViewById(R.id.bustype_text);
            pnrText = (TextView) findViewById(R.id.pnr_text);
            dojText = (TextView) findViewById(R.id.doj_text);
            dobText = (TextView) findViewById(R.id.dob_text);
            passengerInfoText = (TextView) findViewById(R.id.passengerinfo_text);
            locationText = (TextView) findViewById(R.id.location_text);
            totalFareText = (TextView) findViewById(R.id.totalfare_text);
            statusText = (TextView) findViewById(R.id.status_text);
            cancelTicketButton = (Button) findViewById(R.id.cancelticket_button);
            // Both buttons go to the onClick switch below.
            cancelTicketButton.setOnClickListener(this);
            ((Button) findViewById(R.id.policy_button)).setOnClickListener(this);
            extras = getIntent().getExtras();//get the bundle object from calling activity

            // Kept in its own try so a failure while logging the extras does not stop the ticket
            // from loading.
            try {
                if (extras != null && extras.containsKey("bundle_type")) {
                    Log.e("data received\n", extras.getString("selected_number"));
                }
            } catch (Exception exst) {
                exst.printStackTrace();
            }

            // When offline, only a toast is shown; the views stay hidden and nothing retries
            // later.
            if (networkChecker.isConnected()) {
                //taking data attributes sent to this activity
                selectedNumber = extras.getString("selected_number");//the ticket number of the selected ticket
                txnId="";
                action = "get_ticket_data";
                // The task runs asynchronously, so onCreate returns before any ticket data
                // arrives.
                new TicketTask().execute(new String[]{action});
            } else {
                Toast.makeText(this, getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Log.e("fatal", "error on seatselection activity" + e);
            e.printStackTrace();
        }

    }

    //over riding back pressed method to send back a seat count of zero to the calling activity
    @Override
    public void onBackPressed() {
        // Always returns result code 25 with seat_count 0. The catch path repeats setResult and
        // finish so the activity closes even if putExtra throws.
        Intent seatSelectionDone = new Intent();
        try {
            seatSelectionDone.putExtra("seat_count", 0);
            setResult(25, seatSelectionDone);
            finish();
        } catch (Exception e) {
            Log.e("error", "on sseat selection done");
            e.printStackTrace();
            setResult(25, seatSelectionDone);
            finish();
        }
    }

    //implementing on clicklistener to handle clicks
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelticket_button:
                // Before any ticket has loaded this field is empty, so the click falls through to
                // the whole-ticket confirmation.
                if (partialCancellationAllowed.trim().equals("true")) {
                    seatNamesToCancel = "";
                    final List selectedSeats = new ArrayList<>();
                    // seatNameArray, the dialog rows and primaryArray share indexes because
                    // seatNameList and primaryList are built in one loop in the same order.
                    final String[] seatNameArray = seatNameList.split(",");
                    String[] checkedSeats = new String[seatIndex];
                    // primaryList uses " , " separators, so the pieces carry spaces, for example
                    // "false , true" gives ["false ", " true"]; the listener trims each piece
                    // before comparing.
                    final String[] primaryArray = primaryList.split(",");

                    Log.e("primary now ",primaryList);
                    // AlertDialog.Builder setters return the same builder, so builder, multiChoice
                    // and proceedChoice are one object, and showing multiChoice uses every setting
                    // made below.
                    AlertDialog.Builder
                            builder = new AlertDialog.Builder(Viewbustickets_Activity.this);
                    AlertDialog.Builder multiChoice = builder.setTitle(
                            R.string.seats_to_cancel
                    );

                    DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
                        public final void onClick(final DialogInterface dialog, final int which, boolean isChecked) {
                            // Checking a non-primary seat adds it at once. Checking a primary seat
                            // opens a confirmation and adds the seat only when OK is pressed.
                            if (isChecked) {
                                if (!primaryArray[which].trim().equals("true")) {
                                    Log.e("seat names", seatNameArray[which]);
                                    selectedSeats.add(seatNameArray[which]);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Viewbustickets_Activity.this);
                                    builder.setTitle(R.string.confirm_cancellation);
                                    builder.setMessage(R.string.msg_cancel_confirmation);
                                    builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface confirmDialog, int button) {
                                            selectedSeats.add(seatNameArray[which]);
                                            confirmDialog.dismiss();
                                        }
                                    });
                                    // The uncheck button clears that row's checkmark, so the list
                                    // matches selectedSeats, which never received the seat.
                                    builder.setNegativeButton(R.string.uncheck, new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface confirmDialog, int button) {
                                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                                            confirmDialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }

                            } else if (selectedSeats.contains(seatNameArray[which])) {
                                selectedSeats.remove(seatNameArray[which]);
                            }
                        }
                    };

                    // A null checked array means every seat starts unchecked.
                    multiChoice.setMultiChoiceItems(seatNameArray, null, listener);
                    AlertDialog.Builder proceedChoice = multiChoice.setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            Log.e("selected data", selectedSeats.toString());
                            // Joins the chosen seats in the order they were selected, for example
                            // [A1, B2] gives "A1&&B2&&". With nothing selected the string stays
                            // empty and the cancel request is still sent.
                            for (Object selectedName : selectedSeats) {

                                if (seatNamesToCancel.equals("")) {
                                    seatNamesToCancel =
                                            selectedName + "&&";
                                } else {
                                    seatNamesToCancel =
                                            seatNamesToCancel + selectedName + "&&";
                                }
                            }
                            action = "cancel_ticket";
                            new TicketTask().execute(new String[]{action});
                            //all entries from the list are put into one string with && as separators in between entries
                        }
                    });
                    //setting cancel button
                    proceedChoice.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        // Pressing the negative button only closes the dialog, because an
                        // AlertDialog dismisses itself on a button press.
                        public final void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    proceedChoice.create();
                    // Builder.show creates and shows the dialog from the shared builder.
                    multiChoice.show();
                } else {
                    // Partial cancellation is not allowed here, so confirming cancels every seat
                    // on the ticket.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Viewbustickets_Activity.this);
                    builder.setTitle(getString(R.string.confirm_cancellation));
                    builder.setMessage(R.string.msg_partial_cancellation);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int id) {
                            seatNamesToCancel="";
                            // Every seat in seatNameList is joined, for example "A1,B2" gives
                            // "A1&&B2&&". An empty seatNameList splits to one empty piece and
                            // gives "&&".
                            for (String s : seatNameList.split(",")) {
                                if (seatNamesToCancel.equals("")) {
                                    seatNamesToCancel = s + "&&";
                                } else {
                                    seatNamesToCancel = seatNamesToCancel + s + "&&";
                                }
                            }
                            action = "cancel_ticket";
                            new TicketTask().execute(new String[]{action});
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case R.id.policy_button:
                // Shows the policy text exactly as received; before a load it is empty.
                new AlertDialog.Builder(Viewbustickets_Activity.this)
                        .setMessage(cancellationPolicy)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                break;
        }
    }

    //method to return city name of the given id.
    private String getCityName(String thisId) {
        Log.d("name to be fetched", thisId);
        String thisNameIs = "", thisIdIs = thisId;

        DatabaseHelper sqliteDbHelper = DatabaseHelper.getInstance(this);
        try {
            SQLiteDatabase db = sqliteDbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT name FROM all_sources where _id=?", new String[]{String.valueOf(thisIdIs)});
            cursor.moveToFirst();// this is to move the pointer to first , since cursor will be created in negative position  of zeroth index
            // moveToFirst returns false on an empty cursor, which selects the "notfound" branch.
            if (cursor.moveToFirst()) {
                thisNameIs = cursor.getString(cursor.getColumnIndex("name"));
                cursor.close();
                db.close();
            } else {
                thisNameIs = "notfound";
                Log.e("error", "Destination name not found in the database!");
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error in fetching from database\n" + e.toString());
        }
        return thisNameIs;
    }

    /**
     * Raw AsyncTask whose first string parameter names the request. doInBackground returns
     * resultState, and onPostExecute reads the same field again to choose its branch.
     */
    final class TicketTask extends AsyncTask {
        ProgressDialog progMsg;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cast works because every caller passes a String[] as the varargs array itself.
            return TicketTask.this.performRequest((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            String str = (String) result;
            try {
                super.onPostExecute(str);
                // Closes the progress dialog opened in onPreExecute, before any branch runs.
                progMsg.dismiss();

                switch (resultState) {
                    // A failed fetch also lands here. With ticketJson null, or holding a cancel
                    // reply, the first getString throws and the outer catch shows the no-tickets
                    // toast.
                    case "get_ticket_data_executed":
                        // Layout visible stuff
                        ticketScrollView.setVisibility(View.VISIBLE);
                        cancelButtonLayout.setVisibility(View.VISIBLE);
                        busNameText.setText(ticketJson.getString("travels"));

                        String srcCityName = getCityName(ticketJson.getString("sourceCityId"));//get name from the database
                        String destCityName = getCityName(ticketJson.getString("destinationCityId"));//get name from the database
                        fromToText.setText(srcCityName + "     To     " + destCityName);
                        busTypeText.setText(ticketJson.getString("busType"));
                        pnrText.setText(ticketJson.getString("pnr"));

                        // pickupTime is a count of minutes from midnight. For example 1290 gives
                        // hours 21 and minutes 30, so "21:30", which the format below turns into
                        // "9:30 PM" in the default locale.
                        SimpleDateFormat dfIndian = new SimpleDateFormat("HH:mm");
                        SimpleDateFormat tfIndian = new SimpleDateFormat("h:mm a");
                        String subString = ticketJson.getString("pickupTime");
                        int timeInMinutes = Integer.parseInt(subString);//pickup time received in minutes
                        long hours = TimeUnit.MINUTES.toHours(timeInMinutes);//getting only hour part
                        long minutes = timeInMinutes - TimeUnit.HOURS.toMinutes(hours); //getting only minutes part
                        subString = String.format("%02d", hours) +
                                ":" + String.format("%02d", minutes);
                        Date date = dfIndian.parse(subString);
                        subString = tfIndian.format(date);

                        //formatting DOJ for display
                        Date doj = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(ticketJson.getString("doj"));
                        String dojFormatted = new SimpleDateFormat("E MMM dd yyyy").format(doj);

                        //formatting date of issue for display
                        Date dob = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(ticketJson.getString("dateOfIssue"));
                        String dobFormatted = new SimpleDateFormat("E MMM dd yyyy hh:mm a").format(dob);

                        dojText.setText(dojFormatted);
                        // The date of journey is shown with the 12-hour pickup time appended; the
                        // earlier setText is overwritten.
                        dojFormatted += " " + subString;
                        dojText.setText(dojFormatted);
                        dobText.setText(dobFormatted);

                        // Kept in its own try so a missing contact key only skips this block.
                        // Because the text is set once after concatenation, it stays unchanged in
                        // that case.
                        try {
                            locationText.setText(ticketJson.getString("pickupLocation") + " | "
                                    + ticketJson.getString("pickupLocationLandmark") + "\n"
                                    + ticketJson.getString("pickUpLocationAddress") + "\n"
                                    + ticketJson.getString("pickUpContactNo").replaceAll("-", ""));
                            // Dashes were stripped above so the whole contact number matches as
                            // one phone pattern and becomes a tel: link.
                            Linkify.addLinks(locationText, Patterns.PHONE, "tel:");
                        } catch (Exception e) {
                            Log.e("sev", "no ctno");
                        }

                        statusText.setText(ticketJson.getString("status"));
                        // Only the exact status "CANCELLED" disables cancelling; any other status
                        // enables it, which also re-enables the button after a reload.
                        if (ticketJson.getString("status").equals("CANCELLED")) {
                            cancelTicketButton.setEnabled(false);
                        } else {
                            cancelTicketButton.setEnabled(true);
                        }

                        // A missing key here throws and aborts before the seats, passengers and
                        // fare are filled.
                        partialCancellationAllowed = ticketJson.getString("partialCancellationAllowed");
                        cancellationPolicy = ticketJson.getString("cancellationPolicy");

                        float totalFare = 0f;
                        try {
                            //handling differences in json format of getticket method
                            if (ticketJson.get("inventoryItems") instanceof JSONObject) {
                                JSONObject inventoryItem = ticketJson.getJSONObject("inventoryItems");
                                seatNameList = inventoryItem.getString("seatName");
                                JSONObject passengers =
                                        inventoryItem.getJSONObject("passenger");
                                //processing the entered passengers into attributes
                                passengerNames = passengers.getString("name");
                                primaryList = passengers.getString("primary");
                                totalFare = totalFare + Float.parseFloat(inventoryItem.getString("fare"));
                            } else {
                                JSONArray inventoryItems = ticketJson.getJSONArray("inventoryItems");
                                // Builds the parallel lists in item order. For example items
                                // A1/false and B2/true give seatNameList "A1,B2" and primaryList
                                // "false , true".
                                for (int i = 0; i < inventoryItems.length(); i++) {
                                    JSONObject inventoryItem = inventoryItems.getJSONObject(i);
                                    if (i == 0) {
                                        seatNameList = inventoryItem.getString("seatName");
                                    } else {
                                        seatNameList = seatNameList + "," + inventoryItem.getString("seatName");
                                    }

                                    JSONObject passengers =
                                            inventoryItem.getJSONObject("passenger");

                                    if (i == 0) {
                                        passengerNames = passengers.getString("name");
                                        primaryList = passengers.getString("primary");

                                    }
                                    //processing the entered passengers into attributes
                                    else {
                                        passengerNames += " , " + passengers.getString("name");
                                        primaryList += " , " + passengers.getString("primary");
                                    }
                                    seatIndex = i;
                                    // Each fare is parsed as a float and summed; a non-numeric
                                    // fare throws into the catch below.
                                    totalFare += Float.parseFloat(
                                            inventoryItem.getString("fare"));
                                }
                            }
                        } catch (
                                Exception e) {
                            Log.e("json convertions error", e.toString());
                            e.printStackTrace();
                            JSONObject inventoryItem = ticketJson.getJSONObject("inventoryItems");
                            seatNameList = inventoryItem.getString("seatName");
                            totalFare = Float.parseFloat(inventoryItem.getString("fare"));
                            JSONObject passengers =
                                    inventoryItem.getJSONObject("passenger");
                            //processing the entered passengers into attributes
                            passengerNames = passengers.getString("name");
                            primaryList = passengers.getString("primary");
                            seatIndex = 1;
                        }

                        // Shows every passenger name followed by the seat list, for example "X ,
                        // Y(A1,B2)".
                        passengerInfoText.setText(passengerNames + "(" + seatNameList + ")");
                        // Prefixed with the rupee sign; String.valueOf on a float keeps one
                        // decimal, so 1250 shows as "1250.0".
                        totalFareText.setText("\u20B9 " + String.valueOf(totalFare));
                        break;
                    case "cancel_ticket_executed":
                        // status_msg is shown whether or not the cancel succeeded. A flag of 1
                        // reloads the ticket so its status and cancel button refresh. A reply
                        // without these keys throws into the outer catch.
                        int success = ticketJson.getInt("flag");
                        Toast.makeText(Viewbustickets_Activity.this, ticketJson.getString("status_msg"), Toast.LENGTH_SHORT).show();
                        if (success == 1) {
                            action = "get_ticket_data";
                            new TicketTask().execute(new String[]{action});
                        }
                        break;
                    default:
                        // Any other resultState shows a blank toast.
                        Toast.makeText(Viewbustickets_Activity.this, " ", Toast.LENGTH_SHORT).show();

                }


            } catch (Exception e) {
                Log.e("error", "error on transaction post execute\n" + e);
                e.printStackTrace();
                Toast.makeText(Viewbustickets_Activity.this, R.string.msg_no_tickets, Toast.LENGTH_SHORT).show();
            }
        }



        protected final void onProgressUpdate(Object[] p) {
            super.onProgressUpdate((Integer[]) p);
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is up for the whole request
         * and closes in onPostExecute.
         */
        protected final void onPreExecute() {
            super.onPreExecute();
            //showing a progress dialog
            progMsg = ProgressDialog.show(Viewbustickets_Activity.this, getString(R.string.fetching_data), getString(R.string.async_please_wait));
        }

        /**
         * Runs on the background thread and only writes ticketJson and resultState; all view
         * updates happen later in onPostExecute.
         */
        private String performRequest(String... params) {
            String str = "";
            switch (params[0]) {
                case "get_ticket_data":
                    try {
                        // Consumer key and secret for signpost's DefaultOAuthConsumer. sign adds
                        // the Authorization header, so it must run before connect.
                        String key1 = prefs.getString("key1", "");
                        String key2 = prefs.getString("key2", "");
                        OAuthConsumer ah = new DefaultOAuthConsumer(key1, key2);
                        HttpURLConnection conn1 = (HttpURLConnection) new URL(
                                getString(R.string.bus_url) + "ticket?tin="
                                        + selectedNumber).openConnection();
                        ah.sign(conn1);
                        conn1.connect();
                        System.out.println("Response: " + conn1.getResponseCode());
                        BufferedReader br = new BufferedReader(new InputStreamReader(
                                conn1.getInputStream()));
                        // Keeps only the last line read, so the reply is expected as JSON on a
                        // single final line.
                        while (true) {
                            String inputLine = br.readLine();
                            if (inputLine == null) {
                                break;
                            }
                            str = inputLine;
                        }
                        br.close();
                        // Unparseable text throws into the catch, which still sets the executed
                        // state so onPostExecute takes the load branch.
                        ticketJson = new JSONObject(str);
                        Log.e("ticket info is", ticketJson.toString());
                        resultState = "get_ticket_data_executed";

                    } catch (Exception ex) {
                        Log.e("Exception", "occured in get_ticket_data " + ex.toString());
                        resultState = "get_ticket_data_executed";
                    }
                    break;

                case "cancel_ticket":
                    try {
                        // Request body: ticket number, "&&"-joined seat names, login id and
                        // transaction id.
                        JSONObject finalOut = new JSONObject();
                        finalOut.put("tin", selectedNumber);
                        finalOut.put("seatnames", seatNamesToCancel);
                        finalOut.put("loginid", loginId);
                        finalOut.put("txn_id",txnId);
                        ApiClient aCl = ApiClient.getInstance(Viewbustickets_Activity.this);
                        // The cancel reply replaces ticketJson, and onPostExecute reads its flag
                        // and status_msg.
                        ticketJson = aCl.requestJson(
                                "Txn/CancelBusticket", finalOut.toString());
                        resultState = "cancel_ticket_executed";

                    } catch (Exception e) {
                        Log.e("Exception", " occured in availabletrips_main " + e.toString());
                        // On failure ticketJson keeps its previous value, and onPostExecute still
                        // reads flag from it.
                        resultState = "cancel_ticket_executed";
                    }
                    break;

            }
            // An unknown action leaves resultState at its previous value.
            return resultState;
        }
    }
}
