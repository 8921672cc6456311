/*
 * Drives the app's sign-in, session and account flows end to end under Robolectric. Each test
 * builds a Host, finds views and clicks them, and waits on predicates with Host.runUntil, while
 * backend.BackendServer supplies the OTPs it sent and can expire tokens, publish or withdraw a
 * service, or approve an agent. Results are read from the default SharedPreferences (is_in,
 * loginid, a_token and others), from toasts and dialogs, and from the greeting on the drawer
 * header's mlogin_button. The authenticator and sync-adapter tests resolve their services from the
 * package manager by intent and meta-data, bind them directly and call their binder interfaces
 * through addAccount and sync. The remaining helpers read the home's grid and drawer by walking
 * view trees.
 */
package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in / register, session refresh, log out, catalogue sync, the system's
 * "add account" and sync, and the checks of the login screen, against the backend stand-in.
 */
@RunWith(AppTestRunner.class)
public class LoginJobsTest {

    /** Drawer → Login → number → the OTP the stand-in sent → the home greets the user. */
    @Test
    public void logInWithMobileAndOtpGreetsTheUserOnTheHome() {
        // Host.logIn returns the home once the login has gone through; each test in this class
        // logs in with its own number, so OTPs and accounts the backend holds for one test are not
        // shared with another.
        MainpageActivity home = Host.logIn(new Host(), "9811100001");
        SharedPreferences prefs = prefs(home);
        assertTrue(prefs.getBoolean("is_in", false));
        assertEquals("9811100001", prefs.getString("loginid", ""));
        assertTrue(prefs.getString("customer_id", "").startsWith("CUS"));   // then Data/UpdateInfo's account data
        // The greeting is the user_welcome string, one space, then the stored username, so it also
        // proves the username was saved after login.
        assertEquals(home.getString(R.string.user_welcome) + " " + prefs.getString("username", ""), greeting(home));
    }

