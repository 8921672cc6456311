/*
 * Lets the user pick 1 to 4 rooms and, for each room, a number of adults and children, then hands
 * the choice back to the calling activity as string extras. onCreate applies the saved language
 * and theme, inflates the layout, caches the views, hides rooms 2 to 4 and registers the activity
 * as the click listener. onClick changes the int count fields and writes them into the count
 * TextViews. The child and room count changes then fire the two TextWatchers, which show or hide
 * child rows and room sections based on the fields. The submit branch reads the counts back from
 * the TextViews, joins them per room with commas, totals them, and finishes with result code 3.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Serves as the click listener for all the counter buttons and the submit button, so onClick tells
 * them apart by view id. The int counters and the TextViews have to stay in step, because the
 * watchers read the ints while submit reads the text.
 */
@SuppressWarnings("deprecation")
@SuppressLint("DefaultLocale")
public class HotelRoomDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These are the count displays for rooms 1 to 4 and for the room count. Submit parses their
     * text, so each must hold a plain integer string.
     */
    private TextView adultCountView1, childCountView1, adultCountView2, childCountView2, adultCountView3, childCountView3, adultCountView4, childCountView4, roomCountView;

    /**
     * These are the plus and minus buttons for each room's adults and children and for the room
     * count. A click on any of them arrives in onClick.
     */
    private Button adultPlusButton1,childPlusButton1,adultMinusButton1,childMinusButton1,adultPlusButton2,adultMinusButton2,childPlusButton2,
            childMinusButton2,childPlusButton3,childMinusButton3,adultPlusButton3,adultMinusButton3,adultPlusButton4,adultMinusButton4,childPlusButton4,
            childMinusButton4,roomPlusButton,roomMinusButton;

    /**
     * These hold up to three child rows per room, which childCountWatcher shows, and the section
     * layouts for rooms 2 to 4, which roomCountWatcher shows.
     */
    private LinearLayout  room1ChildRow1,room1ChildRow2,room1ChildRow3,room2ChildRow1,room2ChildRow2,room2ChildRow3,room3ChildRow1,
            room3ChildRow2,room3ChildRow3,room4ChildRow1,room4ChildRow2,room4ChildRow3,roomLayout2,roomLayout3,roomLayout4;

    /**
     * Each room starts with one adult and no children. onClick keeps adults at 1 or more and
     * children at 0 or more. Its plus checks also keep adults plus children at 4 or fewer per
     * room.
     */
    private int adultCount1 = 1;
    private int childCount1 = 0;
    private int adultCount2 = 1;
    private int childCount2 = 0;
    private int adultCount3 = 1;
    private int childCount3 = 0;
    private int adultCount4 = 1;
    private int childCount4 = 0;
    /**
     * onClick bounds the room count: plus stops at 4 and minus stops at 1.
     */
    private int roomCount;

    /**
     * Holds the time of the last accepted submit, in elapsedRealtime milliseconds. It is used to
     * drop repeat taps that come within one second.
     */
    private long mLastClickTime = 0;


    /**
     * The fragment is created once in onCreate, and each submit replaces its arguments with the
     * summary bundle.
     */
    private GuestSummaryFragment resultFragment;


    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the saved language code, defaulting to "en". It becomes the default Locale and the
        // resources' locale before any layout is inflated, so strings load in that language.
        String l = sp.getString("pref_lang", "en");

        Locale locale = new Locale(l);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        // Configuration.setLocale exists only from API 17 (JELLY_BEAN_MR1), hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        }

        // updateConfiguration is deprecated, and the class-level SuppressWarnings("deprecation")
        // covers it, as well as PreferenceManager.
        getResources().updateConfiguration(config,getResources().getDisplayMetrics());

        // The base theme and the accent style both come from ThemeHelper. They are applied before
        // setContentView, because a theme set after inflation does not restyle views that already
        // exist.
        int themeStyle = new ThemeHelper(this).getThemeStyle();
        this.setTheme(themeStyle);
        int accentStyle = new ThemeHelper(this).getAccentThemeStyle();
        Resources.Theme theme = this.getTheme();
        // Passing force=true lets the accent style override attributes the base theme has already
        // set.
        theme.applyStyle(accentStyle, true);

        setContentView(R.layout.activity_hotelroom_details);

        adultCountView1 = (TextView) findViewById(R.id.adultcount_textview1);
        childCountView1 = (TextView) findViewById(R.id.childcount_value_textview1);

        adultCountView2 = (TextView) findViewById(R.id.adultcount_textview2);
        childCountView2 = (TextView) findViewById(R.id.childcount_value_textview2);

        adultCountView3 = (TextView) findViewById(R.id.adultcount_textview3);
        childCountView3 = (TextView) findViewById(R.id.childcount_value_textview3);

        adultCountView4 = (TextView) findViewById(R.id.adultcount_textview4);
        childCountView4 = (TextView) findViewById(R.id.childcount_value_textview4);

        room1ChildRow1 = (LinearLayout) findViewById(R.id.child11);
        room1ChildRow2 = (LinearLayout) findViewById(R.id.child12);
        room1ChildRow3 = (LinearLayout) findViewById(R.id.child13);

        Button submitButton = (Button) findViewById(R.id.submit_button);

        // This is the room count display; both roomCountWatcher and submit read its text.
        roomCountView = (TextView) findViewById(R.id.spinneritem);

        room2ChildRow1 = (LinearLayout) findViewById(R.id.child21);
        room2ChildRow2 = (LinearLayout) findViewById(R.id.child22);
        room2ChildRow3 = (LinearLayout) findViewById(R.id.child23);

        room3ChildRow1 = (LinearLayout) findViewById(R.id.child31);
        room3ChildRow2 = (LinearLayout) findViewById(R.id.child32);
        room3ChildRow3 = (LinearLayout) findViewById(R.id.child33);

        room4ChildRow1 = (LinearLayout) findViewById(R.id.child41);
        room4ChildRow2 = (LinearLayout) findViewById(R.id.child42);
        room4ChildRow3 = (LinearLayout) findViewById(R.id.child43);


        adultPlusButton1 = (Button) findViewById(R.id.adultcount_plus_button1);
        adultMinusButton1 = (Button) findViewById(R.id.adultcount_minus_button1);
        childPlusButton1 = (Button) findViewById(R.id.childcount_plus_button1);
        childMinusButton1 = (Button) findViewById(R.id.childcount_minus_button1);

        adultPlusButton2 = (Button) findViewById(R.id.adultcount_plus_button2);
        adultMinusButton2 = (Button) findViewById(R.id.adultcount_minus_button2);
        childPlusButton2 = (Button) findViewById(R.id.childcount_plus_button2);
        childMinusButton2 = (Button) findViewById(R.id.childcount_minus_button2);

        childPlusButton3 = (Button) findViewById(R.id.childcount_plus_button3);
        childMinusButton3 = (Button) findViewById(R.id.childcount_minus_button3);
        adultPlusButton3 = (Button) findViewById(R.id.adultcount_plus_button3);
        adultMinusButton3 = (Button) findViewById(R.id.adultcount_minus_button3);

        adultPlusButton4 = (Button) findViewById(R.id.adultcount_plus_button4);
        adultMinusButton4 = (Button) findViewById(R.id.adultcount_minus_button4);
        childPlusButton4 = (Button) findViewById(R.id.childcount_plus_button4);
        childMinusButton4 = (Button) findViewById(R.id.childcount_minus_button4);

        roomPlusButton = (Button) findViewById(R.id.roomcount_plus_button);
        roomMinusButton = (Button) findViewById(R.id.roomcount_minus_button);

        roomLayout2 = (LinearLayout) findViewById(R.id.room2);
        roomLayout3 = (LinearLayout) findViewById(R.id.room3);
        roomLayout4 = (LinearLayout) findViewById(R.id.room4);
        // Only the first room's section is shown at start. roomCountWatcher reveals rooms 2 to 4
        // as the displayed count rises.
        roomLayout2.setVisibility(View.GONE);
        roomLayout3.setVisibility(View.GONE);
        roomLayout4.setVisibility(View.GONE);

        resultFragment = new GuestSummaryFragment();

        // Every counter button shares this single listener, and onClick separates them with a
        // switch on the view id.
        adultPlusButton1.setOnClickListener(this);
        adultMinusButton1.setOnClickListener(this);
        childPlusButton1.setOnClickListener(this);
        childMinusButton1.setOnClickListener(this);

        adultPlusButton2.setOnClickListener(this);
        adultMinusButton2.setOnClickListener(this);
        childPlusButton2.setOnClickListener(this);
        childMinusButton2.setOnClickListener(this);

        childPlusButton3.setOnClickListener(this);
        childMinusButton3.setOnClickListener(this);
        adultPlusButton3.setOnClickListener(this);
        adultMinusButton3.setOnClickListener(this);

        adultPlusButton4.setOnClickListener(this);
        adultMinusButton4.setOnClickListener(this);
        childPlusButton4.setOnClickListener(this);
        childMinusButton4.setOnClickListener(this);

        roomPlusButton.setOnClickListener(this);
        roomMinusButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // One watcher serves all four child displays. It recomputes the rooms from the int fields
        // rather than from the changed text, so a change in any room's display re-runs the logic
        // for every room.
        childCountView1.addTextChangedListener(childCountWatcher);
        childCountView2.addTextChangedListener(childCountWatcher);
        childCountView3.addTextChangedListener(childCountWatcher);
        childCountView4.addTextChangedListener(childCountWatcher);

        // Room sections follow the room count display through this watcher, not through the
        // roomCount field directly.
        roomCountView.addTextChangedListener(roomCountWatcher);
    }

    /**
     * onClick updates the int field before calling setText, so by the time onTextChanged runs the
     * fields already hold the new child count.
     */
    private TextWatcher childCountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Room 1 re-enables its four buttons when its counts are in range, then shows one
            // child row per child. For example, childCount1 = 2 shows rows 1 and 2 and hides row
            // 3.
            if ((adultCount1 <=  4) && (adultCount1 > 0) && (childCount1 <= 4) && (childCount1 >= 0)){
                adultPlusButton1.setClickable(true);
                adultMinusButton1.setClickable(true);
                childPlusButton1.setClickable(true);
                childMinusButton1.setClickable(true);
                if(childCount1 == 1){
                    room1ChildRow1.setVisibility(View.VISIBLE);
                    room1ChildRow2.setVisibility(View.GONE);
                    room1ChildRow3.setVisibility(View.GONE);
                }else if(childCount1 == 2){
                    room1ChildRow1.setVisibility(View.VISIBLE);
                    room1ChildRow2.setVisibility(View.VISIBLE);
                    room1ChildRow3.setVisibility(View.GONE);
                }else if(childCount1 == 3){
                    room1ChildRow1.setVisibility(View.VISIBLE);
                    room1ChildRow2.setVisibility(View.VISIBLE);
                    room1ChildRow3.setVisibility(View.VISIBLE);
                }else if(childCount1 == 4){
                    room1ChildRow1.setVisibility(View.VISIBLE);
                    room1ChildRow2.setVisibility(View.VISIBLE);
                    room1ChildRow3.setVisibility(View.VISIBLE);
                }else if(childCount1 == 0){
                    room1ChildRow1.setVisibility(View.GONE);
                    room1ChildRow2.setVisibility(View.GONE);
                    room1ChildRow3.setVisibility(View.GONE);

                }
            }

            // Room 2 checks adults and children separately, and each pair of buttons is enabled on
            // its own condition.
            if ((adultCount2 <=  4) && (adultCount2 > 0)){
                adultPlusButton2.setClickable(true);
                adultMinusButton2.setClickable(true);
            }

            // Room 2 uses the same mapping as room 1: one row, two rows, then three rows for both
            // 3 and 4 children.
            if ((childCount2 <= 4) && (childCount2 >= 0)){
                childPlusButton2.setClickable(true);
                childMinusButton2.setClickable(true);
                if(childCount2 == 1){
                    room2ChildRow1.setVisibility(View.VISIBLE);
                    room2ChildRow2.setVisibility(View.GONE);
                    room2ChildRow3.setVisibility(View.GONE);
                }else if(childCount2 == 2){
                    room2ChildRow1.setVisibility(View.VISIBLE);
                    room2ChildRow2.setVisibility(View.VISIBLE);
                    room2ChildRow3.setVisibility(View.GONE);
                }else if(childCount2 == 3){
                    room2ChildRow1.setVisibility(View.VISIBLE);
                    room2ChildRow2.setVisibility(View.VISIBLE);
                    room2ChildRow3.setVisibility(View.VISIBLE);
                }else if(childCount2 == 4){
                    room2ChildRow1.setVisibility(View.VISIBLE);
                    room2ChildRow2.setVisibility(View.VISIBLE);
                    room2ChildRow3.setVisibility(View.VISIBLE);
                }else if(childCount2 == 0){
                    room2ChildRow1.setVisibility(View.GONE);
                    room2ChildRow2.setVisibility(View.GONE);
                    room2ChildRow3.setVisibility(View.GONE);

                }
            }

            if ((adultCount3 <=  4) && (adultCount3 > 0)){
                childPlusButton3.setClickable(true);
                childMinusButton3.setClickable(true);
            }

            if ((childCount3 <= 4) && (childCount3 >= 0)){
                adultPlusButton3.setClickable(true);
                adultMinusButton3.setClickable(true);
                // Room 3's child rows for 1 to 4 children follow the same one, two, three, three
                // pattern.
                if(childCount3 == 1){
                    room3ChildRow1.setVisibility(View.VISIBLE);
                    room3ChildRow2.setVisibility(View.GONE);
                    room3ChildRow3.setVisibility(View.GONE);
                }else if(childCount3 == 2){
                    room3ChildRow1.setVisibility(View.VISIBLE);
                    room3ChildRow2.setVisibility(View.VISIBLE);
                    room3ChildRow3.setVisibility(View.GONE);
                }else if(childCount3 == 3){
                    room3ChildRow1.setVisibility(View.VISIBLE);
                    room3ChildRow2.setVisibility(View.VISIBLE);
                    room3ChildRow3.setVisibility(View.VISIBLE);
                }else if(childCount3 == 4){
                    room3ChildRow1.setVisibility(View.VISIBLE);
                    room3ChildRow2.setVisibility(View.VISIBLE);
                    room3ChildRow3.setVisibility(View.VISIBLE);
                }else if(childCount3 == 0){
                    room3ChildRow1.setVisibility(View.GONE);
                    room3ChildRow3.setVisibility(View.GONE);
                    room3ChildRow3.setVisibility(View.GONE);

                }
            }

            // Room 4 is laid out like room 2: adult buttons on the adult range check, and child
            // buttons plus rows on the child range check.
            if ((adultCount4 <=  4) && (adultCount4 > 0)){
                adultPlusButton4.setClickable(true);
                adultMinusButton4.setClickable(true);
            }

            if ((childCount4 <= 4) && (childCount4 >= 0)){
               childPlusButton4.setClickable(true);
               childMinusButton4.setClickable(true);
                if(childCount4 == 1){
                    room4ChildRow1.setVisibility(View.VISIBLE);
                    room4ChildRow2.setVisibility(View.GONE);
                    room4ChildRow3.setVisibility(View.GONE);
                }else if(childCount4 == 2){
                    room4ChildRow1.setVisibility(View.VISIBLE);
                    room4ChildRow2.setVisibility(View.VISIBLE);
                    room4ChildRow3.setVisibility(View.GONE);
                }else if(childCount4 == 3){
                    room4ChildRow1.setVisibility(View.VISIBLE);
                    room4ChildRow2.setVisibility(View.VISIBLE);
                    room4ChildRow3.setVisibility(View.VISIBLE);
                }else if(childCount4 == 4){
                    room4ChildRow1.setVisibility(View.VISIBLE);
                    room4ChildRow2.setVisibility(View.VISIBLE);
                    room4ChildRow3.setVisibility(View.VISIBLE);
                }else if(childCount4 == 0){
                    room4ChildRow1.setVisibility(View.GONE);
                    room4ChildRow2.setVisibility(View.GONE);
                    room4ChildRow3.setVisibility(View.GONE);
                }
            }
        }

        // All the work happens in onTextChanged, so this callback and beforeTextChanged stay
        // empty.
        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * When the room count display changes to n, this watcher shows the sections for rooms 2
     * through n and hides the rest.
     */
    private TextWatcher roomCountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // It reads the view's current text rather than the s argument; both reflect the same
            // setText call.
            String aa = roomCountView.getText().toString();

            // map the displayed room count "1".."4" to 0..3, anything else to -1
            int check = -1;
            switch (aa) {
                case "1":
                    check = 0;
                    break;
                case "2":
                    check = 1;
                    break;
                case "3":
                    check = 2;
                    break;
                case "4":
                    check = 3;
                    break;
            }

            // The section of the first room is not touched here. For example, "3" maps to 2, which
            // shows rooms 2 and 3 and hides room 4. There is no default branch, so text other than
            // "1" to "4" leaves the sections as they were.
            switch (check){
                case 0:
                    roomLayout2.setVisibility(View.GONE);
                    roomLayout3.setVisibility(View.GONE);
                    roomLayout4.setVisibility(View.GONE);
                    break;
                case 1:
                    roomLayout2.setVisibility(View.VISIBLE);
                    roomLayout3.setVisibility(View.GONE);
                    roomLayout4.setVisibility(View.GONE);
                    break;
                case 2:
                    roomLayout2.setVisibility(View.VISIBLE);
                    roomLayout3.setVisibility(View.VISIBLE);
                    roomLayout4.setVisibility(View.GONE);
                    break;
                case 3:
                    roomLayout2.setVisibility(View.VISIBLE);
                    roomLayout3.setVisibility(View.VISIBLE);
                    roomLayout4.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        // Each counter branch changes its int field first and its TextView second. For child and
        // room counts, that setText then fires the matching watcher; the adult displays have no
        // watcher.
        switch (v.getId()) {
            case R.id.adultcount_plus_button1:
                // Room 1 adds an adult only while the room holds fewer than 4 people. For example,
                // 2 adults and 2 children sum to 4, so the press does nothing.
                if ((adultCount1 <=  4) && ((adultCount1 + childCount1) < 4)){
                    adultCount1 = adultCount1 + 1;
                    adultCountView1.setText(String.valueOf(adultCount1));
                }
                break;
            case R.id.adultcount_minus_button1:
                // At least one adult always stays in the room.
                if (adultCount1 > 1) {
                    adultCount1 = adultCount1 - 1;
                    adultCountView1.setText(String.valueOf(adultCount1));
                }
                break;
            case R.id.childcount_plus_button1:
                // Both plus buttons share the sum limit, so raising children leaves less room for
                // adults. For example, 1 adult and 2 children sum to 3, so one more child is
                // allowed and then both plus buttons stop.
                if ((adultCount1 + childCount1) != 4) {
                    childCount1 = childCount1 + 1;
                    childCountView1.setText(String.valueOf(childCount1));
                }
                break;
            case R.id.childcount_minus_button1:
                // The child count never drops below zero.
                if (childCount1 != 0) {
                    childCount1 = childCount1 - 1;
                    childCountView1.setText(String.valueOf(childCount1));
                }
                break;
            // Rooms 2 to 4 write the limit as != 4. That works because each plus step raises a sum
            // that starts at 1 by exactly one, and the sum stops at 4.
            case R.id.adultcount_plus_button2:
                if ((childCount2 + adultCount2) != 4) {
                    adultCount2 = adultCount2 + 1;
                    adultCountView2.setText(String.valueOf(adultCount2));
                }
                break;
            case R.id.adultcount_minus_button2:
                if (adultCount2 != 1) {
                    adultCount2 = adultCount2 - 1;
                    adultCountView2.setText(String.valueOf(adultCount2));
                }
                break;
            case R.id.childcount_plus_button2:
                if ((adultCount2 + childCount2) != 4) {
                    childCount2 = childCount2 + 1;
                    childCountView2.setText(String.valueOf(childCount2));
                }
                break;
            case R.id.childcount_minus_button2:
                if (childCount2 != 0) {
                    childCount2 = childCount2 - 1;
                    childCountView2.setText(String.valueOf(childCount2));
                }
                break;
            case R.id.adultcount_plus_button3:
                if ((childCount3 + adultCount3) != 4) {
                    adultCount3 = adultCount3 + 1;
                    adultCountView3.setText(String.valueOf(adultCount3));
                }
                break;
            case R.id.adultcount_minus_button3:
                if (adultCount3 != 1) {
                    adultCount3 = adultCount3 - 1;
                    adultCountView3.setText(String.valueOf(adultCount3));
                }
                break;
            case R.id.childcount_plus_button3:
                if ((adultCount3 + childCount3 ) != 4) {
                    childCount3 = childCount3 + 1;
                    childCountView3.setText(String.valueOf(childCount3));
                }
                break;
            case R.id.childcount_minus_button3:
                if (childCount3 != 0) {
                    childCount3 = childCount3 - 1;
                    childCountView3.setText(String.valueOf(childCount3));
                }

                break;
            case R.id.adultcount_plus_button4:
                if ((childCount4 + adultCount4) != 4) {
                    adultCount4 = adultCount4 + 1;
                    adultCountView4.setText(String.valueOf(adultCount4));
                }
                break;
            case R.id.adultcount_minus_button4:
                if (adultCount4 != 1) {
                    adultCount4 = adultCount4 - 1;
                    adultCountView4.setText(String.valueOf(adultCount4));
                }
                break;
            case R.id.childcount_plus_button4:
                if ((adultCount4 + childCount4) != 4) {
                    childCount4 = childCount4 + 1;
                    childCountView4.setText(String.valueOf(childCount4));
                }
                break;
            case R.id.childcount_minus_button4:
                if (childCount4 != 0) {
                    childCount4 = childCount4 - 1;
                    childCountView4.setText(String.valueOf(childCount4));
                }
                break;
            case R.id.roomcount_plus_button:
                // The room count is capped at 4, the number of room sections this activity
                // manages.
                if (roomCount < 4) {
                    roomCount = roomCount + 1;
                    Log.d("value", String.valueOf(roomCount));
                    roomCountView.setText(String.valueOf(roomCount));

                }
                break;
            case R.id.roomcount_minus_button:
                // At least one room stays selected.
                if (roomCount > 1) {
                    roomCount = roomCount - 1;
                    Log.d("value", String.valueOf(roomCount));
                    roomCountView.setText(String.valueOf(roomCount));
                }
                break;

            case R.id.submit_button:
                // A second submit within 1000 ms of the last accepted one is ignored, so a double
                // tap cannot set the result or finish twice. elapsedRealtime is monotonic, so
                // changing the wall clock does not affect this check.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                int total,totalAdult,totalChild;
                String adult,child;
                // The displayed room count, not the roomCount field, decides how many rooms are
                // reported.
                String selectvalue = roomCountView.getText().toString();

                // All eight displays are parsed, including rooms that are hidden. Each must hold
                // an integer string, or parseInt throws NumberFormatException. Counts for rooms
                // past the selection are read but left out of the result.
                int adults1 = Integer.parseInt(adultCountView1.getText().toString());
                int children1 = Integer.parseInt(childCountView1.getText().toString());
                int adults2 = Integer.parseInt(adultCountView2.getText().toString());
                int children2 = Integer.parseInt(childCountView2.getText().toString());
                int adults3 = Integer.parseInt(adultCountView3.getText().toString());
                int children3 = Integer.parseInt(childCountView3.getText().toString());
                int adults4 = Integer.parseInt(adultCountView4.getText().toString());
                int children4 = Integer.parseInt(childCountView4.getText().toString());

                // This uses the same "1" to "4" mapping to 0 to 3 as roomCountWatcher.
                int check = -1;
                switch (selectvalue) {
                    case "1":
                        check = 0;
                        break;
                    case "2":
                        check = 1;
                        break;
                    case "3":
                        check = 2;
                        break;
                    case "4":
                        check = 3;
                        break;
                }

                // For n rooms, the first n rooms' counts are joined in room order with commas, and
                // total is adults plus children across those rooms.
                switch (check){
                    case 0:
                        adult = adultCountView1.getText().toString();
                        child = childCountView1.getText().toString();
                        totalAdult = adults1;
                        totalChild = children1;
                        total = adults1+children1;
                        break;
                    // For example, two rooms with 2 adults + 1 child and 1 adult + 0 children give
                    // adult "2,1", child "1,0", total 4, totalAdult 3 and totalChild 1.
                    case 1:
                        adult = adultCountView1.getText().toString() + "," +adultCountView2.getText().toString();
                        child = childCountView1.getText().toString() + "," + childCountView2.getText().toString();
                        total = adults1+children1+adults2+children2;
                        totalAdult = adults1+adults2;
                        totalChild = children1+children2;
                        break;
                    case 2:
                        adult = adultCountView1.getText().toString() + "," +adultCountView2.getText().toString()+ "," + adultCountView3.getText().toString();
                        child = childCountView1.getText().toString() + "," + childCountView2.getText().toString()+ "," + childCountView3.getText().toString();
                        total = adults1+children1+adults2+children2+adults3+children3;
                        totalAdult = adults1+adults2+adults3;
                        totalChild = children1+children2+children3;
                        break;
                    case 3:
                        adult = adultCountView1.getText().toString() + "," +adultCountView2.getText().toString()+ "," + adultCountView3.getText().toString()+ "," + adultCountView4.getText().toString();
                        child = childCountView1.getText().toString() + "," + childCountView2.getText().toString()+ "," + childCountView3.getText().toString()+ "," + childCountView4.getText().toString();
                        total = adults1+children1+adults2+children2+adults4+children4+adults3+children3;
                        totalAdult = adults1+adults2+adults3+adults4;
                        totalChild = children1+children2+children3+children4;
                        break;
                    // Room text outside "1" to "4" produces null lists and zero totals.
                    default:
                        adult = null;
                        child = null;
                        total = 0;
                        totalAdult = 0;
                        totalChild = 0;
                        break;
                }

                // The fragment receives rooms, the two comma lists and the total. Unlike the
                // intent, it gets no separate adult and child totals.
                Bundle bundle = new Bundle();
                bundle.putString("rooms",selectvalue);
                bundle.putString("adult",adult);
                bundle.putString("child",child);
                bundle.putString("total",String.valueOf(total));
                resultFragment.setArguments(bundle);
                // The caller receives every value as a String extra, counts included, with action
                // set to "success".
                Intent returnIntent = new Intent();
                returnIntent.putExtra("action","success");
                returnIntent.putExtra("rooms",selectvalue);
                returnIntent.putExtra("adult",adult);
                returnIntent.putExtra("adult_count",String.valueOf(totalAdult));
                returnIntent.putExtra("child",child);
                returnIntent.putExtra("child_count",String.valueOf(totalChild));
                returnIntent.putExtra("total",String.valueOf(total));
                // Result code 3 is a custom code and is not RESULT_OK (-1), so a caller comparing
                // against RESULT_OK won't match it. finish() then closes the activity, which
                // returns the intent to the caller.
                setResult(3,returnIntent);
                finish();
                break;
        }
    }
}
