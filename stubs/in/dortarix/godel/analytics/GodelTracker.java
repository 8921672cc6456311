// Stand-in for the payment SDK's GodelTracker (in.dortarix.godel.analytics), which the app imports but does not ship.
// No analytics service is rebuilt: a tracked payment status is written to the device log only.
package in.dortarix.godel.analytics;

import android.util.Log;

public class GodelTracker {
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    private static final GodelTracker INSTANCE = new GodelTracker();

    public static GodelTracker getInstance() {
        return INSTANCE;
    }

    public void trackPaymentStatus(String transactionId, String status) {
        Log.i("GodelTracker", "payment " + transactionId + ": " + status);
    }
}
