/*
 * Lets the user pick a city for a hotel search, either by tapping a grid of popular cities loaded
 * from a string array resource or by typing a prefix that is matched against the name column of
 * the all_sources table in a local SQLite database. onCreate applies the saved language and theme
 * before inflating the layout, then wires the grid adapter and the search view listeners. While
 * the query is empty the grid is shown; once text is typed, a cursor-backed list replaces it. A
 * pick finishes the activity with a result intent, and list picks also save a short recent-cities
 * list as JSON in shared preferences.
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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.Locale;

public class HotelSearchActivity extends androidx.appcompat.app.AppCompatActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Recent list picks held as StringHolder entries; created empty in onCreate and written to
     * preferences after each list selection.
     */
    java.util.ArrayList recentCities;
    /**
     * Assigned in onCreate after the adapter is attached, which works because the adapter only
     * reads it at layout time, after onCreate returns.
     */
    String[] popularCities;
    private RecyclerView cityRecyclerView;
    /**
     * Opened on the first non-empty query, reused for later keystrokes and closed in onDestroy.
     */
    private SQLiteDatabase searchDb;
    ListView cityListView;
    SearchView citySearchView;
    SharedPreferences prefs;

    /**
     * Renders popularCities by index: each index doubles as its view type, indexes 0, 7, 14 and 21
     * become headers spanning the grid, and every other index is a tappable city cell.
     */
    public final class HotelCityAdapter extends RecyclerView.Adapter {

        public class CityViewHolder extends RecyclerView.ViewHolder {
            public final TextView cityNameText;

            public CityViewHolder(View view) {
                super(view);
                this.cityNameText = (TextView) view.findViewById(R.id.cityname_text);
            }
        }

        public final class HeaderViewHolder extends CityViewHolder {
            TextView headerTitleText;

            public HeaderViewHolder(View view) {
                super(view);
                this.headerTitleText = (TextView) view.findViewById(R.id.headerTitle);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Log.i("susp value", String.valueOf(viewType));
            // These four positions must stay in step with the span lookup in onCreate, or headers
            // would be squeezed into single grid cells.
            if (viewType == 0 || viewType == 7 || viewType == 14 || viewType == 21) {
                return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_header, viewGroup, false));
            }
            return new CityViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_hotelsearch, viewGroup, false));
        }

        @Override
        public final int getItemViewType(int position) {
            return position;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder xVar, final int position) {
            CityViewHolder cityViewHolder = (CityViewHolder) xVar;
            // Headers only display their text and get no click listener.
            if (cityViewHolder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) cityViewHolder).headerTitleText.setText(HotelSearchActivity.this.popularCities[position]);
                return;
            }
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(cityViewHolder.itemView);
            cityViewHolder.cityNameText.setText(HotelSearchActivity.this.popularCities[position]);
            cityViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("action", "success");
                        intent.putExtra("MESSAGE", HotelSearchActivity.this.popularCities[position]);
                        // Result code 2 with the name under MESSAGE marks a grid pick; list picks
                        // use code 23 and the city_name extra instead.
                        HotelSearchActivity.this.setResult(2, intent);
                        HotelSearchActivity.this.finish();
                    } catch (Exception e) {
                        Log.e("crash", "error on ticket listview item click");
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            return HotelSearchActivity.this.popularCities.length;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
        // Language code comes from preferences, defaulting to en, and is applied to the default
        // locale and resource configuration before setContentView so the layout inflates with
        // localized strings.
        Locale localLocale = new Locale(prefs2.getString("pref_lang", "en"));
        Locale.setDefault(localLocale);
        Configuration localConfiguration = new Configuration();
        localConfiguration.setLocale(localLocale);
        getResources().updateConfiguration(localConfiguration, getResources().getDisplayMetrics());
        // Theme and accent must be set before setContentView for the inflated views to pick them
        // up.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        setContentView(R.layout.hotelsearch_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.bussearch_toolbar));
        prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        this.cityRecyclerView = findViewById(R.id.list22);
        // Three columns; the span lookup below gives header positions all three.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        this.cityRecyclerView.setLayoutManager(gridLayoutManager);
        // Header rows span the full width of the grid
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            public final int getSpanSize(int position) {
                return (position == 0 || position == 7 || position == 14 || position == 21) ? 3 : 1;
            }
        });
        this.cityRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        this.cityRecyclerView.setAdapter(new HotelCityAdapter());
        this.citySearchView = (SearchView) findViewById(R.id.bus_searchview);
        this.citySearchView.setOnQueryTextListener(this);
        this.citySearchView.setOnCloseListener(this);
        this.cityListView = (ListView) findViewById(R.id.search_listview);
        // The list stays hidden until a query is typed.
        this.cityListView.setVisibility(View.GONE);
        this.recentCities = new java.util.ArrayList();
        this.popularCities = getResources().getStringArray(R.array.popular_cities);
    }

    public final boolean onQueryTextSubmit(String query) {
        // Submitting does nothing extra; results already update on each text change.
        return false;
    }

    public final boolean onQueryTextChange(String query) {
        // Empty text brings the grid back and hides the search list.
        if (query.length() == 0) {
            this.cityListView.setVisibility(View.GONE);
            this.cityRecyclerView.setVisibility(View.VISIBLE);
        } else {
            Log.e("manimani3", "enter");
            try {
                if (this.searchDb == null) {
                    this.searchDb = openOrCreateDatabase("mobilecodes_db", MODE_PRIVATE, null);
                }
                SQLiteDatabase db = this.searchDb;
                // Prefix match: typing Lo binds Lo% to both placeholders and returns names
                // starting with Lo in name order; the rowid alias _id is the column
                // SimpleCursorAdapter requires.
                Cursor cur = db.rawQuery("SELECT rowid _id,* FROM all_sources where name like ? or name like ? order by name", new String[]{query + "%", query + "%"});
                if (cur == null) {
                    Log.d("manimani", "empty");
                } else {
                    Log.d("manimani2", "empty");
                    // A fresh adapter per keystroke maps the name column into the cityname_text
                    // view of each row.
                    this.cityListView.setAdapter(new SimpleCursorAdapter(this, R.layout.listview_hotelsearch, cur, new String[]{"name"}, new int[]{R.id.cityname_text}));
                    this.cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            try {
                                Cursor localCursor = (Cursor) HotelSearchActivity.this.cityListView.getItemAtPosition(i);
                                String mystring = localCursor.getString(localCursor.getColumnIndexOrThrow("name"));
                                // The keyboard is hidden only when an EditText holds focus.
                                if (HotelSearchActivity.this.getCurrentFocus() != null && (HotelSearchActivity.this.getCurrentFocus() instanceof EditText)) {
                                    ((InputMethodManager) HotelSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(HotelSearchActivity.this.citySearchView.getWindowToken(), 0);
                                }
                                Intent intent = new Intent();
                                intent.putExtra("action", "success");
                                intent.putExtra("city_name", mystring);
                                HotelSearchActivity.this.setResult(23, intent);
                                // Linear scan so a city already in the recent list is not added
                                // twice.
                                boolean foundTheElement = false;
                                int t = 0;
                                while (true) {
                                    int j = t;
                                    if (j >= HotelSearchActivity.this.recentCities.size()) {
                                        break;
                                    } else if (((StringHolder) HotelSearchActivity.this.recentCities.get(j)).value.equals(mystring)) {
                                        foundTheElement = true;
                                        break;
                                    } else {
                                        t = j + 1;
                                    }
                                }
                                if (!foundTheElement) {
                                    // Sizes up to 5 still grow the list, so it reaches 6 entries;
                                    // at 6 the oldest entry at index 0 is dropped before
                                    // appending, keeping the count at 6.
                                    if (HotelSearchActivity.this.recentCities.size() <= 5) {
                                        HotelSearchActivity.this.recentCities.add(new StringHolder(mystring));
                                    } else {
                                        HotelSearchActivity.this.recentCities.remove(0);
                                        HotelSearchActivity.this.recentCities.add(new StringHolder(mystring));
                                    }
                                }
                                SharedPreferences.Editor prefsEditor = HotelSearchActivity.this.prefs.edit();
                                // Saved as JSON under bus_sear; commit writes synchronously, so
                                // the value is stored before finish runs.
                                prefsEditor.putString("bus_sear", new Gson().toJson(HotelSearchActivity.this.recentCities));
                                prefsEditor.commit();
                                HotelSearchActivity.this.finish();
                            } catch (Exception e) {
                                Log.e("crash", "error on ticket listview item click");
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e2) {
                Log.e("manimani4", "Error in fetching from database\n" + e2.toString());
                e2.printStackTrace();
            }
            // Runs even when the query throws, so any non-empty text swaps the grid for the list.
            this.cityListView.setVisibility(View.VISIBLE);
            this.cityRecyclerView.setVisibility(View.GONE);
            Log.e("manimani1", query);
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    protected void onDestroy() {
        // Nulling the field after closing keeps a closed handle from being reused.
        if (this.searchDb != null) {
            this.searchDb.close();
            this.searchDb = null;
        }
        super.onDestroy();
    }

    /**
     * Returning false lets the SearchView clear and collapse as usual.
     */
    public final boolean onClose() {
        Log.e("close", "close");
        return false;
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}
