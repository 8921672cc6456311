/*
 * Looks up a remitter by a ten-digit number, registers and OTP-verifies one when needed, and then
 * lists that remitter's beneficiaries with search, validate, pay and remove actions. Each user
 * action starts a RemitterTask with an action name; its background step builds a JSON request,
 * calls the server and leaves the outcome in the shared fields response, flagValue and
 * executedAction, and onPostExecute switches on the returned "_executed" name to update the
 * screen. Several results start a follow-up task, so a registration runs register, then the OTP
 * dialog, then register_validate, then details. remitterId is only filled by a details result for
 * a verified remitter, and the add, pay, validate and remove actions send that value.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One onClick handles both the register/check button and the floating add button, telling them
 * apart by view id.
 */
public final class MoneyTransferFragment extends Fragment implements View.OnClickListener {
    private TypedArray circleImages;
    private RecyclerView recyclerView;
    /**
     * Null until the first details result for a verified remitter creates it, which is why the
     * details handler checks for null before notifying.
     */
    private BeneficiaryAdapter adapter;

    /**
     * The list the adapter displays; it is final and only changed in place (clear, add, addAll),
     * so the adapter's reference to this same object stays valid through searches and reloads.
     */
    private final ArrayList<HashMap<String, String>> beneficiaries = new ArrayList<>();
    /**
     * Master copy of the rows parsed by the last details result for a verified remitter; it is
     * replaced in the background step and is the source the search restores from.
     */
    private ArrayList<HashMap<String, String>> allBeneficiaries;
    /**
     * Snapshot of the master list that the search loop walks while the shown list is being cleared
     * and refilled.
     */
    private ArrayList<HashMap<String, String>> filteredBeneficiaries;

    /**
     * Shows the server's status_msg or the no-records state when a request fails.
     */
    private TextView emptyView;
    private String[] disputeNames;
    private int[] disputeIds;
    /**
     * Hidden until a verified remitter's details load, because adding a beneficiary needs
     * remitterId.
     */
    private FloatingActionButton addButton;
    /**
     * Holds the number field and the submit button; it stays visible until a verified remitter
     * loads, when detailsLayout takes its place.
     */
    private LinearLayout registerLayout;
    private LinearLayout detailsLayout;
    /**
     * The name and pincode fields stay hidden until the server answers a lookup with status code
     * RNF.
     */
    private TextInputLayout nameLayout;
    private TextInputLayout remitterNoLayout;
    private TextInputLayout pincodeLayout;
    /**
     * Its label sets the mode: onClick runs a details lookup while it reads CHECK and a
     * registration otherwise; the RNF branch switches it to REGISTER.
     */
    private Button submitButton;
    /**
     * Supplies the "loginid" value sent with every request, or an empty string when none is
     * stored.
     */
    private SharedPreferences prefs;
    private final DecimalFormat amountFormat = new DecimalFormat("#,##,###.##");

    // Network/state
    private String executedAction = "";
    /**
     * Written by the background step and read by onPostExecute: 1 leads to the success path, 0 to
     * the failure path, and any exception in the background step also sets 0.
     */
    private int flagValue;
    /**
     * Last server reply; each task overwrites it in the background and its own onPostExecute reads
     * it back on the main thread.
     */
    private JSONObject response;
    /**
     * Exception text from a failed background step, written to the log by the flag-0 branches.
     */
    private String errorMessage = "";

    // Data
    private String remitterNoText = "";
    private String pincodeText = "";
    private String nameText = "";

    private String ifscText = "";
    private String accountText = "";
    private String bankText = "";
    private String statusText = "";
    private String idText = "";

    /**
     * Server id of the verified remitter, set only in the details handler; it is sent with the
     * add, validate and pay intents and with both remove requests.
     */
    private String remitterId = "";
    /**
     * Set from the row chosen for Remove, then reused by the remove_validate request once the OTP
     * arrives.
     */
    private String beneficiaryId = "";

    /**
     * Text of the OTP dialog field, taken only once its raw length is exactly 6.
     */
    String otpCode = "";
    /**
     * Id of a remitter the server reports as unverified, kept so the OTP sent later is matched to
     * it by register_validate.
     */
    private String pendingRemitterId = "";
    /**
     * Field of whichever OTP dialog was built last; each new dialog replaces it.
     */
    EditText otpInput = null;
    /**
     * The OTP dialog currently shown; the Later button, the validate results and the remove result
     * close it.
     */
    AlertDialog alertDialog;

    /**
     * Inflates the screen in its starting state, where only the remitter number field and the
     * submit button are shown and nothing is requested until the user clicks. Any exception while
     * finding views is logged and the partly set-up view is still returned.
     */
    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables", "Recycle"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_money_transfer, container, false);

        // Needed so onCreateOptionsMenu is called and the search box is added to the toolbar.
        setHasOptionsMenu(true);

