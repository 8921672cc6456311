/*
 * Collects a hotel search (city, stay dates and visitor counts), keeps a horizontal list of up to
 * five recent searches, and on submit opens GuestSummaryFragment with the chosen values. City and
 * visitor values come back from launched activities through onActivityResult. Dates are picked in
 * DatePickerFragment dialogs, and submit reads them from two plain TextViews. Recent searches are
 * stored as one JSON string in SharedPreferences and parsed on a background task into
 * searchHistory. That one list is then shared by the adapter, saveRecentSearch and the row click
 * handler, which copies a chosen entry back into the form.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Handles every click in the form itself, so onClick dispatches on the clicked view's id.
 */
public class HotelSearchFragment extends Fragment implements View.OnClickListener  {

    /**
     * Holds the from date in yyyy-MM-dd form, which is what submit sends, while fromDateEditText
     * shows the same day as "EEE, MMM d".
     */
    private TextView fromDateText;
    /**
     * Holds the to date in yyyy-MM-dd form; submit reads this view, not toDateEditText.
     */
    private TextView toDateText;
    private EditText cityEditText;
    private EditText fromDateEditText;
    private EditText visitorsEditText;
    private EditText toDateEditText;
    private GuestSummaryFragment searchResultFragment;
    private TextInputLayout fromDateLayout;
    private TextInputLayout toDateLayout;
    Date today;

    //Click debouncing
    private long lastClickTime = 0;

    /**
     * The counts stay strings because they are sent in the Bundle and stored in the history as
     * strings; a visitors result or a tapped history row replaces them.
     */
    private String adultCount = "1";
    private String roomCount = "1";
    private String childCount = "0";
    private String  totalMembers = "1";
    /**
     * Stored in history entries under the key "total_list" and shown as the summary line of each
     * recent-search row.
     */
    private String totalSummary = "1 room 1adult";

