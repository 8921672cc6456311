/*
 * Lists a given set of plans in a RecyclerView of cards, each card showing rate, description and
 * validity from its map. Tapping a card ends the hosting activity with result code 23 and the
 * amount taken from that plan's rate. The list travels in the fragment arguments under "plans", so
 * onCreateView reads it from there rather than from the field the constructor set.
 */
package com.bridero.services;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public final class MobilePlansFragment extends Fragment {

    /**
     * Replaced in onCreateView with the list from the arguments.
     */
    private ArrayList<HashMap<String,String>> plans = new ArrayList<>();
    /**
     * Read from the pref_darktheme preference in onCreateView.
     */
    private boolean darkTheme = false;
    private View rootView;

    /**
     * Needed when the framework recreates the fragment. The plans then come back from the
     * arguments in onCreateView.
     */
    public MobilePlansFragment () {
    }

    /**
     * The list is kept by reference and passed on to the adapter, so changes made by the caller
     * show up in both. It is also kept in the arguments, so a recreated fragment shows it again.
     */
    public MobilePlansFragment (ArrayList<HashMap<String,String>> plans) {
        this.plans = plans;
        Bundle arguments = new Bundle();
        arguments.putSerializable("plans", plans);
        setArguments(arguments);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mobileplans, container, false);
        // requireArguments throws when no arguments are set, so the fragment must come from the
        // list constructor or be given a "plans" bundle. The cast checks only that the value is an
        // ArrayList; the element map types go unchecked.
        plans = (ArrayList<HashMap<String,String>>) requireArguments().getSerializable("plans");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        darkTheme = preferences.getBoolean("pref_darktheme", false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Fixed size tells the RecyclerView that item changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        PlanAdapter adapter = new PlanAdapter(plans);
        recyclerView.setAdapter(adapter);

        return rootView;

    }

    /**
     * Adapter over the list given at construction, producing one card per map.
     */
    public final class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {
        final ArrayList<HashMap<String, String>> plans;

        PlanAdapter(ArrayList<HashMap<String, String>> plans) {
            this.plans = plans;
        }

        public int getItemCount() {
            return this.plans.size();
        }

        public PlanViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            PlanViewHolder simpleViewHolder = new PlanViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_mobileplans, viewGroup, false));
            return simpleViewHolder;
        }

        /**
         * A missing key gives null from the map, and the label then shows empty text.
         */
        public void onBindViewHolder(PlanViewHolder planViewHolder, final int i) {
            planViewHolder.rateLabel.setText(plans.get(i).get("rate"));
            planViewHolder.descriptionLabel.setText(plans.get(i).get("description"));
            planViewHolder.validityLabel.setText(plans.get(i).get("validity"));

            // i is captured at bind time, so the click uses the position the holder had when it
            // was bound.
            planViewHolder.itemView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("action", "done");
                        resultIntent.putExtra("amount", plans.get(i).get("rate").replace("\u20b9 ", ""));
                        // The calling activity receives result code 23 with action "done" and the
                        // amount once this activity finishes.
                        getActivity().setResult(23, resultIntent);
                        getActivity().finish();
                    } catch (Exception ex) {
                        Log.e("crash", "error on main fragment");
                        ex.printStackTrace();
                    }
                }
            });

        }

        /**
         * Holds the card and its three labels, looked up once per inflated card.
         */
        public final class PlanViewHolder extends RecyclerView.ViewHolder {
            final CardView cardView;
            final TextView rateLabel;
            final TextView descriptionLabel;
            final TextView validityLabel;

            PlanViewHolder(View v) {
                super(v);
                this.cardView = (CardView) v.findViewById(R.id.cardview_plancards);
                this.rateLabel = (TextView) v.findViewById(R.id.amount_label);
                this.descriptionLabel = (TextView) v.findViewById(R.id.op_name_label);
                this.validityLabel = (TextView) v.findViewById(R.id.comn_type_label);
            }
        }
    }
}
