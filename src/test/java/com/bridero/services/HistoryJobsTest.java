package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** History, payment status, complaints, refunds and pay again, from the start as a person goes. */
@RunWith(AppTestRunner.class)
public class HistoryJobsTest {

    /** The history lists the payments made; search, sort by amount, the status filter and the statistics chart. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void historyIsSearchedSortedFilteredAndCharted() {
        Host host = new Host();
        String mobile = "9813130001";
        MainpageActivity home = Host.logIn(host, mobile);
        paid(mobile, "Airtel DTH", "12345678", 299);
        paid(mobile, "Dish TV DTH", "87654321", 153);
        notPaid(mobile, "Sun Direct DTH", "11112222", 500);
        HistoryFragment history = openHistory(host, home);
        assertEquals(3, rows(history).size());
        assertEquals(List.of("FAILURE", "SUCCESS", "SUCCESS"), column(history, R.id.txn_status_label));
        // an agent sees the commission of each payment (1 % on the Basic plan)
        assertEquals(List.of("0.0", "1.53", "2.99"), column(history, R.id.comn_amount_label));

        SearchView search = (SearchView) toolbarItem(home, R.id.action_search).getActionView();
        search.setQuery("dish", false);
        host.step();
        assertEquals(List.of("Dish TV DTH"), column(history, R.id.operatorname_label));
        search.setQuery("", false);
        host.step();

        choose(host, home, R.id.action_filter, "Amount");
        assertEquals(List.of("500", "299", "153"), column(history, R.id.history_amount_label));

        choose(host, home, R.id.action_sort, home.getString(R.string.success));
        assertEquals(List.of("Dish TV DTH", "Airtel DTH"), column(history, R.id.operatorname_label));
        assertEquals("2 transactions found", ShadowToast.getTextOfLatestToast());

        pass(host, 1100);
        history.getView().findViewById(R.id.statistics_button).performClick();
        HistoryLegend legend = host.runUntil(HistoryLegend.class, a -> true, 10000);
        PieData data = ((PieChart) legend.findViewById(R.id.chart)).getData();
        assertEquals(1, data.count());
        assertEquals("DTH", data.label(0));
        assertEquals(2f, data.value(0), 0f);
    }

    /** History date range: DatePickerActivity wants both dates; the range picked reloads the history for it. */
    @Test
    public void dateRangeNeedsBothDatesAndReloadsTheHistory() {
        Host host = new Host();
        String mobile = "9813130002";
        MainpageActivity home = Host.logIn(host, mobile);
        paid(mobile, "Airtel DTH", "12345678", 299);
        HistoryFragment history = openHistory(host, home);
        assertEquals(1, rows(history).size());

        pass(host, 1100);
        history.getView().findViewById(R.id.agent_date_textview).performClick();
        DatePickerActivity picker = host.runUntil(DatePickerActivity.class, a -> true, 10000);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        pickDay(host, picker.findViewById(R.id.calender_view), 1);
        picker.findViewById(R.id.date_select_button).performClick();
        host.step();
        assertEquals("Please select both the dates !!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        pickDay(host, picker.findViewById(R.id.calender_view2), today);
        picker.findViewById(R.id.date_select_button).performClick();
        host.runUntil(MainpageActivity.class, a -> a == home && rows(history).size() == 1, 15000);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        java.util.Locale en = new java.util.Locale("en");
        assertEquals(new java.text.SimpleDateFormat("MMM d, yyyy", en).format(first.getTime()) + "  to  "
                        + new java.text.SimpleDateFormat("MMM d,yyyy", en).format(new java.util.Date()),
                ((TextView) history.getView().findViewById(R.id.agent_date_textview)).getText().toString());
    }

    /** A history row's "Pay again" opens the bill form filled with the row's operator, number and amount. */
    @Test
    public void payAgainOpensTheBillFormFilledIn() {
        Host host = new Host();
        String mobile = "9813130003";
        MainpageActivity home = Host.logIn(host, mobile);
        paid(mobile, "Airtel DTH", "12345678", 299);
        txn(mobile, "TicketBooking", "Flight", "Domestic", "BLR-DEL", 4200, "NB", "Failed", false);
        HistoryFragment history = openHistory(host, home);
        // newest first: row 0 is the flight, which can't be paid again from here
        assertEquals(List.of(home.getString(R.string.claim_dispute)), menuTitles(host, history, 0));
        dismissDialogs();

        rowMenu(host, history, 1, home.getString(R.string.pay_again));
        host.runUntil(MainpageActivity.class, a -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("paybills");
            return f != null && f.getView() != null && text(f.getView(), R.id.payment_amount_text_layout).length() > 0;
        }, 15000);
        Fragment form = home.getSupportFragmentManager().findFragmentByTag("paybills");
        assertEquals("Airtel DTH", text(form.getView(), R.id.operatorname_text_layout));
        assertEquals("12345678", text(form.getView(), R.id.input1_text_layout));
        assertEquals("299", text(form.getView(), R.id.payment_amount_text_layout));
    }

