/*
 * Lets the user pick a discount from two tabs, loyalty points and coupon codes, then forwards the
 * incoming extras with the chosen offer and the reduced amount to the payment screen. The tab
 * layout drives the view pager, and switching tabs clears any current discount. The current offer
 * lives in the offerType, offerValue and offerAmount fields, which are read when Next is pressed.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class OffersActivity2 extends AppCompatActivity implements View.OnClickListener {

    Bundle extras;
    /**
     * The defaults describe the no-offer state that resetDiscount also restores: type "None",
     * value "0" and amount 0.
     */
    String discountText = "0", offerType = "None", offerValue = "0", amount = "0";
    double offerAmount = 0;
    TextView discountDescView;
    SeekBar discountSeekBar;
    private Intent intent;
    private SharedPreferences prefs;
    private ViewPager viewPager;
    private FirebaseAnalytics mFirebaseAnalytics;
    private OffersPagerAdapter pagerAdapter;
    private String couponCode = "", offerId = "", offerAmt = "";
    private int maxDiscount = 100;
    /**
     * Elapsed-realtime time of the last accepted click, used to drop repeat presses within one
     * second.
     */
    private long lastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The theme is set before super.onCreate so the window is built with it.
        setTheme(new ThemeHelper(OffersActivity2.this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(OffersActivity2.this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
        Locale locale = new Locale(prefs.getString("pref_lang", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        setContentView(R.layout.offers_layout);
        new NetworkChecker(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.select_offers));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onBackPressed();
            }
        });

        intent = getIntent();
        // The launching intent's extras are kept, then extended and forwarded to the payment
        // screen, so they are expected to carry final_amount.
        extras = intent.getExtras();

        ((Button) findViewById(R.id.next_button)).setOnClickListener(this);

        discountDescView = findViewById(R.id.discount_desc_text);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        pagerAdapter = new OffersPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        TabLayout tabLayout = findViewById(R.id.tabanim_tabs1);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Either tab resets the discount, so an offer chosen on one tab is not kept after
                // moving to the other.
                switch (tab.getPosition()) {
                    case 0:
                        resetDiscount();
                        Log.e("tab", "111");
                        break;
                    case 1:
                        Log.e("tab", "22");

                        resetDiscount();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }


        });
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);

    }

    @Override
    public void onResume() {
        Log.i("message", "offer resume");
        super.onResume();
        try {
            // amount is refreshed from the extras on each resume; if the activity started without
            // extras, the exception is caught and only logged.
            amount = extras.getString("amount");
        } catch (Exception e) {
            Log.e("crash", "offer resume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Clicks less than 1000 ms after the last accepted one are ignored. For example, a press
        // at 5000 ms is accepted and one at 5600 ms returns early. Since a rejected press does not
        // update lastClickTime, the next press can be accepted from 6000 ms on.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            Log.i("fast press ", "returning");
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        try {
            int id = v.getId();
            if (id == R.id.next_button) {
                Log.i(offerType, offerValue + String.valueOf(offerAmount));

                Intent myIntent2 = new Intent(OffersActivity2.this, PaymentsActivity.class);

                // The offer is written into the same extras bundle before it is forwarded, so the
                // payment screen receives everything the launcher sent plus these keys.
                extras.putString("offer_type", offerType);
                extras.putString("offer_val", offerValue);
                extras.putDouble("offer_amount", offerAmount);
                // The payable amount is final_amount minus the discount: "500" with an offerAmount
                // of 50 gives 450.0, stored back as "450.0". A missing or non-numeric final_amount
                // throws, the catch logs it, and no payment screen starts.
                double paidAmt = Double.parseDouble(extras.getString("final_amount")) - offerAmount;

                amount = String.valueOf(paidAmt);
                extras.putString("amount", amount);

                myIntent2.putExtras(extras);
                // Request code 200 identifies the reply from the payment screen.
                startActivityForResult(myIntent2, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the selected offer back to the no-offer state and shows the no-discount message in
     * red; the seek bar is reset only if one has been assigned.
     */
    final void resetDiscount() {
        try {

            offerAmount = 0;
            discountDescView.setTextColor(getResources().getColor(R.color.red_400));
            discountDescView.setText("No discounts availed yet !");
            offerType = "None";
            offerValue = "0";
            if (discountSeekBar != null)
                discountSeekBar.setProgress(0);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the two pager pages: position 0 is the loyalty fragment and any other position the
     * coupon fragment, with matching tab titles.
     */
    public final class OffersPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        OffersPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            Log.i("pos is", String.valueOf(position));
            if (position == 0)
                return new LoyaltyFragment();
            else
                return new CouponsFragment();

        }

        @Override
        public final int getCount() {
            // Two pages, matching the two tabs that setupWithViewPager creates from getPageTitle.
            return 2;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            if (position == 0)
                return "LOYALTY POINTS";
            else
                return "COUPON CODES";
        }
    }

}
