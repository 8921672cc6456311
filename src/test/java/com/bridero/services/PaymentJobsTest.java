/*
 * End-to-end Robolectric tests of the payment flows, each logging a user in through Host and
 * walking the screens with the helpers at the end of the class. The helpers move a device clock
 * forward (pass), run due work (host.step), type key by key, and find rows by their text. Checks
 * read on-screen texts, field errors, toasts, notifications and the default SharedPreferences. The
 * backend.BackendServer is shared state: tests set agent wallet balances on it with approveAgent,
 * and one test stops and restarts it. Every tap waits a second on the device clock first, because
 * the screens ignore taps that come closer together.
 */
package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Recharge, bill pay, quick pay, offers, payment, saved cards and the offline retry,
 * each from the start as a user goes, and the input checks and fee rules they rest on.
 */
@RunWith(AppTestRunner.class)
public class PaymentJobsTest {

    /**
     * Paid by UPI (VPA): a mobile recharge whose circle comes from the number series and whose
     * amount comes from a plan; paid by a UPI collect request that nobody approves, so after the
     * 200 s wait the payment is cancelled and the summary shows it failed.
     */
    @Test
    public void mobileRechargeWithAPlanPaidByUpiCollectThatTimesOut() {
        // Logging in and then reopening lets the splash sync the user's settings before the home
        // is used.
        Host host = new Host();
        Host.logIn(host, "9812000001");
        MainpageActivity home = reopen(host);
        clickTile(host, home, "Mobile Recharge");
        clickRow(host, home, "Airtel");
        // Half a second lets the operator's form finish setting up before anything is typed into
        // it.
        pass(host, 500);
        type(host, field(home, R.id.input1_text_layout), "9810012345");
        // The circle is taken from the number's series: 9810012345 selects "Delhi NCR" with no
        // user choice.
        assertEquals("Delhi NCR", ((android.widget.Spinner) home.findViewById(R.id.circle_spinner)).getSelectedItem().toString());
        tap(host, home.findViewById(R.id.plan_option_button));
        // The plans screen has loaded once a "₹ 200" plan is on it.
        host.runUntil(MobileplansActivity.class, a -> Host.find(a.getWindow().getDecorView(), "\u20b9 200") != null, 10000);
        // the screen turns while the plans show: they show again
        MobileplansActivity plans = (MobileplansActivity) host.recreate();
        host.runUntil(MobileplansActivity.class, a -> a == plans && Host.find(a.getWindow().getDecorView(), "\u20b9 200") != null, 10000);
        clickRow(host, plans, "\u20b9 200");
        // Choosing a plan returns to the same home instance, so its amount field is read through
        // the earlier reference.
        host.runUntil(MainpageActivity.class, a -> true, 10000);
        assertEquals("200", field(home, R.id.payment_amount_text_layout).getText().toString());
        tap(host, home.findViewById(R.id.proceed_button));
        OffersActivity2 offers = host.runUntil(OffersActivity2.class, a -> true, 10000);
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> true, 10000);
        // The pay button joins the amount to the rupee sign with no space.
        assertEquals("Make Payment \u20b9200", ((TextView) pay.findViewById(R.id.pay_button)).getText().toString());
        enterUpiId(host, pay, "ravi.kumar@okbank");
        tap(host, pay.findViewById(R.id.pay_button));
        // The shown upi_layout is the waiting state of a collect request; it shows the amount as
        // "200.00".
        host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.upi_layout).isShown(), 10000);
        assertTrue(Host.visibleTexts(pay).toString(), Host.visibleTexts(pay).contains("200.00"));
        // 201 s passes the 200 s collect wait on the device clock, so the request times out and is
        // cancelled.
        pass(host, 201_000);
        SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> true, 15000);
        pass(host, 500);
        List<String> shown = Host.visibleTexts(summary);
        assertTrue(shown.toString(), shown.contains(summary.getString(R.string.failed)));
        // The failed summary still names the recharged number.
        assertTrue(shown.toString(), shown.contains("9810012345"));
    }

    /**
     * Paid from the agent wallet: an agent can't proceed before fetching the electricity bill;
     * fetches it, takes its amount from the bill dialog, sees the wallet balance (Data/GetBalance)
     * and pays from it; the summary shows success.
     */
    @Test
    public void agentPaysAFetchedBillFromTheWallet() {
        Host host = new Host();
        Host.logIn(host, "9812000002");
        // The user is made an agent with 5000 in the wallet. Only agents get the wallet checkbox.
        backend.BackendServer.approveAgent("9812000002", 5000);
        MainpageActivity home = reopen(host);
        clickTile(host, home, "Electricity");
        clickRow(host, home, "BESCOM Bangalore");
        pass(host, 500);
        type(host, field(home, R.id.input1_text_layout), "123456789");
        tap(host, home.findViewById(R.id.proceed_button));
        // Without a fetched bill, Proceed only shows this toast and stays on the form.
        assertEquals("Please fetch bill amount first !!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        tap(host, home.findViewById(R.id.fetch_option_button));
        // The fetched bill appears as a showing androidx AlertDialog; the wait polls the latest
        // dialog up to 10 s.
        host.runUntil(MainpageActivity.class, a -> org.robolectric.shadows.ShadowDialog.getLatestDialog()
                instanceof androidx.appcompat.app.AlertDialog && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10000);
        androidx.appcompat.app.AlertDialog bill = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog's texts are collected before it is dismissed.
        List<String> details = texts(bill.getWindow().getDecorView());
        assertTrue(details.toString(), details.contains("Payment Details") && details.contains("Customer name"));
        bill.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // The positive button copies the bill amount into the amount field; the check after it
        // ties that amount to the "₹ " line of the dialog.
        String amount = field(home, R.id.payment_amount_text_layout).getText().toString();
        assertTrue(details.toString(), details.contains("\u20b9 " + amount));
        tap(host, home.findViewById(R.id.proceed_button));
        OffersActivity2 offers = host.runUntil(OffersActivity2.class, a -> true, 10000);
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class,
                a -> a.findViewById(R.id.wallet_checkbox).isEnabled(), 10000);
        assertTrue(Host.visibleTexts(pay).toString(), Host.visibleTexts(pay).contains("5000.00"));
        List<String> shown = Host.visibleTexts(payFromTheWallet(host, pay));
        // The wallet payment's summary names the biller and the account number.
        assertTrue(shown.toString(), shown.contains("BESCOM Bangalore") && shown.contains("123456789"));
    }

    /**
     * Quick pay entries are saved from the FAB menu (DTH and Mobile Recharge, "Save Quickpay"),
     * listed, one paid from its row (the form comes prefilled and goes on to the payment), and both
     * deleted from their menus in turn.
     */
    @Test
    public void quickPaySavedFromTheFabMenuPaidFromItsRowAndDeleted() {
        Host host = new Host();
        Host.logIn(host, "9812000006");
        MainpageActivity home = reopen(host);
        tap(host, home.findViewById(R.id.quickpay_floatbutton));
        // The FAB reveals fab_menu. runUntil returns the activity, on which the menu is then
        // looked up.
        com.getbase.floatingactionbutton.FloatingActionsMenu menu = host.runUntil(MainpageActivity.class,
                a -> a.findViewById(R.id.fab_menu) != null && a.findViewById(R.id.fab_menu).isShown(), 10000).findViewById(R.id.fab_menu);
        // The menu has to be expanded before its DTH button can be tapped.
        menu.expand();
        tap(host, home.findViewById(R.id.fab_dth));
        clickRow(host, home, "Dish TV DTH");
        pass(host, 500);
        // Entered from the FAB menu, the form saves a quick pay entry instead of paying, and its
        // button says so.
        assertEquals("Save Quickpay", ((TextView) home.findViewById(R.id.proceed_button)).getText().toString());
        type(host, field(home, R.id.quickpay_name_layout), "Home TV");
        type(host, field(home, R.id.input1_text_layout), "12345678901");
        type(host, field(home, R.id.payment_amount_text_layout), "350");
        tap(host, home.findViewById(R.id.proceed_button));
        // The saved entry shows under its name.
        host.runUntil(MainpageActivity.class, a -> Host.find(a.getWindow().getDecorView(), "Home TV") != null, 10000);
        List<String> listed = Host.visibleTexts(home);
        assertTrue(listed.toString(), listed.contains("12345678901") && listed.contains("Dish TV DTH"));
        menu.expand();
        tap(host, home.findViewById(R.id.fab_mobile));
        clickRow(host, home, "Jio");
        pass(host, 500);
        type(host, field(home, R.id.quickpay_name_layout), "My Phone");
        type(host, field(home, R.id.input1_text_layout), "9810012345");
        type(host, field(home, R.id.payment_amount_text_layout), "199");
        tap(host, home.findViewById(R.id.proceed_button));
        host.runUntil(MainpageActivity.class, a -> Host.find(a.getWindow().getDecorView(), "My Phone") != null, 10000);

        View row = Host.find(home.getWindow().getDecorView(), "Home TV");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        tap(host, row.findViewById(R.id.quickpay_pay_button));
        host.runUntil(MainpageActivity.class, a -> a.findViewById(R.id.proceed_button) != null
                && a.findViewById(R.id.proceed_button).isShown(), 10000);
        // Paying from the row opens the form filled with the saved number and amount.
        assertEquals("12345678901", field(home, R.id.input1_text_layout).getText().toString());
        assertEquals("350", field(home, R.id.payment_amount_text_layout).getText().toString());
        tap(host, home.findViewById(R.id.proceed_button));
        OffersActivity2 offers = host.runUntil(OffersActivity2.class, a -> true, 10000);
        // The amount reaches the offers screen as the string extra "amount". Finishing that screen
        // returns to the home.
        assertEquals("350", offers.getIntent().getStringExtra("amount"));
        offers.finish();
        host.runUntil(MainpageActivity.class, a -> true, 10000);

        // Back leaves the form for the list of saved entries.
        home.onBackPressed();
        host.step();
        for (String name : new String[]{"Home TV", "My Phone"}) {
            // "My Phone" is deleted last, so it must be listed at the start of both rounds.
            assertTrue(Host.find(home.getWindow().getDecorView(), "My Phone") != null);
            clickRow(host, home, name);
            // The context menu item with id 1 is handed straight to the activity, with no menu
            // shown; the entry named in this round must then be gone.
            home.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new org.robolectric.fakes.RoboMenuItem(1));
            host.step();
            assertEquals(null, Host.find(home.getWindow().getDecorView(), name));
        }
    }

    /**
     * A coupon below its minimum amount is refused; a fitting one gives its discount, which the
     * payment carries (an agent pays the rest from the wallet, which loses what the summary shows);
     * the same coupon can't be used again, and 300 of the points the payment earned (Rs 6) are
     * taken instead.
     */
    @Test
    public void couponDiscountCarriedIntoThePaymentAndNotReusable() {
        Host host = new Host();
        Host.logIn(host, "9812000005");
        // An agent with 1000 in the wallet, which the later balance checks start from.
        backend.BackendServer.approveAgent("9812000005", 1000);
        MainpageActivity home = reopen(host);
        OffersActivity2 offers = rechargeToOffers(host, home, "Jio", "9810012345", "400");
        clickRow(host, offers, "FLAT20");
        // FLAT20 needs a larger amount than 400; the toast text ends in its minimum, 500.
        assertEquals(offers.getString(R.string.msg_payment1) + "500", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        clickRow(host, offers, "WELCOME10");
        // WELCOME10 takes 10 % of 400, giving 40.0 off.
        assertEquals("Discount from coupon 'WELCOME10' \u20b9 40.0",
                ((TextView) offers.findViewById(R.id.discount_desc_text)).getText().toString());
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.wallet_checkbox).isEnabled(), 10000);
        // 400 less the 40 discount leaves 360 to pay.
        assertEquals("Make Payment \u20b9360", ((TextView) pay.findViewById(R.id.pay_button)).getText().toString());
        finish(host, payFromTheWallet(host, pay), "\u20b9 360");

        // Finish leads to a new home instance; the wait excludes the old one.
        MainpageActivity again = host.runUntil(MainpageActivity.class, a -> a != home && tiles(a) != null, 15000);
        offers = rechargeToOffers(host, again, "Jio", "9810012345", "250");
        clickRow(host, offers, "WELCOME10");
        // The coupon is refused because this account has already used it.
        assertEquals("Coupon already used on your account !!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((com.google.android.material.tabs.TabLayout) offers.findViewById(R.id.tabanim_tabs1)).getTabAt(0).select();
        // Tab 0 holds the loyalty points; half a second lets it show.
        pass(host, 500);
        android.widget.SeekBar points = offers.findViewById(R.id.lty_seekbar);
        points.setProgress(300);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
        // to apply the points.
        shadowOf(points).getOnSeekBarChangeListener().onStopTrackingTouch(points);
        // 300 points give ₹6.0 off, 50 points to a rupee.
        assertEquals("Discount from 300 Loyalty Points \u20b96.0", ((TextView) offers.findViewById(R.id.discount_desc_text)).getText().toString());
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity next = host.runUntil(PaymentsActivity.class, a -> a != pay && a.findViewById(R.id.wallet_checkbox).isEnabled(), 10000);
        assertEquals("643.60", ((TextView) next.findViewById(R.id.balance_text)).getText().toString());   // 1000 less the 360 paid, plus 1 % commission
        // 250 less the ₹6 points discount leaves 244 to pay. 1000 − 360 + 3.60 = 643.60 was the
        // balance shown before it.
        finish(host, payFromTheWallet(host, next), "\u20b9 244");

        MainpageActivity third = host.runUntil(MainpageActivity.class, a -> a != again && tiles(a) != null, 15000);
        offers = rechargeToOffers(host, third, "Jio", "9810012345", "100");
        tap(host, offers.findViewById(R.id.next_button));
        // A third payment with no discount shows the balance after the second one.
        PaymentsActivity last = host.runUntil(PaymentsActivity.class, a -> a != next && a.findViewById(R.id.wallet_checkbox).isEnabled(), 10000);
        // 643.60 − 244 + 2.44 = 402.04.
        assertEquals("402.04", ((TextView) last.findViewById(R.id.balance_text)).getText().toString());   // less the 244 paid, plus 1 %
    }

    /** Ticks the wallet, pays and returns the summary, which shows success. */
    private static SummaryActivity payFromTheWallet(Host host, PaymentsActivity pay) {
        ((android.widget.CheckBox) pay.findViewById(R.id.wallet_checkbox)).performClick();
        // A step lets the ticked wallet apply before the pay button is pressed.
        host.step();
        tap(host, pay.findViewById(R.id.pay_button));
        SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> true, 15000);
        pass(host, 500);
        // The summary must show the success text before it is returned.
        assertTrue(Host.visibleTexts(summary).toString(), Host.visibleTexts(summary).contains(summary.getString(R.string.success)));
        return summary;
    }

    /** The summary shows the amount paid; Finish. */
    /** The UPI tab, a collect request to a UPI id: the id typed in. */
    private static void enterUpiId(Host host, PaymentsActivity pay, String upiId) {
        // text4 is the UPI tab. The upi2 radio button picks the collect request to a typed id.
        tap(host, pay.findViewById(R.id.text4));
        ((android.widget.RadioButton) pay.findViewById(R.id.upi2_radiobutton)).performClick();
        host.step();
        // The id is typed key by key, so the field's watchers see each character.
        type(host, field(pay, R.id.upi_autotext_layout), upiId);
    }

    private static void finish(Host host, SummaryActivity summary, String amount) {
        // The amount is matched as a whole shown text, such as "₹ 360".
        assertTrue(Host.visibleTexts(summary).toString(), Host.visibleTexts(summary).contains(amount));
        tap(host, summary.findViewById(R.id.finish_button));
    }

    /**
     * The connection drops while a UPI collect payment waits; its result can't be sent
     * (Txn/PerformTxn), so the summary shows it pending and the request stays stored. When the
     * network comes back (after three returns to the home) the stored request is sent once and
     * "Payment Status Update" is notified on the "Payments" channel; it opens the filled summary.
     */
    @Test
    public void paymentResultStoredOfflineIsSentAgainWhenTheNetworkReturns() {
        Host host = new Host();
        Host.logIn(host, "9812000007");
        MainpageActivity home = reopen(host);
        // A 150 recharge, paid by a collect request that no one approves.
        OffersActivity2 offers = rechargeToOffers(host, home, "Airtel", "9810012345", "150");
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> true, 10000);
        enterUpiId(host, pay, "ravi@okbank");
        tap(host, pay.findViewById(R.id.pay_button));
        host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.upi_layout).isShown(), 10000);

        // The backend stops while the request is still waiting.
        backend.BackendServer.stop();       // the connection drops
        // The finally restarts the backend even when an assertion in between fails.
        try {
            // After the 200 s wait, the result can't reach the stopped backend.
            pass(host, 201_000);
            SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> true, 15000);
            pass(host, 500);
            List<String> shown = Host.visibleTexts(summary);
            assertTrue(shown.toString(), shown.contains(summary.getString(R.string.pending)));
            // The summary shows the payment pending together with the network error text.
            assertTrue(shown.toString(), shown.contains(summary.getString(R.string.n_error)));
            tap(host, summary.findViewById(R.id.finish_button));
            host.runUntil(MainpageActivity.class, a -> a != home && tiles(a) != null, 15000);
        } finally {
            backend.BackendServer.start();  // and comes back
        }
        // Three more openings of the app, made with the backend running again.
        for (int i = 0; i < 3; i++) reopen(host);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The unsent request is still held under the preference key "temp_data".
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("temp_data"));
        // A connectivity broadcast that says the network is available starts the resend.
        app.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one started service carries method_name "Txn/PerformTxn", so the stored request
        // is sent once.
        assertEquals(1, shadowOf(app).getAllStartedServices().stream().filter(i -> "Txn/PerformTxn".equals(i.getStringExtra("method_name"))).count());
        android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
        // The send is complete when a notification is shown and "temp_data" has been removed.
        host.runUntil(MainpageActivity.class, a -> shadowOf(notifications).getAllNotifications().size() > 0
                && !android.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("temp_data"), 15000);
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Payment Status Update", shadowOf(shown).getContentTitle().toString());
        assertEquals("Payments", shown.getChannelId());
        // The "Payments" channel shows the name "Payment Status".
        assertEquals("Payment Status", notifications.getNotificationChannel("Payments").getName().toString());
        // The notification's saved intent is started by hand and opens a summary showing the 150
        // paid.
        SummaryActivity summary = host.start(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent())
                .runUntil(SummaryActivity.class, a -> true, 10000);
        assertTrue(Host.visibleTexts(summary).toString(), Host.visibleTexts(summary).contains("\u20b9 150"));
    }

    /**
     * "Manage Info" opens the saved cards (none yet); the add-card form checks the card
     * number (checksum) and the expiry (month up to 12, year 15..35); a valid card goes to PayU's
     * card store, which can't be reached, so no card is listed.
     */
    @Test
    public void savedCardsScreenChecksTheNewCardAndListsNoneWhenPayuIsUnreachable() {
        Host host = new Host();
        Host.logIn(host, "9812000008");
        MainpageActivity home = reopen(host);
        // "Manage Info" shows the saved card list in the home activity; with no cards stored, the
        // empty text shows.
        tap(host, home.findViewById(R.id.manage_button));
        host.runUntil(MainpageActivity.class, a -> a.findViewById(R.id.managecards_recyclerview) != null
                && a.findViewById(R.id.managecards_recyclerview).isShown(), 10000);
        assertTrue(home.findViewById(R.id.emptycards_textview).isShown());
        tap(host, home.findViewById(R.id.add_floatbutton));
        // The add-card form opens as the latest dialog, an androidx AlertDialog.
        androidx.appcompat.app.AlertDialog form = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextInputLayout number = form.findViewById(R.id.cardno_autotext_layout);
        TextInputLayout expiry = form.findViewById(R.id.expiry_autotext_layout);
        // 4111111111111112 fails the checksum, and "1330" gives month 13.
        type(host, number.getEditText(), "4111111111111112");
        type(host, expiry.getEditText(), "1330");
        tap(host, form.findViewById(R.id.add_button));
        assertEquals(home.getString(R.string.error_invalidcard), String.valueOf(number.getError()));
        // The expiry error text is the same error_invalidmonth string for the month and the year.
        assertEquals(home.getString(R.string.error_invalidmonth), String.valueOf(expiry.getError()));

        number.getEditText().setText("");
        type(host, number.getEditText(), "4111111111111111");
        expiry.getEditText().setText("");
        // Month 12 now passes, but year 14 is below 15, so the same expiry error stays while the
        // card number's error clears.
        type(host, expiry.getEditText(), "1214");
        tap(host, form.findViewById(R.id.add_button));
        assertEquals(null, number.getError());
        assertEquals(home.getString(R.string.error_invalidmonth), String.valueOf(expiry.getError()));

        expiry.getEditText().setText("");
        type(host, expiry.getEditText(), "1230");
        ((TextView) form.findViewById(R.id.card_alias_text)).setText("My Visa");
        // A valid card with an alias is sent to PayU's card store.
        tap(host, form.findViewById(R.id.add_button));
        // The wait allows up to 70 s for the progress dialog of the unreachable store to go away.
        host.runUntil(MainpageActivity.class, a -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 70000);
        assertEquals(null, expiry.getError());
        // The failed store call leaves the form open and lists no card.
        assertTrue(form.isShowing());
        RecyclerView cards = home.findViewById(R.id.managecards_recyclerview);
        assertTrue(cards.getAdapter() == null || cards.getAdapter().getItemCount() == 0);
    }

    /**
     * The remittance fee slabs of the payment screen, as a money transfer opens it: Rs 10 up to
     * 1000, then 20, 30, 40 per further thousand up to 4000, and 50 above; the pay button adds it.
     */
    @Test
    public void remittanceFeeFollowsTheAmountSlabs() {
        Host host = new Host();
        // Each pair holds an amount and the fee expected for it. The pairs cover both sides of
        // each boundary, such as 1000 → 10 against 1001 → 20, and 4000 → 40 against 4001 → 50.
        double[][] slabs = {{1, 10}, {500, 10}, {1000, 10}, {1001, 20}, {2000, 20}, {2001, 30}, {3500, 40}, {4000, 40}, {4001, 50}, {5000, 50}};
        for (double[] slab : slabs) {
            String amount = String.valueOf((int) slab[0]);
            // The payment screen is started with the extras a money transfer passes to it, with no
            // trip through the home.
            android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), PaymentsActivity.class)
                    .putExtra("category", "Remittance").putExtra("subcategory", "Money Transfer")
                    .putExtra("operator", "IMPS").putExtra("operator_name", "IMPS").putExtra("circle", "None")
                    .putExtra("amount", amount).putExtra("final_amount", amount).putExtra("is_bbps", false);
            host.start(intent);
            PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> true, 5000);
            // 600 ms lets the screen compute the fee before it is read.
            pass(host, 600);
            String fee = ((TextView) pay.findViewById(R.id.provisionalcharges_text)).getText().toString();
            String button = ((TextView) pay.findViewById(R.id.pay_button)).getText().toString();
            // The amount string doubles as the assertion message, so a failure names the slab.
            assertEquals(amount, slab[1], Double.parseDouble(fee), 0.001);
            // The total comes after the rupee sign with commas removed. For 4001 it is 4001 + 50 =
            // 4051.
            assertEquals(amount, slab[0] + slab[1], Double.parseDouble(button.substring(button.indexOf('\u20b9') + 1).replace(",", "").trim()), 0.001);
            // Each screen is finished before the next slab starts its own.
            pay.finish();
            host.step();
        }
    }

    /**
     * Paid by card: a valid card (checksum, expiry, CVV) goes to PayU's payment page, which can't be
     * reached; the user backs out and confirms the cancel, so the summary shows the payment failed.
     */
    @Test
    public void cardPaymentCancelledAtTheUnreachablePayuPageShowsFailed() {
        Host host = new Host();
        Host.logIn(host, "9812000009");
        MainpageActivity home = reopen(host);
        OffersActivity2 offers = rechargeToOffers(host, home, "Airtel", "9810012345", "150");
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> true, 10000);
        type(host, field(pay, R.id.cardno_autotext_layout), "4111111111111111");
        // The card number field groups the digits in fours with dashes.
        assertEquals("4111-1111-1111-1111", field(pay, R.id.cardno_autotext_layout).getText().toString());
        type(host, field(pay, R.id.expiry_autotext_layout), "1230");
        type(host, field(pay, R.id.cvvno_autotext_layout), "123");
        tap(host, pay.findViewById(R.id.pay_button));
        // The PayU page is recognised by its activity's class name; the wait allows 20 s for it to
        // open.
        Activity browser = host.runUntil(Activity.class, a -> a.getClass().getName().equals("com.payu.custombrowser.CBActivity"), 20000);
        pass(host, 1000);
        // Backing out of the page asks for confirmation, and the positive button confirms the
        // cancel.
        browser.onBackPressed();
        pass(host, 500);
        android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("Do you really want to cancel the transaction ?"));
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> true, 15000);
        pass(host, 500);
        List<String> shown = Host.visibleTexts(summary);
        assertTrue(shown.toString(), shown.contains(summary.getString(R.string.failed)));
        // The cancelled card payment's summary shows it failed, still naming the number.
        assertTrue(shown.toString(), shown.contains("9810012345"));
    }

    /** Home → Mobile Recharge → operator → number and amount typed → Proceed → the offers screen on its coupons tab. */
    static OffersActivity2 rechargeToOffers(Host host, MainpageActivity home, String operator, String number, String amount) {
        clickTile(host, home, "Mobile Recharge");
        clickRow(host, home, operator);
        pass(host, 500);
        type(host, field(home, R.id.input1_text_layout), number);
        type(host, field(home, R.id.payment_amount_text_layout), amount);
        tap(host, home.findViewById(R.id.proceed_button));
        // The offers screen opens after Proceed.
        OffersActivity2 offers = host.runUntil(OffersActivity2.class, a -> true, 10000);
        ((com.google.android.material.tabs.TabLayout) offers.findViewById(R.id.tabanim_tabs1)).getTabAt(1).select();
        return host.runUntil(OffersActivity2.class, a -> Host.find(a.getWindow().getDecorView(), "WELCOME10") != null, 10000);
    }

    /**
     * The recharge form's checks: the number must match the operator's pattern, a circle
     * must be chosen (an unknown number series leaves none), the amount must lie within the
     * operator's limits (Airtel 10..5000).
     */
    @Test
    public void rechargeFormChecksNumberCircleAndAmountLimits() {
        Host host = new Host();
        Host.logIn(host, "9812000003");
        MainpageActivity home = reopen(host);
        clickTile(host, home, "Mobile Recharge");
        clickRow(host, home, "Airtel");
        pass(host, 500);
        TextInputLayout number = home.findViewById(R.id.input1_text_layout);
        TextInputLayout amount = home.findViewById(R.id.payment_amount_text_layout);
        // 5810012345 fails Airtel's number pattern, and its series maps to no circle, so both
        // complaints appear.
        type(host, number.getEditText(), "5810012345");
        type(host, amount.getEditText(), "100");
        tap(host, home.findViewById(R.id.proceed_button));
        assertEquals("Invalid Mobile Number", String.valueOf(number.getError()));
        assertEquals("Invalid Circle", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        number.getEditText().setText("");
        type(host, number.getEditText(), "9810012345");
        amount.getEditText().setText("");
        // With a valid number, 9 is below the lower limit of 10.
        type(host, amount.getEditText(), "9");
        tap(host, home.findViewById(R.id.proceed_button));
        assertEquals(null, number.getError());
        assertEquals(home.getString(R.string.error_invalid_amt), String.valueOf(amount.getError()));
        // setText puts the whole value in at once instead of typing it; 5001 is over the upper
        // limit.
        amount.getEditText().setText("5001");
        tap(host, home.findViewById(R.id.proceed_button));
        assertEquals(home.getString(R.string.error_invalid_amt), String.valueOf(amount.getError()));
        amount.getEditText().setText("5000");
        tap(host, home.findViewById(R.id.proceed_button));
        // 5000 is accepted, and the offers screen opens.
        host.runUntil(OffersActivity2.class, a -> true, 10000);
    }

    /**
     * The payment form's checks: card number present, passing the checksum and 16 digits
     * long; expiry MM/YY with a month up to 12 and a year 17..35; a 3-digit CVV; a UPI id of the
     * form name@bank; and an agent's wallet can't pay more than its balance.
     */
    @Test
    public void paymentFormChecksCardExpiryCvvVpaAndWalletBalance() {
        Host host = new Host();
        Host.logIn(host, "9812000004");
        // A 150 wallet for a 299 recharge sets up the balance check at the end.
        backend.BackendServer.approveAgent("9812000004", 150);
        MainpageActivity home = reopen(host);
        clickTile(host, home, "Mobile Recharge");
        clickRow(host, home, "Jio");
        pass(host, 500);
        type(host, field(home, R.id.input1_text_layout), "9810012345");
        type(host, field(home, R.id.payment_amount_text_layout), "299");
        tap(host, home.findViewById(R.id.proceed_button));
        OffersActivity2 offers = host.runUntil(OffersActivity2.class, a -> true, 10000);
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class,
                a -> a.findViewById(R.id.wallet_checkbox).isEnabled(), 10000);

        assertTrue(pay.findViewById(R.id.ccdc_card).isShown());      // no saved cards: the card form
        TextInputLayout card = pay.findViewById(R.id.cardno_autotext_layout);
        TextInputLayout expiry = pay.findViewById(R.id.expiry_autotext_layout);
        TextInputLayout cvv = pay.findViewById(R.id.cvvno_autotext_layout);
        // With everything empty, the card number, the expiry and the CVV each get an error.
        tap(host, pay.findViewById(R.id.pay_button));
        assertEquals(pay.getString(R.string.error_emptycardno), String.valueOf(card.getError()));
        assertEquals(pay.getString(R.string.error_invalidmonth), String.valueOf(expiry.getError()));
        assertEquals(pay.getString(R.string.error_cvvno), String.valueOf(cvv.getError()));

        type(host, card.getEditText(), "4111111111111112");
        type(host, expiry.getEditText(), "1330");
        type(host, cvv.getEditText(), "12");
        tap(host, pay.findViewById(R.id.pay_button));
        // The card number now gets the checksum error instead of the empty-field error.
        assertEquals(pay.getString(R.string.error_invalid_cardno), String.valueOf(card.getError()));
        assertEquals(pay.getString(R.string.error_invalidmonth), String.valueOf(expiry.getError()));
        assertEquals(pay.getString(R.string.error_cvvno), String.valueOf(cvv.getError()));

        card.getEditText().setText("");
        type(host, card.getEditText(), "4111111111111111");
        type(host, expiry.getEditText(), "1216");
        type(host, cvv.getEditText(), "123");
        // The card number and the CVV now pass while the expiry still fails.
        tap(host, pay.findViewById(R.id.pay_button));
        assertEquals(null, card.getError());
        assertEquals(pay.getString(R.string.error_invalidmonth), String.valueOf(expiry.getError()));
        assertEquals(null, cvv.getError());

        enterUpiId(host, pay, "ravi kumar@okbank");
        TextInputLayout vpa = pay.findViewById(R.id.upi_autotext_layout);
        tap(host, pay.findViewById(R.id.pay_button));
        // A space in the name part of the UPI id gives msg_invalid_name.
        assertEquals(pay.getString(R.string.msg_invalid_name), String.valueOf(vpa.getError()));

        // the wallet holds 150, the recharge is 299
        ((android.widget.CheckBox) pay.findViewById(R.id.wallet_checkbox)).performClick();
        host.step();
        // 150 can't cover 299: the wallet message shows and the pay button is disabled.
        assertTrue(pay.findViewById(R.id.wallet_message).isShown());
        assertTrue(!pay.findViewById(R.id.pay_button).isEnabled());
    }

    /**
     * A UPI id paid with "save for future payments" ticked is kept; on the next payment a pull
     * to refresh lists it among the saved options (PayU's card list is unreachable), and "Delete"
     * in its menu removes it from the list and from the stored list.
     */
    @Test
    public void upiIdSavedAtCheckoutListedOnTheNextPaymentAndRemoved() {
        Host host = new Host();
        try {
            Host.logIn(host, "9812000010");
            MainpageActivity home = reopen(host);
            OffersActivity2 offers = rechargeToOffers(host, home, "Airtel", "9810012345", "150");
            tap(host, offers.findViewById(R.id.next_button));
            PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> true, 10000);
            enterUpiId(host, pay, "asha@okbank");
            ((android.widget.CheckBox) pay.findViewById(R.id.savecard_checkbox)).performClick();
            tap(host, pay.findViewById(R.id.pay_button));
            host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.upi_layout).isShown(), 10000);
            pass(host, 201_000);
            SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> true, 15000);
            pass(host, 500);
            tap(host, summary.findViewById(R.id.finish_button));
            // Finishing the summary returns to the same payment screen instance. That screen and
            // the offers screen are then finished to get back to the home.
            host.runUntil(PaymentsActivity.class, a -> a == pay, 10000);
            pay.finish();
            offers.finish();
            host.runUntil(MainpageActivity.class, a -> a == home, 10000);
            // Back is pressed up to three times until the tiles show.
            for (int i = 0; i < 3 && tiles(home) == null; i++) {
                home.onBackPressed();
                pass(host, 500);
            }
            offers = rechargeToOffers(host, home, "Airtel", "9810012345", "120");
            tap(host, offers.findViewById(R.id.next_button));
            PaymentsActivity next = host.runUntil(PaymentsActivity.class, a -> a != pay, 10000);
            // setRefreshing(true) does not call the listener, so the listener is read by
            // reflection and called by hand.
            androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = next.findViewById(R.id.payment_swipelayout);
            swipe.setRefreshing(true);
            refreshListener(swipe).onRefresh();
            // The wait allows 70 s for the unreachable PayU card list to give up.
            host.runUntil(PaymentsActivity.class, a -> !swipe.isRefreshing(), 70000);
            // If the saved options section is hidden, its tab is opened.
            if (!next.findViewById(R.id.sc_card).isShown()) tap(host, next.findViewById(R.id.text1));
            View saved = host.runUntil(PaymentsActivity.class, a -> Host.find(a.getWindow().getDecorView(), "asha@okbank") != null, 10000)
                    .getWindow().getDecorView();
            View row = Host.find(saved, "asha@okbank");
            while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
            // The row holding the id is labelled as a UPI entry.
            assertEquals("UPI", ((TextView) row.findViewById(R.id.card_validity_label)).getText().toString());

            // The row's menu opens in its own window. Window roots are searched from the newest
            // for the Delete text.
            tap(host, row.findViewById(R.id.card_menu));
            View delete = null;
            List<View> roots = windowRoots();
            for (int i = roots.size() - 1; delete == null && i >= 0; i--) delete = Host.find(roots.get(i), next.getString(R.string.delete));
            View item = delete;
            while (!(item.getParent() instanceof android.widget.AdapterView)) item = (View) item.getParent();
            android.widget.AdapterView<?> menu = (android.widget.AdapterView<?>) item.getParent();
            menu.performItemClick(item, menu.getPositionForView(item), 0);
            host.step();
            assertEquals(null, Host.find(next.getWindow().getDecorView(), "asha@okbank"));
            // The id is gone from the screen and from the "local_savelist" preference.
            assertTrue(!android.preference.PreferenceManager.getDefaultSharedPreferences(next)
                    .getString("local_savelist", "").contains("asha@okbank"));
        } finally {
            // The analytics items this test sent are cleared whether it passes or fails.
            BrideroAnalytics.sentItems.clear();
        }
    }

    /**
     * The agent's wallet balance on the payment screen comes from Data/GetBalance and a pull
     * to refresh reads it again after the back office changed it.
     */
    @Test
    public void agentWalletBalanceRefreshedByPullingDown() {
        Host host = new Host();
        Host.logIn(host, "9812000011");
        // The agent's wallet starts at 5000, which the screen shows as "5000.00".
        backend.BackendServer.approveAgent("9812000011", 5000);
        MainpageActivity home = reopen(host);
        OffersActivity2 offers = rechargeToOffers(host, home, "Jio", "9810012345", "200");
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity pay = host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.wallet_checkbox).isEnabled(), 10000);
        TextView balance = pay.findViewById(R.id.balance_text);
        assertEquals("5000.00", balance.getText().toString());

        // The balance is changed on the backend while the payment screen is open.
        backend.BackendServer.approveAgent("9812000011", 1234.5);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = pay.findViewById(R.id.payment_swipelayout);
        swipe.setRefreshing(true);
        // The listener is called by hand, as setRefreshing does not call it.
        refreshListener(swipe).onRefresh();
        // The new balance shows with two decimals, so 1234.5 appears as "1234.50".
        host.runUntil(PaymentsActivity.class, a -> balance.getText().toString().equals("1234.50"), 10000);
        // The screen ends the refresh state itself once the balance is in.
        assertTrue(!swipe.isRefreshing());
    }

    static androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener refreshListener(androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe) {
        try {
            // The listener sits in the private field "mListener" of SwipeRefreshLayout, since the
            // class offers no getter.
            java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            return (androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field becomes an IllegalStateException, so a test fails at
            // once.
            throw new IllegalStateException(e);
        }
    }

    /** The root views of every window shown (the activity's, popups'). */
    @SuppressWarnings("unchecked")
    static List<View> windowRoots() {
        try {
            // WindowManagerGlobal's "mViews" lists the root view of every added window, popups
            // included.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = global.getClass().getDeclaredField("mViews");
            f.setAccessible(true);
            // A copy is returned, so windows added or removed later don't change the caller's
            // list.
            return new java.util.ArrayList<>((List<View>) f.get(global));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // The walk is depth first and skips empty texts; it does not check visibility, so hidden
        // views count too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** A tap a moment after the last one (the screens drop taps closer than a second apart). */
    static void tap(Host host, View v) {
        // A second passes first because the screens drop taps less than a second apart.
        pass(host, 1000);
        v.performClick();
        // A step runs the work the click posted.
        host.step();
    }

    /**
     * Opens the app again (the launcher icon): the splash syncs the logged-in user's settings
     * (Data/UpdateInfo) before the home screen shows.
     */
    static MainpageActivity reopen(Host host) {
        // The wait must end on a new home, so the screen on top before the launch is noted.
        Activity before = host.top();
        host.launch();
        // The home counts as ready when it shows its tiles and the "preferences" key is present in
        // the default preferences.
        return host.runUntil(MainpageActivity.class, a -> a != before && tiles(a) != null
                && android.preference.PreferenceManager.getDefaultSharedPreferences(a).contains("preferences"), 30000);
    }

    static EditText field(Activity a, int layoutId) {
        // The cast fails unless the id names a TextInputLayout.
        return ((TextInputLayout) a.findViewById(layoutId)).getEditText();
    }

    /** Types the text key by key, as the watchers see it on a device. */
    static void type(Host host, EditText field, String text) {
        field.requestFocus();
        for (char c : text.toCharArray()) {
            // Each character is appended and followed by a step, so the text watchers see every
            // change as they would from a keyboard.
            field.getText().append(c);
            host.step();
        }
    }

    // ---- the user's steps ----

    /** Lets the given time pass on the device's clock (taps are debounced by it), running what falls due. */
    static void pass(Host host, long millis) {
        // The device clock moves first, and the step then runs what fell due.
        Host.pass(millis);
        host.step();
    }

    static RecyclerView tiles(Activity a) {
        RecyclerView grid = a.findViewById(R.id.mainpage_recyclerview);
        // Null unless the grid is shown and holds more than three children, so callers can use it
        // as a readiness test.
        return grid != null && grid.isShown() && grid.getChildCount() > 3 ? grid : null;
    }

    static void clickTile(Host host, Activity a, String title) {
        // Home tiles are rows of a RecyclerView too, so the same search and tap serve both.
        clickRow(host, a, title);
    }

    /** Taps the row of the shown list that holds the text, scrolling the list down to it. */
    static void clickRow(Host host, Activity a, String text) {
        // A second passes first, as in tap.
        pass(host, 1000);
        View row = Host.find(a.getWindow().getDecorView(), text);
        // Up to 40 rounds: every shown list that can still scroll down moves by half its height,
        // at least 1 px, and the text is looked for again.
        for (int i = 0; row == null && i < 40; i++) {
            boolean moved = false;
            for (RecyclerView list : lists(a.getWindow().getDecorView(), new java.util.ArrayList<>())) {
                if (list.canScrollVertically(1)) {
                    try {
                        list.scrollBy(0, Math.max(1, list.getHeight() / 2));
                    } catch (RuntimeException changing) {
                        // the list's data changed under the scroll (a sync arrived): try again next turn
                    }
                    moved = true;
                }
            }
            host.step();
            row = Host.find(a.getWindow().getDecorView(), text);
            // The search stops early once no list could scroll any further.
            if (!moved) break;
        }
        // The failure message lists the texts on screen.
        if (row == null) throw new AssertionError("no " + text + " in " + Host.visibleTexts(a));
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        host.step();
    }

    static java.util.List<RecyclerView> lists(View v, java.util.List<RecyclerView> out) {
        // Hidden subtrees are skipped, so only lists the user can see are scrolled.
        if (!v.isShown()) return out;
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

}