    /** "Check Payment Status" on a row shows the backend's status of that payment; a BBPS bill shows its BBPS details. */
    @Test
    public void paymentStatusIsShownForARow() {
        Host host = new Host();
        String mobile = "9813130004";
        MainpageActivity home = Host.logIn(host, mobile);
        String recharge = paid(mobile, "Airtel DTH", "12345678", 299);
        paidBbpsBill(mobile, "9876543210", 450);
        HistoryFragment history = openHistory(host, home);
        // newest first: row 0 is the BBPS bill
        assertEquals("#" + recharge, column(history, R.id.txn_id_label).get(1));

        rowMenu(host, history, 1, "Check Payment Status");
        String message = message(waitDialog(host, "Payment Status"));
        assertTrue(message, message.contains("Txn Reference ID : " + recharge));
        assertTrue(message, message.contains("Status : SUCCESS"));
        dismissDialogs();

        rowMenu(host, history, 0, "Check Payment Status");
        message = message(waitDialog(host, "Payment Status"));
        assertTrue(message, message.contains("Biller ID : APOS"));
        assertTrue(message, message.contains("Status : SUCCESS"));
    }

    /** A complaint on a failed payment, with a reason of more than five characters; then its status. */
    @Test
    public void complaintIsRaisedAndItsStatusChecked() {
        Host host = new Host();
        String mobile = "9813130005";
        MainpageActivity home = Host.logIn(host, mobile);
        String txnId = notPaid(mobile, "Airtel DTH", "12345678", 299);
        HistoryFragment history = openHistory(host, home);
        assertFalse(rows(history).get(0).findViewById(R.id.comn_layout).isShown());   // a user (USR) has no commission

        rowMenu(host, history, 0, home.getString(R.string.claim_dispute));
        AlertDialog dialog = waitDialog(host, "Raise Complaint");
        View submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(submit.isEnabled());
        RadioGroup reasons = dialog.findViewById(R.id.dispute_radiogroup);
        ((RadioButton) reasons.getChildAt(reasons.getChildCount() - 1)).performClick();   // "Other"
        EditText reason = dialog.findViewById(R.id.dreason_textview);
        assertTrue(reason.isShown());
        assertFalse(submit.isEnabled());
        type(reason, "Late!");
        assertFalse(submit.isEnabled());   // five characters are not enough
        type(reason, " Recharge not credited");
        assertTrue(submit.isEnabled());
        submit.performClick();
        String message = message(waitDialog(host, "Complaint Status"));
        assertTrue(message, message.startsWith("Complaint ID : CMP"));
        String complaintId = message.substring("Complaint ID : ".length(), message.indexOf('\n'));
        dismissDialogs();
        assertEquals("Late! Recharge not credited", backend.BackendServer.complaintReason(txnId));

        assertEquals(List.of("DISPUTE"), column(history, R.id.txn_status_label));
        rowMenu(host, history, 0, "Check Complaint Status");
        message = message(waitDialog(host, "Complaint Status"));
        assertTrue(message, message.contains("Complaint ID : " + complaintId));
        assertTrue(message, message.contains("Complaint Status : ASSIGNED"));
    }

    /** The refund status of a refunded payment is asked of PayU, which can't be reached: the status is unavailable. */
    @Test
    public void refundStatusIsUnavailableWhenPayUCannotBeReached() {
        Host host = new Host();
        String mobile = "9813130006";
        MainpageActivity home = Host.logIn(host, mobile);
        String txnId = notPaid(mobile, "Airtel DTH", "12345678", 299);
        backend.BackendServer.refundAtGateway(txnId);
        HistoryFragment history = openHistory(host, home);

        rowMenu(host, history, 0, home.getString(R.string.check_refund_stats));
        String unavailable = home.getString(R.string.status_unavailable);
        host.runUntil(MainpageActivity.class, a -> unavailable.equals(ShadowToast.getTextOfLatestToast()), 70000);
    }

