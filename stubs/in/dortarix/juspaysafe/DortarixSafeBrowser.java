// Stand-in for the payment browser DortarixSafeBrowser (in.dortarix.juspaysafe), which the app imports but does not
// ship. No payment page is ever opened (see GodelAdapter.startBrowser), so exit() has nothing to close.
package in.dortarix.juspaysafe;

public class DortarixSafeBrowser {
    public static String[] endUrlRegexes;

    public static void exit() {
    }
}
