/*
 * Base for payment requests. Each instance carries a map of form fields for the /txns call, seeded
 * from static defaults and filled by fluent setters. A subclass's validate calls
 * validate(String[]), which merges the basic required keys with the subclass's own and throws one
 * DortarixMissingFieldException listing every key that is missing. startPayment checks its
 * preconditions, then hands the payment to ExpressCheckoutService.initializeTransaction together
 * with a PaymentInitiator. The PaymentInitiator forwards each callback to the caller's listener
 * and, after a successful init, opens the browser through GodelAdapter.
 */
package in.dortarix.ec.sdk.api.core;

import android.app.Activity;

import androidx.annotation.StringDef;
import androidx.collection.ArrayMap;

import in.dortarix.ec.sdk.api.Environment;
import in.dortarix.ec.sdk.api.ExpressCheckoutService;
import in.dortarix.ec.sdk.checkout.GodelAdapter;
import in.dortarix.ec.sdk.exceptions.DortarixMissingFieldException;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class must be extended to define and utilize the behavior for each payment type.
 * Each sub-class must implement validate() and expose relevant fluent setters for its fields.
 * The protected field 'apiRequestFields' is used to store the form-encoded body parameters
 * required for the /txns API action.
 */

public abstract class AbstractPayment {
    //constants for the authentication method field
    public final static String AUTH_USING_GET = "GET";
    public final static String AUTH_USING_POST = "POST";
    /**
     * validateBasic reports these keys when they are absent from a payment's field map.
     */
    private final static String[] basicRequiredKeys = {"order_id", "merchant_id", "payment_method_type"};
    private final static Map<String, String> defaults = new ArrayMap<>();

    static {
        // The static block runs once when the class loads, so merchant_id is captured from
        // Environment at that moment. A later Environment.configure does not change these
        // defaults, but setMerchantId overrides the value per payment. If MERCHANT_ID is null
        // then, the key is left out and validation reports it.
        defaults.put("redirect_after_payment", "true");
        defaults.put("format", "json");
        defaults.put("authentication_method", "GET");
        if (Environment.MERCHANT_ID != null) {
            defaults.put("merchant_id", Environment.MERCHANT_ID);
        }
    }

    private final ExpressCheckoutService expressCheckoutService;
    protected Map<String, String> apiRequestFields;

    public AbstractPayment() {
        // Construction fails outright when ENVIRONMENT is null.
        if (Environment.ENVIRONMENT == null)
            throw new RuntimeException("The Environment is not configured correctly");

        //default fields
        apiRequestFields = new HashMap<>();
        // Each instance gets its own copy of the defaults, so its setters change neither the
        // shared defaults nor other payments.
        apiRequestFields.putAll(defaults);

        //service
        expressCheckoutService = new ExpressCheckoutService();
    }

    public AbstractPayment setMerchantId(String merchantId) {
        apiRequestFields.put("merchant_id", merchantId);
        return this;
    }

    public String getOrderId() {
        return apiRequestFields.get("order_id");
    }

    public AbstractPayment setOrderId(String orderId) {
        apiRequestFields.put("order_id", orderId);
        return this;
    }

    public AbstractPayment setAuthMethod(@AuthMethod String authMethod) {
        apiRequestFields.put("authentication_method", authMethod);
        return this;
    }

    @Deprecated
    public AbstractPayment useJsonFormat(boolean flag) {
        // Passing false removes the key entirely rather than storing "false".
        if (flag)
            apiRequestFields.put("format", "json");
        else
            apiRequestFields.remove("format");
        return this;
    }

    @Deprecated
    public AbstractPayment setRedirect(boolean flag) {
        apiRequestFields.put("redirect_after_payment", String.valueOf(flag));
        return this;
    }

    public AbstractPayment setEndUrlRegexes(String[] endUrlRegexes) {
        // Writes a static field on DortarixSafeBrowser, so the regexes apply to every payment, not
        // only this one. Both startPayment variants throw when it is unset.
        DortarixSafeBrowser.endUrlRegexes = endUrlRegexes;
        return this;
    }

    /**
     * Returns a mutable list of the missing basic keys, which is empty when all are present.
     * Presence is tested with containsKey, so a key stored with a null value counts as present.
     */
    public Collection<String> validateBasic() {
        List<String> requiredKeys = new ArrayList<>();

        for (String k : basicRequiredKeys)
            /*
            Adding the value to list of required values which are missing
            If any one of the values mentioned in basicRequiredKeys doesn't exist
             */
            if (!this.apiRequestFields.containsKey(k))
                requiredKeys.add(k);

        return requiredKeys;
    }

