// Stand-in for Fabric (io.fabric.sdk.android), which no registry here serves: with() starts nothing here (Crashlytics logs to the device log).
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... given) {
    }
}
