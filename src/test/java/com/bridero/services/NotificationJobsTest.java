/*
 * Robolectric tests that push Firebase data messages straight into PushListenerService and check
 * what follows: the shown notifications, the rows of the notifications table in the
 * "mobilecodes_db" database, the "notification_count" preference and the screens. Each test first
 * brings up the home screen through a fresh Host. The test then feeds messages built by push and
 * drives the notification list on MainpageActivity. The static helpers hold no state of their own;
 * they read the app's default preferences and database directly. The unread count is written off
 * the test thread, so it is polled through awaitCount rather than read once.
 */
package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notifications (the toolbar bell, the list, a row's delete and open-link, clear all, the badge)
 * and push messages (a data message stored and shown; user_upgrade recreating the home; a new token).
 */
@RunWith(AppTestRunner.class)
public class NotificationJobsTest {

    /** A data message as Firebase delivers it: the key "message" holds the JSON text. */
    static RemoteMessage push(String id, String title, String message, String url, String urlAction) throws Exception {
        JSONObject body = new JSONObject().put("title", title).put("message", message)
                .put("url", url).put("url_action", urlAction);
        // Only the message id differs between the messages of a test; the builder's target string
        // is the same for all of them.
        return new RemoteMessage.Builder("1234567890@fcm.googleapis.com")
                .setMessageId(id).addData("message", body.toString()).build();
    }

    static void receive(RemoteMessage message) {
        // A new service is built and created on each call, and its handler is called directly on
        // the test thread, so no messaging delivery path runs.
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived(message);
    }

    static MainpageActivity home(Host host) {
        // Waits up to 30 s for the home grid to hold more than three children, the sign that the
        // tiles have loaded, and returns that activity.
        return host.launch().runUntil(MainpageActivity.class, activity -> {
            RecyclerView grid = activity.findViewById(R.id.mainpage_recyclerview);
            return grid != null && grid.getChildCount() > 3;
        }, 30000);
    }

    private static String count() {
        // The default "none" keeps an unset count apart from a stored "0".
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("notification_count", "none");
    }

    /** The service counts the unread rows on a thread of its own: waits for the count to settle. */
    private static String awaitCount(String expected) throws InterruptedException {
        // Polls every 20 ms for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!count().equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The last value read is returned even on timeout, so the caller's assertEquals reports
        // the actual count instead of this helper throwing.
        return count();
    }

    private static int storedRows() {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("mobilecodes_db", Context.MODE_PRIVATE, null);
        // "select *" with getCount counts every stored notification. The cursor closes with the
        // try block.
        try (Cursor c = db.rawQuery("select * from notifications", null)) {
            return c.getCount();
        }
    }

    /** Presses an entry of the context menu the row's tap opened. */
    private static void choose(String entry) {
        // The tap on a row opens its menu as the latest dialog. The helper fails unless that
        // dialog is a showing platform AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no context menu", dialog instanceof AlertDialog && dialog.isShowing());
        ListView entries = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are matched by the text of their adapter item, so the labels must match
            // exactly.
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, entries.getAdapter().getItemId(i));
                // Idling the main looper runs whatever the click handler posted before the caller
                // checks the result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry carries the text.
        throw new AssertionError("no menu entry " + entry);
    }

    private static RecyclerView notifyList(Activity activity) {
        // This is null while the list isn't part of the current layout, which is why the wait
        // predicates check for null first.
        return activity.findViewById(R.id.history_recyclerview);
    }

    @Test
    public void aPushMessageIsStoredCountedAndShownAndItsNotificationOpensTheList() throws Exception {
        Host host = new Host();
        home(host);
        // The empty image url means no picture; the last argument is the link the notification
        // carries.
        receive(push("m-35", "Diwali offer", "10% cashback on recharges", "", "https://offers.example/diwali"));

        // the notification "Offers" with the title and text, opening the home's notification list
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is shown, so the message was neither shown twice nor dropped.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Offers", notification.getChannelId());
        assertEquals("Diwali offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("10% cashback on recharges", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, storedRows());
        // The row is stored at once, but the unread count is written on the service's own thread
        // and has to be awaited.
        assertEquals("unread count", "1", awaitCount("1"));
        // the provider reads one row by its id: that notification alone, or a service code
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // With this message the first row in the table, its id is 1. Id 2 does not exist, and the
        // service_codes path answers from another table of the same provider.
        try (Cursor stored = resolver.query(android.net.Uri.parse("content://com.bridero.services.provider/notifications/1"), null, null, null, null);
             Cursor absent = resolver.query(android.net.Uri.parse("content://com.bridero.services.provider/notifications/2"), null, null, null, null);
             Cursor code = resolver.query(android.net.Uri.parse("content://com.bridero.services.provider/service_codes/1"), null, null, null, null)) {
            assertEquals(1, stored.getCount());
            assertEquals(0, absent.getCount());
            // The service code row exists and has an "operator" column.
            assertTrue(code.moveToFirst() && code.getColumnIndex("operator") >= 0);
        }

        // getSavedIntent gives the intent wrapped by the notification's PendingIntent, which the
        // test then starts by hand.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.bridero.services.Notify", open.getAction());
        // Starting that intent leads to the notification list on the home activity; the wait ends
        // when the list shows exactly one row.
        MainpageActivity list = host.start(open).runUntil(MainpageActivity.class,
                a -> notifyList(a) != null && notifyList(a).getChildCount() == 1, 10000);
        List<String> texts = Host.visibleTexts(list);
        assertTrue(texts.toString(), texts.contains("Diwali offer"));
        assertTrue(texts.toString(), texts.contains("10% cashback on recharges"));
        // and the message shows in a snackbar
        TextView snackbar = list.findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar view is looked up by the material library's own id.
        assertNotNull("no snackbar", snackbar);
        assertEquals("10% cashback on recharges", snackbar.getText().toString());
    }

    @Test
    public void theBellListsTheNotificationsAndARowDeletesOrOpensItsLinkAndClearAllEmptiesThem() throws Exception {
        Host host = new Host();
        home(host);
        // An url_action of "none" gives a row with no link; the later menu check depends on it.
        receive(push("m-1", "Cashback", "Flat 50 back on DTH", "", "https://offers.example/dth"));
        receive(push("m-2", "Welcome", "Thanks for joining", "", "none"));
        assertEquals(2, storedRows());
        // Two unread messages give the count "2".
        assertEquals("unread count", "2", awaitCount("2"));

        // the next start of the app shows the unread count on the bell
        MainpageActivity home = home(host.launch());
        TextView badge = home.findViewById(R.id.notify_text);
        assertNotNull("bell", badge);
        assertEquals("2", badge.getText().toString());

        // The bell turns the home activity into the notification list, so the wait is still on
        // MainpageActivity.
        home.findViewById(R.id.notify_image).performClick();
        MainpageActivity list = host.runUntil(MainpageActivity.class,
                a -> notifyList(a) != null && notifyList(a).getChildCount() == 2, 10000);
        assertTrue(Host.visibleTexts(list).toString(), Host.visibleTexts(list).contains("My Notifications"));

        // a row with an https link: Delete and Open; Open views the link
        View withLink = rowTitled(list, "Cashback");
        // The tap opens the row's context menu. Idling lets the dialog show before choose looks
        // for it.
        withLink.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose("Open");
        // Open starts ACTION_VIEW on the row's https link, read from the activity's shadow.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertNotNull("Open started nothing", view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://offers.example/dth", view.getDataString());

        // a row without a link offers only Delete, which takes it off the list
        View plain = rowTitled(list, "Welcome");
        plain.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // A row without a link gets a one-entry menu.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        choose("Delete");
        // Delete removes only the tapped row, so one row, "Cashback", remains.
        host.runUntil(MainpageActivity.class, a -> notifyList(a).getChildCount() == 1, 5000);
        assertEquals("Cashback", ((TextView) notifyList(list).getChildAt(0).findViewById(R.id.txntime_label)).getText().toString());

        // CLEAR ALL, confirmed, empties the list, the store and the count
        androidx.appcompat.widget.Toolbar bar = list.findViewById(R.id.history_toolbar);
        // The toolbar item is triggered by id, with no overflow menu opened.
        bar.getMenu().performIdentifierAction(R.id.action_clearall, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The clear-all confirmation is an androidx AlertDialog, unlike the platform AlertDialog
        // used for the row menu.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(MainpageActivity.class, a -> notifyList(a).getChildCount() == 0, 5000);
        assertEquals(0, storedRows());
        // Clearing resets the count to "0" before the call returns, so no polling is needed here.
        assertEquals("0", count());
    }

    private static View rowTitled(Activity activity, String title) {
        RecyclerView rows = notifyList(activity);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows are matched on the txntime_label text. Only attached children are searched, so
            // the row must be on screen.
            TextView label = rows.getChildAt(i).findViewById(R.id.txntime_label);
            if (label.getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        // Reached when no attached row carries the title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aUserUpgradeMessageRemakesTheHomeWhileSyncDoesNotAndAnOfferWithAnUnfetchableImageIsStillStored() throws Exception {
        Host host = new Host();
        MainpageActivity home = home(host);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // an offer whose image can't be fetched is stored and shown without it; "sync" is sent on, and the home ignores it
        receive(push("m-img", "Big sale", "Up to 20% off", "http://127.0.0.1:9/sale.png", "https://offers.example/sale"));
        receive(push("m-sync", "sync", "", "", ""));
        // A step runs any reaction to "sync"; the same home instance must still be on top.
        host.step();
        assertSame(home, host.top());
        assertEquals(1, storedRows());
        // The offer is the only notification shown; "sync" added none.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // "user_upgrade" makes the home again, and is neither stored nor shown
        receive(push("m-up", "user_upgrade", "", "", ""));
        // The wait ends only when a MainpageActivity instance other than the first one is on top.
        MainpageActivity again = host.runUntil(MainpageActivity.class, a -> a != home, 5000);
        assertEquals(1, storedRows());
        // The stored rows and the shown notifications are still one each, so user_upgrade added
        // neither.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // a new token reaches the instance service, which hands it to Firebase's own handling
        Robolectric.buildService(PushInstanceListenerService.class).create().get().onNewToken("token-2");
        host.step();
        // A new token leaves the current home in place.
        assertSame(again, host.top());
    }
}
