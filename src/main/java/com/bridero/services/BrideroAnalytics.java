package com.bridero.services;

import java.util.ArrayList;
import java.util.HashMap;

public class BrideroAnalytics extends androidx.i.b_2 {

    static ArrayList<HashMap<String,String>> pendingItems;
    static ArrayList<HashMap<String,String>> sentItems;

    @Override
    public void onCreate() {
        super.onCreate();

        // Fails fast rather than replacing a downloader that is already set on the builder.
        com.c.a.t.a_2 builder = new com.c.a.t.a_2(this);
        com.b.a.a_2 downloader = new com.b.a.a_2(this);
        if (builder.a != null) {
            throw new IllegalStateException("Downloader already set.");
        }
        builder.a = downloader;
        com.c.a.t.a(builder.a());

    }

}
