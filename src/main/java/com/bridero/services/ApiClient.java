/*
 * Singleton OkHttp wrapper that POSTs JSON or multipart bodies to paths under a base URL taken
 * from resources, and returns the parsed JSON reply with the HTTP code added. Every call goes
 * through one shared client that has a 10 MB disk cache, 190-second timeouts and an interceptor
 * that adds a bearer token decrypted from shared preferences. On a 401 the interceptor calls
 * refreshSession, which uses a separate plain client to trade the stored refresh token for a new
 * access token, saves it encrypted and replays the request. Login, verify and push-token paths
 * skip the token. The interceptor learns each request's path only from the request tag that
 * requestJson and requestMultipart set.
 */
package com.bridero.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp client wrapper to interact with web services
 */
class ApiClient  {
    /**
     * The client is built only while the static field is null, so the cache and the interceptor,
     * an inner class that uses this instance's prefs and cipher, belong to whichever instance
     * built them first.
     */
    private ApiClient(Context context) {
        cipher = new KeyStoreCipher(context);
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Paths are appended to this value with no separator added, so the resource must already
        // end where a path can follow.
        baseUrl = context.getString(R.string.m_url);
        if(httpClient==null) {
            // 10 * 1024 * 1024 = 10,485,760 bytes, stored under the app cache directory in
            // "http-cache".
            httpCache = new Cache(new File(this.context.getCacheDir(), "http-cache"),
                    10 * 1024 * 1024);
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(190, TimeUnit.SECONDS).readTimeout(190, TimeUnit.SECONDS).writeTimeout(190, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);
            httpClient = builder
                    .cache(httpCache)
                    .addInterceptor(new TokenRefreshInterceptor())
                    .build();
        }
    }
    /**
     * http client
     */
    private static OkHttpClient httpClient;
    /**
     * http cache that stores subsequent reuqests in the app's cache directory
     */
    private static Cache httpCache;
    /**
     * instance of ApiClient
     */
    private static ApiClient instance;
    /**
     * global application context
     */
    private final Context context;
    /**
     * shared preferences instance
     */
    private final SharedPreferences prefs;
    /**
     * encryption cipher instance
     */
    private final KeyStoreCipher cipher;
    /**
     * debug tag
     */
    private final String tag = "Wcall";
    /**
     * global access token
     */
    private String accessToken = "null";
    /**
     * the parsed json response of the last request
     */
    private org.json.JSONObject lastResponse;
    /**
     * fixed app backend url
     */
    private String baseUrl = "";
    /**
     * the request path from caller
     */
    private String currentPath = "";

