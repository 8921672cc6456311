/*
 * Transaction-init listener whose response and before-init callbacks do nothing; only an init
 * error has an effect, and that is printing its stack trace.
 */
package com.bridero.services;

import in.dortarix.ec.sdk.api.ExpressCheckoutService;

final class PaymentsActivity$PaymentTask$4 implements ExpressCheckoutService.TxnInitListener {
    final PaymentsActivity.PaymentTask paymentTask;

    PaymentsActivity$PaymentTask$4(PaymentsActivity.PaymentTask paymentTask) {
        this.paymentTask = paymentTask;
    }

    @Override
    public final void onTxnInitResponse(ExpressCheckoutService.ExpressCheckoutResponse expressCheckoutResponse) {
    }

    @Override
    public final void initError(Exception exception, ExpressCheckoutService.ExpressCheckoutResponse expressCheckoutResponse) {
        // Any exception raised while printing is swallowed, so initError never throws back into
        // its caller.
        try {
            exception.printStackTrace();
        } catch (Exception e) {
        }
    }

    @Override
    public final void beforeInit() {
    }
}
