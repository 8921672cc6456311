/*
 * Walks an agent through money transfer in the UI. openMoneyTransfer logs in, has
 * backend.BackendServer approve the user as an agent, relaunches the app and opens the Money
 * Transfer screen; registerRemitter, openAddBeneficiary and the payment steps then drive the
 * remitter form, the beneficiary form and the offers, payment and summary screens. enterOtp reads
 * each OTP from the backend only once the dialog asking for it is up, and a beneficiary's OTP is
 * found through the id the backend gave to the remitter's account number. Taps go through tap,
 * tapRow, choose or tapTile, which call Host.pass and step the Host around the click, and the wait
 * helpers fail listing the texts on screen.
 */
package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Money transfer: an agent's remitters, beneficiaries and remittances, from the start. */
@RunWith(AppTestRunner.class)
public class MoneyTransferJobsTest {

    /**
     * An agent checks a new remitter's number (not found), registers the remitter with the
     * OTP sent to them, adds a beneficiary (bank from the list, OTP), and pays Rs 1500 to it:
     * offers, then the payment screen with the remittance fee of the 1000-2000 slab, paid from
     * the agent's wallet.
     */
    @Test
    public void agentRegistersARemitterAddsABeneficiaryAndSendsMoney() {
        Host host = new Host();
        // Each test uses its own agent and remitter numbers, so backend records from one test do
        // not reach another.
        MoneyTransferFragment mt = openMoneyTransfer(host, "9817000001");
        MainpageActivity home = (MainpageActivity) mt.getActivity();
        View screen = mt.getView();
        registerRemitter(host, mt, "9817100001", "Ravi Kumar", "600001");
        // After registration the screen shows the remitter's three limits with the rupee sign: 0,
        // 25000 and 5000.
        assertEquals(home.getString(R.string.rupee) + "0", text(screen, R.id.remitter_dlimit_textview));
        assertEquals(home.getString(R.string.rupee) + "25000", text(screen, R.id.remitter_rlimit_textview));
        assertEquals(home.getString(R.string.rupee) + "5000", text(screen, R.id.remitter_ptxnlimit_textview));

        MoneyTransferActivity add = openAddBeneficiary(host, mt, "HDFC Bank");
        typeInto(add.getWindow().getDecorView(), R.id.fundtransfer_accno_layout, "50100012345678");
        typeInto(add.getWindow().getDecorView(), R.id.fundtransfer_name_layout, "Suresh Babu");
        tap(host, add.findViewById(R.id.submit_button));
        // A beneficiary's OTP is keyed by the id the backend gave to this remitter and account
        // number; the supplier is read only once the OTP dialog is shown.
        enterOtp(host, () -> backend.BackendServer.lastRemitterOtp(backend.BackendServer.beneficiaryId("9817100001", "50100012345678")));
        View row = waitForRow(host, mt, "Suresh Babu");
        // The status label is hidden once a beneficiary has been validated with its OTP; the next
        // test checks that it shows when the OTP is left for later.
        assertFalse(row.findViewById(R.id.b_status_textview).isShown());

        tapRow(host, home, "Suresh Babu");
        choose(host, "Make Payment");
        // The payment form is a second MoneyTransferActivity, so the wait skips the
        // add-beneficiary one still in the stack.
        MoneyTransferActivity pay = host.runUntil(MoneyTransferActivity.class, a -> a != add, 10000);
        // 5001 is one over the 5000 per-transaction limit; the eleven-digit amount is also beyond
        // the range of a Java int. Both are refused on the form.
        assertEquals(pay.getString(R.string.error_invalid_amt), submitFor(host, pay, R.id.fundtransfer_amount_layout, "5001"));
        assertEquals(pay.getString(R.string.error_invalid_amt), submitFor(host, pay, R.id.fundtransfer_amount_layout, "99999999999"));
        typeInto(pay.getWindow().getDecorView(), R.id.fundtransfer_amount_layout, "1500");
        tap(host, pay.findViewById(R.id.submit_button));
        OffersActivity2 offers = host.runUntil(OffersActivity2.class, a -> true, 10000);
        Host.pass(1100);
        tap(host, offers.findViewById(R.id.next_button));
        PaymentsActivity payment = host.runUntil(PaymentsActivity.class, a -> a.findViewById(R.id.wallet_checkbox).isEnabled(), 10000);
        tap(host, payment.findViewById(R.id.wallet_checkbox));
        java.util.List<String> fees = Host.visibleTexts(payment);
        // The fee is the text right after the "Convenience charges" label: 20 for an amount of
        // 1500.
        assertEquals(fees.toString(), "20", fees.get(fees.indexOf("Convenience charges") + 1));
        // The pay button shows the amount plus the fee: 1500 + 20 = 1520.
        assertEquals(payment.getString(R.string.make_payment) + "1520", ((Button) payment.findViewById(R.id.pay_button)).getText().toString());
        tap(host, payment.findViewById(R.id.pay_button));
        SummaryActivity summary = host.runUntil(SummaryActivity.class, a -> Host.visibleTexts(a).contains("Success"), 15000);
        java.util.List<String> shown = Host.visibleTexts(summary);
        // The summary must show the account number, the fee with two decimals and the amount with
        // the rupee sign.
        assertTrue(shown.toString(), shown.contains("50100012345678") && shown.contains("20.00") && shown.contains("₹ 1500"));
    }

