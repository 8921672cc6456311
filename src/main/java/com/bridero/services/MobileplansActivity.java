/*
 * Shows recharge plans for the operator, circle and type passed in the launching intent. onCreate
 * applies the theme and language, reads those extras, sets up the toolbar and tab listener, then
 * starts FetchPlansTask. Its background step posts the operator and circle to the plans endpoint
 * and stores the JSON reply in the shared response field. Back on the UI thread, the task sorts
 * each entry of data.plan_history into per-type lists and builds one MobilePlansFragment tab per
 * list through PlansPagerAdapter, in an order chosen by type and operator. Every exit finishes
 * with result code 23, an action extra and an amount of "0".
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MobileplansActivity extends AppCompatActivity {

    /**
     * Per-tab plan lists. Each entry maps plantype, rate, description and validity to display
     * strings. These four are final and reused, so onPostExecute clears them before refilling them
     * and handing them to the tab fragments.
     */
    private final ArrayList<HashMap<String, String>> fullTalktimePlans = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> topUpPlans = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> dataPlans = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> specialPlans = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> miscPlans = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> extraPlans = new ArrayList<>();
    /**
     * Filled from the intent extras. They stay empty strings when the "operator" key is absent,
     * and the title and request still go ahead with those blank values.
     */
    private String operator = "", circle = "", type = "";
    /**
     * Written by FetchPlansTask on its background thread and read in onPostExecute. It stays null
     * if the request throws.
     */
    private org.json.JSONObject response = null;
    private ViewPager pager;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setTheme(new ThemeHelper(this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
        // The theme is applied before super.onCreate so the views inflated below pick it up.
        // Strings looked up after this point use the stored "pref_lang" language, falling back to
        // "en".
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Locale locale = new Locale(settings.getString("pref_lang", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setContentView(R.layout.mobileplans_layout2);
        Toolbar detailtoolbar = findViewById(R.id.toolbar);
        setSupportActionBar(detailtoolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        pager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        // Only the presence of "operator" is checked, and circle and type are read only in that
        // case.
        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("operator")) {
            operator = extras.getString("operator");
            circle = extras.getString("circle");
            type = extras.getString("type");
        } else {
            Toast.makeText(this,
                    R.string.msg_retrylater, Toast.LENGTH_LONG).show();
        }
        getSupportActionBar().setTitle(
                getString(R.string.titel_recharge_plans) + " for " + operator);


        // Selecting a tab moves the pager to the same index. The switch only logs the first three
        // positions.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
                switch (tab.getPosition()) {
                    case 0:
                        Log.e("TAG", "TAB1");
                        break;
                    case 1:
                        Log.e("TAG", "TAB2");
                        break;
                    case 2:
                        Log.e("TAG", "TAB3");
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The string argument is not used, because doInBackground never reads params.
        new FetchPlansTask().execute("fetchmobile_plans");
    }


    /**
     * Runs the plan request off the UI thread and builds the tabs from its reply back on the UI
     * thread. The background step returns only a marker string, and the parsed data travels
     * through the activity's response field.
     */
    final class FetchPlansTask extends AsyncTask<Object, Object, String> {
        ProgressDialog progressDialog;

        @Override
        protected final String doInBackground(Object... params) {
            String result = fetchMobilePlans();
            return result;
        }

        @Override
        protected final void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                // The dialog is dismissed before parsing, so it closes even when the reply is
                // unusable and the catch below ends the activity.
                progressDialog.dismiss();
                // A null response from a failed request makes this call throw. That lands in the
                // catch, which reports noplans.
                org.json.JSONObject data = response.getJSONObject("data");
                Log.e("category length is ", String.valueOf(response.length()));
                org.json.JSONArray voucher_categories = data.getJSONArray("plan_history");
                fullTalktimePlans.clear();
                topUpPlans.clear();
                dataPlans.clear();
                specialPlans.clear();
                if (voucher_categories.length() > 0) {
                    HashMap<String, String> vcat = null;
                    for (int i = 0; i < voucher_categories.length(); i++) {
                        vcat = new HashMap<>();
                        org.json.JSONObject obj = voucher_categories.getJSONObject(i);

                        // The stored plantype gets a "Plan : " prefix for display, so the sorting
                        // below reads the raw value from obj again.
                        vcat.put("plantype", "Plan : " + obj.getString("plantype"));
                        vcat.put("rate", obj.getString("rate"));
                        vcat.put("description", obj.getString("description"));
                        vcat.put("validity", obj.getString("validity"));
                        // DTH plans all go to one tab; mobile plans are sorted by plan type
                        if (operator.contains("DTH")) {
                            fullTalktimePlans.add(vcat);
                        } else {

                            // Checks run in this order and the first match wins. A plantype of
                            // "Top up Data" goes to topUpPlans, "Data 1GB" goes to dataPlans, and
                            // an unmatched value such as "Combo" joins specialPlans alongside
                            // Special Recharge.
                            if (obj.getString("plantype").contains("Full Talktime")) {
                                fullTalktimePlans.add(vcat);
                            } else if (obj.getString("plantype").contains("Top up")) {
                                topUpPlans.add(vcat);
                            } else if (obj.getString("plantype").contains("Data")) {
                                dataPlans.add(vcat);
                            } else if (obj.getString("plantype").contains("Special Recharge")) {
                                specialPlans.add(vcat);
                            } else {
                                specialPlans.add(vcat);
                            }
                        }
                    }

                    // Tabs are added before setAdapter because the pager reads the count and
                    // titles when the adapter is attached.
                    PlansPagerAdapter adapter = new PlansPagerAdapter(getSupportFragmentManager());

                    // type is checked before operator, so a Datacard request shows only the Data
                    // Packs tab whatever the operator. BSNL and Jio get their own tab orders, and
                    // other operators use the default four-tab order.
                    if (type.equals("Datacard")) {
                        adapter.addFragment(new MobilePlansFragment(dataPlans), "Data Packs");
                    } else if (operator.contains("BSNL")) {
                        adapter.addFragment(new MobilePlansFragment(topUpPlans), "Recharge/TopUp");
                        adapter.addFragment(new MobilePlansFragment(fullTalktimePlans), "Full Talktime");
                        adapter.addFragment(new MobilePlansFragment(dataPlans), "Data Packs");
                        adapter.addFragment(new MobilePlansFragment(specialPlans), "Others");

                    } else if (operator.contains("Jio")) {
                        adapter.addFragment(new MobilePlansFragment(specialPlans), "Offers");
                        adapter.addFragment(new MobilePlansFragment(topUpPlans), "Recharge/TopUp");
                        adapter.addFragment(new MobilePlansFragment(dataPlans), "Data Packs");
                        adapter.addFragment(new MobilePlansFragment(fullTalktimePlans), "Full Talktime");

                    } else if (operator.contains("DTH")) {
                        // DTH entries were all put in fullTalktimePlans above, so this single tab
                        // holds every one of them.
                        adapter.addFragment(new MobilePlansFragment(fullTalktimePlans), "DTH Plans");
                    } else {
                        adapter.addFragment(new MobilePlansFragment(fullTalktimePlans), "Full Talktime");
                        adapter.addFragment(new MobilePlansFragment(topUpPlans), "Recharge/TopUp");
                        adapter.addFragment(new MobilePlansFragment(dataPlans), "Data Packs");
                        adapter.addFragment(new MobilePlansFragment(specialPlans), "Others");

                    }
                    pager.setAdapter(adapter);
                    tabLayout.setupWithViewPager(pager);


                } else {
                    // An empty plan_history gives the caller the same result as a parse failure:
                    // code 23 with action noplans and amount "0".
                    Intent intent = new Intent();
                    intent.putExtra("action", "noplans");
                    intent.putExtra("amount", "0");
                    setResult(23, intent);
                    finish();

                }


            } catch (Exception e) {
                Log.e("error", "error on transaction post execute" + e);
                e.printStackTrace();
                Intent intent = new Intent();
                intent.putExtra("action", "noplans");
                intent.putExtra("amount", "0");
                setResult(23, intent);
                finish();
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[]) values);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request starts. onPostExecute is the only place
            // that dismisses it.
            progressDialog = ProgressDialog
                    .show(MobileplansActivity.this, "",
                            "Processing ...");
        }

        private String fetchMobilePlans() {

            try {
                org.json.JSONObject plandetails = new org.json.JSONObject();
                // Removes every occurrence of "Datacard" from the operator name, so "ABC Datacard"
                // is sent as "ABC " with its trailing space.
                plandetails.put("operator", operator.replace("Datacard", ""));
                plandetails.put("circle", circle);
                plandetails.put("subcategory", circle);

                ApiClient apiClient = ApiClient.getInstance(MobileplansActivity.this);
                // The reply replaces the shared response field. Any exception here is only logged
                // and leaves response unchanged.
                response = apiClient.requestJson("Data/GetMobileplans2", plandetails.toString());

            } catch (Exception ex) {
                Log.e("IOexcep", ex.toString());

            }
            // The same marker is returned on success and failure, so the outcome has to be judged
            // by response, not by this value.
            return "fetchmobile_plans_executed";
        }
    }


    @Override
    public void onBackPressed() {
        // Back reports action cancelled with result code 23, the same code used for noplans, so
        // the caller tells the two apart by the action extra.
        Intent intent = new Intent();
        intent.putExtra("action", "cancelled");
        intent.putExtra("amount", "0");
        setResult(23, intent);
        finish();
    }

    /**
     * Holds fragments and titles in two parallel lists. addFragment appends to both, so a tab
     * index maps to the matching page and title.
     */
    public final class PlansPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        PlansPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // position comes from the pager and stays below getCount, which is the number of
            // fragments added.
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public final CharSequence getPageTitle(int position) {

            return titles.get(position);
        }


    }
}
