// Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry here serves.
// A crash-report service is not rebuilt: log() writes to the device log and nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
