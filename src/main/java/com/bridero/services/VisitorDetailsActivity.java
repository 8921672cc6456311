/*
 * Collects a room count of one to four plus adult and child numbers for each room, then returns
 * them to whatever started this activity. onCreate applies the saved language and theme, inflates
 * the layout, binds every counter view and button, and sends all clicks to onClick. onClick keeps
 * the counts in int fields and copies each new value into its TextView. Two TextWatchers react to
 * those text changes: one shows child rows inside each room, the other shows the room 2 to 4
 * panels. Submit reads the texts back, builds comma-joined per-room strings and totals, puts them
 * in the result intent and finishes.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
 * One listener serves every button, so onClick tells the buttons apart by view id and needs no
 * per-button listener objects.
 */
public class VisitorDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView adultCountText1;
    private TextView childCountText1;
    private TextView roomCountText;
    private Button roomPlusButton;
    private Button roomMinusButton;
    private Button adultPlusButton1;
    private Button adultMinusButton1;
    private Button childPlusButton1;
    private Button childMinusButton1;
    private Button adultPlusButton2;
    private Button adultMinusButton2;
    private Button childPlusButton2;
    private Button childMinusButton2;
    private Button adultPlusButton3;
    private Button adultMinusButton3;
    private Button childPlusButton3;
    private Button childMinusButton3;
    private Button adultPlusButton4;
    private Button adultMinusButton4;
    private Button childPlusButton4;
    private Button childMinusButton4;
    /**
     * Starts at 0, not 1, so the first plus tap sets it to 1; after that, plus stops at 4 and
     * minus stops at 1.
     */
    private int roomCount;
    /**
     * Each room starts at one adult and no children, and onClick keeps adults at 1 or more and
     * children at 0 or more, with the two adding up to at most 4 in each room.
     */
    private int adultCount1 = 1;
    private int childCount1 = 0;
    private TextView adultCountText2;
    private TextView childCountText2;
    private int adultCount2 = 1;
    private int childCount2 = 0;
    private TextView adultCountText3;
    private TextView childCountText3;
    private int adultCount3 = 1;
    private int childCount3 = 0;
    private TextView adultCountText4;
    private TextView childCountText4;
    private int adultCount4 = 1;
    private int childCount4 = 0;
    /**
     * Room panels 2 to 4 are hidden in onCreate and later shown by roomCountWatcher; the room1
     * slot rows belong to room 1's child section and are switched by guestCountWatcher.
     */
    private LinearLayout room2Layout, room3Layout, room4Layout, room1SlotRow1, room1SlotRow2, room1SlotRow3;
    /**
     * Created once in onCreate and given a Bundle of rooms, adult, child and total strings on each
     * submit that passes the one-second tap guard.
     */
    private GuestSummaryFragment resultFragment;
    /**
     * elapsedRealtime of the last accepted submit tap; starting at 0 means the first tap is
     * accepted once the device has been up for more than a second.
     */
    private long lastClickTime = 0;
    private LinearLayout room2SlotRow1, room2SlotRow2, room2SlotRow3;
    private LinearLayout room3SlotRow1, room3SlotRow2, room3SlotRow3;
    private LinearLayout room4SlotRow1, room4SlotRow2, room4SlotRow3;
    /**
     * Locale and theme are set before setContentView, so the inflated layout picks up the chosen
     * language's strings and the theme's styles; moving these steps after inflation would leave
     * the first screen in the old language and theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this);
        // The language code is stored under "pref_lang", and "en" is used when no value has been
        // saved yet.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = preferences.getString("pref_lang", "en");
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        // A fresh Configuration holds only the locale, and updateConfiguration applies it to this
        // activity's resources.
        Configuration config = new Configuration();
        // Configuration.setLocale exists only from API 17, so on older releases the configuration
        // is applied without the locale field set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        }
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        // The accent style is laid over the base theme with force set to true, so its attributes
        // replace the matching ones in the base theme.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        // Initialize the guest_count text views
        setContentView(R.layout.activity_visitor_details_activity);
        // Each room has one adult count view and one child count view; submit parses these texts,
        // so their values must stay numeric.
        adultCountText1 = findViewById(R.id.adultcount_textview1);
        childCountText1 = findViewById(R.id.childcount_value_textview1);

        adultCountText2 = findViewById(R.id.adultcount_textview2);
        childCountText2 = findViewById(R.id.childcount_value_textview2);

        adultCountText3 = findViewById(R.id.adultcount_textview3);
        childCountText3 = findViewById(R.id.childcount_value_textview3);

        adultCountText4 = findViewById(R.id.adultcount_textview4);
        childCountText4 = findViewById(R.id.childcount_value_textview4);

        // Each room has three child rows, shown one, two or all three at a time depending on that
        // room's child count.
        room1SlotRow1 = findViewById(R.id.child11);
        room1SlotRow2 = findViewById(R.id.child12);
        room1SlotRow3 = findViewById(R.id.child13);

        Button submitButton = findViewById(R.id.submit_button);

        // This view shows the room count; its text changes drive roomCountWatcher, and submit
        // reads it as the "rooms" value.
        roomCountText = findViewById(R.id.spinneritem);

        room2SlotRow1 = findViewById(R.id.child21);
        room2SlotRow2 = findViewById(R.id.child22);
        room2SlotRow3 = findViewById(R.id.child23);

        room3SlotRow1 = findViewById(R.id.child31);
        room3SlotRow2 = findViewById(R.id.child32);
        room3SlotRow3 = findViewById(R.id.child33);

        room4SlotRow1 = findViewById(R.id.child41);
        room4SlotRow2 = findViewById(R.id.child42);
        room4SlotRow3 = findViewById(R.id.child43);

        // Initialize the plus and minus buttons for room 1
        adultPlusButton1 = findViewById(R.id.adultcount_plus_button1);
        adultMinusButton1 = findViewById(R.id.adultcount_minus_button1);
        childPlusButton1 = findViewById(R.id.childcount_plus_button1);
        childMinusButton1 = findViewById(R.id.childcount_minus_button1);

        // Initialize the plus and minus buttons for room 2
        adultPlusButton2 = findViewById(R.id.adultcount_plus_button2);
        adultMinusButton2 = findViewById(R.id.adultcount_minus_button2);
        childPlusButton2 = findViewById(R.id.childcount_plus_button2);
        childMinusButton2 = findViewById(R.id.childcount_minus_button2);

        // Initialize the plus and minus buttons for room 3
        childPlusButton3 = findViewById(R.id.childcount_plus_button3);
        childMinusButton3 = findViewById(R.id.childcount_minus_button3);
        adultPlusButton3 = findViewById(R.id.adultcount_plus_button3);
        adultMinusButton3 = findViewById(R.id.adultcount_minus_button3);

        // Initialize the plus and minus buttons for room 4
        adultPlusButton4 = findViewById(R.id.adultcount_plus_button4);
        adultMinusButton4 = findViewById(R.id.adultcount_minus_button4);
        childPlusButton4 = findViewById(R.id.childcount_plus_button4);
        childMinusButton4 = findViewById(R.id.childcount_minus_button4);

        // The room plus and minus buttons change roomCount, and its text view then shows or hides
        // the extra room panels.
        roomPlusButton = findViewById(R.id.roomcount_plus_button);
        roomMinusButton = findViewById(R.id.roomcount_minus_button);
        room2Layout = findViewById(R.id.room2);
        room3Layout = findViewById(R.id.room3);
        room4Layout = findViewById(R.id.room4);

        // Initially hide the room2Layout, room3Layout, and room4Layout
        room2Layout.setVisibility(View.GONE);
        room3Layout.setVisibility(View.GONE);
        room4Layout.setVisibility(View.GONE);

        // Initialize the result fragment
        resultFragment = new GuestSummaryFragment();


        // Set click listeners for room 1
        adultPlusButton1.setOnClickListener(this);
        // All buttons, including room and submit, share this activity as their listener, so every
        // tap goes through the single switch in onClick.
        adultMinusButton1.setOnClickListener(this);
        childPlusButton1.setOnClickListener(this);
        childMinusButton1.setOnClickListener(this);

        // Set click listeners for room 2
        adultPlusButton2.setOnClickListener(this);
        adultMinusButton2.setOnClickListener(this);
        childPlusButton2.setOnClickListener(this);
        childMinusButton2.setOnClickListener(this);

        // Set click listeners for room 3
        childPlusButton3.setOnClickListener(this);
        childMinusButton3.setOnClickListener(this);
        adultPlusButton3.setOnClickListener(this);
        adultMinusButton3.setOnClickListener(this);

        // Set click listeners for room 4
        adultPlusButton4.setOnClickListener(this);
        adultMinusButton4.setOnClickListener(this);
        childPlusButton4.setOnClickListener(this);
        childMinusButton4.setOnClickListener(this);

        roomPlusButton.setOnClickListener(this);
        roomMinusButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Add text watcher for the child count text views
        childCountText1.addTextChangedListener(guestCountWatcher);
        // Only the child count texts are watched; adult changes alone do not rerun
        // guestCountWatcher, but each run rereads every room's fields.
        childCountText2.addTextChangedListener(guestCountWatcher);
        childCountText3.addTextChangedListener(guestCountWatcher);
        childCountText4.addTextChangedListener(guestCountWatcher);

        // Add text watcher for the room_count text view
        roomCountText.addTextChangedListener(roomCountWatcher);
    }

    /**
     * Each counter case changes its int field first and then calls setText, so when setText
     * triggers a TextWatcher, the watcher already sees the new field value.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.adultcount_plus_button1:
                // For room 1, adults can grow only while adults plus children is below 4; with 2
                // adults and 1 child the sum is 3, so the tap raises adults to 3 and the next tap
                // is refused.
                if (adultCount1 <= 4 && adultCount1 + childCount1 < 4) {
                    adultCount1++;
                    adultCountText1.setText(String.valueOf(adultCount1));

                }
                break;
            case R.id.adultcount_minus_button1:
                // Adults never drop below 1, so each room always keeps at least one adult.
                if (adultCount1 > 1) {
                    adultCount1--;
                    adultCountText1.setText(String.valueOf(adultCount1));
                }
                break;
            case R.id.childcount_plus_button1:
                // The shared cap of 4 applies to children too: with 1 adult and 3 children the sum
                // is 4, so the tap does nothing.
                if (adultCount1 + childCount1 != 4) {
                    childCount1++;
                    childCountText1.setText(String.valueOf(childCount1));
                }
                break;
            case R.id.childcount_minus_button1:
                // Children stop at 0; this setText also runs guestCountWatcher, which hides rows
                // as the count falls.
                if (childCount1 != 0) {
                    childCount1--;
                    childCountText1.setText(String.valueOf(childCount1));
                }
                break;

            case R.id.adultcount_plus_button2:
                // Rooms 2 to 4 use the same rule as room 1: block the increase once adults plus
                // children equals 4; since the sum starts at 1 and goes up by one per tap, it can
                // never pass 4.
                if (childCount2 + adultCount2 != 4) {
                    adultCount2++;
                    adultCountText2.setText(String.valueOf(adultCount2));
                }
                break;
            case R.id.adultcount_minus_button2:
                if (adultCount2 != 1) {
                    adultCount2--;
                    adultCountText2.setText(String.valueOf(adultCount2));
                }
                break;
            case R.id.childcount_plus_button2:
                if (adultCount2 + childCount2 != 4) {
                    childCount2++;
                    childCountText2.setText(String.valueOf(childCount2));
                }
                break;
            case R.id.childcount_minus_button2:
                if (childCount2 != 0) {
                    childCount2--;
                    childCountText2.setText(String.valueOf(childCount2));
                }
                break;

            case R.id.adultcount_plus_button3:
                if (childCount3 + adultCount3 != 4) {
                    adultCount3++;
                    adultCountText3.setText(String.valueOf(adultCount3));
                }
                break;
            case R.id.adultcount_minus_button3:
                if (adultCount3 != 1) {
                    adultCount3--;
                    adultCountText3.setText(String.valueOf(adultCount3));
                }
                break;
            case R.id.childcount_plus_button3:
                if (adultCount3 + childCount3 != 4) {
                    childCount3++;
                    childCountText3.setText(String.valueOf(childCount3));
                }
                break;
            case R.id.childcount_minus_button3:
                if (childCount3 != 0) {
                    childCount3--;
                    childCountText3.setText(String.valueOf(childCount3));
                }
                break;

            case R.id.adultcount_plus_button4:
                if (childCount4 + adultCount4 != 4) {
                    adultCount4++;
                    adultCountText4.setText(String.valueOf(adultCount4));
                }
                break;
            case R.id.adultcount_minus_button4:
                if (adultCount4 != 1) {
                    adultCount4--;
                    adultCountText4.setText(String.valueOf(adultCount4));
                }
                break;
            case R.id.childcount_plus_button4:
                if (adultCount4 + childCount4 != 4) {
                    childCount4++;
                    childCountText4.setText(String.valueOf(childCount4));
                }
                break;
            case R.id.childcount_minus_button4:
                if (childCount4 != 0) {
                    childCount4--;
                    childCountText4.setText(String.valueOf(childCount4));
                }
                break;

            case R.id.roomcount_plus_button:
                // Caps rooms at 4 because the layout has exactly four room panels; the setText
                // below triggers roomCountWatcher, which shows the matching panels.
                if (roomCount < 4) {
                    roomCount++;
                    Log.d("value", String.valueOf(roomCount));
                    roomCountText.setText(String.valueOf(roomCount));
                }
                break;
            case R.id.roomcount_minus_button:
                // Rooms cannot go below 1; with roomCount at 0 before the first plus tap, this
                // does nothing.
                if (roomCount > 1) {
                    roomCount--;
                    Log.d("value", String.valueOf(roomCount));
                    roomCountText.setText(String.valueOf(roomCount));
                }
                break;
            // Submit turns the on-screen counts into the activity result and closes the screen.
            case R.id.submit_button:
                // prevent multiple rapid clicks
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    // A second tap within 1000 ms of the last accepted one is ignored: accepted at
                    // 5000 ms, a tap at 5600 ms returns here because 600 is less than 1000.
                    return;
                }
                // Stored only for accepted taps, so a run of quick taps is measured from the first
                // one, not from the latest.
                lastClickTime = SystemClock.elapsedRealtime();

                // handle button click
                String rooms,adult_string,child_string;
                // The room count is read as text, so the switch below matches the strings "1" to
                // "4" and not the roomCount field.
                rooms = roomCountText.getText().toString();
                // All eight counts are parsed even when fewer rooms are chosen; Integer.parseInt
                // throws NumberFormatException if any of these texts is not a plain integer.
                int adultVal = Integer.parseInt(adultCountText1.getText().toString());
                int childVal = Integer.parseInt(childCountText1.getText().toString());
                int adultVal2 = Integer.parseInt(adultCountText2.getText().toString());
                int childVal2 = Integer.parseInt(childCountText2.getText().toString());
                int adultVal3 = Integer.parseInt(adultCountText3.getText().toString());
                int childVal3 = Integer.parseInt(childCountText3.getText().toString());
                int adultVal4 = Integer.parseInt(adultCountText4.getText().toString());
                int childVal4 = Integer.parseInt(childCountText4.getText().toString());
                // The per-type totals stay 0 unless a room case below sets them.
                int adult_count = 0, child_count = 0,total = 0;
                // Each case joins the first N rooms' counts with commas and sums them; for rooms
                // "2" with room 1 at 2 adults and 1 child and room 2 at 1 adult and 0 children,
                // adult_string is "2,1", child_string is "1,0", total is 4, adult_count is 3 and
                // child_count is 1.
                switch (rooms) {
                    case "1":
                        adult_string = adultCountText1.getText().toString();
                        child_string=childCountText1.getText().toString();
                        total= adultVal + childVal;
                        adult_count=adultVal;
                        child_count=childVal;
                        break;
                    case "2":
                        adult_string = adultCountText1.getText().toString()+","+adultCountText2.getText().toString();
                        child_string=childCountText1.getText().toString()+","+childCountText2.getText().toString();
                        total= adultVal + childVal + adultVal2 + childVal2;
                        adult_count=adultVal + adultVal2;
                        child_count=childVal + childVal2;
                        break;
                    case "3":
                        adult_string = adultCountText1.getText().toString()+","+adultCountText2.getText().toString()+","+adultCountText3.getText().toString();
                        child_string=childCountText1.getText().toString()+","+childCountText2.getText().toString()+","+childCountText3.getText().toString();
                        total= adultVal + childVal + adultVal2 + childVal2 + adultVal3 + childVal3;
                        adult_count=adultVal + adultVal2 + adultVal3;
                        child_count=childVal + childVal2 + childVal3;
                        break;
                    case "4":
                        adult_string = adultCountText1.getText().toString()+","+adultCountText2.getText().toString()+","+adultCountText3.getText().toString()+","+adultCountText4.getText().toString();
                        child_string=childCountText1.getText().toString()+","+childCountText2.getText().toString()+","+childCountText3.getText().toString()+","+childCountText4.getText().toString();
                        // Covers all four rooms; addition order does not matter, so room 4 being
                        // added before room 3 gives the same sum.
                        total= adultVal + childVal + adultVal2 + childVal2 + adultVal4 + childVal4+ adultVal3 + childVal3;
                        adult_count=adultVal + adultVal2 + adultVal3 + adultVal4;
                        child_count=childVal + childVal2 + childVal3 + childVal4;
                        break;
                    // Any other room text, such as one never set by the plus button, yields null
                    // strings and zero counts, and these are still returned as a successful
                    // result.
                    default:
                        adult_string = null;
                        child_string=null;
                        total=0;
                        break;
                }
                // The fragment receives the per-room strings and the total, but not the separate
                // adult and child totals.
                Bundle bundle=new Bundle();
                bundle.putString("rooms",rooms);
                bundle.putString("adult",adult_string);
                bundle.putString("child",child_string);
                bundle.putString("total",String.valueOf(total));
                resultFragment.setArguments(bundle);
                // The result carries both the comma-joined per-room strings and the summed counts,
                // all stored as Strings, with "action" set to "success".
                Intent intent=new Intent();
                intent.putExtra("action", "success");
                intent.putExtra("rooms", rooms);
                intent.putExtra("adult", adult_string);
                intent.putExtra("adult_count", String.valueOf(adult_count));
                intent.putExtra("child", child_string);
                intent.putExtra("child_count", String.valueOf(child_count));
                intent.putExtra("total", String.valueOf(total));
                // Result code 3 is what the calling activity receives with this intent; finish
                // then closes this screen.
                setResult(3, intent);
                finish();

                break;
        }
    }
    /**
     * Reruns on every change to any room's child count text, reading the int fields rather than
     * the new text in s, and makes each room's plus and minus buttons clickable and its child rows
     * match that room's child count.
     */
    private TextWatcher guestCountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        // The rooms are handled one after another with separate if blocks, so each run updates all
        // four rooms, including hidden ones.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enable the plus and minus buttons for room 1 and show its child rows
            if ((adultCount1 <= 4 && adultCount1>0)
                    && (childCount1 <= 4  && childCount1>=0)) {
                // Room 1 handles adult and child buttons in one combined range check, while the
                // later rooms check adults and children separately.
                adultPlusButton1.setClickable(true);
                adultMinusButton1.setClickable(true);
                childPlusButton1.setClickable(true);
                childMinusButton1.setClickable(true);

                // One child shows row 1, two show rows 1 and 2, and three or four show all three
                // rows, because each room has only three rows.
                if (childCount1 == 1) {
                    room1SlotRow1.setVisibility(View.VISIBLE);
                    room1SlotRow2.setVisibility(View.GONE);
                    room1SlotRow3.setVisibility(View.GONE);
                } else if (childCount1 == 2) {
                    room1SlotRow1.setVisibility(View.VISIBLE);
                    room1SlotRow2.setVisibility(View.VISIBLE);
                    room1SlotRow3.setVisibility(View.GONE);
                } else if (childCount1 == 3) {
                    room1SlotRow1.setVisibility(View.VISIBLE);
                    room1SlotRow2.setVisibility(View.VISIBLE);
                    room1SlotRow3.setVisibility(View.VISIBLE);
                } else if( childCount1 == 4) {
                    // Four children use the same three rows as three, since there is no fourth row
                    // to show.
                    room1SlotRow1.setVisibility(View.VISIBLE);
                    room1SlotRow2.setVisibility(View.VISIBLE);
                    room1SlotRow3.setVisibility(View.VISIBLE);
                } else if ( childCount1 == 0) {
                    room1SlotRow1.setVisibility(View.GONE);
                    room1SlotRow2.setVisibility(View.GONE);
                    room1SlotRow3.setVisibility(View.GONE);
                }
            }

            // Enable the plus and minus buttons for room 2 and show its child rows
            if ((adultCount2 <= 4 && adultCount2>0))
            {
                // Room 2's adult buttons depend only on its adult count being from 1 to 4, which
                // onClick already keeps.
                adultPlusButton2.setClickable(true);
                adultMinusButton2.setClickable(true);
            }
            // Room 2's child buttons and rows depend only on its child count being from 0 to 4.
            if( (childCount2 <= 4 && childCount2>=0))
            {
                childPlusButton2.setClickable(true);
                childMinusButton2.setClickable(true);
                // Same row rule as room 1: 0 hides all three rows, 1 shows one, 2 shows two, and 3
                // or 4 show all three.
                if (childCount2 == 1) {
                    room2SlotRow1.setVisibility(View.VISIBLE);
                    room2SlotRow2.setVisibility(View.GONE);
                    room2SlotRow3.setVisibility(View.GONE);
                } else if (childCount2 == 2) {
                    room2SlotRow1.setVisibility(View.VISIBLE);
                    room2SlotRow2.setVisibility(View.VISIBLE);
                    room2SlotRow3.setVisibility(View.GONE);
                } else if (childCount2 == 3) {
                    room2SlotRow1.setVisibility(View.VISIBLE);
                    room2SlotRow2.setVisibility(View.VISIBLE);
                    room2SlotRow3.setVisibility(View.VISIBLE);
                } else if ( childCount2 == 4) {
                    room2SlotRow1.setVisibility(View.VISIBLE);
                    room2SlotRow2.setVisibility(View.VISIBLE);
                    room2SlotRow3.setVisibility(View.VISIBLE);
                }else if (childCount2 == 0 ) {
                        room2SlotRow1.setVisibility(View.GONE);
                        room2SlotRow2.setVisibility(View.GONE);
                        room2SlotRow3.setVisibility(View.GONE);
                    }

            }
            // Enable the plus and minus buttons for room 3 and show its child rows
            if ((adultCount3 <= 4 && adultCount3>0) )
            {
                // Room 3 runs its own adult and child range checks, each making two of its four
                // buttons clickable.
                childPlusButton3.setClickable(true);
                childMinusButton3.setClickable(true);
            }

            // Its child count decides which room 3 rows are shown, using the same one, two or
            // three row steps as the other rooms.
            if (childCount3 <= 4  && childCount3>=0)
            {
                adultPlusButton3.setClickable(true);
                adultMinusButton3.setClickable(true);
                // Counts 1 to 4 map to rows here just as in room 1; the 0 branch is what hides
                // room 3's rows again.
                if (childCount3 == 1) {
                    room3SlotRow1.setVisibility(View.VISIBLE);
                    room3SlotRow2.setVisibility(View.GONE);
                    room3SlotRow3.setVisibility(View.GONE);
                } else if (childCount3 == 2) {
                    room3SlotRow1.setVisibility(View.VISIBLE);
                    room3SlotRow2.setVisibility(View.VISIBLE);
                    room3SlotRow3.setVisibility(View.GONE);
                } else if (childCount3 == 3) {
                    room3SlotRow1.setVisibility(View.VISIBLE);
                    room3SlotRow2.setVisibility(View.VISIBLE);
                    room3SlotRow3.setVisibility(View.VISIBLE);
                } else if ( childCount3 == 4) {
                    room3SlotRow1.setVisibility(View.VISIBLE);
                    room3SlotRow2.setVisibility(View.VISIBLE);
                    room3SlotRow3.setVisibility(View.VISIBLE);
                } else if (childCount3 == 0) {
                    room3SlotRow1.setVisibility(View.GONE);
                    room3SlotRow3.setVisibility(View.GONE);
                    room3SlotRow3.setVisibility(View.GONE);
                }
            }
            // Enable the plus and minus buttons for room 4 and show its child rows
            if ((adultCount4 <= 4 && adultCount4>0) )
            {
                // Room 4 follows room 2's layout of checks: adult range for the adult buttons,
                // child range for the child buttons and rows.
                adultPlusButton4.setClickable(true);
                adultMinusButton4.setClickable(true);
            }
            // A child count of 0 to 4 makes room 4's child buttons clickable before its rows are
            // updated.
            if (childCount4 <= 4  && childCount4>=0)
            {
                childPlusButton4.setClickable(true);
                childMinusButton4.setClickable(true);
                // Row visibility for room 4 follows the same steps, so three and four children
                // look the same.
                if (childCount4 == 1) {
                    room4SlotRow1.setVisibility(View.VISIBLE);
                    room4SlotRow2.setVisibility(View.GONE);
                    room4SlotRow3.setVisibility(View.GONE);
                } else if (childCount4 == 2) {
                    room4SlotRow1.setVisibility(View.VISIBLE);
                    room4SlotRow2.setVisibility(View.VISIBLE);
                    room4SlotRow3.setVisibility(View.GONE);
                } else if (childCount4 == 3) {
                    room4SlotRow1.setVisibility(View.VISIBLE);
                    room4SlotRow2.setVisibility(View.VISIBLE);
                    room4SlotRow3.setVisibility(View.VISIBLE);
                } else if ( childCount4 == 4) {
                    room4SlotRow1.setVisibility(View.VISIBLE);
                    room4SlotRow2.setVisibility(View.VISIBLE);
                    room4SlotRow3.setVisibility(View.VISIBLE);
                } else if (childCount4 == 0) {
                    room4SlotRow1.setVisibility(View.GONE);
                    room4SlotRow2.setVisibility(View.GONE);
                    room4SlotRow3.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Create a text watcher for the room_count text view.
     */
    private TextWatcher roomCountWatcher = new TextWatcher() {
        // Nothing needs to happen before the text changes; all the work happens in onTextChanged.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Fires on every change to the room count text, including each setText from the room plus
        // and minus buttons.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Show the room layouts matching the room_count value
            String roomCountStr = roomCountText.getText().toString();
            // This local variable hides the roomCount field; it starts at -1 so any text other
            // than "1" to "4" matches no case below and leaves the panel visibility as it is.
            int roomCount = -1;
            // Maps the text to a number without parseInt, so empty or non-numeric text cannot
            // throw here.
            switch (roomCountStr) {
                case "1":
                    roomCount = 1;
                    break;
                case "2":
                    roomCount = 2;
                    break;
                case "3":
                    roomCount = 3;
                    break;
                case "4":
                    roomCount = 4;
                    break;
            }
            // Room 1 has no panel switch because it is always shown; rooms 2 to 4 are shown in
            // order, so a count of N shows panels 2 to N and hides the rest.
            switch (roomCount) {
                // A count of 1 hides all extra panels, which is what the room minus button reaches
                // at its lower limit.
                case 1:
                    room2Layout.setVisibility(View.GONE);
                    room3Layout.setVisibility(View.GONE);
                    room4Layout.setVisibility(View.GONE);
                    break;
                // Two rooms show only the room 2 panel; the hidden panels keep their counts, but
                // submit reads only the rooms named by the count.
                case 2:
                    room2Layout.setVisibility(View.VISIBLE);
                    room3Layout.setVisibility(View.GONE);
                    room4Layout.setVisibility(View.GONE);
                    break;
                case 3:
                    room2Layout.setVisibility(View.VISIBLE);
                    room3Layout.setVisibility(View.VISIBLE);
                    room4Layout.setVisibility(View.GONE);
                    break;
                case 4:
                    room2Layout.setVisibility(View.VISIBLE);
                    room3Layout.setVisibility(View.VISIBLE);
                    room4Layout.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
