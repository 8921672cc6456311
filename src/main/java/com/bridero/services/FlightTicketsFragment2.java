/*
 * Shows the results of a flight search for a one-way or round trip and lets the user sort, filter
 * and pick flights. onCreateView reads the search from the fragment arguments, builds the tabs and
 * lists, and starts FlightSearchTask, whose fetchFlights posts one request to "Txn/FlightApi" and
 * flattens each returned option into a HashMap of display strings. onPostExecute then attaches an
 * adapter chosen by trip and travel type. visibleFlights is the list the onward adapters render;
 * onClick sorts and filters it in place, while allOnwardFlights keeps the full fetched set to
 * rebuild from. Tapping a row sends the chosen legs' raw JSON to FlightTickets3.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the sort buttons, the button that opens the filter sheet, and the
 * toggles and buttons inside that sheet, so all of them meet in onClick and are told apart by view
 * id.
 */
public final class FlightTicketsFragment2 extends Fragment implements View.OnClickListener {
    /**
     * Parses the "doj1" and "doj2" arguments, so both must be in yyyy-MM-dd form wherever they are
     * parsed.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * The rows the onward list shows. The field is final and the adapters are given this same
     * object, so every filter and sort clears and refills or reorders it in place rather than
     * replacing it; a new list would not reach the adapter.
     */
    private final ArrayList<HashMap<String, String>> visibleFlights;
    private final ArrayList<HashMap<String, String>> returnFlights;
    /**
     * Every onward row from the last search in response order. The filter apply and clear steps
     * start from it, and nothing in this class sorts or filters it, so it is the reference set for
     * rebuilding visibleFlights.
     */
    private final ArrayList<HashMap<String, String>> allOnwardFlights;
    /**
     * Scratch copy that each filter stage reads from while visibleFlights is cleared and refilled
     * with the rows that pass.
     */
    private final ArrayList<HashMap<String, String>> tempFlights;
    private final String reservedOne;
    private final String reservedTwo;
    private final String reservedThree;
    private final String reservedFour;
    private final String reservedFive;
    private final String reservedSix;
    /**
     * Compared against "ONE" and "ROUND"; together with travelType, which is compared against
     * "Domestic" and "International", it picks the tabs, the request fields, the response keys and
     * the adapter.
     */
    String tripType;
    int adultPax;
    int childPax;
    int infantPax;
    /**
     * Raw JSON of the onward option picked on tab 0 of a domestic round trip. It starts as "" and
     * is what ReturnFlightAdapter sends as "all_data" when a return row is tapped.
     */
    String onwardAllData;
    String travelType;
    ViewPager viewPager;
    /**
     * Logo index of that picked onward row, sent by ReturnFlightAdapter as "flight_logo_onward"
     * alongside the return choice.
     */
    int onwardLogoIndex;
    SharedPreferences prefs;
    private boolean needsRefresh;
    /**
     * Each flag records which order the next click of its sort button applies: false means
     * ascending comes next, true means descending, and every click flips it. Applying filters sets
     * all four back to false, so the next sort after a filter starts ascending.
     */
    private boolean fareSortDescending;
    private boolean timeSortDescending;
    private boolean nameSortDescending;
    private boolean departureSortDescending;
    /**
     * Parses the "HH:mm" departure strings that fetchFlights stores, for the two departure
     * comparators.
     */
    private final DateFormat timeFormat;
    /**
     * Parses "RunTime" strings built by formatDuration, such as "2h 30m", into Date values for the
     * run-time comparators.
     */
    private final DateFormat durationFormat;
    private final DateFormat durationFormatAlt;
    /**
     * Formats the fare numbers into the "adultFare" strings, inserting grouping commas that the
     * fare comparators strip before parsing.
     */
    private final DecimalFormat fareFormat;
    private RecyclerView onwardRecycler;
    private OnwardFlightAdapter onwardAdapter;
    private RecyclerView returnRecycler;
    private ReturnFlightAdapter returnAdapter;
    private RoundTripFlightAdapter roundTripAdapter;
    private ToggleButton acFilter;
    private ToggleButton nonAcFilter;
    private ToggleButton seaterFilter;
    private ToggleButton sleeperFilter;
    private ToggleButton morningFilter;
    private ToggleButton noonFilter;
    private ToggleButton eveningFilter;
    private ToggleButton nightFilter;

    private CrystalRangeSeekbar fareSeekBar;
    private TextView minFareText;
    private TextView maxFareText;

    /**
     * Filter choices that outlive the bottom sheet: toggles write them on click, the time-of-day
     * toggles are re-checked from them each time the sheet opens, and the apply step reads them.
     * They are boxed Booleans that unbox in each condition.
     */
    private Boolean filterMorning;
    private Boolean filterNoon;
    private Boolean filterEvening;
    private Boolean filterNight;
    private Boolean filterAc;
    private Boolean filterNonAc;
    private Boolean filterSeater;
    private Boolean filterSleeper;
    private String unusedText;
    private String errorMessage;
    String source;
    String destination;
    private String fromId;
    private String toId;
    String departDate1;
    String departDate2;
    int selectedTab;
    /**
     * Length of the last options array parsed. For a round trip the return parse overwrites it, so
     * it ends as the return list's length. It is shown in the result toast and, when above 1,
     * reveals the sort bar.
     */
    private int onwardCount;
    /**
     * Set by fetchFlights: 0 after a full parse, 1 when the inner parse threw, 4 when the outer
     * guard caught. onPostExecute treats any value other than 0 as no results.
     */
    private int resultCode;
    /**
     * Bounds handed to the fare seekbar each time the filter sheet opens.
     */
    private int minFare;
    private int maxFare;
    /**
     * Last values reported by the fare seekbar; the clear step sets both to 0.
     */
    private int selectedMinFare;
    private int selectedMaxFare;
    /**
     * Returned by fetchFlights; onPostExecute only goes on to build the lists when it equals
     * "availabletrips_executed".
     */
    private String resultStatus;
    /**
     * Used in step with airlineLogos: a row's logo index is its airline name's position in this
     * array, and the drawable is taken from the same position in airlineLogos, so the two resource
     * arrays must line up entry for entry.
     */
    private String[] airlineNames;
    private TypedArray airlineLogos;
    private String cabinClass;
    private FloatingActionButton proceedButton;
    private LinearLayout sortLayout;
    private Button sortFareButton;
    private Button sortTimeButton;
    private Button sortNameButton;
    private Button sortDepartureButton;
    /**
     * Rebuilt with fresh views each time the filter sheet is opened, and cancelled by the apply
     * and clear steps.
     */
    private BottomSheetDialog filterSheet;
    private Button clearButton;
    private Button applyButton;
    private TabLayout tabLayout;
    /**
     * Snapshot copy of visibleFlights taken after each sort and after clearing filters.
     */
    private ArrayList<HashMap<String, String>> displayedFlights;
    NetworkChecker networkChecker;

