/*
 * Bound service exposing one SyncAdapter shared by all its instances: onCreate builds it once,
 * under a static lock, with the application context, and onBind returns its binder to the sync
 * framework.
 */
package com.bridero.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BrideroSyncService extends Service {
    private static SyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext());

            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

}
