// Stand-in for the payment browser's BrowserCallback (in.dortarix.juspaysafe), which the app imports but does not
// ship: how the payment browser reports back (end URL reached, or transaction aborted).
package in.dortarix.juspaysafe;

import android.webkit.WebView;

import org.json.JSONObject;

public abstract class BrowserCallback {

    public abstract void endUrlReached(WebView webView, JSONObject data);

    public abstract void onTransactionAborted(JSONObject data);
}