    /**
     * Gives every string a non-null starting value and every filter and sort flag false, so
     * comparisons made before or without the arguments do not meet null. cabinClass starts as "E"
     * until onCreateView reads "cabin_type".
     */
    public FlightTicketsFragment2() {
        this.needsRefresh = true;
        this.fareSortDescending = false;
        this.timeSortDescending = false;
        this.nameSortDescending = false;
        this.departureSortDescending = false;
        this.timeFormat = new SimpleDateFormat("HH:mm");
        this.durationFormat = new SimpleDateFormat("HH'h' mm'm'");
        this.durationFormatAlt = new SimpleDateFormat("HH'h' mm'm'");
        this.fareFormat = new DecimalFormat("#,##,###");
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.visibleFlights = new ArrayList<>();
        this.returnFlights = new ArrayList<>();
        this.allOnwardFlights = new ArrayList<>();
        this.tempFlights = new ArrayList<>();
        this.filterMorning = false;
        this.filterNoon = false;
        this.filterEvening = false;
        this.filterNight = false;
        this.filterAc = false;
        this.filterNonAc = false;
        this.filterSeater = false;
        this.filterSleeper = false;
        this.unusedText = "";
        this.errorMessage = "";
        this.departDate1 = "";
        this.departDate2 = "";

        this.reservedOne = "";
        this.reservedTwo = "";
        this.reservedThree = "";
        this.reservedFour = "";
        this.reservedFive = "";
        this.reservedSix = "";
        this.tripType = "";
        this.adultPax = 0;
        this.childPax = 0;
        this.infantPax = 0;
        this.onwardAllData = "";
        this.travelType = "";
        this.selectedTab = 0;
        this.cabinClass = "E";
        this.onwardLogoIndex = 0;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flighttickets2, container, false);
        try {
            // Read by the row click listeners, which only act when the "is_in" preference is true.
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            FragmentActivity activity = this.getActivity();
            this.networkChecker = new NetworkChecker(activity);
            Toolbar toolbar = rootView.findViewById(R.id.bussearch_toolbar);
            AppCompatActivity hostActivity = (AppCompatActivity) this.getActivity();
            // Makes the fragment's toolbar the activity's action bar with an up arrow; its
            // navigation click below is forwarded to the activity's back handling.
            hostActivity.setSupportActionBar(toolbar);
            hostActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    FlightTicketsFragment2.this.getActivity().onBackPressed();
                }
            });
            // The onward list lives on the first pager page and the return list,
            // bustickets_recyclerview2, on the second; each gets its own vertical layout manager
            // before any adapter exists.
            this.onwardRecycler = rootView.findViewById(R.id.bustickets_recyclerview);
            RecyclerView onwardList = this.onwardRecycler;
            onwardList.setLayoutManager(new LinearLayoutManager(this.getActivity()));
            this.onwardRecycler.setItemAnimator(new DefaultItemAnimator());
            this.returnRecycler = rootView.findViewById(R.id.bustickets_recyclerview2);
            RecyclerView returnList = this.returnRecycler;
            returnList.setLayoutManager(new LinearLayoutManager(this.getActivity()));
            this.returnRecycler.setItemAnimator(new DefaultItemAnimator());
            // The proceed button opens the filter sheet through onClick; it starts hidden and
            // onPostExecute keeps it hidden.
            this.proceedButton = rootView.findViewById(R.id.proceed_button);
            this.proceedButton.setOnClickListener(this);
            this.proceedButton.hide();
            this.sortFareButton = rootView.findViewById(R.id.sort_fare_button);
            this.sortFareButton.setOnClickListener(this);
            this.sortTimeButton = rootView.findViewById(R.id.sort_time_button);
            this.sortTimeButton.setOnClickListener(this);
            this.sortNameButton = rootView.findViewById(R.id.sort_name_button);
            this.sortNameButton.setOnClickListener(this);
            this.sortDepartureButton = rootView.findViewById(R.id.sort_dep_button);
            this.sortDepartureButton.setOnClickListener(this);
            // The sort bar stays hidden until onPostExecute finds more than one option.
            this.sortLayout = rootView.findViewById(R.id.sort_layout);
            this.sortLayout.setVisibility(View.GONE);
            viewPager = rootView.findViewById(R.id.pager);
            tabLayout = rootView.findViewById(R.id.tabanim_tabs);
            this.airlineNames = this.getResources().getStringArray(R.array.flight_names);
            this.airlineLogos = this.getResources().obtainTypedArray(R.array.flight_logos);
            // Pages are added to the tabs adapter below according to trip type, before it is set
            // on the pager.
            FlightTabsAdapter tabsAdapter = new FlightTabsAdapter();
            // Without arguments there is no route to search, so only an error is logged and the
            // lists stay empty.
            if (this.getArguments() != null) {
                this.fromId = this.getArguments().getString("from_id", "");
                source = this.getArguments().getString("source", "");
                this.toId = this.getArguments().getString("to_id", "");
                destination = this.getArguments().getString("destination", "");
                this.departDate1 = this.getArguments().getString("doj1", "");
                this.departDate2 = this.getArguments().getString("doj2", "");
                this.tripType = this.getArguments().getString("trip_type", "");
                this.travelType = this.getArguments().getString("travel_type", "");
                this.adultPax = this.getArguments().getInt("AdultPax");
                this.childPax = this.getArguments().getInt("ChildPax");
                this.infantPax = this.getArguments().getInt("InfantPax");
                // Read without a default, unlike the string arguments above, so a missing
                // "cabin_type" leaves cabinClass null.
                this.cabinClass = this.getArguments().getString("cabin_type");
                ((TextView) rootView.findViewById(R.id.route_text)).setText(source + " to " + destination);
                TextView summaryText = rootView.findViewById(R.id.operatorname_text);
                // All three passenger counts add up for the summary; for example 2 adults, 1 child
                // and 0 infants show "3 Ticket(s)".
                int ticketCount = this.adultPax + this.childPax + this.infantPax;
                // One-way trip: only departDate1 is parsed and shown as "MMM d", one page is added
                // and the tab strip is hidden since there is nothing to switch to.
                if (this.tripType.equals("ONE")) {
                    Date departDate = this.dateFormat.parse(this.departDate1);
                    String departLabel = new SimpleDateFormat("MMM d").format(departDate);
                    summaryText.setText("One Way Trip | " + departLabel + " | " + ticketCount + " Ticket(s)");
                    tabsAdapter.addPage(R.id.page_one, "ONWARD TRAVEL");
                    this.tabLayout.setVisibility(View.GONE);
                } else {
                    // International round trips use one page because RoundTripFlightAdapter shows
                    // both legs on one card; domestic round trips get separate onward and return
                    // pages with their own lists.
                    if (this.travelType.equals("International")) {
                        tabsAdapter.addPage(R.id.page_one, "ONWARD TRAVEL");
                        this.tabLayout.setVisibility(View.GONE);
                    } else {
                        tabsAdapter.addPage(R.id.page_one, "ONWARD TRAVEL");
                        tabsAdapter.addPage(R.id.page_two, "RETURN TRAVEL");
                    }

                    // A round trip needs both dates in yyyy-MM-dd; if departDate2 does not parse,
                    // the exception skips the pager setup and the search.
                    Date departDate = this.dateFormat.parse(this.departDate1);
                    Date returnDate = this.dateFormat.parse(this.departDate2);
                    String departLabel = new SimpleDateFormat("MMM d").format(departDate);
                    String returnLabel = new SimpleDateFormat("MMM d").format(returnDate);
                    summaryText.setText("Round Trip | " + departLabel + " to " + returnLabel + " | " + ticketCount + " Ticket(s)");
                }

                this.viewPager.setAdapter(tabsAdapter);
                this.tabLayout.setupWithViewPager(this.viewPager);
                // A limit of 2 keeps both pages attached, so with at most two pages
                // FlightTabsAdapter.destroyItem is not reached by paging.
                this.viewPager.setOffscreenPageLimit(2);
                // Keeps selectedTab in step with the page the user is on.
                this.viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public final void onPageSelected(int position) {
                        FlightTicketsFragment2.this.selectedTab = position;
                    }
                });
                // The search only starts when NetworkChecker reports a connection; otherwise a
                // toast is shown and the lists stay empty.
                if (this.networkChecker.isConnected()) {
                    // "availabletrips_main" is the one action fetchFlights handles.
                    new FlightSearchTask().execute(new String[]{"availabletrips_main"});
                } else {
                    Toast.makeText(this.getActivity(), this.getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e("no", "arguments");
            }
        } catch (Exception e) {
            Log.e("crash", "crash on fragment_tickets on create\n" + e.toString());
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            data.getStringExtra("action");
            if (requestCode == 100 && data.getIntExtra("seat_count", 0) > 0) {
                Intent bookIntent = new Intent(this.getActivity(), Booktickets_Activity.class);
                bookIntent.putExtra("trip_id", "");
                bookIntent.putExtra("from_id", this.fromId);
                bookIntent.putExtra("to_id", this.toId);
                bookIntent.putExtra("trip_date", this.departDate1);
                bookIntent.putExtra("trip_from", source);
                bookIntent.putExtra("trip_to", destination);
                bookIntent.putExtra("boarding_list", "");
                bookIntent.putExtra("bus_details", "");
                bookIntent.putExtra("bus_type", "");
                bookIntent.putExtra("cancellation_policy", "");
                bookIntent.putExtra("cancellation_allowed", "");
                // The seat choice, fare and seat data are copied straight from the returned
                // intent; the route fields come from this fragment's arguments.
                bookIntent.putExtra("selected_seats", data.getStringExtra("selected_seats"));
                bookIntent.putExtra("total_fare", data.getStringExtra("total_fare"));
                bookIntent.putExtra("seat_data", data.getStringExtra("seat_data"));
                bookIntent.putExtra("seat_count", data.getIntExtra("seat_count", 0));
                this.startActivity(bookIntent);
            }
        } catch (Exception e) {
            Log.e("crash", "crash on onresultactivity\n" + e.toString());
        }

    }

    @Override
    public final void onClick(View clickedView) {
        try {
            switch (clickedView.getId()) {
                case R.id.ac_filter:
                    this.filterAc = this.acFilter.isChecked();
                    break;
                case R.id.evening_filter:
                    this.filterEvening = this.eveningFilter.isChecked();
                    break;
                case R.id.filter_apply_button:
                    // With no time bucket chosen every row passes this stage. Otherwise a row is
                    // kept when its departure minute falls in a chosen bucket: morning 1 to 718,
                    // noon 720 to 958, evening 960 to 1138, night 1140 to 1439. For example
                    // "09:30" gives 570 and passes only with morning on. The buckets do not
                    // overlap, so this stage adds a row at most once.
                    if (!this.filterMorning && !this.filterNoon && !this.filterEvening && !this.filterNight) {
                        this.visibleFlights.clear();
                        this.visibleFlights.addAll(this.allOnwardFlights);
                    } else {
                        this.visibleFlights.clear();
                        // "dtime" buckets are minutes of the day
                        for (HashMap<String, String> flight : this.allOnwardFlights) {
                            int dtime = departureMinutes(flight);
                            if (this.filterMorning && dtime > 0 && dtime < 719) {
                                this.visibleFlights.add(flight);
                            }

                            if (this.filterNoon && dtime >= 720 && dtime < 959) {
                                this.visibleFlights.add(flight);
                            }

                            if (this.filterEvening && dtime >= 960 && dtime < 1139) {
                                this.visibleFlights.add(flight);
                            }

                            if (this.filterNight && dtime >= 1140 && dtime <= 1439) {
                                this.visibleFlights.add(flight);
                            }
                        }
                    }

                    // Narrows the time result by comparing the row's "AC" or "nonAC" value with
                    // String.valueOf(true), so a row passes only when that value is exactly
                    // "true"; with both flags off the stage is skipped.
                    if (this.filterAc || this.filterNonAc) {
                        this.tempFlights.clear();
                        this.tempFlights.addAll(this.visibleFlights);
                        this.visibleFlights.clear();
                        for (HashMap<String, String> flight : this.tempFlights) {
                            if (this.filterAc && flight.get("AC").equals(String.valueOf(this.filterAc))) {
                                this.visibleFlights.add(flight);
                            }

                            if (this.filterNonAc && flight.get("nonAC").equals(String.valueOf(this.filterNonAc))) {
                                this.visibleFlights.add(flight);
                            }
                        }
                    }

                    // Same narrowing for "seater" and "sleeper", run on what the previous stages
                    // kept.
                    if (this.filterSeater || this.filterSleeper) {
                        this.tempFlights.clear();
                        this.tempFlights.addAll(this.visibleFlights);
                        this.visibleFlights.clear();
                        for (HashMap<String, String> flight : this.tempFlights) {
                            if (this.filterSeater && flight.get("seater").equals(String.valueOf(this.filterSeater))) {
                                this.visibleFlights.add(flight);
                            }

                            if (this.filterSleeper && flight.get("sleeper").equals(String.valueOf(this.filterSleeper))) {
                                this.visibleFlights.add(flight);
                            }
                        }
                    }

                    // The fare stage always runs. It keeps rows whose "ticketfare" lies between
                    // the numbers in minFareText and maxFareText, both ends included; with bounds
                    // 2000 and 6000 a fare of 4524 stays. A row whose fare or either bound text
                    // does not parse is logged and left out.
                    this.tempFlights.clear();
                    this.tempFlights.addAll(this.visibleFlights);
                    this.visibleFlights.clear();
                    for (HashMap<String, String> flight : this.tempFlights) {
                        try {
                            if (Integer.parseInt(flight.get("ticketfare")) <= Integer.parseInt(this.maxFareText.getText().toString()) && Integer.parseInt(flight.get("ticketfare")) >= Integer.parseInt(this.minFareText.getText().toString())) {
                                this.visibleFlights.add(flight);
                            }
                        } catch (Exception e) {
                            Log.e("invalid", "int");
                        }
                    }

                    // Orders the survivors by "availableSeats", most seats first, by parsing both
                    // values for each comparison.
                    Collections.sort(this.visibleFlights, new Comparator<HashMap<String, String>>() {
                        @Override
                        public final int compare(HashMap<String, String> first, HashMap<String, String> second) {
                            if (Integer.parseInt(first.get("availableSeats")) < Integer.parseInt(second.get("availableSeats"))) {
                                return 1;
                            } else {
                                return Integer.parseInt(first.get("availableSeats")) > Integer.parseInt(second.get("availableSeats")) ? -1 : 0;
                            }
                        }
                    });
                    // After filtering, the fare icon is shown and all four sort flags reset, so
                    // the next click of any sort button starts with ascending order.
                    this.sortFareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                    this.sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortDepartureButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.needsRefresh = true;
                    this.fareSortDescending = false;
                    this.timeSortDescending = false;
                    this.nameSortDescending = false;
                    this.departureSortDescending = false;
                    // The adapter is told of the new contents before the sheet closes, and the
                    // toast reports how many rows are left.
                    this.notifyOnwardList();
                    this.filterSheet.cancel();
                    Toast.makeText(this.getActivity(), String.valueOf(this.visibleFlights.size()) + this.getString(R.string.flight_available), Toast.LENGTH_SHORT).show();
                    break;
                case R.id.filter_clear_button:
                    // Restores the full response-order list and sets every filter flag off and the
                    // fare selection to 0. The toggle views are not touched here; they are
                    // re-checked from these flags the next time the sheet opens.
                    this.visibleFlights.clear();
                    this.visibleFlights.addAll(this.allOnwardFlights);
                    this.filterAc = false;
                    this.filterNonAc = false;
                    this.filterSeater = false;
                    this.filterSleeper = false;
                    this.filterMorning = false;
                    this.filterNoon = false;
                    this.filterEvening = false;
                    this.filterNight = false;
                    this.selectedMinFare = 0;
                    this.selectedMaxFare = 0;
                    this.notifyOnwardList();
                    Toast.makeText(this.getActivity(), String.valueOf(this.visibleFlights.size()) + this.getString(R.string.flight_available), Toast.LENGTH_SHORT).show();
                    this.displayedFlights = new ArrayList<>(this.visibleFlights);
                    this.filterSheet.cancel();
                    break;
                case R.id.morning_filter:
                    this.filterMorning = this.morningFilter.isChecked();
                    break;
                case R.id.night_filter:
                    this.filterNight = this.nightFilter.isChecked();
                    break;
                case R.id.nonac_filter:
                    this.filterNonAc = this.nonAcFilter.isChecked();
                    break;
                case R.id.noon_filter:
                    this.filterNoon = this.noonFilter.isChecked();
                    break;
                // Builds a new sheet each time. Only the four time toggles, the clear and apply
                // buttons, the seekbar and its two fare texts are bound, and the time toggles are
                // re-checked from the stored flags so earlier choices survive closing the sheet.
                case R.id.proceed_button:
                    this.filterSheet = new BottomSheetDialog(this.getActivity());
                    View filterView = this.getActivity().getLayoutInflater().inflate(R.layout.flight_filter, null);
                    this.morningFilter = filterView.findViewById(R.id.morning_filter);
                    this.morningFilter.setOnClickListener(this);
                    this.morningFilter.setChecked(this.filterMorning);
                    this.noonFilter = filterView.findViewById(R.id.noon_filter);
                    this.noonFilter.setOnClickListener(this);
                    this.noonFilter.setChecked(this.filterNoon);
                    this.eveningFilter = filterView.findViewById(R.id.evening_filter);
                    this.eveningFilter.setOnClickListener(this);
                    this.eveningFilter.setChecked(this.filterEvening);
                    this.nightFilter = filterView.findViewById(R.id.night_filter);
                    this.nightFilter.setOnClickListener(this);
                    this.nightFilter.setChecked(this.filterNight);
                    this.clearButton = filterView.findViewById(R.id.filter_clear_button);
                    this.clearButton.setOnClickListener(this);
                    this.applyButton = filterView.findViewById(R.id.filter_apply_button);
                    this.applyButton.setOnClickListener(this);
                    this.fareSeekBar = filterView.findViewById(R.id.rangeSeekbar3);
                    this.minFareText = filterView.findViewById(R.id.min_text);
                    this.maxFareText = filterView.findViewById(R.id.max_text);
                    // The seekbar spans minFare to maxFare; its listener writes both ends into the
                    // fare texts, which the apply step later parses, and keeps the selected range
                    // in selectedMinFare and selectedMaxFare.
                    this.fareSeekBar.setMinValue(this.minFare);
                    this.fareSeekBar.setMaxValue(this.maxFare);
                    this.fareSeekBar.setOnRangeSeekbarChangeListener(new com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener() {
                        @Override
                        public final void valueChanged(Number minValue, Number maxValue) {
                            FlightTicketsFragment2.this.minFareText.setText(String.valueOf(minValue));
                            FlightTicketsFragment2.this.maxFareText.setText(String.valueOf(maxValue));
                            FlightTicketsFragment2.this.selectedMinFare = minValue.intValue();
                            FlightTicketsFragment2.this.selectedMaxFare = maxValue.intValue();
                        }
                    });
                    this.filterSheet.setContentView(filterView);
                    this.filterSheet.show();
                    break;

                case R.id.seater_filter:
                    this.filterSeater = this.seaterFilter.isChecked();
                    break;
                case R.id.sleeper_filter:
                    this.filterSleeper = this.sleeperFilter.isChecked();
                    break;
                // Departure sort alternates: the first click orders earliest first with
                // DepartureComparator2, the next latest first with DepartureComparator. Only the
                // "HH:mm" time is compared, so "06:10" sorts before "21:40" whatever the dates.
                case R.id.sort_dep_button:
                    this.sortFareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (this.departureSortDescending) {
                        this.sortDepartureButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                        Collections.sort(this.visibleFlights, new DepartureComparator());
                        this.departureSortDescending = false;
                    } else {
                        this.sortDepartureButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);
                        Collections.sort(this.visibleFlights, new DepartureComparator2());
                        this.departureSortDescending = true;
                    }

                    this.displayedFlights = new ArrayList<>(this.visibleFlights);
                    this.notifyOnwardList();
                    this.onwardRecycler.scrollToPosition(0);
                    break;
                // Fare sort alternates between lowest first with FareComparator2 and highest first
                // with FareComparator, both reading "adultFare".
                case R.id.sort_fare_button:
                    this.sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortDepartureButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (this.fareSortDescending) {
                        this.sortFareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                        Collections.sort(this.visibleFlights, new FareComparator());
                        this.fareSortDescending = false;
                    } else {
                        this.sortFareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);
                        Collections.sort(this.visibleFlights, new FareComparator2());
                        this.fareSortDescending = true;
                    }

                    this.displayedFlights = new ArrayList<>(this.visibleFlights);
                    this.notifyOnwardList();
                    this.onwardRecycler.scrollToPosition(0);
                    break;
                // Name sort alternates between A to Z and Z to A on "airLineName" using
                // String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha". A
                // failure during the sort is logged and the flag still flips.
                case R.id.sort_name_button:
                    this.sortFareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortDepartureButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (this.nameSortDescending) {
                        this.sortNameButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);

                        try {
                            Collections.sort(this.visibleFlights, new Comparator<HashMap<String, String>>() {
                                @Override
                                public final int compare(HashMap<String, String> first, HashMap<String, String> second) {
                                    return second.get("airLineName").compareTo(first.get("airLineName"));
                                }
                            });
                        } catch (Exception e) {
                            Log.e("error", "bus name");
                        }

                        this.nameSortDescending = false;
                    } else {
                        this.sortNameButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);

                        try {
                            Collections.sort(this.visibleFlights, new Comparator<HashMap<String, String>>() {
                                @Override
                                public final int compare(HashMap<String, String> first, HashMap<String, String> second) {
                                    return first.get("airLineName").compareTo(second.get("airLineName"));
                                }
                            });
                        } catch (Exception e) {
                            Log.e("error", "bus name");
                        }

                        this.nameSortDescending = true;
                    }

                    this.displayedFlights = new ArrayList<>(this.visibleFlights);
                    this.notifyOnwardList();
                    this.onwardRecycler.scrollToPosition(0);
                    break;
                // Run-time sort alternates between shortest first with RuntimeComparator2 and
                // longest first with RuntimeComparator3. The strings are compared as parsed times,
                // so "2h 30m" comes before "10h 05m", which a plain string comparison would
                // reverse.
                case R.id.sort_time_button:
                    this.sortFareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.sortDepartureButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if (this.timeSortDescending) {
                        this.sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);

                        try {
                            Collections.sort(this.visibleFlights, new RuntimeComparator3());
                        } catch (Exception e) {
                            Log.e("error", "runtime");
                        }

                        this.timeSortDescending = false;
                    } else {
                        this.sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);

                        try {
                            Collections.sort(this.visibleFlights, new RuntimeComparator2());
                        } catch (Exception e) {
                            Log.e("error", "runtime");
                        }

                        this.timeSortDescending = true;
                    }

                    this.displayedFlights = new ArrayList<>(this.visibleFlights);
                    this.notifyOnwardList();
                    this.onwardRecycler.scrollToPosition(0);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("crash", "crash on onClick\n" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Minutes of the day for the HH:mm DepartureDateTime of a flight.
     */
    private static int departureMinutes(HashMap<String, String> flight) {
        String[] parts = flight.get("DepartureDateTime").split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * Notifies whichever adapter shows visibleFlights.
     */
    private void notifyOnwardList() {
        if (this.roundTripAdapter != null) {
            this.roundTripAdapter.notifyDataSetChanged();
        } else {
            this.onwardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Splits a millisecond span into whole hours and leftover minutes, dropping seconds. For
     * 9,000,000 ms, hours is 2 and minutes is 150 minus 120, giving "2h 30m". Hours get no padding
     * and minutes are padded to two digits, so 65 minutes reads "1h 05m", and spans past a day
     * keep counting hours, as in "26h 00m".
     */
    static String formatDuration(long millis) {
        int hours = (int) TimeUnit.MILLISECONDS.toHours(millis);
        int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)));
        return String.format("%01d", hours) + "h " + String.format("%02d", minutes) + "m";
    }

    /**
     * Orders rows by departure time, latest first, by comparing the second row's parsed time with
     * the first's. It is an inner class because it uses the fragment's timeFormat.
     */
    private class DepartureComparator implements Comparator<HashMap<String, String>> {
        private DepartureComparator() {
        }

        private int compareByDeparture(HashMap<String, String> first, HashMap<String, String> second) {
            try {
                // A time that does not parse makes the pair compare as equal, with the stack trace
                // printed.
                return FlightTicketsFragment2.this.timeFormat.parse(second.get("DepartureDateTime")).compareTo(FlightTicketsFragment2.this.timeFormat.parse(first.get("DepartureDateTime")));
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public int compare(HashMap<String, String> first, HashMap<String, String> second) {
            return this.compareByDeparture(first, second);
        }
    }

    /**
     * Static because it needs no fragment state; it only reads each row's "adultFare" string.
     */
    private static class FareComparator implements Comparator<HashMap<String, String>> {
        private FareComparator() {
        }

        private static int compareByFare(HashMap<String, String> first, HashMap<String, String> second) {
            int secondFare;
            int firstFare;
            try {
                firstFare = Integer.parseInt(first.get("adultFare").replaceAll(",", ""));
                secondFare = Integer.parseInt(second.get("adultFare").replaceAll(",", ""));
            } catch (Exception e) {
                // If either fare has characters other than digits and commas, each fare is cut at
                // its first newline and the first part parsed, without removing commas. This path
                // returns 1 or -1 and never 0, and a part that still does not parse throws out of
                // the sort.
                String[] firstParts = first.get("adultFare").split("\n");
                String[] secondParts = second.get("adultFare").split("\n");
                return Integer.parseInt(firstParts[0]) < Integer.parseInt(secondParts[0]) ? 1 : -1;
            }

            // Returns 1 when the first fare is less than the second and 0 when they are equal,
            // which moves the cheaper row later, so the list runs from highest to lowest fare. For example,
            // "4,524" against "3,100" parses to 4524 and 3100, gives -1, and keeps 4524 in front.
            return Integer.compare(secondFare, firstFare);
        }

        @Override
        public int compare(HashMap<String, String> first, HashMap<String, String> second) {
            return compareByFare(first, second);
        }
    }

    /**
     * Mirror of FareComparator with the order reversed, static for the same reason.
     */
    private static class FareComparator2 implements Comparator<HashMap<String, String>> {
        private FareComparator2() {
        }

        private static int compareByFare2(HashMap<String, String> first, HashMap<String, String> second) {
            int secondFare;
            int firstFare;
            try {
                firstFare = Integer.parseInt(first.get("adultFare").replaceAll(",", ""));
                secondFare = Integer.parseInt(second.get("adultFare").replaceAll(",", ""));
            } catch (Exception e) {
                // Same newline fallback as FareComparator, returning 1 when the first fare is
                // larger and -1 otherwise, never 0.
                String[] firstParts = first.get("adultFare").split("\n");
                String[] secondParts = second.get("adultFare").split("\n");
                return Integer.parseInt(firstParts[0]) > Integer.parseInt(secondParts[0]) ? 1 : -1;
            }

            // Returns 1 when the first fare is greater than the second and 0 when they are equal,
            // so the list runs from lowest to highest fare.
            return Integer.compare(firstFare, secondFare);
        }

        @Override
        public int compare(HashMap<String, String> first, HashMap<String, String> second) {
            return compareByFare2(first, second);
        }
    }

    /**
     * Runs fetchFlights off the main thread and applies its outcome on the main thread, with a
     * progress dialog open from onPreExecute until onPostExecute dismisses it. Results are written
     * into the fragment's shared lists and fields rather than returned, so onPostExecute reads
     * resultCode, onwardCount and the lists directly.
     */
    final class FlightSearchTask extends AsyncTask {
        ProgressDialog progressDialog;

        private FlightSearchTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return fetchFlights((String[]) params);
        }

        @Override
        @SuppressLint("SimpleDateFormat")
        protected final void onPostExecute(Object result) {
            // The status is the resultStatus string fetchFlights returned; the dialog is dismissed
            // first so it closes whatever the outcome.
            String status = (String) result;
            try {
                super.onPostExecute(status);
                progressDialog.dismiss();
                if (status.equals("availabletrips_executed")) {
                    try {
                        // The sort bar is shown only when more than one option came back; the
                        // proceed button stays hidden in both cases.
                        if (resultCode == 0) {
                            if (onwardCount > 1) {
                                sortLayout.setVisibility(View.VISIBLE);
                                proceedButton.hide();
                            } else {
                                sortLayout.setVisibility(View.GONE);
                                proceedButton.hide();
                            }

                            // Domestic searches get OnwardFlightAdapter on visibleFlights and, for
                            // round trips, ReturnFlightAdapter on returnFlights in the second
                            // list. Other round trips get RoundTripFlightAdapter pairing both
                            // lists on one card, and other one-way trips the onward adapter alone.
                            // Each adapter holds the fragment's own list objects, so later
                            // in-place filtering shows after notifyOnwardList.
                            if (travelType.equals("Domestic")) {
                                onwardAdapter = new OnwardFlightAdapter(visibleFlights);
                                onwardRecycler.setAdapter(onwardAdapter);
                                if (tripType.equals("ROUND")) {
                                    returnAdapter = new ReturnFlightAdapter(returnFlights);
                                    returnRecycler.setAdapter(returnAdapter);
                                }
                            } else if (tripType.equals("ROUND")) {
                                roundTripAdapter = new RoundTripFlightAdapter(visibleFlights, returnFlights);
                                onwardRecycler.setAdapter(roundTripAdapter);
                            } else {
                                onwardAdapter = new OnwardFlightAdapter(visibleFlights);
                                onwardRecycler.setAdapter(onwardAdapter);
                            }

                            Toast.makeText(getActivity(), String.valueOf(onwardCount) + getString(R.string.flight_available), Toast.LENGTH_SHORT).show();
                        } else {
                            sortLayout.setVisibility(View.GONE);
                            proceedButton.hide();
                            visibleFlights.clear();
                            onwardAdapter.notifyDataSetChanged();
                            getActivity().findViewById(R.id.emptybuses_textview).setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), " " + errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e("log_tag", "Error parsing data " + e.toString());
                        e.printStackTrace();
                        getActivity().findViewById(R.id.emptybuses_textview).setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(), "No Flights Available", Toast.LENGTH_SHORT).show();
                        sortLayout.setVisibility(View.GONE);
                    }
                } else {
                    // Reached for any status other than "availabletrips_executed".
                    Toast.makeText(getActivity(), "flag is not returning 1", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("error", "error on transaction post execute" + e);
                e.printStackTrace();
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            Integer[] progress = (Integer[]) values;
            super.onProgressUpdate(progress);
        }

        @Override
        protected final void onPreExecute() {
            // Opens a progress dialog on the activity before the background work starts.
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.async_available_flights));
        }

        /**
         * Builds the request, posts it and flattens the response into row maps, all on the
         * background thread. Any failure after the request is built lands in the inner catch,
         * which sets resultCode 1 and errorMessage, so rows added before the failure can remain in
         * the lists. Only "availabletrips_main" is handled; for any other action resultStatus is
         * returned as it stood.
         */
        private String fetchFlights(String... params) {
            if (params[0].equals("availabletrips_main")) {
                try {
                    try {
                        JSONObject requestBody = new JSONObject();
                        JSONObject content = new JSONObject();
                        content.put("Origin", fromId);
                        content.put("Destination", toId);
                        content.put("DepartDate", departDate1);
                        // "None" as the second date means no return date was given, so ReturnDate
                        // repeats DepartDate.
                        if (departDate2.equals("None")) {
                            content.put("ReturnDate", departDate1);
                        } else {
                            content.put("ReturnDate", departDate2);
                        }
                        content.put("AdultPax", String.valueOf(adultPax));
                        content.put("ChildPax", String.valueOf(childPax));
                        content.put("InfantPax", String.valueOf(infantPax));
                        content.put("Currency", "INR");
                        // Domestic and international requests differ in field names as written
                        // here: "mode" against "Trip", "Preferredclass" against "PreferredClass",
                        // plus a different request name and a "DOM" or "INT" type; international
                        // requests also send "Eticket".
                        if (travelType.equals("Domestic")) {
                            content.put("mode", tripType);
                            content.put("Preferredclass", cabinClass);
                            requestBody.put("name", "DOMFlightAvailability");
                            requestBody.put("type", "DOM");
                        } else {
                            content.put("PreferredClass", cabinClass);
                            content.put("Trip", tripType);
                            content.put("Eticket", "true");
                            requestBody.put("name", "Avalability");
                            requestBody.put("type", "INT");
                        }
                        content.put("PreferredAirline", "");
                        requestBody.put("content", content);
                        requestBody.put("demo", false);
                        Log.e("req is ", requestBody.toString());

                        // The lists are cleared only after requestJson returns, so if the request
                        // itself throws, the rows from the previous search stay in place.
                        JSONObject jsonObj = ApiClient.getInstance(getActivity()).requestJson("Txn/FlightApi", requestBody.toString());
                        JSONObject objRoot;
                        visibleFlights.clear();
                        allOnwardFlights.clear();

                        // Domestic options come under "Response_Depart"; international ones under
                        // "AvailResponse".
                        if (travelType.equals("Domestic")) {
                            objRoot = jsonObj.getJSONObject("Response_Depart");
                        } else {
                            objRoot = jsonObj.getJSONObject("AvailResponse");
                        }
                        JSONArray arrResponse = objRoot.getJSONArray("OriginDestinationOptions");
                        onwardCount = arrResponse.length();
                        Log.e("many flights ", String.valueOf(onwardCount));

                        // Each option becomes one map. "index" stores its position in the response
                        // and travels with the map through sorting and filtering, which is how
                        // RoundTripFlightAdapter finds the matching return leg.
                        for (int k = 0; k < arrResponse.length(); k++) {
                            JSONObject flightObj = arrResponse.getJSONObject(k);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("index", String.valueOf(k));

                            if (travelType.equals("Domestic")) {
                                // Domestic options list their legs under "FlightSegments": the
                                // first segment supplies airline, departure, flight number and
                                // class, and the last supplies arrival, so a trip with stops shows
                                // end-to-end times.
                                JSONArray segments = flightObj.getJSONArray("FlightSegments");
                                JSONObject segment = segments.getJSONObject(0);
                                // The whole option's JSON is kept so the chosen flight can be
                                // passed on to FlightTickets3 unchanged.
                                map.put("all_data", arrResponse.getJSONObject(k).toString());
                                map.put("airLineName", segment.getString("airLineName"));
                                // An airline name not found in airlineNames gets logo index 0, the
                                // first logo.
                                int k1 = Arrays.asList(airlineNames).indexOf(segment.getString("airLineName"));
                                if (k1 < 0) {
                                    k1 = 0;
                                }
                                map.put("logo_onward", String.valueOf(k1));
                                map.put("AirEquipType", segment.getString("AirEquipType"));
                                map.put("DepartureAirportCode", segment.getString("DepartureAirportCode"));
                                // The departure timestamp is parsed with date and time and kept as
                                // "HH:mm"; a time part of 07:45:00 is stored as "07:45", the form
                                // departureMinutes and the departure comparators read.
                                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(segment.getString("DepartureDateTime"));
                                map.put("DepartureDateTime", new SimpleDateFormat("HH:mm").format(date));
                                JSONObject lastSegment = segments.getJSONObject(segments.length() - 1);
                                map.put("ArrivalAirportCode", lastSegment.getString("ArrivalAirportCode"));
                                Date date1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(lastSegment.getString("ArrivalDateTime"));
                                map.put("ArrivalDateTime", new SimpleDateFormat("HH:mm").format(date1));
                                // Duration runs from the first segment's departure to the last
                                // segment's arrival; leaving at 07:45 and arriving at 10:15 the
                                // same day gives 9,000,000 ms, shown as "2h 30m".
                                long duration = date1.getTime() - date.getTime();
                                map.put("RunTime", formatDuration(duration));
                                map.put("FlightNumber", segment.getString("FlightNumber"));
                                map.put("imageFileName", segment.getString("imageFileName"));
                                map.put("OperatingAirlineCode", segment.getString("OperatingAirlineCode"));
                                // Stops are segment count minus one, so three segments read "2
                                // Stop(s)".
                                if (segments.length() == 1) {
                                    map.put("StopQuantity", "Non Stop");
                                } else {
                                    map.put("StopQuantity", String.valueOf(segments.length() - 1) + " Stop(s)");
                                }
                                map.put("viaFlight", segment.getString("viaFlight"));
                                JSONObject classObj = segment.getJSONObject("BookingClassFare");
                                map.put("classType", classObj.getString("classType"));
                                JSONObject fareDetails = flightObj.getJSONObject("FareDetails");
                                JSONObject chargeableFare = fareDetails.getJSONObject("ChargeableFares");
                                // The domestic fare is ActualBaseFare plus Tax from
                                // ChargeableFares, each read with getInt, which drops any
                                // fraction; 4000 and 524 give 4524, stored as "4,524".
                                double baseFare = chargeableFare.getInt("ActualBaseFare");
                                double tax = chargeableFare.getInt("Tax");
                                Double totalFare = baseFare + tax;
                                map.put("adultFare", fareFormat.format(totalFare));
                            } else {
                                // International options keep the outbound legs under "onward",
                                // take the airline from OperatingAirlineName, store no
                                // "imageFileName" or "viaFlight", and use ActualBaseFare from
                                // FareDetails alone as the fare, with no tax added.
                                JSONArray segments = flightObj.getJSONObject("onward").getJSONArray("FlightSegments");
                                JSONObject segment = segments.getJSONObject(0);
                                map.put("all_data", arrResponse.getJSONObject(k).toString());
                                map.put("airLineName", segment.getString("OperatingAirlineName"));
                                int k1 = Arrays.asList(airlineNames).indexOf(segment.getString("OperatingAirlineName"));
                                if (k1 < 0) {
                                    k1 = 0;
                                }
                                map.put("logo_onward", String.valueOf(k1));
                                map.put("AirEquipType", segment.getString("AirEquipType"));
                                map.put("DepartureAirportCode", segment.getString("DepartureAirportCode"));
                                Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(segment.getString("DepartureDateTime"));
                                map.put("DepartureDateTime", new SimpleDateFormat("HH:mm").format(date));
                                JSONObject lastSegment = segments.getJSONObject(segments.length() - 1);
                                map.put("ArrivalAirportCode", lastSegment.getString("ArrivalAirportCode"));
                                Date date1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(lastSegment.getString("ArrivalDateTime"));
                                map.put("ArrivalDateTime", new SimpleDateFormat("HH:mm").format(date1));
                                long duration = date1.getTime() - date.getTime();
                                map.put("RunTime", formatDuration(duration));
                                map.put("FlightNumber", segment.getString("FlightNumber"));
                                map.put("OperatingAirlineCode", segment.getString("OperatingAirlineCode"));
                                if (segments.length() == 1) {
                                    map.put("StopQuantity", "Non Stop");
                                } else {
                                    map.put("StopQuantity", String.valueOf(segments.length() - 1) + " Stop(s)");
                                }
                                JSONObject fareDetails = flightObj.getJSONObject("FareDetails");
                                map.put("adultFare", fareFormat.format(fareDetails.getInt("ActualBaseFare")));
                                JSONObject classObj = segment.getJSONObject("BookingClassFare");
                                map.put("classType", classObj.getString("classType"));
                            }
                            // Both lists were cleared and k counts up from 0, so add(k, map)
                            // appends; both lists hold the same map objects.
                            visibleFlights.add(k, map);
                            allOnwardFlights.add(k, map);
                        }

                        // Return legs are parsed only for round trips, into a freshly cleared
                        // returnFlights.
                        if (tripType.equals("ROUND")) {
                            returnFlights.clear();
                            // Domestic return options have their own "Response_Return" root.
                            // International ones read "AvailResponse" again, so return row k and
                            // onward row k come from the same option, which is the pairing
                            // RoundTripFlightAdapter relies on.
                            if (travelType.equals("Domestic")) {
                                objRoot = jsonObj.getJSONObject("Response_Return");
                            } else {
                                objRoot = jsonObj.getJSONObject("AvailResponse");
                            }
                            JSONArray returnResponse = objRoot.getJSONArray("OriginDestinationOptions");
                            // Overwrites the onward count with the return count.
                            onwardCount = returnResponse.length();

                            for (int k = 0; k < returnResponse.length(); k++) {
                                JSONObject returnObj = returnResponse.getJSONObject(k);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("index", String.valueOf(k));

                                if (travelType.equals("Domestic")) {
                                    JSONArray segments = returnObj.getJSONArray("FlightSegments");
                                    Log.i("total segments ", String.valueOf(segments.length()));
                                    JSONObject segment = segments.getJSONObject(0);
                                    map.put("all_data", returnResponse.getJSONObject(k).toString());
                                    map.put("airLineName", segment.getString("airLineName"));
                                    int k1 = Arrays.asList(airlineNames).indexOf(segment.getString("airLineName"));
                                    if (k1 < 0) {
                                        k1 = 0;
                                    }
                                    // Return rows store their logo under "logo_return", the key
                                    // ReturnFlightAdapter and RoundTripFlightAdapter read.
                                    map.put("logo_return", String.valueOf(k1));
                                    map.put("AirEquipType", segment.getString("AirEquipType"));
                                    map.put("DepartureAirportCode", segment.getString("DepartureAirportCode"));
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(segment.getString("DepartureDateTime"));
                                    map.put("DepartureDateTime", new SimpleDateFormat("HH:mm").format(date));
                                    JSONObject lastSegment = segments.getJSONObject(segments.length() - 1);
                                    map.put("ArrivalAirportCode", lastSegment.getString("ArrivalAirportCode"));
                                    Date date1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(lastSegment.getString("ArrivalDateTime"));
                                    map.put("ArrivalDateTime", new SimpleDateFormat("HH:mm").format(date1));
                                    long duration = date1.getTime() - date.getTime();
                                    map.put("RunTime", formatDuration(duration));
                                    map.put("FlightNumber", segment.getString("FlightNumber"));
                                    map.put("imageFileName", segment.getString("imageFileName"));
                                    map.put("OperatingAirlineCode", segment.getString("OperatingAirlineCode"));
                                    if (segments.length() == 1) {
                                        map.put("StopQuantity", "Non Stop");
                                    } else {
                                        map.put("StopQuantity", String.valueOf(segments.length() - 1) + " Stop(s)");
                                    }
                                    map.put("viaFlight", segment.getString("viaFlight"));
                                    JSONObject classObj = segment.getJSONObject("BookingClassFare");
                                    map.put("classType", classObj.getString("classType"));
                                    JSONObject fareDetails = returnObj.getJSONObject("FareDetails");
                                    JSONObject chargeableFare = fareDetails.getJSONObject("ChargeableFares");
                                    double baseFare = chargeableFare.getInt("ActualBaseFare");
                                    double tax = chargeableFare.getInt("Tax");
                                    Double totalFare = baseFare + tax;
                                    map.put("adultFare", fareFormat.format(totalFare));
                                } else {
                                    // The international return leg is read from the same option's
                                    // "Return" object.
                                    JSONArray segments = returnObj.getJSONObject("Return").getJSONArray("FlightSegments");
                                    Log.i("total segments ", String.valueOf(segments.length()));
                                    JSONObject segment = segments.getJSONObject(0);
                                    // Because both arrays come from the same "AvailResponse",
                                    // taking "all_data" from arrResponse at k gives the same
                                    // option JSON as the return array's entry k.
                                    map.put("all_data", arrResponse.getJSONObject(k).toString());
                                    map.put("airLineName", segment.getString("OperatingAirlineName"));
                                    int k1 = Arrays.asList(airlineNames).indexOf(segment.getString("OperatingAirlineName"));
                                    if (k1 < 0) {
                                        k1 = 0;
                                    }
                                    map.put("logo_return", String.valueOf(k1));
                                    map.put("AirEquipType", segment.getString("AirEquipType"));
                                    map.put("DepartureAirportCode", segment.getString("DepartureAirportCode"));
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(segment.getString("DepartureDateTime"));
                                    map.put("DepartureDateTime", new SimpleDateFormat("HH:mm").format(date));
                                    JSONObject lastSegment = segments.getJSONObject(segments.length() - 1);
                                    map.put("ArrivalAirportCode", lastSegment.getString("ArrivalAirportCode"));
                                    Date date1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(lastSegment.getString("ArrivalDateTime"));
                                    map.put("ArrivalDateTime", new SimpleDateFormat("HH:mm").format(date1));
                                    long duration = date1.getTime() - date.getTime();
                                    map.put("RunTime", formatDuration(duration));
                                    map.put("FlightNumber", segment.getString("FlightNumber"));
                                    map.put("OperatingAirlineCode", segment.getString("OperatingAirlineCode"));
                                    if (segments.length() == 1) {
                                        map.put("StopQuantity", "Non Stop");
                                    } else {
                                        map.put("StopQuantity", String.valueOf(segments.length() - 1) + " Stop(s)");
                                    }
                                    JSONObject fareDetails = returnObj.getJSONObject("FareDetails");
                                    map.put("adultFare", fareFormat.format(fareDetails.getInt("ActualBaseFare")));
                                    JSONObject classObj = segment.getJSONObject("BookingClassFare");
                                    map.put("classType", classObj.getString("classType"));
                                }
                                returnFlights.add(k, map);
                            }
                        }

                        // A full parse sets resultCode 0 and clears the time-of-day filters; the
                        // other filter flags keep their values.
                        resultCode = 0;
                        needsRefresh = true;
                        filterMorning = false;
                        filterNoon = false;
                        filterEvening = false;
                        filterNight = false;
                    } catch (Exception e) {
                        // Any parse or lookup failure marks the search as done with no results,
                        // which onPostExecute shows as the empty state with errorMessage.
                        Log.e("error", "no busses");
                        resultStatus = "availabletrips_executed";
                        errorMessage = "No Flights Available";
                        resultCode = 1;
                        e.printStackTrace();
                    }
                    // Set on both the success and the inner-failure path, so onPostExecute always
                    // takes its result branch and tells them apart by resultCode.
                    resultStatus = "availabletrips_executed";
                } catch (Exception e) {
                    Log.e("Exception", "occured in availabletrips_main " + e.toString());
                    e.printStackTrace();
                    // resultCode 4 also counts as no results in onPostExecute.
                    resultCode = 4;
                    resultStatus = "availabletrips_executed";
                }
            }
            return resultStatus;
        }
    }

    /**
     * Pager pages are views already present in the activity's layout, found by id rather than
     * inflated. onCreateView adds every page before setAdapter, since getCount reads the two lists
     * kept in step by addPage.
     */
    final class FlightTabsAdapter extends androidx.viewpager.widget.PagerAdapter {
        private final List<Integer> pageIds = new ArrayList<>();
        private final List<String> pageTitles = new ArrayList<>();
        private int currentPage = -1;

        final void addPage(int viewId, String title) {
            pageIds.add(viewId);
            pageTitles.add(title);
        }

        @Override
        public final int getCount() {
            return pageIds.size();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // Returns the existing view as the page key without adding it to the container,
            // tagging it with its position.
            View page = getActivity().findViewById(pageIds.get(position));
            page.setTag(position);
            return page;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object item) {
            try {
                container.removeView((View) item);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Renders one card per row of the list it is given, which is visibleFlights, and in round
     * trips highlights the row picked for the onward leg.
     */
    final class OnwardFlightAdapter extends RecyclerView.Adapter implements Filterable {
        final ArrayList<HashMap<String, String>> flights;
        /**
         * -1 means no onward row picked yet.
         */
        int selectedPosition = -1;
        private Drawable defaultBackground = null;

        OnwardFlightAdapter(ArrayList<HashMap<String, String>> flights) {
            this.flights = flights;
        }

        @Override
        public final int getItemCount() {
            return flights.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OnwardFlightViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_flighttickets, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            OnwardFlightViewHolder viewHolder = (OnwardFlightViewHolder) holder;
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(viewHolder.itemView);
            viewHolder.airlineName.setText(flights.get(position).get("airLineName"));
            viewHolder.fare.setText(flights.get(position).get("adultFare"));
            viewHolder.departureTime.setText(flights.get(position).get("DepartureDateTime"));
            viewHolder.arrivalTime.setText(flights.get(position).get("ArrivalDateTime"));
            viewHolder.flightNumber.setText(flights.get(position).get("OperatingAirlineCode")
                    + " " + flights.get(position).get("FlightNumber"));
            viewHolder.duration.setText(flights.get(position).get("RunTime"));
            viewHolder.flightClass.setText(flights.get(position).get("classType"));
            viewHolder.departureCode.setText(flights.get(position).get("DepartureAirportCode"));
            viewHolder.arrivalCode.setText(flights.get(position).get("ArrivalAirportCode"));
            viewHolder.stops.setText(flights.get(position).get("StopQuantity"));
            viewHolder.logo.setImageResource(airlineLogos.getResourceId(Integer.parseInt(flights.get(position).get("logo_onward")), 1));
            defaultBackground = viewHolder.itemView.getBackground();

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    try {
                        // The tap acts only when NetworkChecker reports a connection and the
                        // "is_in" preference is true; when the preference is false nothing
                        // happens.
                        if (networkChecker.isConnected()) {
                            try {
                                if (prefs.getBoolean("is_in", false)) {
                                    Intent intent = new Intent(getActivity(), FlightTickets3.class);
                                    intent.putExtra("bundle_type", "flight_tickets");
                                    intent.putExtra("from", source);
                                    intent.putExtra("to", destination);
                                    intent.putExtra("doj1", departDate1);
                                    intent.putExtra("trip_type", tripType);
                                    intent.putExtra("travel_type", travelType);
                                    intent.putExtra("AdultPax", adultPax);
                                    intent.putExtra("ChildPax", childPax);
                                    intent.putExtra("InfantPax", infantPax);
                                    intent.putExtra("flight_logo_onward", Integer.parseInt(flights.get(position).get("logo_onward")));
                                    intent.putExtra("all_data", flights.get(position).get("all_data"));
                                    // One-way trips go straight to FlightTickets3 with this row's
                                    // JSON and logo index.
                                    if (tripType.equals("ONE")) {
                                        startActivity(intent);
                                    } else {
                                        // round trip: remember the onward choice and move to the return tab
                                        Log.i("clicky", String.valueOf(selectedPosition));
                                        // Records the row, rebinds every card so the highlight
                                        // moves, switches to the return page, and stores this
                                        // row's JSON and logo index, which ReturnFlightAdapter
                                        // sends with the return choice.
                                        selectedPosition = position;
                                        onwardLogoIndex = Integer.parseInt(flights.get(position).get("logo_onward"));
                                        notifyDataSetChanged();
                                        viewPager.setCurrentItem(1);
                                        onwardAllData = flights.get(position).get("all_data");
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e("error", ex.getMessage());
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Log.e("crash", "error on ticket listview item click");
                        ex.printStackTrace();
                    }
                }
            });

            // Both branches set a colour because cards are recycled; without resetting to
            // transparent, a reused card would keep an old highlight. One-way cards keep the
            // layout's own colour.
            if (tripType.equals("ROUND")) {
                if (selectedPosition == position) {
                    viewHolder.card.setCardBackgroundColor(new ThemeHelper(getActivity()).getAccentColor());
                } else {
                    viewHolder.card.setCardBackgroundColor(getResources().getColor(R.color.transparent));
                }
            }
        }

        @Override
        public final Filter getFilter() {
            return null;
        }

        /**
         * Looks up the card's views once per holder; the card itself is kept for the round-trip
         * highlight.
         */
        public final class OnwardFlightViewHolder extends RecyclerView.ViewHolder {
            final TextView airlineName;
            final TextView flightNumber;
            final TextView fare;
            final TextView departureTime;
            final TextView arrivalTime;
            final TextView duration;
            final TextView flightClass;
            final TextView departureCode;
            final TextView arrivalCode;
            final TextView stops;
            final ImageView logo;
            final CardView card;

            OnwardFlightViewHolder(View view) {
                super(view);
                airlineName = view.findViewById(R.id.flightname_label);
                flightNumber = view.findViewById(R.id.flightno_label);
                fare = view.findViewById(R.id.ticketfare_label);
                departureTime = view.findViewById(R.id.deptime_text);
                arrivalTime = view.findViewById(R.id.arrtime_text);
                duration = view.findViewById(R.id.runtime_label);
                flightClass = view.findViewById(R.id.class_label);
                departureCode = view.findViewById(R.id.depcode_text);
                arrivalCode = view.findViewById(R.id.arrcode_text);
                stops = view.findViewById(R.id.stops_label);
                logo = view.findViewById(R.id.flight_imageview);
                card = view.findViewById(R.id.flight_cardview);
            }
        }
    }

    /**
     * Renders return rows with the same card layout as onward rows and completes a domestic round
     * trip when a row is tapped.
     */
    final class ReturnFlightAdapter extends RecyclerView.Adapter implements Filterable {
        final ArrayList<HashMap<String, String>> flights;
        int selectedIndex = 0;

        ReturnFlightAdapter(ArrayList<HashMap<String, String>> flights) {
            this.flights = flights;
        }

        @Override
        public final int getItemCount() {
            return flights.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ReturnFlightViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_flighttickets, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReturnFlightViewHolder viewHolder = (ReturnFlightViewHolder) holder;
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(viewHolder.itemView);
            viewHolder.airlineName.setText(flights.get(position).get("airLineName"));
            viewHolder.fare.setText(flights.get(position).get("adultFare"));
            viewHolder.departureTime.setText(flights.get(position).get("DepartureDateTime"));
            viewHolder.arrivalTime.setText(flights.get(position).get("ArrivalDateTime"));
            viewHolder.flightNumber.setText(flights.get(position).get("OperatingAirlineCode")
                    + " " + flights.get(position).get("FlightNumber"));
            viewHolder.duration.setText(flights.get(position).get("RunTime"));
            viewHolder.flightClass.setText(flights.get(position).get("classType"));
            viewHolder.departureCode.setText(flights.get(position).get("DepartureAirportCode"));
            viewHolder.arrivalCode.setText(flights.get(position).get("ArrivalAirportCode"));
            viewHolder.stops.setText(flights.get(position).get("StopQuantity"));
            // Return rows read their logo from "logo_return", the key fetchFlights sets for them.
            viewHolder.logo.setImageResource(airlineLogos.getResourceId(Integer.parseInt(flights.get(position).get("logo_return")), 1));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    try {
                        if (networkChecker.isConnected()) {
                            try {
                                // The intent carries both dates, the onward choice stored by
                                // OnwardFlightAdapter and this return row, each with its raw JSON
                                // and logo index.
                                if (prefs.getBoolean("is_in", false)) {
                                    Intent intent = new Intent(getActivity(), FlightTickets3.class);
                                    intent.putExtra("bundle_type", "flight_tickets");
                                    new Gson();
                                    intent.putExtra("from", source);
                                    intent.putExtra("to", destination);
                                    intent.putExtra("doj1", departDate1);
                                    intent.putExtra("doj2", departDate2);
                                    intent.putExtra("trip_type", tripType);
                                    intent.putExtra("travel_type", travelType);
                                    intent.putExtra("AdultPax", adultPax);
                                    intent.putExtra("ChildPax", childPax);
                                    intent.putExtra("InfantPax", infantPax);
                                    intent.putExtra("all_data", onwardAllData);
                                    intent.putExtra("flight_logo_onward", onwardLogoIndex);
                                    intent.putExtra("flight_logo_return", Integer.parseInt(flights.get(position).get("logo_return")));
                                    intent.putExtra("all_data2", flights.get(position).get("all_data"));
                                    Log.i("fa 1\n ", onwardAllData);
                                    Log.i("fa 2\n ", flights.get(position).get("all_data"));
                                    // onwardAllData is "" until an onward row is picked, so its
                                    // length is below 10; the user is then told to pick one and
                                    // moved back to the onward page.
                                    if (onwardAllData.length() < 10) {
                                        Toast.makeText(getActivity(), "Please select onward flight !", Toast.LENGTH_SHORT).show();
                                        viewPager.setCurrentItem(0);
                                    } else {
                                        startActivity(intent);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e("error", ex.getMessage());
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Log.e("crash", "error on ticket listview item click");
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Override
        public final Filter getFilter() {
            return null;
        }

        /**
         * Same view ids as the onward card, minus the card view, since return rows are never
         * highlighted.
         */
        public final class ReturnFlightViewHolder extends RecyclerView.ViewHolder {
            final TextView airlineName;
            final TextView flightNumber;
            final TextView fare;
            final TextView departureTime;
            final TextView arrivalTime;
            final TextView duration;
            final TextView flightClass;
            final TextView departureCode;
            final TextView arrivalCode;
            final TextView stops;
            final ImageView logo;

            ReturnFlightViewHolder(View view) {
                super(view);
                airlineName = view.findViewById(R.id.flightname_label);
                flightNumber = view.findViewById(R.id.flightno_label);
                fare = view.findViewById(R.id.ticketfare_label);
                departureTime = view.findViewById(R.id.deptime_text);
                arrivalTime = view.findViewById(R.id.arrtime_text);
                duration = view.findViewById(R.id.runtime_label);
                flightClass = view.findViewById(R.id.class_label);
                departureCode = view.findViewById(R.id.depcode_text);
                arrivalCode = view.findViewById(R.id.arrcode_text);
                stops = view.findViewById(R.id.stops_label);
                logo = view.findViewById(R.id.flight_imageview);
            }
        }
    }

    /**
     * Used for international round trips: one card per onward row showing that option's outbound
     * and return legs together, so there is no separate return page.
     */
    final class RoundTripFlightAdapter extends RecyclerView.Adapter implements Filterable {
        final ArrayList<HashMap<String, String>> onwardFlights;
        final ArrayList<HashMap<String, String>> returnFlights;
        private int selectedPosition = -1;

        RoundTripFlightAdapter(ArrayList<HashMap<String, String>> onwardFlights,
                               ArrayList<HashMap<String, String>> returnFlights) {
            this.onwardFlights = onwardFlights;
            this.returnFlights = returnFlights;
        }

        @Override
        public final int getItemCount() {
            // The row count follows the onward list. The return list is read at each onward row's
            // "index", so it must have at least as many entries.
            return onwardFlights.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RoundTripViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_flighttickets_intl, parent, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The outbound half is bound from the row at this position and the return half from
            // the return list.
            RoundTripViewHolder viewHolder = (RoundTripViewHolder) holder;
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(viewHolder.itemView);
            viewHolder.onwardAirline.setText(onwardFlights.get(position).get("airLineName"));
            viewHolder.onwardFare.setText(onwardFlights.get(position).get("adultFare"));
            viewHolder.onwardDepartureTime.setText(onwardFlights.get(position).get("DepartureDateTime"));
            viewHolder.onwardArrivalTime.setText(onwardFlights.get(position).get("ArrivalDateTime"));
            viewHolder.onwardFlightNumber.setText(onwardFlights.get(position).get("OperatingAirlineCode")
                    + " " + onwardFlights.get(position).get("FlightNumber"));
            viewHolder.onwardDuration.setText(onwardFlights.get(position).get("RunTime"));
            viewHolder.onwardClass.setText(onwardFlights.get(position).get("classType"));
            viewHolder.onwardDepartureCode.setText(onwardFlights.get(position).get("DepartureAirportCode"));
            viewHolder.onwardArrivalCode.setText(onwardFlights.get(position).get("ArrivalAirportCode"));
            viewHolder.onwardStops.setText(onwardFlights.get(position).get("StopQuantity"));
            viewHolder.onwardLogo.setImageResource(airlineLogos.getResourceId(Integer.parseInt(onwardFlights.get(position).get("logo_onward")), 1));

            // The row's "index" picks the return leg, not the position, so pairing survives
            // sorting; if a fare sort puts the option with index 3 at position 0, card 0 shows
            // return row 3.
            int returnPosition = Integer.parseInt(onwardFlights.get(position).get("index"));
            viewHolder.returnAirline.setText(returnFlights.get(returnPosition).get("airLineName"));
            viewHolder.returnDepartureTime.setText(returnFlights.get(returnPosition).get("DepartureDateTime"));
            viewHolder.returnArrivalTime.setText(returnFlights.get(returnPosition).get("ArrivalDateTime"));
            viewHolder.returnFlightNumber.setText(returnFlights.get(returnPosition).get("OperatingAirlineCode")
                    + " " + returnFlights.get(returnPosition).get("FlightNumber"));
            viewHolder.returnDuration.setText(returnFlights.get(returnPosition).get("RunTime"));
            viewHolder.returnDepartureCode.setText(returnFlights.get(returnPosition).get("DepartureAirportCode"));
            viewHolder.returnArrivalCode.setText(returnFlights.get(returnPosition).get("ArrivalAirportCode"));
            viewHolder.returnStops.setText(returnFlights.get(returnPosition).get("StopQuantity"));
            viewHolder.returnLogo.setImageResource(airlineLogos.getResourceId(Integer.parseInt(returnFlights.get(returnPosition).get("logo_return")), 1));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    try {
                        if (networkChecker.isConnected()) {
                            try {
                                // Unlike the domestic flow there is no selection step: a tap sends
                                // both legs' JSON to FlightTickets3 at once, without logo extras.
                                if (prefs.getBoolean("is_in", false)) {
                                    Intent intent = new Intent(getActivity(), FlightTickets3.class);
                                    intent.putExtra("bundle_type", "flight_tickets");
                                    new Gson();
                                    intent.putExtra("from", source);
                                    intent.putExtra("to", destination);
                                    intent.putExtra("doj1", departDate1);
                                    intent.putExtra("doj2", departDate2);
                                    intent.putExtra("trip_type", tripType);
                                    intent.putExtra("travel_type", travelType);
                                    intent.putExtra("AdultPax", adultPax);
                                    intent.putExtra("ChildPax", childPax);
                                    intent.putExtra("InfantPax", infantPax);
                                    // The return leg is found by the onward row's index, which
                                    // pairs them as fetchFlights built them.
                                    intent.putExtra("all_data", onwardFlights.get(position).get("all_data"));
                                    intent.putExtra("all_data2", returnFlights.get(returnPosition).get("all_data"));
                                    startActivity(intent);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Log.e("error", ex.getMessage());
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        Log.e("crash", "error on ticket listview item click");
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Override
        public final Filter getFilter() {
            return null;
        }

        /**
         * Outbound views use the same ids as the single-leg card; return views use the "_2" ids of
         * the international card layout.
         */
        public final class RoundTripViewHolder extends RecyclerView.ViewHolder {
            final TextView onwardAirline;
            final TextView onwardFlightNumber;
            final TextView onwardFare;
            final TextView onwardDepartureTime;
            final TextView onwardArrivalTime;
            final TextView onwardDuration;
            final TextView onwardClass;
            final TextView onwardDepartureCode;
            final TextView onwardArrivalCode;
            final TextView onwardStops;
            final ImageView onwardLogo;
            private final CardView onwardCard;
            final TextView returnAirline;
            final TextView returnFlightNumber;
            final TextView returnDepartureTime;
            final TextView returnArrivalTime;
            final TextView returnDuration;
            final TextView returnDepartureCode;
            final TextView returnArrivalCode;
            final TextView returnStops;
            final ImageView returnLogo;

            RoundTripViewHolder(View view) {
                super(view);
                onwardAirline = view.findViewById(R.id.flightname_label);
                onwardFlightNumber = view.findViewById(R.id.flightno_label);
                onwardFare = view.findViewById(R.id.ticketfare_label);
                onwardDepartureTime = view.findViewById(R.id.deptime_text);
                onwardArrivalTime = view.findViewById(R.id.arrtime_text);
                onwardDuration = view.findViewById(R.id.runtime_label);
                onwardClass = view.findViewById(R.id.class_label);
                onwardDepartureCode = view.findViewById(R.id.depcode_text);
                onwardArrivalCode = view.findViewById(R.id.arrcode_text);
                onwardStops = view.findViewById(R.id.stops_label);
                onwardLogo = view.findViewById(R.id.flight_imageview);
                onwardCard = view.findViewById(R.id.flight_cardview);
                returnAirline = view.findViewById(R.id.flightname_label_2);
                returnFlightNumber = view.findViewById(R.id.flightno_label_2);
                returnDepartureTime = view.findViewById(R.id.deptime_text_2);
                returnArrivalTime = view.findViewById(R.id.arrtime_text_2);
                returnDuration = view.findViewById(R.id.runtime_label_2);
                returnDepartureCode = view.findViewById(R.id.depcode_text_2);
                returnArrivalCode = view.findViewById(R.id.arrcode_text_2);
                returnStops = view.findViewById(R.id.stops_label_2);
                returnLogo = view.findViewById(R.id.flight_imageview_2);
            }
        }
    }

    /**
     * Orders rows by run time, longest first, by comparing the second row's parsed "RunTime" with
     * the first's.
     */
    private class RuntimeComparator3 implements Comparator<HashMap<String, String>> {
        private RuntimeComparator3() {
        }

        private int compareByRunTime3(HashMap<String, String> first, HashMap<String, String> second) {
            try {
                return durationFormat.parse(second.get("RunTime")).compareTo(durationFormat.parse(first.get("RunTime")));
            } catch (ParseException e) {
                try {
                    // On a parse failure the first row's string is retried with durationFormatAlt;
                    // if that fails too the pair counts as equal.
                    return durationFormat.parse(second.get("RunTime")).compareTo(durationFormatAlt.parse(first.get("RunTime")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }
            }
        }

        @Override
        public int compare(HashMap<String, String> first, HashMap<String, String> second) {
            return this.compareByRunTime3(first, second);
        }
    }

    /**
     * Orders rows by run time, shortest first, by comparing the first row's parsed "RunTime" with
     * the second's.
     */
    private class RuntimeComparator2 implements Comparator<HashMap<String, String>> {
        private RuntimeComparator2() {
        }

        private int compareByRunTime2(HashMap<String, String> first, HashMap<String, String> second) {
            try {
                return durationFormat.parse(first.get("RunTime")).compareTo(durationFormat.parse(second.get("RunTime")));
            } catch (ParseException e) {
                try {
                    // Retries the second row's string with durationFormatAlt on a parse failure
                    // and treats the pair as equal if that fails too.
                    return durationFormat.parse(first.get("RunTime")).compareTo(durationFormatAlt.parse(second.get("RunTime")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }
            }
        }

        @Override
        public int compare(HashMap<String, String> first, HashMap<String, String> second) {
            return this.compareByRunTime2(first, second);
        }
    }

    /**
     * Orders rows by departure time, earliest first; a time that does not parse makes the pair
     * compare as equal.
     */
    private class DepartureComparator2 implements Comparator<HashMap<String, String>> {
        private DepartureComparator2() {
        }

        private int compareByDeparture2(HashMap<String, String> first, HashMap<String, String> second) {
            try {
                return timeFormat.parse(first.get("DepartureDateTime")).compareTo(timeFormat.parse(second.get("DepartureDateTime")));
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public int compare(HashMap<String, String> first, HashMap<String, String> second) {
            return this.compareByDeparture2(first, second);
        }
    }
}
