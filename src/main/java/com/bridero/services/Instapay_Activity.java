/*
 * Shows the instapay layout, switching to the material_teal_light style when pref_darktheme is
 * true; the theme is set before super.onCreate so it applies at inflation.
 */
package com.bridero.services;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Instapay_Activity extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        PreferenceManager.getDefaultSharedPreferences(this);
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_darktheme",false)){
            setTheme(R.style.material_teal_light);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instapay_layout);
    }
}
