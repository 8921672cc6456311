/*
 * Application class that, when the process starts, installs a process-wide Picasso singleton whose
 * image downloads go through an OkHttp3 downloader; Picasso accepts the singleton only once per
 * process. It also holds two static lists of string maps.
 */
package com.bridero.services;

import java.util.ArrayList;
import java.util.HashMap;

public class BrideroAnalytics extends androidx.multidex.MultiDexApplication {

    static ArrayList<HashMap<String,String>> pendingItems;
    static ArrayList<HashMap<String,String>> sentItems = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        com.squareup.picasso.Picasso.Builder builder = new com.squareup.picasso.Picasso.Builder(this);
        com.jakewharton.picasso.OkHttp3Downloader downloader = new com.jakewharton.picasso.OkHttp3Downloader(this);
        builder.downloader(downloader);
        com.squareup.picasso.Picasso.setSingletonInstance(builder.build());

    }

}
