/*
 * Shows a two-column grid of active gift-card brands for the service code passed in the fragment
 * arguments, filters it live from a toolbar search box, and opens a details fragment when a card
 * is tapped. onCreateView reads "bundle_type" and starts a background task whose loadVouchers
 * fills visibleVouchers from the local service_codes table, then copies it into allVouchers and
 * searchBase. onPostExecute builds the adapter around visibleVouchers itself, not a copy. The
 * search listener clears and refills that same list in place and calls notifyDataSetChanged, so
 * the search only has an effect once the load has finished and the adapter exists.
 */
package com.bridero.services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public final class VoucherListFragment extends Fragment implements View.OnClickListener {
    RecyclerView recyclerView;
    VoucherAdapter adapter;
    /**
     * Final because the adapter keeps this exact list object; filtering must change its contents
     * rather than replace it, or the adapter would keep showing the old list.
     */
    final ArrayList<HashMap<String, String>> visibleVouchers = new ArrayList<>();
    /**
     * allVouchers is the full, unfiltered result of the load. searchBase is rebuilt from it on
     * every query change. Both stay null until loadVouchers has run.
     */
    ArrayList<HashMap<String, String>> allVouchers,searchBase;
    /**
     * Stays empty unless the arguments carry "bundle_type"; it is bound as the sub_service_code
     * value in the query.
     */
    String serviceCode="";
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher, container, false);
        // Without this call onCreateOptionsMenu is never called, and the search box would not
        // appear.
        setHasOptionsMenu(true);
        final Toolbar v_toolbar;
        v_toolbar= (Toolbar) view.findViewById(R.id.history_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(v_toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Gift Cards");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            PreferenceManager.getDefaultSharedPreferences(getActivity());
            new NetworkChecker(getActivity());

            TextView emptyTextView;

            emptyTextView = (TextView) view.findViewById(R.id.emptyhistory_textview);
            // Hidden whatever the query returns, so a code with no active rows shows an empty
            // grid.
            emptyTextView.setVisibility(View.GONE);

            recyclerView = (RecyclerView) view.findViewById(R.id.history_recyclerview);
            // GridLayoutManager extends LinearLayoutManager, which is why the declared type
            // compiles; each row holds two cards.
            LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
            layoutManager.setAutoMeasureEnabled(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // Without "bundle_type" no load runs, so adapter stays null and the grid stays empty.
            if(getArguments()!=null && getArguments().containsKey("bundle_type"))
            {
                serviceCode=getArguments().getString("bundle_type");



                // doInBackground runs the database read off the main thread. onPostExecute then
                // runs on the main thread, where touching recyclerView is allowed.
                new AsyncTask<String, Void, Object>() {
                    @Override
                    protected Object doInBackground(final String... params) {
                        return loadVouchers();
                    }

                    @Override
                    protected final void onPreExecute() {
                        try {
                            Log.d("pre exec ", "inside , rec is "+serviceCode);

                        } catch (Exception e) {
                            Log.e("crash", "preex");
                            e.printStackTrace();
                        }
                    }

                    // Always returns null; the rows reach the UI only through the shared list
                    // fields.
                    private Object loadVouchers() {


                        try {
                            DatabaseHelper dbHelper= new DatabaseHelper(getActivity());
                            dbHelper.setWriteAheadLoggingEnabled(true);
                            SQLiteDatabase db=dbHelper.getReadableDatabase();
                            // Only rows with status "ACT" are returned, sorted by operator name
                            // ascending. Each row becomes a map with keys "name" and "op_id",
                            // which the adapter and the search filter read.
                            Cursor cursor=db.rawQuery("select * from service_codes where sub_service_code = ? AND status = ? order by operator asc", new String[]{String.valueOf(serviceCode), "ACT"});
                            if(cursor.moveToFirst()) {
                                do{
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("name", cursor.getString(cursor.getColumnIndex("operator")));
                                    map.put("op_id", cursor.getString(cursor.getColumnIndex("operator_id")));
                                    visibleVouchers.add(map);
                                }while (cursor.moveToNext());
                                cursor.close();
                                db.close();

                            }
                            // Both copies hold the same map objects as visibleVouchers, so
                            // filtering only reorders references and never copies row data.
                            allVouchers= new ArrayList<>(visibleVouchers);
                            searchBase= new ArrayList<>(visibleVouchers);

                        } catch (Exception e) {
                            Log.e("error", "opening db for v");
                            e.printStackTrace();
                        }
                        return null;
                    }


                    @Override
                    protected final void onPostExecute(final Object s) {
                        super.onPostExecute(s);
                        try {

                            // Passing visibleVouchers directly links the adapter to the list the
                            // search listener edits.
                            adapter = new VoucherAdapter(visibleVouchers);
                            recyclerView.setAdapter(adapter);
                        } catch (Exception e) {
                            Log.e("error", "cannot get version name");
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }

        } catch (final Exception e) {
            Log.e("fatal", "fatal error in history fragment\n" + e.toString());
            e.printStackTrace();
        }
        return view;
    }
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.services_menu, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();
        searchView.setQueryHint("Search Brands");
        SearchViewQuery v1 = new SearchViewQuery();
        searchView.setOnQueryTextListener(v1);

        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // On Up, the keyboard is hidden if the search box has focus. There is no return
                // here, so the event still goes to the superclass and is not consumed by this
                // fragment.
                if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof SearchView) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public final void onClick(final View v) {

    }


    public final class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.VoucherViewHolder> {

        /**
         * Shared by every row of this adapter, so a fast second tap on any card is dropped, not
         * just a tap on the same card.
         */
        long lastClickTime = 0;
        final ArrayList<HashMap<String, String>> items;

        VoucherAdapter(final ArrayList<HashMap<String, String>> items) {
            super();

            this.items = items;
        }

        @Override
        public final void onBindViewHolder(final VoucherViewHolder holder, final int position) {
            try {
                // Asks for the row to be redrawn on the next animation frame, not right away.
                androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
                holder.nameView.setText(items.get(position).get("name"));
                // Built from the operator id with ".png" appended to a fixed base path. Picasso
                // loads it asynchronously, scales it to 240x160 and places it in logoView.
                String img_url="https://www.instantpay.in/static/images/gv/"+items.get(position).get("op_id")+".png";
                com.squareup.picasso.Picasso.with(getActivity()).load(img_url).resize(240,160).into(holder.logoView,null);
            }
            catch (Exception e){e.printStackTrace();}



        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final VoucherViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_vouchers, parent, false);
            final VoucherViewHolder holder = new VoucherViewHolder(view);


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    // Updated only when a tap is accepted. For example, taps at 5000 ms and 5600
                    // ms: the second is 600 ms later and is dropped. A tap at 6100 ms is 1100 ms
                    // after the recorded 5000 ms, so it goes through.
                    lastClickTime = SystemClock.elapsedRealtime();



                    try{


                        final Bundle arguments = new Bundle();
                        arguments.putString("bundle_type", "voucher");
                        // Read when the tap happens, so the position refers to the current
                        // filtered list. If the position is -1, the get call throws, and the catch
                        // below ends the click.
                        arguments.putString("service_provider", items.get(holder.getAdapterPosition()).get("name"));
                        arguments.putString("provider_key", items.get(holder.getAdapterPosition()).get("op_id"));
                        final Fragment oldFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        final Fragment fragment = new VoucherDetailsFragment();
                        fragment.setArguments(arguments);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // add plus hide, rather than replace, keeps this fragment's views and
                        // search state. Popping the back stack shows it again as it was.
                        fragmentTransaction.add(R.id.fragment_container, fragment,"v_details");
                        fragmentTransaction.hide(oldFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            return holder;
        }

        public final class VoucherViewHolder extends RecyclerView.ViewHolder {


            final TextView nameView;
            final ImageView logoView;

            VoucherViewHolder(final View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.bv_textview);
                logoView = (ImageView) view.findViewById(R.id.bv_imageview);
            }
        }
    }
    class SearchViewQuery implements SearchView.OnQueryTextListener{
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false lets the SearchView carry out its default submit behaviour, since
            // filtering already happens on each keystroke.
            return false;
        }
        @Override
        public boolean onQueryTextChange(String query) {
            String text = query.toLowerCase();
            try {
                // Starting each query from the full list means that shortening the text widens the
                // results again. For example, after "book store" shows one card, typing back to
                // "book" brings back every name that contains "book".
                searchBase = new ArrayList<>(allVouchers);
                visibleVouchers.clear();
                // An empty query restores every loaded row in database order.
                if (text.length() == 0) {
                    visibleVouchers.addAll(allVouchers);
                } else {
                    for (HashMap<String, String> vouchers : searchBase) {
                        // Case-insensitive substring match on the name. "Book Store" matches
                        // "book", "STORE" or "k s".
                        if (vouchers.get("name").toLowerCase().contains(text.toLowerCase())) {
                            visibleVouchers.add(vouchers);
                        }
                    }
                }
                // If the load has not finished, adapter or allVouchers is still null. The
                // resulting exception is caught and logged, and the list stays as it is.
                adapter.notifyDataSetChanged();
            }
            catch (Exception e){
                Log.e("crash","filter text");
                e.printStackTrace();

            }
            // True tells the SearchView that the change has been handled here.
            return true;
        }
    }
}
