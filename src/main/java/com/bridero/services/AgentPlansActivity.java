/*
 * Fetches the agent plans and lists them. onCreate applies the saved theme and accent, binds an
 * ArrayAdapter to the shared plans list and starts PlansTask. The task posts the login id and
 * platform off the main thread, then on the main thread either rebuilds the list from data.plans
 * or shows the empty view. The plans list is changed only in onPostExecute, which runs on the main
 * thread, so the adapter never sees a change from another thread.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the agent plans with their commission. Opened from the profile screen's commission
 * button (request code 321, no extras); it returns no result. The plans come from
 * Agent/GetAgentPlans, sent like the other agent requests through ApiClient.requestJson.
 */
public class AgentPlansActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private final ArrayList<String> plans = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and accent must be set before super.onCreate and setContentView, or the toolbar
        // and views inflate with the default theme.
        setTheme(new ThemeHelper(AgentPlansActivity.this).getThemeStyle());
        getTheme().applyStyle(new ThemeHelper(AgentPlansActivity.this).getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agent_plans_layout);

        Toolbar toolbar = findViewById(R.id.agentplans_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Agent Plans");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        emptyView = findViewById(R.id.emptyplans_textview);
        ListView listView = findViewById(R.id.agentplans_listview);
        // The adapter wraps the plans field itself, so clearing and refilling that list followed
        // by notifyDataSetChanged is enough to redraw the rows.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, plans);
        listView.setAdapter(adapter);

        // One request per onCreate; a recreated activity, for example after rotation, fetches
        // again.
        new PlansTask().execute();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Fetches the plans off the main thread and shows one line per plan: name, description and
     * commission. A flag other than 1 shows status_msg in the empty view.
     */
    final class PlansTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Non-cancellable, so the user waits on this dialog until onPostExecute dismisses it,
         * whether the request succeeded or not.
         */
        final ProgressDialog progressDialog = new ProgressDialog(AgentPlansActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.async_please_wait));
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            try {
                JSONObject params = new JSONObject();
                // The login id is read from the "key_name" preference; with nothing stored, "0" is
                // sent.
                params.put("loginid", prefs.getString("key_name", "0"));
                params.put("platform", "ANDROID");
                params.put("app_version", "0.0");
                return ApiClient.getInstance(AgentPlansActivity.this).requestJson("Agent/GetAgentPlans", params.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // A null result takes the else branch in onPostExecute: the empty view is shown
                // with its layout text, since there is no status_msg to show.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            try {
                // A missing flag counts as 0, so only an explicit flag of 1 is treated as success.
                if (response != null && response.optInt("flag", 0) == 1) {
                    // Cleared only on success, so a failed refresh would leave any earlier rows in
                    // place behind the empty view.
                    plans.clear();
                    JSONArray planArray = response.getJSONObject("data").getJSONArray("plans");
                    for (int i = 0; i < planArray.length(); i++) {
                        JSONObject plan = planArray.getJSONObject(i);
                        // Each plan becomes one three-line row, e.g. {plan_name:"Gold",
                        // description:"Monthly", commission:"2%"} gives
                        // "Gold\nMonthly\nCommission: 2%"; missing fields become "".
                        plans.add(plan.optString("plan_name", "") + "\n" + plan.optString("description", "")
                                + "\nCommission: " + plan.optString("commission", ""));
                    }
                    adapter.notifyDataSetChanged();
                    // A successful answer with an empty plans array still shows the empty view,
                    // with whatever text it already had.
                    emptyView.setVisibility(plans.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    if (response != null) {
                        emptyView.setText(response.optString("status_msg", ""));
                    }
                }
            } catch (Exception e) {
                // A missing data or plans key lands here; the list keeps its current rows and the
                // empty view is shown.
                Log.e("error", "error on agent plans post execute\n" + e.toString());
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