    private RecyclerView  recyclerView;
    /**
     * Each entry maps the keys city, room, adult, child, total_list and total_members to strings;
     * index 0 holds the oldest entry.
     */
    private ArrayList<HashMap<String, String>> searchHistory= new ArrayList<>();
    /**
     * Either the stored JSON array text or the default "nope", which onCreateView treats as no
     * saved history.
     */
    private String savedHistory;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hotel,container,false);

        Toolbar toolbar = view.findViewById(R.id.collapsing_toolbar);

        AppCompatActivity act = (AppCompatActivity) getActivity();

        assert act != null;
        act.setSupportActionBar(toolbar);
        act.getSupportActionBar().setTitle("Search Hotel");
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fromDateText = view.findViewById(R.id.fromdate_textview);
        toDateText = view.findViewById(R.id.todate_textview);
        visitorsEditText = view.findViewById(R.id.visitors_edittext);
        fromDateLayout = view.findViewById(R.id.fromdate_layout);
        toDateLayout = view.findViewById(R.id.todate_layout);
        cityEditText = view.findViewById(R.id.city_editText);
        fromDateEditText = view.findViewById(R.id.fromdate_editText);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM d");
        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd");
        today = new Date();
        String fromDate = simpleDateFormat.format(today);
        String from_date = DateFormat.format(today);
        fromDateEditText.setText(fromDate);
        fromDateText.setText(from_date);
        visitorsEditText.setText("1room 1Adult");
        toDateEditText = view.findViewById(R.id.todate_editText);

        recyclerView = view.findViewById(R.id.rv_my_recycler_view);
        // The preference file and its key are both "recent_hotel_search"; mode 0 is
        // Context.MODE_PRIVATE.
        prefs = getActivity().getSharedPreferences("recent_hotel_search",0);
        // Orientation 0 is DividerItemDecoration.HORIZONTAL, matching the horizontal layout
        // manager below.
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), 0));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));


        savedHistory = prefs.getString("recent_hotel_search","nope");
        // With no saved history no adapter is attached, so saveRecentSearch then skips its notify
        // step and only writes the JSON.
        if(savedHistory.equals("nope")) {
            Log.i("open data","nope");
        }else {
            Log.i("open data",savedHistory);
            // Parsing runs off the main thread; the adapter is attached in onPostExecute, back on
            // the main thread.
            new HistoryLoadTask().execute();
        }


        Button nextButton = view.findViewById(R.id.submit_button);
        // One instance is made per view creation and reused by every submit, which sets fresh
        // arguments on it each time.
        searchResultFragment = new GuestSummaryFragment();

        fromDateEditText.setOnClickListener(this);
        toDateEditText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        cityEditText.setOnClickListener(this);
        visitorsEditText.setOnClickListener(this);
        fromDateEditText.addTextChangedListener(fromTextWatcher);
        toDateEditText.addTextChangedListener(toTextWatcher);

        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.city_editText:
                // Debounce: with the last accepted click at 5000 ms and this one at 5600 ms, 600 <
                // 1000, so the click is dropped without updating lastClickTime.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;}
                lastClickTime = SystemClock.elapsedRealtime();

                cityEditText.setError(null);
                // Both launched activities use request code 2; onActivityResult tells their
                // replies apart by resultCode only.
                startActivityForResult(new Intent(getActivity(), HotelSearchActivity.class), 2);
                break;

            case R.id.visitors_edittext:
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;}
                lastClickTime = SystemClock.elapsedRealtime();

                cityEditText.setError(null);
                startActivityForResult(new Intent(getActivity(), VisitorDetailsActivity.class), 2);
                break;

            case R.id.fromdate_editText: {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;}
                lastClickTime = SystemClock.elapsedRealtime();

                // The picker gets 1 here and 2 for the to-date field below.
                DatePickerFragment fromdatePicker = new DatePickerFragment(1);
                assert getFragmentManager() != null;
                fromdatePicker.show(getFragmentManager(), "DatePicker");
                fromDateEditText.setError(null);
                break;
            }

            case R.id.todate_editText: {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;}
                lastClickTime = SystemClock.elapsedRealtime();

                DatePickerFragment toDatePicker = new DatePickerFragment(2);
                toDatePicker.show(getFragmentManager(), "DatePicker");
                toDateEditText.setError(null);
                break;
            }

            case R.id.submit_button: {

                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;}
                lastClickTime = SystemClock.elapsedRealtime();


                // Dates come from the TextViews in yyyy-MM-dd form, not from the display text in
                // the edit fields.
                String fromDate = fromDateText.getText().toString();
                String toDate = toDateText.getText().toString();

                String currentCity = cityEditText.getText().toString();



                // All three values must be non-empty; in the else branch only missing dates get an
                // error message, and an empty city gets none.
                if(!fromDate.isEmpty() && !toDate.isEmpty() && !currentCity.isEmpty()) {

                    // Only string equality is compared, so identical dates are rejected and the
                    // transaction below is not run.
                    if(fromDate.equals(toDate)) {
                        fromDateLayout.setError("Choose Diffrent Date");
                        toDateLayout.setError("Choose Diffrent Date");
                        return;
                    }

                    // History is written before the result screen opens, so the entry stays even
                    // if the user leaves that screen right away.
                    saveRecentSearch();


                    fromDateLayout.setError(null);
                    toDateLayout.setError(null);
                    Bundle bundle = new Bundle();
                    bundle.putString("from_date", fromDate);
                    bundle.putString("to_date", toDate);
                    bundle.putString("city", currentCity);
                    bundle.putString("rooms", roomCount);
                    bundle.putString("adult", adultCount);
                    bundle.putString("child", childCount);
                    bundle.putString("total", totalMembers);

                    searchResultFragment.setArguments(bundle);
                    // The fragment now in the container is hidden rather than replaced, so its
                    // views and field values remain; because of addToBackStack, back removes the
                    // result fragment and shows this one again.
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.add(R.id.fragment_container, searchResultFragment, "search_result");
                    transaction.hide(fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }else {

                    if (fromDate.isEmpty()) {
                        fromDateLayout.setError("Choose From Date");
                    }

                    if (toDate.isEmpty())
                        toDateLayout.setError("Choose To Date");
                }
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);



        // resultCode 2 carries the city under "MESSAGE", 23 under "city_name", and 3 carries
        // visitor counts; requestCode is not checked.
        if(resultCode == 2 || resultCode == 23) {

            String message = resultCode == 2 ? data.getStringExtra("MESSAGE") : data.getStringExtra("city_name");

            cityEditText.setText(message);
        }else if(resultCode == 3) {

            // "adult" and "child" are kept for the search Bundle and history, while "adult_count"
            // and "child_count" only build the summary text.
            roomCount = data.getStringExtra("rooms");
            adultCount = data.getStringExtra("adult");
            String adultCount1 = data.getStringExtra("adult_count");
            childCount = data.getStringExtra("child");
            String childCount1 = data.getStringExtra("child_count");
            totalMembers = data.getStringExtra("total");
            String roomText = "";
            String adultText = "";
            String childText = "";

            // Example: rooms "2", adult_count "1", child_count "0" gives "2 rooms", "1adult" and
            // "", so totalSummary is "2 rooms 1adult " with a trailing space.
            if(roomCount.equals("1")) {
                roomText = roomCount + " room";
            }else {
                roomText = roomCount + " rooms";
            }

            if (adultCount1.equals("1")) {
                adultText = adultCount1 + "adult";
            }else {
                adultText = adultCount1 + "adults";
            }

            switch (childCount1) {
                case "0":
                    childText = "";
                    break;
                case "1":
                    childText = childCount1 + "children";
                    break;
                default:
                    childText = childCount1 + "childrens";
            }


            totalSummary = roomText + " " + adultText + " "+ childText;
            visitorsEditText.setText(totalSummary);
        }

    }

    /**
     * Clears the from-date error as soon as the field's text changes, for example when a new date
     * is written into it.
     */
    private TextWatcher fromTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            fromDateLayout.setError(null);
        }
    };

    /**
     * Does the same for the to-date error.
     */
    private TextWatcher toTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            toDateLayout.setError(null);
        }
    };

    /**
     * Uses a raw AsyncTask, so results pass as Object; doInBackground fills searchHistory and
     * always returns null.
     */
    final class HistoryLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadHistory();
        }

        @Override
        protected void onPostExecute(Object message) {
            // Casting null to String succeeds, so the null result causes no error here.
            super.onPostExecute((String) message);
            RecentSearchAdapter searchAdapter = new RecentSearchAdapter(searchHistory);
            recyclerView.setAdapter(searchAdapter);
        }

        /**
         * Appends one map per JSON object to searchHistory; a key missing from an object becomes
         * "". A JSONException stops the loop, keeping the entries already added.
         */
        private String loadHistory() {

            try {
                JSONArray jArray = new JSONArray(savedHistory);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject obj = jArray.getJSONObject(i);
                    Log.i("history_list2",String.valueOf(obj));
                    String city = obj.optString("city","");
                    String room = obj.optString("room","");
                    String adult = obj.optString("adult","");
                    String child = obj.optString("child","");
                    String total_list = obj.optString("total_list","");
                    String total_members = obj.optString("total_members","");

                    HashMap<String, String> hashMap;
                    hashMap = new HashMap<>();
                    hashMap.put("city",city);
                    hashMap.put("room",room);
                    hashMap.put("adult",adult);
                    hashMap.put("child",child);
                    hashMap.put("total_list",total_list);
                    hashMap.put("total_members",total_members);

                    searchHistory.add(hashMap);
                    Log.i("history_list",String.valueOf(searchHistory));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * Builds the new entry from the current form state, removes an older entry that has the same
     * city and room count, caps the list and persists the whole list.
     */
    private void saveRecentSearch() {

        try {
            HashMap<String, String> hashMap;
            hashMap = new HashMap<>();
            hashMap.put("city",cityEditText.getText().toString());
            hashMap.put("room",roomCount);
            hashMap.put("adult",adultCount);
            hashMap.put("child",childCount);
            hashMap.put("total_list",totalSummary);
            hashMap.put("total_members",totalMembers);
            // Drop an earlier entry for the same city and room count
            for(HashMap i : searchHistory) {
                Log.i(i.get("city").toString(), i.get("room").toString());
                if(!i.get("city").equals(cityEditText.getText().toString()) || !i.get("room").equals(roomCount)) {
                    Log.i("not there","prev entry");
                }else {

                    Log.i("already there","prev entry");
                    // Breaking right after the removal means the for-each iterator is not advanced
                    // over the changed list, which would throw ConcurrentModificationException;
                    // only the first match is removed.
                    searchHistory.remove(i);
                    break;

                }
            }

            String json;
            // Example: with five entries, index 0 is removed, four remain and the new entry goes
            // in at index 4, the end; with three it goes in at index 3, so the newest entry is
            // always last.
            int i= searchHistory.size();
            // Keep at most five recent searches
            if(i>= 5) {
                searchHistory.remove(0);
                searchHistory.add(i-1,hashMap);
            }else {
                searchHistory.add(i,hashMap);
            }
            if (recyclerView.getAdapter() != null) {
                // The adapter shares this same list, so a notify is enough to redraw the rows.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            Gson gson = new Gson();
            // Gson writes the list of maps as a JSON array of objects with string values, the
            // shape loadHistory reads back.
            json = gson.toJson(searchHistory);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("recent_hotel_search",json);
            Log.i("not there 2",json);

            editor.apply();
        }catch (Exception e) {
            // Any exception is only logged, and preferences are then left unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Shows city and summary for each saved search; tapping a row fills the form from that entry.
     */
    public final class RecentSearchAdapter extends RecyclerView.Adapter {


        RecentSearchAdapter(ArrayList<HashMap<String, String>> searchList) {
            // This assigns the outer field; onPostExecute passes searchHistory itself, so the
            // fragment and adapter keep working on one list.
            searchHistory = searchList;
        }

        @Override
        public RecentSearchAdapter.RecentSearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_search_recyclerview,parent,false);

            return new RecentSearchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            RecentSearchViewHolder searchHolder =(RecentSearchViewHolder)holder;
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(searchHolder.itemView);
            // The bound position is kept on the holder for onClick; each rebind after
            // notifyDataSetChanged refreshes it.
            searchHolder.adapterPosition = position;

            try {


                // Only the summary and city are shown; the child, adult and room views are looked
                // up but never set.
                searchHolder.totalListText.setText(searchHistory.get(position).get("total_list"));
                searchHolder.cityText.setText(searchHistory.get(position).get("city"));


            }catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public int getItemCount() {
            // The count follows the shared list, so additions made by saveRecentSearch appear
            // after a notify.
            return searchHistory.size();
        }

        public final class RecentSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            public int adapterPosition;
            final TextView cityText;

            final TextView totalListText;
            final TextView childText;
            final TextView adultText;
            final TextView roomText;

            RecentSearchViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnCreateContextMenuListener(this);

                cityText = itemView.findViewById(R.id.city);
                // The summary goes into the view with id room, while roomText is the view with id
                // total_list.
                totalListText = itemView.findViewById(R.id.room);
                childText = itemView.findViewById(R.id.child);
                adultText = itemView.findViewById(R.id.adult);
                roomText = itemView.findViewById(R.id.total_list);

            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

            }


            @Override
            public void onClick(View view) {

                try {
                    cityEditText.setText(searchHistory.get(adapterPosition).get("city").toString());
                    visitorsEditText.setText(searchHistory.get(adapterPosition).get("total_list").toString());
                    totalMembers =searchHistory.get(adapterPosition).get("total_members").toString();
                    adultCount = searchHistory.get(adapterPosition).get("adult").toString();
                    childCount = searchHistory.get(adapterPosition).get("child").toString();
                    roomCount = searchHistory.get(adapterPosition).get("room").toString();

                }catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        }

}
