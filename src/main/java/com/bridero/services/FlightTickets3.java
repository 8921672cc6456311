/*
 * Shows a booking summary for a chosen flight. It reads the selected itinerary as JSON strings
 * from the launching Intent and lays out up to three onward segments, plus up to three return
 * segments for round trips, with times, durations and layovers. It then computes the per-passenger
 * and total fares, reading domestic and international payloads in different JSON shapes chosen by
 * the travel_type extra. onCreate fills the shared fields onwardJson, fareJson and totalAmount,
 * which onClick reads later for the airline-contact and fare-rule dialogs and for the hand-off to
 * FlightTickets4, so those features depend on onCreate having parsed the extras. formatDuration
 * turns millisecond gaps into hour and minute text for flight and layover times.
 */
package com.bridero.services;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Activity that also acts as the click listener for its own buttons; parsed data is kept in fields
 * between onCreate, which fills them, and onClick, which reads them.
 */
public class FlightTickets3 extends AppCompatActivity implements View.OnClickListener {

  /**
   * onwardJson holds the all_data payload, returnJson holds all_data2 (round trips only), and
   * fareJson holds the fare object whose "Rule" text the fare-rules dialog shows; each stays null
   * if onCreate fails before assigning it.
   */
  private JSONObject onwardJson, returnJson, fareJson;
  /**
   * Row containers for onward segments; the second and third start hidden and are revealed only
   * when the itinerary has that many legs.
   */
  private LinearLayout segment1Layout,segment2Layout,segment3Layout;
  private TextView s1DepTimeText,s1DepCodeText,s2DepTimeText,s2DepCodeText,s3DepTimeText,s3DepCodeText;
  private TextView s1ArrTimeText,s1ArrCodeText,s2ArrTimeText,s2ArrCodeText,s3ArrTimeText,s3ArrCodeText;
  private TextView s1RunTimeText,s2RunTimeText,s3RunTimeText;
  /**
   * Layover labels between consecutive legs, onward and return; hidden until a second or third leg
   * is drawn.
   */
  private TextView layoff1Text, layoff2Text, retLayoff1Text, retLayoff2Text;
  private LinearLayout retSegment1Layout,retSegment2Layout,retSegment3Layout;
  private TextView retS1DepTimeText,retS1DepCodeText,retS2DepTimeText,retS2DepCodeText,retS3DepTimeText,retS3DepCodeText;
  private TextView retS1ArrTimeText,retS1ArrCodeText,retS2ArrTimeText,retS2ArrCodeText,retS3ArrTimeText,retS3ArrCodeText;
  private TextView retS1RunTimeText,retS2RunTimeText,retS3RunTimeText;
  private Bundle bundleExtras;
  /**
   * Parsed departure and arrival times for legs 1 to 3, shared by both journeys: the onward loop
   * fills them and the return loop overwrites them, so each layover is computed from times of the
   * same journey only because the loops run one after the other.
   */
  private Date seg1DepDate,seg1ArrDate,seg2DepDate,seg2ArrDate,seg3DepDate,seg3ArrDate;
  NetworkChecker delegate = new NetworkChecker(FlightTickets3.this);
  private String[] airlineNames;
  /**
   * Logo resources indexed by the flight_logo_onward and flight_logo_return extras; getResourceId
   * returns the fallback 0 when that index holds no resource.
   */
  private TypedArray airlineLogos;
  private String loginId;
  /**
   * DecimalFormat applies only the last grouping interval of the pattern, so amounts group in
   * threes, e.g. 11000 prints as "11,000" and 1234567 as "1,234,567".
   */
  private final DecimalFormat fareFormat = new DecimalFormat("#,##,###");
  /**
   * Parses the doj1 and doj2 extras, which must be in year-month-day form; a mismatch throws
   * ParseException into the inner catch of onCreate.
   */
  private final SimpleDateFormat dojDateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private Button otherInfoButton;
  private String tempText1="", tempText2="";
  /**
   * tripType is compared with "ONE" and "ROUND", travelType with "Domestic"; any other travelType
   * value takes the international parsing path.
   */
  private String tripType = "", travelType = "";
  private final String emptyText = "";
  /**
   * totalAmount is computed in onCreate and forwarded as the "amount" extra, staying 0 if parsing
   * fails first; serviceCharge starts at 250 and is added once to the tax line.
   */
  private int totalAmount = 0, serviceCharge= 250;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This outer try covers layout setup; the inner try below covers only intent parsing, so a bad
    // payload leaves the inflated screen in place with blank or partial values.
    try {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
      // The theme and accent overlay are applied before super.onCreate and setContentView so the
      // inflated views pick them up.
      setTheme(new ThemeHelper(this).getThemeStyle());
      getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.flighttickets_layout);

