/*
 * Wraps the payment API calls. Static helpers build URLs through Environment and send them with a
 * NetUtils, while the instance methods run them on AsyncTasks and report back through the two
 * listener interfaces. fetchConfigs answers from a SharedPreferences cache when it holds a
 * payload; otherwise GetMerchantPaymentMethodsTask fetches the payment methods.
 * initializeTransaction runs StartPaymentTask, which validates the payment, posts it to /txns
 * through initTxn and wraps the reply in ExpressCheckoutResponse, whose status code decides
 * success. Every task an instance starts shares that instance's NetUtils, so the timeout setters
 * also affect later calls.
 */
package in.dortarix.ec.sdk.api;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.collection.ArrayMap;

import in.dortarix.ec.sdk.api.core.AbstractPayment;
import in.dortarix.ec.sdk.api.core.CardPayment;
import in.dortarix.ec.sdk.api.core.SavedCardPayment;
import in.dortarix.ec.sdk.exceptions.DortarixMissingFieldException;
import in.dortarix.ec.sdk.netutils.DortarixHttpResponse;
import in.dortarix.ec.sdk.netutils.NetUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressCheckoutService {

    /**
     * Preference keys for the cached configs and cards. The "-sync" keys hold a millisecond
     * timestamp that is read with getLong.
     */
    private static final String EC_CONFIG = "ec-config-sync";
    private static final String EC_CONFIG_LAST_SYNC = EC_CONFIG + "-sync";
    private static final String EC_CARDS = "ec-stored-cards-sync";
    private static final String EC_CARDS_LAST_SYNC = EC_CARDS + "-sync";

    /**
     * Null when the no-argument constructor is used, and then fetchConfigs always goes to the
     * network.
     */
    private SharedPreferences prefs;
    private boolean updateConfigs;

    /**
     * The timeouts are read from Environment when the instance is created, so
     * Environment.configure must run before construction for its values to apply here.
     */
    private NetUtils netUtils = new NetUtils(Environment.netUtilsConnectTimeout, Environment.netUtilsReadTimeout);

    public ExpressCheckoutService() {

    }

    public ExpressCheckoutService(SharedPreferences prefs) {
        this();
        this.prefs = prefs;
    }

    /**
     * Changes only this instance's NetUtils, which its later tasks share.
     */
    public void setConnectTimeout(int timeout) {
        this.netUtils.setConnectionTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        this.netUtils.setReadTimeout(timeout);
    }

    /**
     * Fetches the payment method configurations for an order.
     * A cached response from the preferences is delivered when available,
     * otherwise the configurations are fetched from the server asynchronously.
     *
     * @param handler - Attach the callback in this
     * @param orderId - The order id for the transaction
     */
    public void fetchConfigs(ApiResponseHandler handler, String orderId) {

        if (prefs != null) {
            // Elapsed time since the stored timestamp, with a missing timestamp read as 0. When it
            // is positive the cached payload is tried; otherwise the flag is set and the code
            // falls through to the network call.
            if ((System.currentTimeMillis() - prefs.getLong(EC_CONFIG_LAST_SYNC, 0)) > 0) {
                String responsePayload = prefs.getString(EC_CONFIG, null);
                if (responsePayload != null) {
                    // The cached payload is wrapped as a 304 response with no headers and handed
                    // to the handler synchronously on the caller's thread, so no request is made.
                    DortarixHttpResponse response = new DortarixHttpResponse(304, responsePayload, null);
                    handler.onResponseReceived(response);
                    return;
                }
            } else {
                updateConfigs = true;
            }
        }

        // If no prefs or there are no configs, make a call to the server
        GetMerchantPaymentMethodsTask getMerchantPaymentMethodsTask = new GetMerchantPaymentMethodsTask(orderId, netUtils, handler);
        // From API 11 on, executeOnExecutor with the thread pool lets tasks run in parallel
        // instead of queuing on the default serial executor. Older versions use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getMerchantPaymentMethodsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getMerchantPaymentMethodsTask.execute();
        }
    }

    public void initializeTransaction(AbstractPayment easyPayPayment, TxnInitListener txnInitListener) {
        // The listener's callbacks run inside the task's doInBackground, not on the calling
        // thread.
        StartPaymentTask startPaymentTask = new StartPaymentTask(easyPayPayment, txnInitListener, netUtils);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            startPaymentTask.execute();
        }
    }

    public static DortarixHttpResponse fetchConfigsFromAPI(String orderId, NetUtils netUtils) throws URISyntaxException, JSONException, IOException {
        // Uses the globally configured merchant. For example, merchant "m1" and order "o9" give
        // "/merchants/m1/orders/o9/paymentmethods".
        URL url = Environment.getUrl(String.format("/merchants/%s/orders/%s/paymentmethods", Environment.MERCHANT_ID, orderId));
        return netUtils.postUrl(url);
    }

    public static DortarixHttpResponse checkCardBins(String cardNumber, String merchantId, NetUtils netUtils) throws IOException, URISyntaxException {
        // The card number and merchant id are concatenated as given. For example, "411111" and
        // "m1" give "/cardbins/411111?merchant_id=m1&options.check_atm_pin_auth_support=true".
        String URI = "/cardbins/" + cardNumber + "?merchant_id=" + merchantId + "&options.check_atm_pin_auth_support=true";
        URL url = Environment.getUrl(URI);
        return netUtils.postUrl(url);
    }

    public static DortarixHttpResponse tokenize(CardPayment cardPayment, NetUtils netUtils) throws URISyntaxException, JSONException, IOException {
        // These are only the keys copied into the request; doTokenize does not reject missing
        // ones.
        String[] requiredParams = {"card_number", "card_security_code", "card_exp_month", "card_exp_year", "save_to_locker"};
        return doTokenize(requiredParams, cardPayment.getProperties(), netUtils);
    }

    public static DortarixHttpResponse tokenize(SavedCardPayment savedCardPayment, NetUtils netUtils) throws URISyntaxException, JSONException, IOException {
        Map<String, String> properties = savedCardPayment.getProperties();
        // getProperties returns the payment's live map, so the card_token value is stored under
        // stored_card_token and the payment keeps that extra key afterwards.
        properties.put("stored_card_token", properties.get("card_token"));

        String[] fields = {"stored_card_token", "card_security_code"};
        return doTokenize(fields, savedCardPayment.getProperties(), netUtils);
    }

    /**
     * Builds a fresh map holding only the listed keys that have non-null values, plus merchant_id
     * and an optional name_on_card, then posts it to /card/tokenize.
     */
    private static DortarixHttpResponse doTokenize(String[] requiredParams, Map<String, String> properties, NetUtils netUtils) throws URISyntaxException, JSONException, IOException {
        Map<String, String> values = new HashMap<>();
        for (String s : requiredParams) {
            // Absent or null keys are skipped silently, leaving the server to report them.
            if (properties.get(s) != null) {
                values.put(s, properties.get(s));
            }
        }

        // The merchant comes from Environment, not from any merchant_id stored on the payment.
        values.put("merchant_id", Environment.MERCHANT_ID);

        if (properties.get("name_on_card") != null)
            values.put("name_on_card", properties.get("name_on_card"));

        URL url = Environment.getUrl("/card/tokenize");
        return netUtils.postUrl(url, values);
    }


    /**
     * Validates the payment and posts its parameters as form-encoded parameters to the /txns API.
     * A successful response has either the 200 status code with a JSON payload
     * or the 302 status code with the redirection location
     *
     * @param payment - The payment whose properties are posted
     * @throws DortarixMissingFieldException when required fields are missing
     */
    public static ExpressCheckoutResponse initTxn(AbstractPayment payment, NetUtils netUtils) throws DortarixMissingFieldException, IOException, URISyntaxException, JSONException {
        // Validation runs first, so missing fields throw before any request is sent.
        payment.validate();
        URL url = Environment.getUrl("/txns");
        // The payment's properties are posted form-encoded. ExpressCheckoutResponse may throw
        // JSONException while it parses a 200 response.
        return new ExpressCheckoutResponse(netUtils.postForm(url, payment.getProperties()));
    }

    /**
     * Receives either the configs response, cached or from the network, or the exception that
     * stopped the fetch.
     */
    public interface ApiResponseHandler extends EventListener {

        void onResponseReceived(DortarixHttpResponse response);

        void onError(Exception e);

    }

    static class GetMerchantPaymentMethodsTask extends AsyncTask<Void, Void, DortarixHttpResponse> {

        private final ApiResponseHandler configRef;
        private final String orderId;
        private final NetUtils netUtils;

        public GetMerchantPaymentMethodsTask(String orderId, NetUtils netUtils, ApiResponseHandler configRef) {
            this.netUtils = netUtils;
            this.orderId = orderId;
            this.configRef = configRef;
        }

        @Override
        protected DortarixHttpResponse doInBackground(Void... voids) {
            DortarixHttpResponse response;

            try {
                response = fetchConfigsFromAPI(orderId, netUtils);
                // The handler is called from doInBackground on a worker thread. An exception
                // thrown by the handler itself is also caught and sent to onError.
                configRef.onResponseReceived(response);
            } catch (Exception e) {
                configRef.onError(e);
                return null;
            }

            return response;
        }
    }

    /**
     * Lifecycle of a transaction start: beforeInit first, then exactly one of onTxnInitResponse or
     * initError.
     */
    public interface TxnInitListener extends EventListener {

        public void beforeInit();

        public void onTxnInitResponse(ExpressCheckoutResponse response);

        public void initError(Exception e, ExpressCheckoutResponse response);

    }

    static class StartPaymentTask extends AsyncTask<Void, Void, ExpressCheckoutResponse> {

        ArrayMap values;
        private AbstractPayment payment;
        private TxnInitListener callbacks;
        private NetUtils netUtils;

        public StartPaymentTask(AbstractPayment payment, TxnInitListener callbacks, NetUtils netUtils) {
            this.payment = payment;
            this.callbacks = callbacks;
            this.netUtils = netUtils;
        }

        @Override
        protected ExpressCheckoutResponse doInBackground(Void... voids) {
            ExpressCheckoutResponse expressCheckoutResponse = null;
            try {
                // beforeInit runs on the worker thread, before validation and the request.
                callbacks.beforeInit();
                expressCheckoutResponse = initTxn(payment, netUtils);
                // A response that is not a success is reported through initError with a null
                // exception, so the listener can still inspect the status and payload.
                if (!expressCheckoutResponse.isSuccess) {
                    callbacks.initError(null, expressCheckoutResponse);
                } else {
                    callbacks.onTxnInitResponse(expressCheckoutResponse);
                }
                return null;
            } catch (Exception e) {
                // The response is null when initTxn threw. It is non-null when the exception came
                // from a listener callback after the response arrived.
                callbacks.initError(e, expressCheckoutResponse);
            }
            return null;
        }
    }

    /**
     * This class is returned by ExpressCheckoutService.initTxn()
     * In case of POST Authentication types, the postParameters have to be posted in a WebView
     * In case of GET , the paymentUrl has to be opened in a WebView
     * This class parses the response and sets the data based on whether it is a POST or GET
     */

    public static class ExpressCheckoutResponse {

        public final DortarixHttpResponse response;

        public final String paymentUrl;

        public final Map<String, String> postParameters;

        public final Boolean isSuccess;

        /**
         * A 200 response is parsed as JSON down to payment.authentication for the method and URL.
         * Missing keys throw JSONException.
         */
        public ExpressCheckoutResponse(DortarixHttpResponse response) throws JSONException {
            this.response = response;
            if (response.responseCode == 200) {
                JSONObject jsonObject = new JSONObject(response.responsePayload);
                jsonObject = jsonObject.getJSONObject("payment");
                jsonObject = jsonObject.getJSONObject("authentication");
                String authenticationMethod = jsonObject.getString("method");
                paymentUrl = jsonObject.getString("url");
                if (authenticationMethod.equals(AbstractPayment.AUTH_USING_POST)) {
                    // POST authentication gets an empty map; GET leaves postParameters null.
                    postParameters = new ArrayMap<>();
                } else {
                    postParameters = null;
                }
                isSuccess = Boolean.TRUE;
            } else if (response.responseCode == 302) {
                // Takes the first value of the Location header as the payment URL.
                paymentUrl = response.headers.get("Location").get(0);
                postParameters = null;
                isSuccess = Boolean.TRUE;
            } else {
                // Any other status code, including 4xx and 5xx, yields a failed response with no
                // URL or parameters.
                paymentUrl = null;
                postParameters = null;
                isSuccess = Boolean.FALSE;
            }
        }

    }

}
