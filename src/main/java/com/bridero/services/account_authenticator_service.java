/*
 * Lets the system bind to the account authenticator: each onBind creates a new
 * BrideroAuthenticator and returns its binder.
 */
package com.bridero.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class account_authenticator_service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        BrideroAuthenticator authenticator = new BrideroAuthenticator(this);
        return authenticator.getIBinder();
    }
}
