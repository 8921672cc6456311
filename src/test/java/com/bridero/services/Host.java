package com.bridero.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The part of the Android host that Robolectric leaves to its caller: it starts the backend
 * stand-in, launches the activity the manifest names as launcher, starts the activities and
 * services the app asks for, and runs the main looper while the app's background work finishes.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int serviceStarts = 0;
    private final List<Intent> servicesAsked = new ArrayList<>();
    /** For each activity: the activity that started it, its intent and request code (-1: no result asked). */
    private final java.util.Map<ActivityController<? extends Activity>, Object[]> launches = new java.util.HashMap<>();
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    private final java.util.Set<ActivityController<? extends Activity>> ended = new java.util.HashSet<>();

    Host() {
        backend.BackendServer.start();
        device.AndroidKeyStoreProvider.install();
        freshProcess();
    }

    /**
     * Robolectric runs every test in one process, where each start of the app is a new process:
     * the app's singletons that hold the previous test's Application (its preferences, database,
     * HTTP client) are cleared, as a new process would have them.
     */
    private static void freshProcess() {
        clearStatic(ApiClient.class, "instance", null);
        clearStatic(ApiClient.class, "httpClient", null);
        clearStatic(ApiClient.class, "httpCache", null);
        clearStatic(DatabaseHelper.class, "instance", null);
        clearStatic(BrideroSyncService.class, "syncAdapter", null);
        clearStatic(MainPageFragment.class, "fragmentBusy", false);
        clearStatic(MainPageFragment.class, "currentFragment", null);
        clearStatic(MainPageFragment.class, "pendingTransaction", null);
        clearStatic(PaymentsActivity.class, "sessionIndexes", null);
        // Firebase's init provider ran for this Application, but found the previous one's instance.
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    private static void clearStatic(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the manifest's launcher activity. */
    Host launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts an activity from an intent, as the system would. */
    Host start(Intent intent) {
        return start(intent, -1);
    }

    /**
     * Starts an activity for the one on top (which gets its result back when it finishes, if the
     * request code is 0 or more): the one on top pauses, the new one comes up, the old one stops.
     */
    private Host start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                return this;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> caller = topController();
            if (caller != null) {
                caller.pause();
            }
            ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
            activities.add(started);
            launches.put(started, new Object[] {caller, intent, requestCode});
            if (caller != null) {
                caller.stop();
                stopped.add(caller);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Rebuilds the activity on top from its saved state, as a rotation does; returns the new one. */
    Activity recreate() {
        topController().recreate();
        step();
        return top();
    }

    /** The activity on top: the last one started that has not finished. */
    Activity top() {
        ActivityController<? extends Activity> controller = topController();
        return controller == null ? null : controller.get();
    }

    private ActivityController<? extends Activity> topController() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /**
     * Closes the activities that finished, as the system does: the one that finished pauses, the
     * one below it comes back (restart, its result if it asked for one, resume), then the finished
     * one stops and is destroyed.
     */
    private void closeFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> done = activities.get(i);
            Activity activity = done.get();
            if (ended.contains(done) || !(activity.isFinishing() || activity.isDestroyed())) {
                continue;
            }
            ended.add(done);
            if (!activity.isDestroyed() && !stopped.contains(done)) {
                done.pause();
            }
            Object[] launch = launches.get(done);
            ActivityController<? extends Activity> back = topController();
            if (back != null && stopped.remove(back)) {
                back.restart();
                deliverResult(launch, back, activity);
                back.resume().postResume();
            } else if (back != null) {
                deliverResult(launch, back, activity);
            }
            if (!activity.isDestroyed()) {
                if (!stopped.remove(done)) {
                    done.stop();
                }
                done.destroy();
            }
        }
    }

    private static void deliverResult(Object[] launch, ActivityController<? extends Activity> back, Activity done) {
        if (launch != null && launch[0] == back && (Integer) launch[2] >= 0) {
            shadowOf(back.get()).receiveResult((Intent) launch[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    /** Runs the looper, starting what the app asks for, until the top activity is of the given type and passes the check. */
    <T extends Activity> T runUntil(Class<T> type, Predicate<T> check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            Activity top = top();
            if (type.isInstance(top) && check.test(type.cast(top))) {
                return type.cast(top);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached: " + type.getSimpleName() + ", top is " + top);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * One turn: runs what is due on the main looper, then starts the activities asked for and the
     * services asked for in an earlier turn (an activity registers its receivers before a
     * service's reply comes, as on a device, where the reply takes longer than the start).
     */
    void step() {
        shadowOf(Looper.getMainLooper()).idle();
        closeFinished();
        Intent next;
        // Every start is listed twice (with and without its request code): both lists are taken in step.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        while (!activities.isEmpty()
                && (asked = shadowOf(activities.get(activities.size() - 1).get()).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            start(asked.intent, asked.requestCode);
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
        }
        for (Intent service : servicesAsked) {
            startService(service);
        }
        servicesAsked.clear();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            servicesAsked.add(next);
        }
        closeFinished();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the given time pass on the main looper (what a person takes between two taps). */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Logs in as a person does, from the home screen (launching the app first if nothing runs):
     * the drawer's Login button opens Auth_Activity; the mobile number is typed and the login
     * button pressed; when the OTP view shows, "Enter OTP manually", the OTP the backend stand-in
     * issued is typed and the button pressed again. Returns the home screen once it greets the user.
     */
    static MainpageActivity logIn(Host host, String mobile) {
        MainpageActivity home = home(host);
        Auth_Activity auth = openLogin(host, home);
        com.google.android.material.textfield.TextInputLayout number = auth.findViewById(R.id.mobileno_autotext_layout);
        number.getEditText().setText(mobile);
        pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        host.runUntil(Auth_Activity.class, activity -> activity.findViewById(R.id.otp_textview).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.manualotp_button).getVisibility() == View.VISIBLE, 10000);
        pass(600);
        auth.findViewById(R.id.manualotp_button).performClick();
        ((TextView) auth.findViewById(R.id.otp_textview)).setText(backend.BackendServer.lastOtp(mobile));
        pass(600);
        auth.findViewById(R.id.login_float_button).performClick();
        String welcome = home.getString(R.string.user_welcome);
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(home);
        // then the account data (Data/UpdateInfo) and, when it says so, the catalogue sync settle
        MainpageActivity greeted = host.runUntil(MainpageActivity.class, activity -> {
            TextView greeting = activity.findViewById(R.id.mlogin_button);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return greeting != null && greeting.getText().toString().startsWith(welcome)
                    && prefs.contains("customer_id") && prefs.contains("service_sync_date")
                    && (dialog == null || !dialog.isShowing());
        }, 30000);
        // and the grid, reloaded after the sync, stays the same for a moment
        androidx.recyclerview.widget.RecyclerView grid = greeted.findViewById(R.id.mainpage_recyclerview);
        long end = System.currentTimeMillis() + 10000;
        Object adapter = null;
        while (System.currentTimeMillis() < end) {
            if (grid.getAdapter() != null && grid.getAdapter() == adapter && grid.getChildCount() > 0 && !grid.hasPendingAdapterUpdates()) {
                break;
            }
            adapter = grid.getAdapter();
            for (int i = 0; i < 15; i++) {
                host.step();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return greeted;
    }

    /** The home screen, ready for a tap (launching the app first if nothing runs). */
    static MainpageActivity home(Host host) {
        if (host.top() == null) {
            host.launch();
        }
        return host.runUntil(MainpageActivity.class, activity -> {
            androidx.fragment.app.Fragment main = activity.getSupportFragmentManager().findFragmentByTag("main");
            return main != null && main.isResumed();
        }, 30000);
    }

    /** Opens the drawer and presses its Login button: the login screen. */
    static Auth_Activity openLogin(Host host, MainpageActivity home) {
        com.google.android.material.navigation.NavigationView drawer = home.findViewById(R.id.mainpage_naviview);
        ((androidx.drawerlayout.widget.DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(drawer);
        pass(300);
        drawer.getHeaderView(0).findViewById(R.id.mlogin_button).performClick();
        pass(300);
        return host.runUntil(Auth_Activity.class, activity -> true, 10000);
    }

    /** Saves a picture of the activity's window. */
    static void savePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts a person sees on the activity's window, in layout order. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view whose text is exactly the given one, searched from v (may be null) down; null when none. */
    static View find(View v, String text) {
        if (v == null || !v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
