// Stand-in for the payment SDK's SavedCardPayment (in.dortarix.ec.sdk.api.core), which the app imports but does not ship.
// A payment with a stored card: its fields are the inherited property map (getProperties()).
package in.dortarix.ec.sdk.api.core;

public class SavedCardPayment extends AbstractPayment {

    @Override
    public void validate() {
        validate(new String[]{"card_token", "card_security_code"});
    }
}