    /** The dispute flag chooses the answer: a resolved complaint ("0") asks to reopen and is reopened for a chosen reason; an open one still offers its status after the reload. */
    @Test
    public void disputeFlagChoosesReopenOrComplaintStatus() {
        Host host = new Host();
        String mobile = "9813130007";
        MainpageActivity home = Host.logIn(host, mobile);
        String resolved = notPaid(mobile, "Airtel DTH", "12345678", 299);
        notPaid(mobile, "Dish TV DTH", "87654321", 153);
        HistoryFragment history = openHistory(host, home);
        // newest first: row 0 is Dish TV, row 1 Airtel
        for (int row = 0; row < 2; row++) {
            rowMenu(host, history, row, home.getString(R.string.claim_dispute));
            AlertDialog dialog = waitDialog(host, "Raise Complaint");
            RadioGroup reasons = dialog.findViewById(R.id.dispute_radiogroup);
            ((RadioButton) reasons.getChildAt(0)).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitDialog(host, "Complaint Status");
            dismissDialogs();
        }
        backend.BackendServer.resolveComplaint(resolved);
        history = openHistory(host, home);

        rowMenu(host, history, 1, home.getString(R.string.claim_dispute));
        AlertDialog reopen = waitDialog(host, null);
        assertEquals(home.getString(R.string.dispute_reopen), message(reopen));
        reopen.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog reasons = waitDialog(host, null);
        ((RadioButton) ((RadioGroup) reasons.findViewById(R.id.dispute_radiogroup)).getChildAt(0)).performClick();
        assertTrue(reasons.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        reasons.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(message(waitDialog(host, "Complaint Status")).contains("Complaint reopened"));
        dismissDialogs();
        rowMenu(host, history, 0, "Check Complaint Status");
        assertTrue(message(waitDialog(host, "Complaint Status")).contains("Complaint Status : ASSIGNED"));
    }

    // ---- payments recorded by the backend stand-in ----
    // The payments are made with the requests the payment screen sends (Txn/CreateTxn, then
    // Txn/PerformTxn), through the app's own client and session; PaymentJobsTest drives the payment screens.

    /** A DTH recharge paid from the agent wallet (the user becomes an agent with a balance). */
    private static String paid(String mobile, String operator, String number, int amount) {
        try {
            backend.BackendServer.approveAgent(mobile, 5000);
        } catch (IllegalArgumentException ignored) {
        }
        return txn(mobile, "Recharge", "DTH", operator, number, amount, "W", "Pending", false);
    }

    /** A BBPS bill (Airtel Postpaid) paid from the agent wallet. */
    private static String paidBbpsBill(String mobile, String number, int amount) {
        return txn(mobile, "Bill Payments", "Mobile Postpaid", "Airtel Postpaid", number, amount, "W", "Pending", true);
    }

    /** A DTH recharge by net banking that the gateway reports as failed. */
    private static String notPaid(String mobile, String operator, String number, int amount) {
        return txn(mobile, "Recharge", "DTH", operator, number, amount, "NB", "Failed", false);
    }

    private static String txn(String mobile, String category, String subcategory, String operator, String number, int amount,
                               String mode, String status, boolean bbps) {
        try {
            ApiClient client = ApiClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
            org.json.JSONObject created = client.requestJson("Txn/CreateTxn", new org.json.JSONObject()
                    .put("loginid", mobile).put("amount", String.valueOf(amount)).put("final_amount", String.valueOf(amount))
                    .put("category", category).put("subcategory", subcategory).put("operator", operator).put("billno", number)
                    .put("payment_through", mode).put("is_bbps", bbps).toString());
            String id = created.getJSONObject("data").getString("txn_id");
            client.requestJson("Txn/PerformTxn", new org.json.JSONObject().put("loginid", mobile).put("txn_id", id)
                    .put("payment_status", status).put("payment_through", mode).put("op_type", "proceed").toString());
            return id;
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- a person's steps ----

    /** Lets the given time pass on the device's clock (taps are debounced by it), running what falls due. */
    static void pass(Host host, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.step();
    }

    /** The bottom bar's History button; waits for the list (or its empty message). */
    private static HistoryFragment openHistory(Host host, MainpageActivity home) {
        openHistoryTap(host, home);
        host.runUntil(MainpageActivity.class, a -> {
            HistoryFragment h = history(a);
            if (h == null || h.getView() == null) return false;
            RecyclerView list = h.getView().findViewById(R.id.history_recyclerview);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    || h.getView().findViewById(R.id.emptyhistory_textview).isShown();
        }, 15000);
        return history(home);
    }

    private static void openHistoryTap(Host host, MainpageActivity home) {
        HistoryFragment old = history(home);
        if (old != null) {
            pressBack(host, home);
        }
        pass(host, 1100);
        home.findViewById(R.id.history_button).performClick();
        host.step();
    }

    private static void pressBack(Host host, MainpageActivity home) {
        home.onBackPressed();
        pass(host, 500);
    }

    private static HistoryFragment history(MainpageActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment && f.isVisible()) return (HistoryFragment) f;
        }
        return null;
    }

    private static List<View> rows(HistoryFragment history) {
        RecyclerView list = history.getView().findViewById(R.id.history_recyclerview);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> column(HistoryFragment history, int id) {
        List<String> out = new ArrayList<>();
        for (View row : rows(history)) out.add(((TextView) row.findViewById(id)).getText().toString());
        return out;
    }

    /** Types the text key by key, as the field's watcher sees it on a device. */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    private static String text(View root, int layoutId) {
        return ((TextInputLayout) root.findViewById(layoutId)).getEditText().getText().toString();
    }

    /** Taps a row: the titles of the menu it opens. */
    private static List<String> menuTitles(Host host, HistoryFragment history, int index) {
        pass(host, 1100);
        rows(history).get(index).performClick();
        host.step();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull("no row menu", menu);
        ListView items = ((android.app.AlertDialog) menu).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    /** Taps a row and picks an item of the menu it opens. */
    private static void rowMenu(Host host, HistoryFragment history, int index, String item) {
        List<String> titles = menuTitles(host, history, index);
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = titles.indexOf(item);
        if (i < 0) throw new AssertionError("no " + item + " in " + titles);
        items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
        host.step();
    }

    /** The toolbar's menu item, as laid out. */
    private static MenuItem toolbarItem(MainpageActivity home, int id) {
        androidx.appcompat.widget.Toolbar bar = home.findViewById(R.id.history_toolbar);
        return bar.getMenu().findItem(id);
    }

    /** Taps a toolbar item that opens a popup menu and picks one of its entries. */
    private static void choose(Host host, MainpageActivity home, int toolbarId, String entry) {
        pass(host, 1100);
        home.findViewById(toolbarId).performClick();
        host.step();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (entry.contentEquals(item.getTitle())) {
                popup.getMenu().performIdentifierAction(item.getItemId(), 0);
                host.step();
                return;
            }
        }
        throw new AssertionError("no " + entry);
    }

    /** Taps a day of the shown month on a calendar (through its day grid's accessibility actions, as TalkBack does). */
    private static void pickDay(Host host, CalendarView calendar, int day) {
        for (int i = 0; i < 50 && !calendar.getGlobalVisibleRect(new android.graphics.Rect()); i++) {
            pass(host, 100);   // the page with this calendar slides in
        }
        View month = shownMonth(calendar);
        assertNotNull("no month shown", month);
        assertTrue(month.getAccessibilityNodeProvider().performAction(day, AccessibilityNodeInfo.ACTION_CLICK, null));
        host.step();
    }

    /** The month page the calendar's pager shows. */
    private static View shownMonth(View v) {
        if (v.getClass().getName().equals("android.widget.DayPickerViewPager")) {
            ViewGroup pager = (ViewGroup) v;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View m = shownMonth(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for an AppCompat dialog with that title (any title when null) to show. */
    private static AlertDialog waitDialog(Host host, String title) {
        host.runUntil(Activity.class, a -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof AlertDialog) || !d.isShowing()) return false;
            if (title == null) return true;
            TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
            return t != null && title.contentEquals(t.getText());
        }, 15000);
        return latestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void dismissDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }
        ShadowDialog.reset();
    }
}
