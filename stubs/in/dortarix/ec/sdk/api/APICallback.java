// Stand-in for the payment SDK's APICallback (in.dortarix.ec.sdk.api), which the app imports but does not ship.
// PaymentsActivity hands it to AbstractPayment.startPayment, which takes an ExpressCheckoutService.TxnInitListener,
// so this stand-in is that listener: a started transaction reaches onSuccess, an init error reaches onError.
package in.dortarix.ec.sdk.api;

public abstract class APICallback implements ExpressCheckoutService.TxnInitListener {

    public abstract void onSuccess(Object data);

    public abstract void onError(Exception e);

    @Override
    public void beforeInit() {
    }

    @Override
    public void onTxnInitResponse(ExpressCheckoutService.ExpressCheckoutResponse response) {
        onSuccess(response);
    }

    @Override
    public void initError(Exception e, ExpressCheckoutService.ExpressCheckoutResponse response) {
        onError(e);
    }
}
