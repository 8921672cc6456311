/*
 * Shows the operators for one service type as a four-column grid of names and icons. onCreate
 * applies the stored theme, accent and language, then reads the service type from the intent
 * extras, renaming Postpaid to Mobile Postpaid. It then starts a background task that queries the
 * active rows of service_codes for that sub-service. Each row is written at its cursor position
 * into the parallel arrays and the items list, so items.get(i) and icons[i] describe the same
 * operator. When the task ends, onPostExecute on the main thread hands items to an
 * OperatorAdapter. onActivityResult recreates, forwards or closes the screen depending on the
 * request and result codes.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class ServicesActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * Parallel arrays sized to the query's row count and indexed by cursor position; they stay
     * null when the query returns no rows.
     */
    String[] operators, validations;
    Bitmap[] icons;
    int[] bbpsFlags;
    private PackageInfo packageInfo;
    private SharedPreferences preferences;
    private ActivityHelper appHelper;

    private final Fragment mainFragment = new MainPageFragment();
    private final String fragmentTag = "main";
    private DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // The theme has to be set before super.onCreate so the window and views are built with
            // it; the accent style is then layered on top, and force true lets its attributes
            // override the theme's.
            setTheme(new ThemeHelper(this).getThemeStyle());

            getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
            super.onCreate(savedInstanceState);

            appHelper = new ActivityHelper(this);

            // With readAgain false, the defaults in pref_general are applied only if they have not
            // been applied before, so stored choices are not overwritten.
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The language comes from pref_lang, defaulting to en, and is pushed into the
            // resources before setContentView so the layout inflates with that locale's strings;
            // recreating the activity repeats this after the setting changes.
            Locale locale = new Locale(preferences.getString("pref_lang", "en"));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            setContentView(R.layout.fragment_services);

            databaseHelper = new DatabaseHelper(this);

            GridLayoutManager lLayout = new GridLayoutManager(this, 4);

            recyclerView = (RecyclerView) findViewById(R.id.mainpage_recyclerview);
            recyclerView.setLayoutManager(lLayout);

            Bundle bundle = getIntent().getExtras();
            // Without the bundle_type extra no query runs and only a retry-later toast is shown,
            // so the grid stays empty.
            if (bundle.containsKey("bundle_type")) {
                serviceType = bundle.getString("bundle_type");
                // The extra value Postpaid is stored under the sub-service code Mobile Postpaid,
                // so it is renamed before the query; any other value is used as given.
                if (serviceType.equals("Postpaid")) {
                    serviceType = "Mobile Postpaid";
                }
                new AsyncTask<String, Void, Object>() {
                    @Override
                    protected Object doInBackground(String... strings) {
                        // Runs off the main thread; its null result is ignored because the task
                        // passes its data through the activity's fields.
                        return loadOperators();
                    }

                    @Override
                    protected void onPreExecute() {
                        try {
                            Log.d("pre exec ", "inside , rec is " + serviceType);

                            return;
                        } catch (Exception ex) {
                            Log.e("crash", "preex");
                            ex.printStackTrace();
                        }
                    }

                    private Object loadOperators() {
                        try {
                            // A separate helper is opened here instead of the databaseHelper
                            // field, with write-ahead logging enabled, and the database is closed
                            // at the end of the method.
                            DatabaseHelper helper = new DatabaseHelper(ServicesActivity.this);
                            helper.setWriteAheadLoggingEnabled(true);
                            SQLiteDatabase db = helper.getReadableDatabase();
                            // Only rows with status ACT whose sub_service_code equals serviceType
                            // are returned, sorted ascending by operator, which fixes the order of
                            // the grid.
                            Cursor c = db.rawQuery("select * from service_codes where sub_service_code = ? and status='ACT' order by operator asc", new String[]{serviceType});
                            // moveToFirst is false for an empty result, which leaves the arrays
                            // null and items empty, so the adapter reports zero items.
                            if (c.moveToFirst()) {
                                operators = new String[c.getCount()];
                                icons = new Bitmap[c.getCount()];
                                validations = new String[c.getCount()];
                                bbpsFlags = new int[c.getCount()];
                                // c.getPosition() runs from 0 to count-1; for example, three rows
                                // fill indices 0, 1 and 2 of every array, matching the index each
                                // map gets when it is appended to items.
                                do {
                                    operators[c.getPosition()] = c.getString(c.getColumnIndex("operator"));
                                    validations[c.getPosition()] = c.getString(c.getColumnIndex("validation"));
                                    bbpsFlags[c.getPosition()] = c.getInt(c.getColumnIndex("is_bbps"));
                                    HashMap<String, String> m = new HashMap<String, String>();
                                    m.put("name", c.getString(c.getColumnIndex("operator")));
                                    // A missing or undecodable icon is swallowed here and leaves
                                    // null at that index; setImageBitmap(null) later shows no
                                    // image for that operator.
                                    try {
                                        byte[] data = c.getBlob(c.getColumnIndex("icon"));
                                        ByteArrayInputStream imageStream = new ByteArrayInputStream(data);
                                        icons[c.getPosition()] = BitmapFactory.decodeStream(imageStream);
                                    } catch (Exception e) {
                                    }
                                    try {
                                        new JSONObject(c.getString(c.getColumnIndex("validation")));
                                    } catch (Exception e) {
                                    }

                                    items.add(m);
                                } while (c.moveToNext());
                            }
                            c.close();
                            db.close();
                        } catch (Exception ex) {
                            // Any other failure ends the loop, but rows already appended stay in
                            // items and are still displayed by onPostExecute.
                            Log.e("error", "opening db in pay");
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        try {
                            Log.d("post exec ", "inside");

                            // Runs on the main thread after loadOperators, so the adapter sees the
                            // finished list; the adapter keeps a reference to this same list.
                            OperatorAdapter operatorAdapter = new OperatorAdapter(items);
                            recyclerView.setAdapter(operatorAdapter);
                            return;
                        } catch (Exception ex) {
                            Log.e("error", "cannot get version name");
                            ex.printStackTrace();
                            return;
                        }
                    }
                }.execute();
            } else {
                Toast.makeText(this, R.string.msg_retrylater, Toast.LENGTH_LONG).show();
            }

        } catch (Exception ex) {
            Log.e("fatal", "Fatal error in mainpage\n" + ex.toString());
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.i("message", "saveinstance");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Log.e("mainpage result", String.valueOf(requestCode) + "'" + String.valueOf(resultCode));
            // Request code 95 rebuilds the activity so onCreate re-reads theme and language;
            // request code 3 is passed on to the fragment registered under the tag main.
            switch (requestCode) {
                case 95:
                    Log.e("returned from ", "preference");
                    recreate();
                    break;
                case 3:
                    ((MainPageFragment) getSupportFragmentManager().findFragmentByTag("main")).onActivityResult(requestCode, resultCode, data);
                    break;
            }
            // Whatever the request code, a result code of 0 carrying action SUCCESS closes this
            // screen through onBackPressed; a missing intent or extra throws and is only logged.
            if (resultCode == 0) {
                try {
                    if (data.getStringExtra("action").equals("SUCCESS")) {
                        onBackPressed();
                    } else {
                        Log.e("failed", "txn");
                    }

                } catch (Exception ex) {
                    Log.e("error", "dis_contacts activitiy");
                }

            }
        } catch (Exception ex) {
            Log.e("crash", "on activityresult main");
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private String userInput = "", pendingInput = "";
    JSONObject requestJson = new JSONObject();

    /**
     * Filled by the background task and later read by the adapter; being final, the same list
     * instance is shared by both.
     */
    final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

    int pageSize = 100;
    String[] inputNames = {"input1", "input2", "input3", "input4", "input5"};

    /**
     * Binds the shared items list and the activity's icons array to rows of list_operators; the
     * row position is the index into both.
     */
    public final class OperatorAdapter extends RecyclerView.Adapter<OperatorAdapter.OperatorViewHolder> {


        final ArrayList<HashMap<String, String>> items;

        OperatorAdapter(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public OperatorViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
            // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_operators, viewGroup, false);

            final OperatorViewHolder viewHolder = new OperatorViewHolder(view);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Log.i("call ", "adddd");
                        return;
                    } catch (Exception ex) {
                        Log.e("crash", "error on main fragment");
                        ex.printStackTrace();
                        return;
                    }
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(OperatorViewHolder operatorViewHolder, final int position) {
            final OperatorViewHolder holder = operatorViewHolder;
            try {
                // Schedules a redraw of the row on the next animation frame.
                androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);

                // The name comes from the map built in loadOperators and the icon from the array
                // entry at the same index.
                holder.nameView.setText(items.get(position).get("name"));
                holder.iconView.setImageBitmap(icons[position]);
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        public final class OperatorViewHolder extends RecyclerView.ViewHolder {

            final TextView nameView;


            final ImageView iconView;


            /**
             * Views are looked up once per holder so that each bind reuses them.
             */
            OperatorViewHolder(View v) {
                super(v);
                nameView = (TextView) v.findViewById(R.id.textView);
                iconView = (ImageView) v.findViewById(R.id.spinnerimage);

            }


        }

    }

    /**
     * Starts empty and is replaced from the intent before the query uses it as the sub-service
     * code.
     */
    String serviceType = "";
}
