package com.bridero.services;

import android.app.Activity;

/** Holds the screen ServicesActivity hands it. */
final class ActivityHelper {
    private final Activity activity;

    ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
