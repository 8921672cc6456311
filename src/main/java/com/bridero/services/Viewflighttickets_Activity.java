/*
 * Shows one booked flight itinerary with its passengers, and lets the user mail, text or cancel
 * the ticket. onCreate binds the views, hides every optional segment card and layoff label, reads
 * the route, travel date, operator and transaction number from the launching intent, and starts a
 * TicketTask with "get_ticket_data" when the network is up. Each TicketTask makes one API call off
 * the main thread through runRequest, which stores the parsed reply in the shared response field
 * and a status string in resultAction. onPostExecute then switches on resultAction to fill the
 * screen or show a toast. Mail, SMS and cancel requests read firstFlight and bookingData, which
 * are set only after a ticket-data reply has been rendered.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener itself, so all three action buttons share one onClick that
 * dispatches on the view id.
 */
public class Viewflighttickets_Activity extends AppCompatActivity implements View.OnClickListener
{
    private Button sendMailButton, sendSmsButton, cancelTicketsButton;
    private SharedPreferences preferences;
    /**
     * Outbound display fields: s1, s2 and s3 fill the first three segment cards, which take array
     * indices 0 to 2 of the booking's segment list.
     */
    private TextView pnrText,cnfText,classText, s1DepTimeText, s1ArrTimeText, s1DepCodeText, s1ArrCodeText, s1RunTimeText, layoff1Text,layoff2Text,s2RunTimeText,s3RunTimeText,s3DepTimeText,s3ArrTimeText,s3DepCodeText,s3ArrCodeText, s2ArrTimeText,s2ArrCodeText,s2DepTimeText,s2DepCodeText;
    /**
     * Return display fields: the ret* views fill cards four to six, which take segment indices 3
     * to 5.
     */
    private TextView retS1DepTimeText, retS1ArrTimeText, retS1DepCodeText, retS1ArrCodeText, retS1RunTimeText,returnText, retS3RunTimeText,retS3DepTimeText,retS3ArrTimeText,retS3DepCodeText,retS3ArrCodeText, retS2ArrTimeText,retS2ArrCodeText,retS2DepTimeText,retS2DepCodeText;
    private TextView retLayoff1Text,retLayoff2Text,retS2RunTimeText;
    /**
     * transactionId comes from the "selected_number" extra and is sent as "transid". resultAction
     * is written by runRequest on the background thread and read by onPostExecute after it
     * finishes.
     */
    private String transactionId="", action="", resultAction;
    private Bundle extras;
    /**
     * The return segments reuse these six dates. Parsing segment four overwrites the s1 pair, so
     * later layover sums always use the most recently parsed segment.
     */
    private Date s1DepDate, s2DepDate, s3DepDate, s1ArrDate, s2ArrDate, s3ArrDate;
    /**
     * response is overwritten by every TicketTask. firstFlight is the first segment of the last
     * rendered booking, and bookingData is that booking's requestedPNR object.
     */
    private JSONObject response, firstFlight, bookingData;
    private LinearLayout segment1Layout;
    private CardView segment2Card, segment3Card, segment4Card,segment5Card,segment6Card;
    String pendingMessage="";
    private final String emptyValue = "";
    private String pnrNumber = "";
    private String blankText="";
    private String placeholderText="";
    private String operator = "";
    private int seatCount = 0;
    private int pendingCount = 0;
    