    /**
     * Money transfer branches: a beneficiary added with "Later" shows "Not validated" and offers Validate,
     * which asks for a new OTP; once validated it offers Make Payment; Remove asks for an OTP and
     * takes it off the list.
     */
    @Test
    public void beneficiaryLeftForLaterIsValidatedThenRemoved() {
        Host host = new Host();
        MoneyTransferFragment mt = openMoneyTransfer(host, "9817000002");
        MainpageActivity home = (MainpageActivity) mt.getActivity();
        registerRemitter(host, mt, "9817100002", "Meena Devi", "560001");
        MoneyTransferActivity add = openAddBeneficiary(host, mt, "State Bank of India");
        typeInto(add.getWindow().getDecorView(), R.id.fundtransfer_accno_layout, "30012345678");
        typeInto(add.getWindow().getDecorView(), R.id.fundtransfer_name_layout, "Lakshmi Narayan");
        tap(host, add.findViewById(R.id.submit_button));
        // "Later" on the OTP dialog adds the beneficiary without validating it.
        tap(host, waitForDialog(host, R.id.otp_later_button).findViewById(R.id.otp_later_button));
        View row = waitForRow(host, mt, "Lakshmi Narayan");
        // The status label is shown for a beneficiary that has not been validated.
        assertTrue(row.findViewById(R.id.b_status_textview).isShown());

        tapRow(host, home, "Lakshmi Narayan");
        // Validate asks the backend for a new OTP for the same beneficiary id, which enterOtp then
        // reads.
        choose(host, "Validate");
        String id = backend.BackendServer.beneficiaryId("9817100002", "30012345678");
        enterOtp(host, () -> backend.BackendServer.lastRemitterOtp(id));
        // Waits until the same home shows the row again with its status label hidden, which means
        // the validation was accepted.
        host.runUntil(MainpageActivity.class, a -> a == home && Host.find(mt.getView(), "Lakshmi Narayan") != null
                && !waitForRow(host, mt, "Lakshmi Narayan").findViewById(R.id.b_status_textview).isShown(), 10000);

        tapRow(host, home, "Lakshmi Narayan");
        // Once validated, the row's menu offers Make Payment.
        assertTrue(menuItems().toString(), menuItems().contains("Make Payment"));
        choose(host, "Remove");
        enterOtp(host, () -> backend.BackendServer.lastRemitterOtp(id));
        // After the removal OTP the name is no longer anywhere in the fragment's view.
        host.runUntil(MainpageActivity.class, a -> a == home && Host.find(mt.getView(), "Lakshmi Narayan") == null, 10000);
        assertEquals("Beneficiary removed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The remitter form's checks: a number of other than 10 digits, a name of other than 4-19
     * characters and a pincode of other than 6 digits are refused without asking the server; an
     * OTP of other than 6 digits is refused in the dialog, a wrong one by the server.
     */
    @Test
    public void remitterFormRefusesBadNumberNamePincodeAndOtp() {
        Host host = new Host();
        MoneyTransferFragment mt = openMoneyTransfer(host, "9817000003");
        View screen = mt.getView();
        TextInputLayout number = screen.findViewById(R.id.remitter_no_layout);
        TextInputLayout name = screen.findViewById(R.id.remitter_name_layout);
        TextInputLayout pincode = screen.findViewById(R.id.remitter_pincode_layout);
        String invalid = mt.getString(R.string.invalid_general);

        // Nine digits: refused locally, and the button still reads CHECK because no lookup ran.
        typeInto(screen, R.id.remitter_no_layout, "981710003");
        tap(host, screen.findViewById(R.id.remitter_register_button));
        assertEquals(invalid + number.getHint(), String.valueOf(number.getError()));
        assertEquals("CHECK", text(screen, R.id.remitter_register_button));

        typeInto(screen, R.id.remitter_no_layout, "9817100003");
        tap(host, screen.findViewById(R.id.remitter_register_button));
        // A ten-digit number unknown to the backend turns the button into REGISTER, unlocking the
        // name and pincode fields.
        host.runUntil(MainpageActivity.class, a -> text(screen, R.id.remitter_register_button).equals("REGISTER"), 10000);
        // "Ram" has 3 characters, one under the minimum of 4, and "60001" has 5 digits, so both
        // fields show errors.
        typeInto(screen, R.id.remitter_name_layout, "Ram");
        typeInto(screen, R.id.remitter_pincode_layout, "60001");
        tap(host, screen.findViewById(R.id.remitter_register_button));
        assertEquals(invalid + name.getHint(), String.valueOf(name.getError()));
        assertEquals(invalid + pincode.getHint(), String.valueOf(pincode.getError()));
        // The name error is cleared so the next assertion sees an error set by the new tap, not a
        // leftover one.
        name.setError(null);
        // "Ramachandran Krishna" has 20 characters, one over the limit of 19.
        typeInto(screen, R.id.remitter_name_layout, "Ramachandran Krishna");
        typeInto(screen, R.id.remitter_pincode_layout, "600001");
        tap(host, screen.findViewById(R.id.remitter_register_button));
        assertEquals(invalid + name.getHint(), String.valueOf(name.getError()));
        // No OTP was sent, so every refusal so far stayed on the phone.
        assertNull("no OTP was sent", backend.BackendServer.lastRemitterOtp("9817100003"));

        // 19 characters is accepted, so the OTP dialog opens.
        typeInto(screen, R.id.remitter_name_layout, "Ramachandran Krishn");
        tap(host, screen.findViewById(R.id.remitter_register_button));
        Dialog dialog = waitForDialog(host, R.id.otp_edittext);
        EditText otp = dialog.findViewById(R.id.otp_edittext);
        // Five digits fail the dialog's own length check.
        otp.setText("12345");
        tap(host, dialog.findViewById(R.id.otp_ok_button));
        assertEquals(mt.getString(R.string.cb_incorrect_otp_e), String.valueOf(otp.getError()));
        String sent = backend.BackendServer.lastRemitterOtp("9817100003");
        // Picks a six-digit code that cannot be the one sent ("111111" if the sent code is
        // "000000", otherwise "000000"), so the server must refuse it.
        otp.setText(sent.equals("000000") ? "111111" : "000000");
        tap(host, dialog.findViewById(R.id.otp_ok_button));
        host.runUntil(MainpageActivity.class, a -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // After the refusal the dialog stays open and the remitter's details stay hidden.
        assertTrue(dialog.isShowing());
        assertFalse(screen.findViewById(R.id.remitter_details_linearlayout).isShown());
    }

    /**
     * The beneficiary form's checks: no bank, or a bank the list gives without IFSC, is "not
     * available"; an account of other than 4-19 characters, a name of other than 4-20 and, with
     * "Add and Pay", an amount outside 1-5000 are refused; none of them reaches the server.
     */
    @Test
    public void beneficiaryFormRefusesNoBankBadAccountNameAndAmount() {
        Host host = new Host();
        MoneyTransferFragment mt = openMoneyTransfer(host, "9817000004");
        registerRemitter(host, mt, "9817100004", "Anitha Raj", "641001");
        tap(host, mt.getView().findViewById(R.id.add_button));
        MoneyTransferActivity add = host.runUntil(MoneyTransferActivity.class, a -> true, 10000);
        View form = add.getWindow().getDecorView();
        // The same toast is expected both with no bank chosen and with a bank the list offers
        // without an IFSC.
        String notAvailable = "Selected Bank not available ! Please retry later !!";
        typeInto(form, R.id.fundtransfer_accno_layout, "50100011112222");
        typeInto(form, R.id.fundtransfer_name_layout, "Kiran Rao");
        tap(host, add.findViewById(R.id.submit_button));
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());

        pickBank(host, add, "Saraswat Co-operative Bank");
        // The toasts are reset so the second assertion can only pass if this tap shows the message
        // again.
        ShadowToast.reset();
        tap(host, add.findViewById(R.id.submit_button));
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());

        pickBank(host, add, "HDFC Bank");
        String badAccount = add.getString(R.string.error_bankname), badName = add.getString(R.string.register_error1_label);
        // 3 and 20 characters fall outside the accepted 4-19.
        assertEquals(badAccount, submitFor(host, add, R.id.fundtransfer_accno_layout, "123"));
        assertEquals(badAccount, submitFor(host, add, R.id.fundtransfer_accno_layout, "12345678901234567890"));
        typeInto(form, R.id.fundtransfer_accno_layout, "50100011112222");
        assertEquals(badName, submitFor(host, add, R.id.fundtransfer_name_layout, "Ram"));
        // "Ram" has 3 characters and the long name 22, both outside the accepted 4-20.
        assertEquals(badName, submitFor(host, add, R.id.fundtransfer_name_layout, "Kiran Kumar Rao Nair S"));
        typeInto(form, R.id.fundtransfer_name_layout, "Kiran Rao");
        // Ticking "Add and Pay" shows the amount card, which brings the amount check into play.
        tap(host, add.findViewById(R.id.addandpay_checkbox));
        assertTrue(add.findViewById(R.id.fund_transfer_cardview).isShown());
        String badAmount = add.getString(R.string.error_invalid_amt);
        // Empty, one over 5000, and an eleven-digit amount are each refused.
        assertEquals(badAmount, submitFor(host, add, R.id.fundtransfer_amount_layout, ""));
        assertEquals(badAmount, submitFor(host, add, R.id.fundtransfer_amount_layout, "5001"));
        assertEquals(badAmount, submitFor(host, add, R.id.fundtransfer_amount_layout, "99999999999"));
        // No beneficiary id exists for this remitter and account, so the backend never received
        // the beneficiary.
        assertNull("nothing was sent", backend.BackendServer.beneficiaryId("9817100004", "50100011112222"));
    }

    // ---- the user's steps ----

    /** Checks the number (not found), registers the remitter and types the OTP sent to them. */
    static void registerRemitter(Host host, MoneyTransferFragment mt, String number, String name, String pincode) {
        View screen = mt.getView();
        typeInto(screen, R.id.remitter_no_layout, number);
        tap(host, screen.findViewById(R.id.remitter_register_button));
        // REGISTER appears only after the backend has reported the number as not found.
        host.runUntil(MainpageActivity.class, a -> text(screen, R.id.remitter_register_button).equals("REGISTER"), 10000);
        typeInto(screen, R.id.remitter_name_layout, name);
        typeInto(screen, R.id.remitter_pincode_layout, pincode);
        tap(host, screen.findViewById(R.id.remitter_register_button));
        enterOtp(host, () -> backend.BackendServer.lastRemitterOtp(number));
        // The remitter's details panel shows once the registration OTP has been accepted.
        host.runUntil(MainpageActivity.class, a -> screen.findViewById(R.id.remitter_details_linearlayout).isShown(), 10000);
    }

    /** "+" on the remitter's screen, then the bank chosen from the searchable list. */
    static MoneyTransferActivity openAddBeneficiary(Host host, MoneyTransferFragment mt, String bank) {
        tap(host, mt.getView().findViewById(R.id.add_button));
        // The form opens as a new MoneyTransferActivity; the wait takes whichever one is on top.
        MoneyTransferActivity add = host.runUntil(MoneyTransferActivity.class, a -> true, 10000);
        pickBank(host, add, bank);
        return add;
    }

    /** Types the value into the field, presses Submit and returns the error the field then shows (or null). */
    static String submitFor(Host host, MoneyTransferActivity form, int layoutId, String value) {
        TextInputLayout layout = form.findViewById(layoutId);
        // The error is cleared first, so a null result means the tap raised no error on this
        // field.
        layout.setError(null);
        layout.getEditText().setText(value);
        tap(host, form.findViewById(R.id.submit_button));
        return layout.getError() == null ? null : layout.getError().toString();
    }

    /** The bank field opens the searchable bank list; the bank is searched for and tapped. */
    static void pickBank(Host host, MoneyTransferActivity add, String bank) {
        // The bank field opens the bank list; the wait ends once its list has at least one row.
        tap(host, add.findViewById(R.id.bank_name_textview));
        MoneyTransferBanksActivity banks = host.runUntil(MoneyTransferBanksActivity.class,
                a -> ((RecyclerView) a.findViewById(R.id.list22)).getChildCount() > 0, 10000);
        ((androidx.appcompat.widget.SearchView) banks.findViewById(R.id.bus_searchview)).setQuery(bank.substring(0, 4), false);
        tapRow(host, banks, bank);
        // The chosen bank's name must show on the same form the list was opened from.
        host.runUntil(MoneyTransferActivity.class, a -> a == add, 10000);
        assertEquals(bank, text(add.getWindow().getDecorView(), R.id.bank_name_textview));
    }

    /** Types the OTP into the dialog that asks for it and presses OK. */
    static void enterOtp(Host host, java.util.function.Supplier<String> otp) {
        // The OTP is read from the supplier only after the dialog is up, so the code is one the
        // backend has already sent.
        Dialog dialog = waitForDialog(host, R.id.otp_edittext);
        ((EditText) dialog.findViewById(R.id.otp_edittext)).setText(otp.get());
        tap(host, dialog.findViewById(R.id.otp_ok_button));
    }

    /** The beneficiary's row once the list shows it. */
    static View waitForRow(Host host, MoneyTransferFragment mt, String name) {
        host.runUntil(MainpageActivity.class, a -> a == mt.getActivity() && Host.find(mt.getView(), name) != null, 10000);
        View row = Host.find(mt.getView(), name);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The items of the context menu on show. */
    static java.util.List<String> menuItems() {
        // Only the latest dialog's first ListView is read; empty texts are skipped.
        android.widget.ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts(list.getChildAt(i), items);
        return items;
    }

    static void choose(Host host, String item) {
        Dialog menu = ShadowDialog.getLatestDialog();
        android.widget.ListView list = findList(menu.getWindow().getDecorView());
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.find(list.getChildAt(i), item) != null) {
                Host.pass(300);
                // The click goes through the ListView with the row's position and id, as a user's
                // tap would, rather than through the row view.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                host.step();
                return;
            }
        }
        // Only rows attached to the list are searched, so an item scrolled out of view is reported
        // as missing.
        throw new AssertionError("no menu item " + item);
    }

