/*
 * Shows a bus city picker: a three-column grid of preset cities and section headers, and a search
 * list backed by a local SQLite table that replaces the grid while the query is non-empty.
 * onCreate applies the saved language and theme, builds the grid from the parallel resource arrays
 * of names and ids, and titles the bar from the "mode" extra. Either path ends the same way: it
 * sets result code 23 with "action", "city_name" and "city_id" extras and finishes. A pick from
 * search results is also added to a recent list stored as JSON in default preferences. The
 * database handle opens on the first non-empty query and is closed in onDestroy.
 */
package com.bridero.services;

import android.content.Context;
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

public class BussearchActivity extends AppCompatActivity implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Parallel to cityIds: the entry at each grid position gives the shown text, and cityIds at
     * that position gives the id returned for a city tap.
     */
    String[] cityNames;
    int[] cityIds;
    SearchView searchView;
    ListView cityList;
    SharedPreferences prefs;
    /**
     * Holds StringPair entries from search picks; the click handler keeps at most six, drops the
     * oldest first and skips names already present.
     */
    ArrayList recentCities;
    private RecyclerView recyclerView;
    /**
     * Null until the first non-empty query, then reused for later queries; onDestroy closes it and
     * sets it back to null.
     */
    private SQLiteDatabase searchDb;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The locale is applied before setContentView so the layout and strings inflate in the
        // saved language ("en" when none is stored).
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Locale locale = new Locale(preferences.getString("pref_lang", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // The theme and accent overlay must be set before setContentView, since views take their
        // styling when they are inflated.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        setContentView(R.layout.bussearch_layout);

        Toolbar toolbar = (Toolbar)findViewById(R.id.bussearch_toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();

        recyclerView = (RecyclerView) findViewById(R.id.list22);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Positions 0, 7, 14 and 21 fill all three columns as headers; every other item takes one
        // cell, so each block after a header holds six cities in two rows.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public final int getSpanSize(int position) {
                // header rows span all three columns
                switch (position) {
                    case 0:
                    case 7:
                    case 14:
                    case 21:
                        return 3;
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new CityAdapter());

        searchView = (SearchView) findViewById(R.id.bus_searchview);

       searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        cityList = (ListView) this.findViewById(R.id.search_listview);
        cityList.setVisibility(View.GONE);

        recentCities = new ArrayList();
        // Both arrays come from resources and are indexed by adapter position, headers included.
        cityNames = getResources().getStringArray(R.array.popular_cities);
        cityIds = getResources().getIntArray(R.array.popular_cities_id);
        // The caller's "mode" extra picks the title: "from" means a source is being chosen,
        // anything else a destination.
        if(getIntent().getExtras().get("mode").equals("from"))
        {
            getSupportActionBar().setTitle("Select Source");
        }
        else
        {
            getSupportActionBar().setTitle("Select Destination");
        }


    }

    /**
     * Returning false lets SearchView run its default close handling.
     */
    public final boolean onClose() {
        Log.e("close","close");

        return false;
    }

    public final boolean onQueryTextChange(String newText) {

        final String text = newText;
        // An empty query brings back the preset grid and hides the search list.
        if (text.length() == 0) {
            cityList.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            try {
                // Opened lazily with MODE_PRIVATE; later queries reuse the same handle.
                if (searchDb == null) {
                    searchDb = openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
                }
                SQLiteDatabase db = searchDb;
                // SimpleCursorAdapter needs a column named _id, so rowid is aliased to it; the
                // text is bound as a parameter with "%" appended, which matches names that start
                // with the typed text, in name order.
                Cursor searchcursor = db.rawQuery("SELECT rowid _id,* FROM all_sources where name like ? " +
                        "or name like ? order by name", new String[]{text + "%", text + "%"});
                if (searchcursor != null) {
                    String from[] = {"name",};
                    int to[] = {R.id.cityname_text};
                    // Maps the "name" column onto the cityname_text view of each list row.
                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.listview_bussearch,
                            searchcursor, from, to);
                    cityList.setAdapter(adapter);
                    cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            try {

                                // For a cursor adapter the item is the shared cursor moved to the
                                // clicked row, so the values must be read here before anything
                                // else moves it.
                                Cursor clickcursor = (Cursor) cityList.getItemAtPosition(position);
                                final String city_name = clickcursor.getString(clickcursor.getColumnIndexOrThrow("name"));
                                final String city_id = clickcursor.getString(clickcursor.getColumnIndexOrThrow("_id"));
                                // The keyboard is hidden only while an EditText, such as the
                                // SearchView's text field, has focus.
                                if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                                }

                                Intent intent = new Intent();
                                intent.putExtra("action", "success");
                                intent.putExtra("city_name", city_name);
                                intent.putExtra("city_id", city_id);
                                // Result code 23 plus these three extras is what the caller
                                // receives; the preset grid sends the same shape.
                                setResult(23, intent);

                                // Names are the duplicate key, so picking the same city again
                                // leaves the list unchanged.
                                boolean included = false;
                                for (int i=0;i<recentCities.size();i++) {
                                    if(((StringPair)recentCities.get(i)).key.equals(city_name))
                                    {
                                        included = true;
                                        break;
                                    }
                                }

                                if(!included) {

                                    // The list grows while it holds five or fewer entries,
                                    // reaching six; after that each new pick removes index 0
                                    // first, e.g. six entries become five and then six again.
                                    if(recentCities.size() <= 5)
                                    {
                                        recentCities.add(new StringPair(city_name,city_id));
                                    }
                                    else {
                                        recentCities.remove(0);
                                        recentCities.add(new StringPair(city_name,city_id));
                                    }
                                }

                                // The whole list is stored as JSON under "bus_sear"; commit writes
                                // synchronously, so the value is saved before finish() ends the
                                // screen.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("bus_sear",new Gson().toJson(recentCities));
                                // Commit the edits!
                                editor.commit();
                                finish();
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

            // The list replaces the grid after every non-empty query, even when the query threw
            // and no adapter was set.
            cityList.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

        }
        return false;
    }

    public void onStart()
    {
        super.onStart();


    }

    public void onStop()
    {
        super.onStop();

    }

    @Override
    protected void onDestroy()
    {
        if (searchDb != null) {
            searchDb.close();
            searchDb = null;
        }
        super.onDestroy();
    }

    /**
     * Returning false leaves submit handling to SearchView; results already update on each
     * keystroke.
     */
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }

    public final class CityAdapter extends RecyclerView.Adapter {

        public class CityViewHolder extends RecyclerView.ViewHolder {
            final TextView cityNameView;

            CityViewHolder(View view) {
                super(view);
                this.cityNameView = view.findViewById(R.id.cityname_text);
            }
        }

        final class HeaderViewHolder extends CityViewHolder{
            final TextView headerTitleView;
            HeaderViewHolder(View view){
                super(view);
                this.headerTitleView = (TextView) view.findViewById(R.id.headerTitle);
            }
        }

        /**
         * The view type equals the position, so header positions get the header layout and every
         * other position gets the city row layout.
         */
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            switch (viewType) {
                case 0:
                case 7:
                case 14:
                case 21:
                {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.earchheader, viewGroup, false);
                    return new HeaderViewHolder(view);
                }
                default: {
                    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_bussearch, viewGroup, false);
                    return new CityViewHolder(view);
                }
            }
        }

        /**
         * Each position is its own view type, which lets onCreateViewHolder tell header rows from
         * city rows by position alone.
         */
        public final int getItemViewType(int position) {
            return position;
        }

        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            CityViewHolder cylistHolder = (CityViewHolder) viewHolder;
            // HeaderViewHolder extends CityViewHolder, so the header check must come first;
            // headers show their cityNames entry as a title and get no click handler.
            if(viewHolder instanceof  HeaderViewHolder){
                ((HeaderViewHolder)cylistHolder).headerTitleView.setText(cityNames[position]);
            }
            else{
                // Schedules a redraw of the row on the next animation frame.
                androidx.core.view.ViewCompat.postInvalidateOnAnimation(cylistHolder.itemView);
                cylistHolder.cityNameView.setText(cityNames[position]);
                cylistHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("action", "success");
                            // The captured position indexes both arrays, so the returned name and
                            // id always come from the same grid cell.
                            intent.putExtra("city_name", cityNames[position]);
                            intent.putExtra("city_id", String.valueOf(cityIds[position]));
                            setResult(23, intent);

                            finish();

                        } catch (Exception e) {
                            Log.e("crash", "error on ticket listview item click");
                            e.printStackTrace();
                        }

                    }
                });
            }





        }

        /**
         * The grid size comes from the names array, so cityIds must be at least as long for every
         * tap to find an id.
         */
        public final int getItemCount() {
            return cityNames.length;
        }
    }
}