      Toolbar toolbar = findViewById(R.id.flighttickets_toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      loginId = sharedPref.getString("loginid", emptyText);
      ((Button) findViewById(R.id.confirmtickets_button)).setOnClickListener(this);
      ((Button) findViewById(R.id.airlineinfo_button)).setOnClickListener(this);
      otherInfoButton = findViewById(R.id.otherinfo_button);
      otherInfoButton.setOnClickListener(this);

      final TextView routeText = findViewById(R.id.route_text);
      final TextView operatorText = findViewById(R.id.operatorname_text);
      segment1Layout = findViewById(R.id.segment1_layout);
      segment2Layout = findViewById(R.id.segment2_layout);
      segment3Layout = findViewById(R.id.segment3_layout);
      // Later rows start hidden; the segment loop reveals only the ones the itinerary uses, so a
      // single-leg flight shows one row and no layover.
      segment2Layout.setVisibility(View.GONE);
      segment3Layout.setVisibility(View.GONE);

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

      retSegment1Layout = findViewById(R.id.ret_segment1_layout);
      retSegment2Layout = findViewById(R.id.ret_segment2_layout);
      retSegment3Layout = findViewById(R.id.ret_segment3_layout);
      retSegment2Layout.setVisibility(View.GONE);
      retSegment3Layout.setVisibility(View.GONE);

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

      findViewById(R.id.baggage_text);
      findViewById(R.id.refund_text);

      // Child and infant fare rows stay hidden unless the matching passenger count is non-zero.
      final LinearLayout kidsLayout = findViewById(R.id.kids_layout);
      kidsLayout.setVisibility(View.GONE);
      final LinearLayout infantsLayout = findViewById(R.id.infants_layout);
      infantsLayout.setVisibility(View.GONE);

      TextView adultsAmtDescText = findViewById(R.id.adultsamt_desc_text);
      TextView adultsAmountText = findViewById(R.id.adultsamount_text);
      TextView kidsAmtDescText = findViewById(R.id.kidsamt_desc_text);
      TextView kidsAmountText = findViewById(R.id.kidsamount_text);
      TextView infantsAmtDescText = findViewById(R.id.infantsamt_desc_text);
      TextView infantsAmountText = findViewById(R.id.infantsamount_text);
      TextView totalAmountText = findViewById(R.id.totalamount_text);
      TextView taxAmountText = findViewById(R.id.taxamount_text);

      try {
        // When flight_charges is missing or not a whole number, parseInt throws, the trace is
        // printed, and serviceCharge keeps its default of 250.
        serviceCharge = Integer.parseInt(sharedPref.getString("flight_charges", ""));
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
      }

      airlineNames = getResources().getStringArray(R.array.flight_names);
      airlineLogos = getResources().obtainTypedArray(R.array.flight_logos);

      bundleExtras = getIntent().getExtras();

      try {
        // Parsing runs only when the launcher supplied a bundle_type extra; otherwise the segment
        // and fare sections keep their hidden or empty state and the else branch just logs.
        if (bundleExtras != null && bundleExtras.containsKey("bundle_type")) {
          tripType = bundleExtras.getString("trip_type");
          travelType = bundleExtras.getString("travel_type");
          final JSONArray segmentsAry1;
          JSONObject departingSegJson;

          Log.e("data received\n",bundleExtras.getString("all_data"));
          onwardJson = new JSONObject(bundleExtras.getString("all_data"));
          // Domestic payloads carry FlightSegments at the top level, while international ones nest
          // them under "onward" ("Return" for the return journey), so travelType must match the
          // payload shape or getJSONArray throws.
          if(travelType.equals("Domestic")) {
            segmentsAry1 = onwardJson.getJSONArray("FlightSegments");
          }
          else {
            segmentsAry1 = onwardJson.getJSONObject("onward").getJSONArray("FlightSegments");
          }
          Log.i("total segments ", String.valueOf(segmentsAry1.length()));
          // Leg 0 is held in its own variable because the fare calculation further down also reads
          // its BookingClassFare.
          final JSONObject onwardSegJson = segmentsAry1.getJSONObject(0);

          routeText.setText(bundleExtras.getString("from") + " to " + bundleExtras.getString("to"));
          // Total head count for the header, e.g. 2 adults, 1 child and 0 infants give "3
          // Ticket(s)"; Bundle.getInt yields 0 for a missing count.
          int tdpassengers = bundleExtras.getInt("AdultPax") + bundleExtras.getInt("ChildPax") + bundleExtras.getInt("InfantPax");
          Date date = dojDateFormat.parse(bundleExtras.getString("doj1"));
          // This one-way header is overwritten further down when tripType is ROUND.
          operatorText.setText("One Way Trip | " + new SimpleDateFormat("MMM d").format(date) + " | " + tdpassengers + " Ticket(s)");

          // The counter runs from 1 to the array length, but only 1, 2 and 3 have branches, so any
          // fourth or later leg is not drawn.
          for (int segments = 1; segments <= segmentsAry1.length(); segments++) {

            if (segments == 1) {
              departingSegJson = segmentsAry1.getJSONObject(0);
              // For leg 1, onwardSegJson and departingSegJson both refer to element 0, so
              // departure and arrival come from the same leg.
              seg1DepDate = isoDateTimeFormat.parse(onwardSegJson.getString("DepartureDateTime"));
              seg1ArrDate = isoDateTimeFormat.parse(departingSegJson.getString("ArrivalDateTime"));
              s1DepTimeText.setText(onwardSegJson.getString("DepartureAirportCode") + " " + timeFormat.format(seg1DepDate));
              s1DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg1DepDate));
              s1ArrTimeText.setText(departingSegJson.getString("ArrivalAirportCode") + " " + timeFormat.format(seg1ArrDate));
              s1ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg1ArrDate));
              // Flight time is arrival minus departure in milliseconds, e.g. 06:00 to 08:15 on the
              // same day is 8,100,000 ms, shown as "2 Hrs 15 Mins".
              s1RunTimeText.setText(formatDuration(seg1ArrDate.getTime() - seg1DepDate.getTime()));
              ((TextView) findViewById(R.id.flightno_text)).setText(onwardSegJson.getString("OperatingAirlineCode") + " " + onwardSegJson.getString("FlightNumber"));
              ((ImageView) findViewById(R.id.flight1_imageview)).setImageResource(airlineLogos.getResourceId(bundleExtras.getInt("flight_logo_onward"), 0));
            }
            else if (segments == 2) {
              departingSegJson = segmentsAry1.getJSONObject(1);
              seg2DepDate = isoDateTimeFormat.parse(departingSegJson.getString("DepartureDateTime"));
              seg2ArrDate = isoDateTimeFormat.parse(departingSegJson.getString("ArrivalDateTime"));
              s2DepTimeText.setText(departingSegJson.getString("DepartureAirportCode") + " " + timeFormat.format(seg2DepDate));
              s2DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg2DepDate));
              s2ArrTimeText.setText(departingSegJson.getString("ArrivalAirportCode") + " " + timeFormat.format(seg2ArrDate));
              s2ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg2ArrDate));
              s2RunTimeText.setText(formatDuration(seg2ArrDate.getTime() - seg2DepDate.getTime()));
              ((TextView) findViewById(R.id.flightno2_text)).setText(departingSegJson.getString("OperatingAirlineCode") + " " + departingSegJson.getString("FlightNumber"));
              // Layover is this leg's departure minus the previous leg's arrival, e.g. arriving
              // 08:15 and leaving 10:00 gives "1 Hr 45 Mins", labelled with the connecting airport
              // code.
              layoff1Text.setText("Layoff at " + departingSegJson.getString("DepartureAirportCode") + " (" + formatDuration(seg2DepDate.getTime() - seg1ArrDate.getTime()) + ")");
              ((ImageView) findViewById(R.id.flight2_imageview)).setImageResource(airlineLogos.getResourceId(bundleExtras.getInt("flight_logo_onward"), 0));
              layoff1Text.setVisibility(View.VISIBLE);
              segment2Layout.setVisibility(View.VISIBLE);

            }
            else if (segments == 3) {
              departingSegJson = segmentsAry1.getJSONObject(2);
              seg3DepDate = isoDateTimeFormat.parse(departingSegJson.getString("DepartureDateTime"));
              seg3ArrDate = isoDateTimeFormat.parse(departingSegJson.getString("ArrivalDateTime"));
              s3DepTimeText.setText(departingSegJson.getString("DepartureAirportCode") + " " + timeFormat.format(seg3DepDate));
              s3DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg3DepDate));
              s3ArrTimeText.setText(departingSegJson.getString("ArrivalAirportCode") + " " + timeFormat.format(seg3ArrDate));
              s3ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg3ArrDate));
              s3RunTimeText.setText(formatDuration(seg3ArrDate.getTime() - seg3DepDate.getTime()));
              ((TextView) findViewById(R.id.flightno3_text)).setText(departingSegJson.getString("OperatingAirlineCode") + " " + departingSegJson.getString("FlightNumber"));
              // Second layover pairs leg 3's departure with leg 2's arrival, both already parsed
              // by the earlier branches of this loop.
              layoff2Text.setText("Layoff at " + departingSegJson.getString("DepartureAirportCode") + " (" + formatDuration(seg3DepDate.getTime() - seg2ArrDate.getTime()) + ")");
              ((ImageView) findViewById(R.id.flight3_imageview)).setImageResource(airlineLogos.getResourceId(bundleExtras.getInt("flight_logo_onward"), 0));
              layoff1Text.setVisibility(View.VISIBLE);
              segment2Layout.setVisibility(View.VISIBLE);
              layoff2Text.setVisibility(View.VISIBLE);
              segment3Layout.setVisibility(View.VISIBLE);
            }
          }
          // first segment of the return journey, only set for round trips
          JSONObject onwardSeg2Json = null;
          // Only ROUND trips parse all_data2, replace the header with both travel dates and reveal
          // the return card.
          if (tripType.equals("ROUND")) {
            Date date1 = dojDateFormat.parse(bundleExtras.getString("doj1"));
            Date date2 = dojDateFormat.parse(bundleExtras.getString("doj2"));
            operatorText.setText("Round Trip | " + new SimpleDateFormat("MMM d").format(date1) + " to " + new SimpleDateFormat("MMM d").format(date2) + " | " + tdpassengers + " Ticket(s)");
            ((CardView) findViewById(R.id.return_layout)).setVisibility(View.VISIBLE);

            final JSONArray segmentsAry2;
            Log.e("data received222\n",bundleExtras.getString("all_data2"));
            // Any failure reading the return payload lands in the inner catch, which leaves the
            // fare section below unfilled and totalAmount at 0.
            returnJson = new JSONObject(bundleExtras.getString("all_data2"));
            if(travelType.equals("Domestic")) {
              segmentsAry2 = returnJson.getJSONArray("FlightSegments");
            }
            else {
              segmentsAry2 = returnJson.getJSONObject("Return").getJSONArray("FlightSegments");
            }
            Log.i("total segments ", String.valueOf(segmentsAry2.length()));
            onwardSeg2Json = segmentsAry2.getJSONObject(0);

            // Mirrors the onward loop but writes to the ret* views and uses the flight_logo_return
            // index; it overwrites the shared seg*Date fields.
            for (int segs = 1; segs <= segmentsAry2.length(); segs++) {
              if (segs == 1) {
                departingSegJson = segmentsAry2.getJSONObject(0);
                seg1DepDate = isoDateTimeFormat.parse(onwardSeg2Json.getString("DepartureDateTime"));
                seg1ArrDate = isoDateTimeFormat.parse(departingSegJson.getString("ArrivalDateTime"));
                retS1DepTimeText.setText(onwardSeg2Json.getString("DepartureAirportCode") + " " + timeFormat.format(seg1DepDate));
                retS1DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg1DepDate));
                retS1ArrTimeText.setText(departingSegJson.getString("ArrivalAirportCode") + " " + timeFormat.format(seg1ArrDate));
                retS1ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg1ArrDate));
                retS1RunTimeText.setText(formatDuration(seg1ArrDate.getTime() - seg1DepDate.getTime()));
                ((TextView) findViewById(R.id.ret_flightno_text)).setText(onwardSeg2Json.getString("OperatingAirlineCode") + " " + onwardSeg2Json.getString("FlightNumber"));
                ((ImageView) findViewById(R.id.ret_flight1_imageview)).setImageResource(airlineLogos.getResourceId(bundleExtras.getInt("flight_logo_return"), 0));
              }
              else if (segs == 2) {
                departingSegJson = segmentsAry2.getJSONObject(1);
                seg2DepDate = isoDateTimeFormat.parse(departingSegJson.getString("DepartureDateTime"));
                seg2ArrDate = isoDateTimeFormat.parse(departingSegJson.getString("ArrivalDateTime"));
                retS2DepTimeText.setText(departingSegJson.getString("DepartureAirportCode") + " " + timeFormat.format(seg2DepDate));
                retS2DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg2DepDate));
                retS2ArrTimeText.setText(departingSegJson.getString("ArrivalAirportCode") + " " + timeFormat.format(seg2ArrDate));
                retS2ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg2ArrDate));
                retS2RunTimeText.setText(formatDuration(seg2ArrDate.getTime() - seg2DepDate.getTime()));
                ((TextView) findViewById(R.id.ret_flightno2_text)).setText(departingSegJson.getString("OperatingAirlineCode") + " " + departingSegJson.getString("FlightNumber"));
                retLayoff1Text.setText("Layoff at " + departingSegJson.getString("DepartureAirportCode") + " (" + formatDuration(seg2DepDate.getTime() - seg1ArrDate.getTime()) + ")");
                ((ImageView) findViewById(R.id.ret_flight2_imageview)).setImageResource(airlineLogos.getResourceId(bundleExtras.getInt("flight_logo_return"), 0));
                retLayoff1Text.setVisibility(View.VISIBLE);
                retSegment2Layout.setVisibility(View.VISIBLE);
              }
              else if (segs == 3) {
                departingSegJson = segmentsAry2.getJSONObject(2);
                seg3DepDate = isoDateTimeFormat.parse(departingSegJson.getString("DepartureDateTime"));
                seg3ArrDate = isoDateTimeFormat.parse(departingSegJson.getString("ArrivalDateTime"));
                retS3DepTimeText.setText(departingSegJson.getString("DepartureAirportCode") + " " + timeFormat.format(seg3DepDate));
                retS3DepCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg3DepDate));
                retS3ArrTimeText.setText(departingSegJson.getString("ArrivalAirportCode") + " " + timeFormat.format(seg3ArrDate));
                retS3ArrCodeText.setText(new SimpleDateFormat("EEE,MMMM d").format(seg3ArrDate));
                retS3RunTimeText.setText(formatDuration(seg3ArrDate.getTime() - seg3DepDate.getTime()));
                ((TextView) findViewById(R.id.ret_flightno3_text)).setText(departingSegJson.getString("OperatingAirlineCode") + " " + departingSegJson.getString("FlightNumber"));
                retLayoff2Text.setText("Layoff at " + departingSegJson.getString("DepartureAirportCode") + " (" + formatDuration(seg3DepDate.getTime() - seg2ArrDate.getTime()) + ")");
                ((ImageView) findViewById(R.id.ret_flight3_imageview)).setImageResource(airlineLogos.getResourceId(bundleExtras.getInt("flight_logo_return"), 0));
                retLayoff1Text.setVisibility(View.VISIBLE);
                retSegment2Layout.setVisibility(View.VISIBLE);
                retLayoff2Text.setVisibility(View.VISIBLE);
                retSegment3Layout.setVisibility(View.VISIBLE);
              }
            }
          }

          // returnFareJson stays null for one-way trips and is read only in the branches where
          // tripType is not "ONE".
          JSONObject returnFareJson = null;
          int adultTotal=0, infantsTotal=0, childTotal=0;
          // Domestic fares come from the first leg's BookingClassFare in each direction, e.g.
          // adultFare 3000 onward and 2500 return with 2 adults give 6000 + 5000 = 11000, shown as
          // "11,000".
          if(travelType.equals("Domestic")) {
            // Appends the count to whatever label text the layout supplies, e.g. " x (2)" for two
            // adults.
            adultsAmtDescText.setText(adultsAmtDescText.getText() + " x (" + bundleExtras.getInt("AdultPax") + ")");
            if(tripType.equals("ONE")) {
              fareJson = onwardSegJson.getJSONObject("BookingClassFare");
              adultTotal = fareJson.getInt("adultFare") * bundleExtras.getInt("AdultPax");
            }
            else {
              fareJson = onwardSegJson.getJSONObject("BookingClassFare");
              returnFareJson = onwardSeg2Json.getJSONObject("BookingClassFare");
              adultTotal = fareJson.getInt("adultFare") * bundleExtras.getInt("AdultPax");
              adultTotal = adultTotal + returnFareJson.getInt("adultFare") * bundleExtras.getInt("AdultPax");
            }
            adultsAmountText.setText(String.valueOf(fareFormat.format(adultTotal)));

            // The child and infant rows reuse fareJson and returnFareJson from the adult step; the
            // keys "childFare" and "infantfare" are matched case-sensitively against the payload.
            if(bundleExtras.getInt("ChildPax") != 0) {
              kidsLayout.setVisibility(View.VISIBLE);
              kidsAmtDescText.setText(kidsAmtDescText.getText() + " x (" + bundleExtras.getInt("ChildPax") + ")");
              if(tripType.equals("ONE")) {
                childTotal = fareJson.getInt("childFare") * bundleExtras.getInt("ChildPax");
              }
              else {
                childTotal = fareJson.getInt("childFare") * bundleExtras.getInt("ChildPax");
                childTotal = childTotal + returnFareJson.getInt("childFare") * bundleExtras.getInt("ChildPax");
              }
              kidsAmountText.setText(String.valueOf(fareFormat.format(childTotal)));
            }
            if(bundleExtras.getInt("InfantPax") != 0) {
              infantsLayout.setVisibility(View.VISIBLE);
              infantsAmtDescText.setText(infantsAmtDescText.getText() + " x (" + bundleExtras.getInt("InfantPax") + ")");
              if(tripType.equals("ONE")) {
                infantsTotal = fareJson.getInt("infantfare") * bundleExtras.getInt("InfantPax");
              }
              else {
                infantsTotal = fareJson.getInt("infantfare") * bundleExtras.getInt("InfantPax");
                infantsTotal = infantsTotal + returnFareJson.getInt("infantfare") * bundleExtras.getInt("InfantPax");
              }
              infantsAmountText.setText(String.valueOf(fareFormat.format(infantsTotal)));
            }
            // The tax line adds the Tax values, the TMarkup + TSdiscount + TCharge sums and
            // serviceCharge, and the total adds the base fare on top; the per-passenger rows above
            // are display only and do not feed into the total.
            int taxamount=0, basefare=0, cscharges=0;
            JSONObject onwardFares = onwardJson.getJSONObject("FareDetails");
            JSONObject onwardNonchargeable = onwardFares.getJSONObject("NonchargeableFares");
            JSONObject onwardChargeable = onwardFares.getJSONObject("ChargeableFares");
            if(tripType.equals("ONE")) {
              cscharges = onwardNonchargeable.getInt("TMarkup") + onwardNonchargeable.getInt("TSdiscount") + onwardNonchargeable.getInt("TCharge");
              basefare = onwardChargeable.getInt("ActualBaseFare");
              taxamount = onwardChargeable.getInt("Tax");
            }
            else {
              JSONObject returnFares = returnJson.getJSONObject("FareDetails");
              JSONObject returnNonchargeable = returnFares.getJSONObject("NonchargeableFares");
              JSONObject returnChargeable = returnFares.getJSONObject("ChargeableFares");
              // For round trips, the charges, base fare and tax of both directions are summed from
              // each payload's own FareDetails.
              cscharges = cscharges + onwardNonchargeable.getInt("TMarkup") + onwardNonchargeable.getInt("TSdiscount") + onwardNonchargeable.getInt("TCharge");
              cscharges = cscharges + returnNonchargeable.getInt("TMarkup") + returnNonchargeable.getInt("TSdiscount") + returnNonchargeable.getInt("TCharge");

              basefare = onwardChargeable.getInt("ActualBaseFare");
              basefare = basefare + returnChargeable.getInt("ActualBaseFare");

              taxamount = onwardChargeable.getInt("Tax");
              taxamount = taxamount + returnChargeable.getInt("Tax");
            }

            // For example, Tax 800, cscharges 150 and serviceCharge 250 give 1200 on the tax line,
            // and with basefare 5000 the total is 6200.
            taxamount = taxamount + serviceCharge + cscharges;
            taxAmountText.setText(String.valueOf(fareFormat.format(taxamount)));
            totalAmountText.setText(String.valueOf(fareFormat.format(basefare + taxamount)));
            // This value becomes the amount handed to FlightTickets4 when the confirm button is
            // pressed.
            totalAmount = basefare + taxamount;
          }
          else {
            // The international path reads one FareDetails object from the onward payload; here
            // fareJson becomes its FareBreakup object, so the fare-rules dialog later reads "Rule"
            // from there.
            JSONObject jobj = onwardJson.getJSONObject("FareDetails");
            fareJson = jobj.getJSONObject("FareBreakup");
            final JSONArray fareDetails = fareJson.getJSONArray("FareAry");
            // FareAry is read by position: index 0 for adults, 1 for children and 2 for infants,
            // and indexes 1 and 2 are read only when those counts are non-zero.
            adultTotal = fareDetails.getJSONObject(0).getInt("BaseFare") * bundleExtras.getInt("AdultPax");
            adultsAmtDescText.setText(adultsAmtDescText.getText() + " x (" + bundleExtras.getInt("AdultPax") + ")");
            adultsAmountText.setText(String.valueOf(fareFormat.format(adultTotal)));

            if(bundleExtras.getInt("ChildPax") != 0) {
              kidsLayout.setVisibility(View.VISIBLE);
              kidsAmtDescText.setText(kidsAmtDescText.getText() + " x (" + bundleExtras.getInt("ChildPax") + ")");
              childTotal = fareDetails.getJSONObject(1).getInt("BaseFare") * bundleExtras.getInt("ChildPax");
              kidsAmountText.setText(String.valueOf(fareFormat.format(childTotal)));
            }
            if(bundleExtras.getInt("InfantPax") != 0) {
              infantsLayout.setVisibility(View.VISIBLE);
              infantsAmtDescText.setText(infantsAmtDescText.getText() + " x (" + bundleExtras.getInt("InfantPax") + ")");
              infantsTotal = fareDetails.getJSONObject(2).getInt("BaseFare") * bundleExtras.getInt("InfantPax");
              infantsAmountText.setText(String.valueOf(fareFormat.format(infantsTotal)));
            }
            // Total = ActualBaseFare + Tax + TMarkup + TSdiscount + serviceCharge, e.g. 20000 +
            // 3000 + 400 + 0 + 250 = 23650, with 3650 on the tax line.
            int amounttt1 = jobj.getInt("ActualBaseFare");
            int taxable1 = jobj.getInt("Tax");
            int charges1 = jobj.getInt("TMarkup") + jobj.getInt("TSdiscount");
            taxAmountText.setText(String.valueOf(fareFormat.format(taxable1 + charges1 + serviceCharge)));
            totalAmountText.setText(String.valueOf(fareFormat.format(amounttt1 + taxable1 + charges1 + serviceCharge)));
            totalAmount = amounttt1 + taxable1 + charges1 + serviceCharge;
          }
        }
        else {
          Log.i("flight bundle ", "is empty");
        }
      } catch (Exception ex1) {
        // Fields assigned before the failure keep their values and the rest stay null or 0; the
        // click handlers read them as they stand.
        Log.e("crash", "on bundle");
        ex1.printStackTrace();
      }
    } catch (Exception ex1) {
      // Catches failures in view lookup or theming that happen outside the intent-parsing block.
      Log.e("crash", "crash on FlightTickets3 main method\n" + ex1.toString());
      ex1.printStackTrace();
    }
  }

  @Override
  public void onClick(View view) {
    // Each case has its own try so that a failing dialog is logged in place; this outer catch
    // takes whatever escapes, such as the terms dialog, which has no inner try.
    try {
      switch (view.getId()) {
        case R.id.confirmtickets_button:
          try {
            // Forwards the search context, both raw JSON payloads and the totalAmount worked out
            // in onCreate; bundleExtras must be non-null or this throws and is only logged.
            final Intent flight4Intent = new Intent(this, FlightTickets4.class);
            flight4Intent.putExtra("bundle_type", "flight_tickets");
            flight4Intent.putExtra("from", bundleExtras.getString("from"));
            flight4Intent.putExtra("to", bundleExtras.getString("to"));
            flight4Intent.putExtra("doj1", bundleExtras.getString("doj1"));
            flight4Intent.putExtra("doj2", bundleExtras.getString("doj2"));
            flight4Intent.putExtra("trip_type", bundleExtras.getString("trip_type"));
            flight4Intent.putExtra("travel_type", bundleExtras.getString("travel_type"));
            flight4Intent.putExtra("AdultPax", bundleExtras.getInt("AdultPax"));
            flight4Intent.putExtra("ChildPax", bundleExtras.getInt("ChildPax"));
            flight4Intent.putExtra("amount", totalAmount);
            // flight_name is always sent as an empty string from this screen.
            flight4Intent.putExtra("flight_name", "");

            flight4Intent.putExtra("InfantPax", bundleExtras.getInt("InfantPax"));
            flight4Intent.putExtra("all_data", bundleExtras.getString("all_data"));
            flight4Intent.putExtra("all_data2", bundleExtras.getString("all_data2"));
            startActivity(flight4Intent);
          } catch (Exception ex1) {
            Log.e("crash", "error on main fragment");
            ex1.printStackTrace();

          }
          break;

        case R.id.airlineinfo_button:
          try {
            final View airlinelayout = View.inflate(this, R.layout.dialog_airlineinfo, null);
            final AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(this);
            alertDialogueBuilder.setView(airlinelayout);
            final Dialog dialog = alertDialogueBuilder.create();

            final TextView addressText = airlinelayout.findViewById(R.id.airlineaddress_text);
            final TextView phoneText = airlinelayout.findViewById(R.id.airlinephone_text);
            final TextView emailText = airlinelayout.findViewById(R.id.airlineemail_text);
            final TextView webText = airlinelayout.findViewById(R.id.airlineweb_text);
            final Button finishButton = airlinelayout.findViewById(R.id.finish_button);

            // Contact fields are read from the top level of onwardJson; a missing key throws
            // JSONException, which logs and calls finish(), closing this screen.
            addressText.setText(onwardJson.getString("contact"));
            phoneText.setText(onwardJson.getString("phone"));
            // Linkify turns phone-number matches in the text into tel: links so tapping one opens
            // the dialer.
            Linkify.addLinks(phoneText, Patterns.PHONE, "tel:");
            emailText.setText(onwardJson.getString("email"));
            webText.setText(onwardJson.getString("website"));
            finishButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                dialog.dismiss();
              }
            });
            dialog.show();
          } catch (Exception ex1) {
            Log.e("crash", "error in showing AIRLINE INFO\n" + ex1);
            ex1.printStackTrace();
            finish();
          }
          break;

        case R.id.otherinfo_button:
          try {
            final View twobuttonslayout = View.inflate(this, R.layout.dialog_otherinfo, null);
            final AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(this);
            alertDialogueBuilder.setView(twobuttonslayout);
            final Dialog dialog = alertDialogueBuilder.create();

            final TextView cancellationText = twobuttonslayout.findViewById(R.id.cancellation_text);
            // The shared other-info layout is reused with only cancellation_text filled in; the
            // two charge views are hidden.
            cancellationText.setGravity(Gravity.LEFT);
            final TextView accomText = twobuttonslayout.findViewById(R.id.cancelcharge_text);
            accomText.setVisibility(View.GONE);
            final TextView carText = twobuttonslayout.findViewById(R.id.rescharge_text);
            carText.setVisibility(View.GONE);
            final Button finishButton = twobuttonslayout.findViewById(R.id.finish_button);
            // Rule is rendered as HTML inside a wrapping div, so markup in it is formatted rather
            // than shown as raw tags; this depends on fareJson having been set in onCreate.
            cancellationText.setText(Html.fromHtml("<div style=\"text-align: justify\">" + (fareJson.getString("Rule")) + "</div>"));
            Log.i("value\n", fareJson.getString("Rule"));

            finishButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                dialog.dismiss();
              }
            });
            dialog.show();
          } catch (Exception ex1) {
            Log.e("crash", "error in showing AIRLINE INFO\n" + ex1);
            ex1.printStackTrace();
            // On any failure building the dialog the activity is closed, not just the dialog.
            finish();
          }
          break;

        // Builds the terms dialog from the eula string resource; only text1's text reaches the
        // dialog, as its message.
        case R.id.terms_button:
          TextView text1 = new TextView(this);
          text1.setWidth(40);
          text1.setGravity(Gravity.CENTER_VERTICAL);
          text1.setGravity(Gravity.RIGHT);
          text1.setMaxLines(1);
          text1.setText(getString(R.string.eula));
          final AlertDialog.Builder termsDialogueBuilder = new AlertDialog.Builder(this);
          termsDialogueBuilder.setTitle("Terms & Conditions").setMessage(text1.getText())
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.dismiss();
                    }
                  }).create().show();
          break;

        case R.id.policy_button:
          try {
            final String[] hitPoints, cancellationPoints;
            String cancellationPolicy = emptyText;
            final View policyView = getLayoutInflater().inflate(R.layout.cancellationpolicy_layout, null);
            final AlertDialog.Builder policyDialogueBuilder = new AlertDialog.Builder(this);
            final TextView cancellationPolicyText = policyView.findViewById(R.id.view_policy_text);
            final TextView cancellationThroughEmail = policyView.findViewById(R.id.cancellation_allowed_text);
            cancellationThroughEmail.setText(emptyText);
            policyDialogueBuilder.setView(policyView);
            // entries are separated by ';', each one is "fromHours:toHours:percent"
            hitPoints = emptyText.split(";");
            cancellationPoints = new String[hitPoints.length];

            for (int i = 0; i < hitPoints.length; i++) {
              final String[] pointParts = hitPoints[i].split(":");
              // Each entry becomes one sentence, e.g. an entry "0:24:50" reads "Within 0 hour(s)
              // to 24 hours of travel : 50% will be deducted".
              cancellationPoints[i] = "Within " + pointParts[0] + " hour(s) to " + pointParts[1] + " hours" +
                      " of travel : " + pointParts[2]
                      + "% will be " + "deducted" + "\n";
              cancellationPolicy = cancellationPolicy + cancellationPoints[i];
            }
            // The text view is sized to one line per entry so each sentence sits on its own line.
            cancellationPolicyText.setLines(hitPoints.length);
            cancellationPolicyText.setText(cancellationPolicy);
            // The CLOSE button has a null listener, so pressing it just dismisses the dialog with
            // no further action.
            policyDialogueBuilder.setNegativeButton("CLOSE", null).create().show();
          } catch (Exception ex1) {
            Log.e("crash", "error on policy button view");
          }
          break;
      }

    } catch (Exception ex1) {
      Log.e("crash", "crash on onClick\n" + ex1.toString());

    }
  }

  /**
   * Hours are truncated to whole hours and minutes are the remainder, e.g. 3,900,000 ms is 65
   * minutes, so hrs = 1 and mins = 65 - 60 = 5, giving "1 Hr 05 Mins"; 9,000,000 ms gives "2 Hrs
   * 30 Mins".
   */
  private static String formatDuration(long millis) {

    int hrs = (int) TimeUnit.MILLISECONDS.toHours(millis);
    int mins = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) -
            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));
    // The singular "Hr" is used only for exactly one hour; zero or several hours use "Hrs", e.g.
    // "0 Hrs 45 Mins".
    if (hrs == 1) {
      return String.format("%01d", hrs) + " Hr " + String.format("%02d", mins) + " Mins";
    } else {
      return String.format("%01d", hrs) + " Hrs " + String.format("%02d", mins) + " Mins";
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

  }

  /**
   * These formatters are instance fields, created when the activity object is constructed, so they
   * are ready before onCreate uses them even though they are declared at the end of the class.
   */
  private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
  private SimpleDateFormat timeFormat2 = new SimpleDateFormat("HH:mm");
  /**
   * Segment times carry no zone part, so they are parsed in the device's default zone, and flight
   * and layover durations are differences between two such readings.
   */
  private final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
}