    /**
     * Interceptor to refresh the stale access token
     */
    final class TokenRefreshInterceptor implements Interceptor {
        /**
         * Holds the token decrypted for the most recent intercepted request; it is overwritten at
         * the start of each non-exempt call.
         */
        String lastToken = "";

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // get the incoming request
            Request request = chain.request();
            // The tag is the path passed to requestJson or requestMultipart; a request without a
            // tag becomes the text "null", matches no exempt path and so gets the token.
            String path = String.valueOf(request.tag());
            // login and token registration calls go out unchanged, all other requests carry the access token
            if (path.equals("Account/AddLogin") || path.equals("Account/VerifyLogin") || path.equals("Data/UpdateGcmtoken")) {
                return chain.proceed(request);
            } else {
                // The login id is the alias used to decrypt the stored access token "a_token";
                // when nothing is stored, both lookups fall back to "".
                String tokenString = prefs.getString("loginid", "");
                lastToken = cipher.decryptWithAlias(tokenString, prefs.getString("a_token", ""));
                // intercept builder and append the token to it
                Request.Builder builder = request.newBuilder();
                builder.header("Accept", "application/json");
                // If decryption gives null, the request goes out with no Authorization header;
                // header() replaces any earlier value rather than adding a second one.
                if (lastToken != null) {
                    builder.header("Authorization", String.format("Bearer %s", lastToken));
                }
                // proceed with the new builder set
                Request newestRequest = builder.build();
                Response returnedResponse = chain.proceed(newestRequest);
                // if a 401 is responded and we have a token, handle it here
                int responseCode = returnedResponse.code();

                // Only 401 starts a refresh; every other code, 403 included, is returned unchanged
                // at the end.
                if (responseCode == 401) {
                    // Locking on the shared client makes concurrent 401s refresh one after
                    // another; each waiting thread still runs its own refresh once it holds the
                    // lock.
                    synchronized (httpClient) {
                        if (lastToken != null) {
                            Log.d("Wcall", "token not null");
                            // The rejected response is closed before the chain is called again,
                            // because OkHttp requires an interceptor to close any response it
                            // discards.
                            returnedResponse.close();
                            // Returns the refresh call's HTTP code, or 100 if an exception came
                            // before a code was read.
                            int code = refreshSession();
                            if (code == 200) {
                                // refreshSession saved the new token with commit(), so this read
                                // already sees the refreshed value.
                                lastToken = cipher.decryptWithAlias(tokenString, prefs.getString("a_token", ""));

                                if (lastToken != null) {
                                    builder.header("Authorization", String.format("Bearer %s", lastToken));
                                }
                                // Replays the request with the new bearer header; the builder
                                // keeps the Accept header set earlier.
                                return chain.proceed(builder.build());
                            } if (code == 400) {
                                // the refresh token was rejected, keep only the login id
                                String loginId = prefs.getString("loginid", "");
                                // Clears every preference, tokens and settings alike, then writes
                                // back only loginid; apply() saves in the background.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.clear();
                                editor.putString("loginid", loginId);
                                editor.apply();
                                // After a rejected refresh the original request is sent again
                                // unchanged, and whatever it returns goes back to the caller.
                                return chain.proceed(newestRequest);
                            } else {
                                // Also taken when the refresh failed with the sentinel 100 or any
                                // other code.
                                return chain.proceed(newestRequest);
                            }
                        }
                    }
                }
                // Reached for non-401 responses, and for a 401 when lastToken is null; the first
                // response is returned as is.
                return returnedResponse;
            }
        }
    }

    /**
     * get singleton instance of ApiClient
     *
     * @param context application context
     * @return the singleton instance
     */
    public static ApiClient getInstance(Context context) {
        // The class lock lets only one instance be created, and it always keeps the application
        // context, whatever context the caller passes.
        synchronized (ApiClient.class) {
            if (instance == null) {
                instance = new ApiClient(context.getApplicationContext());
            }
            return instance;
        }
    }
    /**
     * http client getter
     *
     * @return the http client
     */
    public final OkHttpClient getHttpClient() {
        // Builds the client with the constructor's settings if it is still null; once the
        // constructor has run it is set, so this normally returns that client.
        if (httpClient == null) {
            httpCache = new Cache(new File(context.getCacheDir(), "http-cache"),
                    10 * 1024 * 1024);
            OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(190, TimeUnit.SECONDS).readTimeout(190, TimeUnit.SECONDS).writeTimeout(190, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);
            httpClient = builder
                    .cache(httpCache)
                    .addInterceptor(new TokenRefreshInterceptor())
                    .build();
        }
        return httpClient;
    }
    /**
     * refresh a stale session if 401 is thrown
     *
     * @return response code as interger
     */
    private int refreshSession() {
        // 100 is the sentinel returned when anything throws before the response code is read.
        int statusCode = 100;
        try {
            String login_id = prefs.getString("loginid", "");
            // A separate client with no cache and no interceptor, so the refresh call never passes
            // through the 401 handling above.
            OkHttpClient.Builder refreshBuilder = new OkHttpClient.Builder().connectTimeout(190, TimeUnit.SECONDS).readTimeout(190, TimeUnit.SECONDS).writeTimeout(190, TimeUnit.SECONDS);
            refreshBuilder.retryOnConnectionFailure(true);
            OkHttpClient refreshClient = refreshBuilder.build();
            org.json.JSONObject params = new org.json.JSONObject();
            params.put("loginid", login_id);
            // The refresh token is decrypted with the login id as alias, the same alias the access
            // token uses.
            params.put("refresh_token", KeyStoreCipher.decryptWithAlias(login_id, prefs.getString("r_token", "")));
            long t = System.currentTimeMillis();
            URL refreshUrl;
            refreshUrl = new URL(baseUrl + "Account/RefreshStub/");
            String body = params.toString();
            RequestBody body_new = RequestBody.create(MediaType.parse("application/json"), body);
            Request request2 = new Request.Builder().addHeader("accept", "application/json")
                    .url(refreshUrl)
                    .method("POST", body_new)
                    .addHeader("cache-control", "no-cache")
                    .build();
            Response response2 = refreshClient.newCall(request2).execute();
            // The body is parsed before the code is read, so a non-JSON reply throws and the
            // method returns 100 whatever HTTP code came back.
            lastResponse = new org.json.JSONObject(response2.body().string());
            long t2= System.currentTimeMillis();
            statusCode = response2.code();
            if (statusCode == 200) {
                SharedPreferences.Editor editor = prefs.edit();
                // Only on 200 is the new access token encrypted and stored, and expires_in is
                // saved as sync_value; commit() writes synchronously so the interceptor can read
                // the token at once.
                editor.putString("a_token", KeyStoreCipher.encryptWithAlias(login_id, lastResponse.getString("access_token")));
                editor.putInt("sync_value", lastResponse.getInt("expires_in"));
                editor.commit();
            }
            //!!!CAUTION statusCode is used in tokenrefreshinterceptor for return!!
            lastResponse.put("code", statusCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //!!!CAUTION statusCode is used in tokenrefreshinterceptor for return!!
        return statusCode;
    }
    /**
     * call any rest method that requires JSON body param
     *
     * @param path   the path to be appended to base url
     * @param params the json object that needs to be passed as request body
     * @return the received json data
     */
    public final org.json.JSONObject requestJson(String path, String params) {
        // Starts empty; failures below are reported as fields in this object rather than thrown to
        // the caller.
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            currentPath = path;
            URL url;
            try {
                long t = System.currentTimeMillis();
                String login_id = prefs.getString("loginid", "");
                // The same three paths the interceptor exempts; every other path carries the token
                // both in the query string and in the header.
                if (path.equals("Account/AddLogin") || path.equals("Account/VerifyLogin") || path.equals("Data/UpdateGcmtoken")) {
                    url = new URL(baseUrl + path + "/");

                } else {
                    try {
                        // If decryption throws, accessToken keeps its previous value, which starts
                        // as the text "null".
                        accessToken = KeyStoreCipher.decryptWithAlias(login_id, prefs.getString("a_token", ""));
                    } catch (Exception e) {
                        Log.i(tag, "error on atk fetch for" + path);
                        e.printStackTrace();
                    }
                    url = new URL(baseUrl + path + "/?access_token=" + accessToken);
                }
                String body = params;
                RequestBody body_new = RequestBody.create(MediaType.parse("application/json"), body);
                Request request = new Request.Builder().addHeader("accept", "application/json")
                        .url(url)
                        .tag(path)
                        .method("POST", body_new)
                        .addHeader("cache-control", "no-cache")
                        .build();
                // execute() blocks until the reply arrives, so callers must not run it on the main
                // thread, where Android refuses network access.
                Response response = httpClient.newCall(request).execute();
                result = new org.json.JSONObject(response.body().string());
                // The HTTP code is added next to the server's own fields; a 401 that reaches here,
                // after the interceptor's retry, is also marked with flag 99 and a session-expired
                // message.
                result.put("code", response.code());
                if (response.code() == 401) {
                    result.put("flag", 99);
                    result.put("status", "Failure");
                    result.put("status_msg", "Session Expired ! Please Login !!");
                }
                long t2 = System.currentTimeMillis();
            } catch (Exception e) {
                // Any network, URL or parsing failure gives flag 1 with status PENDING; result is
                // still the empty object at that point, so no code key is present.
                result.put("flag", 1);
                result.put("status", "PENDING");
                result.put("status_msg", context.getString(R.string.n_error));
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Reached only if the puts in the inner catch throw; the result is returned as it
            // stands.
            Log.e(tag, "Error in rest fetch " + e.toString());

            e.printStackTrace();
        }
        return result;
    }

    /**
     * call any rest method that requires multipart body param
     *
     * @param path   the path to be appended to base url
     * @param params the json object that needs to be passed as request body
     * @param ia     path of the address image file
     * @param ib     path of the id image file
     * @return the received json data
     */
    public final org.json.JSONObject requestMultipart(String path, String params, String ia, String ib) {
        // Same flow as requestJson, except that the body is multipart with two image files and the
        // JSON text.
        org.json.JSONObject result = new org.json.JSONObject();
        try {
            currentPath = path;
            URL url;
            try {

                long t = System.currentTimeMillis();
                String login_id = prefs.getString("loginid", "");
                if (path.equals("Account/AddLogin") || path.equals("Account/VerifyLogin") || path.equals("Data/UpdateGcmtoken")) {
                    url = new URL(baseUrl + path + "/");

                } else {
                    try {
                        accessToken = KeyStoreCipher.decryptWithAlias(login_id, prefs.getString("a_token", ""));
                    } catch (Exception e) {
                        Log.i(tag, "error on atk fetch for" + path);
                        e.printStackTrace();
                    }
                    url = new URL(baseUrl + path + "/?access_token=" + accessToken);
                }
                String body = params;
                RequestBody body_new = RequestBody.create(MediaType.parse("application/json"), body);
                final MediaType image_new = MediaType.parse("image/*");
                // ia and ib are file paths, and each full path string is also sent as that part's
                // filename.
                File sourceFile1 = new File(ia);
                File sourceFile2 = new File(ib);
                final MultipartBody reqBodyCustom = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("address_image", ia,
                                RequestBody.create(image_new, sourceFile1))
                        .addFormDataPart("id_image", ib,
                                RequestBody.create(image_new, sourceFile2))
                        .addPart(MultipartBody.Part.createFormData("values", null, RequestBody.create(null, body)))
                        .build();
                Request request = new Request.Builder().addHeader("accept", "application/json")
                        .url(url)
                        .tag(path)
                        .method("POST", reqBodyCustom)
                        .addHeader("cache-control", "no-cache")
                        .build();
                Response response = httpClient.newCall(request).execute();
                result = new org.json.JSONObject(response.body().string());
                result.put("code", response.code());
                if (response.code() == 401) {
                    result.put("flag", 99);
                    result.put("status", "Failure");
                    result.put("status_msg", "Session Expired ! Please Login !!");
                }
                long t2 = System.currentTimeMillis();
            } catch (Exception e) {
                result.put("flag", 1);
                result.put("status", "PENDING");
                result.put("status_msg", context.getString(R.string.n_error));
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(tag, "Error in rest fetch " + e.toString());

            e.printStackTrace();
        }
        return result;
    }
}
