package com.bridero.services;

import android.os.Handler;
import android.os.ResultReceiver;

/** The "receiver" extra handed to Download_Service, holding the screen that started the sync. */
final class SyncReceiver extends ResultReceiver {
    interface SyncCallback {
    }

    SyncCallback callback;

    SyncReceiver(Handler handler) {
        super(handler);
    }
}
