/*
 * Lets the user pick a flight source or destination city and returns it to the caller as an
 * activity result with code 23. onCreate fills a three-column grid of popular cities from resource
 * arrays chosen by the "travel_type" extra. Typing in the SearchView swaps that grid for a list of
 * prefix matches from the iata_codes table of a lazily opened local database. Picking a grid cell
 * or a list row puts action, airport_name, city_name and trip_type extras into the result and
 * finishes. List picks also update a recent-city list that is saved as JSON in the default
 * preferences.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

public class FlightsearchActivity
        extends AppCompatActivity
        implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Opened on the first non-empty query and reused by later queries; onDestroy closes it and
     * sets it back to null.
     */
    private SQLiteDatabase searchDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The "pref_lang" preference, default "en", becomes the default locale and the resource
        // configuration before setContentView, so strings in the inflated layout resolve in that
        // language.
        Locale mylocale = new Locale(sharedPrefs.getString("pref_lang", "en"));
        Locale.setDefault(mylocale);
        Configuration conf = new Configuration();
        conf.setLocale(mylocale);
        getResources().updateConfiguration(conf, getResources().getDisplayMetrics());
        // Both theme calls run before setContentView so the inflated views pick up the accent and
        // base styles.
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        setTheme(new ThemeHelper(this).getThemeStyle());
        setContentView(R.layout.flightsearch_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.bussearch_toolbar);
        setSupportActionBar(toolbar);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
         cityRecycler = (RecyclerView) findViewById(R.id.list22);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        cityRecycler.setLayoutManager(layoutManager);
        // header rows take the full width of the grid
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
            // Positions 0, 7, 14, 21 and 28 span all three columns and every other position spans
            // one, so the six cells between two headers fill two full rows: positions 1 to 6 lay
            // out as 1 2 3 / 4 5 6, then header 7 starts its own row. These positions must match
            // the header positions in CityAdapter.onCreateViewHolder.
            @Override
            public final int getSpanSize(int n) {
                if (n == 0){

                    return 3;
                }
                if (n == 7){

                    return 3;
                }
                if (n == 14){

                    return 3;
                }
                if (n == 21){

                    return 3;
                }
                if (n == 28){

                    return 3;
                }
                return 1;
            }
        });
        searchView = (SearchView)findViewById(R.id.bus_searchview);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        resultsList = (ListView)findViewById(R.id.search_listview);
        // The result list stays hidden until the first non-empty query, so the grid is what the
        // user sees first.
        resultsList.setVisibility(View.GONE);
        // Starts empty on every launch; only list picks made on this screen add to it before it is
        // written to preferences.
        recentCities = new ArrayList();
        Bundle extras = this.getIntent().getExtras();
        // The intent must carry "mode" and "travel_type" extras; any mode other than "from" is
        // treated as picking a destination.
        if (!extras.get("mode").equals("from")) {
            getSupportActionBar().setTitle("Select Destination");
        } else {
            getSupportActionBar().setTitle("Select Source");
        }
        this.travelType = extras.getString("travel_type");
        // "Domestic" loads the domestic name and code arrays, and every other value loads the
        // international ones plus country names. cityNames and cityCodes are read at the same
        // index, and the header positions of cityNames hold the section titles.
        if (this.travelType.equals("Domestic")) {
            this.cityNames = getResources().getStringArray(R.array.popular_cities);
            this.cityCodes = getResources().getStringArray(R.array.popular_cities_id_flight);
        } else {
            this.cityNames = getResources().getStringArray(R.array.popular_cities_flight);
            this.cityCodes = getResources().getStringArray(R.array.popular_cities_id_flight2);
            this.countryNames = getResources().getStringArray(R.array.popular_cities_flight_country);
        }
        cityRecycler.setItemAnimator(new DefaultItemAnimator());
        cityRecycler.setAdapter(new CityAdapter());
    }

    @Override
    public final boolean onClose() {
        Log.e("close","close");
        return false;
    }

    @Override
    public final boolean onQueryTextChange(final String inp){
        if (inp.length() == 0){
            resultsList.setVisibility(View.GONE);
            cityRecycler.setVisibility(View.VISIBLE);
        } else  {
            try {
                Log.i("inp is ",inp);
                if (searchDb == null) {
                    searchDb = openOrCreateDatabase("mobilecodes_db", MODE_PRIVATE, null);
                }
                SQLiteDatabase db = searchDb;
                Cursor cursor;
                if (this.travelType.equals("Domestic")){
                    Log.d("in","1");
                    // The LIKE pattern is the input followed by %, so "Mum" matches every city
                    // name starting with Mum, here only in rows whose country_name is India.
                    // Aliasing rowid as _id gives the cursor the _id column that
                    // SimpleCursorAdapter requires.
                    cursor = db.rawQuery("SELECT rowid _id,* FROM iata_codes where country_name =? AND city_name like ? order by city_name", new String[]{"India", inp + "%"});

                } else {
                    Log.d("in","2");
                    // International search matches the city prefix in any country, and both
                    // placeholders receive the same pattern.
                    cursor = db.rawQuery("SELECT rowid _id,* FROM iata_codes where city_name like ? or city_name like ? order by city_name", new String[]{inp + "%", inp + "%"});
                }
                if (cursor != null) {
                    String[] fromFieldNames = new String[]{
                            "airport_code", "city_name", "country_name"
                    };
                    int[] toFieldNames = new int[]{
                            R.id.airportcode_text, R.id.cityname_text, R.id.countryname_text
                    };
                    // Maps the airport code, city and country columns to the matching TextViews of
                    // listview_flightsearch; a new adapter replaces the previous one on every
                    // change of the text.
                    final SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this, R.layout.listview_flightsearch,
                            cursor, fromFieldNames
                            , toFieldNames);
                    resultsList.setAdapter(dataAdapter);
                    resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            try {
                                // The list item is the cursor positioned on the clicked row, so
                                // the columns below are read from that row.
                                Cursor itemCursor = (Cursor) resultsList.getItemAtPosition(position);
                                String airportCode = itemCursor.getString(itemCursor.getColumnIndexOrThrow("airport_code"));
                                String cityName = itemCursor.getString(itemCursor.getColumnIndexOrThrow("city_name"));
                                String countryName = itemCursor.getString(itemCursor.getColumnIndexOrThrow("country_name"));
                                // Hides the keyboard only while an EditText holds focus, using the
                                // SearchView's window token.
                                if (FlightsearchActivity.this.getCurrentFocus() != null && FlightsearchActivity.this.getCurrentFocus() instanceof EditText) {
                                    ((InputMethodManager)FlightsearchActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(FlightsearchActivity.this.searchView.getWindowToken(), 0);
                                }
                                Intent intent = new Intent();
                                intent.putExtra("action", "success");
                                intent.putExtra("airport_name", airportCode);
                                intent.putExtra("city_name", cityName);
                                // Search results derive trip_type from the row's country: "Domestic"
                                // for India, "International" otherwise. Grid picks send travelType instead.
                                if (countryName.equals("India")) {
                                    intent.putExtra("trip_type", "Domestic");
                                } else {
                                    intent.putExtra("trip_type", "International");
                                }
                                // Result code 23 is sent for both list and grid picks.
                                FlightsearchActivity.this.setResult(23, intent);
                                // remember the picked city unless it is already in the recent list
                                boolean alreadySaved = false;
                                for (int index = 0; index < FlightsearchActivity.this.recentCities.size(); ++index) {
                                    if (((RecentCity)FlightsearchActivity.this.recentCities.get(index)).cityName.equals(cityName)) {
                                        alreadySaved = true;
                                        break;
                                    }
                                }
                                // A new city is appended while the list holds five or fewer
                                // entries; otherwise the oldest entry at index 0 is dropped first,
                                // so the list never grows past six. For example, with six saved
                                // cities, picking a new one removes the first and keeps six.
                                if (!alreadySaved) {
                                    if (FlightsearchActivity.this.recentCities.size() <= 5) {
                                        FlightsearchActivity.this.recentCities.add(new RecentCity(cityName, countryName, airportCode));
                                    } else {
                                        FlightsearchActivity.this.recentCities.remove(0);
                                        FlightsearchActivity.this.recentCities.add(new RecentCity(cityName, countryName, airportCode));
                                    }
                                }
                                SharedPreferences.Editor editor = FlightsearchActivity.this.preferences.edit();
                                // The whole list is serialized with Gson and written with commit,
                                // which is synchronous, so the value is stored before finish
                                // closes the screen.
                                String string = new Gson().toJson(FlightsearchActivity.this.recentCities);
                                editor.putString("bus_sear", string);
                                editor.commit();
                                FlightsearchActivity.this.finish();
                            } catch (Exception e) {
                                Log.e("crash", "error on ticket listview item click");
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Error in fetching from database\n" + e.toString());
                e.printStackTrace();
            }
            resultsList.setVisibility(View.VISIBLE);
            this.cityRecycler.setVisibility(View.GONE);
        }        return false;
    }

    @Override
    protected void onDestroy() {
        // Closes the handle only if a query opened it.
        if (searchDb != null) {
            searchDb.close();
            searchDb = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onQueryTextSubmit(String string) {
        return false;
    }


        @Override
        public void onStart () {
            super.onStart();
        }
        @Override
        public void onStop () {
            super.onStop();
        }

    /**
     * These package-private fields are shared by onCreate, the query listener, the inner
     * CityAdapter and its click listeners.
     */
    SearchView searchView;
    ListView resultsList;
    String travelType = "";
    ArrayList recentCities;
    SharedPreferences preferences;
    String[] cityCodes;
    String[] cityNames;
    private String[] countryNames;
    private RecyclerView cityRecycler;

    /**
     * Fills the popular-city grid with one item per cityNames entry, using header rows at
     * positions 0, 7, 14, 21 and 28.
     */
    public final class CityAdapter extends RecyclerView.Adapter {
        @Override
        public final int getItemViewType(int n) {
            return n;
        }

        @Override
        public final int getItemCount() {
            return FlightsearchActivity.this.cityNames.length;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int n) {
            // Positions 0, 7, 14, 21 and 28 get the header layout and all others get a city cell,
            // matching the span lookup in onCreate.
            if (n != 0 && n != 7 && (n != 14 && n != 21)) {
                if (n != 28) {
                    return new CityViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_bussearch, viewGroup, false));
                }
            }
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.earchheader, viewGroup, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int n) {
            // The cast holds for both holders because HeaderViewHolder extends CityViewHolder. The
            // instanceof check then separates headers, which only show cityNames[n] as a title and
            // get no click listener.
            CityViewHolder holder = (CityViewHolder) viewHolder;
            if (holder instanceof HeaderViewHolder){
                ((HeaderViewHolder)holder).titleText.setText(FlightsearchActivity.this.cityNames[n]);
                return;
            }
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
            holder.cityNameText.setText(FlightsearchActivity.this.cityNames[n]);
            // Country names are shown only for "International", since countryNames is loaded only
            // when travel is not Domestic.
            if (FlightsearchActivity.this.travelType.equals("International")) {
                holder.countryNameText.setVisibility(View.VISIBLE);
                holder.countryNameText.setText(FlightsearchActivity.this.countryNames[n]);
            }
            // Copied into a final local so the anonymous listener can capture it.
            final int position = n;
            holder.itemView.setOnClickListener(new View.OnClickListener(){

                @Override
                public final void onClick(View view) {
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("action", "success");
                        // The airport code is read from cityCodes at the same index as the
                        // displayed name.
                        intent.putExtra("airport_name", FlightsearchActivity.this.cityCodes[position]);
                        intent.putExtra("city_name", FlightsearchActivity.this.cityNames[position]);
                        intent.putExtra("trip_type", FlightsearchActivity.this.travelType);
                        FlightsearchActivity.this.setResult(23, intent);
                        FlightsearchActivity.this.finish();
                        return;
                    }
                    catch (Exception e) {
                        Log.e("crash", "error on ticket listview item click");
                        e.printStackTrace();
                        return;
                    }
                }
            });
        }

        /**
         * Holds the city and country views of a grid cell; the country view is only made visible
         * and filled for International travel.
         */
        public class CityViewHolder
                extends RecyclerView.ViewHolder {
            final TextView cityNameText;
            final TextView countryNameText;

            CityViewHolder(View view) {
                super(view);
                this.cityNameText = (TextView)view.findViewById(R.id.cityname_text);
                this.countryNameText = (TextView)view.findViewById(R.id.countryname_text);
            }
        }

        /**
         * Adds the section title view looked up in the earchheader layout.
         */
        final class HeaderViewHolder extends CityViewHolder {
            final TextView titleText;

            HeaderViewHolder(View view) {
                super(view);
                this.titleText = (TextView)view.findViewById(R.id.headerTitle);
            }
        }

    }

}
