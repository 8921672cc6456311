/*
 * When the system syncs, the adapter builds a JSON request from the stored login id and last sync
 * dates and starts Download_Service with it. The network work happens in that service, not in
 * onPerformSync, which only prepares the intent.
 */
package com.bridero.services;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

/**
 * The adapter BrideroSyncService binds. The app's data is synced by Download_Service: a sync the
 * system starts sends it the request the splash sends for a logged-in user, and nothing when
 * logged out.
 */
final class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * With autoInitialize true, the framework marks the adapter's authority syncable on its own
     * instead of first calling onPerformSync for initialisation.
     */
    SyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A stored token of five characters or fewer, including none at all, counts as logged out,
        // and the sync ends without a request.
        if (preferences.getString("a_token", "").length() <= 5) {
            return;
        }
        try {
            JSONObject values = new JSONObject();
            values.put("fgrxewq", preferences.getString("loginid", ""));
            values.put("ver", "android");
            values.put("device_type", Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            values.put("language", "ta");
            values.put("platform", "ANDROID");
            // versionName has to parse as a number: "2.5" becomes 2.5, while a name like "2.5.1"
            // throws, and the catch below only logs, so no request is sent.
            values.put("app_version", Double.parseDouble(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName));
            values.put("quickpay_needed", false);
            // The stored sync dates fall back to a fixed default until one has been saved.
            values.put("service_sync_date", preferences.getString("service_sync_date", "2017-12-14 12:01:15"));
            values.put("update_sync_date", preferences.getString("update_sync_date", "2017-12-14 12:01:15"));
            // Stays true until an Amazon access key has been stored.
            values.put("check_needed", !preferences.contains("amazon_access_key_id"));
            Intent syncIntent = new Intent("android.intent.action.SYNC", null, getContext(), Download_Service.class);
            syncIntent.putExtra("method_name", "Data/UpdateInfo");
            syncIntent.putExtra("request_values", values.toString());
            getContext().startService(syncIntent);
        } catch (Exception ex) {
            // Failures are only logged; syncResult is left untouched, so the framework sees the
            // sync as successful.
            Log.e("crash", "sync service call " + ex.toString());
        }
    }
}