    static android.widget.ListView findList(View v) {
        // Depth-first search that returns the first ListView found, or null if the tree has none.
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * An agent opens Money Transfer: logs in as a customer, the back office approves the agent
     * enrollment, the app is started again (its UpdateInfo brings user_type AGT) and the home's
     * "Money Transfer" tile is tapped.
     */
    static MoneyTransferFragment openMoneyTransfer(Host host, String mobile) {
        MainpageActivity first = Host.logIn(host, mobile);
        // The backend approves this customer as an agent with 20000; the app only learns of it on
        // the next start.
        backend.BackendServer.approveAgent(mobile, 20000);
        host.launch();
        // The wait skips the home from before the relaunch, so the tile belongs to the restarted
        // app, which knows the user is an agent.
        MainpageActivity home = host.runUntil(MainpageActivity.class, a -> a != first && hasTile(a, "Money Transfer"), 30000);
        tapTile(host, home, "Money Transfer");
        host.runUntil(MainpageActivity.class, a -> moneyTransfer(a) != null && moneyTransfer(a).isResumed(), 10000);
        // The fragment is taken from the home found before the tap.
        return moneyTransfer(home);
    }

    /** Whether the home's grid lists a tile with this title. */
    static boolean hasTile(MainpageActivity home, String title) {
        RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
        // Looks at the adapter's item titles rather than the views, so a tile counts even if it
        // has not been laid out yet.
        return grid != null && grid.getAdapter() instanceof MainPageFragment.MenuAdapter
                && ((MainPageFragment.MenuAdapter) grid.getAdapter()).items.contains(title);
    }

    /** Taps the home's tile with this title, the grid scrolled to it once the home has settled. */
    static void tapTile(Host host, MainpageActivity home, String title) {
        // The host is stepped for 1.5 s first, so the grid has settled before positions are looked
        // up.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            host.step();
        }
        RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
        for (int tries = 0; ; tries++) {
            // The index is looked up again on each try, since the adapter's items may change while
            // the home settles.
            int index = ((MainPageFragment.MenuAdapter) grid.getAdapter()).items.indexOf(title);
            grid.scrollToPosition(index);
            Host.pass(100);
            host.step();
            RecyclerView.ViewHolder tile = grid.findViewHolderForAdapterPosition(index);
            // The tile is clicked only when its holder is bound at that position and shows the
            // title; after 51 failed tries the test fails listing the visible texts.
            if (tile != null && Host.find(tile.itemView, title) != null) {
                Host.pass(500);
                tile.itemView.performClick();
                host.step();
                return;
            }
            if (tries > 50) throw new AssertionError("no tile " + title + " in " + Host.visibleTexts(home));
        }
    }

