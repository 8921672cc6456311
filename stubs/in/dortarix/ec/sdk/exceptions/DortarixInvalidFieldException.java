// Stand-in for the payment SDK's DortarixInvalidFieldException (in.dortarix.ec.sdk.exceptions), which the app imports
// but does not ship. Unchecked, like DortarixMissingFieldException.
package in.dortarix.ec.sdk.exceptions;

public class DortarixInvalidFieldException extends RuntimeException {

    public DortarixInvalidFieldException(String message) {
        super(message);
    }
}
