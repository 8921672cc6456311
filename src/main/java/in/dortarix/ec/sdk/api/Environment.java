package in.dortarix.ec.sdk.api;

import androidx.annotation.Keep;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URL;

@Keep
public class Environment {

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({LOCAL, PRODUCTION, SANDBOX})
    public @interface Env {}

    public static final String LOCAL = "http://localhost:8080";
    public static final String PRODUCTION = "https://api.dortarix.in";
    public static final String SANDBOX = "https://sandbox.dortarix.in";

    /**
     * Requests go to localhost until configure() is called, and both timeouts stay 0 until then.
     */
    public static String ENVIRONMENT = LOCAL;
    public static String MERCHANT_ID ="your-test-merchant-id";
    /**
     * Read by each ExpressCheckoutService when it builds its NetUtils, so configure() must run
     * before the service exists for these timeouts to apply.
     */
    public static int netUtilsReadTimeout;
    public static int netUtilsConnectTimeout;

    /*
        By default the environment (root URL) is set to LOCAL (http://localhost:8080)
        The developer can use PRODUCTION, SANDBOX or LOCAL (in case custom config is needed) as environment
        This also resets the network timeouts to their defaults
     */
    public static void configure(String env, String merchantId) {
        Environment.MERCHANT_ID = merchantId;
        Environment.ENVIRONMENT = env;
        netUtilsReadTimeout = 30000;
        netUtilsConnectTimeout = 15000;
    }

    /**
     * The two-argument form runs first and sets the default timeouts, so the given values must be
     * assigned after it or they would be overwritten.
     */
    public static void configure(String env, String merchantId, int readTimeout, int connectTimeout) {
        Environment.configure(env, merchantId);
        netUtilsReadTimeout = readTimeout;
        netUtilsConnectTimeout = connectTimeout;
    }

    /*
        This method returns the URL after performing basic sanity test by ensuring that
        the path begins with the '/' character
     */
    public static URL getUrl(String path) throws MalformedURLException {
        // An empty path throws StringIndexOutOfBoundsException here, and a null path throws
        // NullPointerException.
        if(path.charAt(0) != '/') {
            /*
            Adds a forward slash if the URL doesn't begin with the correct character
             */
            path = "/" + path;
        }
        return new URL(ENVIRONMENT + path);
    }

    public static String getUrlString() {
        return ENVIRONMENT;
    }
}