        // The host activity is cast to AppCompatActivity, so this fragment must be placed in one
        // for the toolbar setup to work.
        Toolbar toolbar = view.findViewById(R.id.history_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Money Transfer");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            NetworkChecker networkChecker = new NetworkChecker(getActivity());

            // Details panel starts hidden; the details handler reveals it for a verified remitter.
            detailsLayout = view.findViewById(R.id.remitter_details_linearlayout);
            detailsLayout.setVisibility(View.GONE);

            registerLayout = view.findViewById(R.id.remitter_register_linearlayout);
            registerLayout.setVisibility(View.VISIBLE);

            remitterNoLayout = view.findViewById(R.id.remitter_no_layout);

            nameLayout = view.findViewById(R.id.remitter_name_layout);
            nameLayout.setVisibility(View.GONE);

            pincodeLayout = view.findViewById(R.id.remitter_pincode_layout);
            pincodeLayout.setVisibility(View.GONE);

            submitButton = view.findViewById(R.id.remitter_register_button);
            submitButton.setOnClickListener(this);

            emptyView = view.findViewById(R.id.emptyhistory_textview);
            emptyView.setVisibility(View.GONE);

            recyclerView = view.findViewById(R.id.history_recyclerview);
            // A vertical list of beneficiary cards; its adapter is only set after the first
            // successful details load.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            disputeNames = getResources().getStringArray(R.array.dispute_names);
            circleImages = getResources().obtainTypedArray(R.array.circle_images);
            disputeIds = getResources().getIntArray(R.array.dispute_ids);

            addButton = view.findViewById(R.id.add_button);
            addButton.setOnClickListener(this);
            // Starts hidden because no remitterId exists yet to send with an add request.
            addButton.hide();

        } catch (Exception e) {
            Log.e("fatal", "fatal error in history fragment\n" + e.toString());
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Adds a search box whose text filters the shown beneficiaries as the user types, without any
     * server call.
     */
    @SuppressLint({"DefaultLocale", "NonConstantResourceId"})
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.moneytransfer_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("Search Beneficiary Details");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Matching is case-insensitive: the query and each field are lowercased, so "AB12"
                // and "ab12" find the same rows.
                final String text = newText.toLowerCase();
                try {
                    // Before any verified details load, allBeneficiaries is null, so this copy
                    // throws and the catch leaves the shown list as it was.
                    filteredBeneficiaries = new ArrayList<>(allBeneficiaries);
                    beneficiaries.clear();
                    // An empty query restores every row from the master copy.
                    if (text.length() == 0) {
                        beneficiaries.addAll(allBeneficiaries);
                    } else {
                        for (HashMap<String, String> r : filteredBeneficiaries) {
                            // A row matches when its account, bank or name contains the query; for
                            // example "4521" matches account "0045217788". The ifsc and id values
                            // are not searched.
                            if (r.get("account").toLowerCase().contains(text.toLowerCase())
                                    || r.get("bank").toLowerCase().contains(text.toLowerCase())
                                    || r.get("name").toLowerCase().contains(text.toLowerCase())) {
                                beneficiaries.add(r);
                            }
                        }
                    }
                    // The adapter holds the same beneficiaries object, so notifying is enough to
                    // redraw the filtered rows.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e("crash", "filter text");
                    e.printStackTrace();
                }
                // True tells the SearchView the change has been handled here.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // False leaves submit to the SearchView's default handling, since filtering
                // already happened on each keystroke.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Validates the form and starts the matching request, or opens the add-beneficiary screen,
     * after first checking for a network connection.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        NetworkChecker networkChecker = new NetworkChecker(getActivity());
        switch (v.getId()) {
            case R.id.remitter_register_button: {
                if (networkChecker.isNetworkAvailable()) {
                    boolean isDataValid = true;
                    // The button label decides whether this click is a lookup or a registration.
                    if (submitButton.getText().equals("CHECK")) {
                        // The remitter number must be exactly 10 characters after trimming the
                        // ends, so " 9876543210 " passes and "98765" fails.
                        if (remitterNoLayout.getEditText().getText().toString().trim().length() != 10) {
                            // The error reads as the general invalid-input text followed by the
                            // field's hint.
                            remitterNoLayout.setError(getString(R.string.invalid_general) + remitterNoLayout.getHint());
                            isDataValid = false;
                        }
                        if (isDataValid) {
                            // Closes the keyboard before the progress dialog appears.
                            hideKeyboard();
                            // The lookup result then decides between showing the list, asking for
                            // an OTP, or revealing the registration fields.
                            new RemitterTask().execute(new String[]{"remitter_details"});
                        }
                    } else {
                        // The name must be 4 to 19 characters after trimming; 3 or 20 characters
                        // fail.
                        if (nameLayout.getEditText().getText().toString().trim().length() < 4
                                || nameLayout.getEditText().getText().toString().trim().length() > 19) {
                            nameLayout.setError(getString(R.string.invalid_general) + nameLayout.getHint());
                            isDataValid = false;
                        }

                        // The pincode must be exactly 6 characters after trimming.
                        if (pincodeLayout.getEditText().getText().toString().trim().length() != 6) {
                            pincodeLayout.setError(getString(R.string.invalid_general) + pincodeLayout.getHint());
                            isDataValid = false;
                        }
                        // Both checks run before this test, so the name and pincode can show their
                        // errors at the same time.
                        if (isDataValid) {
                            hideKeyboard();
                            new RemitterTask().execute(new String[]{"remitter_register"});
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.add_button: {
                if (networkChecker.isNetworkAvailable()) {
                    // The other screen gets the mode "add" plus the remitter id and number it
                    // needs to create a beneficiary.
                    Intent intent = new Intent(getActivity(), MoneyTransferActivity.class);
                    intent.putExtra("selected_option", "add");
                    intent.putExtra("remitter_id", remitterId);
                    intent.putExtra("remitter_no", remitterNoLayout.getEditText().getText().toString().trim());
                    // Request code 50 is the one onActivityResult watches to reload the list.
                    startActivityForResult(intent, 50);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * When the beneficiary screen returns with "action" set to "success" (any case) under request
     * code 50, the remitter details are fetched again so the list shows the change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // If the screen finished without a result intent, data is null, this line throws, and
            // the catch only logs, so no reload happens.
            String message = data.getStringExtra("action");
            if (requestCode == 50) {
                if (message.equalsIgnoreCase("success")) {
                    new RemitterTask().execute(new String[]{"remitter_details"});
                }
                Log.d("back to frag", "frag" + String.valueOf(requestCode) + String.valueOf(resultCode));
            }
        } catch (Exception e) {
            Log.e("crash", "crash on onresultactivity\n" + e.toString());
        }
    }

    /**
     * Closes the soft keyboard only when an EditText holds focus; nameLayout's window token works
     * even while that field is hidden, since it sits in the same window as the focused field.
     */
    private void hideKeyboard() {
        if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameLayout.getWindowToken(), 0);
        }
    }

    /**
     * Shows one card per beneficiary map, holding the fragment's list by reference so in-place
     * changes plus notifyDataSetChanged redraw it.
     */
    public final class BeneficiaryAdapter extends RecyclerView.Adapter<BeneficiaryAdapter.BeneficiaryViewHolder> {
        /**
         * The same object as the fragment's beneficiaries field, as passed in by the details
         * handler.
         */
        final ArrayList<HashMap<String, String>> beneficiaries;

        BeneficiaryAdapter(ArrayList<HashMap<String, String>> beneficiaries) {
            this.beneficiaries = beneficiaries;
        }

        @Override
        public int getItemCount() {
            return beneficiaries.size();
        }

        @NonNull
        @Override
        public BeneficiaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_beneficiaries,
                    parent, false);
            return new BeneficiaryViewHolder(view);
        }

        /**
         * Fills a card from the map at this index and shows the status label only when the row's
         * status is "0"; a missing key throws, and the catch logs it and leaves the card half
         * filled.
         */
        @Override
        public void onBindViewHolder(@NonNull BeneficiaryViewHolder holder, final int position) {
            try {
                // Asks for the card to be redrawn on the next animation frame.
                androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
                // Records which index this card shows, so the menu actions read the right map; a
                // new filter rebinds the cards and updates it.
                holder.position = position;

                holder.accountView.setText(beneficiaries.get(position).get("account"));
                holder.bankView.setText(beneficiaries.get(position).get("bank"));
                holder.nameView.setText(beneficiaries.get(position).get("name"));

                // The same status "0" test in onCreateContextMenu chooses Validate instead of Make
                // Payment.
                if(beneficiaries.get(position).get("status").equalsIgnoreCase("0")){
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    holder.statusView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A tap on the card opens a context menu whose items depend on the row's status; choosing
         * one starts the matching screen or request.
         */
        public final class BeneficiaryViewHolder extends RecyclerView.ViewHolder implements MenuItem.OnMenuItemClickListener,
                View.OnClickListener, View.OnCreateContextMenuListener {
            final TextView accountView;
            final TextView bankView;
            final TextView nameView;
            final TextView statusView;

            int position;

            BeneficiaryViewHolder(View itemView) {
                super(itemView);
                // A plain tap is routed to the context menu through onClick below.
                itemView.setOnClickListener(this);
                itemView.setOnCreateContextMenuListener(this);

                accountView = itemView.findViewById(R.id.b_acc_textview);
                nameView = itemView.findViewById(R.id.b_name_textview);

                bankView = itemView.findViewById(R.id.b_bankname_textview);
                statusView = itemView.findViewById(R.id.b_status_textview);
            }

            /**
             * Turns off long-click on the card, then opens its context menu through the activity,
             * which calls onCreateContextMenu below.
             */
            @Override
            public void onClick(View v) {
                v.setLongClickable(false);
                getActivity().openContextMenu(v);
            }

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Item ids 0, 1 and 2 are the ids given in onCreateContextMenu.
                switch (menuItem.getItemId()) {
                    // Validate sends the beneficiary's account, bank, name and ifsc along with the
                    // remitter's id and number, but no beneficiary id.
                    case 0: {
                        if (new NetworkChecker(getActivity()).isNetworkAvailable()) {
                            Intent intent = new Intent(getActivity(), MoneyTransferActivity.class);
                            intent.putExtra("selected_option", "validate");
                            intent.putExtra("account", beneficiaries.get(position).get("account"));
                            intent.putExtra("bank", beneficiaries.get(position).get("bank"));
                            intent.putExtra("name", beneficiaries.get(position).get("name"));
                            intent.putExtra("ifsc", beneficiaries.get(position).get("ifsc"));
                            intent.putExtra("remitter_id", remitterId);
                            intent.putExtra("remitter_no", remitterNoLayout.getEditText().getText().toString().trim());
                            startActivityForResult(intent, 50);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                    // Make Payment sends the same fields as Validate plus the beneficiary's id.
                    case 1: {
                        if (new NetworkChecker(getActivity()).isNetworkAvailable()) {
                            Intent intent = new Intent(getActivity(), MoneyTransferActivity.class);
                            intent.putExtra("selected_option", "pay");
                            intent.putExtra("account", beneficiaries.get(position).get("account"));
                            intent.putExtra("bank", beneficiaries.get(position).get("bank"));
                            intent.putExtra("name", beneficiaries.get(position).get("name"));
                            intent.putExtra("ifsc", beneficiaries.get(position).get("ifsc"));
                            intent.putExtra("remitter_id", remitterId);
                            intent.putExtra("remitter_no", remitterNoLayout.getEditText().getText().toString().trim());
                            intent.putExtra("beneficiary_id", beneficiaries.get(position).get("id"));
                            startActivityForResult(intent, 50);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                    // Remove needs no new screen: the stored id is read by the remove request,
                    // whose reply opens an OTP dialog. No network check runs before this request.
                    case 2: {
                        beneficiaryId = beneficiaries.get(position).get("id");
                        new RemitterTask().execute(new String[]{"remove_beneficiary"});
                    }
                }
                // True marks the menu click as handled.
                return true;
            }

            /**
             * Builds a two-item menu: Validate for a row with status "0" or Make Payment
             * otherwise, and Remove in every case.
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (beneficiaries.get(position).get("status").equalsIgnoreCase("0")) {
                    menu.add(0, 0, 0, "Validate").setOnMenuItemClickListener(this);
                } else {
                    menu.add(0, 1, 1, "Make Payment").setOnMenuItemClickListener(this);
                }
                menu.add(0, 2, 2, "Remove").setOnMenuItemClickListener(this);
            }
        }
    }

    /**
     * Runs one server action per instance: execute receives a single-element string array naming
     * the action, the background step returns "<action>_executed", and onPostExecute matches that
     * name. Results travel through the fragment's fields rather than the task's return value.
     */
    final class RemitterTask extends AsyncTask {
        /**
         * Built in the constructor from getActivity(), so a task must be created while the
         * fragment is attached.
         */
        final ProgressDialog progressDialog;

        RemitterTask() {
            progressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot act again until the result is shown.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.async_please_wait));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... objects) {
            // Each execute call here passes a String[], which Java hands over as the varargs array
            // itself, so this cast recovers the action names.
            return callRemitterApi((String[]) objects);

        }

        /**
         * Builds and sends the JSON request for the action named in inputs[0] and records the
         * outcome in the shared fields. Its return value is the name that onPostExecute switches
         * on.
         */
        private String callRemitterApi(String... inputs) {
            // The version name is later parsed as a double, so "2.5" is sent as 2.5, while a name
            // such as "1.2.3" or a null packageInfo throws inside the case and ends as flag 0.
            PackageInfo packageInfo;
            try {
                PackageManager packageManager = getActivity().getPackageManager();
                packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            } catch (Exception ex) {
                packageInfo = null;
                ex.printStackTrace();
            }
            switch (inputs[0]) {
                // Registration sends the remitter number with the name and pincode from the
                // now-visible fields, using op_type "register".
                case "remitter_register":
                    try {
                        beneficiaries.clear();
                        // Generate JSON
                        JSONObject request = new JSONObject();
                        request.put("loginid", prefs.getString("loginid", ""));
                        request.put("platform", "ANDROID");
                        request.put("app_version", Double.parseDouble(packageInfo.versionName));
                        request.put("op_type", "register");
                        request.put("remitter_no", remitterNoLayout.getEditText().getText().toString().trim());
                        request.put("name", nameLayout.getEditText().getText().toString().trim());
                        request.put("pincode", pincodeLayout.getEditText().getText().toString().trim());

                        // Perform Request
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        // Every remitter operation uses the same endpoint and is told apart by
                        // op_type.
                        response = apiClient.requestJson("Data/GetRemitterOperation", request.toString());

                        // A reply without "flag" counts as failure, because the default is 0.
                        flagValue = response.optInt("flag", 0);
                        // The action name is set in both the try and the catch, so onPostExecute
                        // always reaches this action's case.
                        executedAction = "remitter_register_executed";

                    } catch (Exception ex) {
                        // On any exception the flag is forced to 0 so onPostExecute takes its
                        // failure branch.
                        flagValue = 0;
                        errorMessage = ex.toString();
                        executedAction = "remitter_register_executed";
                        ex.printStackTrace();
                    }
                    break;
                // Sends the OTP typed in the dialog together with the pending remitter id from the
                // register or details reply.
                case "remitter_register_validate":
                    try {
                        beneficiaries.clear();
                        // Generate JSON
                        JSONObject request = new JSONObject();
                        request.put("loginid", prefs.getString("loginid", ""));
                        request.put("platform", "ANDROID");
                        request.put("app_version", Double.parseDouble(packageInfo.versionName));
                        request.put("op_type", "register_validate");
                        request.put("remitter_no", remitterNoLayout.getEditText().getText().toString().trim());
                        request.put("remitter_id", pendingRemitterId);
                        request.put("otp", otpCode);

                        // Perform Request
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/GetRemitterOperation", request.toString());

                        flagValue = response.optInt("flag", 0);
                        executedAction = "remitter_register_validate_executed";

                    } catch (Exception ex) {
                        flagValue = 0;
                        errorMessage = ex.toString();
                        executedAction = "remitter_register_validate_executed";
                        ex.printStackTrace();
                    }
                    break;
                // Fetches the remitter and, for a verified one, parses the beneficiary list here
                // in the background so onPostExecute only has to copy it.
                case "remitter_details":
                    try {
                        // Rows are gathered in a local list first, so the master list is replaced
                        // only after every row parses; a bad row leaves the previous list in
                        // place.
                        ArrayList<HashMap<String, String>> loaded = new ArrayList<>();
                        // Generate JSON
                        JSONObject request = new JSONObject();
                        request.put("loginid", prefs.getString("loginid", ""));
                        request.put("remitter_no", remitterNoLayout.getEditText().getText().toString().trim());
                        request.put("platform", "ANDROID");
                        request.put("app_version", Double.parseDouble(packageInfo.versionName));
                        request.put("op_type", "details");

                        // Perform Request
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/GetRemitterOperation", request.toString());

                        flagValue = response.optInt("flag", 0);

                        // Only flag 1, status code TXN and is_verified 1 refill the list; in every
                        // other case allBeneficiaries keeps its earlier value.
                        if (flagValue == 1) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.getString("statuscode").equalsIgnoreCase("TXN")) {
                                if (data.optJSONObject("data").optJSONObject("remitter").optInt("is_verified", 0) == 1) {
                                    // optString returns the nested data object's JSON text, and
                                    // parsing it again gives the same object that holds the
                                    // "beneficiary" array.
                                    JSONArray beneficiaryList = new JSONObject(data.optString("data", ""))
                                            .optJSONArray("beneficiary");
                                    // Each beneficiary becomes a map with six keys: account, name,
                                    // bank, ifsc, id and status.
                                    for (int x = 0; x < beneficiaryList.length(); x++) {
                                        HashMap<String, String> map = new HashMap<>();
                                        JSONObject beneficiary = beneficiaryList.getJSONObject(x);
                                        map.put("account", beneficiary.getString("account"));
                                        map.put("name", beneficiary.getString("name"));
                                        map.put("bank", beneficiary.getString("bank"));
                                        map.put("ifsc", beneficiary.getString("ifsc"));
                                        map.put("id", beneficiary.getString("id"));
                                        // Status is read as an int and stored as text, so 0
                                        // becomes "0", the value the adapter and the context menu
                                        // test for.
                                        map.put("status", String.valueOf(beneficiary.getInt("status")));
                                        loaded.add(map);
                                    }
                                    // Two separate copies: one is the master for searches and the
                                    // other is the snapshot the filter walks.
                                    allBeneficiaries = new ArrayList<>(loaded);
                                    filteredBeneficiaries = new ArrayList<>(loaded);
                                }
                            }
                        }
                        executedAction = "remitter_details_executed";

                    } catch (Exception ex) {
                        flagValue = 0;
                        errorMessage = ex.toString();
                        executedAction = "remitter_details_executed";

                        ex.printStackTrace();
                    }
                    break;
                // Asks the beneficiary endpoint to start a removal, which leads to an OTP; getInt
                // throws when "flag" is missing, and the catch then sets 0.
                case "remove_beneficiary":
                    try {
                        // Generate JSON
                        JSONObject request = new JSONObject();
                        request.put("loginid", prefs.getString("loginid", ""));
                        request.put("platform", "ANDROID");
                        request.put("app_version", Double.parseDouble(packageInfo.versionName));
                        request.put("op_type", "remove");
                        request.put("beneficiary_id", beneficiaryId);
                        request.put("remitter_id", remitterId);

                        // Perform Request
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/GetBeneficiary", request.toString());
                        flagValue = response.getInt("flag");
                        executedAction = "remove_beneficiary_executed";
                    } catch (Exception ex) {
                        flagValue = 0;
                        executedAction = "remove_beneficiary_executed";
                        ex.printStackTrace();
                    }
                    break;

                // Confirms the removal with the OTP entered in the remove dialog and the same
                // beneficiary and remitter ids.
                case "remove_beneficiary_validate":
                    try {
                        // Generate JSON
                        JSONObject request = new JSONObject();
                        request.put("loginid", prefs.getString("loginid", ""));
                        request.put("platform", "ANDROID");
                        request.put("app_version", Double.parseDouble(packageInfo.versionName));
                        request.put("op_type", "remove_validate");
                        request.put("beneficiary_id", beneficiaryId);
                        request.put("remitter_id", remitterId);
                        request.put("otp", otpCode);

                        // Perform Request
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/GetBeneficiary", request.toString());
                        flagValue = response.getInt("flag");
                        executedAction = "remove_beneficiary_validate_executed";
                    } catch (Exception ex) {
                        flagValue = 0;
                        executedAction = "remove_beneficiary_validate_executed";
                        ex.printStackTrace();
                    }
                    break;
            }
            // This name becomes the argument of onPostExecute.
            return executedAction;
        }

        @Override
        @SuppressLint({"UseCompatLoadingForDrawables", "SetTextI18n"})
        protected void onPostExecute(Object s) {
            try {
                super.onPostExecute((String) s);
                progressDialog.dismiss();

                switch ((String) s) {
                    // After registering, an unverified remitter gets an OTP dialog, a verified one
                    // gets a details reload, and any other status code is shown as a message.
                    case "remitter_register_executed": {
                        if (flagValue == 1) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                if (data.optString("statuscode", "").equalsIgnoreCase("TXN")) {
                                    JSONObject remitter = data.optJSONObject("data").optJSONObject("remitter");
                                    if (remitter.optInt("is_verified", 0) == 0) {
                                        // Kept so the register_validate request can name this
                                        // remitter.
                                        pendingRemitterId = remitter.optString("id", "");
                                        View layout = View.inflate(getActivity(),
                                                R.layout.addbeneficiary_otp_layout, null);
                                        FragmentActivity activity = getActivity();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                        builder.setView(layout);
                                        otpInput = layout.findViewById(R.id.otp_edittext);
                                        Button okButton = layout.findViewById(R.id.otp_ok_button);
                                        Button laterButton = layout.findViewById(R.id.otp_later_button);
                                        // Not cancelable, so only the Later button or a later
                                        // validate result closes it.
                                        alertDialog = builder.create();
                                        alertDialog.setCancelable(false);
                                        alertDialog.show();

                                        okButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The raw text must have exactly 6 characters; the
                                                // dialog stays open while the validate request runs.
                                                if (otpInput.length() == 6) {
                                                    otpCode = otpInput.getText().toString().trim();
                                                    new RemitterTask().execute(new String[]{"remitter_register_validate"});
                                                } else {
                                                    otpInput.setError(getString(R.string.cb_incorrect_otp_e));
                                                }
                                            }
                                        });
                                        laterButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Later only closes the dialog; the remitter stays
                                                // unverified, and the next lookup offers the OTP
                                                // dialog again.
                                                alertDialog.dismiss();
                                            }
                                        });
                                    } else {
                                        // Already verified, so go straight to loading the
                                        // beneficiary list.
                                        new RemitterTask().execute(new String[]{"remitter_details"});
                                    }
                                } else {
                                    // The empty view shows the top-level status_msg, while the
                                    // toast shows the nested "status" text.
                                    emptyView.setVisibility(View.VISIBLE);
                                    emptyView.setText(response.optString("status_msg", ""));
                                    Toast.makeText(getActivity(), data.optString("status", ""),
                                            Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception ex) {
                                emptyView.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(), getString(R.string.msg_norecords),
                                        Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                ex.printStackTrace();
                            }
                        } else if (flagValue == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(response.optString("status_msg", ""));
                            Toast.makeText(getActivity(), response.optString("status_msg", ""),
                                    Toast.LENGTH_SHORT).show();
                            Log.e("Unknown error", errorMessage);
                        }
                    }
                    break;
                    // A reply that still reports the remitter as unverified replaces the OTP
                    // dialog with a new one; a verified one closes the dialog and loads the
                    // details.
                    case "remitter_register_validate_executed": {
                        if (flagValue == 1) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                if (data.optString("statuscode", "").equalsIgnoreCase("TXN")) {
                                    if (data.optJSONObject("data").optJSONObject("remitter").optInt("is_verified", 0) == 0) {
                                        pendingRemitterId = data.optJSONObject("data").optJSONObject("remitter").optString("id", "");
                                        View layout = View.inflate(getActivity(),
                                                R.layout.addbeneficiary_otp_layout, null);
                                        FragmentActivity activity = getActivity();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                        builder.setView(layout);
                                        otpInput = layout.findViewById(R.id.otp_edittext);
                                        Button okButton = layout.findViewById(R.id.otp_ok_button);
                                        Button laterButton = layout.findViewById(R.id.otp_later_button);
                                        // The old dialog is closed before the field is pointed at
                                        // the new one, otherwise it would stay on screen with
                                        // nothing left to dismiss it.
                                        alertDialog.dismiss();
                                        alertDialog = builder.create();
                                        alertDialog.setCancelable(false);
                                        alertDialog.show();

                                        okButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (otpInput.length() == 6) {
                                                    otpCode = otpInput.getText().toString().trim();
                                                    new RemitterTask().execute(new String[]{"remitter_register_validate"});
                                                } else {
                                                    otpInput.setError(getString(R.string.cb_incorrect_otp_e));
                                                }
                                            }
                                        });
                                        laterButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                    } else {
                                        // Close the OTP dialog before the details request shows
                                        // its own progress dialog.
                                        alertDialog.dismiss();
                                        new RemitterTask().execute(new String[]{"remitter_details"});
                                    }
                                } else {
                                    emptyView.setVisibility(View.VISIBLE);
                                    emptyView.setText(response.optString("status_msg", ""));
                                    Toast.makeText(getActivity(), data.optString("status", ""),
                                            Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception ex) {
                                emptyView.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(), getString(R.string.msg_norecords),
                                        Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                ex.printStackTrace();
                            }
                        } else if (flagValue == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(response.optString("status_msg", ""));
                            Toast.makeText(getActivity(), response.optString("status_msg", ""),
                                    Toast.LENGTH_SHORT).show();
                            Log.e("Unknown error", errorMessage);
                        }
                    }
                    break;
                    // Clears the shown rows before looking at the result, so stale rows disappear
                    // even when the request failed.
                    case "remitter_details_executed": {
                        beneficiaries.clear();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        if (flagValue == 1) {
                            try {
                                JSONObject data = response.optJSONObject("data");
                                if (data.optString("statuscode", "").equalsIgnoreCase("TXN")) {
                                    JSONObject remitter = data.optJSONObject("data").optJSONObject("remitter");
                                    // An existing but unverified remitter gets the same OTP dialog
                                    // as after registration, feeding register_validate.
                                    if (remitter.optInt("is_verified", 0) == 0) {
                                        pendingRemitterId = remitter.optString("id", "");
                                        View layout = View.inflate(getActivity(),
                                                R.layout.addbeneficiary_otp_layout, null);
                                        FragmentActivity activity = getActivity();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                        builder.setView(layout);
                                        otpInput = layout.findViewById(R.id.otp_edittext);
                                        Button okButton = layout.findViewById(R.id.otp_ok_button);
                                        Button laterButton = layout.findViewById(R.id.otp_later_button);
                                        alertDialog = builder.create();
                                        alertDialog.setCancelable(false);
                                        alertDialog.show();

                                        okButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (otpInput.length() == 6) {
                                                    otpCode = otpInput.getText().toString().trim();
                                                    new RemitterTask().execute(new String[]{"remitter_register_validate"});
                                                } else {
                                                    otpInput.setError(getString(R.string.cb_incorrect_otp_e));
                                                }
                                            }
                                        });
                                        laterButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                    } else {
                                        // A verified remitter replaces the registration form with
                                        // the details panel and makes adding possible.
                                        detailsLayout.setVisibility(View.VISIBLE);
                                        addButton.show();
                                        registerLayout.setVisibility(View.GONE);

                                        // The consumed amount comes from the first entry of
                                        // remitter_limit, while the remaining and per-transaction
                                        // limits come from the remitter object; each is shown as
                                        // the rupee string followed by the raw value, so "1500"
                                        // shows as the symbol and 1500.
                                        JSONObject tempData = response.optJSONObject("data").optJSONObject("data");
                                        JSONObject remitter2 = response.optJSONObject("data").optJSONObject("data")
                                                .optJSONObject("remitter");
                                        JSONObject remitterLimit = tempData.optJSONArray("remitter_limit")
                                                .getJSONObject(0);
                                        // Stored here so later add, pay, validate and remove
                                        // actions can send it.
                                        remitterId = remitter2.optString("id", "");

                                        ((TextView) getView().findViewById(R.id.remitter_no_textview))
                                                .setText(remitterNoLayout.getEditText().getText());
                                        ((TextView) getView().findViewById(R.id.remitter_dlimit_textview)).setText
                                                (getString(R.string.rupee) + remitterLimit.optJSONObject("limit")
                                                        .optString("consumed", ""));
                                        ((TextView) getView().findViewById(R.id.remitter_rlimit_textview))
                                                .setText(getString(R.string.rupee) +
                                                        remitter2.optString("remaininglimit", ""));
                                        ((TextView) getView().findViewById(R.id.remitter_ptxnlimit_textview))
                                                .setText(getString(R.string.rupee) +
                                                        remitter2.optString("perm_txn_limit", ""));

                                        // The shown list is refilled here from the rows parsed in
                                        // the background step, and the adapter wraps it.
                                        beneficiaries.addAll(allBeneficiaries);
                                        // A new adapter is set on every verified load; the search
                                        // listener reads the adapter field, so it always notifies
                                        // the current one.
                                        adapter = new BeneficiaryAdapter(beneficiaries);
                                        recyclerView.setAdapter(adapter);
                                    }
                                } else if (data.optString("statuscode", "")
                                        .equalsIgnoreCase("RNF")) {
                                    // Status code RNF reveals the name and pincode fields and
                                    // relabels the button, so the next click sends a registration.
                                    nameLayout.setVisibility(View.VISIBLE);
                                    nameLayout.requestFocus();

                                    pincodeLayout.setVisibility(View.VISIBLE);
                                    submitButton.setText("REGISTER");
                                    addButton.hide();
                                    registerLayout.setVisibility(View.VISIBLE);
                                }

                            } catch (Exception ex) {
                                emptyView.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(), getString(R.string.msg_norecords),
                                        Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                ex.printStackTrace();
                            }
                        } else if (flagValue == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(response.optString("status_msg", ""));
                            Toast.makeText(getActivity(), response.optString("status_msg", ""),
                                    Toast.LENGTH_SHORT).show();
                            Log.e("Unknown error", errorMessage);
                        }
                    }
                    break;
                    // A TXN reply opens the removal OTP dialog, whose OK button sends
                    // remove_beneficiary_validate; flag 0 shows the server's message.
                    case "remove_beneficiary_executed": {
                        if (flagValue == 1) {
                            try {
                                JSONObject data = response.optJSONObject("data");
                                if (data.optString("statuscode", "").equalsIgnoreCase("TXN")) {
                                    View layout = View.inflate(getActivity(),
                                            R.layout.removebeneficiary_otp_layout, null);
                                    FragmentActivity activity = getActivity();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                    builder.setView(layout);
                                    otpInput = layout.findViewById(R.id.otp_edittext);
                                    Button okButton = layout.findViewById(R.id.otp_ok_button);
                                    alertDialog = builder.create();
                                    // Unlike the registration dialogs, this one keeps the default
                                    // cancelable setting and has no Later button.
                                    alertDialog.show();

                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (otpInput.length() == 6) {
                                                // Clears an earlier wrong-length error before
                                                // sending.
                                                otpInput.setError(null);
                                                otpCode = otpInput.getText().toString().trim();
                                                new RemitterTask().execute(new String[]{"remove_beneficiary_validate"});
                                            } else {
                                                otpInput.setError(getString(R.string.cb_incorrect_otp_e));
                                            }
                                        }
                                    });
                                } else {
                                    otpInput.setError(getString(R.string.cb_incorrect_otp_e));
                                }

                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), getString(R.string.msg_norecords),
                                        Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                ex.printStackTrace();
                            }
                        } else if (flagValue == 0) {
                            Toast.makeText(getActivity(), response.optString("status_msg", ""),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                    // With TXN the list is reloaded without the removed row and the server message
                    // is shown; any other status shows the incorrect-OTP text. Both cases close
                    // the dialog, so a retry starts the removal again.
                    case "remove_beneficiary_validate_executed": {
                        if (flagValue == 1) {
                            try {
                                JSONObject data = response.optJSONObject("data");
                                if (data.optString("statuscode", "").equalsIgnoreCase("TXN")) {
                                    // The reload starts before the toast and the dismiss, but it
                                    // runs asynchronously, so those two still show immediately.
                                    new RemitterTask().execute(new String[]{"remitter_details"});
                                    Toast.makeText(getActivity(), response.getString("status_msg"),
                                            Toast.LENGTH_SHORT).show();
                                    alertDialog.dismiss();
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.cb_incorrect_otp_e),
                                            Toast.LENGTH_SHORT).show();
                                    alertDialog.dismiss();
                                }

                            } catch (Exception ex) {
                                Toast.makeText(getActivity(), getString(R.string.msg_norecords),
                                        Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                ex.printStackTrace();
                            }
                        } else if (flagValue == 0) {
                            Toast.makeText(getActivity(), response.optString("status_msg", ""),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                Log.e("error", "error on history post execute\n" + e.toString());
                e.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * No publishProgress call is made in this task, so this only forwards to the base class.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Nothing runs on cancel; the progress dialog is dismissed only in onPostExecute.
         */
        @Override
        protected void onCancelled() {

        }
    }
}
