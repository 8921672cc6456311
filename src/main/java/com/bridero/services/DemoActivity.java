/*
 * Screen showing a two-column grid of eight fixed menu titles. onCreate applies the theme and
 * accent, wires the toolbar and a floating button that shows a snackbar, then runs an AsyncTask.
 * The task's background step fills the shared menuTitles array, and its post-execute step, on the
 * main thread, attaches a GridLayoutManager and a MenuAdapter. MenuAdapter reads that same outer
 * menuTitles field, so the array has to be filled before the adapter is attached.
 */
package com.bridero.services;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class DemoActivity extends AppCompatActivity {
    String[] menuTitles;
	RecyclerView recyclerView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and accent are set before super.onCreate and setContentView so the inflated
        // views pick them up; applyStyle with true lets the accent override attributes the base
        // theme already set.
        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Kept as a field because onPostExecute configures it after the background step.
        recyclerView = (RecyclerView) findViewById(R.id.mainpage_recyclerview);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // The titles are filled off the main thread; the RecyclerView is touched only in
        // onPostExecute, which runs on the main thread after doInBackground returns.
        new AsyncTask<String, Void, Object>() {
            int attempts = 0;

            @Override
            protected void onPreExecute() {
                try {
                    Log.i("in ", "main pre exec");
                } catch (Exception e) {
                    Log.e("crash", "preex");
                }
            }

            @Override
            protected Object doInBackground(String... params) {
                // The result is null; onPostExecute reads menuTitles rather than the returned
                // value.
                return loadMenuItems();
            }

            private Object loadMenuItems() {
                try {
                    // Writes the outer activity's field; eight entries give eight grid cells.
                    menuTitles = new String[8];
                    menuTitles[0] = "Make Payments";
                    menuTitles[1] = "Shop n Pay";
                    menuTitles[2] = "Movies & Foods";
                    menuTitles[3] = "My Cards";
                    menuTitles[4] = "Settings";
                    menuTitles[5] = "Hot Deals";
                    menuTitles[6] = "Link";
                    menuTitles[7] = "Tickets";

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                try {
                    // GridLayoutManager extends LinearLayoutManager, so the variable accepts it; a
                    // span count of 2 puts two cards per row, e.g. eight titles fill four rows.
                    LinearLayoutManager linearLayoutManager = new GridLayoutManager(DemoActivity.this, 2);
                    linearLayoutManager.setAutoMeasureEnabled(true);
                    recyclerView.setLayoutManager(linearLayoutManager);
                    Log.i("adapter set", "main post exec");
                    recyclerView.setAdapter(new MenuAdapter(menuTitles));


                } catch (Exception e) {
                    // Any exception while attaching the adapter is logged, and the grid stays
                    // empty.
                    Log.e("error", "cannot get version name");
                    e.printStackTrace();
                }

            }

        }.execute();


    }

    final class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Assigns the outer activity's menuTitles rather than a field of its own, so the adapter
         * and the activity share one array.
         */
        MenuAdapter(String[] titles) {
            menuTitles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_main_test, parent, false);
            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MenuViewHolder holder = (MenuViewHolder) viewHolder;
            // Position runs from 0 to getItemCount()-1 and indexes menuTitles directly.
            holder.titleLabel.setText(menuTitles[position]);
        }

        @Override
        public int getItemCount() {
            // The count follows the array, so menuTitles must be non-null once the adapter is
            // attached.
            return menuTitles.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position gets its own view type, so RecyclerView reuses a holder only for the
            // position it was built for.
            return position;
        }

        /**
         * Caches one inflated card's title and icon views so binding doesn't search the layout
         * again.
         */
        final class MenuViewHolder extends RecyclerView.ViewHolder {

            final TextView titleLabel;
            final ImageView iconView;

            MenuViewHolder(View view) {
                super(view);
                titleLabel = (TextView) view.findViewById(R.id.menuname_label);
                iconView = (ImageView) view.findViewById(R.id.menuicon_imageview);
            }

        }
    }
}
