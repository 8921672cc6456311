/*
 * Shows the bus trips for one route and date, and lets the user sort, filter and search them
 * before picking a trip to book. onCreateView reads the route from the fragment arguments and
 * starts FetchTripsTask. That task turns the JSON reply into one string map per trip, fills
 * fetchedTrips, allTrips and filteredTrips, and hands filteredTrips to BusListAdapter.
 * filteredTrips is the list the adapter shows, so sorting, filtering and the name search all
 * rewrite it in place and then call notifyDataSetChanged; fetchedTrips keeps the fetched set for
 * the filter sheet and allTrips keeps the last sorted or filtered set for the search. Tapping a
 * trip records its details in fields and opens seat selection with request code 100, and
 * onActivityResult then passes those details and the chosen seats on to the booking screen.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class BusSearchFragment extends Fragment implements View.OnClickListener
{
    /**
     * Keys of each trip map. KEY_AC through KEY_MTICKETENABLED, KEY_TRAVELS, KEY_BUSTYPE, the two
     * cancellation keys, and the boarding and dropping keys are also the JSON field names read in
     * doInBackground, so changing one of those values changes which field of the reply is read.
     */
    private static final String KEY_INDEX = "index";
    private static final String KEY_AC = "AC";
    private static final String KEY_NONAC = "nonAC";
    private static final String KEY_SEATER = "seater";
    private static final String KEY_SLEEPER = "sleeper";
    private static final String KEY_MTICKETENABLED = "mTicketEnabled";
    private static final String KEY_TRIPID = "tripid";
    private static final String KEY_TRAVELS = "travels";
    private static final String KEY_BUSTYPE = "busType";
    /**
     * Map key for the departure time, kept as the server's minutes-from-midnight text such as
     * "1290"; the departure sort and the time-of-day filter parse it as an int.
     */
    private static final String KEY_DTIME = "dtime";
    /**
     * Holds the 12-hour departure and arrival label built by formatTimeRange, for example "9:30
     * PM-6:15 AM"; it is only displayed.
     */
    private static final String KEY_DURATION = "duration";
    /**
     * Holds the travel time as "h:mm" text such as "8:45"; the time sort turns it back into
     * minutes with runtimeMinutes.
     */
    private static final String KEY_RUNTIME = "runtime";
    private static final String KEY_AVAILABLE_SEATS = "availableSeats";
    private static final String KEY_CANCEL_POLICY = "cancellationPolicy";
    private static final String KEY_PARTIAL_CANCEL_ALLOWED = "partialCancellationAllowed";
    /**
     * Holds the rounded first fare from roundFare as whole-number text, or an empty string when
     * the fare did not parse.
     */
    private static final String KEY_TICKETFARE = "ticketfare";
    private static final String KEY_BOARDING_TIMES = "boardingTimes";
    private static final String KEY_DROPPING_MANDATORY = "dropPointMandatory";
    private static final String KEY_DROPPING_TIMES = "droppingTimes";

    // result codes of the trip fetch, checked in onPostExecute
    private static final int FETCH_TAB_TRIP_DETAILS_SUCCESS = 0;
    /**
     * Set when the reply cannot be parsed into trips, including a reply with no availableTrips
     * field and a fetch call that throws.
     */
    private static final int FETCH_TRIP_DETAILS_FAIL = 1;
    /**
     * Set when a step before the parsing throws, for example reading the URL resource or creating
     * the HttpFetcher.
     */
    private static final int FETCH_TAB_ERROR = 4;

    /**
     * Parse the "HH:mm" text that formatTimeRange builds and reformat it as 12-hour time, so
     * "21:30" becomes "9:30 PM"; both are used only inside formatTimeRange.
     */
    private final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat timeFormat12 = new SimpleDateFormat("h:mm a");
    /**
     * Route ids from the arguments, sent as the source and destination query parameters and passed
     * on to the booking screen.
     */
    private String fromId, toId;
    /**
     * Place names from the arguments; they are only passed on as trip_from and trip_to.
     */
    private String fromName, toName;
    private RecyclerView tripsRecyclerView;
    /**
     * Copy of allTrips taken on each search keystroke; the loop walks this copy while
     * filteredTrips is rebuilt.
     */
    private ArrayList<HashMap<String, String>> searchResults;
    /**
     * Base of the name search: the list as last fetched, sorted, filtered or cleared. Each of
     * those steps replaces it with a fresh copy of filteredTrips, so a search narrows the current
     * order and filter rather than the raw fetch.
     */
    private ArrayList<HashMap<String, String>> allTrips;
    /**
     * Created in onPostExecute after a successful fetch and null before that.
     */
    private BusListAdapter busAdapter;
    private FloatingActionButton proceedButton;
    private android.widget.LinearLayout sortLayout;
    private Button sortSeatsButton, sortFareButton, sortTimeButton, sortNameButton, sortDepButton;
    /**
     * Each flag holds the direction the next tap on its button sorts in, and the tap flips it.
     * seatsSortAsc starts true because the list arrives with the most seats first, so the first
     * tap gives the fewest seats first. The others start false, so their first tap gives the
     * cheapest fare, the shortest runtime, names A to Z or the earliest departure. The ic_sort_new
     * arrow marks a descending result and ic_sort_new_2 an ascending one.
     */
    private boolean seatsSortAsc = true;
    private boolean fareSortAsc = false;
    private boolean timeSortAsc = false;
    private boolean nameSortAsc = false;
    private boolean depSortAsc = false;
    /**
     * The list on screen. It is final and the adapter holds this same object, so every change is
     * made in place with clear, add or sort followed by notifyDataSetChanged; assigning a new list
     * here would leave the adapter showing the old one.
     */
    private final ArrayList<HashMap<String, String>> filteredTrips = new java.util.ArrayList<>();
    /**
     * All trips of the last fetch in reply order. Apply and Clear in the filter sheet both start
     * from it, so a new filter never stacks on an earlier one.
     */
    private ArrayList<HashMap<String, String>> fetchedTrips = new java.util.ArrayList<>();
    /**
     * Scratch copy used between filter stages, since each stage reads the previous result while it
     * refills filteredTrips.
     */
    private final ArrayList<HashMap<String, String>> tempTrips = new java.util.ArrayList<>();
    private ToggleButton acFilter, nonAcFilter, seaterFilter, sleeperFilter;
    private ToggleButton morningFilter, noonFilter, eveningFilter, nightFilter;
    private Button clearButton, applyButton;
    /**
     * Filter choices kept across openings of the sheet. The toggles write them on tap and the
     * sheet restores the toggles from them, but the trips only change when Apply is pressed.
     */
    private Boolean morningOn = false, noonOn = false, eveningOn = false, nightOn = false;
    private Boolean acOn = false, nonAcOn = false, seaterOn = false, sleeperOn = false;
    /**
     * Rebuilt each time the filter button is tapped; Apply and Clear close it.
     */
    private BottomSheetDialog filterSheet;
    private CrystalRangeSeekbar fareSeekbar;
    /**
     * Labels showing the picked fare range; Apply reads its bounds from their text.
     */
    private TextView minText, maxText;
    /**
     * Side output of formatTimeRange: the travel time of the trip it handled last. doInBackground
     * reads it straight after each call, so the call and the read must stay in that order.
     */
    private String runtime = "";
    /**
     * Returned by doInBackground. Every path through the availabletrips_main branch sets it to
     * "availabletrips_executed", the value onPostExecute checks for.
     */
    private String resultStatus;
    private String noBusMessage = "";
    private String dateOfJourney = "";
    /**
     * Number of trips in the last reply, 1 for a single object. More than one trip shows the sort
     * bar and the filter button.
     */
    private int tripCount = 0;
    private int fetchState;
    /**
     * Lowest and highest rounded fare seen by roundFare; they become the seekbar bounds when the
     * filter sheet opens.
     */
    private int minFare = 0, maxFare = 0;
    /**
     * Seekbar positions stored by the seekbar listener and zeroed by Clear; Apply filters on the
     * label text instead.
     */
    private int selectedMinFare = 0, selectedMaxFare = 0;
    /**
     * Details of the trip tapped last, set in the item click handler and read in onActivityResult
     * when seat selection returns, since only trip_id and bus_type travel to the seat screen.
     */
    String tripId = "";
    String boardingList = "";
    String droppingList = "";
    String busName = "";
    String busType = "";
    String cancellationPolicy = "";
    String partialCancellationAllowed = "";
    String dropPointMandatory = "";

    /**
     * Checked before the fetch and before each trip tap; without a network the user gets a toast
     * and nothing starts.
     */
    NetworkChecker connectivityChecker;
    /**
     * Inflates the list screen, sets up the toolbar, list, sort buttons and search box, then
     * starts the fetch when arguments are present. All of this sits in one try, so a failure part
     * way through is only logged and the view is returned as built so far.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_bustickets2, container, false);
        try
        {
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            connectivityChecker = new NetworkChecker(getActivity());
            // The cast requires the host to be an AppCompatActivity; the toolbar becomes its
            // action bar and the back arrow forwards to the activity's back handling.
            Toolbar toolbar = root.findViewById(R.id.bussearch_toolbar);
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_bustickets);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    getActivity().onBackPressed();
                }
            });
            tripsRecyclerView = root.findViewById(R.id.bustickets_recyclerview);
            // Vertical list of trip cards; its adapter is set only once the fetch succeeds.
            tripsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            tripsRecyclerView.setItemAnimator(new DefaultItemAnimator());
            proceedButton = root.findViewById(R.id.proceed_button);
            proceedButton.setOnClickListener(this);
            // The floating button opens the filter sheet and stays hidden until a fetch returns
            // more than one trip.
            proceedButton.hide();
            // The five sort buttons, the filter button and the controls of the filter sheet all
            // share this fragment's onClick, which tells them apart by view id.
            sortSeatsButton = root.findViewById(R.id.sort_seats_button);
            sortSeatsButton.setOnClickListener(this);
            sortFareButton = root.findViewById(R.id.sort_fare_button);
            sortFareButton.setOnClickListener(this);
            sortTimeButton = root.findViewById(R.id.sort_time_button);
            sortTimeButton.setOnClickListener(this);
            sortNameButton = root.findViewById(R.id.sort_name_button);
            sortNameButton.setOnClickListener(this);
            sortDepButton = root.findViewById(R.id.sort_dep_button);
            sortDepButton.setOnClickListener(this);
            SearchView searchView = root.findViewById(R.id.busfilter_searchview);
            searchView.setQueryHint(this.getString(R.string.type_busname));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String s)
                {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s)
                {
                    // Rebuilds filteredTrips on every keystroke from allTrips, not from what is on
                    // screen, so deleting characters widens the result again. Matching is a
                    // case-insensitive substring test on the operator name, so "ex" matches
                    // "Express". Returning true marks the change as handled.
                    final String filter = s.toLowerCase();
                    try
                    {
                        // Before the first successful fetch allTrips is still null, so this copy
                        // throws and the change is only logged.
                        searchResults = new ArrayList<>(allTrips);
                        filteredTrips.clear();
                        // An empty query shows the whole base list again.
                        if (filter.length() == 0)
                        {
                            filteredTrips.addAll(allTrips);
                        }
                        else
                        {
                            for (HashMap<String, String> searchResult : searchResults)
                            {
                                String busName = searchResult.get(KEY_TRAVELS);
                                if (busName.toLowerCase().contains(filter.toLowerCase()))
                                {
                                    filteredTrips.add(searchResult);
                                }

                            }
                        }
                        busAdapter.notifyDataSetChanged();
                    }
                    catch (Exception app_crash)
                    {
                        Log.e("crash","filter text");
                        app_crash.printStackTrace();

                    }
                    return true;
                }
            });
            sortLayout = root.findViewById(R.id.sort_layout);
            // The sort bar stays hidden until onPostExecute sees more than one trip.
            sortLayout.setVisibility(View.GONE);
            if (getArguments() != null)
            {
                fromId = getArguments().getString("from_id", "");
                fromName = getArguments().getString("source", "");
                toId = getArguments().getString("to_id", "");
                toName = getArguments().getString("destination", "");
                // doj goes to the server and to the booking screen as given; this fragment never
                // parses it.
                dateOfJourney = getArguments().getString("doj", "");
                // The fetch starts only when a network is available. Without one the list stays
                // empty with no adapter, and the fragment makes no retry.
                if(connectivityChecker.isNetworkAvailable())
                {
                    // The single argument selects the branch in doInBackground; any other value
                    // performs no fetch.
                    new FetchTripsTask().execute("availabletrips_main");
                }
                else
                    Toast.makeText(getActivity(),getString(R.string.msg_nointernet),Toast.LENGTH_SHORT).show();
            }
            else
            {
                Log.e("no","arguments");
            }
        }
        catch (Exception app_crash)
        {
            Log.e("crash","crash on fragment_tickets on create\n"+app_crash.toString());
            app_crash.printStackTrace();
        }
        return root;
    }
    /**
     * Handles the return from seat selection, which the item click handler starts with request
     * code 100. When at least one seat was chosen, it starts the booking screen with the route,
     * the trip details saved at tap time and the seat data from the result. A result without an
     * intent throws on the first line and is only logged, so nothing is started.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        try
        {
            data.getStringExtra("action");
            Log.d("back to bus list ","buslist "+ requestCode + resultCode);
            if(requestCode == 100)
            {
                // A missing seat_count reads as 0 and starts nothing.
                if (data.getIntExtra("seat_count",0)>0)
                {
                    Intent i = new Intent(getActivity(), Booktickets_Activity.class);
                    i.putExtra("trip_id",tripId);
                    i.putExtra("from_id",fromId);
                    i.putExtra("to_id",toId);
                    i.putExtra("trip_date",dateOfJourney);
                    i.putExtra("trip_from",fromName);
                    i.putExtra("trip_to",toName);
                    i.putExtra("boarding_list",boardingList);
                    i.putExtra("dropping_list",droppingList);
                    i.putExtra("dropPointMandatory",dropPointMandatory);
                    i.putExtra("bus_details",busName);
                    i.putExtra("bus_type",busType);
                    i.putExtra("cancellation_policy",cancellationPolicy);
                    i.putExtra("cancellation_allowed",partialCancellationAllowed);
                    // selected_seats, total_fare and seat_data are copied through unchanged from
                    // the seat screen's result.
                    i.putExtra("selected_seats",data.getStringExtra("selected_seats"));
                    i.putExtra("total_fare",data.getStringExtra("total_fare"));
                    i.putExtra("seat_data",data.getStringExtra("seat_data"));
                    i.putExtra("seat_count",data.getIntExtra("seat_count",0));
                    startActivity(i);
                }
            }
        }
        catch (Exception app_crash)
        {
            Log.e("crash","crash on onresultactivity\n"+app_crash.toString());
        }
    }

    /**
     * One click handler for the sort buttons, the filter button and every control in the filter
     * sheet, chosen by view id. The sort cases reorder filteredTrips in place, so whatever filter
     * or search is on screen is kept; they then copy it into allTrips and jump back to the top.
     * One try wraps the whole switch, so a throw in any case is logged and the rest of that case
     * is skipped.
     */
    @Override
    public void onClick(final View view)
    {
        try
        {
            switch (view.getId())
            {
                case R.id.sort_seats_button:
                    // The seat sort runs on a Handler 100 ms later on the calling thread, so the
                    // list changes after the click returns; the other sorts run at once.
                    Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // Only one sort button carries an arrow at a time, so the others
                                // are cleared first.
                                sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                sortFareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                sortDepButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                // Ascending: fewest seats first. Seat counts are parsed from text,
                                // so "9" sorts below "12".
                                if (seatsSortAsc)
                                {
                                    sortSeatsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);
                                    Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                                    {
                                        @Override
                                        public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                                        {
                                            int val = 0;
                                            if (Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS)) > Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                            {
                                                val = 1;
                                            }
                                            else if (Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS)) < Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                            {
                                                val = -1;
                                            }
                                            else if (Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS)) == Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                            {
                                                val = 0;
                                            }
                                            return val;
                                        }
                                    });
                                    seatsSortAsc = false;
                                }
                                else
                                {
                                    // Descending: most seats first, the same order the fetch and
                                    // Apply produce.
                                    sortSeatsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                                    Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                                    {
                                        @Override
                                        public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                                        {
                                            int val = 0;
                                            if (Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS)) < Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                            {
                                                val = 1;
                                            }
                                            else if (Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS)) > Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                            {
                                                val = -1;
                                            }
                                            else if (Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS)) == Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                            {
                                                val = 0;
                                            }
                                            return val;
                                        }
                                    });
                                    seatsSortAsc = true;
                                }
                            }
                            catch (Exception arrayex)
                            {
                                Log.e("error", "sort");
                                arrayex.printStackTrace();
                            }
                            // This runs outside the try, so allTrips is refreshed and the list
                            // redrawn whether or not the sort succeeded.
                            allTrips = new ArrayList<>(filteredTrips);
                            busAdapter.notifyDataSetChanged();
                            tripsRecyclerView.scrollToPosition(0);
                        }
                    }, 100);

                    break;

                case R.id.sort_fare_button:

                    sortSeatsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortDepButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // fareSortAsc true gives the most expensive fare first, false the cheapest
                    // first.
                    if (fareSortAsc)
                    {
                        sortFareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                        Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                        {
                            @Override
                            public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                            {
                                int price1, price2;
                                // Fares normally hold whole-number text from roundFare. If either
                                // side fails to parse, both are parsed again from the text before
                                // the first line break, so "450\n500" compares as 450.
                                try
                                {
                                    price1 = Integer.parseInt(s1.get(KEY_TICKETFARE));
                                    price2 = Integer.parseInt(s2.get(KEY_TICKETFARE));
                                }
                                catch (Exception e)
                                {
                                    String[] prep1 = s1.get(KEY_TICKETFARE).split("\n");
                                    String[] prep2 = s2.get(KEY_TICKETFARE).split("\n");
                                    price1 = Integer.parseInt(prep1[0]);
                                    price2 = Integer.parseInt(prep2[0]);
                                    return Integer.compare(price2, price1);
                                }
                                return Integer.compare(price2, price1);
                            }
                        });
                        fareSortAsc = false;
                    }
                    else
                    {
                        sortFareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);
                        Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                        {
                            @Override
                            public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                            {
                                int price1, price2;
                                try
                                {
                                    price1 = Integer.parseInt(s1.get(KEY_TICKETFARE));
                                    price2 = Integer.parseInt(s2.get(KEY_TICKETFARE));
                                }
                                catch (Exception e)
                                {
                                    String[] prep1 = s1.get(KEY_TICKETFARE).split("\n");
                                    String[] prep2 = s2.get(KEY_TICKETFARE).split("\n");
                                    price1 = Integer.parseInt(prep1[0]);
                                    price2 = Integer.parseInt(prep2[0]);
                                    return Integer.compare(price1, price2);
                                }
                                return Integer.compare(price1, price2);
                            }
                        });
                        fareSortAsc = true;
                    }
                    // As with every sort, the sorted screen list becomes the new search base.
                    allTrips = new ArrayList<>(filteredTrips);
                    busAdapter.notifyDataSetChanged();
                    tripsRecyclerView.scrollToPosition(0);

                    break;

                case R.id.sort_time_button:
                    sortSeatsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortFareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortDepButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // timeSortAsc true gives the longest runtime first. Runtimes are compared as
                    // minutes, not as text.
                    if (timeSortAsc)
                    {
                        sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                        // A runtime label that runtimeMinutes cannot parse aborts the sort and is
                        // only logged; the flag still flips and the list is still redrawn.
                        try
                        {
                            Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                            {
                                @Override
                                public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                                {
                                    String time1 = s1.get(KEY_RUNTIME);
                                    String time2 = s2.get(KEY_RUNTIME);
                                    return Integer.compare(runtimeMinutes(time2), runtimeMinutes(time1));
                                }
                            });
                        }
                        catch (Exception arrayex)
                        {
                            Log.e("error", "runtime");
                        }
                        timeSortAsc = false;
                    }
                    else
                    {
                        sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);
                        try
                        {
                            Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                            {
                                @Override
                                public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                                {
                                    String time1 = s1.get(KEY_RUNTIME);
                                    String time2 = s2.get(KEY_RUNTIME);
                                    return Integer.compare(runtimeMinutes(time1), runtimeMinutes(time2));
                                }
                            });
                        }
                        catch (Exception arrayex)
                        {
                            Log.e("error", "runtime");
                        }
                        timeSortAsc = true;
                    }
                    allTrips = new ArrayList<>(filteredTrips);
                    busAdapter.notifyDataSetChanged();
                    tripsRecyclerView.scrollToPosition(0);
                    break;
                case R.id.sort_name_button:
                    sortSeatsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortFareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortDepButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // nameSortAsc true gives Z to A, false gives A to Z. String.compareTo orders
                    // by character code, so every upper-case letter sorts before any lower-case
                    // one and "Zeta" comes before "alpha".
                    if (nameSortAsc)
                    {
                        sortNameButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                        try
                        {
                            Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                            {
                                @Override
                                public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                                {
                                    String busname1 = s1.get(KEY_TRAVELS);
                                    String busname2 = s2.get(KEY_TRAVELS);
                                    return busname2.compareTo(busname1);
                                }
                            });
                        }
                        catch (Exception arrayex)
                        {
                            Log.e("error", "bus name");
                        }
                        nameSortAsc = false;
                    }
                    else
                    {
                        sortNameButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);
                        try
                        {
                            Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                            {
                                @Override
                                public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                                {
                                    String busname1 = s1.get(KEY_TRAVELS);
                                    String busname2 = s2.get(KEY_TRAVELS);
                                    return busname1.compareTo(busname2);
                                }
                            });
                        }
                        catch (Exception arrayex)
                        {
                            Log.e("error", "bus name");
                        }
                        nameSortAsc = true;

                    }
                    allTrips = new ArrayList<>(filteredTrips);
                    busAdapter.notifyDataSetChanged();
                    tripsRecyclerView.scrollToPosition(0);
                    break;
                case R.id.sort_dep_button:
                    sortSeatsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortFareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // Departure times are compared as minutes from midnight. depSortAsc true gives
                    // the latest departure first, false the earliest. Equal times return 0 and
                    // keep their order, because Collections.sort is stable.
                    if (depSortAsc)
                    {
                        sortDepButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                        Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                        {
                            @Override
                            public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                            {
                                int val = 0;
                                if (Integer.parseInt(s1.get(KEY_DTIME)) < Integer.parseInt(s2.get(KEY_DTIME)))
                                {
                                    val = 1;
                                }
                                else if (Integer.parseInt(s1.get(KEY_DTIME)) > Integer.parseInt(s2.get(KEY_DTIME)))
                                {
                                    val = -1;
                                }

                                return val;
                            }
                        });
                        depSortAsc = false;
                    }
                    else
                    {
                        sortDepButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new_2, 0, 0, 0);
                        Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                        {
                            @Override
                            public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                            {
                                int val = 0;
                                if (Integer.parseInt(s1.get(KEY_DTIME)) > Integer.parseInt(s2.get(KEY_DTIME)))
                                {
                                    val = 1;
                                }
                                else if (Integer.parseInt(s1.get(KEY_DTIME)) < Integer.parseInt(s2.get(KEY_DTIME)))
                                {
                                    val = -1;
                                }

                                return val;
                            }
                        });
                        depSortAsc = true;
                    }
                    allTrips = new ArrayList<>(filteredTrips);
                    busAdapter.notifyDataSetChanged();
                    tripsRecyclerView.scrollToPosition(0);
                    break;
                // Builds a new filter sheet on each tap. The toggles start from the stored flags,
                // and each toggle, Clear and Apply send their clicks back into this same onClick.
                case R.id.proceed_button:
                    filterSheet = new BottomSheetDialog(getActivity());
                    View sheetView = getActivity().getLayoutInflater().inflate(R.layout.bus_filter, null);
                    acFilter = sheetView.findViewById(R.id.ac_filter);
                    acFilter.setOnClickListener(this);
                    acFilter.setChecked(acOn);
                    nonAcFilter = sheetView.findViewById(R.id.nonac_filter);
                    nonAcFilter.setOnClickListener(this);
                    nonAcFilter.setChecked(nonAcOn);
                    seaterFilter = sheetView.findViewById(R.id.seater_filter);
                    seaterFilter.setOnClickListener(this);
                    seaterFilter.setChecked(seaterOn);
                    sleeperFilter = sheetView.findViewById(R.id.sleeper_filter);
                    sleeperFilter.setOnClickListener(this);
                    sleeperFilter.setChecked(sleeperOn);
                    morningFilter = sheetView.findViewById(R.id.morning_filter);
                    morningFilter.setOnClickListener(this);
                    morningFilter.setChecked(morningOn);
                    noonFilter = sheetView.findViewById(R.id.noon_filter);
                    noonFilter.setOnClickListener(this);
                    noonFilter.setChecked(noonOn);
                    eveningFilter = sheetView.findViewById(R.id.evening_filter);
                    eveningFilter.setOnClickListener(this);
                    eveningFilter.setChecked(eveningOn);
                    nightFilter = sheetView.findViewById(R.id.night_filter);
                    nightFilter.setOnClickListener(this);
                    nightFilter.setChecked(nightOn);
                    clearButton = sheetView.findViewById(R.id.filter_clear_button);
                    clearButton.setOnClickListener(this);
                    applyButton = sheetView.findViewById(R.id.filter_apply_button);
                    applyButton.setOnClickListener(this);
                    fareSeekbar = sheetView.findViewById(R.id.rangeSeekbar3);
                    minText = sheetView.findViewById(R.id.min_text);
                    maxText = sheetView.findViewById(R.id.max_text);
                    // The seekbar spans the fare range seen during the fetch. Its listener mirrors
                    // both thumbs into the labels and into selectedMinFare and selectedMaxFare.
                    fareSeekbar.setMinValue(minFare);
                    fareSeekbar.setMaxValue(maxFare);
                    fareSeekbar.setOnRangeSeekbarChangeListener(new com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener()
                    {
                        @Override
                        public void valueChanged(Number min_value, Number max_value)
                        {
                            // The labels hold the thumb values as text, and Apply later parses
                            // them back as integers.
                            minText.setText(String.valueOf(min_value));
                            maxText.setText(String.valueOf(max_value));
                            selectedMinFare = min_value.intValue();
                            selectedMaxFare = max_value.intValue();
                        }
                    });
                    filterSheet.setContentView(sheetView);
                    filterSheet.show();
                    break;
                // A toggle only records its state; nothing is filtered until Apply.
                case R.id.ac_filter:
                    acOn = acFilter.isChecked();
                    break;
                case R.id.nonac_filter:
                    nonAcOn = nonAcFilter.isChecked();
                    break;
                case R.id.seater_filter:
                    seaterOn = seaterFilter.isChecked();
                    break;
                case R.id.sleeper_filter:
                    sleeperOn = sleeperFilter.isChecked();
                    break;
                case R.id.morning_filter:
                    morningOn = morningFilter.isChecked();
                    break;
                case R.id.noon_filter:
                    noonOn = noonFilter.isChecked();
                    break;
                case R.id.evening_filter:
                    eveningOn = eveningFilter.isChecked();
                    break;
                case R.id.night_filter:
                    nightOn = nightFilter.isChecked();
                    break;
                // Apply runs four stages, each narrowing the result of the one before: departure
                // windows, AC type, seat type, then the fare range. With no window chosen the
                // first stage takes every fetched trip. The AC and seat stages are skipped when
                // neither of their toggles is on, while the fare stage runs every time. The result
                // is sorted most seats first, and the arrows and flags are reset to the state
                // after a fetch.
                case R.id.filter_apply_button:
                    {
                        // departure time is in minutes from midnight
                        if (morningOn || noonOn || eveningOn || nightOn)
                        {
                            // The windows are morning 0-719 (midnight to 11:59), noon 720-959
                            // (12:00 to 15:59), evening 960-1139 (16:00 to 18:59) and night
                            // 1140-1439 (19:00 to 23:59). They do not overlap, so this stage adds
                            // each trip at most once; a departure of 1290 (21:30) passes only with
                            // night on.
                            filteredTrips.clear();
                            for (final HashMap<String, String> current : fetchedTrips)
                            {
                                if (morningOn)
                                {
                                    int departure = Integer.parseInt(current.get(KEY_DTIME));
                                    if (departure >= 0 && departure < 720)
                                        filteredTrips.add(current);
                                }
                                if (noonOn)
                                {
                                    int departure = Integer.parseInt(current.get(KEY_DTIME));
                                    if (departure >= 720 && departure < 960)
                                        filteredTrips.add(current);
                                }
                                if (eveningOn)
                                {
                                    int departure = Integer.parseInt(current.get(KEY_DTIME));
                                    if (departure >= 960 && departure < 1140)
                                        filteredTrips.add(current);
                                }
                                if (nightOn)
                                {
                                    int departure = Integer.parseInt(current.get(KEY_DTIME));
                                    if (departure >= 1140 && departure <= 1439)
                                        filteredTrips.add(current);
                                }
                            }
                        }
                        else
                        {
                            // No window chosen, so the stage starts from every fetched trip.
                            filteredTrips.clear();
                            filteredTrips.addAll(fetchedTrips);

                        }
                        // With both AC toggles on, trips matching either one pass. A flag is true
                        // whenever it reaches its String.valueOf, so this keeps trips whose AC or
                        // nonAC field is the text "true".
                        if (acOn || nonAcOn)
                        {
                            tempTrips.clear();
                            tempTrips.addAll(filteredTrips);
                            filteredTrips.clear();
                            for (final HashMap<String, String> current2 : tempTrips)
                            {
                                if (acOn && current2.get(KEY_AC).equals(String.valueOf(acOn)))
                                    filteredTrips.add(current2);
                                if (nonAcOn && current2.get(KEY_NONAC).equals(String.valueOf(nonAcOn)))
                                    filteredTrips.add(current2);
                            }
                        }
                        // Seater and sleeper work the same way, except that the else adds a trip
                        // matching both only once.
                        if (seaterOn || sleeperOn)
                        {
                            tempTrips.clear();
                            tempTrips.addAll(filteredTrips);
                            filteredTrips.clear();
                            for (final HashMap<String, String> current2 : tempTrips)
                            {
                                if (seaterOn && current2.get(KEY_SEATER).equals(String.valueOf(seaterOn)))
                                    filteredTrips.add(current2);
                                else if (sleeperOn && current2.get(KEY_SLEEPER).equals(String.valueOf(sleeperOn)))
                                    filteredTrips.add(current2);
                            }
                        }
                        // The fare stage compares each fare with the integers in the two labels,
                        // bounds included: with labels 400 and 900 a fare of 900 stays and 901
                        // goes. A trip whose fare is empty text throws, is logged and is left out,
                        // and non-integer labels leave out every trip.
                        tempTrips.clear();
                        tempTrips.addAll(filteredTrips);
                        filteredTrips.clear();
                        for (final HashMap<String, String> current2 : tempTrips)
                        {
                            try
                            {
                                if (Integer.parseInt(current2.get(KEY_TICKETFARE)) <= Integer.parseInt(maxText.getText().toString()) && Integer.parseInt(current2.get(KEY_TICKETFARE)) >= Integer.parseInt(minText.getText().toString()))
                                    filteredTrips.add(current2);
                            }
                            catch (Exception e)
                            {
                                Log.e("invalid", "int");
                            }
                        }
                        // Same most-seats-first order as after the fetch, matching the ic_sort_new
                        // arrow set on the seat button below.
                        Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                        {
                            @Override
                            public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                            {
                                int val = 0;
                                if (Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS)) < Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                {
                                    val = 1;
                                }
                                else if (Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS)) > Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                {
                                    val = -1;
                                }
                                return val;
                            }
                        });
                        sortSeatsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sort_new, 0, 0, 0);
                        sortTimeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        sortFareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        sortNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        sortDepButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        // The flags go back to their values after a fetch, so the next tap on any
                        // sort button behaves as it did then.
                        seatsSortAsc = true;
                        fareSortAsc = false;
                        timeSortAsc = false;
                        nameSortAsc = false;
                        depSortAsc = false;
                        // filteredTrips is copied into allTrips here, as clear and the sort buttons
                        // do, because the name search starts from allTrips.
                        allTrips = new ArrayList<>(filteredTrips);
                        busAdapter.notifyDataSetChanged();
                        // cancel closes the sheet but keeps the flags, so the sheet reopens with
                        // the same toggles.
                        filterSheet.cancel();
                        Toast.makeText(getActivity(), String.valueOf(filteredTrips.size()) + getString(R.string.bus_available), Toast.LENGTH_SHORT).show();
                    }

                    break;
                // Clear restores every fetched trip in reply order, without the seat sort, and
                // resets all toggle flags and picked fares. The sort arrows are left as they were.
                case R.id.filter_clear_button:
                    filteredTrips.clear();
                    filteredTrips.addAll(fetchedTrips);
                    acOn = false;
                    nonAcOn = false;
                    seaterOn = false;
                    sleeperOn = false;
                    morningOn = false;
                    noonOn = false;
                    eveningOn = false;
                    nightOn = false;
                    selectedMinFare = 0;
                    selectedMaxFare = 0;
                    busAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), String.valueOf(filteredTrips.size()) + getString(R.string.bus_available), Toast.LENGTH_SHORT).show();
                    allTrips = new ArrayList<>(filteredTrips);
                    filterSheet.cancel();
                    break;
                default:
                    break;
            }
        }
        catch (Exception app_crash)
        {
            Log.e("crash","crash on onClick\n"+app_crash.toString());
            app_crash.printStackTrace();

        }
    }
    /**
     * Adapter over the list it is given, which onPostExecute sets to filteredTrips itself, so
     * every in-place change shows once notifyDataSetChanged runs. Each row shows six fields of its
     * trip map, and a tap starts seat selection for that trip.
     */
    final class BusListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
    {

        final ArrayList<HashMap<String,String>> trips;
        BusListAdapter(ArrayList<HashMap<String,String>> tripsList)
        {
            // Keeps the caller's list itself, not a copy.
            this.trips = tripsList;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_bustickets, parent, false);
            return new BusViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // Counts the shared list at each call, so it follows filteredTrips as that list
            // changes.
            return this.trips.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,final int position)
        {
            final BusViewHolder viewHolder = (BusViewHolder) holder;
            // Asks the row to redraw on the next animation frame after its labels change.
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(viewHolder.itemView);
            // All six labels show the stored text as it is; fare and seats are not formatted here.
            viewHolder.busNameLabel.setText(this.trips.get(position).get(KEY_TRAVELS));
            viewHolder.durationLabel.setText(this.trips.get(position).get(KEY_DURATION));
            viewHolder.busTypeLabel.setText(this.trips.get(position).get(KEY_BUSTYPE));
            viewHolder.fareLabel.setText(this.trips.get(position).get(KEY_TICKETFARE));
            viewHolder.runtimeLabel.setText(this.trips.get(position).get(KEY_RUNTIME));
            viewHolder.seatsLabel.setText(this.trips.get(position).get(KEY_AVAILABLE_SEATS));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if(connectivityChecker.isNetworkAvailable())
                        {
                            try
                            {
                                // Seats are compared as text, so only an exact "0" counts as sold
                                // out.
                                if(trips.get(position).get(KEY_AVAILABLE_SEATS).equals("0"))
                                {
                                    Toast.makeText(getActivity(),"Sorry, All seats are booked !!", Toast.LENGTH_SHORT).show();
                                }
                                else
                                {

                                    // The tapped trip's details are kept in fields because only
                                    // trip_id and bus_type go to the seat screen; onActivityResult
                                    // reads the rest when that screen returns.
                                    tripId = trips.get(position).get(KEY_TRIPID);
                                    boardingList = trips.get(position).get(KEY_BOARDING_TIMES);
                                    droppingList = trips.get(position).get(KEY_DROPPING_TIMES);
                                    busName = trips.get(position).get(KEY_TRAVELS);
                                    busType = trips.get(position).get(KEY_BUSTYPE);
                                    cancellationPolicy = trips.get(position).get(KEY_CANCEL_POLICY);
                                    partialCancellationAllowed = trips.get(position).get(KEY_PARTIAL_CANCEL_ALLOWED);
                                    dropPointMandatory = trips.get(position).get(KEY_DROPPING_MANDATORY);
                                    Intent data = new Intent(getActivity(), Seatselection_Activity.class);
                                    data.putExtra("trip_id", trips.get(position).get(KEY_TRIPID));
                                    data.putExtra("bus_type",trips.get(position).get(KEY_BUSTYPE));
                                    // Request code 100 is the code onActivityResult waits for.
                                    startActivityForResult(data,100);

                                }
                            }
                            catch (Exception app_crash)
                            {
                                app_crash.printStackTrace();
                                Log.e("error",app_crash.getMessage());
                            }
                        }
                        else
                        {
                            Toast.makeText(getActivity(),getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("crash", "error on ticket listview item click");
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public Filter getFilter()
        {
            return null;
        }

        /**
         * Holds the six labels of one trip card, looked up once when the card is inflated so that
         * binding does not search the view tree again.
         */
        public final class BusViewHolder extends RecyclerView.ViewHolder
        {

            final TextView busNameLabel;
            final TextView durationLabel;
            final TextView busTypeLabel;
            final TextView fareLabel;
            final TextView runtimeLabel;
            final TextView seatsLabel;
            BusViewHolder(View view) {
                super(view);
                busNameLabel = view.findViewById(R.id.busname_label);
                durationLabel = view.findViewById(R.id.duration_label);
                busTypeLabel = view.findViewById(R.id.bustype_label);
                fareLabel = view.findViewById(R.id.ticketfare_label);
                runtimeLabel = view.findViewById(R.id.runtime_label);
                seatsLabel = view.findViewById(R.id.availableseats_label);
            }
        }
    }
    /**
     * Loads the trips for the route and date in the background and fills the three trip lists,
     * then on the main thread shows them or the empty state. Its result is resultStatus, and
     * fetchState tells onPostExecute whether the parse succeeded. A progress dialog covers the
     * screen from onPreExecute until onPostExecute dismisses it.
     */
    final class FetchTripsTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected void onProgressUpdate(Integer[] values)
        {
            super.onProgressUpdate(values);
        }

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.async_available_buses));
        }

        @Override
        protected String doInBackground(String... params)
        {
            HttpFetcher fetcher;
            // Only "availabletrips_main" does any work; any other value returns resultStatus
            // unchanged.
            if ((params[0]).equals("availabletrips_main"))
            {
                try
                {
                    Log.i("from to and doj",fromId+toId+dateOfJourney);
                    // The address is the bus_url resource plus the availabletrips path, with
                    // source, destination and doj as query parameters.
                    String url = getString(R.string.bus_url)+"availabletrips?source=" + fromId + "&destination=" + toId + "&doj=" + dateOfJourney;
                    fetcher = new HttpFetcher(getActivity());
                    // The screen list is emptied before parsing, so trips from an earlier fetch
                    // are not mixed into the new result.
                    filteredTrips.clear();
                    try
                    {
                        org.json.JSONObject jsonObject = new org.json.JSONObject(fetcher.fetch(url));
                        // availableTrips arrives either as one object for a single trip or as an
                        // array for several. Any other type adds no trips yet still counts as
                        // success, with an empty list.
                        Object temp_object = jsonObject.get("availableTrips");
                        {
                            if (temp_object instanceof org.json.JSONObject)
                            {
                                Log.e("only one bus", "available");
                                // A single trip gets index "1" and is put at the front of the
                                // list.
                                tripCount = 1;
                                org.json.JSONObject temp_trip = jsonObject.getJSONObject("availableTrips");
                                final HashMap<String, String> thisTrip = new HashMap<>();
                                thisTrip.put(KEY_INDEX, "1");
                                thisTrip.put(KEY_AC, temp_trip.getString(KEY_AC));
                                thisTrip.put(KEY_NONAC, temp_trip.getString(KEY_NONAC));
                                thisTrip.put(KEY_SEATER, temp_trip.getString(KEY_SEATER));
                                thisTrip.put(KEY_SLEEPER, temp_trip.getString(KEY_SLEEPER));
                                thisTrip.put(KEY_MTICKETENABLED, temp_trip.getString(KEY_MTICKETENABLED));
                                thisTrip.put(KEY_TRIPID, temp_trip.getString("id"));
                                thisTrip.put(KEY_TRAVELS, temp_trip.getString(KEY_TRAVELS));
                                thisTrip.put(KEY_BUSTYPE, temp_trip.getString(KEY_BUSTYPE));
                                thisTrip.put(KEY_DTIME, temp_trip.getString("departureTime"));
                                thisTrip.put("atime", temp_trip.getString("arrivalTime"));
                                // formatTimeRange also sets the runtime field that the next put
                                // stores, so these lines must stay in this order. Departure 1290
                                // and arrival 1815 give "9:30 PM-6:15 AM" and a runtime of "8:45".
                                String duration = formatTimeRange(Integer.parseInt(temp_trip.getString("departureTime")), Integer.parseInt(temp_trip.getString("arrivalTime")));
                                thisTrip.put(KEY_DURATION, duration);
                                thisTrip.put(KEY_RUNTIME, runtime);
                                thisTrip.put(KEY_AVAILABLE_SEATS, temp_trip.getString("availableSeats"));
                                thisTrip.put(KEY_CANCEL_POLICY, temp_trip.getString(KEY_CANCEL_POLICY));
                                thisTrip.put(KEY_PARTIAL_CANCEL_ALLOWED, temp_trip.getString(KEY_PARTIAL_CANCEL_ALLOWED));
                                // getString throws on a missing field, so any missing field in
                                // this single-trip branch fails the whole fetch.
                                thisTrip.put(KEY_TICKETFARE, roundFare(temp_trip.getString("fares")));
                                thisTrip.put(KEY_BOARDING_TIMES, temp_trip.getString(KEY_BOARDING_TIMES));
                                thisTrip.put(KEY_DROPPING_TIMES, temp_trip.getString(KEY_DROPPING_TIMES));
                                filteredTrips.add(0,thisTrip);
                            }
                            else if (temp_object instanceof org.json.JSONArray)
                            {
                                Log.e("many buses", "yeah");
                                org.json.JSONArray trips = jsonObject.getJSONArray("availableTrips");
                                tripCount = trips.length();
                                for (int counter2 = 0; counter2 < trips.length(); counter2++)
                                {
                                    org.json.JSONObject temp_trip1 = trips.getJSONObject(counter2);
                                    HashMap<String, String> thisTrip1 = new HashMap<>();
                                    // Array trips are indexed from "0" in reply order.
                                    thisTrip1.put(KEY_INDEX, String.valueOf(counter2));
                                    thisTrip1.put(KEY_AC, temp_trip1.getString(KEY_AC));
                                    thisTrip1.put(KEY_NONAC, temp_trip1.getString(KEY_NONAC));
                                    thisTrip1.put(KEY_SEATER, temp_trip1.getString(KEY_SEATER));
                                    thisTrip1.put(KEY_SLEEPER, temp_trip1.getString(KEY_SLEEPER));
                                    thisTrip1.put(KEY_MTICKETENABLED, temp_trip1.getString(KEY_MTICKETENABLED));
                                    thisTrip1.put(KEY_TRIPID, temp_trip1.getString("id"));
                                    thisTrip1.put(KEY_TRAVELS, temp_trip1.getString(KEY_TRAVELS));
                                    thisTrip1.put(KEY_BUSTYPE, temp_trip1.getString(KEY_BUSTYPE));
                                    thisTrip1.put(KEY_DTIME, temp_trip1.getString("departureTime"));
                                    thisTrip1.put("atime", temp_trip1.getString("arrivalTime"));
                                    String duration1 = formatTimeRange(Integer.parseInt(temp_trip1.getString("departureTime")), Integer.parseInt(temp_trip1.getString("arrivalTime")));
                                    thisTrip1.put(KEY_DURATION, duration1);
                                    thisTrip1.put(KEY_RUNTIME, runtime);
                                    thisTrip1.put(KEY_AVAILABLE_SEATS, temp_trip1.getString("availableSeats"));
                                    thisTrip1.put(KEY_CANCEL_POLICY, temp_trip1.getString(KEY_CANCEL_POLICY));
                                    thisTrip1.put(KEY_PARTIAL_CANCEL_ALLOWED, temp_trip1.getString(KEY_PARTIAL_CANCEL_ALLOWED));
                                    // The last four fields use optString, so a missing one stores
                                    // an empty string instead of failing the fetch; an empty fare
                                    // then rounds to an empty string.
                                    thisTrip1.put(KEY_TICKETFARE, roundFare(temp_trip1.optString("fares","")));
                                    thisTrip1.put(KEY_BOARDING_TIMES, temp_trip1.optString(KEY_BOARDING_TIMES,""));
                                    thisTrip1.put(KEY_DROPPING_MANDATORY, temp_trip1.optString(KEY_DROPPING_MANDATORY,""));
                                    thisTrip1.put(KEY_DROPPING_TIMES, temp_trip1.optString(KEY_DROPPING_TIMES,""));
                                    // The first trip resets both fare bounds to its own rounded
                                    // fare, discarding whatever earlier calls left in them; later
                                    // trips widen the range through roundFare. A first fare that
                                    // does not round to an integer makes parseInt throw, and the
                                    // whole fetch fails.
                                    if(counter2 == 0)
                                        minFare = maxFare = Integer.parseInt(roundFare(temp_trip1.getString("fares")));
                                    // Adding at counter2 is the same as appending here, because
                                    // the list was cleared and one trip is added per step.
                                    filteredTrips.add(counter2, thisTrip1);
                                }
                            }
                        }
                        // Both copies are taken before the seat sort, so fetchedTrips and allTrips
                        // keep reply order while the screen shows the most seats first.
                        fetchedTrips = new ArrayList<>(filteredTrips);
                        allTrips = new ArrayList<>(filteredTrips);
                        fetchState = FETCH_TAB_TRIP_DETAILS_SUCCESS;
                        // Most seats first: the comparator returns 1 when s1 has fewer seats, so a
                        // trip with 40 seats comes before one with 12.
                        Collections.sort(filteredTrips, new Comparator<HashMap<String, String>>()
                        {
                            @Override
                            public int compare(HashMap<String, String> s1, HashMap<String, String> s2)
                            {
                                int val = 0;
                                if(Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS))<Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                {
                                    val = 1;
                                }
                                else if(Integer.parseInt(s1.get(KEY_AVAILABLE_SEATS))>Integer.parseInt(s2.get(KEY_AVAILABLE_SEATS)))
                                {
                                    val = -1;
                                }
                                return val;
                            }
                        });
                        // seatsSortAsc true makes the next seat tap sort fewest first, and the
                        // four departure-window flags are switched off for the new trip set.
                        seatsSortAsc = true;
                        morningOn = false;
                        noonOn = false;
                        eveningOn = false;
                        nightOn = false;
                    }
                    catch (Exception json_error)
                    {
                        // Any parse failure, including a missing availableTrips field or a fetch
                        // that throws, sets FETCH_TRIP_DETAILS_FAIL and the no_bus message.
                        Log.e("error","no busses");
                        resultStatus = "availabletrips_executed";
                        noBusMessage = getString(R.string.no_bus);
                        fetchState = FETCH_TRIP_DETAILS_FAIL;
                        json_error.printStackTrace();
                    }
                    resultStatus = "availabletrips_executed";
                }
                catch (Exception e1)
                {
                    Log.e("Exception","occured in availabletrips_main "+e1.toString());
                    e1.printStackTrace();
                    // resultStatus is still set here, so onPostExecute takes its usual failure
                    // path.
                    fetchState = FETCH_TAB_ERROR;
                    resultStatus = "availabletrips_executed";
                }
            }
            return resultStatus;
        }
        /**
         * Runs on the main thread. On success it binds a new adapter to filteredTrips and shows
         * the sort bar and filter button only when there is more than one trip; on failure it
         * empties the list and shows the empty-state view. That view is looked up through
         * getActivity(), so it must be part of the activity's layout.
         */
        @SuppressLint("SimpleDateFormat")
        @Override
        protected void onPostExecute(String result)
        {
            try
            {
                super.onPostExecute(result);
                // The dialog is dismissed before the result is examined, so it closes on every
                // outcome that reaches this point.
                progressDialog.dismiss();
                // A result other than "availabletrips_executed" only shows a toast.
                if (result.equals("availabletrips_executed"))
                {
                    try
                    {
                        // 0 is FETCH_TAB_TRIP_DETAILS_SUCCESS; both failure codes take the else
                        // branch.
                        if (fetchState ==0)
                        {
                            if(tripCount > 1)
                            {
                                sortLayout.setVisibility(View.VISIBLE);
                                proceedButton.show();
                            }
                            else
                            {
                                sortLayout.setVisibility(View.GONE);
                                proceedButton.hide();
                            }
                            // Each fetch gets a new adapter, over the same filteredTrips object
                            // every time.
                            busAdapter = new BusListAdapter(filteredTrips);
                            tripsRecyclerView.setAdapter(busAdapter);
                            // The count shown is tripCount from the reply, before any filter.
                            Toast.makeText(getActivity(),String.valueOf(tripCount)+getString(R.string.bus_available),Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            sortLayout.setVisibility(View.GONE);
                            proceedButton.hide();
                            filteredTrips.clear();
                            // busAdapter exists only after an earlier success. Without one this
                            // line throws, and the catch below shows the same empty state.
                            busAdapter.notifyDataSetChanged();
                            getActivity().findViewById(R.id.emptybuses_textview).setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity()," "+noBusMessage,Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch(Exception error)
                    {
                        Log.e("log_tag", "Error parsing data " + error.toString());
                        error.printStackTrace();
                        getActivity().findViewById(R.id.emptybuses_textview).setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(),getString(R.string.no_bus),Toast.LENGTH_SHORT).show();
                        sortLayout.setVisibility(View.GONE);
                    }
                }
                else
                    Toast.makeText(getActivity(),"flag is not returning 1",Toast.LENGTH_SHORT).show();
            }
            catch(Exception error)
            {
                Log.e("error","error on transaction post execute"+error);
                error.printStackTrace();
                Toast.makeText(getActivity(),error.toString(),Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Turns departure and arrival minutes into a 12-hour label and stores the travel time in the
     * runtime field. Minutes become "HH:mm" text, which timeFormat24 parses leniently, so an
     * arrival past midnight still works. Departure 1290 and arrival 1815 give "21:30" and "30:15",
     * read as 21:30 and 06:15, so the label is "9:30 PM-6:15 AM" and runtime is "8:45". On a parse
     * error the label is empty, but runtime is still set.
     */
    private String formatTimeRange(int dtime, int atime)
    {
        String boardingtime = String.format("%02d:%02d", TimeUnit.MINUTES.toHours(dtime), dtime - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(dtime)));
        String alightingtime = String.format("%02d:%02d", TimeUnit.MINUTES.toHours(atime), atime - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(atime)));
        // Hours are not padded, so 525 minutes gives "8:45" and 45 minutes gives "0:45".
        runtime = String.format("%01d:%02d",
                TimeUnit.MINUTES.toHours(atime-dtime),
                (atime-dtime) - TimeUnit.HOURS.toMinutes(TimeUnit.MINUTES.toHours(atime-dtime)));
        String finalDuration = "";
        try
        {
            Date dtime24 = timeFormat24.parse(boardingtime);
            Date atime24 = timeFormat24.parse(alightingtime);
            finalDuration = timeFormat12.format(dtime24) + "-" + timeFormat12.format(atime24);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return finalDuration;
    }

    /**
     * Turns a runtime label of the form "h:mm" into minutes.
     */
    private static int runtimeMinutes(String label)
    {
        // For example "8:45" gives 8 * 60 + 45 = 525. A label without a colon throws, which the
        // time sort catches and logs.
        String[] parts = label.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * Strips square brackets and double quotes from the fares text, then rounds the first fare to
     * a whole number. Example: ["450.5","520"] becomes 450.5,520 and yields "451". The first fare
     * can widen minFare and maxFare, whether it comes alone or in a list. An empty string
     * comes back when the fare does not parse, and a null fare throws before the try.
     */
    private String roundFare(String fare)
    {
        String finalFare = "";
        fare = fare.replaceAll("\\[","").replaceAll("\\]","").replaceAll("\"","");
        try
        {
            if(fare.contains(","))
            {
                String[] fares = fare.split(",");
                // Math.round on a float rounds halves up, so 449.5 gives 450 and 449.4 gives 449.
                int fare1 = Math.round(Float.parseFloat(fares[0]));
                // the second fare is only parsed, the first one is shown
                Math.round(Float.parseFloat(fares[1]));
                // Because of the else, one call moves at most one bound. With the range at 500 to
                // 500, a fare of 450 lowers minFare to 450 and a fare of 600 raises maxFare to
                // 600.
                if(fare1 > maxFare)
                    maxFare = fare1;
                else if(fare1 < minFare)
                    minFare = fare1;
                finalFare = String.valueOf(fare1);
            }
            else
            {
                // A single fare goes through the same rounding and range update as the first of a
                // list.
                int fare1 = Math.round(Float.parseFloat(fare));
                if(fare1 > maxFare)
                    maxFare = fare1;
                else if(fare1 < minFare)
                    minFare = fare1;
                finalFare = String.valueOf(fare1);
            }
        }
        catch (Exception e)
        {
            Log.e("round off ", "error "+e.toString());
            e.printStackTrace();
        }
        return finalFare;
    }
}