    /**
     * The 24-hour clock pattern renders a departure at half past two in the afternoon as "14:30".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat localTimeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Parses segment timestamps that have no zone part, so they are read in the device's default
     * time zone.
     */
    private final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged here, and the activity stays open with whatever
        // views were already bound.
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The theme and accent style are applied before super.onCreate and setContentView, so
            // the inflated layout picks them up.
            setTheme(new ThemeHelper(this).getThemeStyle());
            this.getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.view_flighttickets_layout);

            Toolbar toolbar = findViewById(R.id.flighttickets_toolbar);

            setSupportActionBar(toolbar);

            // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns
            // it here and the up arrow can be enabled.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setTitle(null);

            NetworkChecker networkChecker = new NetworkChecker(this);


            cancelTicketsButton = findViewById(R.id.canceltickets_button);
            cancelTicketsButton.setOnClickListener(this);

            sendMailButton = findViewById(R.id.sendmail_button);
            sendMailButton.setOnClickListener(this);

            sendSmsButton = findViewById(R.id.sendsms_button);
            sendSmsButton.setOnClickListener(this);

            pnrText = findViewById(R.id.pnr_text);
            cnfText = findViewById(R.id.cnf_text);
            classText = findViewById(R.id.class_text);

            segment1Layout = findViewById(R.id.segment1_layout);
            segment2Card = findViewById(R.id.segment2_layout);
            segment3Card = findViewById(R.id.segment3_layout);
        
            // Cards two to six, both layoff labels and the return label all start hidden.
            // onPostExecute reveals only the ones the booking reply actually fills.
            segment2Card.setVisibility(View.GONE);
            segment3Card.setVisibility(View.GONE);
            s1DepTimeText = findViewById(R.id.s1_deptime_text);
            s1DepCodeText = findViewById(R.id.s1_depcode_text);
            s2DepTimeText = findViewById(R.id.s2_deptime_text);
            s2DepCodeText = findViewById(R.id.s2_depcode_text);
            s3DepTimeText = findViewById(R.id.s3_deptime_text);
            s3DepCodeText = findViewById(R.id.s3_depcode_text);
            s1ArrTimeText = findViewById(R.id.s1_arrtime_text);
            s1ArrCodeText = findViewById(R.id.s1_arrcode_text);
            s2ArrTimeText = findViewById(R.id.s2_arrtime_text);
            s2ArrCodeText = findViewById(R.id.s2_arrcode_text);
            s3ArrTimeText = findViewById(R.id.s3_arrtime_text);
            s3ArrCodeText = findViewById(R.id.s3_arrcode_text);
            s1RunTimeText = findViewById(R.id.s1_runtime_text);
            s2RunTimeText = findViewById(R.id.s2_runtime_text);
            s3RunTimeText = findViewById(R.id.s3_runtime_text);
            layoff1Text = findViewById(R.id.layoff1_textview);
            layoff2Text = findViewById(R.id.layoff2_textview);
            layoff1Text.setVisibility(View.GONE);
            layoff2Text.setVisibility(View.GONE);
            returnText =  findViewById(R.id.return_textview);
            returnText.setVisibility(View.GONE);
            segment4Card = findViewById(R.id.segment4_layout);
            segment5Card = findViewById(R.id.segment5_layout);
            segment6Card = findViewById(R.id.segment6_layout);
            segment4Card.setVisibility(View.GONE);
            segment5Card.setVisibility(View.GONE);
            segment6Card.setVisibility(View.GONE);

            retS1DepTimeText = findViewById(R.id.ret_s1_deptime_text);
            retS1DepCodeText = findViewById(R.id.ret_s1_depcode_text);
            retS2DepTimeText = findViewById(R.id.ret_s2_deptime_text);
            retS2DepCodeText = findViewById(R.id.ret_s2_depcode_text);
            retS3DepTimeText = findViewById(R.id.ret_s3_deptime_text);
            retS3DepCodeText = findViewById(R.id.ret_s3_depcode_text);
            retS1ArrTimeText = findViewById(R.id.ret_s1_arrtime_text);
            retS1ArrCodeText = findViewById(R.id.ret_s1_arrcode_text);
            retS2ArrTimeText = findViewById(R.id.ret_s2_arrtime_text);
            retS2ArrCodeText = findViewById(R.id.ret_s2_arrcode_text);
            retS3ArrTimeText = findViewById(R.id.ret_s3_arrtime_text);
            retS3ArrCodeText = findViewById(R.id.ret_s3_arrcode_text);
            retS1RunTimeText = findViewById(R.id.ret_s1_runtime_text);
            retS2RunTimeText = findViewById(R.id.ret_s2_runtime_text);
            retS3RunTimeText = findViewById(R.id.ret_s3_runtime_text);
            retLayoff1Text = findViewById(R.id.ret_layoff1_textview);
            retLayoff2Text = findViewById(R.id.ret_layoff2_textview);
            retLayoff1Text.setVisibility(View.GONE);
            retLayoff2Text.setVisibility(View.GONE);

            TextView routeText = findViewById(R.id.route_text);
            TextView operatorNameText = findViewById(R.id.operatorname_text);

            extras = getIntent().getExtras();

            try
            {
                // The header texts and operator are set only when the intent carries
                // "bundle_type". If it does not, operator keeps its empty default, and runRequest
                // then sends type INT.
                if (extras != null && extras.containsKey("bundle_type")) {
                    routeText.setText(extras.getString("selected_location"));
                    operatorNameText.setText(extras.getString("selected_traveldate"));
                    operator = extras.getString("selected_operator");
                    Log.e("data received ",extras.getString("selected_number"));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // With no connection, nothing is requested and the screen keeps its hidden cards. Only
            // a toast explains why.
            if(networkChecker.isConnected())
            {
                transactionId = extras.getString("selected_number");
                action = "get_ticket_data";
                new TicketTask().execute(action);
            }
            else
                Toast.makeText(this,getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Log.e("fatal", "error on seatselection activity" + ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns result code 25 with seat_count 0 to the caller. The catch repeats
        // setResult and finish, so the activity closes even if putExtra fails.
        Intent intent = new Intent();
        try {
            intent.putExtra("seat_count", 0);
            setResult(25, intent);
            finish();
        } catch (Exception e) {
            Log.e("error", "on sseat selection done");
            e.printStackTrace();
            setResult(25, intent);
            finish();
        }
    }

    @Override
    public void onClick(View view)
    {
        // Each button starts a fresh TicketTask, because an AsyncTask instance can be executed
        // only once.
        switch (view.getId())
        {
            case R.id.sendmail_button:
                action = "mail_ticket";
                new TicketTask().execute(action);
                break;

            case R.id.sendsms_button:
                action = "sms_ticket";
                new TicketTask().execute(action);
                break;

            case R.id.canceltickets_button:
                try {
                    // Cancellation needs confirmation. Only the positive button starts the
                    // "cancel_ticket" task, and the negative button just dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle("Confirm Cancellation")
                            .setMessage("This will cancel all your booked tickets. Proceed ?")
                            .setPositiveButton(R.string.update_yes_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // proceed with cancel request here
                                    action = "cancel_ticket";
                                    new TicketTask().execute(action);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("crash ","in cancel button ");
                }
                break;
        }
    }

    /**
     * Raw AsyncTask that takes one action string and returns the resultAction string. onPreExecute
     * shows a progress dialog on the main thread, doInBackground runs runRequest, and
     * onPostExecute dismisses the dialog and renders the outcome.
     */
    final class TicketTask extends AsyncTask {
        ProgressDialog progressDialog;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // objects[0] is the action string passed to execute by onCreate, onClick or the cancel
            // dialog.
            return runRequest((String) objects[0]);
        }

        @Override
        protected final void onPostExecute(Object o) {

            // result holds the same value runRequest stored in resultAction, but the switch below
            // reads the field directly.
            String result = (String) o;
            try {
                super.onPostExecute((String) result);
                progressDialog.dismiss();

                // Failure strings such as "mail_ticket_failed" and "cancel_ticket_failed" match no
                // case, so they fall to the default toast.
                switch (resultAction) {
                        case "get_ticket_data_executed":
                            try {
                                // Expects the reply to hold requestedPNR with an
                                // origindestinationoptions array. If response is null or either
                                // key is missing, the call throws, and the catch below logs the
                                // error and returns with nothing rendered.
                                bookingData = response.getJSONObject("requestedPNR");

                                JSONArray bookingSegments = bookingData.getJSONArray("origindestinationoptions");


                                Log.i("total segments ",String.valueOf(bookingSegments.length()));
                               // An empty segment array makes getJSONObject(0) throw, which goes
                               // to the same catch. firstFlight then keeps its earlier value,
                               // which may be null.
                               firstFlight = bookingSegments.getJSONObject(0);

                                // i runs from 1 to the array length, and each value selects one
                                // fixed card reading index i-1. With four segments, cards one to
                                // three and four are filled. Any segment past the sixth matches no
                                // branch and is not shown.
                                for(int i=1; i <= bookingSegments.length(); i++)
                                {

                                    // The first segment also fills the header PNR, confirmation id
                                    // and cabin. It seeds pnrNumber so the next segment can be
                                    // compared with it.
                                    if(i==1)
                                    {
                                        JSONObject segment1 = bookingSegments.getJSONObject(0);
                                        s1DepDate = isoFormat.parse(firstFlight.getString("depttime"));
                                        s1ArrDate = isoFormat.parse(segment1.getString("arrivaltime"));
                                        s1DepTimeText.setText(firstFlight.getString("origin") + " " + timeFormat.format(s1DepDate));
                                        // The date line shows an abbreviated weekday, a comma, the
                                        // full month name and the day.
                                        s1DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s1DepDate));
                                        pnrNumber = segment1.getString("pnrnumber");
                                        s1ArrTimeText.setText(segment1.getString("destin") + " " + timeFormat.format(s1ArrDate));
                                        s1ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s1ArrDate));
                                        // The run time is arrival minus departure in milliseconds.
                                        // Both are parsed in the same zone, so it is the
                                        // difference between the two clock readings as written.
                                        s1RunTimeText.setText(formatDuration(s1ArrDate.getTime() - s1DepDate.getTime()));
                                        ((TextView) findViewById(R.id.flightno_text)).setText(firstFlight.getString("airline") + " " + firstFlight.getString("flightno"));

                                        pnrText.setText(firstFlight.getString("pnrnumber"));
                                        cnfText.setText(firstFlight.getString("confirmationid"));
                                        classText.setText(firstFlight.getString("cabin"));
                                    }
                                    else if(i==2)
                                    {
                                        // handle segment 2

                                        JSONObject segment2 = bookingSegments.getJSONObject(1);
                                        s2DepDate = isoFormat.parse(segment2.getString("depttime"));
                                        s2ArrDate = isoFormat.parse(segment2.getString("arrivaltime"));
                                        s2DepTimeText.setText(segment2.getString("origin") + " " + timeFormat.format(s2DepDate));
                                        s2DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s2DepDate));
                                        s2ArrTimeText.setText(segment2.getString("destin") + " " + timeFormat.format(s2ArrDate));
                                        s2ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s2ArrDate));
                                        s2RunTimeText.setText(formatDuration(s2ArrDate.getTime() - s2DepDate.getTime()));
                                        ((TextView) findViewById(R.id.flightno2_text)).setText(segment2.getString("airline") + " " + segment2.getString("flightno"));
                                        
                                        // Same PNR as the previous segment: the label shows the
                                        // wait between segment one arriving and segment two
                                        // departing. For example, an arrival at 10:30 and a
                                        // departure at 12:15 gives 6,300,000 ms and "(1 Hr 45
                                        // Mins)". A different PNR shows "Return Travel" instead.
                                        if(pnrNumber.equals(segment2.getString("pnrnumber"))){
                                        layoff1Text.setText("Layoff at " + segment2.getString("origin") + " (" + formatDuration(s2DepDate.getTime() - s1ArrDate.getTime()) + ")");
                                        }
                                        else {
                                        layoff1Text.setText("Return Travel");    
                                        }
                                        // pnrNumber moves to this segment, so segment three is
                                        // compared against segment two rather than segment one.
                                        pnrNumber = segment2.getString("pnrnumber");
                                        layoff1Text.setVisibility(View.VISIBLE);
                                        segment2Card.setVisibility(View.VISIBLE);

                                    }
                                    else if(i==3)
                                    {
                                        // handle segment 3


                                        JSONObject segment3 = bookingSegments.getJSONObject(2);
                                        s3DepDate = isoFormat.parse(segment3.getString("depttime"));
                                        s3ArrDate = isoFormat.parse(segment3.getString("arrivaltime"));
                                        s3DepTimeText.setText(segment3.getString("origin") + " " + timeFormat.format(s3DepDate));
                                        s3DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s3DepDate));
                                        s3ArrTimeText.setText(segment3.getString("destin") + " " + timeFormat.format(s3ArrDate));
                                        s3ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s3ArrDate));
                                        s3RunTimeText.setText(formatDuration(s3ArrDate.getTime() - s3DepDate.getTime()));
                                        ((TextView) findViewById(R.id.flightno3_text)).setText(segment3.getString("airline") + " " + segment3.getString("flightno"));
                                        if(pnrNumber.equals(segment3.getString("pnrnumber"))){
                                        layoff2Text.setText("Layoff at " + segment3.getString("origin") + " (" + formatDuration(s3DepDate.getTime() - s2ArrDate.getTime()) + ")");
                                        }
                                        else {
                                        layoff2Text.setText("Return Travel");    
                                        }
                                        pnrNumber = segment3.getString("pnrnumber");
                                        // Card two and layoff one are made visible again alongside
                                        // card three, even though branch i==2 already did this.
                                        layoff1Text.setVisibility(View.VISIBLE);
                                        segment2Card.setVisibility(View.VISIBLE);
                                        layoff2Text.setVisibility(View.VISIBLE);
                                        segment3Card.setVisibility(View.VISIBLE);

                                    }
                                    else if(i==4)
                                    {
                                        // handle segment 4

                                        JSONObject retSeg1 = bookingSegments.getJSONObject(3);
                                        // The return leg writes into the s1 date pair, so any
                                        // later gap calculation uses segment four's arrival rather
                                        // than segment one's.
                                        s1DepDate = isoFormat.parse(retSeg1.getString("depttime"));
                                        s1ArrDate = isoFormat.parse(retSeg1.getString("arrivaltime"));
                                        retS1DepTimeText.setText(retSeg1.getString("origin") + " " + timeFormat.format(s1DepDate));
                                        retS1DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s1DepDate));
                                        retS1ArrTimeText.setText(retSeg1.getString("destin") + " " + timeFormat.format(s1ArrDate));
                                        retS1ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s1ArrDate));
                                        retS1RunTimeText.setText(formatDuration(s1ArrDate.getTime() - s1DepDate.getTime()));
                                        ((TextView) findViewById(R.id.ret_flightno_text)).setText(retSeg1.getString("airline") + " " + retSeg1.getString("flightno"));
                                        // returnText gets one of two texts depending on whether
                                        // this segment's PNR matches pnrNumber, which segment
                                        // three set last. pnrNumber then moves to segment four.
                                        if(pnrNumber.equals(retSeg1.getString("pnrnumber"))){
                                        returnText.setText("sdsda");
                                        }
                                        else {
                                        returnText.setText("Return Travel");    
                                        }
                                        pnrNumber = retSeg1.getString("pnrnumber");
                                        returnText.setVisibility(View.VISIBLE);
                                        segment4Card.setVisibility(View.VISIBLE);

                                    }
                                    else if(i==5)
                                    {
                                        //  handle segment 5

                                        JSONObject retSeg2 = bookingSegments.getJSONObject(4);
                                        s2DepDate = isoFormat.parse(retSeg2.getString("depttime"));
                                        s2ArrDate = isoFormat.parse(retSeg2.getString("arrivaltime"));
                                        retS2DepTimeText.setText(retSeg2.getString("origin") + " " + timeFormat.format(s2DepDate));
                                        retS2DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s2DepDate));
                                        retS2ArrTimeText.setText(retSeg2.getString("destin") + " " + timeFormat.format(s2ArrDate));
                                        retS2ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s2ArrDate));
                                        retS2RunTimeText.setText(formatDuration(s2ArrDate.getTime() - s2DepDate.getTime()));
                                        ((TextView) findViewById(R.id.ret_flightno2_text)).setText(retSeg2.getString("airline") + " " + retSeg2.getString("flightno"));
                                        if(pnrNumber.equals(retSeg2.getString("pnrnumber"))){
                                        // The gap is segment five's departure minus s1ArrDate,
                                        // which branch i==4 set to segment four's arrival.
                                        retLayoff1Text.setText("Layoff at " + retSeg2.getString("origin") + " (" + formatDuration(s2DepDate.getTime() - s1ArrDate.getTime()) + ")");
                                        }
                                        else {
                                        retLayoff1Text.setText("Return Travel");    
                                        }
                                        // pnrNumber is not updated after this branch, and segment
                                        // six's branch shows its layoff text without any PNR
                                        // comparison.
                                        retLayoff1Text.setVisibility(View.VISIBLE);
                                        segment5Card.setVisibility(View.VISIBLE);

                                    }
                                    else if(i==6)
                                    {
                                        //  handle segment 6

                                        JSONObject retSeg3 = bookingSegments.getJSONObject(5);
                                        s3DepDate = isoFormat.parse(retSeg3.getString("depttime"));
                                        s3ArrDate = isoFormat.parse(retSeg3.getString("arrivaltime"));
                                        retS3DepTimeText.setText(retSeg3.getString("origin") + " " + timeFormat.format(s3DepDate));
                                        retS3DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s3DepDate));
                                        retS3ArrTimeText.setText(retSeg3.getString("destin") + " " + timeFormat.format(s3ArrDate));
                                        retS3ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(s3ArrDate));
                                        retS3RunTimeText.setText(formatDuration(s3ArrDate.getTime() - s3DepDate.getTime()));
                                        ((TextView) findViewById(R.id.ret_flightno3_text)).setText(retSeg3.getString("airline") + " " + retSeg3.getString("flightno"));
                                        // The gap is segment six's departure minus s2ArrDate,
                                        // which is segment five's arrival after branch i==5.
                                        retLayoff2Text.setText("Layoff at " + retSeg3.getString("origin") + " (" + formatDuration(s3DepDate.getTime() - s2ArrDate.getTime()) + ")");
                                        retLayoff1Text.setVisibility(View.VISIBLE);
                                        segment5Card.setVisibility(View.VISIBLE);
                                        retLayoff2Text.setVisibility(View.VISIBLE);
                                        segment6Card.setVisibility(View.VISIBLE);

                                    }
                                }

                                // passenger counts are read but not shown
                                bookingData.getInt("AdultPax");
                                // Each getInt throws if its key is absent. That sends control to
                                // the catch below before any passenger row is added.
                                bookingData.getInt("ChildPax");
                                bookingData.getInt("InfantPax");

                                // Passenger rows are added to R.id.xx_layout and are not removed
                                // first, so each rendered reply appends to whatever rows already
                                // exist.
                                JSONArray passengers = bookingData.getJSONArray("personName");
                                LinearLayout passengerLayout = findViewById(R.id.xx_layout);
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                Log.i("Total cnt", String.valueOf(passengers.length()));
                                // The arrays keep references to the created label and name views,
                                // one slot per passenger.
                                TextView[] nameViews = new TextView[passengers.length()];
                                TextView[] labelViews = new TextView[passengers.length()];

                                // one row per passenger: a label and the full name
                                for (int index = 0; index < passengers.length(); index++)
                                {
                                    JSONObject passenger = passengers.getJSONObject(index);
                                    // Each row is a vertical pair: a small 1-based label such as "
                                    // Passenger 2", then the name built from nameReference,
                                    // givenName and surName joined by spaces. Padding values are
                                    // in pixels.
                                    LinearLayout passengerRow = new LinearLayout(Viewflighttickets_Activity.this);
                                    passengerRow.setOrientation(LinearLayout.VERTICAL);
                                    labelViews[index] = new TextView(Viewflighttickets_Activity.this);
                                    labelViews[index].setTextSize(11.0f);
                                    labelViews[index].setPadding(5, 5, 5, 5);
                                    nameViews[index] = new TextView(Viewflighttickets_Activity.this);
                                    nameViews[index].setPadding(15, 0, 0, 0);
                                    TextViewCompat.setTextAppearance(nameViews[index], android.R.style.TextAppearance_Medium);
                                    labelViews[index].setText(" Passenger " + (index + 1));
                                    passengerRow.addView(labelViews[index]);
                                    nameViews[index].setText(passenger.getString("nameReference") + " " + passenger.getString("givenName") + " " + passenger.getString("surName"));
                                    passengerRow.addView(nameViews[index]);
                                    passengerLayout.addView(passengerRow);
                                }
                            }
                            catch (Exception e)
                            {
                                // Returning here skips the break, and because the exception is
                                // handled, the outer catch never runs. A failed ticket-data render
                                // is therefore only logged, with no toast.
                                Log.e("crash","on bundle");
                                e.printStackTrace();
                                return;
                            }

                        break;

                    case "cancel_ticket_executed":
                        Log.i("cancel call is ",response.toString());
                        // Shows the server's status_msg. If that key is missing, getString throws,
                        // and the outer catch shows the msg_no_tickets toast.
                        Toast.makeText(Viewflighttickets_Activity.this,response.getString("status_msg"),Toast.LENGTH_SHORT).show();
                        break;

                    case "mail_ticket_executed":
                        // Both mail and SMS success arrive here, since runRequest reports
                        // "mail_ticket_executed" for each. The reply is only logged and no toast
                        // is shown.
                        Log.i("mail confo is is ",response.toString());

                        break;

                    default:

                        Toast.makeText(Viewflighttickets_Activity.this, R.string.status, Toast.LENGTH_SHORT).show();
                        break;
                }

            } catch (Exception e) {
                // Catches anything thrown outside the ticket-data render, including a missing
                // status_msg, and shows the msg_no_tickets toast.
                Log.e("error", "error on transaction post execute\n" + e);
                e.printStackTrace();
                Toast.makeText(Viewflighttickets_Activity.this,R.string.msg_no_tickets,Toast.LENGTH_SHORT).show();

            }
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[]) values);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the main thread before doInBackground starts. Every
            // onPostExecute path reaches dismiss first, except when super.onPostExecute throws.
            progressDialog = ProgressDialog.show(Viewflighttickets_Activity.this, getString(R.string.fetching_data), getString(R.string.async_please_wait));
        }

        /**
         * Maps the action string to a code from 0 to 3, then builds and sends the matching
         * request. An unknown string leaves -1, so no request is made and the current resultAction
         * is returned unchanged.
         */
        private String runRequest(String... strArr) {

            int action = -1;

            switch (strArr[0]) {
                case "get_ticket_data":
                    action = 0;
                    break;

                case "mail_ticket":
                    action = 1;
                    break;

                case "sms_ticket":
                    action = 2;
                    break;

                case "cancel_ticket":
                    action = 3;
                    break;

            }

            switch (action) {
                case 0:
                    try {
                        // build the booking status request
                        JSONObject content = new JSONObject();
                        content.put("transid", transactionId);

                        JSONObject data = new JSONObject();

                        // An operator equal to "Domestic", ignoring case, sends type DOM. Any
                        // other value sends INT. The request name is the same either way.
                        if(operator.equalsIgnoreCase("Domestic")) {
                            data.put("name", "DOMFlightBookingStatus");
                            data.put("type", "DOM");
                        }
                        else
                        {
                            data.put("type", "INT");
                            data.put("name", "DOMFlightBookingStatus");
                        }
                        data.put("content", content);

                         data.put("demo",false);

                         Log.i("sent data ",data.toString());

                        // send the call over to Txn/FlightApi
                        ApiClient apiClient = ApiClient.getInstance(Viewflighttickets_Activity.this);
                        // Runs inside doInBackground, off the main thread. The reply is kept in
                        // the shared response field for onPostExecute.
                        response = apiClient.requestJson("Txn/FlightApi",data.toString());

                        // getInt throws if the reply has no "code". Here that still ends in
                        // "get_ticket_data_executed", because both paths set the same value.
                        Log.d("wcall res code",String.valueOf(response.getInt("code")));
                        Log.d("data",response.toString());
                        Log.d("wcall respi is", "");
                        resultAction = "get_ticket_data_executed";
                    } catch (Exception ex) {
                        // Failure reports the same status as success, so onPostExecute always
                        // attempts rendering. A null or stale response is then handled by the
                        // rendering catch.
                        resultAction = "get_ticket_data_executed";
                        ex.printStackTrace();
                    }
                    break;
                case 1:
                    try {

                        JSONObject mailData = new JSONObject();
                        // firstFlight is set only after a ticket-data reply is rendered. Before
                        // that it is null, this call throws, and the result becomes
                        // "mail_ticket_failed".
                        mailData.put("data",firstFlight.toString());

                        JSONObject postdata = new JSONObject();
                        // add the ticket data to post data
                        postdata.put("data", firstFlight.toString());

                        // add loginid to post data
                        postdata.put("loginid", preferences.getString("loginid", ""));

                        // create api client using static method getInstance
                        ApiClient apiClient = ApiClient.getInstance(Viewflighttickets_Activity.this);

                        // send the call over to Data/SendTicket
                        response = apiClient.requestJson("Data/SendTicket", postdata.toString());

                        // A reply without "code" makes getInt throw, so an answered mail request
                        // is still reported as "mail_ticket_failed".
                        Log.d("wcall res code",String.valueOf(response.getInt("code")));
                        Log.d("data",response.toString());


                        Log.d("wcall respi is", "");
                        resultAction = "mail_ticket_executed";
                    } catch (Exception ex) {
                        // On failure the result is "mail_ticket_failed", so onPostExecute shows
                        // the generic status toast.
                        resultAction = "mail_ticket_failed";
                        ex.printStackTrace();
                    }
                    break;

                case 2:
                    try {

                        JSONObject mailData = new JSONObject();
                        // Uses the same payload shape as mail, with the first segment's JSON text
                        // under "data" and the stored loginid. It posts to the SMS endpoint
                        // instead.
                        mailData.put("data",firstFlight.toString());

                        JSONObject postdata = new JSONObject();
                        // add the ticket data to post data
                        postdata.put("data", firstFlight.toString());

                        // add your loginid to post data
                        postdata.put("loginid", preferences.getString("loginid", ""));

                        // create api client using static method getInstance
                        ApiClient apiClient = ApiClient.getInstance(Viewflighttickets_Activity.this);

                        // send the call over to Data/SendTicketSms
                        response = apiClient.requestJson("Data/SendTicketSms", postdata.toString());

                        Log.d("wcall res code",String.valueOf(response.getInt("code")));
                        Log.d("data",response.toString());


                        Log.d("wcall respi is", "");
                        // SMS success reports "mail_ticket_executed", so onPostExecute treats it
                        // exactly like a sent mail.
                        resultAction = "mail_ticket_executed";
                    } catch (Exception ex) {
                        resultAction = "mail_ticket_failed";
                        ex.printStackTrace();
                    }
                    break;

                case 3:
                    try {

                        // build the cancellation content

                        JSONObject content = new JSONObject();
                        // Cancellation content combines the transaction id, the first segment's
                        // eticketdto array and the booking's status. A null firstFlight or
                        // bookingData throws here and yields "cancel_ticket_failed".
                        content.put("transid",transactionId);
                        content.put("eticketdto", firstFlight.getJSONArray("eticketdto"));
                        content.put("status", bookingData.getString("status"));

                        // create your post data here
                        JSONObject postData = new JSONObject();

                        // put your loginid here
                        postData.put("loginid", preferences.getString("loginid", ""));

                        // transaction id passed in with the intent
                        postData.put("txn_id", extras.getString("selected_txnid"));

                        // The outer payload carries loginid, txn_id from the "selected_txnid"
                        // extra, the request name and the content object.
                        postData.put("name", "DOMFlightCancellation");
                        postData.put("content", content);

                        // create api client using static method getInstance

                        ApiClient apiClient = ApiClient.getInstance(Viewflighttickets_Activity.this);

                        // send the call over to Txn/CancelFlightticket

                        response = apiClient.requestJson("Txn/CancelFlightticket", postData.toString());

                        // optInt returns 0 when "code" is missing, so unlike the other branches, a
                        // reply without a code still counts as an executed cancel.
                        Log.d("wcall res code",String.valueOf(response.optInt("code")));
                        Log.d("data",response.toString());


                        Log.d("wcall respi is", "");
                        resultAction = "cancel_ticket_executed";
                    } catch (Exception ex) {
                        Log.e("Exception"," occured in availabletrips_main "+ex.toString());
                        // A failed cancel reports "cancel_ticket_failed", so onPostExecute shows
                        // the generic status toast.
                        resultAction = "cancel_ticket_failed";
                    }
                    break;

            }
            // The same string is both returned and left in resultAction, and onPostExecute
            // switches on the field.
            return resultAction;
        }

    }
      
    /**
     * Splits milliseconds into whole hours and leftover minutes, and drops seconds. 6,300,000 ms
     * is 105 minutes: 1 hour, then 105 − 60 = 45, giving "1 Hr 45 Mins". 9,000,000 ms gives "2 Hrs
     * 30 Mins".
     */
    private static String formatDuration(long duration) {
        int hours = (int) TimeUnit.MILLISECONDS.toHours(duration);
        // Minutes are total minutes minus whole hours converted back to minutes. Both conversions
        // truncate toward zero, so a negative gap of −90 minutes yields −1 and −30.
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(duration)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)));
        
        // Only exactly one hour uses the singular "Hr". Zero hours gives "0 Hrs", and "%02d" pads
        // minutes, so 5 minutes shows as "0 Hrs 05 Mins".
        if (hours == 1) {
            return String.format("%01d",hours) + " Hr " + String.format("%02d", minutes) + " Mins";
        } else {
            return String.format("%01d",hours) + " Hrs " + String.format("%02d", minutes) + " Mins";
        }
    }
    
}
