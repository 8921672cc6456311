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

    NetworkChecker(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    boolean isConnected() {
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
