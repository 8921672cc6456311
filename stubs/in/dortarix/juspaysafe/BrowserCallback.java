// Stand-in for the payment browser's BrowserCallback (in.dortarix.juspaysafe), which the app imports but does not
// ship: how the payment browser reports back (end URL reached, or transaction aborted).
package in.dortarix.juspaysafe;

import android.webkit.WebView;

import org.json.JSONObject;

public abstract class BrowserCallback {

    public void onWebViewReady(WebView webView) {
    }

    public void onPageStarted(WebView webView, String url) {
    }

    public abstract void endUrlReached(WebView webView, JSONObject data);

    public abstract void onTransactionAborted(JSONObject data);
}
