// Stand-in for Fabric (io.fabric.sdk.android), which no registry here serves: with() only keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Crashlytics[] kits = new Crashlytics[0];

    public static void with(Context context, Crashlytics... given) {
        kits = given;
    }
}
