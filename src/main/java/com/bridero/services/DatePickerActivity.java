/*
 * Lets the user pick a from-date and a to-date on two calendar pages and returns both, as
 * timestamps and display strings, to the caller with result code 23. onCreate applies the stored
 * theme and language, wires a two-page ViewPager to the tab strip and sets up both CalendarViews.
 * Picking a from-date moves the to-calendar's minimum to it, clears a to-date that now falls
 * before it and flips to the second page. Picking a to-date stores it as end of day. The select
 * button returns the range only once both timestamps are set, while back returns a cancelled
 * result.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatePickerActivity extends AppCompatActivity implements View.OnClickListener {

    private Button dateSelectButton;
    private TabLayout tabLayout;
    private String fromDate = "";
    private String toDate = "";
    private String fromDateTime = "";
    private String toDateTime = "";
    private String fromDisplayDate = "";
    private String toDisplayDate = "";
    /**
     * Produces the from timestamp at midnight of the picked day; fixed-width yyyy-MM-dd HH:mm:ss
     * strings sort in time order, which the string comparison in the from listener relies on.
     */
    private final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Used for the to timestamp, to which 23:59:59 is appended so the range covers the whole last
     * day.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // applying theme and locale
        setTheme(new ThemeHelper(this).getThemeStyle());
        // Theme and accent are applied before super.onCreate so they take effect when the
        // activity's views are created.
        getTheme().applyStyle(new ThemeHelper(DatePickerActivity.this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Changing Languages Code
        String langTag = prefs.getString("pref_lang", "en");

        // The saved language tag, default "en", becomes the default locale and is pushed into the
        // resources configuration before setContentView, so layout strings resolve in that
        // language; API 17 and later use setLocale, older versions the public locale field.
        Locale locale = new Locale(langTag);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }

        //noinspection deprecation
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setContentView(R.layout.activity_date_picker);

        // set toolbar to activity

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.viewPager = findViewById(R.id.pager);
        this.tabLayout = findViewById(R.id.tabanim_tabs);

        DatePagerAdapter pagerAdapter = new DatePagerAdapter();
        // Pages are added in order, so position 0 is the from page and 1 the to page, which
        // setCurrentItem(1) and the tab listener rely on.
        pagerAdapter.addPage(R.id.page_one, "FRom Date");
        pagerAdapter.addPage(R.id.page_two, "To Date");

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);


        dateSelectButton = findViewById(R.id.date_select_button);

        dateSelectButton.setOnClickListener(this);
        final CalendarView calenderView = findViewById(R.id.calender_view);
        final CalendarView calenderView2 = findViewById(R.id.calender_view2);

        // Both calendars start on today and cannot move past it.
        Calendar calendar = Calendar.getInstance();
        calenderView.setMaxDate(calendar.getTimeInMillis());
        calenderView2.setMaxDate(calendar.getTimeInMillis());
        calenderView.setDate(calendar.getTimeInMillis(), true, true);
        calenderView2.setDate(calendar.getTimeInMillis(), true, true);

        // Captured before the two-year subtraction below, so firstdate holds the current moment;
        // the older-API check and the tab listener compare against or jump back to it.
        final long firstdate = calendar.getTimeInMillis();

        calendar.add(Calendar.YEAR, -2);
        long thismonth = calendar.getTimeInMillis();
        // Only the from calendar gets a lower bound, two years back; the to calendar's minimum
        // follows the chosen from-date.
        calenderView.setMinDate(thismonth);

        // 2 is Calendar.MONDAY, so weeks start on Monday.
        calenderView.setFirstDayOfWeek(2);
        calenderView2.setFirstDayOfWeek(2);

        calenderView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public final void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // CalendarView months are zero-based; month index 2 becomes 3 here and, with day
                // 7, the string reads year-03-07.
                month++;
                // Above API 21 every callback sets fromDate; on older versions a callback whose
                // date still equals firstdate is skipped and fromDate keeps its previous value.
                if (Build.VERSION.SDK_INT > 21) {
                    String dayString;
                    if (dayOfMonth < 10) {
                        dayString = "0" + String.valueOf(dayOfMonth);
                    } else {
                        dayString = String.valueOf(dayOfMonth);
                    }
                    if (month < 10) {
                        fromDate = year + "-0" + month + "-" + dayString;
                    } else {
                        fromDate = year + "-" + month + "-" + dayString;
                    }
                } else if (view.getDate() != firstdate) {
                    String dayString;
                    if (dayOfMonth < 10) {
                        dayString = "0" + String.valueOf(dayOfMonth);
                    } else {
                        dayString = String.valueOf(dayOfMonth);
                    }
                    if (month < 10) {
                        fromDate = year + "-0" + month + "-" + dayString;
                    } else {
                        fromDate = year + "-" + month + "-" + dayString;
                    }
                }
                Log.i("date is ", fromDate);
                try {
                    // A fromDate that does not parse throws ParseException, which is only printed,
                    // leaving the display text, timestamp and calendar bounds unchanged.
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(fromDate);
                    SimpleDateFormat formater = new SimpleDateFormat("MMM d, yyyy");
                    fromDisplayDate = formater.format(date);
                    fromDateTime = dateTimeFormat.format(date);
                    // Raising the to calendar's minimum keeps a newly picked to-date from
                    // preceding the from-date.
                    calenderView2.setMinDate(date.getTime());
                    // Example: a from day later than the chosen to day gives a from string that
                    // compares greater than the to string, so the stale to-date is dropped and
                    // must be picked again.
                    if (toDateTime.compareTo(fromDateTime) < 0) {
                        toDateTime = "";
                        toDisplayDate = "";
                    }

                    getSupportActionBar().setSubtitle(fromDisplayDate);
                    // Moves to the to page so the end date is picked next.
                    viewPager.setCurrentItem(1);

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        calenderView2.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view2, int year, int month, int dayOfMonth) {
                month++;
                if (Build.VERSION.SDK_INT > 21) {
                    String dayString;
                    if (dayOfMonth < 10) {
                        dayString = "0" + String.valueOf(dayOfMonth);
                    } else {
                        dayString = String.valueOf(dayOfMonth);
                    }
                    if (month < 10) {
                        toDate = year + "-0" + month + "-" + dayString;
                    } else {
                        toDate = year + "-" + month + "-" + dayString;
                    }
                } else if (view2.getDate() != firstdate) {
                    String dayString;
                    if (dayOfMonth < 10) {
                        dayString = "0" + String.valueOf(dayOfMonth);
                    } else {
                        dayString = String.valueOf(dayOfMonth);
                    }
                    if (month < 10) {
                        toDate = year + "-0" + month + "-" + dayString;
                    } else {
                        toDate = year + "-" + month + "-" + dayString;
                    }
                }
                Log.i("date is ", toDate);
                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(toDate);
                    // Time is fixed at 23:59:59 so the range includes the entire to-day.
                    toDateTime = dateFormat.format(date) + " 23:59:59";
                    viewPager.setCurrentItem(1);
                    SimpleDateFormat formater = new SimpleDateFormat("MMM d,yyyy");
                    toDisplayDate = formater.format(date);
                    getSupportActionBar().setSubtitle(fromDisplayDate + "  to  " + toDisplayDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab scrolls that page's calendar back to firstdate, the current day.
                switch (tab.getPosition()) {
                    case 0:
                        calenderView.setDate(firstdate, true, true);
                        break;
                    case 1:
                        calenderView2.setDate(firstdate, true, true);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });


    }

    @Override
    public void onClick(View v) {
        // Requires both timestamps to hold a formatted value; it then returns them with their
        // display forms under action "success" and code 23, the same code back uses.
        if (fromDateTime.length() > 2 && toDateTime.length() > 2) {
            Intent i = new Intent();
            i.putExtra("action", "success");
            i.putExtra("from_date", fromDateTime);
            i.putExtra("to_date", toDateTime);
            i.putExtra("f_from_date", fromDisplayDate);
            i.putExtra("f_to_date", toDisplayDate);
            setResult(23, i);
            finish();
        } else {
            Toast.makeText(this, "Please select both the dates !!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBackPressed() {

        // The cancelled result carries no dates; the caller tells it apart by the action extra.
        Intent i = new Intent();
        i.putExtra("action", "cancelled");
        setResult(23, i);
        finish();
    }


    /**
     * Serves pages that already exist in the activity layout, looked up by id, instead of
     * inflating new ones; pageIds and pageTitles are parallel lists indexed by position.
     */
    final class DatePagerAdapter extends PagerAdapter {
        private final List<Integer> pageIds = new ArrayList<>();
        private final List<String> pageTitles = new ArrayList<>();

        @Override
        public final int getCount() {
            return this.pageIds.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Positions 0 and 1 attach the page only when it has no parent, because the same
            // layout view is found again on each call; later positions always add it.
            if (position == 0) {
                View pageView = findViewById((pageIds.get(position)));
                pageView.setTag(position);
                if (pageView.getParent() == null) container.addView(pageView);
                return pageView;
            }
            if (position == 1) {
                View pageView = findViewById((pageIds.get(position)));
                pageView.setTag(position);
                if (pageView.getParent() == null) container.addView(pageView);
                return pageView;
            }
            View pageView = findViewById((pageIds.get(position)));
            pageView.setTag(position);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page; instantiateItem re-adds it because its parent is then null.
            container.removeView((View) object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            // An identity check is enough because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        /**
         * Appends to both lists together so an id and its title share an index.
         */
        final void addPage(int pageId, String pageTitle) {
            pageIds.add(pageId);
            pageTitles.add(pageTitle);
        }
    }
}
