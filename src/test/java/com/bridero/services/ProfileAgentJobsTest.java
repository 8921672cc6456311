/*
 * End-to-end Robolectric tests that drive the app's real screens through the Host helper against
 * the in-process backend.BackendServer, covering referral codes, profile edits, agent deposit
 * reports, agent enrollment with KYC images, and wallet creation and top-up. Each test builds a
 * fresh Host and logs in with its own mobile number, then taps views and polls host.runUntil until
 * the expected screen state or toast appears. Back-office steps such as approving an agent or a
 * deposit, or reading the wallet verification code, are called directly on BackendServer between
 * UI steps. Image picking is answered by the nested Gallery provider, registered under the "media"
 * authority, which maps content uris kept in the static GALLERY map to real files. The helpers at
 * the end wrap the waiting: tap, typeInto, waitForDialog and tapTile each step the host so posted
 * work runs before the next check.
 */
package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Invite, profile, agent deposits, agent enrollment with KYC, and the wallet, from the start. */
@RunWith(AppTestRunner.class)
public class ProfileAgentJobsTest {

    /**
     * A friend (a customer already) shared an invite code; the user opens Invite Friends,
     * sees the benefits, enters the friend's code and is then "Referred by" it, the button locked.
     */
    @Test
    public void userAppliesAFriendsReferralCode() {
        // The friend's code is computed by the backend for an already registered customer, so the
        // invite screen below, logged in with a different number, sees a code that belongs to
        // someone else.
        String code = backend.BackendServer.customerShareId("9818000001");

        Host host = new Host();
        // Logging in with a second number matters: entering the code of the logged-in user is
        // refused in the dialog, as the next test shows.
        InviteFragment invite = openInvite(host, "9818000002");
        assertEquals("50", invite.benefitTextView.getText().toString());
        assertEquals("25", invite.receiverTextView.getText().toString());
        // The rules sentence is compared character for character, so any change to its wording or
        // to the configured limit breaks this assertion.
        assertEquals("Earn \u20b950 for every friend who joins with your code, up to 1 friends.", text(invite.getView(), R.id.rules_textview));
        Dialog dialog = openCodeDialog(host, invite);
        // The dialog has its own window, so its fields are looked up from the dialog's decor view
        // rather than from the fragment's view.
        typeInto(dialog.getWindow().getDecorView(), R.id.referal_autotext_layout, code);
        tap(host, dialog.findViewById(R.id.code_ok_button));
        // The referral is applied asynchronously, so the test polls until the button turns
        // disabled instead of asserting right after the tap.
        host.runUntil(MainpageActivity.class, a -> !invite.enterCodeButton.isEnabled(), 10000);
        assertEquals("Referred by " + code, invite.enterCodeButton.getText().toString());
        // The 25 points in the toast match the receiver amount shown on the screen before the code
        // was entered.
        assertEquals("Referral code applied ! You earned 25 points", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Invite checks: a code of other than 6 characters and the user's own code are refused in the
     * dialog; a 6-character code nobody holds is refused by the server and the button stays open.
     */
    @Test
    public void referralCodeOfWrongLengthOwnOrUnknownIsRefused() {
        Host host = new Host();
        InviteFragment invite = openInvite(host, "9818000003");
        // openInvite waited until this field held 6 characters, so the user's own code is fully
        // loaded here.
        String own = invite.uidTextView.getText().toString();
        Dialog dialog = openCodeDialog(host, invite);
        TextInputLayout codeLayout = dialog.findViewById(R.id.referal_autotext_layout);
        // "AB12" has 4 characters, so the length check refuses it in the dialog and the dialog
        // stays open.
        typeInto(dialog.getWindow().getDecorView(), R.id.referal_autotext_layout, "AB12");
        tap(host, dialog.findViewById(R.id.code_ok_button));
        assertEquals(invite.getString(R.string.invalid_referal_code), String.valueOf(codeLayout.getError()));
        assertTrue(dialog.isShowing());
        typeInto(dialog.getWindow().getDecorView(), R.id.referal_autotext_layout, own);
        // typeInto leaves the layout's error alone, so clearing it proves the next refusal sets
        // the error again rather than leaving the old one in place.
        codeLayout.setError(null);
        tap(host, dialog.findViewById(R.id.code_ok_button));
        assertEquals(invite.getString(R.string.invalid_referal_code), String.valueOf(codeLayout.getError()));
        assertTrue(dialog.isShowing());

        // Chooses a 6-character code that cannot equal the user's own: an own code starting with Z
        // gets "YYYYYY", any other gets "ZZZZZZ". It passes every local check and reaches the
        // server.
        String unknown = own.startsWith("Z") ? "YYYYYY" : "ZZZZZZ";
        typeInto(dialog.getWindow().getDecorView(), R.id.referal_autotext_layout, unknown);
        tap(host, dialog.findViewById(R.id.code_ok_button));
        // Here the dialog closes before the server answers, so the refusal only surfaces as a
        // toast that the test waits for.
        assertFalse(dialog.isShowing());
        host.runUntil(MainpageActivity.class, a -> "Referral code not found".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(invite.enterCodeButton.isEnabled());
    }

    /**
     * My Profile shows the customer's statistics; a new username and email are saved with
     * Update (the server's toast, back on the home); opened again the profile shows them, and
     * Update with nothing changed says it is already up to date without asking the server.
     */
    @Test
    public void userUpdatesTheProfile() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9818000004");
        WalletProfileFragment profile = openProfile(host, home);
        View screen = profile.getView();
        // The statistics load asynchronously; a transaction count of "0" for a new customer
        // together with a non-empty referral expiry marks the load as finished.
        host.runUntil(MainpageActivity.class, a -> text(screen, R.id.totaltx_textview).equals("0")
                && !text(screen, R.id.refexpiry_textview).isEmpty(), 10000);
        assertTrue(screen.findViewById(R.id.user_cardview).isShown());
        // A plain customer sees the user card but not the agent dashboard; the deposit tests wait
        // for the reverse after the agent is approved.
        assertFalse(screen.findViewById(R.id.dashboard_agents_layout).isShown());

        // The layout with id mobileno_autotext_layout is the username field on this screen: the
        // new username is typed into it and read back from it.
        typeInto(screen, R.id.mobileno_autotext_layout, "Anita Rao");
        typeInto(screen, R.id.email_autotext_layout, "anita.rao@mail.example");
        tap(host, screen.findViewById(R.id.update_button));
        // A successful update is detected by the profile fragment leaving the fragment manager,
        // that is, the app going back to the home screen.
        host.runUntil(MainpageActivity.class, a -> find(a, WalletProfileFragment.class) == null, 10000);
        assertEquals("Profile updated successfully", ShadowToast.getTextOfLatestToast());

        WalletProfileFragment again = openProfile(host, home);
        // The fields of the reopened profile show the saved values, so the update reached the
        // stored profile.
        assertEquals("Anita Rao", ((TextInputLayout) again.getView().findViewById(R.id.mobileno_autotext_layout)).getEditText().getText().toString());
        assertEquals("anita.rao@mail.example", ((TextInputLayout) again.getView().findViewById(R.id.email_autotext_layout)).getEditText().getText().toString());
        tap(host, again.getView().findViewById(R.id.update_button));
        // The toast is checked right after the tap without polling, and the fragment stays
        // visible, so no server round trip took place.
        assertEquals(again.getString(R.string.no_update_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isVisible());
    }

    /**
     * Profile checks: a username of other than 4-19 characters and a malformed email are refused
     * without asking the server.
     */
    @Test
    public void profileUpdateRefusesBadUsernameAndEmail() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9818000005");
        WalletProfileFragment profile = openProfile(host, home);
        View screen = profile.getView();
        TextInputLayout name = screen.findViewById(R.id.mobileno_autotext_layout);
        TextInputLayout email = screen.findViewById(R.id.email_autotext_layout);
        // "Raj" has 3 characters, one under the 4 minimum, and "raj@mail" has no top-level domain,
        // so both fields get their errors.
        typeInto(screen, R.id.mobileno_autotext_layout, "Raj");
        typeInto(screen, R.id.email_autotext_layout, "raj@mail");
        tap(host, screen.findViewById(R.id.update_button));
        assertEquals(profile.getString(R.string.register_error1_label), String.valueOf(name.getError()));
        assertEquals(profile.getString(R.string.regsiter_error2_label), String.valueOf(email.getError()));
        // "Rajendra Prasad Varma" has 21 characters, over the 19 maximum, so the username is
        // refused again while the email is now well formed.
        typeInto(screen, R.id.mobileno_autotext_layout, "Rajendra Prasad Varma");
        typeInto(screen, R.id.email_autotext_layout, "raj@mail.example");
        tap(host, screen.findViewById(R.id.update_button));
        assertEquals(profile.getString(R.string.register_error1_label), String.valueOf(name.getError()));
        // The profile stays open, so the refused form did not lead to a server call.
        assertTrue(profile.isVisible());
    }

    /**
     * An agent reports a deposit through Add money (bank, NEFT, reference, amount): the
     * server's tracker ID; Load money lists it as pending; once the back office approves it, a
     * pull to refresh shows it approved.
     */
    @Test
    public void agentReportsADepositAndSeesItListed() {
        Host host = new Host();
        MainpageActivity home = loginAgent(host, "9818000006");
        WalletProfileFragment profile = openProfile(host, home);
        View screen = profile.getView();
        // The agent dashboard shows once the restarted app knows the agent role; "10000.00" is the
        // 10000 opening balance from loginAgent written with two decimals.
        host.runUntil(MainpageActivity.class, a -> screen.findViewById(R.id.dashboard_agents_layout).isShown()
                && text(screen, R.id.balance_text).equals("10000.00"), 10000);

        Dialog dialog = openDepositDialog(host, screen);
        View form = dialog.getWindow().getDecorView();
        tap(host, form.findViewById(R.id.neft_radiobutton));
        typeInto(form, R.id.bank_name_layout, "HDFC Bank");
        typeInto(form, R.id.bank_ref_layout, "NEFT20260001");
        typeInto(form, R.id.bank_amount_layout, "25000");
        tap(host, form.findViewById(R.id.submit_button));
        // The dialog closes only after the server has accepted the deposit and sent back its
        // tracker ID.
        host.runUntil(MainpageActivity.class, a -> !dialog.isShowing(), 10000);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Deposit request submitted, tracker ID DEP"));
        // The search is case-sensitive, so "Deposit" at the start of the toast does not match and
        // the tracker ID starts at the first "DEP"; for example, a toast ending in "tracker ID
        // DEP42" gives "DEP42".
        String tracker = toast.substring(toast.indexOf("DEP"));

        tap(host, screen.findViewById(R.id.loadmoney_button));
        // The list loads asynchronously, so the test waits until a row shows "#" followed by the
        // tracker ID.
        host.runUntil(MainpageActivity.class, a -> find(a, DepositFragment.class) != null
                && texts(find(a, DepositFragment.class).getView()).contains("#" + tracker), 10000);
        DepositFragment deposits = find(home, DepositFragment.class);
        List<String> shown = texts(deposits.getView());
        // The flattened texts of the list are searched; bank label and reference share one
        // TextView, split by a newline, and the whole list is printed if the check fails.
        assertTrue(shown.toString(), shown.contains("PENDING") && shown.contains("NEFT") && shown.contains("25000")
                && shown.contains("Bank reference\nNEFT20260001"));

        // The approval changes only server state; the list on screen stays PENDING until it is
        // loaded again.
        backend.BackendServer.approveDeposit(tracker);
        SwipeRefreshLayout swipe = deposits.getView().findViewById(R.id.quickpay_swipe_layout);
        swipe.setRefreshing(true);
        // No swipe gesture is simulated: the spinner is set as a pull would set it, and the
        // fragment's refresh listener, read by reflection, is called directly.
        refreshListener(swipe).onRefresh();
        host.runUntil(MainpageActivity.class, a -> texts(deposits.getView()).contains("APPROVED"), 10000);
    }

    /**
     * Deposit checks: a bank name of other than 4-19 characters, a reference of other than 9-20 and
     * an amount outside 1000-500000 are refused in the dialog; nothing reaches the server.
     */
    @Test
    public void depositDialogRefusesBadBankReferenceAndAmount() {
        Host host = new Host();
        MainpageActivity home = loginAgent(host, "9818000007");
        WalletProfileFragment profile = openProfile(host, home);
        View screen = profile.getView();
        host.runUntil(MainpageActivity.class, a -> screen.findViewById(R.id.dashboard_agents_layout).isShown(), 10000);
        Dialog dialog = openDepositDialog(host, screen);
        View form = dialog.getWindow().getDecorView();
        TextInputLayout bank = form.findViewById(R.id.bank_name_layout);
        TextInputLayout ref = form.findViewById(R.id.bank_ref_layout);
        TextInputLayout amount = form.findViewById(R.id.bank_amount_layout);
        // Each refused field's error is this general prefix followed by the field's own hint.
        String invalid = profile.getString(R.string.invalid_general);

        // All three values sit just under their minimums: the bank name has 3 characters, the
        // reference has 8, and 999 is below 1000.
        typeInto(form, R.id.bank_name_layout, "SBI");
        typeInto(form, R.id.bank_ref_layout, "12345678");
        typeInto(form, R.id.bank_amount_layout, "999");
        tap(host, form.findViewById(R.id.submit_button));
        assertEquals(invalid + bank.getHint(), String.valueOf(bank.getError()));
        assertEquals(invalid + ref.getHint(), String.valueOf(ref.getError()));
        assertEquals(invalid + amount.getHint(), String.valueOf(amount.getError()));

        // All three values sit just over their maximums: the bank name has 20 characters, the
        // reference has 21 digits, and 500001 is above 500000.
        typeInto(form, R.id.bank_name_layout, "Punjab National Bank");
        typeInto(form, R.id.bank_ref_layout, "123456789012345678901");
        typeInto(form, R.id.bank_amount_layout, "500001");
        tap(host, form.findViewById(R.id.submit_button));
        assertEquals(invalid + bank.getHint(), String.valueOf(bank.getError()));
        assertEquals(invalid + ref.getHint(), String.valueOf(ref.getError()));
        assertEquals(invalid + amount.getHint(), String.valueOf(amount.getError()));
        // With every field refused, the dialog stays open and nothing is sent.
        assertTrue(dialog.isShowing());

        // Valid values with the amount at exactly 1000, so the lower bound is inclusive and the
        // dialog closes after submitting.
        typeInto(form, R.id.bank_name_layout, "Axis Bank");
        typeInto(form, R.id.bank_ref_layout, "IMPS123456");
        typeInto(form, R.id.bank_amount_layout, "1000");
        tap(host, form.findViewById(R.id.submit_button));
        host.runUntil(MainpageActivity.class, a -> !dialog.isShowing(), 10000);
    }

    /**
     * A customer opens Agent Enrollment from the drawer, fills the business form and enrolls;
     * the KYC form follows: both proofs chosen, both images picked from the gallery, Enroll sends
     * them; the screen closes, and opened again (the app started anew) it says the enrollment is
     * under progress.
     */
    @Test
    public void customerEnrollsAsAgentWithKycImages() throws IOException {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9818000008");
        AgentEnrollFragment enroll = openEnrollment(host, home);
        View screen = enroll.getView();
        // The fragment loads before showing the business form, so the test waits for that layout
        // before typing.
        host.runUntil(MainpageActivity.class, a -> screen.findViewById(R.id.enroll_linearlayout).isShown(), 10000);
        typeInto(screen, R.id.agent_name_layout, "Sri Sai Mobiles");
        typeInto(screen, R.id.agent_address_layout, "12 Gandhi Road, T Nagar");
        typeInto(screen, R.id.agent_city_layout, "Chennai");
        ((Spinner) screen.findViewById(R.id.location_spinner)).setSelection(1);
        tap(host, screen.findViewById(R.id.enroll_button));
        // The KYC form replaces the business form in the same fragment, and enroll_button is
        // reused as the KYC submit button.
        host.runUntil(MainpageActivity.class, a -> screen.findViewById(R.id.enroll2_linearlayout).isShown(), 10000);
        assertEquals("Enrollment saved, please upload your KYC documents", ShadowToast.getTextOfLatestToast());

        ((Spinner) screen.findViewById(R.id.address_proof_spinner)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.id_proof_spinner)).setSelection(1);
        // A size of 0 gives just the small PNG, well under the upload limit.
        pickImage(host, home, screen.findViewById(R.id.kyc1_imageview), image("address.png", 0));
        pickImage(host, home, screen.findViewById(R.id.kyc2_imageview), image("id.png", 0));
        tap(host, screen.findViewById(R.id.enroll_button));
        // On success the enrollment fragment leaves the fragment manager and the app returns home.
        host.runUntil(MainpageActivity.class, a -> find(a, AgentEnrollFragment.class) == null, 10000);
        assertEquals("KYC documents submitted, enrollment under progress", ShadowToast.getTextOfLatestToast());

        // host.launch starts the app anew; the wait accepts only a new home activity whose grid
        // has loaded, and a full startup gets 30 seconds.
        host.launch();
        MainpageActivity next = host.runUntil(MainpageActivity.class, a -> a != home && hasTile(a, "Invite Friends"), 30000);
        AgentEnrollFragment again = openEnrollment(host, next);
        host.runUntil(MainpageActivity.class, a -> text(again.getView(), R.id.enrollmentdone_textview).equals("Enrollment under progress !!!"), 10000);
        // Once the enrollment is pending, its status text shows and the enroll button is hidden,
        // so it cannot be sent twice.
        assertFalse(again.getView().findViewById(R.id.enroll_button).isShown());
    }

    /**
     * Enrollment checks: business name and city of other than 4-19 characters and an address under 4
     * are refused; on the KYC form, proofs left unchosen, no images, and an image over 5 MB are
     * refused with their messages.
     */
    @Test
    public void enrollmentRefusesBadFieldsMissingProofsAndLargeImages() throws IOException {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9818000009");
        AgentEnrollFragment enroll = openEnrollment(host, home);
        View screen = enroll.getView();
        host.runUntil(MainpageActivity.class, a -> screen.findViewById(R.id.enroll_linearlayout).isShown(), 10000);
        TextInputLayout name = screen.findViewById(R.id.agent_name_layout);
        TextInputLayout address = screen.findViewById(R.id.agent_address_layout);
        TextInputLayout city = screen.findViewById(R.id.agent_city_layout);
        String invalid = enroll.getString(R.string.invalid_general);
        // "Sai" and "T N" have 3 characters, under the 4 minimum, and "Thiruvananthapuram City"
        // has 23, over the 19 maximum for the city.
        typeInto(screen, R.id.agent_name_layout, "Sai");
        typeInto(screen, R.id.agent_address_layout, "T N");
        typeInto(screen, R.id.agent_city_layout, "Thiruvananthapuram City");
        tap(host, screen.findViewById(R.id.enroll_button));
        assertEquals(invalid + name.getHint(), String.valueOf(name.getError()));
        assertEquals(invalid + address.getHint(), String.valueOf(address.getError()));
        assertEquals(invalid + city.getHint(), String.valueOf(city.getError()));
        assertTrue(screen.findViewById(R.id.enroll_linearlayout).isShown());

        // Valid values of 11, 13 and 7 characters take the form on to the KYC stage.
        typeInto(screen, R.id.agent_name_layout, "Sai Traders");
        typeInto(screen, R.id.agent_address_layout, "4 Main Street");
        typeInto(screen, R.id.agent_city_layout, "Madurai");
        tap(host, screen.findViewById(R.id.enroll_button));
        host.runUntil(MainpageActivity.class, a -> screen.findViewById(R.id.enroll2_linearlayout).isShown(), 10000);

        // Neither proof is chosen and no image is picked, yet the image message comes up, so the
        // image check runs before the proof checks.
        tap(host, screen.findViewById(R.id.enroll_button));
        assertEquals("No image selected !!", ShadowToast.getTextOfLatestToast());
        // The file is a small PNG plus 5,300,000 padding bytes, over a 5.0 MB limit counted either
        // in thousands or in 1024s, and it is refused as soon as it is picked, before any submit.
        pickImage(host, home, screen.findViewById(R.id.kyc1_imageview), image("big.png", 5_300_000));
        assertEquals("Please select address image with size less than 5.0 mb !!", ShadowToast.getTextOfLatestToast());
        // A small image replaces the refused one, so both images are set before the proof checks.
        pickImage(host, home, screen.findViewById(R.id.kyc1_imageview), image("small.png", 0));
        pickImage(host, home, screen.findViewById(R.id.kyc2_imageview), image("small2.png", 0));
        tap(host, screen.findViewById(R.id.enroll_button));
        // Both proofs are still unchosen, but the ID proof message shows, so that check runs
        // before the address proof check.
        assertEquals("Please select a valid id proof !!", ShadowToast.getTextOfLatestToast());
        ((Spinner) screen.findViewById(R.id.id_proof_spinner)).setSelection(1);
        tap(host, screen.findViewById(R.id.enroll_button));
        // With the ID proof chosen, the address proof check is the one still failing, and the KYC
        // form stays up.
        assertEquals("Please select a valid address proof !!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.enroll2_linearlayout).isShown());
    }

    /**
     * From Agent Enrollment, Load Wallet opens the wallet (not active yet); Wallet KYC
     * verifies and opens the KYC form; with name, ID proof, date of birth and the verification
     * code sent to the user the wallet is created; back on the wallet, Get Balance leaves the
     * user's name as it was, and a top-up of Rs 500 is checked and goes to the payment screen as a
     * wallet recharge of Rs 500.
     */
    @Test
    public void customerCreatesAWalletAndTopsItUp() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9818000010");
        AgentEnrollFragment enroll = openEnrollment(host, home);
        tap(host, enroll.getView().findViewById(R.id.loadmoney_button));
        // A condition of true returns the first wallet activity as soon as it exists.
        WalletActivity wallet = host.runUntil(WalletActivity.class, a -> true, 10000);
        host.runUntil(WalletActivity.class, a -> "Wallet not active".equals(ShadowToast.getTextOfLatestToast()), 10000);

        // The app's default shared preferences hold wallet_login, username and wallet_balance,
        // which the steps below read.
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(wallet);
        tap(host, wallet.findViewById(R.id.kyc_button));
        // A wrong verification code is refused by the server, and the reply dialog shows the
        // server's message.
        Dialog refused = submitKyc(host, () -> "000000");
        assertEquals("Invalid verification code", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        tap(host, ((androidx.appcompat.app.AlertDialog) refused).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The refused attempt leaves wallet_login at its default of false.
        assertFalse(prefs.getBoolean("wallet_login", false));
        // After the refusal is confirmed, the KYC screen closes and the same wallet activity is
        // back on top.
        host.runUntil(WalletActivity.class, a -> a == wallet, 10000);

        tap(host, wallet.findViewById(R.id.kyc_button));
        Dialog done = submitKyc(host, () -> backend.BackendServer.lastWalletOtp("9818000010"));
        assertEquals("Wallet created for Kavya Menon", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // The backend stored the PIN that submitKyc typed into the PIN field, so the created
        // wallet uses it.
        assertEquals("482913", backend.BackendServer.walletPin("9818000010"));
        tap(host, ((androidx.appcompat.app.AlertDialog) done).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // Back from the activity on top returns to the wallet, which the next wait checks by
        // identity.
        host.top().onBackPressed();
        host.runUntil(WalletActivity.class, a -> a == wallet, 10000);
        String name = prefs.getString("username", null);
        tap(host, wallet.findViewById(R.id.bb_button));
        host.runUntil(WalletActivity.class, a -> prefs.contains("wallet_balance"), 10000);
        // The name is read before Get Balance and the wait is for wallet_balance to appear, so
        // this checks that the balance reply left the stored username unchanged.
        assertEquals(name, prefs.getString("username", null));

        // an amount over the wallet's limit is refused with the server's message
        typeInto(wallet.getWindow().getDecorView(), R.id.wamount_autotext_layout, "25000");
        tap(host, wallet.findViewById(R.id.pay_button));
        // Only the start of the message is compared, since the upper limit in it comes from the
        // server.
        host.runUntil(WalletActivity.class, a -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("You can load Rs 1 to Rs "), 10000);
        tap(host, wallet.findViewById(R.id.amt3_button));
        // The amt3 button sets the amount to 500, which the payment screen shows below.
        tap(host, wallet.findViewById(R.id.pay_button));
        PaymentsActivity payment = host.runUntil(PaymentsActivity.class, a -> true, 10000);
        assertTrue(payment.getIntent().getBooleanExtra("wallet_topup", false));
        assertEquals("Wallet Recharge", payment.getIntent().getStringExtra("subcategory"));
        assertEquals("Make Payment \u20b9500", text(payment.getWindow().getDecorView(), R.id.pay_button));
    }

    // ---- the way there ----

    /** Fills the KYC form that the wallet's KYC button opened, with the code read once the form is open, and returns the reply. */
    private static Dialog submitKyc(Host host, java.util.function.Supplier<String> code) {
        // The condition skips a KYC activity that is still finishing from an earlier submission.
        WalletKycActivity kyc = host.runUntil(WalletKycActivity.class, a -> !a.isFinishing(), 10000);
        // The KYC card shows and the login card does not, since the wallet is not active yet.
        assertTrue(kyc.findViewById(R.id.kycsubmit_cardview).isShown());
        assertFalse(kyc.findViewById(R.id.loginsubmit_cardview).isShown());
        View form = kyc.getWindow().getDecorView();
        ((Spinner) kyc.findViewById(R.id.prooftype_spinner)).setSelection(1);
        typeInto(form, R.id.proofname_text_layout, "Kavya Menon");
        tap(host, kyc.findViewById(R.id.proofdob_text));
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May, and the field shows "15/05/1990"
        // as day/month/year with leading zeros.
        date.updateDate(1990, 4, 15);
        tap(host, date.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertEquals("15/05/1990", text(form, R.id.proofdob_text));
        typeInto(form, R.id.proofverify_text_layout, code.get());
        typeInto(form, R.id.proofmpin_text_layout, "482913");
        tap(host, kyc.findViewById(R.id.kyc_button));
        // The framework DatePickerDialog is not an androidx AlertDialog, so this waits for the
        // reply dialog rather than picking up the date picker opened above.
        host.runUntil(WalletKycActivity.class, a -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static InviteFragment openInvite(Host host, String mobile) {
        MainpageActivity home = Host.logIn(host, mobile);
        tapTile(host, home, "Invite Friends");
        // Waiting for a 6-character own code and a stopped refresh spinner means the fragment's
        // data has loaded before the tests read or tap it.
        host.runUntil(MainpageActivity.class, a -> find(a, InviteFragment.class) != null
                && find(a, InviteFragment.class).uidTextView.getText().length() == 6
                && !find(a, InviteFragment.class).swipeLayout.isRefreshing(), 10000);
        return find(home, InviteFragment.class);
    }

    private static Dialog openCodeDialog(Host host, InviteFragment invite) {
        tap(host, invite.enterCodeButton);
        // The dialog is told apart from any other by the code field it holds.
        return waitForDialog(host, R.id.referal_autotext_layout);
    }

    private static WalletProfileFragment openProfile(Host host, MainpageActivity home) {
        // The same 1100 ms pause that tap uses comes before the click, and the step runs pending
        // work first.
        Host.pass(1100);
        host.step();
        home.findViewById(R.id.profile_button).performClick();
        host.step();
        // The fragment must be resumed, not just added, before the tests read or type into its
        // views.
        host.runUntil(MainpageActivity.class, a -> find(a, WalletProfileFragment.class) != null
                && find(a, WalletProfileFragment.class).isResumed(), 10000);
        return find(home, WalletProfileFragment.class);
    }

    private static Dialog openDepositDialog(Host host, View screen) {
        tap(host, screen.findViewById(R.id.addmoney_button));
        // The deposit form is recognized by its bank name field.
        return waitForDialog(host, R.id.bank_name_layout);
    }

    /** Logs in, the back office approves the agent enrollment (Rs 10000 opening balance), and the app is started again. */
    private static MainpageActivity loginAgent(Host host, String mobile) {
        MainpageActivity first = Host.logIn(host, mobile);
        // Approving on the backend changes only server state; the app is started again so that the
        // new home reflects the agent role.
        backend.BackendServer.approveAgent(mobile, 10000);
        host.launch();
        // The new home must differ from the first one and show a "Money Transfer" tile before the
        // agent tests go on.
        return host.runUntil(MainpageActivity.class, a -> a != first && hasTile(a, "Money Transfer"), 30000);
    }

    private static AgentEnrollFragment openEnrollment(Host host, MainpageActivity home) {
        Host.pass(1100);
        host.step();
        com.google.android.material.navigation.NavigationView drawer = home.findViewById(R.id.mainpage_naviview);
        ((androidx.drawerlayout.widget.DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(drawer);
        Host.pass(300);
        // The menu action is called by its id rather than by clicking an item view, and the pauses
        // on each side let the drawer settle.
        drawer.getMenu().performIdentifierAction(R.id.action_merchant, 0);
        Host.pass(300);
        host.runUntil(MainpageActivity.class, a -> find(a, AgentEnrollFragment.class) != null
                && find(a, AgentEnrollFragment.class).isResumed(), 10000);
        return find(home, AgentEnrollFragment.class);
    }

    // ---- the gallery: the image picker answers with a MediaStore uri whose DATA column is the file ----

    private static final Map<String, String> GALLERY = new HashMap<>();

    /** The gallery's media provider (content://media/...): the file path of each picked image. */
    public static final class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has the columns the caller asked for, but a row carries only the path, so
            // a query for more than one column fails when MatrixCursor checks the row length.
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = GALLERY.get(uri.toString());
            // An unknown uri gives an empty cursor with no rows rather than null.
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG, matching what image writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates are not supported and report nothing changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** An image in the gallery: a small PNG, or padded to the given size; its content uri. */
    private static Uri image(String name, int size) throws IOException {
        // Images are written under the app's files directory in Pictures; mkdirs does nothing when
        // the folder already exists.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pictures");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
            // An 8x8 bitmap is written as a PNG; any padding follows its bytes, so the file's
            // length is the PNG's size plus size.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            if (size > 0) {
                out.write(new byte[size]);
            }
        }
        // Ids grow with the static map's size: the first image gets 1, the next 2, and entries
        // stay in the map for later tests in the same run, so each picked image has its own uri.
        Uri uri = Uri.parse("content://media/external/images/media/" + (GALLERY.size() + 1));
        GALLERY.put(uri.toString(), file.getAbsolutePath());
        return uri;
    }

    /**
     * Taps a picker button (storage access allowed), and the gallery answers its ACTION_PICK
     * with the image: the result goes back to the activity under the request code it asked with.
     */
    private static void pickImage(Host host, MainpageActivity home, View button, Uri picked) {
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The storage permission is granted first so that the button starts the picker rather than
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.pass(600);
        button.performClick();
        // The shadow records the picker launch instead of starting it; the test takes that request
        // and checks it is an ACTION_PICK.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        // receiveResult sends the result back under the request code the app asked with, and the
        // app then queries the picked uri through Gallery.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The step runs the app's handling of the result, including any size refusal toast.
        host.step();
    }

    // ---- small helpers ----

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(MainpageActivity a, Class<T> type) {
        // Only the top-level fragments of the support manager are searched; the first of the type
        // wins, and null means none, which the waits treat as closed.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        return null;
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) {
        try {
            // The listener is kept in a private field of SwipeRefreshLayout; if the field is
            // missing, the lookup failure is rethrown as an IllegalStateException.
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            return (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void typeInto(View root, int layoutId, String text) {
        ((TextInputLayout) root.findViewById(layoutId)).getEditText().setText(text);
    }

    private static void tap(Host host, View v) {
        // Every tap waits 1100 ms first, then clicks, then steps the host so the click's posted
        // work runs before the caller checks anything.
        Host.pass(1100);
        v.performClick();
        host.step();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View v) {
        // Returns texts in depth-first order, parent before children; only non-empty TextViews
        // count, and buttons are TextViews, so their labels are included.
        List<String> into = new ArrayList<>();
        collect(v, into);
        return into;
    }

    private static void collect(View v, List<String> into) {
        // Empty TextViews are skipped, so an empty field never shows up as an empty string in the
        // list.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
    }

    /** Whether the home's grid lists a tile with this title. */
    private static boolean hasTile(MainpageActivity home, String title) {
        RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
        // A missing grid or a different adapter gives false, so the waits keep polling while the
        // home is still being built.
        return grid != null && grid.getAdapter() instanceof MainPageFragment.MenuAdapter
                && ((MainPageFragment.MenuAdapter) grid.getAdapter()).items.contains(title);
    }

    /** Taps the home's tile with this title, the grid scrolled to it once the home has settled. */
    private static void tapTile(Host host, MainpageActivity home, String title) {
        // The tile is first waited for, so indexOf below finds a valid position.
        host.runUntil(MainpageActivity.class, a -> hasTile(a, title), 10000);
        Host.pass(1500);
        host.step();
        RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
        // Each pass scrolls to the tile, steps, and looks for its view holder, which exists only
        // once the row is laid out; the loop gives up after 52 passes.
        for (int tries = 0; ; tries++) {
            int index = ((MainPageFragment.MenuAdapter) grid.getAdapter()).items.indexOf(title);
            grid.scrollToPosition(index);
            Host.pass(100);
            host.step();
            RecyclerView.ViewHolder tile = grid.findViewHolderForAdapterPosition(index);
            // The holder must be shown and contain the title, so a recycled row still bound to
            // another item is not clicked.
            if (tile != null && tile.itemView.isShown() && texts(tile.itemView).contains(title)) {
                Host.pass(500);
                tile.itemView.performClick();
                host.step();
                return;
            }
            // The failure lists the home's visible texts to show what was on screen instead.
            if (tries > 50) throw new AssertionError("no tile " + title + " in " + Host.visibleTexts(home));
        }
    }

    private static Dialog waitForDialog(Host host, int viewId) {
        // The timeout is measured in wall-clock time, and the host is stepped before each check,
        // so at least one check runs.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            host.step();
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is examined; it must be showing and contain the given
            // view.
            if (d != null && d.isShowing() && d.findViewById(viewId) != null) return d;
            if (System.currentTimeMillis() > end) throw new AssertionError("no dialog with " + viewId);
            try {
                // A short sleep between polls lets background work move on before the next step.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
