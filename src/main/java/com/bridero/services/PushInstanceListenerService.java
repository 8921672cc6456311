/*
 * Firebase messaging service whose token callback only delegates to the superclass, keeping and
 * sending nothing.
 */
package com.bridero.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class PushInstanceListenerService extends FirebaseMessagingService {

    private final String className = getClass().getName();

    @Override
    public void onNewToken(String message) {
        super.onNewToken(message);
    }
}
