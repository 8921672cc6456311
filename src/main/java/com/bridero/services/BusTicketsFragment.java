/*
 * Bus ticket search form. The origin and destination are each chosen through a separate search
 * activity, and the result comes back under its own request code. A dialog picks the travel date,
 * and a recent-trips strip refills both places. On search, the pair is saved into a capped recent
 * list stored as JSON in shared preferences, and a BusSearchFragment is pushed on top with the
 * names, city ids and journey date. When the view is created, the recent list is reloaded into the
 * horizontal RecyclerView, and a background task refreshes the city table if the stored sync time
 * is old enough.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class BusTicketsFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {
    /**
     * Recent trips, oldest first and newest last. The adapter holds this same list object, so any
     * change here shows up after notifyDataSetChanged without copying.
     */
    private final ArrayList<HashMap<String, String>> recentSearches = new ArrayList<>();
    /**
     * Cap on stored recent trips; once reached, each new search drops the entry at index 0.
     */
    private final int maxRecentCount = 5;
    private final String fallbackText = "";
    private final String logTag = "BusTickets";
    EditText fromInput;
    EditText toInput;
    /**
     * City ids that belong with the names shown in fromInput and toInput. Every path that sets a
     * name also sets its id (search result, swap, recent-trip tap), so the bundle sends matching
     * pairs.
     */
    String fromId;
    String toId;
    /**
     * Journey date sent as "doj". It stays empty until a date is picked, and the search button
     * then fills it with today's date.
     */
    private String dateOfJourney = "";
    private RecyclerView recentTripsView;
    private String syncMessage = "";
    private RecentTripsAdapter recentTripsAdapter;
    private SharedPreferences preferences;
    /**
     * Zero-padded yyyy-MM-dd form of the chosen date, starting at today. It is used to parse the
     * date back for display, while the search sends dateOfJourney.
     */
    private String travelDate;
    /**
     * Written only by RouteSyncTask when a sync succeeds; onCreateView reads the stored preference
     * into a local variable instead.
     */
    private long lastUpdateTime;
    private TextView travelDateText;
    private Button datePickerButton;
    private ImageButton swapButton;
    /**
     * Elapsed-realtime mark of the last click onClick accepted; only accepted clicks update it.
     */
    private long lastClickTime = 0;
    private Fragment resultFragment;
    private androidx.fragment.app.FragmentTransaction fragmentTransaction;

    /**
     * Inflates the form, attaches the toolbar as the support action bar, wires the clickable
     * views, restores recent trips and sets today as the travel date. It may then start the route
     * sync. Everything runs inside one try, so a failure is logged and the partly set-up view is
     * still returned.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        View rootView = layoutInflater.inflate(R.layout.fragment_bustickets, viewGroup, false);
        try {
            // Holds both "recent_bussearch" (the JSON list of recent trips) and "last_updatetime"
            // (epoch millis of the last good route sync, stored as a string).
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            Toolbar actionBar = (Toolbar) rootView.findViewById(R.id.bussearch_toolbar);
            ((AppCompatActivity) getActivity()).setSupportActionBar(actionBar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_bustickets);

            //input trackers
            fromInput = (EditText) rootView.findViewById(R.id.from_button);
            // All four clickable views share this fragment as listener, so onClick tells them
            // apart by view id and applies one debounce to all of them.
            fromInput.setOnClickListener(this);
            toInput = (EditText) rootView.findViewById(R.id.to_button);
            toInput.setOnClickListener(this);
            travelDateText = (TextView) rootView.findViewById(R.id.traveldate_text);
            travelDateText.setOnClickListener(this);

            // swap buttons
            swapButton = (ImageButton) rootView.findViewById(R.id.swap_imagebutton);
            swapButton.setOnClickListener(this);

            //search button
            datePickerButton = (Button) rootView.findViewById(R.id.datepicker_button);
            datePickerButton.setOnClickListener(this);


            //Recycler view management

            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

            // Scrolls sideways, so the recent trips appear as a row of cards.
            recentTripsView = (RecyclerView) rootView.findViewById(R.id.recenttickets_recyclerview);
            recentTripsView.setLayoutManager(llm);
            recentTripsView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

            //populating the recent searches
            recentSearches.clear();
            // Expected as a JSON array of objects with recents_from, from_id, recents_to and
            // to_id, in the shape the search button writes with Gson.
            String recentSearchesString = preferences.getString("recent_bussearch", "");

            try {
                recentSearches.clear();

                try {
                    // If nothing is stored or the text is not a JSON array, the outer catch logs
                    // it, the list stays empty and the adapter is still attached below.
                    JSONArray jArray = new JSONArray(recentSearchesString);


                    for (int i = 0; i < jArray.length(); i++) {
                        try {
                            JSONObject jObject2 = jArray.getJSONObject(i);
                            HashMap<String, String> userData = new HashMap<>();
                            // Adds the element's position as an "index" entry. It is not read
                            // anywhere in this file, but it is written back with the list the next
                            // time it is saved.
                            userData.put("index", String.valueOf(i));
                            userData.put("recents_from", jObject2.getString("recents_from"));
                            userData.put("from_id", jObject2.getString("from_id"));
                            userData.put("recents_to", jObject2.getString("recents_to"));
                            userData.put("to_id", jObject2.getString("to_id"));
                            // A failure on one element, such as a missing key, is caught inside
                            // the loop and logged, and the loop moves on to the next element.
                            recentSearches.add(i, userData);
                        } catch (Exception e) {
                            Log.e("error", "record not available/ some error");
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ee) {
                    Log.e("error", "novalues to intiate");
                }
                //initating the adapter
                recentTripsAdapter = new RecentTripsAdapter(recentSearches);
                recentTripsView.setAdapter(recentTripsAdapter);
            } catch (Exception e) {
                Log.e("crash", "error in populate");
                e.printStackTrace();
            }

            //static intial date to current date
            Calendar calendar = Calendar.getInstance();
            // Two formats of the same moment: a short weekday label for the screen and a padded
            // ISO-style date kept in travelDate.
            SimpleDateFormat dateformat = new SimpleDateFormat("EEE, MMM d");
            travelDateText.setText(dateformat.format(calendar.getTime()));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            travelDate = dateFormat.format(calendar.getTime());


            //checking last update time
            String lastUpdatedTime = preferences.getString("last_updatetime", "0");
            // The default "0" makes the difference below equal to the current epoch time, so the
            // first launch always syncs.
            long lastUpdateTime = Long.parseLong(lastUpdatedTime);

            long diffTime = System.currentTimeMillis() - lastUpdateTime;
            // 777,600,000 ms divided by 86,400,000 ms per day is nine days between route syncs.
            long maxDiff = 777600000;//check for update interval
            if (diffTime >= maxDiff) {//update contitions
                syncMessage = "Syncing Routes...";
                // Runs on a background thread; its progress dialog is built now, while
                // getActivity() is still the host.
                new RouteSyncTask().execute();
            } else {
                Log.d("BusTickets", "route update not required");
            }
        } catch (Exception e) {
            Log.e("crash", "crash on fragment_tickets on create\n" + e.toString());
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Receives the picked city from the search activity: request 111 fills the origin and request
     * 112 fills the destination. It only acts when the "action" extra equals "success". A null
     * result intent or missing extra throws inside the try, which only logs it, so the fields stay
     * as they were.
     */
    @Override
    public final void onActivityResult(int request, int resultCode, Intent resultIntent) {
        super.onActivityResult(request, resultCode, resultIntent);
        try {
            Log.e("flight", "search return " + String.valueOf(request) + String.valueOf(resultCode));
            switch (request) {
                case 111://from
                    try {
                        if (resultIntent.getStringExtra("action").equals("success")) {
                            fromInput.setText(resultIntent.getStringExtra("city_name"));
                            // The id is taken from the same result as the name, so the pair stays
                            // consistent.
                            fromId = resultIntent.getStringExtra("city_id");
                            if (toInput.getText().equals("Destination")) {
                                toInput.performClick();
                            }
                        }
                        // Ends the case on success; the break after the catch is reached only when
                        // an exception was logged.
                        break;
                    } catch (Exception e) {
                        Log.e("crash", "result1");
                    }
                    break;
                case 112://to
                    try {
                        if (resultIntent.getStringExtra("action").equals("success")) {
                            toInput.setText(resultIntent.getStringExtra("city_name"));
                            toId = resultIntent.getStringExtra("city_id");
                        }
                        break;
                    } catch (Exception e) {
                        Log.e("crash", "result1");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("crash", "crash on onresultactivity\n" + e.toString());
        }
    }

    /**
     * Ignores any click less than 1000 ms after the last accepted one, based on elapsed realtime,
     * which does not jump when the wall clock changes. It then dispatches by view id: opening the
     * city search, swapping, showing the date dialog, or running the search.
     */
    @Override
    public final void onClick(View view) {
        //used to prevent repeated fast click issues
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            Log.i("fast press ", "returning");
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        try {
            switch (view.getId()) {

                case R.id.to_button:
                    Intent searchactivity2 = new Intent(getActivity(), BussearchActivity.class);
                    searchactivity2.putExtra("mode", "to");
                    // Request code 112 sends the result to the "to" case of onActivityResult; 111
                    // below does the same for "from".
                    startActivityForResult(searchactivity2, 112);
                    break;
                case R.id.from_button:
                    Intent searchactivity = new Intent(getActivity(), BussearchActivity.class);
                    searchactivity.putExtra("mode", "from");
                    startActivityForResult(searchactivity, 111);
                    break;
                case R.id.swap_imagebutton:
                    // Swaps the visible names through a temporary string.
                    String temp = fromInput.getText().toString();
                    fromInput.setText(toInput.getText().toString());
                    toInput.setText(temp);

                    // Swaps the ids as well, so each name keeps its own city id after the swap.
                    temp = fromId;
                    fromId = toId;
                    toId = temp;
                    break;
                case R.id.traveldate_text:

                    //initate date picker
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    // Inflated without a parent because the AlertDialog supplies the container.
                    // The dialog is shown before the calendar is set up, and the listener below
                    // closes it.
                    View dialogView = inflater.inflate(R.layout.calendar_layout, null);
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    builder.setView(dialogView);
                    final androidx.appcompat.app.AlertDialog dialog = builder.create();
                    dialog.show();

                    final CalendarView calendarpicker = (CalendarView) dialogView.findViewById(R.id.calender_view);
                    // Moving the minimum back one second keeps today selectable even though
                    // milliseconds have passed since now.
                    calendarpicker.setMinDate(System.currentTimeMillis() - 1000);

                    Calendar maxAllowedCalendar = Calendar.getInstance();
                    maxAllowedCalendar.add(Calendar.MONTH, 3); // 3 months forward
                    long maxAllowedMilliseconds = maxAllowedCalendar.getTimeInMillis();
                    calendarpicker.setMaxDate(maxAllowedMilliseconds);

                    // sets start day as Monday
                    calendarpicker.setFirstDayOfWeek(2);

                    /*workaround if listener is not called for same date selection*/
                    long currentDate = calendarpicker.getDate();
                    calendarpicker.setDate(calendarpicker.getMaxDate(), false, true);
                    calendarpicker.setDate(currentDate, false, true);
                    // End of workaround

                    calendarpicker.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        // Builds travelDate with the month made one-based and the month and day
                        // padded to two digits. It builds dateOfJourney without padding, and then
                        // redraws the label and closes the dialog.
                        @Override
                        public void onSelectedDayChange(CalendarView view, int year, int month,
                                                        int dayOfMonth) {
                            // above API 21 any selection is accepted
                            if (Build.VERSION.SDK_INT > 21) {
                                // Example: for year Y with month index 2 and day 5, the month
                                // becomes 3 and gets a "-0" prefix, and the day becomes "05", so
                                // travelDate is Y-03-05.
                                if ((month + 1) < 10) {
                                    String dateString;
                                    if (dayOfMonth < 10) {
                                        dateString = "0" + String.valueOf(dayOfMonth);
                                    } else {
                                        dateString = String.valueOf(dayOfMonth);
                                    }

                                    travelDate = year + "-0" + (month + 1) + "-" + dateString;
                                } else {
                                    String dateString;
                                    if (dayOfMonth < 10) {
                                        dateString = "0" + String.valueOf(dayOfMonth);
                                    } else {
                                        dateString = String.valueOf(dayOfMonth);
                                    }

                                    travelDate = year + "-" + (month + 1) + "-" + dateString;
                                }

                                Log.i("date is ", travelDate);
                                try {
                                    // Unpadded: the same pick gives Y-3-5. That differs from the
                                    // padded form the search button uses when no date was picked.
                                    dateOfJourney = year + "-" + (month + 1) + "-" + dayOfMonth;
                                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    // Parsing the padded string back gives a Date only so that the
                                    // "EEE, MMM d" label can be formatted from it.
                                    Date travelDate2 = inputFormat.parse(travelDate);
                                    travelDateText.setText(new SimpleDateFormat("EEE, MMM d").format(travelDate2));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // Closes the dialog as soon as a day is picked; no confirm button
                                // is used.
                                dialog.cancel();
                            } else {
                                // On API 21 and below, a callback is accepted only when the view's
                                // date differs from the date it opened with, so re-selecting the
                                // current day does nothing.
                                if (view.getDate() != currentDate) {
                                    if ((month + 1) < 10) {
                                        String dateString;
                                        if (dayOfMonth < 10) {
                                            dateString = "0" + String.valueOf(dayOfMonth);
                                        } else {
                                            dateString = String.valueOf(dayOfMonth);
                                        }

                                        travelDate = year + "-0" + (month + 1) + "-" + dateString;
                                    } else {
                                        String dateString;
                                        if (dayOfMonth < 10) {
                                            dateString = "0" + String.valueOf(dayOfMonth);
                                        } else {
                                            dateString = String.valueOf(dayOfMonth);
                                        }

                                        travelDate = year + "-" + (month + 1) + "-" + dateString;
                                    }

                                    Log.i("date is ", travelDate);
                                    try {
                                        dateOfJourney = year + "-" + (month + 1) + "-" + dayOfMonth;
                                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        Date travelDate2 = inputFormat.parse(travelDate);
                                        travelDateText.setText(new SimpleDateFormat("EEE, MMM d").format(travelDate2));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    dialog.cancel();
                                }
                            }
                        }
                    });
                    //hide Show available
                    Button okbutton = (Button) dialogView.findViewById(R.id.show_avial_button);
                    // The shared calendar layout's button is hidden here because picking a day
                    // closes the dialog directly.
                    okbutton.setVisibility(View.GONE);
                    break;
                // The search button: it checks the form, records the trip as a recent search, then
                // opens the results fragment.
                case R.id.datepicker_button:
                    try {
                        //prevent no data load on empty date of journey option
                        if (dateOfJourney.equals("")) {
                            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                            // With no picked date, the journey date falls back to today, padded as
                            // yyyy-MM-dd.
                            dateOfJourney = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                        }
                        //hiding kyeboard
                        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
                            // The keyboard is hidden only when an EditText has focus; toInput's
                            // window token stands for the window both fields share.
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(toInput.getWindowToken(), 0);
                        }

                        // Empty names stop the search before anything is saved or opened.
                        if (fromInput.getText().toString().isEmpty() || toInput.getText().toString().isEmpty()) {
                            Snackbar.make(datePickerButton, R.string.msg_invalid_travel, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // Names are compared as text, not by id, so identical labels are rejected
                        // even if their ids differ.
                        if (fromInput.getText().toString().equals(toInput.getText().toString())) {
                            Snackbar.make(datePickerButton, R.string.msg_invalid_travel2, Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        try {
                            int i = 0;
                            //saving the data to preference via json

                            HashMap<String, String> userData = new HashMap<>();
                            // Does not include an "index" key, unlike entries loaded in
                            // onCreateView.
                            userData.put("recents_from", fromInput.getText().toString());
                            userData.put("from_id", fromId);
                            userData.put("recents_to", toInput.getText().toString());
                            userData.put("to_id", toId);

                            //if item is already present remove from list
                            for (HashMap<String, String> res : recentSearches) {
                                // Finds the first stored trip with the same origin and destination
                                // names, so a repeated search moves it to the end instead of
                                // adding a copy.
                                String currentFrom = res.get("recents_from");
                                String currentTo = res.get("recents_to");
                                if (currentFrom.equals(fromInput.getText().toString())) {
                                    if (currentTo.equals(toInput.getText().toString())) {
                                        // The break comes right after the remove, so the for-each
                                        // iterator is not advanced over the changed list.
                                        recentSearches.remove(res);
                                        break;
                                    }
                                }
                            }

                            //to check for existing recent values
                            i = recentSearches.size();

                            // Example: with A,B,C,D,E stored and new F, A is removed and F is
                            // added at index 4, giving B,C,D,E,F. If C is repeated, it is removed
                            // first, so the size drops to 4 and C is simply appended.
                            if (i >= maxRecentCount) {
                                //oldest entry discarded
                                recentSearches.remove(0);
                                recentSearches.add((i - 1), userData);
                            } else {
                                recentSearches.add(i, userData);
                            }

                            Log.e(fromId + toId, dateOfJourney);
                            Gson gson = new Gson();
                            // Serialises the whole list, which replaces the stored string in full
                            // on each search.
                            String jsonToSave = gson.toJson(recentSearches);

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("recent_bussearch", jsonToSave);
                            editor.apply();
                            // The adapter shares recentSearches, so this refreshes the strip from
                            // the edited list.
                            recentTripsAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Built from the text fields and ids even if saving the recent trip failed
                        // above, since that catch does not return.
                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_type", "bus");
                        bundle.putString("source", fromInput.getText().toString());
                        bundle.putString("destination", toInput.getText().toString());
                        bundle.putString("from_id", fromId);
                        bundle.putString("to_id", toId);
                        bundle.putString("doj", dateOfJourney);

                        fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        resultFragment = new BusSearchFragment();
                        resultFragment.setArguments(bundle);

                        fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Hiding this fragment instead of replacing it keeps its views and field
                        // values, so going back shows the form as it was left.
                        fragmentTransaction.hide(this);
                        fragmentTransaction.add(R.id.fragment_container, resultFragment, "tickets");
                        // With the back-stack entry, pressing back removes the results fragment
                        // and shows this one again.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Log.e("crash", "error on mpin ok button\n" + e.toString());
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("crash", "crash on onClick\n" + e.toString());
        }
    }


    /**
     * Shows each recent trip as a card with its two city names. Tapping a card copies that trip
     * back into the form without searching.
     */
    public final class RecentTripsAdapter extends RecyclerView.Adapter implements Filterable {
        final ArrayList<HashMap<String, String>> recentItems;

        /**
         * Keeps the list reference it is given rather than a copy; the fragment passes
         * recentSearches, which it edits in place.
         */
        RecentTripsAdapter(ArrayList<HashMap<String, String>> results) {
            recentItems = results;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_recenttrips, viewGroup, false);
            return new RecentTripViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            RecentTripViewHolder vh = (RecentTripViewHolder) viewHolder;

            androidx.core.view.ViewCompat.postInvalidateOnAnimation(vh.itemView);
            vh.fromText.setText(recentItems.get(position).get("recents_from"));
            vh.toText.setText(recentItems.get(position).get("recents_to"));

            // The position is fixed when the view is bound; after the list changes,
            // notifyDataSetChanged rebinds the views so clicks read the current entries.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        fromInput.setText(recentItems.get(position).get("recents_from"));
                        toInput.setText(recentItems.get(position).get("recents_to"));
                        fromId = recentItems.get(position).get("from_id");
                        toId = recentItems.get(position).get("to_id");
                    } catch (Exception e) {
                        Log.e("crash", "error on recent search click");
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public final Filter getFilter() {
            return null;
        }

        @Override
        public final int getItemCount() {
            // Read from the shared list, so the count follows every add and remove made by the
            // fragment.
            return recentItems.size();
        }


        /**
         * Caches the two text views of one card so binding does not search the layout again.
         */
        public final class RecentTripViewHolder extends RecyclerView.ViewHolder {

            final TextView toText;
            final TextView fromText;

            RecentTripViewHolder(View viewItem) {
                super(viewItem);
                toText = (TextView) viewItem.findViewById(R.id.recents_to_text);
                fromText = (TextView) viewItem.findViewById(R.id.recents_from_text);
            }
        }

    }

    /**
     * Downloads the list of bus cities and replaces the all_sources table with it. It records the
     * sync time only after every row is written, so a failed sync is retried the next time the
     * view is created.
     */
    final class RouteSyncTask extends AsyncTask {
        /**
         * Created when the task is constructed, using the fragment's activity as the dialog
         * context.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits on the dialog until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(syncMessage);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Log.d(logTag, "route update required");

            try {
                // The endpoint is the base URL from the bus_url resource plus "sources".
                String catUrl = getString(R.string.bus_url) + "sources";
                HttpFetcher httpFetcher = new HttpFetcher(getActivity());
                String stateResponse = httpFetcher.fetch(catUrl);

                Log.d(logTag, "data received for routes");

                try {
                    // A response of 10 characters or fewer is ignored. The table and stored time
                    // are left as they were, so the next creation tries again.
                    if (stateResponse.length() > 10) {
                        SQLiteDatabase db;
                        db = DatabaseHelper.getInstance(getActivity()).getWritableDatabase();
                        db.enableWriteAheadLogging();
                        String table = "all_sources";
                        // All rows are cleared before parsing. If the JSON then fails, the table
                        // stays empty, no time is saved, and the error goes to the inner catch.
                        db.delete(table, null, null);
                        JSONObject mainObject = new JSONObject(stateResponse);
                        JSONArray dataarray = mainObject.getJSONArray("cities");
                        for (int i = 0; i < dataarray.length(); i++) {
                            ContentValues values = new ContentValues();
                            JSONObject object = dataarray.getJSONObject(i);
                            // Each city's "id" becomes the row's _id and its "name" the name
                            // column.
                            values.put("_id", object.getString("id"));
                            values.put("name", object.getString("name"));
                            db.insert("all_sources", null, values);
                        }
                        // Saved only after the insert loop finishes, which starts the nine-day
                        // wait in onCreateView.
                        lastUpdateTime = System.currentTimeMillis();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("last_updatetime", String.valueOf(lastUpdateTime));
                        editor.apply();
                        Log.d("BusTickets", "route updated");

                        db.close();
                    }
                } catch (Exception e) {
                    Log.e("BusTickets", "Could not create or Open the database");
                }

            } catch (Exception e) {
                Log.e("BusTickets", "error updating sources " + e.toString());
            }
            // The result is not used; onPostExecute only dismisses the dialog.
            return "";
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {
            try {
                super.onPostExecute(o);

                // Dismissed whether or not the sync succeeded, because doInBackground handles its
                // own errors.
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e("error", "error on history post execute\n" + e.toString());
                e.printStackTrace();
                // Shown only when dismissing the dialog or the base call throws.
                Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
