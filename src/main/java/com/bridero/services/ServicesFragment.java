/*
 * Shows a three-column grid of active billers for the service code passed in the "bundle_type"
 * argument. The billers are read from the local service_codes table on a background task and can
 * be filtered from a toolbar search box; tapping one opens a BillPayFragment. onCreateView sets up
 * the toolbar and grid, then the task fills the shared operators list and keeps a full copy in
 * allOperators, and the adapter is created only in onPostExecute. The search listener rebuilds
 * operators in place from allOperators, and because the adapter holds that same list object,
 * notifyDataSetChanged shows the filtered rows.
 */
package com.bridero.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public final class ServicesFragment extends Fragment implements View.OnClickListener {
    RecyclerView recyclerView;
    Bundle        arguments;
    OperatorAdapter adapter;
    /**
     * List currently shown in the grid; it is final because the adapter and the search filter
     * share this one object, so it is cleared and refilled in place, never replaced.
     */
    final ArrayList<HashMap<String, String>> operators = new ArrayList<>();
    /**
     * Full unfiltered query result and the source for every filter pass; replaced by a copy of
     * operators once loading finishes.
     */
    ArrayList<HashMap<String, String>> allOperators = new ArrayList<>();
    /**
     * Copy of the shown list as it stood just before the latest query change.
     */
    private ArrayList<HashMap<String, String>> previousOperators = new ArrayList<>();
    org.json.JSONObject helper = new org.json.JSONObject();
    int       limit       = 100;
    /**
     * Set from the "bundle_type" argument; it is used as the query parameter and is also forwarded
     * to BillPayFragment.
     */
    String serviceCode = "";
    public ServicesFragment() { }

    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_services, container, false);
        // Without this call onCreateOptionsMenu is never invoked, so the search box would not
        // appear.
        setHasOptionsMenu(true);
        final Toolbar toolbar = view.findViewById(R.id.flightsearch_toolbar);

        // Assumes the host is an AppCompatActivity; setSupportActionBar must run before
        // getSupportActionBar, which would otherwise return no toolbar to title.
        final AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle("Select Biller");
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            final Context context = this.getContext();
            final GridLayoutManager lLayout = new GridLayoutManager(context, 3);

            recyclerView = view.findViewById(R.id.mainpage_recyclerview);
            recyclerView.setLayoutManager(lLayout);

            // With no "bundle_type" argument nothing is loaded and the grid is left without an
            // adapter.
            if (this.getArguments() != null && this.getArguments().containsKey("bundle_type")) {
                arguments = this.getArguments();
                serviceCode = arguments.getString("bundle_type");
                new AsyncTask<String, Void, Object>() {
                    protected final void onPreExecute() {
                        try {
                            Log.d("pre exec ", "inside , rec is " + serviceCode);
                        } catch (Exception e) {
                            Log.e("crash", "preex");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected Object doInBackground(String[] params) {
                        return loadOperators();
                    }

                    // Runs on the background thread; each matching row becomes a map holding only
                    // the "name" key, so "is_bbps" and "validation" read later from these maps are
                    // null.
                    private Object loadOperators() {
                        try{
                            DatabaseHelper db = new DatabaseHelper(getActivity());
                            db.setWriteAheadLoggingEnabled(true);
                            SQLiteDatabase database = db.getReadableDatabase();


                            // Selects rows whose sub_service_code equals serviceCode and whose
                            // status is ACT, sorted by operator name ascending.
                            Cursor bills_cursor = database.rawQuery("select * from service_codes where sub_service_code = ? and status='ACT' order by operator asc" , new String[]{String.valueOf(serviceCode)});

                            // When the query returns no rows, allOperators stays empty, so the
                            // grid and every filter result are empty.
                            if (bills_cursor.moveToFirst()) {
                                do {
                                    HashMap<String, String> map = new HashMap<>();

                                    map.put("name", bills_cursor.getString(bills_cursor.getColumnIndex("operator")) );

                                    operators.add(map);
                                } while (bills_cursor.moveToNext());

                                // The copy is taken after the loop so allOperators is a separate
                                // list; the filter can clear operators without losing the full
                                // set.
                                allOperators = new ArrayList<>(operators);
                                bills_cursor.close();
                                database.close();
                            }


                        }
                        catch (Exception e){
                            Log.e("error","opening db in pay");
                            e.printStackTrace();
                        }
                        // The result is ignored; onPostExecute reads the shared fields instead.
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object obj){
                        super.onPostExecute(obj);

                        try {
                            Log.d("post exec ", "inside");

                            // Wraps operators itself rather than a copy, so in-place changes made
                            // by the search filter are seen when notifyDataSetChanged runs.
                            adapter = new OperatorAdapter(operators);
                            recyclerView.setAdapter(adapter);

                        }
                        catch (Exception e){
                            Log.e("error","cannot get version name");
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        }
        catch (Exception e) {
            Log.e("crash", "crash on fragment_paybills oncreate\n" + e.toString());
            e.printStackTrace();
        }

        return view;
    }



    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.services_menu, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint("Search Operator");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                              // Returning false leaves submit handling to the
                                              // SearchView's default behaviour; filtering happens
                                              // only on text change.
                                              public final boolean onQueryTextSubmit(String text) {
                                                  return false;
                                              }

                                              // Filters the operator list by name as the query text changes
                                              public final boolean onQueryTextChange(String text) {
                                                  final String query = text.toLowerCase();

                                                  try {
                                                      previousOperators = new ArrayList<>(operators);
                                                      operators.clear();
                                                      // An empty query restores the full list; otherwise
                                                      // matching is a case-insensitive substring test,
                                                      // e.g. query "POW" becomes "pow" and keeps "North
                                                      // Power", because "north power" contains "pow".
                                                      if (query.length() == 0) {
                                                          operators.addAll(allOperators);
                                                      }
                                                      else {
                                                          for (HashMap<String, String> item: allOperators) {
                                                              if (item.get("name").toLowerCase().contains(query.toLowerCase())) {
                                                                  operators.add(item);
                                                              }
                                                          }
                                                      }
                                                      adapter.notifyDataSetChanged();

                                                  }
                                                  catch (Exception e) {
                                                      Log.e("crash", "filter text");
                                                      e.printStackTrace();
                                                  }
                                                  // Returning true marks the text change as handled by
                                                  // this listener.
                                                  return true;
                                              }
                                          }
        );
        super.onCreateOptionsMenu(menu, inflater);
    }

    public final boolean onOptionsItemSelected(final MenuItem item) {
        // When Up is pressed while the search box has focus, the soft keyboard is hidden first;
        // the item is then passed on to the default handling.
        if (item.getItemId() == android.R.id.home && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof SearchView) {
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        return super.onOptionsItemSelected(item);
    }

    public final void onClick(final View view) { }

    public final class OperatorAdapter extends RecyclerView.Adapter<OperatorAdapter.OperatorViewHolder> {
        final ArrayList<HashMap<String, String>> items;
        /**
         * Shared by every view holder of this adapter, so the one-second click guard applies
         * across the whole grid rather than per row.
         */
        long lastClickTime = 0;

        OperatorAdapter(ArrayList<HashMap<String, String>> rows) {
            items = rows;
        }

        public final int getItemCount() {
            return items.size();
        }

        public final OperatorAdapter.OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_operators, parent, false);
            return new OperatorAdapter.OperatorViewHolder(v);
        }

        public void onBindViewHolder(final OperatorViewHolder holder, int position) {
            try {
                androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
                // Name and logo both come from the row's "name" value at this position.
                holder.nameView.setText(items.get(position).get("name"));

                // The logo file name is the operator name with every space and slash removed plus
                // ".png", e.g. "North Power/East" gives "NorthPowerEast.png".
                String url="https://www.billerlogos.example/img/static_v1/"+ items.get(position).get("name").replaceAll(" " ,"").replaceAll("/" ,"")+".png";
                // Glide is tied to the host activity's lifecycle, so the load is dropped when that
                // activity is destroyed.
                com.bumptech.glide.Glide.with(getActivity()).load(url).into(holder.logoView);
            }
            catch(Exception e){
                e.printStackTrace();
            }

        }

        public final class OperatorViewHolder extends RecyclerView.ViewHolder {
            final TextView nameView;
            final ImageView logoView;

            OperatorViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.textView);
                logoView = itemView.findViewById(R.id.spinnerimage);

                // Kept so the click reads the holder's adapter position at click time; after
                // filtering, the row a holder shows can differ from the one it first bound.
                final OperatorViewHolder holder = this;
                itemView.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        try {

                                // Ignore clicks that come within a second of the previous one
                                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {

                                    return;
                                }
                                // Recorded only once a click is accepted, e.g. clicks at 5000 ms
                                // and 5600 ms: the second is ignored because 600 is below 1000,
                                // and lastClickTime stays 5000.
                                lastClickTime = SystemClock.elapsedRealtime();




                                final Fragment paybillsfragment;
                                paybillsfragment = new BillPayFragment();
                                final FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
                                final Bundle bundle = new Bundle();

                                fragmentManager.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);



                                bundle.putString("bundle_type", serviceCode);
                                // Reads the tapped row from items at the holder's current
                                // position; the forwarded name is what BillPayFragment receives as
                                // the selected operator.
                                bundle.putString("selected_operator", items.get(holder.getAdapterPosition()).get("name"));
                                bundle.putString("is_bbps",items.get(holder.getAdapterPosition()).get("is_bbps"));
                                bundle.putString("validation",items.get(holder.getAdapterPosition()).get("validation"));
                                // arguments is set here because the adapter only exists after the
                                // "bundle_type" branch ran; a missing "create_quickpay" key yields
                                // false.
                                bundle.putBoolean("create_quickpay", arguments.getBoolean("create_quickpay"));
                                paybillsfragment.setArguments(bundle);

                                // Hiding instead of replacing keeps this fragment, its list and
                                // its filter state alive; popping the back stack entry shows it
                                // again.
                                fragmentManager.hide(ServicesFragment.this);
                                fragmentManager.add(R.id.fragment_container, paybillsfragment, "bills");
                                fragmentManager.addToBackStack(null);

                            // The hide, add and back stack entry take effect together when this
                            // transaction commits.
                            fragmentManager.commit();
                        } catch (Exception e) {
                            Log.e("crash", "error on main fragment");
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    }
}