    static MoneyTransferFragment moneyTransfer(MainpageActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Returns the first MoneyTransferFragment the home's fragment manager holds, or null
            // if none is attached yet.
            if (f instanceof MoneyTransferFragment) return (MoneyTransferFragment) f;
        }
        return null;
    }

    static void typeInto(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }

    static void tap(Host host, View v) {
        // Host.pass runs before each click and the host is stepped after, so the click's handlers
        // run before the caller looks at the screen.
        Host.pass(600);
        v.performClick();
        host.step();
    }

    static Dialog waitForDialog(Host host, int viewId) {
        // Polls every 20 ms for up to 10 s; only the latest dialog is checked, and it must be
        // showing and contain the view.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            host.step();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(viewId) != null) return d;
            if (System.currentTimeMillis() > end) throw new AssertionError("no dialog with " + viewId + "; top " + Host.visibleTexts(host.top()));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt while sleeping is rethrown unchecked, which ends the wait.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the row of the shown list that holds the text. */
    static void tapRow(Host host, Activity a, String text) {
        Host.pass(600);
        host.step();
        // The text is searched for in the whole window, then its row is found by climbing to the
        // RecyclerView's direct child.
        View row = Host.find(a.getWindow().getDecorView(), text);
        if (row == null) throw new AssertionError("no " + text + " in " + Host.visibleTexts(a));
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        host.step();
    }

    static void texts(View v, java.util.List<String> into) {
        // Empty texts are skipped, so menu rows add only their labels.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
    }

}
