// Stand-in for the payment browser's BrowserParams (in.dortarix.juspaysafe), which the app imports but does not ship.
// Only the no-argument constructor is used.
package in.dortarix.juspaysafe;

public class BrowserParams {
}
