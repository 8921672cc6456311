/*
 * Drives the app under Robolectric to check three things: choices made on the settings screen are
 * stored and then applied to a newly created home, the stored theme and accent indexes select the
 * expected styles, and rate-us and share start the expected intents. The helpers home and drawer
 * reach the screens. tapPreference and chooseListEntry click rows and then idle the main looper,
 * so dialogs and stored values are in place before anything is asserted. Colours are checked by
 * resolving an attribute on the activity's theme and comparing it with the same attribute read
 * from a named style. The app's default SharedPreferences carry the state from settings to home
 * and are cleared between the table cases.
 */
package com.bridero.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings (theme colour, accent, dark theme, language, payment mode, applied back on the home),
 * ThemeHelper's index scheme, rate us (the drawer or the grid's card) and share.
 */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {

    /**
     * The current top activity is noted first, so the wait ends only on a MainpageActivity other
     * than it. More than three grid children means the service tiles are laid out before a caller
     * taps or scrolls them.
     */
    private static MainpageActivity home(Host host) {
        android.app.Activity before = host.top();
        return host.launch().runUntil(MainpageActivity.class, activity -> {
            RecyclerView grid = activity.findViewById(R.id.mainpage_recyclerview);
            return activity != before && grid != null && grid.getChildCount() > 3;
        }, 30000);
    }

    /** Taps a drawer entry: the drawer closes and the entry acts 200 ms later. */
    private static void drawer(MainpageActivity home, int item) {
        NavigationView navigation = home.findViewById(R.id.mainpage_naviview);
        navigation.getMenu().performIdentifierAction(item, 0);
        // Waiting 300 ms outlasts the 200 ms delay of the entry, so the caller can look for the
        // started activity at once.
        Host.pass(300);
    }

    /** Taps the row of the preference titled so in the settings list. */
    private static void tapPreference(SettingsActivity settings, String title) {
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Rows are matched by their visible title, not by key, so a changed title string ends in
        // the AssertionError below.
        for (int i = 0; i < rows.getCount(); i++) {
            // The cast assumes every row item of the settings list is a Preference; contentEquals
            // compares the CharSequence title with the String.
            if (title.contentEquals(((android.preference.Preference) rows.getItem(i)).getTitle())) {
                // A freshly built row view is clicked as a tap would be, which opens the
                // preference's dialog or, for the checkbox, flips its value.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                // Idling runs the posted work, so the dialog is showing or the value is stored
                // when the caller continues.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    private static void chooseListEntry(String entry) {
        // This acts on the most recently shown dialog, so it must follow the tapPreference that
        // opened the list; an entry matches only when its text equals the visible label exactly,
        // such as "UPI".
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(entry)) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, entries.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String summary(SettingsActivity settings, String key) {
        CharSequence text = settings.findPreference(key).getSummary();
        // A preference without a summary gives null, which fails the equality checks against the
        // chosen label.
        return text == null ? null : text.toString();
    }

    private static int color(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so value.data holds the final colour even when the theme points at
        // a colour resource; a theme without the attribute fails the test here.
        assertTrue(activity.getTheme().resolveAttribute(attr, value, true));
        return value.data;
    }

    private static int styleColor(String style, int attr) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // getIdentifier returns 0 for an unknown style name, which the next assertion reports by
        // name.
        int id = app.getResources().getIdentifier(style, "style", app.getPackageName());
        assertTrue("no style " + style, id != 0);
        TypedArray values = app.obtainStyledAttributes(id, new int[] {attr});
        try {
            // A style that does not set the attribute yields the default 0.
            return values.getColor(0, 0);
        } finally {
            // The finally block recycles the TypedArray even when getColor throws.
            values.recycle();
        }
    }

    private static String themeName(Activity activity) {
        // This gives the entry name of the theme resource Robolectric recorded for the activity,
        // such as material_blue_dark.
        return activity.getResources().getResourceEntryName(shadowOf(activity).callGetThemeResId());
    }

    @Test
    public void settingsChoicesOfThemeAccentDarkAndLanguageAreAppliedOnTheHomeOnReturn() {
        Host host = new Host();
        MainpageActivity home = home(host);
        drawer(home, R.id.action_preferences);
        SettingsActivity settings = host.runUntil(SettingsActivity.class, a -> true, 10000);
        assertTrue(Host.visibleTexts(settings).toString(), Host.visibleTexts(settings).contains("Settings"));

        // theme colour: the sixth swatch (blue); accent: the first (red); dark theme on
        tapPreference(settings, "Theme colour");
        // Swatch 6 is stored as theme_color 6 and swatch 1 as theme_accent 1, as the checks on
        // prefs below confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.theme6_imagebutton).performClick();
        tapPreference(settings, "Accent colour");
        ShadowDialog.getLatestDialog().findViewById(R.id.theme1_imagebutton).performClick();
        // One tap has to leave pref_darktheme true, which is asserted below.
        tapPreference(settings, "Dark theme");
        // language and payment mode: their summaries name the choice
        tapPreference(settings, "Language");
        chooseListEntry("हिन्दी");
        tapPreference(settings, "Preferred payment mode");
        chooseListEntry("UPI");
        assertEquals("हिन्दी", summary(settings, "pref_lang"));
        assertEquals("UPI", summary(settings, "pref_paymentmode"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // getInt defaults to 0, so a key that was never stored fails against 6 or 1.
        assertEquals(6, prefs.getInt("theme_color", 0));
        assertEquals(1, prefs.getInt("theme_accent", 0));
        assertTrue(prefs.getBoolean("pref_darktheme", false));

        // back: the home is made again with the dark blue theme, the red accent and the language
        View up = null;
        androidx.appcompat.widget.Toolbar bar = findToolbar(settings.getWindow().getDecorView());
        // The up button is taken as an ImageButton child of the toolbar; the loop keeps the last
        // one it finds.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) {
                up = bar.getChildAt(i);
            }
        }
        assertNotNull("toolbar up button", up);
        up.performClick();
        // Waiting for an instance other than home means the assertions run on a home created after
        // the settings changed.
        MainpageActivity again = host.runUntil(MainpageActivity.class, a -> a != home, 10000);
        assertNotSame(home, again);
        // Tracing the stored values: colour 6 with dark on gives the base style
        // material_blue_dark, and accent 1 over colour 6 in dark gives red_blue_dark. The accent
        // colour is checked against red_blue_dark and the primary colour against the base style.
        assertEquals("material_blue_dark", themeName(again));
        assertEquals(styleColor("red_blue_dark", androidx.appcompat.R.attr.colorAccent), color(again, androidx.appcompat.R.attr.colorAccent));
        assertEquals(styleColor("material_blue_dark", androidx.appcompat.R.attr.colorPrimary), color(again, androidx.appcompat.R.attr.colorPrimary));
        // "hi" is the language code of the Hindi entry chosen above.
        assertEquals("hi", again.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // the settings opened again: OK on either colour dialog, with no swatch tapped, keeps the choice
        drawer(again, R.id.action_preferences);
        // a != settings skips the first settings activity and waits for the newly opened one.
        SettingsActivity reopened = host.runUntil(SettingsActivity.class, a -> a != settings, 10000);
        for (String title : new String[] {"Theme colour", "Accent colour"}) {
            tapPreference(reopened, title);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The same prefs are read again: confirming with OK and no swatch must leave 6 and 1 as
        // they were.
        assertEquals(6, prefs.getInt("theme_color", 0));
        assertEquals(1, prefs.getInt("theme_accent", 0));
    }

    /**
     * Searches the view tree depth first and returns the first Toolbar found, or null when the
     * tree has none.
     */
    private static androidx.appcompat.widget.Toolbar findToolbar(View view) {
        if (view instanceof androidx.appcompat.widget.Toolbar) {
            return (androidx.appcompat.widget.Toolbar) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                androidx.appcompat.widget.Toolbar found = findToolbar(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * ThemeHelper's index scheme as the home applies it: theme_color names the base style
     * (material_<colour>_<light|dark>, 20 the plain material_light / material_dark, anything else
     * material_green_light), and the accent style <accent>_<colour>_<mode> laid over it sets both
     * colours (accent 19 and 20 are both blue grey; primary 20 or an unknown index: indigo_blue_light).
     */
    @Test
    public void theStoredIndexesNameTheThemeAndAccentStylesTheHomeApplies() {
        // Tracing the rows: nothing stored gives green light; 20 selects the plain material style
        // by mode and forces indigo_blue_light whatever the accent; 21 is unknown and falls back
        // to material_green_light.
        Object[][] cases = {
                // theme_color, theme_accent, dark (null: nothing stored), base style, accent style
                {null, null, null, "material_green_light", "cyan_light_green_light"},
                {3, 14, false, "material_purple_light", "orange_purple_light"},
                {6, 1, true, "material_blue_dark", "red_blue_dark"},
                {19, 20, true, "material_blue_grey_dark", "blue_grey_blue_grey_dark"},
                {20, 5, false, "material_light", "indigo_blue_light"},
                {20, 5, true, "material_dark", "indigo_blue_light"},
                {21, 2, true, "material_green_light", "indigo_blue_light"},
        };
        for (Object[] c : cases) {
            // The preferences are cleared for each row so no earlier row or test leaks in; when
            // c[0] is null nothing is put, which tests the defaults.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear();
            if (c[0] != null) {
                editor.putInt("theme_color", (Integer) c[0]).putInt("theme_accent", (Integer) c[1]).putBoolean("pref_darktheme", (Boolean) c[2]);
            }
            // commit writes the values synchronously, so they are stored before the activity below
            // reads them.
            editor.commit();
            // The home is only built and created, which is enough here because its theme is
            // already applied after create and no grid is needed.
            MainpageActivity home = org.robolectric.Robolectric.buildActivity(MainpageActivity.class,
                    new Intent("com.bridero.services.MAIN")).create().get();
            // The row printed in full names the failing case in each assertion message.
            String label = java.util.Arrays.toString(c);
            assertEquals(label, c[3], themeName(home));
            assertEquals(label, styleColor((String) c[4], androidx.appcompat.R.attr.colorPrimary), color(home, androidx.appcompat.R.attr.colorPrimary));
            assertEquals(label, styleColor((String) c[4], androidx.appcompat.R.attr.colorAccent), color(home, androidx.appcompat.R.attr.colorAccent));
        }
    }

    @Test
    public void rateUsFromTheDrawerOrTheGridsCardAndShareOffersTheAppLink() {
        Host host = new Host();
        MainpageActivity home = home(host);
        drawer(home, R.id.action_rateus);
        // getNextStartedActivity returns the next recorded start and consumes it, so each check
        // below reads the starts in order.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertNotNull("rate us started nothing", store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bridero.services", store.getDataString());

        androidx.appcompat.widget.Toolbar bar = home.findViewById(R.id.supermain_toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Idling lets the menu action start the chooser before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertNotNull("share started nothing", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the news in", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("I tried this app for recharge and its cool\nhttps://play.google.com/store/apps/details?id=com.bridero.services",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // the rating card at the end of the grid: 3 stars or fewer ask for a feedback mail
        android.widget.RatingBar stars = ratingCard(host, home);
        assertNotNull("no rating card", stars);
        // A rating of 2 is within three stars or fewer, so the apology dialog shown next is
        // expected.
        stars.setRating(2);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog sorry = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(Host.find(sorry.getWindow().getDecorView(), "We are sorry"));
        assertEquals("Yes", sorry.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        sorry.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The feedback mail is also wrapped in a chooser, so its send intent is read from
        // EXTRA_INTENT of the next start.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mobile-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // more than 3 open the store page; the next start has no card
        stars.setRating(5);
        // A rating of 5 is above 3, so the store page is the next start, with no dialog first.
        assertEquals("market://details?id=com.bridero.services", shadowOf(home).getNextStartedActivity().getDataString());
        // A fresh home is launched and waited for; the scrolled grid must then hold no rating
        // card.
        assertNull(ratingCard(host, home(host)));
    }

    /** The grid scrolled to its end: the rating card's stars, or null when it has none. */
    private static android.widget.RatingBar ratingCard(Host host, MainpageActivity home) {
        RecyclerView grid = home.findViewById(R.id.mainpage_recyclerview);
        // Scrolling to the last adapter position makes the recycler bind the card that sits at the
        // end of the grid.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        Host.pass(100);
        host.step();
        // findViewById on the grid searches only its bound children, so the result is null when no
        // card with a rating bar is bound.
        return grid.findViewById(R.id.ratingBar);
    }
}
