package com.bridero.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * helper to fetch remote string data as a signed http request
 */
final class HttpFetcher {
    /**
     * the application context
     */
    private final Context context;
    /**
     * the returned string result
     */
    private String result;

    /**
     * constructor
     *
     * @param context the application context
     */
    public HttpFetcher(Context context) {
        this.context = context;
    }

    /**
     * fetch data from the specfied url
     *
     * @param req_url the url
     * @return the last line of the data received
     */

    public String fetch(String req_url) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key1 = prefs.getString("key1", "");
            String key2 = prefs.getString("key2", "");
            oauth.signpost.OAuthConsumer auth = new oauth.signpost.basic.DefaultOAuthConsumer(key1, key2);
            URL url = new URL(req_url);
            HttpURLConnection client = (HttpURLConnection) url.openConnection();
            client.setConnectTimeout(60000);
            auth.sign(client);
            client.connect();
            BufferedReader rd = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String line = "";
            while ((line = rd.readLine()) != null) {
                result = line;
            }
            rd.close();
        } catch (Exception e) {
            Log.e("Error in rest fetch", e.toString());
            e.printStackTrace();
        }
        return result;
    }

}
