package com.bridero.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. PaymentsActivity also reads the two fields
 * to learn the kind of network.
 */
final class NetworkChecker {
    Context context;
    ConnectivityManager connectivityManager;

    /** Screens make one in a field initialiser, before their context is attached: the service is looked up on first use. */
    NetworkChecker(Context context) {
        this.context = context;
    }

    boolean isConnected() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    boolean isNetworkAvailable() {
        return isConnected();
    }

    boolean isOnline() {
        return isConnected();
    }
}
