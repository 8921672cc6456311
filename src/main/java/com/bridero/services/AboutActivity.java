/*
 * Shows the app name followed by " v" and the installed versionName in one text view. If the
 * package lookup fails, the version stays "" and the text reads as the name plus " v".
 */
package com.bridero.services;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * About screen opened from the drawer of MainPageFragment: the app name with its version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("About");
        String version = "";
        try {
            // Flags 0 asks for no extra package details; only versionName is read from the result.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionText = findViewById(R.id.about_version_text);
        versionText.setText(getString(R.string.app_name) + " v" + version);
    }
}
