/*
 * Lists the payment instruments with the string each one sends as payment_method_type; CARD and
 * SAVED_CARD both send "CARD".
 */
package in.dortarix.ec.sdk.api;

import java.io.Serializable;

public enum PaymentInstrument implements Serializable {

    NB(/* Net Banking */ "NB"),
    CARD("CARD"), SAVED_CARD("CARD"),
    WALLET("WALLET"),
    UPI("UPI");

    private String paymentInstrument;

    PaymentInstrument(String pi) {
        this.paymentInstrument = pi;
    }

    public final String getPaymentInstrument() {
        return this.paymentInstrument;
    }

}
