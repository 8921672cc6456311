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
import okhttp3.RealCall;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * OkHttp client wrapper to interact with web services
 */
class ApiClient  {
    private ApiClient(Context context) {
        cipher = new KeyStoreCipher(context);
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        baseUrl = context.getString(R.string.m_url);
        if(httpClient==null) {
            httpCache = new Cache(new File(this.context.getCacheDir(), "http-cache"),
                    10 * 1024 * 1024);
            OkHttpClient.Builder builder = new OkHttpClient.Builder().b(190, TimeUnit.SECONDS).c(190, TimeUnit.SECONDS).a(190, TimeUnit.SECONDS);
            builder.w_2 = true;
            httpClient = builder
                    .cache(httpCache)
                    .a(new TokenRefreshInterceptor())
                    .a();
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
    private org.a.c_2 lastResponse;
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
        String lastToken = "";

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // get the incoming request
            Request request = chain.a();
            // login and token registration calls go out unchanged, all other requests carry the access token
            if (currentPath.equals("Account/AddLogin") || currentPath.equals("Account/VerifyLogin") || currentPath.equals("Data/UpdateGcmtoken")) {
                return chain.proceed(request);
            } else {
                String tokenString = prefs.getString("loginid", "");
                lastToken = cipher.decryptWithAlias(tokenString, prefs.getString("a_token", ""));
                // intercept builder and append the token to it
                Request.Builder builder = request.a();
                builder.a("Accept", "application/json");
                if (lastToken != null) {
                    builder.a("Authorization", String.format("Bearer %s", lastToken));
                }
                // proceed with the new builder set
                Request newestRequest = builder.a();
                Response returnedResponse = chain.proceed(newestRequest);
                // if a 401 is responded and we have a token, handle it here
                int responseCode = returnedResponse.c;

                if (responseCode == 401) {
                    synchronized (httpClient) {
                        if (lastToken != null) {
                            Log.d("Wcall", "token not null");
                            int code = refreshSession();
                            if (code == 200) {
                                lastToken = cipher.decryptWithAlias(tokenString, prefs.getString("a_token", ""));

                                if (lastToken != null) {
                                    builder.a("Authorization", String.format("Bearer %s", lastToken));
                                }
                                return chain.proceed(builder.a());
                            } if (code == 400) {
                                // the refresh token was rejected, keep only the login id
                                String loginId = prefs.getString("loginid", "");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.clear();
                                editor.putString("loginid", loginId);
                                editor.apply();
                                return chain.proceed(newestRequest);
                            } else {
                                return chain.proceed(newestRequest);
                            }
                        }
                    }
                }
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
        if (httpClient == null) {
            httpCache = new Cache(new File(context.getCacheDir(), "http-cache"),
                    10 * 1024 * 1024);
            OkHttpClient.Builder builder = new OkHttpClient.Builder().b(190, TimeUnit.SECONDS).c(190, TimeUnit.SECONDS).a(190, TimeUnit.SECONDS);
            builder.w_2 = true;
            httpClient = builder
                    .cache(httpCache)
                    .a(new TokenRefreshInterceptor())
                    .a();
        }
        return httpClient;
    }
    /**
     * refresh a stale session if 401 is thrown
     *
     * @return response code as interger
     */
    private int refreshSession() {
        int statusCode = 100;
        try {
            String login_id = prefs.getString("loginid", "");
            OkHttpClient.Builder refreshBuilder = new OkHttpClient.Builder().b(190, TimeUnit.SECONDS).c(190, TimeUnit.SECONDS).a(190, TimeUnit.SECONDS);
            refreshBuilder.w_2 = true;
            OkHttpClient refreshClient = refreshBuilder.a();
            org.a.c_2 params = new org.a.c_2();
            params.b("loginid", login_id);
            params.b("refresh_token", KeyStoreCipher.decryptWithAlias(login_id, prefs.getString("r_token", "")));
            long t = System.currentTimeMillis();
            URL refreshUrl;
            refreshUrl = new URL(baseUrl + "Account/RefreshStub/");
            String body = params.toString();
            RequestBody body_new = RequestBody.create(MediaType.b("application/json"), body);
            Request request2 = new Request.Builder().b("accept", "application/json")
                    .url(refreshUrl)
                    .method("POST", body_new)
                    .b("cache-control", "no-cache")
                    .a();
            Response response2 = RealCall.newRealCall(refreshClient, request2, false).b();
            lastResponse = new org.a.c_2(response2.g.d());
            long t2= System.currentTimeMillis();
            statusCode = response2.c;
            if (statusCode == 200) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("a_token", KeyStoreCipher.encryptWithAlias(login_id, lastResponse.h("access_token")));
                editor.putInt("sync_value", lastResponse.d("expires_in"));
                editor.commit();
            }
            //!!!CAUTION statusCode is used in tokenrefreshinterceptor for return!!
            lastResponse.b("code", statusCode);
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
    public final org.a.c_2 requestJson(String path, String params) {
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
                RequestBody body_new = RequestBody.create(MediaType.b("application/json"), body);
                Request request = new Request.Builder().b("accept", "application/json")
                        .url(url)
                        .method("POST", body_new)
                        .b("cache-control", "no-cache")
                        .a();
                Response response = RealCall.newRealCall(httpClient, request, false).b();
                lastResponse = new org.a.c_2(response.g.d());
                lastResponse.b("code", response.c);
                if (response.c == 401) {
                    lastResponse.b("flag", 99);
                    lastResponse.b("status", "Failure");
                    lastResponse.b("status_msg", "Session Expired ! Please Login !!");
                }
                long t2 = System.currentTimeMillis();
            } catch (Exception e) {
                lastResponse.b("flag", 1);
                lastResponse.b("status", "PENDING");
                lastResponse.b("status_msg", context.getString(R.string.n_error));
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(tag, "Error in rest fetch " + e.toString());

            e.printStackTrace();
        }
        return lastResponse;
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
    public final org.a.c_2 requestMultipart(String path, String params, String ia, String ib) {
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
                RequestBody body_new = RequestBody.create(MediaType.b("application/json"), body);
                final MediaType image_new = MediaType.b("image/*");
                File sourceFile1 = new File(ia);
                File sourceFile2 = new File(ib);
                final MultipartBody reqBodyCustom = new MultipartBody.Builder()
                        .setType(MultipartBody.e)
                        .addFormDataPart("address_image", ia,
                                RequestBody.create(image_new, sourceFile1))
                        .addFormDataPart("id_image", ib,
                                RequestBody.create(image_new, sourceFile2))
                        .addPart(MultipartBody.Part.createFormData("values", null, RequestBody.create(null, body)))
                        .build();
                Request request = new Request.Builder().b("accept", "application/json")
                        .url(url)
                        .method("POST", reqBodyCustom)
                        .b("cache-control", "no-cache")
                        .a();
                Response response = RealCall.newRealCall(httpClient, request, false).b();
                lastResponse = new org.a.c_2(response.g.d());
                lastResponse.b("code", response.c);
                if (response.c == 401) {
                    lastResponse.b("flag", 99);
                    lastResponse.b("status", "Failure");
                    lastResponse.b("status_msg", "Session Expired ! Please Login !!");
                }
                long t2 = System.currentTimeMillis();
            } catch (Exception e) {
                lastResponse.b("flag", 1);
                lastResponse.b("status", "PENDING");
                lastResponse.b("status_msg", context.getString(R.string.n_error));
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(tag, "Error in rest fetch " + e.toString());

            e.printStackTrace();
        }
        return lastResponse;
    }
}
