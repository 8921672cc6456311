/*
 * Shows a refreshable list of coupons and lets the user apply one to the payment held by the
 * hosting OffersActivity2. Opening the fragment or pulling to refresh starts a CouponsLoadTask,
 * which sends the user and payment details to the Data/GetCoupons endpoint on a background thread
 * and parses each returned code into a string map in its own buffer. On the UI thread the buffer
 * is copied into the fragment's coupons list, and CouponAdapter renders that list. Tapping a card
 * checks app version, operator, amount and usage limits in turn, then writes the computed discount
 * back into the activity's offer fields.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public final class CouponsFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;
    private TextView emptyView;
    private SharedPreferences preferences;

    /**
     * Shared by reference with CouponAdapter, and only changed in onPostExecute on the UI thread,
     * so the adapter never sees a half-filled list while a load is running.
     */
    final ArrayList<HashMap<String, String>> coupons = new ArrayList<>();
    /**
     * Set to 0 after a successful parse and 1 after any failure; it belongs to the fragment, not
     * the task, and is not reset before a new load, so a previous run's value stays until
     * overwritten.
     */
    private int loadState = 100;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_offers2, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        swipeLayout = view.findViewById(R.id.swipe_layout);
        emptyView = view.findViewById(R.id.emptycoupon_textview);
        recyclerView = view.findViewById(R.id.couponcode_recyclerview);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // 1 is LinearLayoutManager.VERTICAL, giving a top-to-bottom list.
        layoutManager.setOrientation(1);
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        // Posted so the spinner is switched on after the layout is attached; setting it straight
        // away inside onCreateView may not show it. The first load starts here without any user
        // gesture.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
                new CouponsLoadTask().execute(new String[]{"getcoupons"});
            }
        });

        // Each pull starts a fresh task; the swipe layout already shows its spinner, which
        // onPostExecute turns off.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new CouponsLoadTask().execute(new String[]{"getcoupons"});
            }
        });

        return view;
    }

    /**
     * ASYNC TASK CLASS DECLARATION
     * BACKGROUND TASK TO FETCH COUPON DETAILS
     */

    @SuppressWarnings("deprecation")
    final class CouponsLoadTask extends AsyncTask {

        /**
         * Built on the UI thread when the task is constructed, since it needs the activity as its
         * context.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        /**
         * Filled on the background thread and only copied into coupons afterwards.
         */
        final ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Function to request coupon details from the server
         */
        private String fetchCoupons(final String... args) {
            // Only the "getcoupons" command does any work; for any other first argument loaded
            // stays empty and loadState is left unchanged.
            if (args[0].equals("getcoupons")) {
                try {
                    String paramsjson = "";
                    // Cleared first so each run starts from an empty buffer.
                    loaded.clear();

                    /**
                     * logging coupon transactions start time
                     */
                    long startTime = System.currentTimeMillis();

                    /**
                     * preparing request parameters
                     */
                    final JSONObject params = new JSONObject();
                    params.put("loginid", preferences.getString("loginid", ""));
                    // These four values come from the activity's extras, so the fragment must be
                    // hosted by OffersActivity2 or the cast throws and the outer catch sets
                    // loadState to 1.
                    params.put("subcategory", ((OffersActivity2) getActivity()).extras.getString("subcategory"));
                    params.put("operator", ((OffersActivity2) getActivity()).extras.getString("operator"));
                    params.put("circle", ((OffersActivity2) getActivity()).extras.getString("circle"));
                    params.put("amount", ((OffersActivity2) getActivity()).extras.getString("amount"));
                    params.put("platform", "ANDROID");
                    try {
                        final PackageManager pm = getActivity().getPackageManager();
                        final PackageInfo pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                        final String versionname = pInfo.versionName;
                        // The version name is sent as a number, for example "2.5" becomes 2.5; a
                        // name that does not parse, such as "2.5.1", throws and app_version is
                        // simply left out of the request.
                        params.put("app_version", Double.parseDouble(versionname));
                    } catch (Exception er) {
                    }
                    paramsjson = params.toString();
                    /**
                     * executing request
                     */
                    final JSONObject gettransinfo = ApiClient.getInstance(getActivity()).requestJson("Data/GetCoupons", paramsjson);

                    // Reset after the network call so the timing below measures parsing only, not
                    // the request.
                    startTime = System.currentTimeMillis();
                    try {
                        /**
                         * logging coupon request completion time
                         */
                        long totalTime = System.currentTimeMillis();

                        // The response must have the shape {"data":{"codes":[...]}}; a missing key
                        // or a null response throws and lands in the catch below.
                        final JSONArray codes = gettransinfo.getJSONObject("data").getJSONArray("codes");
                        for (int i = 0; i < codes.length(); i++) {
                            final HashMap<String, String> couponparam = new HashMap<>();
                            final JSONObject couponcode = codes.getJSONObject(i);
                            // Every one of the fourteen fields is required: getString throws on
                            // the first missing key, which ends the loop, yet any coupons already
                            // added stay in loaded and are still shown.
                            couponparam.put("voucher_code", couponcode.getString("voucher_code"));
                            couponparam.put("voucher_description", couponcode.getString("voucher_description"));
                            couponparam.put("voucher_validity_from", couponcode.getString("voucher_validity_from"));
                            couponparam.put("voucher_validity_to", couponcode.getString("voucher_validity_to"));
                            couponparam.put("voucher_benefit", couponcode.getString("voucher_benefit"));
                            couponparam.put("max_benefit", couponcode.getString("max_benefit"));
                            couponparam.put("amount_from", couponcode.getString("amount_from"));
                            couponparam.put("amount_to", couponcode.getString("amount_to"));
                            couponparam.put("app_version", couponcode.getString("app_version"));
                            couponparam.put("repeat_count", couponcode.getString("repeat_count"));
                            couponparam.put("usage_count", couponcode.getString("usage_count"));
                            couponparam.put("operator", couponcode.getString("operator"));
                            couponparam.put("platform", couponcode.getString("platform"));

                            /**
                             * couponparam is a Hashmap to store all attributes of a single coupon
                             */
                            couponparam.put("unique_usage_count", couponcode.getString("unique_usage_count"));
                            loaded.add(couponparam);
                        }
                        /**
                         * Logging coupon extraction completion time
                         */
                        long end = System.currentTimeMillis();
                        long elapsed = end - totalTime;
                        // Logs the parse time in milliseconds.
                        Log.d("Total parse time", String.valueOf(elapsed));
                        loadState = 0;
                    } catch (Exception e) {
                        loadState = 1;
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    loadState = 1;
                    /**
                     * if error code is 1, then an exception has occurred during request completion
                     */
                    e.printStackTrace();
                }
            }
            // Returned on every path, so the check in onPostExecute always passes.
            return "gethistory_executed";
        }

        @Override
        protected final void onProgressUpdate(final Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] arg0) {
            // The cast works because execute was handed a String[] directly, which the varargs
            // call passes on as the array itself.
            return fetchCoupons((String[]) arg0);
        }

        @Override
        protected final void onPostExecute(final Object o) {
            try {
                final String result = (String) o;
                super.onPostExecute(result);
                // Runs on the UI thread; the spinner stops whether the load succeeded or not.
                swipeLayout.setRefreshing(false);
                coupons.clear();
                // The list is replaced even on failure, so a failed refresh may show a partial or
                // empty list instead of keeping the previous one.
                coupons.addAll(loaded);
                if (recyclerView.getAdapter() != null) {
                    // Refreshes a previously attached adapter; on success a new adapter over the
                    // same list is also set below.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                if (result.equals("gethistory_executed")) {

                    /**
                     * fetched all coupons, attempting to load them in the coupons recyclerview
                     */
                    if (loadState == 0) {
                        try {
                            // A new adapter is created on each successful load, built over the
                            // same shared coupons list.
                            final CouponAdapter adapter = new CouponAdapter(coupons);
                            recyclerView.setAdapter(adapter);
                        } catch (Exception e) {
                            emptyView.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), R.string.msg_norecords, Toast.LENGTH_SHORT).show();
                            Log.e("Error", "in his post execute");
                            e.printStackTrace();
                        }
                    } else if (loadState == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                        Log.e("Unknown error", "errir");
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                        Log.e("No records found!", "eff");
                    }
                }
            } catch (Exception e) {
                // Any exception while updating the views is logged and reported as "no records"
                // instead of crashing.
                Log.e("error", "error on history post execute\n" + e.toString());
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
            }

        }
    }

    public final class CouponAdapter extends RecyclerView.Adapter {

        final ArrayList<HashMap<String, String>> coupons;

        public final class CouponViewHolder extends RecyclerView.ViewHolder {
            /**
             * Maps to coupon_label and shows the voucher code.
             */
            final TextView codeLabel;
            /**
             * Maps to op_name_label, but shows the description and minimum amount, not the
             * operator.
             */
            final TextView operatorLabel;
            /**
             * Maps to comn_type_label and shows the validity range.
             */
            final TextView typeLabel;
            final CardView card;

            CouponViewHolder(final View v) {
                super(v);
                card = v.findViewById(R.id.cardview_cpcards);
                codeLabel = v.findViewById(R.id.coupon_label);
                operatorLabel = v.findViewById(R.id.op_name_label);
                typeLabel = v.findViewById(R.id.comn_type_label);
            }
        }

        CouponAdapter(final ArrayList<HashMap<String, String>> items) {
            // The list is kept by reference, not copied, so clearing or refilling coupons in
            // onPostExecute changes what this adapter shows.
            coupons = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.cardview_coupons, parent, false);
            return new CouponViewHolder(view);
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder1, final int position) {
            final CouponViewHolder holder = (CouponViewHolder) holder1;
            // Asks for a redraw of the card on the next animation frame.
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
            String a = coupons.get(position).get("voucher_code");
            holder.codeLabel.setText(a);
            // For example, description "Flat 10% off" and amount_from "100" give "Flat 10% off for
            // payment of ₹100 and above".
            a = coupons.get(position).get("voucher_description") + " for payment of ₹" + coupons.get(position).get("amount_from") + " and above";
            holder.operatorLabel.setText(a);
            a = "Validity : " + coupons.get(position).get("voucher_validity_from") + " to " + coupons.get(position).get("voucher_validity_to");

            holder.typeLabel.setText(a);
            // The click listener captures this bind's position and reads the shared list when the
            // card is tapped, so it sees the list as it is at that moment.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // Parsed before any check, so a missing or non-integer count throws into
                        // the catch below, which only logs, and the user sees no message.
                        int repeatcnt = Integer.parseInt(coupons.get(position).get("unique_usage_count")),
                                allcnt = Integer.parseInt(coupons.get(position).get("repeat_count")),
                                cnti = Integer.parseInt(coupons.get(position).get("usage_count"));
                        final PackageManager pm = getActivity().getPackageManager();
                        final PackageInfo pInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
                        final String versionname = pInfo.versionName;
                        // The coupon's app_version must equal the installed versionName exactly,
                        // or be "All" in any case; "2.5" and "2.5.0" do not match.
                        if (!coupons.get(position).get("app_version").equals(versionname)
                                && !coupons.get(position).get("app_version").equalsIgnoreCase("All")) {
                            Toast.makeText(getActivity(), "Please update to version " + coupons.get(position).get("app_version") + " to avail this offer!!", Toast.LENGTH_SHORT).show();
                        } else if (!coupons.get(position).get("operator").equals(((OffersActivity2) getActivity()).extras.getString("operator"))) {
                            Toast.makeText(getActivity(), "Coupon not applicable for this payment !!", Toast.LENGTH_SHORT).show();
                        } else if (Double.parseDouble(((OffersActivity2) getActivity()).amount) < Integer.parseInt(coupons.get(position).get("amount_from"))) {
                            Toast.makeText(getActivity(), getString(R.string.msg_payment1) + coupons.get(position).get("amount_from"), Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e("cnti is ", String.valueOf(repeatcnt) + String.valueOf(allcnt));
                            // unique_usage_count at or above repeat_count means the per-account
                            // limit is reached; usage_count at or below zero means the coupon is
                            // exhausted.
                            if (repeatcnt >= allcnt) {
                                Toast.makeText(getActivity(), "Coupon already used on your account !!", Toast.LENGTH_SHORT).show();
                            } else if (cnti <= 0) {
                                Toast.makeText(getActivity(), "All Coupons used !!", Toast.LENGTH_SHORT).show();
                            } else {
                                double disc;
                                // Below amount_to the discount is a percentage: amount 200 with
                                // voucher_benefit 10 gives 200 * 10 / 100 = 20.0. At or above
                                // amount_to, max_benefit is used whole, for example 50 gives 50.0.
                                // voucher_benefit and max_benefit must be integers.
                                if (Double.parseDouble(((OffersActivity2) getActivity()).amount) < Double.parseDouble(coupons.get(position).get("amount_to"))) {
                                    disc = (Double.parseDouble(((OffersActivity2) getActivity()).amount) * Integer.parseInt(coupons.get(position).get("voucher_benefit")) / 100.0);
                                } else {
                                    disc = Integer.parseInt(coupons.get(position).get("max_benefit"));
                                }
                                ((OffersActivity2) getActivity()).offerType = "CPN";
                                ((OffersActivity2) getActivity()).offerValue = coupons.get(position).get("voucher_code");
                                ((OffersActivity2) getActivity()).offerAmount = disc;
                                ((OffersActivity2) getActivity()).discountDescView.setText("Discount from coupon '" + coupons.get(position).get("voucher_code") + "' ₹ " + String.valueOf(disc));
                                ((OffersActivity2) getActivity()).discountDescView.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_500));
                            }
                        }
                    } catch (Exception er) {
                        Log.e("crash", "error on main fragment");
                        er.printStackTrace();
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            // Tracks the shared list, so the count changes as soon as onPostExecute refills it.
            return coupons.size();
        }
    }
}
