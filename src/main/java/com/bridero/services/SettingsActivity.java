/*
 * Shows the general preference screen with the stored theme and accent, adds a toolbar whose back
 * arrow closes the screen, and keeps the summaries or icons of four preferences in step with their
 * values. bindPreferenceSummary attaches one shared static listener and then calls it once with
 * the stored value, so each summary is already correct when the screen opens. The listener reads
 * the static themeHelper for colour icons, so it relies on onCreate having run first.
 */
package com.bridero.services;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

public class SettingsActivity extends DelegatingPreferenceActivity {
    /**
     * Static so the static listener can reach it; replaced on every onCreate.
     */
    private static ThemeHelper themeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeHelper = new ThemeHelper(this);

        setTheme(themeHelper.getThemeStyle());
        // apply the accent colours on top of the theme
        getTheme().applyStyle(themeHelper.getAccentThemeStyle(), true);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);

        // Climbs three parents from the platform list view to its enclosing LinearLayout, so the
        // cast depends on how the platform lays out the preference screen.
        final LinearLayout root = (LinearLayout) (findViewById(android.R.id.list)
                .getParent().getParent().getParent());
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(
                R.layout.preference_titlebar, root, false);
        root.addView(bar, 0); // insert at top
        bar.setTitle(R.string.preference_title);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Preference myPref = (Preference) findPreference("pref_darktheme");
        // Returning false lets the default click handling of pref_darktheme still run after the
        // log line.
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.i("SettingsActivity", "!pref PKB called!");

                return false;
            }
        });

        try {
            bindPreferenceSummary(findPreference("pref_paymentmode"));
            bindPreferenceSummary(findPreference("pref_lang"));
            bindPreferenceSummary(findPreference("theme_color"));
            bindPreferenceSummary(findPreference("theme_accent"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Navigate up on home button
            if (!super.onMenuItemSelected(featureId, item)) {
                // NavUtils navigates to the parent activity only when the superclass leaves home
                // unhandled; home is reported as handled either way.
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    private static void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        Log.i("pref ", "changed");

        // The stored value is read as a string with an empty default; a value stored under another
        // type makes getString throw, and the fallback reads it as an int, using 3 when absent, so
        // a stored int 5 reaches the listener as 5.
        try {
            preferenceChangeListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(
                            preference.getContext()).getString(preference.getKey(),
                            ""));
        } catch (Exception ex) {

            ex.printStackTrace();
            preferenceChangeListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(
                            preference.getContext()).getInt(preference.getKey(),
                            3));
        }
    }

    private static final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            Log.d("in change", stringValue);
            // Branches are tested in order, so a preference that matches more than one type takes
            // the first branch.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Maps the value to its display label; a value that is not among the entries gives
                // index -1 and clears the summary.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else if (preference instanceof ColorPreference) {
                Log.d("Color PRefe", "yay");
                // The icon comes from the current theme colours held by themeHelper, not from the
                // value passed in.
                preference.setIcon(themeHelper.getPrimaryColor());
            } else if (preference instanceof AccentPreference) {
                Log.d("Accent PRefe", "yay");
                preference.setIcon(themeHelper.getAccentColor());
            } else if (preference instanceof RingtonePreference) {

                if (TextUtils.isEmpty(stringValue)) {

                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    // A URI that resolves to no ringtone leaves the summary empty instead of
                    // showing a title.
                    if (ringtone == null) {

                        preference.setSummary(null);

                    } else {

                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }

                }

            } else {
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be stored.
            return true;
        }
    };

}
