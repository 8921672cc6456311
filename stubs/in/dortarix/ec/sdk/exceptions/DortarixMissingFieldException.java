// Stand-in for the payment SDK's DortarixMissingFieldException (in.dortarix.ec.sdk.exceptions), which the app imports
// but does not ship. Unchecked, as its callers throw it without declaring it.
package in.dortarix.ec.sdk.exceptions;

import java.util.Collection;

public class DortarixMissingFieldException extends RuntimeException {

    public DortarixMissingFieldException(String field) {
        super("Missing field: " + field);
    }

    public DortarixMissingFieldException(Collection<String> fields) {
        super("Missing fields: " + fields);
    }
}