    /**
     * Adds the missing subclass keys to the basic ones. For example, a CardPayment with only
     * order_id and card_number set, and a merchant default present, lists card_exp_month,
     * card_exp_year and card_security_code. The constructor already supplies payment_method_type
     * and save_to_locker.
     */
    protected void validate(String[] requiredUserPropFields) throws DortarixMissingFieldException {
        Collection<String> requiredKeys = validateBasic();

        for (String k : requiredUserPropFields)
            /*
            Adding the value to list of required values which are missing
            If any one of the values mentioned in requiredUserPropFields doesn't exist
             */
            if (!this.apiRequestFields.containsKey(k))
                requiredKeys.add(k);

        if (requiredKeys.size() > 0)
            throw new DortarixMissingFieldException(requiredKeys);
    }

    /**
     * Returns a key value pair of all the parameters
     *
     * @return Map<String, String>
     */
    public final Map<String, String> getProperties() {
        // Returns the live field map, not a copy, so callers' changes go straight into the
        // request, as tokenize for saved cards does.
        return this.apiRequestFields;
    }

    /**
     * @deprecated Use the variant that takes BrowserParams instead.
     */
    @Deprecated
    public void startPayment(final Activity context, final BrowserCallback callback, ExpressCheckoutService.TxnInitListener txnInitListener) {
        // Both checks throw synchronously on the caller's thread before any task starts.
        if (DortarixSafeBrowser.endUrlRegexes == null)
            throw new DortarixMissingFieldException("endUrls");

        if (txnInitListener == null)
            throw new IllegalArgumentException("TxnInitListener not provided");

        expressCheckoutService.initializeTransaction(this, new PaymentInitiator(this, callback, context, txnInitListener));
    }

    public void startPayment(final Activity context,
                             final BrowserParams browserParams,
                             final BrowserCallback browserCallback,
                             ExpressCheckoutService.TxnInitListener txnInitListener) {
        if (DortarixSafeBrowser.endUrlRegexes == null)
            throw new DortarixMissingFieldException("endUrls");

        if (txnInitListener == null)
            throw new IllegalArgumentException("TxnInitListener not provided");

        // The PaymentInitiator sits between the task and the caller's listener, so the browser
        // opens only after a successful init.
        expressCheckoutService.initializeTransaction(this, new PaymentInitiator(this,
                                                                                browserCallback,
                                                                                browserParams,
                                                                                context,
                                                                                txnInitListener));
    }

    /**
     * Abstract method for validation which must be implemented across all types of payment.
     *
     * @throws DortarixMissingFieldException when required fields are missing
     */
    public abstract void validate() throws DortarixMissingFieldException;

    /**
     * Inner class that forwards each listener event to the caller's listener and adds the browser
     * launch on success.
     */
    final class PaymentInitiator implements ExpressCheckoutService.TxnInitListener {

        private AbstractPayment payment;
        private final BrowserParams browserParams;
        private ExpressCheckoutService.TxnInitListener providedListener;
        private final BrowserCallback browserCallback;
        private Activity activity;

        /**
         * @deprecated Use the constructor that takes BrowserParams instead.
         */
        @Deprecated
        public PaymentInitiator(AbstractPayment payment,
                                BrowserCallback callback,
                                Activity activity,
                                ExpressCheckoutService.TxnInitListener txnInitListener) {
            // The deprecated form falls back to a BrowserParams built with its no-argument
            // constructor.
            this(payment, callback, new BrowserParams(), activity, txnInitListener);
        }

        public PaymentInitiator(AbstractPayment payment,
                                BrowserCallback browserCallback,
                                BrowserParams browserParams,
                                Activity activity,
                                ExpressCheckoutService.TxnInitListener txnInitListener) {
            this.payment = payment;
            this.browserCallback = browserCallback;
            this.browserParams = browserParams;
            this.activity = activity;
            providedListener = txnInitListener;
        }

        @Override
        public final void beforeInit() {
            providedListener.beforeInit();
        }

        @Override
        public final void onTxnInitResponse(ExpressCheckoutService.ExpressCheckoutResponse response) {
            try {
                // The caller's listener is told first, then the browser starts with parameters
                // built from the payment and the response. An IOException from GodelAdapter is
                // reported through initError with the same response.
                providedListener.onTxnInitResponse(response);
                GodelAdapter.startBrowser(activity, browserCallback,
                                          GodelAdapter.generateBasicBrowserParams(browserParams,
                                                                                  this.payment,
                                                                                  response));
            } catch (IOException e) {
                // Reported to the listener as an initialization error
                this.initError(e, response);
            }
        }

        @Override
        public final void initError(Exception e, ExpressCheckoutService.ExpressCheckoutResponse response) {
            providedListener.initError(e, response);
        }
    }

    @StringDef(value = {AUTH_USING_GET, AUTH_USING_POST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AuthMethod {
    }
}
