/*
 * Shows the signed-in user's transaction history as a list of cards and lets the user search,
 * filter, sort, repeat a payment, save a favourite, raise or reopen a complaint, and check
 * payment, refund or complaint status. Every network call goes through HistoryLoadTask. A caller
 * first sets shared fields such as action, progressMessage and txnId, then runs the task with an
 * action string. runRequest fills response, resultFlag and resultKey on a background thread, and
 * onPostExecute switches on the returned key to update the list or show a dialog. Rows are string
 * maps held in three lists: filterSource keeps the full fetch, baseList is the working copy for
 * search and sort, and displayedList is what the adapter renders.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Also handles taps on the date field and the statistics button through its own onClick, which is
 * registered on both views in onCreateView.
 */
public final class HistoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Renders one card per row map. The rows come from the list given to the constructor, which in
     * this fragment is always displayedList.
     */
    public final class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * A tap opens a context menu whose items depend on the row's category, status and gateway
         * status. Choosing an item copies that row's fields into fragment fields and then either
         * opens another screen, shows a dialog, or starts a HistoryLoadTask.
         */
        public final class HistoryViewHolder extends RecyclerView.ViewHolder implements
                MenuItem.OnMenuItemClickListener, View.OnClickListener,
                View.OnCreateContextMenuListener {

            final TextView amountLabel, txnIdLabel, txnTimeLabel, statusLabel;
            final TextView operatorLabel, paidViaLabel, billNoLabel, commissionLabel;
            final ImageView operatorImage, bbpsImage;
            final LinearLayout commentLayout;
            final CardView card;
            /**
             * Row index written in onBindViewHolder and used by the menu handlers to find the row
             * in items. Filtering, search and sorting all call notifyDataSetChanged, so visible
             * holders are rebound and this index is refreshed against the new list contents.
             */
            int position;


            /**
             * The holder registers itself as both click and context-menu listener on the whole
             * card, so the card's own onClick can open the menu built by onCreateContextMenu.
             */
            HistoryViewHolder(View view2) {
                super(view2);
                view2.setOnClickListener(this);
                view2.setOnCreateContextMenuListener(this);
                this.commentLayout = view2.findViewById(R.id.comn_layout);
                this.card = view2.findViewById(R.id.cardview_historycard);
                this.txnIdLabel = view2.findViewById(R.id.txn_id_label);
                this.txnTimeLabel = view2.findViewById(R.id.txntime_label);
                this.operatorLabel = view2.findViewById(R.id.operatorname_label);
                this.paidViaLabel = view2.findViewById(R.id.paidvia_label);
                this.billNoLabel = view2.findViewById(R.id.billno_label);
                this.amountLabel = view2.findViewById(R.id.history_amount_label);
                this.commissionLabel = view2.findViewById(R.id.comn_amount_label);
                this.statusLabel = view2.findViewById(R.id.txn_status_label);
                this.operatorImage = view2.findViewById(R.id.operator_imageview);
                this.bbpsImage = view2.findViewById(R.id.bbps_imageview);
            }


            @Override
            public void onClick(View v) {
                // Long-click is turned off before the menu is opened, so the menu comes from a
                // plain tap. openContextMenu then calls onCreateContextMenu with this view.
                v.setLongClickable(false);
                getActivity().openContextMenu(v);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                try {
                    // "Pay again" (item id 0) is offered for every category except Bus, Flight,
                    // Money Transfer and Gift Cards.
                    if (!items.get(position).get("txn_category").equals("Bus")
                            && !items.get(position).get("txn_category").equals("Flight")
                            && !items.get(position).get("txn_category").equals("Money Transfer")
                            && !items.get(position).get("txn_category").equals("Gift Cards")) {
                        menu.add(0, 0, 0, R.string.pay_again).setOnMenuItemClickListener(this);
                    }
                    // Status decides the rest. FAILURE (any case) gets "claim dispute" (id 5),
                    // plus refund status (id 3) only when gateway_status is "Refunded". "Dispute"
                    // (any case) gets complaint status (id 4). Any other status, for example
                    // SUCCESS or PENDING, gets "claim dispute" and payment status (id 6).
                    if (items.get(position).get("txn_status").equalsIgnoreCase("FAILURE")) {
                        menu.add(0, 5, 5, R.string.claim_dispute).setOnMenuItemClickListener(this);
                        if (items.get(position).get("gateway_status").equalsIgnoreCase("Refunded")) {
                            menu.add(0, 3, 3, R.string.check_refund_stats).setOnMenuItemClickListener(this);
                        }
                    } else if (items.get(position).get("txn_status").equalsIgnoreCase("Dispute")) {
                        menu.add(0, 4, 4, "Check Complaint Status").setOnMenuItemClickListener(this);
                    } else {
                        menu.add(0, 5, 5, R.string.claim_dispute).setOnMenuItemClickListener(this);
                        menu.add(0, 6, 6, "Check Payment Status").setOnMenuItemClickListener(this);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            /**
             * Returns true for refund status (id 3) or when an exception is caught. Every other
             * item returns false after its work is done, which lets the framework pass the same
             * item on to other context-item handlers.
             */
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    // These fields are copied first because HistoryLoadTask reads txnId, txnRefNo,
                    // isBbps and txnCategory from the fragment, not from its parameters. They must
                    // be set before any task below is started.
                    txnId = items.get(position).get("txn_id");
                    txnRefNo = items.get(position).get("txn_ref_no_gateway");
                    isBbps = Boolean.parseBoolean(items.get(position).get("is_bbps"));
                    txnCategory = items.get(position).get("txn_category");
                    disputeFlag = items.get(position).get("dispute_flag");

                    if (item.getItemId() == 0) {
                        // Builds the shortcut arguments for the bill payment screen from the row:
                        // category, account number, reference, sub-category, operator, payment
                        // mode, and a circle looked up from the account number.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("is_shortcut", true);
                        bundle.putString("bundle_type", items.get(position).get("txn_category"));
                        bundle.putString("selected_number", items.get(position).get("txn_account_details"));
                        bundle.putString("selected_reference", items.get(position).get("additional_reference"));
                        bundle.putString("selected_category", items.get(position).get("sub_category"));
                        bundle.putString("selected_circle", lookupCircle(items.get(position).get("txn_account_details")));
                        bundle.putString("selected_operator", items.get(position).get("operator"));
                        // Mobile, Datacard and DTH pre-fill the customer amount; every other
                        // category uses the estimated member amount. Commas are stripped because
                        // runRequest stored amounts already formatted, so "1,250.5" is passed on
                        // as "1250.5".
                        if (items.get(position).get("txn_category").equals("Mobile")
                                || items.get(position).get("txn_category").equals("Datacard")
                                || items.get(position).get("txn_category").equals("DTH")) {
                            bundle.putString("selected_amount", items.get(position).get("cust_txn_amount").replace(",", ""));
                        } else {
                            bundle.putString("selected_amount", items.get(position).get("mem_est_txn_amount").replace(",", ""));
                        }
                        bundle.putString("selected_paymentmode", items.get(position).get("payment_through"));

                        Log.e("history from bundle   ", bundle.toString());

                        // The new fragment is added on top of the container and the current one is
                        // hidden rather than replaced. Together with addToBackStack, pressing back
                        // shows this fragment again with its list and filters unchanged.
                        Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        Fragment newFragment = new BillPayFragment();
                        newFragment.setArguments(bundle);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.add(R.id.fragment_container, newFragment, "paybills");
                        fragmentTransaction.hide(frag);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else if (item.getItemId() == 2) {
                        showTxnNameDialog();
                    } else if (item.getItemId() == 1) {
                        // Sends txnId together with favouriteName as it currently stands. That
                        // value is whatever the last save-favourite dialog stored, or "" if none
                        // was used.
                        action = "remove_favourites";
                        new HistoryLoadTask().execute(action);
                    } else if (item.getItemId() == 4) {
                        action = "get_disputestatus";
                        new HistoryLoadTask().execute(action);
                    } else if (item.getItemId() == 5) {
                        // dispute_flag picks the flow. "None" opens a new complaint form, and "0"
                        // asks for confirmation and then opens a reopen form. The listed codes
                        // only show an "in progress" toast, and any other value does nothing.
                        switch (disputeFlag) {
                            case "None":
                                try {
                                    inflater = LayoutInflater.from(getActivity());
                                    // One radio button is built per entry of disputeNames, with
                                    // the id taken from disputeIds at the same index. Both arrays
                                    // are loaded in onCreateView, so that must run first. If
                                    // disputeIds is shorter than disputeNames, the index error
                                    // lands in the catch below and the user sees the "status
                                    // unavailable" toast.
                                    final View vw = inflater.inflate(R.layout.dispute_layout, null);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Raise Complaint");
                                    reasonEditText = vw.findViewById(R.id.dreason_textview);
                                    // The reason field stays hidden until a complaint type is
                                    // picked.
                                    reasonEditText.setVisibility(View.GONE);
                                    RadioGroup rg = vw.findViewById(R.id.dispute_radiogroup);
                                    RadioButton[] rbs = new RadioButton[disputeNames.length];
                                    for (int i = 0; i < disputeNames.length; i++) {
                                        Log.i(String.valueOf(i), disputeNames[i]);
                                        rbs[i] = new RadioButton(getActivity());
                                        rbs[i].setText(disputeNames[i]);
                                        rbs[i].setId(disputeIds[i]);
                                        rg.addView(rbs[i]);
                                    }

                                    // Stores the checked radio id in disputeType, which
                                    // send_dispute sends as dispute_type. A checked id of 0
                                    // disables submit. Id 117 reveals the reason field but leaves
                                    // the button alone, so the text watcher then decides. Any
                                    // other id reveals the field and enables submit at once.
                                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                                            Log.i("check is ", String.valueOf(rg.getCheckedRadioButtonId()));
                                            disputeType = rg.getCheckedRadioButtonId();
                                            if (rg.getCheckedRadioButtonId() == 0) {
                                                disputeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                            } else if (rg.getCheckedRadioButtonId() == 117) {
                                                reasonEditText.setVisibility(View.VISIBLE);
                                            } else {
                                                reasonEditText.setVisibility(View.VISIBLE);
                                                disputeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                            }
                                        }
                                    });
                                    // Submit is enabled only while the reason has more than five
                                    // characters. For example, "late" (4) keeps it off and "no
                                    // credit" (9) turns it on. Editing the text can switch the
                                    // button off again after a radio choice enabled it.
                                    reasonEditText.addTextChangedListener(new TextWatcher() {

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                            if (s.length() > 5) {
                                                disputeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                            } else {
                                                disputeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                            }
                                        }

                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {

                                        }
                                    });
                                    builder.setView(vw);
                                    builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The row is marked DISPUTE with flag "2" before the
                                            // request is sent. send_dispute_executed then calls
                                            // notifyDataSetChanged, so the card shows the new
                                            // status, and a later "claim dispute" on this row only
                                            // shows the in-progress toast.
                                            items.get(position).put("txn_status", "DISPUTE");
                                            items.get(position).put("dispute_flag", "2");
                                            action = "send_dispute";
                                            // "first" tells runRequest to send the typed reason
                                            // and tells the server this is a new complaint; the
                                            // reopen path sends "reopen".
                                            disputeRequestType = "first";
                                            progressMessage = getString(R.string.async_submit_request);
                                            new HistoryLoadTask().execute(action);
                                            // Clearing disputeFlag means a second pick from this
                                            // menu, before the fields are copied again, matches no
                                            // case in the switch above.
                                            disputeFlag = "";
                                        }
                                    });
                                    builder.setNegativeButton(getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.cancel();
                                                }
                                            }
                                    );
                                    // The positive button is looked up only after show() because
                                    // AlertDialog creates its buttons when it is shown. Calling
                                    // getButton earlier returns null, and the listeners above
                                    // would then fail when they try to enable it.
                                    disputeDialog = builder.create();
                                    disputeDialog.show();
                                    disputeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                } catch (Exception ex) {
                                    Log.e("crash", "error on dispute  dialog " + ex.toString());
                                    Toast.makeText(getActivity(), getString(R.string.status_unavailable), Toast.LENGTH_SHORT).show();
                                    ex.printStackTrace();
                                }
                                break;

                            // Flag "0" first asks the user to confirm reopening. Only OK builds
                            // the complaint form; cancel shows an "operation cancelled" toast.
                            case "0": {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.dispute_reopen);
                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        try {
                                            d.dismiss();
                                            inflater = LayoutInflater.from(getActivity());
                                            final View vw = inflater.inflate(R.layout.dispute_layout, null);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            RadioGroup rg = vw.findViewById(R.id.dispute_radiogroup);
                                            RadioButton[] rbs = new RadioButton[disputeNames.length];
                                            for (int i = 0; i < disputeNames.length; i++) {
                                                Log.i(String.valueOf(i), disputeNames[i]);
                                                rbs[i] = new RadioButton(getActivity());
                                                rbs[i].setText(disputeNames[i]);
                                                rbs[i].setId(disputeIds[i]);
                                                rg.addView(rbs[i]);
                                            }

                                            // In the reopen form, any type choice enables submit.
                                            // No reason is required because a reopen request sends
                                            // an empty reason.
                                            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                    disputeType = checkedId;
                                                    disputeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                }
                                            });

                                            builder.setView(vw);
                                            builder.setPositiveButton(getString(R.string.submit),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Same local marking as a new complaint, but
                                                            // disputeRequestType "reopen" makes runRequest skip
                                                            // the reason field.
                                                            items.get(position).put("txn_status", "DISPUTE");
                                                            items.get(position).put("dispute_flag", "2");
                                                            action = "send_dispute";
                                                            disputeRequestType = "reopen";
                                                            progressMessage = getString(R.string.async_submit_request);
                                                            new HistoryLoadTask().execute(action);
                                                            disputeFlag = "";
                                                        }
                                                    });
                                            builder.setNegativeButton(getString(R.string.cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // Cancel the alert
                                                            dialog.cancel();
                                                        }
                                                    }
                                            );
                                            disputeDialog = builder.create();
                                            disputeDialog.show();
                                            disputeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                        } catch (Exception ex) {
                                            Log.e("crash", "error on dispute  dialog " + ex.toString());
                                            Toast.makeText(getActivity(), getString(R.string.status_unavailable), Toast.LENGTH_SHORT).show();
                                            ex.printStackTrace();
                                        }

                                    }
                                });
                                builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        Toast.makeText(getActivity(), getString(R.string.msg_op_cancelled), Toast.LENGTH_SHORT).show();
                                        d.dismiss();
                                    }
                                });
                                builder.create();
                                builder.show();
                            }
                            break;

                            // Each of these flag values means a complaint is already open, so only
                            // a long toast is shown.
                            case "1":
                            case "2":
                            case "111":
                            case "112":
                            case "113":
                            case "114":
                            case "115":
                            case "116":
                            case "117":
                                Toast.makeText(getActivity(), R.string.dispute_underprogress, Toast.LENGTH_LONG).show();
                                break;
                        }
                    } else if (item.getItemId() == 6) {
                        // Payment status needs only txnId and the login id. onPostExecute uses
                        // isBbps, copied above, to choose how the reply is read.
                        action = "get_txnstatus";
                        progressMessage = "Checking Status...";
                        new HistoryLoadTask().execute(action);
                    }
                    // Refund status is a separate check after the chain. It is the only successful
                    // branch that returns true and consumes the item.
                    if (item.getItemId() == 3) {
                        action = "getrefundstatus";
                        // The task posts to the payment gateway using txnRefNo and keys chosen by
                        // txnCategory, both copied from this row above.
                        progressMessage = getString(R.string.async_fetch_refund_stats);
                        new HistoryLoadTask().execute(action);
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    Log.e(" exception ", e.toString());
                    e.printStackTrace();
                }
                return true;
            }
        }


        /**
         * Held by reference. When the fragment changes displayedList and then calls
         * notifyDataSetChanged, this adapter shows the new rows.
         */
        final ArrayList<HashMap<String, String>> items;

        HistoryAdapter(ArrayList<HashMap<String, String>> d) {
            this.items = d;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent but not attached (false), as RecyclerView attaches item
            // views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_history, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
            try {
                // Asks for a redraw of the recycled card on the next animation frame after its
                // fields are rebound.
                ViewCompat.postInvalidateOnAnimation(viewHolder.itemView);
                viewHolder.position = position;
                viewHolder.txnIdLabel.setText("#" + items.get(position).get("txn_id"));
                viewHolder.txnTimeLabel.setText(items.get(position).get("txn_date"));
                // Colour is chosen from the status. Exact "SUCCESS" is green (case-sensitive),
                // "PENDING" in any case is orange, and everything else is red, so a status of
                // "Success" would show in red.
                if (items.get(position).get("txn_status").equals("SUCCESS")) {
                    viewHolder.statusLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.green_500));
                } else if (items.get(position).get("txn_status").equalsIgnoreCase("PENDING")) {
                    viewHolder.statusLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange_500));
                } else {
                    viewHolder.statusLabel.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_500));
                }
                viewHolder.statusLabel.setText(items.get(position).get("txn_status"));
                viewHolder.billNoLabel.setText(items.get(position).get("txn_account_details"));
                viewHolder.operatorLabel.setText(items.get(position).get("operator"));
                viewHolder.paidViaLabel.setText(items.get(position).get("payment_through"));
                // The card shows the estimated member amount, which is the amount runRequest
                // formatted with amountFormat.
                viewHolder.amountLabel.setText(items.get(position).get("mem_est_txn_amount"));
                // is_bbps is stored by runRequest as the text "true" or "false". The badge shows
                // only for "true".
                if (items.get(position).get("is_bbps").equalsIgnoreCase("true")) {
                    viewHolder.bbpsImage.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.bbpsImage.setVisibility(View.GONE);
                }

                try {
                    // The logo file name is the operator name with spaces and slashes removed. For
                    // example, "Sky Digital/HD" requests "SkyDigitalHD.png". On failure the same
                    // URL is tried once more with no fade; a second failure is only logged and the
                    // image view keeps whatever it held.
                    final String url = "https://www.operator-logos.example/img/static_v1/" + items.get(position).get("operator").replaceAll(" ", "").replaceAll("/", "") + ".png";
                    Picasso.with(getActivity())
                            .load(url).into(viewHolder.operatorImage, new Callback() {
                        @Override
                        public void onError() {
                            Picasso.with(getActivity()).load(url).noFade().into(viewHolder.operatorImage, new Callback() {
                                @Override
                                public void onError() {
                                    Log.v("Picasso", "Could not fetch image");
                                }
                                @Override
                                public void onSuccess() {}
                            });
                        }
                        @Override
                        public void onSuccess() {}
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Customer type USR hides the commission row; any other type shows agent_comn.
                // runRequest stores agent_comn as "NaN" when the server omits it.
                if (items.get(position).get("customer_type").equalsIgnoreCase("USR")) {
                    viewHolder.commentLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.commentLayout.setVisibility(View.VISIBLE);
                    viewHolder.commissionLabel.setText(items.get(position).get("agent_comn"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    // This code defines the AsyncTask which we will use to fetch our server data
    final class HistoryLoadTask extends AsyncTask<String, Object, String> {

        /**
         * Created with the task, so each task has its own dialog. It is shown in onPreExecute and
         * dismissed at the start of onPostExecute.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        // Executes on a separate thread, no access to UI
        @Override
        protected String doInBackground(String... params) {
            // runRequest writes response, resultFlag, errorMessage and resultKey on the worker
            // thread. AsyncTask makes those writes visible to onPostExecute on the main thread,
            // which reads them there.
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(String resultStatus) {
            try {
                super.onPostExecute(resultStatus);
                progressDialog.dismiss();
                // The key is the resultKey field returned by runRequest. An action with no
                // matching case leaves resultKey at the previous task's value, so the previous
                // branch would run again.
                switch (resultStatus) {
                    case "gethistory_executed":
                        // resultFlag 1 means rows were parsed into baseList. 0 means the server
                        // reported failure, or parsing threw, and shows the server's status_msg in
                        // the empty view. 99 shows the message and recreates the hosting activity.
                        // Any other value shows "no records".
                        if (resultFlag == 1) {
                            try {
                                emptyView.setVisibility(View.GONE);
                                // displayedList is refilled from baseList and a fresh adapter is
                                // set on every fetch, including date-range fetches, so the list
                                // restarts at the top with no filter applied.
                                displayedList.clear();
                                displayedList.addAll(baseList);
                                adapter = new HistoryAdapter(displayedList);
                                recyclerView.setAdapter(adapter);
                            } catch (Exception ex) {
                                emptyView.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                ex.printStackTrace();
                            }
                        } else if (resultFlag == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            // If runRequest failed before any reply arrived, response may lack
                            // status_msg, and getString throws into the outer catch, which shows
                            // "no records".
                            emptyView.setText(response.getString("status_msg"));
                            Log.e("Unknown error", errorMessage);
                        } else if (resultFlag == 99) {
                            Log.e("new placeeee", errorMessage);
                            Toast.makeText(getActivity(), response.optString("status_msg", ""), Toast.LENGTH_SHORT).show();
                            getActivity().recreate();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                            Log.e("No records found!", errorMessage);
                        }
                        break;
                    case "send_dispute_executed":
                        Log.e("inside", "dipute execurted");
                        try {
                            // Redraws the row that was marked DISPUTE before the request. With
                            // server flag 1 the dialog also shows ComplaintId from the data
                            // object.
                            adapter.notifyDataSetChanged();
                            Context cv = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(cv);
                            builder.setTitle("Complaint Status");
                            if (response.getInt("flag") == 1) {
                                builder.setMessage("Complaint ID : " + response.getJSONObject("data").getString("ComplaintId") + "\n\n" + "\n" + response.getString("status_msg"));
                            } else {
                                builder.setMessage(response.getString("status_msg"));
                            }
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            AlertDialog txnstatsdialog = builder.create();
                            txnstatsdialog.show();
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            Log.e("Crash", "Crash at send dispute\n" + ex.toString());
                        }
                        break;
                    case "getrefundstatus_executed": {
                        try {
                            // The gateway reply nests the details twice under the gateway
                            // reference, as transaction_details → txnRefNo → txnRefNo. If the post
                            // failed, response still holds an earlier reply, this lookup throws,
                            // and the catch shows "status unavailable".
                            JSONObject responsedetails = response.getJSONObject("transaction_details").getJSONObject(txnRefNo).getJSONObject(txnRefNo);

                            inflater = LayoutInflater.from(getActivity());
                            View vw = inflater.inflate(R.layout.refundstatus_layout, null);
                            Context cv = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(cv);
                            TextView refundStatus = vw.findViewById(R.id.refundstatus_textview);
                            TextView bankRefNo = vw.findViewById(R.id.bankrefnum_textview);
                            TextView utrNo = vw.findViewById(R.id.utrno_textview);
                            TextView refundAmount = vw.findViewById(R.id.refundamount_textview);
                            TextView refundDate = vw.findViewById(R.id.refunddate_textview);
                            builder.setView(vw);
                            // Details are shown only when the reply's status is "1". A UTR_no of
                            // the literal "NULL" means the refund has not gone through, so a fixed
                            // "under progress" text is shown; otherwise the gateway's status is
                            // shown in green.
                            if (response.getString("status").equals("1")) {
                                if (responsedetails.getString("UTR_no").equals("NULL")) {
                                    refundStatus.setText(R.string.refund_under_progress);
                                } else {
                                    refundStatus.setText(responsedetails.getString("status"));
                                    refundStatus.setTextColor(ContextCompat.getColor(getActivity(), R.color.holo_green_dark));
                                }
                                bankRefNo.setText(responsedetails.getString("bank_ref_num"));
                                utrNo.setText(responsedetails.getString("UTR_no"));
                                refundAmount.setText(responsedetails.getString("amt"));
                                refundDate.setText(responsedetails.getString("value_date"));
                                builder.setNegativeButton(getString(R.string.close), null);
                                AlertDialog refunddialog = builder.create();
                                refunddialog.show();
                            } else {
                                Toast.makeText(getActivity(), R.string.msg_stats_unavailable, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            Log.e("crash", "error on refund dialog " + ex.toString());
                            Toast.makeText(getActivity(), R.string.status_unavailable, Toast.LENGTH_SHORT).show();
                            ex.printStackTrace();
                        }
                    }
                    break;

                    // Neither favourite result inspects the reply; the toast appears whenever the
                    // task returns this key, including after a failed request.
                    case "update_favorites_executed":
                        Toast.makeText(getActivity(), R.string.msg_favorite_added, Toast.LENGTH_SHORT).show();
                        break;

                    case "remove_favourites_executed":
                        Toast.makeText(getActivity(), R.string.msg_favorite_removed, Toast.LENGTH_SHORT).show();
                        break;

                    case "get_txnstatus_executed":
                        try {
                            Log.e("txnstatus out is\n", response.toString());
                            Context cv = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(cv);
                            builder.setTitle("Payment Status");
                            // Server flag 1 is required. BBPS replies are read from the first
                            // TxnList entry, and TxnDate is parsed as "yyyy-MM-dd'T'HH:mm:ss" and
                            // reshown as "E MM dd yyyy | hh:mm a". A non-BBPS reply is described
                            // only when responsecode is "00"; otherwise the dialog shows just its
                            // title and OK.
                            if (response.getInt("flag") == 1) {
                                JSONObject responsedetails = response.getJSONObject("data");
                                Log.i("bbps istatws is ", String.valueOf(isBbps));
                                if (isBbps) {
                                    JSONArray txnList = responsedetails.optJSONArray("TxnList");
                                    JSONObject txndetails = txnList.getJSONObject(0);
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(txndetails.optString("TxnDate", ""));
                                    String formattedDate = new SimpleDateFormat("E MM dd yyyy | hh:mm a").format(date);
                                    builder.setMessage("Txn Reference ID : " + txndetails.optString("PaymentRefNo", "") + "\n\n"
                                            + "Txn Date : " + formattedDate + "\n\n"
                                            + "Biller ID : " + txndetails.optString("BillerId", "") + "\n\n"
                                            + "Agent ID : " + txndetails.optString("AgentId", "") + "\n\n"
                                            + "Status : " + txndetails.optString("TxnStatus", ""));
                                } else if (responsedetails.optString("responsecode", "").equalsIgnoreCase("00")) {
                                    builder.setMessage("Txn Reference ID : " + responsedetails.optString("merchantrefno", "") + "\n\n"
                                            + "Operator Reference : " + responsedetails.optString("operatorrefno", "") + "\n\n"
                                            + "Status : " + responsedetails.optString("responsemessage", ""));
                                }
                            } else {
                                builder.setMessage(" Transaction Status Not Available");
                            }
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            AlertDialog txnstatsdialog = builder.create();
                            txnstatsdialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case "get_disputestatus_executed":
                        try {
                            Log.e("disputestatus out is\n", response.toString());
                            Context cv = getActivity();
                            AlertDialog.Builder builder = new AlertDialog.Builder(cv);
                            builder.setTitle("Complaint Status");
                            // Flag 1 shows the complaint id, status and assignee from data, with
                            // missing fields shown as empty text. Any other flag shows
                            // "Transaction Not Found".
                            if (response.getInt("flag") == 1) {
                                JSONObject responsedetails = response.getJSONObject("data");
                                builder.setMessage("Complaint ID : " + responsedetails.optString("ComplaintId", "") + "\n\n"
                                        + "Complaint Status : " + responsedetails.optString("ComplaintStatus", "") + "\n\n"
                                        + "Assigned To : " + responsedetails.optString("AssignedTo", ""));
                            } else {
                                builder.setMessage(" Transaction Not Found ");
                            }
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
                            AlertDialog txnstatsdialog = builder.create();
                            txnstatsdialog.show();
                        } catch (Exception ex) {
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                Log.e("error", "error on history post execute\n" + ex.toString());
                ex.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setCancelable(false);
            progressDialog.setMessage(progressMessage);
            progressDialog.show();
        }

        /**
         * params[0] selects the request. Every case sets resultKey to its matching "_executed" key
         * even when the request throws, so onPostExecute always reaches the branch for the action
         * that ran.
         */
        private String runRequest(String... params) {
            switch (params[0]) {
                case "gethistory":
                    try {
                        ArrayList<HashMap<String, String>> fetched = new ArrayList<>();
                        Log.d("start soap", "soap");
                        long tsLong = System.currentTimeMillis();
                        JSONObject member = new JSONObject();
                        JSONObject memberObject = new JSONObject();
                        // The payload sends the login id and history_type. "all" is used for the
                        // first load, while "specific" adds the from and to dates chosen in the
                        // date picker.
                        member.put("loginid", prefs.getString("loginid", ""));
                        member.put("history_type", historyType);
                        if (historyType.equalsIgnoreCase("specific")) {
                            member.put("from_date", fromDate);
                            member.put("to_date", toDate);
                        }
                        member.put("platform", "ANDROID");
                        try {
                            // versionName must parse as a number. A name like "2.1.3" fails
                            // Double.parseDouble, so app_version is left out and the request is
                            // still sent.
                            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            member.put("app_version", Double.parseDouble(packageInfo.versionName));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The server expects the member fields wrapped under "history_values".
                        memberObject.put("history_values", member);
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/GetHistory", memberObject.toString());
                        tsLong = System.currentTimeMillis() - tsLong;
                        Log.d("Total elapsed soap", String.valueOf(tsLong));
                        Log.d("parse soap", "soap");
                        tsLong = System.currentTimeMillis();
                        // A reply with no flag counts as 0, which onPostExecute treats as a
                        // failure.
                        resultFlag = response.optInt("flag", 0);
                        if (resultFlag == 1) {
                            successCategories = new ArrayList<>();
                            JSONObject responseData = response.getJSONObject("data");
                            JSONArray transactions = responseData.getJSONArray("transaction_history");
                            for (int i = 0; i < transactions.length(); i++) {
                                JSONObject transaction = transactions.getJSONObject(i);
                                HashMap<String, String> entry = new HashMap<>();
                                entry.put("txn_date", transaction.getString("txn_date"));
                                entry.put("from_customer_id", transaction.getString("from_customer_id"));
                                entry.put("txn_id", transaction.getString("txn_id"));
                                entry.put("operator", transaction.getString("operator"));
                                // The pattern's last grouping interval is three digits, with at
                                // most two decimals. For example, 1234567.456 becomes
                                // "1,234,567.46". If the server sends an amount as a string,
                                // format throws and the whole fetch falls into the catch with flag
                                // 0.
                                entry.put("cust_txn_amount", amountFormat.format(transaction.get("cust_txn_amount")));
                                entry.put("mem_est_txn_amount", amountFormat.format(transaction.get("mem_est_txn_amount")));
                                // "Premiums" is cut out of the category. For example, "Insurance
                                // Premiums" becomes "Insurance " with the trailing space kept, and
                                // that text is what the menu and pay-again checks compare.
                                entry.put("txn_category", transaction.getString("txn_category").replace("Premiums", ""));
                                entry.put("txn_account_details", transaction.getString("txn_account_details"));
                                entry.put("additional_reference", transaction.getString("additional_reference"));
                                entry.put("payment_through", transaction.getString("payment_through"));
                                entry.put("gateway_status", transaction.getString("gateway_status"));
                                entry.put("txn_ref_no_gateway", transaction.getString("txn_ref_no_gateway"));
                                entry.put("txn_status", transaction.getString("txn_status"));
                                entry.put("dispute_flag", transaction.getString("dispute_flag"));
                                entry.put("favourite", transaction.getString("favourite"));
                                entry.put("customer_type", transaction.getString("customer_type"));
                                // Missing values become "NaN" and "false" rather than failing the
                                // whole fetch, unlike the getString fields above.
                                entry.put("agent_comn", String.valueOf(transaction.optDouble("agent_comn")));
                                entry.put("is_bbps", String.valueOf(transaction.optBoolean("is_bbps", false)));

                                fetched.add(entry);
                                // One entry per successful transaction, duplicates included. The
                                // statistics button passes this list to HistoryLegend.
                                if (transaction.getString("txn_status").equalsIgnoreCase("Success")) {
                                    successCategories.add(transaction.getString("txn_category").replace("Premiums", ""));
                                }
                            }
                            tsLong = System.currentTimeMillis() - tsLong;
                            Log.d("Total parse time", String.valueOf(tsLong));
                            // Two separate list copies of the same row maps. Reordering or
                            // filtering one list leaves the other intact, but a change to a row,
                            // such as the DISPUTE marking, shows in both.
                            baseList = new ArrayList<>(fetched);
                            filterSource = new ArrayList<>(fetched);
                        }
                        resultKey = "gethistory_executed";
                    } catch (Exception e) {
                        // Any failure while requesting or parsing is reported as flag 0.
                        // onPostExecute then tries to show response's status_msg in the empty
                        // view.
                        resultFlag = 0;
                        errorMessage = e.toString();
                        resultKey = "gethistory_executed";
                        e.printStackTrace();
                    }
                    break;
                case "get_txnstatus":
                    try {
                        resultKey = "get_txnstatus_executed";
                        Log.i("inside", "get Txn status");
                        JSONObject member = new JSONObject();
                        member.put("txn_id", txnId);
                        member.put("loginid", prefs.getString("loginid", ""));
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/GetTxnStatus", member.toString());
                        // resultFlag is reset here but is not read by the get_txnstatus_executed
                        // branch, which checks the reply's own flag.
                        resultFlag = 0;
                        resultKey = "get_txnstatus_executed";
                    } catch (Exception ex) {
                        Log.e("crash", ex.toString());
                        response = new JSONObject();
                        resultKey = "get_txnstatus_executed";
                        ex.printStackTrace();
                    }
                    break;
                case "getrefundstatus":
                    try {
                        Log.d("stt ", txnCategory);
                        String loginid = prefs.getString("loginid", "");
                        new KeyStoreCipher(getActivity());
                        // DTH transactions decrypt the values stored under preference keys check1
                        // and check2; every other category uses check4 and check5. Each is
                        // decrypted with the login id as alias. On failure, payuKey and payuSalt
                        // keep their previous values, which start as "".
                        if (txnCategory.contains("DTH")) {
                            payuKey = KeyStoreCipher.decryptWithAlias(loginid, prefs.getString("check1", ""));
                            payuSalt = KeyStoreCipher.decryptWithAlias(loginid, prefs.getString("check2", ""));
                        } else {
                            payuKey = KeyStoreCipher.decryptWithAlias(loginid, prefs.getString("check4", ""));
                            payuSalt = KeyStoreCipher.decryptWithAlias(loginid, prefs.getString("check5", ""));
                        }
                    } catch (Exception ex) {
                        Log.e("fatal", "error in paymentactivity checksum");
                        ex.printStackTrace();
                    }
                    try {
                        String temp;
                        // The hash covers key, command, reference and salt joined by "|". It is
                        // sent as a SHA-512 hex digest with the key, command and reference as form
                        // fields, and the response page's text is parsed as JSON. On failure,
                        // response keeps its previous value.
                        temp = payuKey + "|" + "check_action_status" + "|" + txnRefNo + "|" + payuSalt;
                        Document document = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2").data("key", payuKey).data("command", "check_action_status").data("hash", digestHex("SHA-512", temp)).data("var1", txnRefNo).timeout(60000).post();
                        Log.e("refund out is ", document.text());
                        response = new JSONObject(document.text());
                        resultKey = "getrefundstatus_executed";
                    } catch (Exception ex) {
                        Log.e("crash in rf status", ex.toString());
                        resultKey = "getrefundstatus_executed";
                    }
                    break;
                case "send_dispute":
                    try {
                        JSONObject member = new JSONObject();
                        member.put("loginid", prefs.getString("loginid", ""));
                        member.put("txn_id", txnId);
                        member.put("type", disputeRequestType);
                        // disputeType is the id of the radio button last checked in the complaint
                        // form, taken from disputeIds.
                        member.put("dispute_type", disputeType);
                        // Only a first complaint has a reason field; a reopen sends none.
                        member.put("reason", disputeRequestType.equals("first") ? reasonEditText.getText().toString().trim() : "");
                        member.put("is_bbps", isBbps);
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/ManageDisputes", member.toString());
                        resultKey = "send_dispute_executed";
                    } catch (Exception ex) {
                        Log.e("fatal", "error on update favourites" + ex.toString());
                        // resultFlag 4 and errorMessage are recorded, but the
                        // send_dispute_executed branch reads only response.
                        resultFlag = 4;
                        errorMessage = ex.toString();
                        resultKey = "send_dispute_executed";
                    }

                    break;
                case "get_disputestatus":
                    try {
                        resultKey = "get_disputestatus_executed";
                        Log.i("inside", "get Dispute Status");
                        JSONObject member = new JSONObject();
                        member.put("txn_id", txnId);
                        member.put("loginid", prefs.getString("loginid", ""));
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/GetDisputeStatus", member.toString());
                        resultKey = "get_disputestatus_executed";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        response = new JSONObject();
                        resultKey = "get_disputestatus_executed";
                    }
                    break;
                case "update_favorites":
                    try {
                        JSONObject member = new JSONObject();
                        member.put("txn_id", txnId);
                        member.put("favourite_name", favouriteName);
                        // The favourite is saved under the name from showTxnNameDialog;
                        // remove_favourites sends the same payload with type "remove".
                        member.put("type", "save");
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/UpdateFavourites", member.toString());
                        resultKey = "update_favorites_executed";
                    } catch (Exception ex) {
                        Log.e("fatal", "error on update favourites" + ex.toString());
                        resultFlag = 4;
                        errorMessage = ex.toString();
                        resultKey = "update_favorites_executed";
                    }
                    break;
                case "remove_favourites":
                    resultKey = "remove_favourites_executed";
                    try {
                        JSONObject member = new JSONObject();
                        member.put("txn_id", txnId);
                        member.put("favourite_name", favouriteName);
                        member.put("type", "remove");
                        ApiClient apiClient = ApiClient.getInstance(getActivity());
                        response = apiClient.requestJson("Data/UpdateFavourites", member.toString());
                        resultFlag = 0;
                        resultKey = "remove_favourites_executed";
                    } catch (Exception ex) {
                        Log.e("crash", ex.toString());
                        resultKey = "remove_favourites_executed";
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            return resultKey;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {

        }
    }

    private LayoutInflater inflater;
    private TextView emptyView;
    /**
     * The recycler view gets its adapter only after a successful fetch. Until then, search and
     * sort find adapter null and fail inside their own catch blocks.
     */
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private EditText reasonEditText;
    private EditText dateEditText;
    private ImageButton statisticsButton;
    /**
     * Stays null until a fetch succeeds, so the statistics screen receives a null list before
     * that.
     */
    private ArrayList<String> successCategories;
    /**
     * Set by runRequest and read by the gethistory branch of onPostExecute: 1 success, 0 failure,
     * 99 recreate activity, 4 set on some request errors.
     */
    private int resultFlag;
    /**
     * Last reply from any request. Every task overwrites it, and a failed request may leave an
     * earlier reply in place.
     */
    private JSONObject response;
    /**
     * Key returned by runRequest. It is shared, so it keeps the last action's key until the next
     * task sets its own.
     */
    private String resultKey = "", errorMessage = "";
    /**
     * Per-transaction context copied from the tapped row in onMenuItemClick and read by the
     * background task. historyType is "all" or "specific" and decides whether date bounds are
     * sent.
     */
    private String historyType = "", txnId, txnRefNo = "", txnCategory = "";
    String favouriteName = "";
    /**
     * Action string passed to HistoryLoadTask; runRequest switches on the passed parameter, not on
     * this field.
     */
    String action;
    private String payuKey = "", payuSalt = "";
    private String disputeRequestType = "";
    private String disputeFlag = "";
    String progressMessage = "";
    /**
     * Parallel arrays from resources: the name at index i labels the radio button whose id is
     * disputeIds[i].
     */
    private String[] disputeNames;
    private TypedArray circleImages;
    private int[] disputeIds;
    /**
     * Radio id of the chosen complaint type, sent with send_dispute.
     */
    private int disputeType;


    private SharedPreferences prefs;

    /**
     * Copied from the row's is_bbps text; decides how a payment-status reply is read and is sent
     * with complaints.
     */
    private Boolean isBbps = false;
    private String userType = "";

    private String fromDate = "", toDate = "";

    /**
     * Working list for search and sort. Filters and sorts replace it with a copy of displayedList,
     * so search narrows within the active filter and order.
     */
    private ArrayList<HashMap<String, String>> baseList;
    /**
     * The untouched rows of the last fetch, used as the starting point whenever a filter is
     * chosen.
     */
    private ArrayList<HashMap<String, String>> filterSource;
    // items shown in the recycler view
    private final ArrayList<HashMap<String, String>> displayedList = new ArrayList<>();
    /**
     * Output pattern for amounts stored in the row maps; pay-again and amount sorting strip its
     * commas before parsing.
     */
    private final DecimalFormat amountFormat = new DecimalFormat("#,##,###.##");

    /**
     * Used to parse txn_date when sorting by date, so that sort works only if the server's dates
     * follow this pattern.
     */
    private SimpleDateFormat dateFormat;
    /**
     * The radio and text listeners read this field rather than a local, so they always act on the
     * most recently created complaint dialog.
     */
    private AlertDialog disputeDialog = null;
    private boolean darkTheme = false;
    {
        this.amountSorted = false;
        this.successChecked = false;
        this.failedChecked = false;
        this.pendingChecked = false;
        this.refundedChecked = false;
        this.favouritesChecked = false;
    }
    private Boolean amountSorted, successChecked, favouritesChecked, failedChecked, pendingChecked, refundedChecked;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        // Needed for onCreateOptionsMenu to be called, which installs the search, filter and sort
        // items.
        setHasOptionsMenu(true);
        // The toolbar becomes the hosting activity's action bar. The casts require the host to be
        // an AppCompatActivity.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.history_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_history);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            dateFormat = new SimpleDateFormat("dd-MM-yy | h:mm a");
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // userType defaults to "USR" when no type was saved.
            this.darkTheme = this.prefs.getBoolean("pref_darktheme", false);
            userType = prefs.getString("user_type", "USR");
            NetworkChecker networkChecker = new NetworkChecker(getActivity());
            emptyView = v.findViewById(R.id.emptyhistory_textview);
            emptyView.setVisibility(View.GONE);
            dateEditText = v.findViewById(R.id.agent_date_textview);
            dateEditText.setOnClickListener(this);
            statisticsButton = v.findViewById(R.id.statistics_button);
            statisticsButton.setOnClickListener(this);
            recyclerView = v.findViewById(R.id.history_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The dispute arrays must be loaded here before any complaint form is built from a
            // row's menu.
            disputeNames = getResources().getStringArray(R.array.dispute_names);
            circleImages = getResources().obtainTypedArray(R.array.circle_images);
            disputeIds = getResources().getIntArray(R.array.dispute_ids);

            // The first load asks for all history. With no network only a toast is shown, no task
            // runs, and the list stays without an adapter.
            if (networkChecker.isNetworkAvailable()) {
                emptyView.setVisibility(View.GONE);
                historyType = "all";
                action = "gethistory";
                progressMessage = getString(R.string.async_fetch_history);
                new HistoryLoadTask().execute(action);
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_nointernet), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Log.e("fatal", "fatal error in history fragment\n" + ex.toString());
            ex.printStackTrace();
        }

        return v;
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("Search Records");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query restores baseList. Otherwise rows whose operator, account number
                // or transaction id contain the text (ignoring case) are kept. For example, "98"
                // keeps every row whose account number contains 98. It searches baseList, so the
                // results stay within the current filter and sort.
                String query = s.toLowerCase();
                try {
                    ArrayList<HashMap<String, String>> searchSource = new ArrayList<>(baseList);
                    displayedList.clear();
                    if (query.length() == 0) {
                        displayedList.addAll(baseList);
                    } else {
                        for (HashMap<String, String> entry : searchSource) {
                            if (entry.get("operator").toLowerCase().contains(query.toLowerCase()) || entry.get("txn_account_details").toLowerCase().contains(query.toLowerCase()) || entry.get("txn_id").toLowerCase().contains(query.toLowerCase())) {
                                displayedList.add(entry);
                            }
                        }
                    }
                    // The adapter shares displayedList, so this redraw shows the rows just copied
                    // in.
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Log.e("crash", "filter text");
                    ex.printStackTrace();
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_filter:
                    try {
                        PopupMenu popup;
                        // The filter popup is anchored at the search item and shown only when the
                        // empty view is hidden, meaning rows have loaded. Its listener is attached
                        // after show(), which still works because it is read only when an item is
                        // clicked.
                        View menuItemView = getActivity().findViewById(R.id.action_search);
                        popup = new PopupMenu(getActivity(), menuItemView);
                        popup.getMenu().add(0, 0, 0, "Amount").setCheckable(true).setChecked(amountSorted);
                        popup.getMenu().add(0, 4, 4, "Clear");
                        if (emptyView.getVisibility() == View.GONE) {
                            popup.show();
                        }
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    // "Amount" sorts by amount; "Clear", the only other item,
                                    // sorts by date with the newest first.
                                    if (item.getTitle().equals("Amount")) {
                                        Collections.sort(displayedList, new Comparator<HashMap<String, String>>() {
                                            @Override
                                            public int compare(HashMap<String, String> b, HashMap<String, String> a) {
                                                try {
                                                    float aInt = Float.parseFloat(a.get("cust_txn_amount").replaceAll(",", ""));
                                                    float bInt = Float.parseFloat(b.get("cust_txn_amount").replaceAll(",", ""));
                                                    return ((int) bInt == (int) aInt ? 0 : ((int) bInt < (int) aInt ? 1 : -1));
                                                } catch (Exception ignored) {
                                                    Log.e("crash on sort amount ", ignored.toString());
                                                }
                                                // Reached only when an amount cannot be parsed; the
                                                // first row is then placed before the second.
                                                return -1;
                                            }
                                        });
                                        amountSorted = true;
                                    } else {
                                        Collections.sort(displayedList, new Comparator<HashMap<String, String>>() {
                                            @Override
                                            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                                                Date aInstDate = null, bInstDate = null;
                                                try {
                                                    aInstDate = dateFormat.parse(a.get("txn_date"));
                                                    bInstDate = dateFormat.parse(b.get("txn_date"));
                                                } catch (Exception e) {
                                                    Log.e("crash", "on date sort");
                                                }
                                                // Newer dates go first and the result is never 0. If
                                                // either date did not parse, the null date throws
                                                // into the catch around the sort, and the list is
                                                // redrawn as it then stands.
                                                return ((aInstDate.getTime() > bInstDate.getTime()) ? -1 : 1);
                                            }
                                        });
                                        amountSorted = false;
                                    }
                                } catch (Exception ex) {
                                    Log.e("crash ", "on sort item click " + ex.toString());
                                    ex.printStackTrace();
                                }
                                adapter.notifyDataSetChanged();
                                recyclerView.scrollToPosition(0);
                                // The new order is saved into baseList so that a later search
                                // keeps it.
                                baseList = new ArrayList<>(displayedList);
                                return true;
                            }
                        });
                    } catch (Exception ex) {
                        Log.e("crash", "error on onOptionsItemSelected" + ex);
                        ex.printStackTrace();
                    }
                    break;

                case R.id.action_sort:
                    try {
                        View menuItemView = getActivity().findViewById(R.id.action_sort);
                        PopupMenu popup = new PopupMenu(getActivity(), menuItemView);
                        popup.getMenu().add(0, 0, 0, R.string.favourites).setCheckable(true).setChecked(favouritesChecked);
                        popup.getMenu().add(0, 1, 1, R.string.success).setCheckable(true).setChecked(successChecked);
                        popup.getMenu().add(0, 2, 2, R.string.failed).setCheckable(true).setChecked(failedChecked);
                        popup.getMenu().add(0, 3, 3, R.string.pending).setCheckable(true).setChecked(pendingChecked);
                        popup.getMenu().add(0, 4, 4, "Refunded").setCheckable(true).setChecked(refundedChecked);
                        popup.getMenu().add(0, 5, 5, R.string.all_records);
                        if (emptyView.getVisibility() == View.GONE) {
                            popup.show();
                        }

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The popup is rebuilt on each open from the boolean flags, so
                                // those flags, not this call, decide which item shows checked next
                                // time.
                                item.setChecked(true);
                                displayedList.clear();
                                // Each filter starts from the full fetch, not the previous
                                // filter's result. For example, choosing Failed right after
                                // Success still lists every failed row instead of none.
                                baseList = new ArrayList<>(filterSource);
                                if (item.getItemId() == 0) {
                                    for (HashMap<String, String> entry : baseList) {
                                        // Favourites are rows whose favourite value contains "1".
                                        if (entry.get("favourite").contains("1"))
                                            displayedList.add(entry);
                                    }
                                    favouritesChecked = true;
                                    successChecked = false;
                                    failedChecked = false;
                                    pendingChecked = false;
                                    refundedChecked = false;
                                    amountSorted = false;
                                } else if (item.getItemId() == 1) {
// all success
                                    for (HashMap<String, String> entry : baseList) {
                                        if (entry.get("txn_status").toLowerCase().contains("success"))
                                            displayedList.add(entry);
                                    }
                                    favouritesChecked = false;
                                    successChecked = true;
                                    failedChecked = false;
                                    pendingChecked = false;
                                    refundedChecked = false;
                                    amountSorted = false;
                                } else if (item.getItemId() == 2) {
// all failure
                                    for (HashMap<String, String> entry : baseList) {
                                        // Failed matches either "failure" or "failed" anywhere in
                                        // the status, ignoring case.
                                        if (entry.get("txn_status").toLowerCase().contains("failure") || entry.get("txn_status").toLowerCase().contains("failed"))
                                            displayedList.add(entry);
                                    }
                                    favouritesChecked = false;
                                    successChecked = false;
                                    failedChecked = true;
                                    pendingChecked = false;
                                    refundedChecked = false;
                                    amountSorted = false;
                                } else if (item.getItemId() == 3) {
                                    for (HashMap<String, String> entry : baseList) {
                                        // Pending and Refunded need the whole status to equal the
                                        // word, ignoring case, unlike the contains checks for
                                        // success and failure.
                                        if (entry.get("txn_status").toLowerCase().equalsIgnoreCase("PENDING"))
                                            displayedList.add(entry);
                                    }
                                    favouritesChecked = false;
                                    successChecked = false;
                                    failedChecked = false;
                                    pendingChecked = true;
                                    refundedChecked = false;
                                    amountSorted = false;
                                } else if (item.getItemId() == 4) {
                                    for (HashMap<String, String> entry : baseList) {
                                        if (entry.get("txn_status").toLowerCase().equalsIgnoreCase("Refunded"))
                                            displayedList.add(entry);
                                    }
                                    favouritesChecked = false;
                                    successChecked = false;
                                    failedChecked = false;
                                    pendingChecked = false;
                                    refundedChecked = true;
                                    amountSorted = false;
                                } else if (item.getItemId() == 5) {
                                    displayedList.addAll(filterSource);
                                    favouritesChecked = false;
                                    successChecked = false;
                                    failedChecked = false;
                                    pendingChecked = false;
                                    refundedChecked = false;
                                    amountSorted = false;
                                }
                                adapter.notifyDataSetChanged();
                                // The toast reports how many rows the chosen filter kept.
                                Toast.makeText(getActivity(), String.valueOf(displayedList.size()) + getString(R.string.txn_found), Toast.LENGTH_SHORT).show();
                                // The filtered rows become baseList, so search and sort then work
                                // within this filter.
                                baseList = new ArrayList<>(displayedList);
                                return true;
                            }
                        });
                    } catch (Exception lineno) {
                        Log.e("crash", "on history filter");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception lineno) {
            Log.e("crash", "error on onOptionsItemSelected" + lineno);
            lineno.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes the first five characters of the number as an integer; for example, "9876543210" gives
     * 98765. It returns the Circle column of the first mobile_codes row with that _id in the app's
     * local database. A short or non-numeric number, a missing row or a database error all give
     * "".
     */
    private String lookupCircle(String number) {
        String circle = "";
        try {
            int mNumber = Integer.parseInt(number.substring(0, 5));
            SQLiteDatabase mydatabase = getActivity().openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
            Cursor cursor = mydatabase.rawQuery("SELECT * FROM mobile_codes where _id='" + mNumber + "'", null);
            if (cursor.moveToFirst()) {
                circle = cursor.getString(cursor.getColumnIndex("Circle"));
                cursor.close();
                mydatabase.close();
            } else {
                Log.e("error", "Number not found");
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
            ex.printStackTrace();
        }
        return circle;
    }

    @Override
    public void onClick(View v) {
        // The date field opens the picker in single mode with request code 201, which
        // onActivityResult checks. The statistics button passes successCategories to the legend
        // screen.
        switch (v.getId()) {
            case R.id.agent_date_textview:
                Intent i = new Intent(getActivity(), DatePickerActivity.class);
                i.putExtra("selection_mode", "single");
                startActivityForResult(i, 201);
                break;

            case R.id.statistics_button:
                Intent statisIntent = new Intent(getActivity(), HistoryLegend.class);
                statisIntent.putStringArrayListExtra("data", successCategories);
                startActivity(statisIntent);
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Returning with no result intent makes this call throw, and the catch below only logs
            // it.
            intent.getStringExtra("action");
            Log.d("back to frag", "frag" + String.valueOf(requestCode) + String.valueOf(resultCode));
            if (requestCode == 201) {
                // Only a picker result of "success" reloads. The list is cleared at once, and
                // history switches to "specific" with the returned from and to dates. The field
                // shows the separately formatted f_from_date and f_to_date joined by "to".
                if (intent.getStringExtra("action").equals("success")) {
                    displayedList.clear();
                    adapter.notifyDataSetChanged();
                    historyType = "specific";
                    fromDate = intent.getStringExtra("from_date");
                    toDate = intent.getStringExtra("to_date");
                    String fullDate = intent.getStringExtra("f_from_date") + "  to  " + intent.getStringExtra("f_to_date");
                    dateEditText.setText(fullDate);
                    action = "gethistory";
                    progressMessage = getString(R.string.async_fetch_history);
                    new HistoryLoadTask().execute(action);
                }
            }
        } catch (Exception ex) {
            Log.e("crash", "crash on onresultactivity\n" + ex.toString());
        }
    }

    /**
     * Returns the lowercase hex digest, two characters per byte, so SHA-512's 64 bytes give 128
     * characters. For an algorithm name the platform does not know, the result is "". Input bytes
     * use the platform default charset.
     */
    private static String digestHex(String algorithm, String input) {
        final byte[] data = input.getBytes();
        StringBuilder sb = new StringBuilder();
        try
        {
            // Get a MessageDigest object for the given algorithm
            final MessageDigest md = MessageDigest.getInstance(algorithm);
            // Write input to digest
            md.reset();
            md.update(data);

            // Common convention is to represent the binary hash as a hex string.
            // Iterate over digest value to create the hex string
            for (final byte b : md.digest())
            {

                // Masking with 0xff maps the signed byte to 0–255. A single-digit result such as
                // 0x0a gives "a", which is then padded to "0a".
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1)
                    sb.append("0");
                sb.append(hex);
            }
        }
        catch (NoSuchAlgorithmException ex)
        {

        }

        return sb.toString();
    }

    private void showTxnNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.txn_name);
        final EditText txt = new EditText(getActivity());
        txt.setHint(R.string.enter_txn_name);
        builder.setView(txt);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // An empty name shows a toast and opens a fresh dialog. The check runs before
                // trimming, so a name of only spaces passes and is sent as an empty string.
                if (txt.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), R.string.msg_invalid_name, Toast.LENGTH_SHORT).show();
                    showTxnNameDialog();
                }
                else {
                    try {
                        //close the keyboard
                        InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
                    } catch (Exception ignored) {
                        Log.e("crash", "error hiding keyboard in history");
                    }
                    // favouriteName must be set before the task starts, because update_favorites
                    // reads the field on the worker thread.
                    favouriteName = txt.getText().toString().trim();
                    action = "update_favorites";
                    progressMessage = getString(R.string.async_update_favourites);
                    new HistoryLoadTask().execute(action);
                }
            }
        });
        builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                Toast.makeText(getActivity(), R.string.msg_op_cancelled, Toast.LENGTH_SHORT).show();
                d.dismiss();
            }
        });
        builder.create();
        builder.show();
    }
}
