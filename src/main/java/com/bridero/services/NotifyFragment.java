/*
 * Lists notifications stored in the app's local SQLite database and lets the user delete one,
 * clear all, or open an https link attached to one. onCreateView sets up the toolbar and list. If
 * the network checker reports a connection, it runs HistoryTask with "get_notifications", which
 * reads every row newest first, off the main thread, into notificationList and a parallel images
 * array. onPostExecute then binds a NotificationAdapter to that list. The adapter's constructor
 * stores the list in the notifications field, so the adapter and the menu handlers edit one shared
 * list, and images must stay index-aligned with it. HistoryTask also has branches that post JSON
 * through ApiClient and report back through status, response and resultKey.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class NotifyFragment extends Fragment implements View.OnClickListener  {

    /**
     * Filled by HistoryTask in the background and handed to the adapter, where the same object
     * becomes notifications. Clearing or removing through either name changes both.
     */
    private final ArrayList<HashMap<String, String>> notificationList = new ArrayList<>();
    private final DecimalFormat decimalFormat = new DecimalFormat("###.##");
    /**
     * Set only by the NotificationAdapter constructor, so it stays null until a load succeeds and
     * an adapter exists.
     */
    private ArrayList<HashMap<String, String>> notifications;
    private SimpleDateFormat dateFormat;
    private String[] messages;
    /**
     * Holds one decoded bitmap per row, indexed by cursor position to match the list. A slot stays
     * null when that row's image cannot be read.
     */
    private Bitmap[] images;
    private TextView emptyTextView;
    private String requestType;
    /**
     * Returned by handleRequest and switched on in onPostExecute. Each named branch sets it on
     * both success and failure. A request type with no case returns the previous value, which is
     * empty at first.
     */
    private String resultKey = "";
    private NotificationAdapter adapter;
    private JSONObject response;
    private RecyclerView historyRecyclerView;
    private TypedArray circleImages;
    private String[] disputeNames;
    private int[] disputeIds;
    private SharedPreferences prefs;
    /**
     * A copy of the loaded list, taken after each successful load.
     */
    private ArrayList<HashMap<String, String>> cachedNotifications;
    /**
     * Set to 0 after a successful load or favourite removal, 1 after a failed load, and 4 after a
     * failed favourites or dispute request. onPostExecute reads it only for the load result.
     */
    private int status;
    private String errorMessage = "";
    private String filter = "";

    private final String prefix = "";

    private String lastAmount = "";
    private String lastTxnId = "";
    private String lastBillNo = "";
    private final String lastOrderId = "";
    private String lastPayee = "";
    private String txnId;
    private int disputeType;


    private String loadingMessage = "";
    private Boolean hasLoyalty = false;
    private Boolean hasDispute = false;
    private Boolean hasUpdate = false;
    private Boolean hasDelete = false;
    private Boolean hasAny = false;
    private AlertDialog dialog = null;
    private boolean darkTheme = false;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NotifyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View cView = inflater.inflate(R.layout.notification_layout, container, false);
        // Needed so that onCreateOptionsMenu below is called and adds the clear-all item.
        setHasOptionsMenu(true);
        final Toolbar historyToolbar = (Toolbar) cView.findViewById(R.id.history_toolbar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The toolbar from this layout replaces the activity's action bar, so the host must be an
        // AppCompatActivity for the cast above.
        activity.setSupportActionBar(historyToolbar);
        activity.getSupportActionBar().setTitle( "My Notifications");
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            dateFormat = new SimpleDateFormat("dd-MM-yy | h:mm a");
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            darkTheme = prefs.getBoolean("pref_darktheme", false);

            final Context context = getActivity();
            final NetworkChecker networkChecker = new NetworkChecker(context);
            emptyTextView = (TextView) cView.findViewById(R.id.emptyhistory_textview);
            emptyTextView.setVisibility(View.GONE);

            historyRecyclerView = (RecyclerView) cView.findViewById(R.id.history_recyclerview);
            historyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            historyRecyclerView.setItemAnimator(new DefaultItemAnimator());
            disputeNames = getResources().getStringArray(R.array.dispute_names);
            circleImages = getResources().obtainTypedArray(R.array.circle_images);
            disputeIds = getResources().getIntArray(R.array.dispute_ids);


            // Although the data is local, it loads only when a connection is reported. Offline,
            // the list gets no adapter and notifications stays null.
            if (networkChecker.isConnected()) {
                emptyTextView.setVisibility(View.GONE);
                filter = "all";
                requestType = "get_notifications";
                loadingMessage = getString(R.string.async_fetch_history);
                // Passing a String[] as the varargs makes it the params array itself, which is why
                // doInBackground can cast params to String[]. loadingMessage must be set first
                // because onPreExecute shows it.
                new HistoryTask().execute(new String[]{requestType});
            } else {
                Toast.makeText(getActivity(), getString(R.string.msg_nointernet),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (final Exception e) {
            // Any setup failure is logged and the view is still returned.
            Log.e("fatal", "fatal error in history fragment" + "\n" + e.toString());
            e.printStackTrace();
        }
        return cView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.clearall_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            Log.e("saad id", String.valueOf(item.getTitle()));
            // The item is matched by its displayed title rather than its id, so this branch runs
            // only while the menu item's text is exactly "CLEAR ALL".
            if (item.getTitle().equals("CLEAR ALL")) {
                try {
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity());
                    builder.setMessage( "Delete all notifications ?");
                    builder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Delete All Records
                                    SQLiteDatabase myDB = null;
                                    // Uses the same database name as the load and single-delete
                                    // paths.
                                    myDB =
                                            getActivity().openOrCreateDatabase("mobilecodes_db",
                                                    Context.MODE_PRIVATE, null);
                                    myDB.enableWriteAheadLogging();

                                    try {
                                        // Removes every row. The list is emptied and the stored
                                        // count reset only after this succeeds. All three steps
                                        // share one try, so a failure clearing the list, such as
                                        // when no adapter was ever created, also skips the count
                                        // reset.
                                        myDB.execSQL("delete from notifications");
                                        Log.i("noti", "delete complete");

                                        notifications.clear();
                                        adapter.notifyDataSetChanged();

                                        final SharedPreferences.Editor editor = prefs.edit();
                                        // Stored as a string, matching how handleRequest writes
                                        // the row count.
                                        editor.putString("notification_count", "0");
                                        editor.apply();
                                    } catch (final Exception e) {
                                        Log.e("err", "no table to delete");
                                        e.printStackTrace();
                                    }
                                }
                            });
                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Just close the dialog box
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alertDialog =
                            builder.create();
                    alertDialog.show();
                } catch (final Exception e) {
                    Log.e("crash", "error on onlogout_button_select" + e);
                }
            }
        } catch (final Exception e) {
            Log.e("crash", "error on onOptionsItemSelected" + e);
            e.printStackTrace();
        }

        // Returning the super result lets the default handling still see the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View v) {
        v.getId();
    }

    /**
     * Keeps no list of its own. It reads the fragment's notifications and images fields, so
     * changes there appear after notifyDataSetChanged.
     */
    public final class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
        NotificationAdapter(final ArrayList<HashMap<String, String>> notifications) {
            NotifyFragment.this.notifications = notifications;
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_notification, parent, false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
            // The holder remembers the position it was bound to, so its menu handlers know which
            // row to act on.
            holder.position = position;
            // Each row map carries the keys title, timestamp, message and action, filled in
            // handleRequest.
            holder.txnTimeLabel.setText((CharSequence) notifications.get(position).get("title"));
            holder.timeLabel.setText((CharSequence) notifications.get(position).get("timestamp"));
            holder.billNoLabel.setText((CharSequence) notifications.get(position).get("message"));


            try {
                // Any exception while reading the bitmap is caught, so the row's text still shows.
                holder.operatorImage.setImageBitmap(images[position]);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        /**
         * One list row. A tap opens its context menu, whose item ids 0 and 1 are handled in
         * onMenuItemClick.
         */
        public final class NotificationViewHolder extends RecyclerView.ViewHolder implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnCreateContextMenuListener {
            final TextView timeLabel;
            final TextView txnTimeLabel;
            final TextView billNoLabel;
            final ImageView operatorImage;
            int position;

            NotificationViewHolder(final View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                itemView.setOnCreateContextMenuListener(this);
                timeLabel = (TextView) itemView.findViewById(R.id.time_label);
                txnTimeLabel = (TextView) itemView.findViewById(R.id.txntime_label);
                billNoLabel = (TextView) itemView.findViewById(R.id.billno_label);
                operatorImage = (ImageView) itemView.findViewById(R.id.operator_imageview);
            }

            @Override
            public void onClick(final View v) {

                // With long click turned off, a plain tap is the way this row reaches its context
                // menu.
                v.setLongClickable(false);
                getActivity().openContextMenu(v);

            }

            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                try {
                    Log.e("saction is", notifications.get(this.position).get("action"));
                    // Id 0 is delete, which onCreateContextMenu adds for every row.
                    if (item.getItemId() == 0) {
                        Toast.makeText(getActivity(), "delete called", Toast.LENGTH_SHORT).show();
                        SQLiteDatabase myDB = null;
                        myDB =
                                getActivity().openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
                        myDB.enableWriteAheadLogging();
                        try {
                            // Deletes by timestamp, so every stored row sharing this timestamp is
                            // removed, while only this one entry leaves the list.
                            myDB.execSQL("delete from notifications where timestamp= ?",
                                    new Object[]{notifications.get(this.position).get("timestamp")});

                            Log.i("check", "delete complete");
                            notifications.remove(this.position);
                            // Shifts later bitmaps down one slot so images stays aligned with the
                            // list. For example, with 4 slots and position 1, slots 2 and 3 move
                            // to 1 and 2, and slot 3 is then set to null.
                            System.arraycopy(images, this.position + 1, images, this.position,
                                    images.length - this.position - 1);
                            images[images.length - 1] = null;

                            // Refreshes every row so each holder rebinds and picks up its new
                            // position.
                            adapter.notifyDataSetChanged();

                        } catch (final Exception e) {
                            Log.e("err", "no table to delete");
                        }
                    } else if (item.getItemId() == 1) {
                        final String url = (String) notifications.get(this.position).get("action");
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        NotifyFragment.this.startActivity(i);
                    }
                } catch (final Exception e) {
                    try {
                        e.printStackTrace();
                    } catch (final Exception e1) {
                        Log.e(" exception ", e1.toString());
                        e1.printStackTrace();
                    }
                }
                // Reports the item as handled whether or not the steps above succeeded.
                return true;
            }

            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(Menu.NONE, 0, 0, R.string.delete).setOnMenuItemClickListener(this);

                if (notifications.get(this.position).get("action").contains("https://")) {
                    menu.add(Menu.NONE, 1, 1, R.string.drawer_open).setOnMenuItemClickListener(this);
                }
            }
        }
    }

    /**
     * A raw AsyncTask, so parameters and result are plain Objects and are cast by hand. The result
     * is a resultKey string.
     */
    final class HistoryTask extends AsyncTask {
        /**
         * Created from the activity when the task is constructed, so the task must be built while
         * the fragment is attached.
         */
        final ProgressDialog runRequest = new ProgressDialog(getActivity());

        @Override
        protected Object doInBackground(final Object[] params) {
            // Runs off the main thread; all view updates wait for onPostExecute.
            return handleRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            final String resultTask = (String) result;
            try {
                super.onPostExecute(resultTask);
                // Dismissed first so the dialog closes whatever result arrives.
                runRequest.dismiss();
                switch (resultTask) {
                    case "get_notifications_executed": {
                        // Status 0 means the load completed. An empty table still binds an adapter
                        // with no rows and leaves emptyTextView hidden.
                        if (status == 0) {
                            try {
                                adapter = new NotificationAdapter(notificationList);
                                historyRecyclerView.setAdapter(adapter);
                            } catch (final Exception e) {
                                emptyTextView.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(),
                                        getString(R.string.msg_norecords),
                                        Toast.LENGTH_SHORT).show();
                                Log.e("Error", "in his post execute");
                                e.printStackTrace();
                            }
                        } else if (status == 1) {
                            emptyTextView.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), getString(R.string.msg_norecords),
                                    Toast.LENGTH_SHORT).show();
                            Log.e("Unknown error", errorMessage);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.msg_norecords),
                                    Toast.LENGTH_SHORT).show();
                            Log.e("No records found!", errorMessage);
                        }
                        break;
                    }
                    case "update_favorites_executed": {
                        Toast.makeText(getActivity(), R.string.msg_favorite_added,
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case "remove_favourites_executed": {
                        Toast.makeText(getActivity(), R.string.msg_favorite_removed,
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Reached from the delete_notification request. It shows the server's
                    // status_msg, and a missing response or key lands in the inner catch.
                    case "send_dispute_executed": {
                        Log.e("inside", "dipute execurted");
                        try {
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), response.getString("status_msg"),
                                    Toast.LENGTH_LONG).show();
                        } catch (final Exception e) {
                            Log.e("Crash", "Crash at send dispute\n" + e.toString());
                        }
                        break;
                    }
                    // Any other key, including an empty one, shows nothing.
                    default:
                }
            } catch (final Exception e) {
                // A null result makes the switch throw, which ends here with the no-records toast.
                Log.e("error", "error on history post execute" + "\n" + e.toString());
                e.printStackTrace();
                Toast.makeText(getActivity(),
                        getString(R.string.msg_norecords),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            runRequest.setCancelable(false);
            runRequest.setMessage(loadingMessage);
            runRequest.show();
        }

        private String handleRequest(final String... params) {
            switch (params[0]) {
                case "get_notifications": {
                    try {
                        // Cleared first so that a repeated load does not append duplicates.
                        notificationList.clear();
                        Log.d("start soap", "soap");
                        final long startTime = System.currentTimeMillis();
                        SQLiteDatabase myDB = null;
                        myDB =
                                getActivity().openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
                        // Sorted descending on the stored timestamp values, so the adapter shows
                        // rows in that order.
                        final Cursor testCursor = myDB.rawQuery("select * from notifications ORDER BY timestamp DESC", null);
                        messages = new String[testCursor.getCount()];
                        // Sized to the row count before reading, so each cursor position has a
                        // slot.
                        images = new Bitmap[testCursor.getCount()];
                        if (testCursor.moveToFirst()) {
                            do {
                                final HashMap<String, String> notificationString = new HashMap<>();
                                notificationString.put("message", testCursor.getString(testCursor
                                        .getColumnIndex("message")));
                                notificationString.put("title", testCursor.getString(testCursor
                                        .getColumnIndex("title")));
                                notificationString.put("timestamp", testCursor.getString(testCursor
                                        .getColumnIndex("timestamp")));
                                notificationString.put("action", testCursor.getString(testCursor
                                        .getColumnIndex("action")));

                                Log.i("action is ", testCursor.getString(testCursor
                                        .getColumnIndex("action")));
                                try {
                                    final ByteArrayInputStream ims = new ByteArrayInputStream(testCursor.getBlob(testCursor
                                            .getColumnIndex("image")));
                                    // The cursor position equals the index this row will take in
                                    // notificationList, because rows are added in cursor order. A
                                    // null blob makes the stream constructor throw, which is
                                    // caught and leaves the slot null.
                                    images[testCursor.getPosition()] = BitmapFactory.decodeStream(ims);

                                } catch (final Exception e) {
                                    Log.i("content", "unavailable");
                                }


                                notificationList.add(notificationString);
                            } while (testCursor.moveToNext());
                        }
                        testCursor.close();
                        myDB.close();

                        final SharedPreferences.Editor editor = prefs.edit();
                        // Stores the number of rows loaded as a string, the same form the
                        // clear-all path uses when it writes "0".
                        editor.putString("notification_count", String.valueOf(testCursor.getCount()));
                        editor.apply();

                        Log.d("Total elapsed soap", String.valueOf(System.currentTimeMillis() - startTime));
                        // Taken only after every row was read, so a failed load leaves the
                        // previous snapshot.
                        cachedNotifications = new ArrayList<>(notificationList);
                        status = 0;
                        resultKey = "get_notifications_executed";
                    } catch (final Exception e) {
                        // Any failure while reading sets status 1 and keeps the exception text for
                        // onPostExecute to log.
                        status = 1;
                        errorMessage = e.toString();
                        resultKey = "get_notifications_executed";
                        e.printStackTrace();
                    }
                    break;
                }
                case "delete_notification": {
                    try {
                        // Builds the body from the stored login id, txnId and disputeType, so
                        // those fields must be set before this request runs.
                        final JSONObject jsonRequest = new JSONObject();
                        jsonRequest.put("loginid", prefs.getString("loginid", ""));
                        jsonRequest.put("txn_id", txnId);
                        jsonRequest.put("type", "");
                        jsonRequest.put("dispute_type", disputeType);
                        final ApiClient httpApi = ApiClient.getInstance(getActivity());
                        // The parsed reply is kept in response for onPostExecute to read
                        // status_msg from.
                        response = httpApi.requestJson("Data/ManageDisputes",
                                jsonRequest.toString());
                        resultKey = "send_dispute_executed";
                    } catch (final Exception e) {
                        Log.e("fatal", "error on update favourites" + e.toString());
                        // onPostExecute's dispute branch reads response, not status, so after a
                        // failure it reads whatever response held before.
                        status = 4;
                        errorMessage = e.toString();
                        resultKey = "send_dispute_executed";

                    }
                    break;
                }
                case "update_favorites": {

                    try {
                        final JSONObject jsonRequest = new JSONObject();

                        jsonRequest.put("txn_id", txnId);
                        jsonRequest.put("favourite_name", "");
                        // Saving and removing a favourite use the same Data/UpdateFavourites
                        // endpoint and differ only in type, save or remove.
                        jsonRequest.put("type", "save");

                        final ApiClient httpApi = ApiClient.getInstance(getActivity());
                        response = httpApi.requestJson("Data/UpdateFavourites",
                                jsonRequest.toString());

                        resultKey = "update_favorites_executed";

                    } catch (final Exception e) {
                        Log.e("fatal", "error on update favourites" + e.toString());
                        status = 4;
                        errorMessage = e.toString();
                        resultKey = "update_favorites_executed";

                    }
                    break;
                }
                case "remove_favourites": {
                    // Set before the try, so it holds whether or not the request succeeds.
                    resultKey = "remove_favourites_executed";

                    try {
                        final JSONObject jsonRequest = new JSONObject();
                        jsonRequest.put("txn_id", txnId);
                        jsonRequest.put("favourite_name", "");
                        jsonRequest.put("type", "remove");

                        final ApiClient httpApi = ApiClient.getInstance(getActivity());
                        response = httpApi.requestJson("Data/UpdateFavourites",
                                jsonRequest.toString());
                        // Unlike update_favorites, success here resets status to 0.
                        status = 0;
                        resultKey = "remove_favourites_executed";

                    } catch (final Exception e) {
                        Log.e("crash", e.toString());
                        resultKey = "remove_favourites_executed";

                        e.printStackTrace();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // Request types with no case fall through here with resultKey unchanged.
            return resultKey;
        }

        @Override
        protected void onProgressUpdate(final Object... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {

        }
    }


}
