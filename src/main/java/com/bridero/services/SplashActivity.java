/*
 * Shows a splash video, signs out an existing account if one is found, prepares the local database
 * and queues a sync request before opening the main page. onCreate loads preferences and package
 * info, starts the video, and either removes the first account of the app's type before starting
 * UpdateTask or starts it directly. UpdateTask runs startSyncService off the main thread: it runs
 * createDatabase when the flag for the current version code is unset, builds a JSON request whose
 * method depends on whether a token is stored, waits, and starts Download_Service with it. Its
 * onPostExecute then launches MainpageActivity and finishes the splash, whatever the sync step
 * returned.
 */
package com.bridero.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private PackageInfo packageInfo;
    private SharedPreferences preferences;
    private final String logTag = "DownloadService";


    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Requests a 32-bit RGBA window format once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If preferences or package info cannot be loaded, onCreate returns here, before the video
        // and UpdateTask are started.
        try {

            this.getWindow().getDecorView().setSystemUiVisibility(6);
            setContentView(R.layout.splash_layout);
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        /*
         * Video play
         */
        try {
            VideoView videoView = (VideoView) findViewById(R.id.videoView);
            // Draws the video surface above the activity window.
            videoView.setZOrderOnTop(true);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The placeholder stays visible until the video is ready to play.
                    findViewById(R.id.placeholder).setVisibility(View.GONE);
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("video", "setOnErrorListener ");
                    ((ImageView) findViewById(R.id.splash_imageview)).setVisibility(View.VISIBLE);
                    // Returning true marks the error as handled, so the player shows no error
                    // dialog and the static splash image is shown instead.
                    return true;
                }
            });
            // The video is addressed as a raw resource of this package.
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ready_new));
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });
            videoView.start();
        } catch (Exception ex) {

        }

        /*
         * End video play
         */

        try {
            Log.e("call", "calling update service");
            // An existing account is removed and all preferences are cleared before updating. The
            // preferences are cleared only if removal reports true; the update runs either way.
            Account[] accounts = AccountManager.get(this).getAccountsByType(
                    getPackageName());
            if (accounts.length != 0) {
                // Only the first account is removed; with a null handler the callback runs on the
                // main thread, and UpdateTask is started from it once removal finishes or fails.
                AccountManager.get(this).removeAccount(accounts[0],
                        new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run(AccountManagerFuture<Boolean> future) {
                                try {
                                    // getResult waits for the removal outcome; an exception here
                                    // skips the clear but still falls through to UpdateTask.
                                    Boolean bool = future.getResult();
                                    if (bool) {
                                        Log.e("Logout ", "old version");
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.clear();
                                        editor.commit();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                new UpdateTask()
                                        .execute();
                            }
                        }, null);

            } else {
                new UpdateTask().execute();
            }

        } catch (Exception ex) {
            // If the account lookup itself fails, the update still runs.
            try {
                ex.printStackTrace();
                new UpdateTask().execute();
            } catch (Exception exex) {
                exex.printStackTrace();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressLint("HardwareIds")
    private String getAndroidId() {
        // Falls back to UNK when the lookup throws.
        String u_id = "";
        try {
            u_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        } catch (Exception ex) {
            Log.i("u_id", "unknown");
            u_id = "UNK";
        }

        return u_id;
    }

    final class UpdateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return startSyncService();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // finish removes the splash, so going back from the main page does not return
                // here; the result of startSyncService is not used.
                Intent intent = new Intent(SplashActivity.this, MainpageActivity.class);
                intent.setAction("com.bridero.services.MAIN");
                startActivity(intent);
                finish();
            } catch (Exception ex) {
                Log.e("error", "error on noti task\n" + ex.toString());
                ex.printStackTrace();
                return;
            }
        }

        private String startSyncService() {
            try {
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.GET_ACTIVITIES);
                    // The flag key includes the version code, so each version code has its own
                    // flag; for example, versionCode 42 gives changelog_42.
                    String changelog = "changelog_" + pInfo.versionCode;

                    if (preferences.getBoolean(changelog, false)) {
                        Log.d(logTag, "dba not required");
                    } else {
                        Log.d(logTag, "dba required");
                        // A createDatabase failure is logged and does not stop the rest; dbas_cop
                        // is set only when it succeeds, while last_updatetime is reset to 0 in
                        // both cases.
                        try {
                            DatabaseHelper ldb = DatabaseHelper.getInstance(SplashActivity.this);
                            ldb.createDatabase();
                            SharedPreferences.Editor copyFlagEditor = preferences.edit();
                            copyFlagEditor.putBoolean("dbas_cop", true);
                            copyFlagEditor.commit();
                        } catch (Exception ecx) {
                            Log.e("Unable to create db", ecx.toString());
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("last_updatetime", "0");
                        editor.commit();
                    }
                } catch (Exception ex) {
                    Log.e(logTag, "error on database copy");
                    ex.printStackTrace();
                }

                String methodName = "";
                JSONObject values = new JSONObject();
                // versionName must parse as a number such as 2.5; any other form throws, which
                // skips the request and the service start, while the main page still opens.
                Double app_version = Double.parseDouble(packageInfo.versionName);

                // if logged in
                if (preferences.getString("a_token", "").length() > 5) {
                    // A stored a_token longer than five characters selects Data/UpdateInfo;
                    // otherwise, including the empty default, the request updates the push token.
                    methodName = "Data/UpdateInfo";
                    // The value sent under fgrxewq is read from loginid, not from a_token.
                    String auth_token = preferences.getString("loginid", "");
                    try {
                        values.put("fgrxewq", auth_token);
                        values.put("ver", "android");
                        values.put("device_type", getAndroidId());
                        values.put("language", "ta");
                        values.put("platform", "ANDROID");
                        values.put("app_version", app_version);
                        values.put("quickpay_needed", false);
                        values.put("service_sync_date",
                                preferences.getString("service_sync_date",
                                        "2017-12-14 12:01:15"));
                        values.put("update_sync_date",
                                preferences.getString("update_sync_date",
                                        "2017-12-14 12:01:15"));
                        try {
                            // check_needed is false only when the access-key preference is already
                            // stored, and true otherwise or if the lookup throws.
                            if (preferences
                                    .contains("amazon_access_key_id")) {
                                values.put("check_needed", false);
                            } else {
                                values.put("check_needed", true);

                            }
                        } catch (Exception ex) {
                            values.put("check_needed", true);
                        }

                    } catch (Exception ex) {
                        Log.e("error", "cannot get version name");
                    }
                } else {
                    String gcm_token = "";
                    try {

                        // A failed token fetch leaves gcm_token empty, and a null token is sent as
                        // NONE.
                        gcm_token = FirebaseInstanceId.getInstance().getToken();

                    } catch (Exception ex) {
                        Log.d(logTag, "Error in fetching GCM token due to "
                                + String.valueOf(ex));
                    }
                    methodName = "Data/UpdateGcmtoken";
                    values.put("device_type", "and");
                    if (gcm_token != null) {
                        values.put("gcm_token", gcm_token);
                    } else {
                        values.put("gcm_token", "NONE");
                    }
                }
                // Download_Service receives the method name and the request JSON, as a string, in
                // its extras.
                Intent alarmIntent = new Intent(
                        "android.intent.action.SYNC", null, SplashActivity.this,
                        Download_Service.class);
                alarmIntent.putExtra("method_name", methodName);
                alarmIntent.putExtra("request_values", values
                        .toString());
                // The 2.2-second sleep runs on the background thread, so the splash stays on
                // screen at least that long before onPostExecute opens the main page.
                Thread.sleep(2200);
                startService(alarmIntent);

            } catch (Exception ex) {
                Log.e("crash", "service call " + ex.toString());
                ex.printStackTrace();
                // Both returns give null, and the caller ignores the value.
                return null;

            }
            return null;
        }
    }
}
