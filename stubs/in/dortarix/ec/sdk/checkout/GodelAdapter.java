// Stand-in for the payment SDK's GodelAdapter (in.dortarix.ec.sdk.checkout), which the app imports but does not ship.
// The payment browser is not available, so no payment is made: startBrowser reports the transaction as aborted
// (BrowserCallback.onTransactionAborted, on the activity's main thread), i.e. not paid.
package in.dortarix.ec.sdk.checkout;

import android.app.Activity;

import in.dortarix.ec.sdk.api.ExpressCheckoutService;
import in.dortarix.ec.sdk.api.core.AbstractPayment;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class GodelAdapter {

    public static BrowserParams generateBasicBrowserParams(BrowserParams browserParams, AbstractPayment payment,
                                                           ExpressCheckoutService.ExpressCheckoutResponse response) {
        return browserParams;
    }

    public static void startBrowser(Activity activity, final BrowserCallback callback, BrowserParams browserParams)
            throws IOException {
        final JSONObject data = new JSONObject();
        try {
            data.put("status", "aborted");
            data.put("reason", "payment browser not available");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionAborted(data);
            }
        });
    }
}