    /** An expired access token gets a 401; the app refreshes it and its call goes through. */
    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCallRetried() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9811100002");
        // The token issued at login is kept so the one stored after the refresh can be shown to
        // differ.
        String token = prefs(home).getString("a_token", "");
        // From here the backend rejects the current access token, so the history request that
        // follows is the call that gets refused.
        backend.BackendServer.expireAccessTokens();
        home.findViewById(R.id.history_button).performClick();
        // The empty-history text appears only once the history call has succeeded, so seeing it
        // means the refresh and the retry both happened; the wait fails after 15 s.
        MainpageActivity shown = host.runUntil(MainpageActivity.class, activity -> {
            TextView empty = activity.findViewById(R.id.emptyhistory_textview);
            return empty != null && empty.isShown() && empty.getText().toString().equals("No transactions found");
        }, 15000);
        assertNotEquals(token, prefs(shown).getString("a_token", ""));
        assertTrue(prefs(shown).getBoolean("is_in", false));
    }

    /** When the refresh token is refused too, the session ends: "Session Expired", logged out. */
    @Test
    public void aRefusedRefreshEndsTheSession() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9811100003");
        // With both tokens expired, the refresh request is refused as well and the app has no way
        // to renew the session.
        backend.BackendServer.expireAccessTokens();
        backend.BackendServer.expireRefreshTokens();
        home.findViewById(R.id.history_button).performClick();
        // Two waits run in order: first the toast, then a rebuilt home that shows Login/Register
        // and no longer holds a HistoryFragment.
        host.runUntil(MainpageActivity.class,
                activity -> "Session Expired ! Please Login !!".equals(ShadowToast.getTextOfLatestToast()), 15000);
        // the home is made again; the history screen it had open asks once more, is refused, and is gone
        MainpageActivity after = host.runUntil(MainpageActivity.class, activity -> "Login/Register".equals(greeting(activity))
                && activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof HistoryFragment), 10000);
        // Session expiry clears the flag and the token but keeps loginid; compare the drawer
        // logout at the end of the next test, which clears loginid too.
        assertFalse(prefs(after).getBoolean("is_in", false));
        assertEquals("", prefs(after).getString("a_token", ""));
        assertEquals("9811100003", prefs(after).getString("loginid", ""));
    }

    /** Drawer → Logout → Yes: offline nothing happens; online the server ends the session, the home offers Login again. */
    @Test
    public void logOutFromTheDrawerEndsTheSession() {
        Host host = new Host();
        MainpageActivity home = Host.logIn(host, "9811100004");
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current NetworkInfo is kept so it can be put back later; setting the active network
        // to null makes the app see no connection.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        drawerItem(home, R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stepping the host lets the Yes handler run before the toast is read.
        host.step();
        assertEquals(home.getString(R.string.msg_nointernet), ShadowToast.getTextOfLatestToast());
        // Offline, the logout did nothing: the session flag is still set.
        assertTrue(prefs(home).getBoolean("is_in", false));

        // Back online, the same drawer steps now show the confirmation dialog, whose message is
        // checked before Yes is pressed.
        shadowOf(network).setActiveNetworkInfo(online);
        drawerItem(home, R.id.action_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.logout_dialog), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainpageActivity after = host.runUntil(MainpageActivity.class, activity -> "Login/Register".equals(greeting(activity)), 15000);
        assertFalse(prefs(after).getBoolean("is_in", false));
        // Unlike the expired session above, an explicit logout also clears loginid.
        assertEquals("", prefs(after).getString("loginid", ""));
    }

    /** After login, UpdateInfo says the catalogue changed; Data/SyncService brings the new service into the grid. */
    @Test
    public void afterLoginANewServiceIsSyncedIntoTheGrid() {
        // The app is launched logged out; the DTH tile appearing is taken as the grid having been
        // filled, with up to 30 s allowed.
        Host host = new Host().launch();
        host.runUntil(MainpageActivity.class, activity -> tiles(activity).contains("DTH"), 30000);
        // The new entry exists only on the backend until the app syncs; the finally block
        // withdraws it so later tests see the catalogue without it.
        backend.BackendServer.publishService("Bill Payments", "Cable TV", "Hathway Cable");
        try {
            MainpageActivity home = Host.logIn(host, "9811100005");
            home = host.runUntil(MainpageActivity.class, activity -> tiles(activity).contains("Cable TV"), 15000);
            // The stored sync time must be later than the fixed timestamp; plain string comparison
            // orders these correctly because the year-first, fixed-width format sorts like time.
            assertTrue(prefs(home).getString("service_sync_date", "").compareTo("2019-05-20 10:30:00") > 0);
        } finally {
            backend.BackendServer.withdrawService("Hathway Cable");
        }
    }

    /** Logged out: a tile opens the login screen; a wrong number is refused; Logout only says so. */
    @Test
    public void loggedOutChecks() {
        Host host = new Host().launch();
        MainpageActivity home = host.runUntil(MainpageActivity.class, activity -> tiles(activity).contains("DTH"), 30000);
        // Logged out, tapping a tile opens the login screen, and the tile's name travels in the
        // selected_option extra.
        tile(home, "DTH").performClick();
        Auth_Activity auth = host.runUntil(Auth_Activity.class, activity -> true, 10000);
        assertEquals("DTH", auth.getIntent().getStringExtra("selected_option"));
        TextInputLayout number = auth.findViewById(R.id.mobileno_autotext_layout);
        // A ten-digit number that the login screen refuses: the field shows invalid_mobileno, no
        // OTP is requested and the OTP field stays hidden.
        number.getEditText().setText("5876543210");
        Host.pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        host.step();
        assertEquals(auth.getString(R.string.invalid_mobileno), String.valueOf(number.getError()));
        // lastOtp returns null here because no OTP request for this number reached the backend.
        assertNull(backend.BackendServer.lastOtp("5876543210"));
        assertEquals(View.GONE, auth.findViewById(R.id.otp_textview).getVisibility());

        // Back on the home while logged out, Logout only shows logout_msg and opens no dialog.
        auth.onBackPressed();
        home = host.runUntil(MainpageActivity.class, activity -> "Login/Register".equals(greeting(activity)), 10000);
        drawerItem(home, R.id.action_logout);
        assertEquals(home.getString(R.string.logout_msg), ShadowToast.getTextOfLatestToast());
    }

    /** The OTP: fewer than 6 digits is refused on the phone, a wrong one by the server; Resend sends a new one. */
    @Test
    public void theOtpIsCheckedAndCanBeSentAgain() {
        Host host = new Host();
        Auth_Activity auth = Host.openLogin(host, Host.home(host));
        ((TextInputLayout) auth.findViewById(R.id.mobileno_autotext_layout)).getEditText().setText("9811100007");
        Host.pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        // The OTP step has been reached once both the OTP field and the manual-entry button are
        // visible.
        waitForOtpView(host);
        // The first code sent is kept to prove later that a refused short code triggered no new
        // request.
        String first = backend.BackendServer.lastOtp("9811100007");
        Host.pass(600);
        auth.findViewById(R.id.manualotp_button).performClick();
        TextView otp = auth.findViewById(R.id.otp_textview);
        TextView error = auth.findViewById(R.id.otperror_label);

        // Three digits fail the on-screen length check, so the error label is set and lastOtp
        // still equals the first code.
        otp.setText("123");
        Host.pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        host.step();
        assertEquals(auth.getString(R.string.invalid_otp_length_please_check_again), error.getText().toString());
        assertEquals(first, backend.BackendServer.lastOtp("9811100007"));

        // Picks a six-digit code that cannot be the one sent: "111111" if the sent code is
        // "000000", otherwise "000000". It passes the length check, so only the server can refuse
        // it.
        otp.setText(first.equals("000000") ? "111111" : "000000");
        Host.pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        // A server refusal writes a message starting "Invalid OTP !" into the error label and
        // reveals the Resend button.
        host.runUntil(Auth_Activity.class, activity -> error.getText().toString().startsWith("Invalid OTP !"), 10000);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.resendotp_button).getVisibility());

        Host.pass(600);
        auth.findViewById(R.id.resendotp_button).performClick();
        // After Resend, the wait ends once the backend holds a code, the OTP field has been
        // emptied and the manual-entry button is visible again.
        host.runUntil(Auth_Activity.class, activity -> backend.BackendServer.lastOtp("9811100007") != null
                && otp.getText().length() == 0 && activity.findViewById(R.id.manualotp_button).getVisibility() == View.VISIBLE, 10000);
        Host.pass(600);
        auth.findViewById(R.id.manualotp_button).performClick();
        // The latest code is read only after the resend, so it is the one the server now expects.
        otp.setText(backend.BackendServer.lastOtp("9811100007"));
        Host.pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        // Any greeting that starts with user_welcome means the login went through after the
        // resend.
        MainpageActivity home = host.runUntil(MainpageActivity.class, activity -> greeting(activity).startsWith(activity.getString(R.string.user_welcome)), 15000);
        assertTrue(prefs(home).getBoolean("is_in", false));
    }

    /** Offline: the drawer's Login and the login screen's button say so and send nothing. */
    @Test
    public void withoutANetworkNothingIsSent() {
        Host host = new Host();
        MainpageActivity home = Host.home(host);
        Auth_Activity auth = Host.openLogin(host, home);
        ((TextInputLayout) auth.findViewById(R.id.mobileno_autotext_layout)).getEditText().setText("9811100008");
        // Connectivity is cut after the number is typed, so only the button's own network check
        // can stop the request.
        offline(auth);
        Host.pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        host.step();
        assertEquals("Please check your internet connectivity!", ShadowToast.getTextOfLatestToast());
        // No OTP exists for the number, so nothing was sent.
        assertNull(backend.BackendServer.lastOtp("9811100008"));

        auth.onBackPressed();
        home = host.runUntil(MainpageActivity.class, activity -> true, 10000);
        NavigationView drawer = home.findViewById(R.id.mainpage_naviview);
        // The drawer header's login button is tapped directly; offline it shows msg_nointernet and
        // the home stays on top instead of opening the login screen.
        drawer.getHeaderView(0).findViewById(R.id.mlogin_button).performClick();
        Host.pass(300);
        host.step();
        assertEquals(home.getString(R.string.msg_nointernet), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainpageActivity);
    }

    /**
     * Android's account settings bind the app's authenticator (found by its intent filter and
     * meta-data) and ask it to add an account: it opens the login screen, where the user logs in.
     * With an account already on the device it refuses and says so.
     */
    @Test
    public void theSystemAddsAnAccountThroughTheLoginScreen() throws Exception {
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // The first service in this package that answers the authenticator intent is taken;
        // GET_META_DATA is needed so loadXmlMetaData can find the authenticator XML.
        ServiceInfo service = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        String accountType = attribute(service.loadXmlMetaData(app.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME), "accountType");
        // The account type declared in that XML must equal the package name, the type used for
        // every Account built in this class.
        assertEquals(app.getPackageName(), accountType);

        // The reply is what the system would get; its KEY_INTENT is the login screen it would
        // start.
        Bundle reply = addAccount(service, bind, accountType);
        Intent login = reply.getParcelable(AccountManager.KEY_INTENT);
        host.start(login);
        Auth_Activity auth = host.runUntil(Auth_Activity.class, activity -> true, 10000);
        // The intent carries IS_ADDING_ACCOUNT, which marks this login as started by the system's
        // add-account request.
        assertTrue(auth.getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false));
        ((TextInputLayout) auth.findViewById(R.id.mobileno_autotext_layout)).getEditText().setText("9811100009");
        Host.pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        waitForOtpView(host);
        Host.pass(600);
        auth.findViewById(R.id.manualotp_button).performClick();
        ((TextView) auth.findViewById(R.id.otp_textview)).setText(backend.BackendServer.lastOtp("9811100009"));
        Host.pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        // Polls every 20 ms for up to 10 s until the login screen finishes, since in this mode it
        // ends with a result instead of opening the home.
        long end = System.currentTimeMillis() + 10000;
        while (!auth.isFinishing() && System.currentTimeMillis() < end) {
            host.step();
            Thread.sleep(20);
        }
        // The result intent carries action login_done, and the login also set the session flag.
        assertEquals("login_done", shadowOf(auth).getResultIntent().getStringExtra("action"));
        assertTrue(prefs(app).getBoolean("is_in", false));

        // With an account of this type now on the device, a second add-account request is refused.
        AccountManager.get(app).addAccountExplicitly(new Account("9811100009", accountType), null, null);
        reply = addAccount(service, bind, accountType);
        host.step();
        // The refusal comes through onError, which addAccount turns into a bundle holding only the
        // error code; the authenticator also shows account_exist.
        assertEquals(4, reply.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(app.getString(R.string.account_exist), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The system binds the sync service (found by its intent filter and meta-data) and runs
     * its sync adapter: logged out it asks nothing, logged in it brings the account data the
     * server has now; BrideroContentProvider answers its service_codes URI.
     */
    @Test
    public void theSyncServiceRunsItsAdapterAndTheProviderAnswers() throws Exception {
        // The app is launched and its grid filled first, so the provider has service codes to
        // answer with.
        Host host = new Host().launch();
        host.runUntil(MainpageActivity.class, activity -> tiles(activity).contains("DTH"), 30000);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ServiceInfo service = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0).serviceInfo;
        // The sync adapter's XML names the content authority, which must match the provider's
        // authority queried below.
        String authority = attribute(service.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter"), "contentAuthority");
        assertEquals("com.bridero.services.provider", authority);
        // The adapter's binder comes from building the service and calling onBind, as a system
        // bind would; the same binder serves both sync calls.
        IBinder adapter = Robolectric.buildService(BrideroSyncService.class, bind).create().get().onBind(bind);

        java.util.List<String> operators = new java.util.ArrayList<>();
        // Selection and arguments pair up in order: sub_service_code = DTH and status = ACT; only
        // the operator column is read.
        try (Cursor codes = app.getContentResolver().query(Uri.parse("content://" + authority + "/service_codes"),
                new String[] {"operator"}, "sub_service_code = ? AND status = ?", new String[] {"DTH", "ACT"}, null)) {
            while (codes.moveToNext()) {
                operators.add(codes.getString(0));
            }
        }
        assertTrue(operators.toString(), operators.contains("Dish TV DTH"));

        // The first sync runs while logged out; no started service is the sign that it asked
        // nothing.
        sync(adapter, authority);
        assertNull(shadowOf(app).peekNextStartedService());
        Host.logIn(host, "9811100010");
        // After login the backend approves the user as an agent with 250, which only the next sync
        // can bring to the phone.
        backend.BackendServer.approveAgent("9811100010", 250);
        sync(adapter, authority);
        host.runUntil(MainpageActivity.class, activity -> "AGT".equals(prefs(activity).getString("user_type", "")), 15000);
        // The balance is stored as a two-decimal string: 250 becomes "250.00".
        assertEquals("250.00", prefs(app).getString("main_balance", ""));
    }

    /** Android's SyncManager: asks the bound sync adapter to sync, waits until it reports finished. */
    private static void sync(IBinder adapter, String authority) throws Exception {
        // The latch lets the caller block until the adapter reports onFinished, possibly from
        // another thread.
        java.util.concurrent.CountDownLatch finished = new java.util.concurrent.CountDownLatch(1);
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);   // the adapter takes calls from the system only
        // Heartbeats are ignored; only onFinished matters. The account is always the one the sync
        // test logs in with, even for the logged-out run.
        android.content.ISyncAdapter.Stub.asInterface(adapter).startSync(new android.content.ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(android.content.SyncResult result) {
                finished.countDown();
            }
        }, authority, new Account("9811100010", RuntimeEnvironment.getApplication().getPackageName()), new Bundle());
        // The calling uid is put back right after startSync so later binder calls in the test are
        // seen as coming from the app.
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
        // Fails the test if the adapter has not finished within 10 s.
        assertTrue("sync not finished", finished.await(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** Android's AccountManagerService: asks the bound authenticator to add an account, returns its reply. */
    private static Bundle addAccount(ServiceInfo service, Intent bind, String accountType) throws Exception {
        // Granted so that a check of the caller's ACCOUNT_MANAGER permission inside the
        // authenticator passes, as it would for the system's account service.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
        // The service class is loaded by the name the package manager resolved, so the test
        // follows whichever class the manifest registers.
        Service authenticatorService = Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), bind).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(authenticatorService.onBind(bind));
        // A one-element array is the holder the anonymous response object can write to.
        Bundle[] reply = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                reply[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Errors become a bundle with KEY_ERROR_CODE, so the caller reads results and
                // refusals from the same return value.
                reply[0] = new Bundle();
                reply[0].putInt(AccountManager.KEY_ERROR_CODE, errorCode);
            }
        }, accountType, null, null, new Bundle());
        // Stays null if neither onResult nor onError ran before addAccount returned, for example
        // after onRequestContinued.
        return reply[0];
    }

    private static String attribute(XmlResourceParser xml, String name) throws Exception {
        // Skips the document start and anything before the root element, leaving the parser on the
        // root tag.
        while (xml.next() != XmlResourceParser.START_TAG) {
            // to the root element
        }
        // Attributes are read in the android namespace, where accountType and contentAuthority are
        // declared.
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    }

    // ---- what a person sees and taps ----

    private static void waitForOtpView(Host host) {
        // Waits up to 10 s until both the OTP field and the manual-entry button are visible.
        host.runUntil(Auth_Activity.class, activity -> activity.findViewById(R.id.otp_textview).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.manualotp_button).getVisibility() == View.VISIBLE, 10000);
    }

    private static SharedPreferences prefs(Context context) {
        // The default preferences hold every key these tests check (is_in, loginid, a_token,
        // user_type, main_balance and others).
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String greeting(MainpageActivity home) {
        TextView text = home.findViewById(R.id.mlogin_button);
        // Returns an empty string when the header button is not found, so predicates can be
        // checked on a home that is still being built.
        return text == null ? "" : text.getText().toString();
    }

    /** Opens the drawer and picks an item; its action runs after the drawer closes. */
    private static void drawerItem(MainpageActivity home, int id) {
        NavigationView drawer = home.findViewById(R.id.mainpage_naviview);
        ((androidx.drawerlayout.widget.DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(drawer);
        // The drawer is opened and given time before the item's action runs, and given time again
        // after it.
        Host.pass(300);
        drawer.getMenu().performIdentifierAction(id, 0);
        Host.pass(300);
    }

    private static java.util.List<String> tiles(MainpageActivity home) {
        java.util.List<String> names = new java.util.ArrayList<>();
        RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
        // A null grid gives an empty list. Only attached children are read, so tiles scrolled out
        // of view are not listed.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            names.addAll(texts(grid.getChildAt(i)));
        }
        return names;
    }

    private static View tile(MainpageActivity home, String name) {
        RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(name)) {
                return grid.getChildAt(i);
            }
        }
        // The error lists the tiles that were found, to show what the grid held.
        throw new AssertionError("no tile " + name + " in " + tiles(home));
    }

    private static java.util.List<String> texts(View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Every TextView's text is collected, empty ones included, in depth-first order.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static void offline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connection here, the same switch the logout
        // test uses.
        shadowOf(manager).setActiveNetworkInfo(null);
    }
}
