/*
 * Turns three values from the app's default SharedPreferences into Android resource ids: an int
 * primary index under "theme_color", an int accent index under "theme_accent" and the boolean
 * "pref_darktheme". Each public getter opens the preferences again on every call, reads only the
 * keys it needs, and walks if/else chains over indices up to 20. The boolean decides whether the
 * dark chain or the light chain is used. Calls share no state beyond the stored Context and need
 * no particular order. An index that no chain matches ends at a fixed fallback id, and callers get
 * only the id, which they apply as a theme or resolve as a color.
 */
package com.bridero.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Package-private and final, so only code in com.bridero.services can create one. The four getters
 * repeat the same index-to-color ordering in separate chains (1 red, 2 pink, and so on up to 19
 * blue_grey). Changing what an index means therefore takes an edit in each getter, and in both the
 * dark and light chain inside it. Otherwise the getters return different colors for the same
 * stored value.
 */
final class ThemeHelper {
    /**
     * This is the only field. Every getter reads it just to reach the default preference file.
     * Being final, it is never replaced after construction, so whatever Context is passed in is
     * held for as long as this helper lives.
     */
    private final Context context;

    /**
     * Only stores the context and reads no preference. A helper built before the user changes a
     * setting therefore still returns the new value on its next getter call.
     */
    public ThemeHelper(Context context) {
        this.context = context;
    }

    /**
     * Get a theme style currently selected.
     *
     * @return theme style Resource id
     */

    public final int getThemeStyle() {
        // The preference file is looked up on each call rather than once in the constructor, so a
        // setting changed between two calls is seen by the second. All four getters read this same
        // default file, so the "theme_color", "theme_accent" and "pref_darktheme" values written
        // anywhere in the app are the ones used here.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The default here is index 10 (green), and the chain below only compares the value
        // against 1 to 20. An absent "theme_color" key yields material_green_light in light mode
        // and material_green_dark in dark mode, through index 10.
        int theme_color = sharedPreferences.getInt("theme_color", 10);
        // A missing "pref_darktheme" key reads as false, which makes light mode the default. Like
        // getInt above, getBoolean throws ClassCastException if the stored value has another type,
        // instead of returning the default. The missing-color default of 10 used in this method
        // differs from the 11 used by getPrimaryColor and getAccentThemeStyle. With nothing saved,
        // this method returns a green style while getPrimaryColor returns light_green_600.
        boolean is_dark = sharedPreferences.getBoolean("pref_darktheme", false);
        // The dark and light chains test the same indices, 1 to 20, in the same order, and differ
        // only in the _dark or _light suffix of each style. An index added to one chain but not
        // the other is resolved only in that mode. In the other mode it drops through to the light
        // fallback on the last line.
        if (is_dark) {
            // Example trace: theme_color 1 with dark mode on matches at once and returns
            // material_red_dark. theme_color 5 fails the tests for 1 to 4 and returns
            // material_indigo_dark. Each test is a plain equality on a distinct value, so the
            // order of the tests affects only how many comparisons run, not which style is
            // returned.
            if (theme_color == 1) {
                return R.style.material_red_dark;
            } else if (theme_color == 2) {
                return R.style.material_pink_dark;
            } else if (theme_color == 3) {
                return R.style.material_purple_dark;
            } else if (theme_color == 4) {
                return R.style.material_deep_purple_dark;
            } else if (theme_color == 5) {
                return R.style.material_indigo_dark;
            } else if (theme_color == 6) {
                return R.style.material_blue_dark;
            } else if (theme_color == 7) {
                return R.style.material_light_blue_dark;
            } else if (theme_color == 8) {
                return R.style.material_cyan_dark;
            } else if (theme_color == 9) {
                return R.style.material_teal_dark;
            } else if (theme_color == 10) {
                // This is the dark style for index 10. An unmatched index in dark mode never
                // reaches it: that case leaves the dark chain without returning and gets
                // material_green_light on the last line instead.
                return R.style.material_green_dark;
            } else if (theme_color == 11) {
                return R.style.material_light_green_dark;
            } else if (theme_color == 12) {
                return R.style.material_lime_dark;
            } else if (theme_color == 13) {
                return R.style.material_deep_orange_dark;
            } else if (theme_color == 14) {
                return R.style.material_orange_dark;
            } else if (theme_color == 15) {
                return R.style.material_amber_dark;
            } else if (theme_color == 16) {
                return R.style.material_yellow_dark;
            } else if (theme_color == 17) {
                return R.style.material_brown_dark;
            } else if (theme_color == 18) {
                return R.style.material_grey_dark;
            } else if (theme_color == 19) {
                return R.style.material_blue_grey_dark;
            } else if (theme_color == 20) {
                // Index 20 is the last value tested, and its style name has no color part, unlike
                // 1 to 19, which each name a color. A value above 20 also fails this test and
                // leaves the dark chain without a return.
                return R.style.material_dark;
            }
        } else {
            // For each index, the light chain returns the _light counterpart of the dark chain's
            // style. For example, index 6 gives material_blue_light here and material_blue_dark
            // above.
            if (theme_color == 1) {
                return R.style.material_red_light;
            } else if (theme_color == 2) {
                return R.style.material_pink_light;
            } else if (theme_color == 3) {
                return R.style.material_purple_light;
            } else if (theme_color == 4) {
                return R.style.material_deep_purple_light;
            } else if (theme_color == 5) {
                return R.style.material_indigo_light;
            } else if (theme_color == 6) {
                return R.style.material_blue_light;
            } else if (theme_color == 7) {
                return R.style.material_light_blue_light;
            } else if (theme_color == 8) {
                return R.style.material_cyan_light;
            } else if (theme_color == 9) {
                return R.style.material_teal_light;
            } else if (theme_color == 10) {
                // Index 10's light style is also the method's fallback. In light mode, an
                // out-of-range index and a stored 10 therefore produce the same id, and the result
                // alone cannot tell them apart.
                return R.style.material_green_light;
            } else if (theme_color == 11) {
                return R.style.material_light_green_light;
            } else if (theme_color == 12) {
                return R.style.material_lime_light;
            } else if (theme_color == 13) {
                return R.style.material_deep_orange_light;
            } else if (theme_color == 14) {
                return R.style.material_orange_light;
            } else if (theme_color == 15) {
                return R.style.material_amber_light;
            } else if (theme_color == 16) {
                return R.style.material_yellow_light;
            } else if (theme_color == 17) {
                return R.style.material_brown_light;
            } else if (theme_color == 18) {
                return R.style.material_grey_light;
            } else if (theme_color == 19) {
                return R.style.material_blue_grey_light;
            } else if (theme_color == 20) {
                // This is the light counterpart of material_dark, which the dark chain returns for
                // index 20. Both names lack a color part.
                return R.style.material_light;
            }
        }
        // Reached only when theme_color is 0, negative or above 20, because both chains cover
        // exactly 1 to 20 and neither ends in a bare else. The fallback is the light green style
        // even when dark mode is on. For example, theme_color 21 with pref_darktheme true fails
        // all twenty dark tests and returns material_green_light, while theme_color 10 in dark
        // mode returns material_green_dark.
        return R.style.material_green_light;
    }

    /**
     * Get the combined primary and accent theme style currently selected.
     *
     * @return theme style resource id
     */
    public final int getAccentThemeStyle() {
        // Reads the primary index, the accent index and the dark flag together at the start,
        // because the chosen style depends on all three. As in the other getters, the preference
        // file is opened again on each call, so nothing from an earlier call carries over.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A missing primary key reads as 11, the same default getPrimaryColor uses, whereas
        // getThemeStyle uses 10. With nothing saved, this method's primary is therefore
        // light_green, while getThemeStyle returns a green style.
        int theme_color = sharedPreferences.getInt("theme_color", 11);
        // A missing accent key reads as 8, as in getAccentColor. With neither key saved, the pair
        // 11 and 8 leads to cyan_light_green_light in light mode or cyan_light_green_dark in dark
        // mode. If a non-int value is stored under this key, getInt throws ClassCastException
        // instead of returning the default.
        int theme_accent = sharedPreferences.getInt("theme_accent", 8);
        // Selects which half of the table is searched. The dark half returns only names ending in
        // _dark, and the light half only names ending in _light. Unmatched input in either half
        // ends at the same light-mode fallback.
        boolean is_dark = sharedPreferences.getBoolean("pref_darktheme", false);

        // The outer chain in each half tests theme_color 1 to 19 and has no branch for 20,
        // although getThemeStyle and getPrimaryColor both handle 20. A stored primary of 20
        // therefore fails every outer test and ends at the light-mode fallback on the last line,
        // whatever the dark flag is.
        if (is_dark) {
            // Style names read accent_primary_mode: the leading part comes from theme_accent and
            // the trailing color part from theme_color. In this block theme_color 1 (red) is
            // fixed, so every name ends in red_dark. Accent 2 gives pink_red_dark, and accent 1
            // gives red_red_dark, where primary and accent are the same color.
            if (theme_color == 1) {
                // Inside each primary block, the accent tests check 1 to 18 one at a time, then a
                // single test covers 19 and 20. An accent of 0, a negative value or anything above
                // 20 falls out of the block without returning. Because the outer chain is an
                // else-if, no other block is tried, and control reaches the fallback.
                if (theme_accent == 1) {
                    return R.style.red_red_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_red_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_red_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_red_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_red_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_red_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_red_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_red_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_red_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_red_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_red_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_red_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_red_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_red_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_red_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_red_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_red_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_red_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    // Accents 19 and 20 share one style, so each half of the table has 19 accent
                    // columns, not 20. getAccentColor keeps them apart in dark mode, returning
                    // blue_grey_200 for 19 and blue_grey_600 for 20, while this method returns the
                    // same style for both.
                    return R.style.blue_grey_red_dark;
                }
            } else if (theme_color == 2) {
                // theme_color 2 fixes pink as the trailing part of every name in this block.
                // Example: accent 9 fails eight inner tests, then returns teal_pink_dark.
                if (theme_accent == 1) {
                    return R.style.red_pink_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_pink_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_pink_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_pink_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_pink_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_pink_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_pink_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_pink_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_pink_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_pink_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_pink_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_pink_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_pink_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_pink_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_pink_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_pink_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_pink_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_pink_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_pink_dark;
                }
            } else if (theme_color == 3) {
                // theme_color 3, purple primary. Accent 3 matches the primary and returns
                // purple_purple_dark. Every primary block has one such diagonal entry, where both
                // parts of the name are the same color.
                if (theme_accent == 1) {
                    return R.style.red_purple_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_purple_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_purple_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_purple_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_purple_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_purple_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_purple_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_purple_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_purple_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_purple_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_purple_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_purple_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_purple_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_purple_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_purple_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_purple_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_purple_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_purple_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_purple_dark;
                }
            } else if (theme_color == 4) {
                // theme_color 4, deep_purple primary. Both parts of a name can contain
                // underscores, as in light_blue_deep_purple_dark for accent 7. The two indices
                // therefore cannot be recovered by splitting a style name on underscores.
                if (theme_accent == 1) {
                    return R.style.red_deep_purple_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_deep_purple_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_deep_purple_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_deep_purple_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_deep_purple_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_deep_purple_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_deep_purple_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_deep_purple_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_deep_purple_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_deep_purple_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_deep_purple_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_deep_purple_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_deep_purple_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_deep_purple_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_deep_purple_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_deep_purple_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_deep_purple_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_deep_purple_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_deep_purple_dark;
                }
            } else if (theme_color == 5) {
                // theme_color 5, indigo primary. Accent 6 gives blue_indigo_dark. The reverse
                // pairing, indigo accent on blue primary, is in the theme_color 6 block, and in
                // light mode it is also this method's fallback style.
                if (theme_accent == 1) {
                    return R.style.red_indigo_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_indigo_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_indigo_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_indigo_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_indigo_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_indigo_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_indigo_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_indigo_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_indigo_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_indigo_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_indigo_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_indigo_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_indigo_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_indigo_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_indigo_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_indigo_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_indigo_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_indigo_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_indigo_dark;
                }
            } else if (theme_color == 6) {
                // theme_color 6, blue primary. In dark mode, accent 5 returns indigo_blue_dark,
                // which is a different id from the fallback indigo_blue_light. This pair matches
                // the fallback only in light mode.
                if (theme_accent == 1) {
                    return R.style.red_blue_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_blue_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_blue_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_blue_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_blue_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_blue_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_blue_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_blue_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_blue_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_blue_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_blue_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_blue_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_blue_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_blue_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_blue_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_blue_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_blue_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_blue_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_blue_dark;
                }
            } else if (theme_color == 7) {
                // theme_color 7, light_blue primary. Accent 7 returns light_blue_light_blue_dark,
                // and accent 19 or 20 returns blue_grey_light_blue_dark.
                if (theme_accent == 1) {
                    return R.style.red_light_blue_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_light_blue_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_light_blue_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_light_blue_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_light_blue_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_light_blue_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_light_blue_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_light_blue_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_light_blue_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_light_blue_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_light_blue_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_light_blue_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_light_blue_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_light_blue_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_light_blue_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_light_blue_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_light_blue_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_light_blue_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_light_blue_dark;
                }
            } else if (theme_color == 8) {
                // theme_color 8, cyan primary. Accent 8 gives cyan_cyan_dark. Because the primary
                // default is 11, this block is reached only when 8 has actually been stored under
                // "theme_color".
                if (theme_accent == 1) {
                    return R.style.red_cyan_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_cyan_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_cyan_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_cyan_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_cyan_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_cyan_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_cyan_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_cyan_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_cyan_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_cyan_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_cyan_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_cyan_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_cyan_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_cyan_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_cyan_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_cyan_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_cyan_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_cyan_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_cyan_dark;
                }
            } else if (theme_color == 9) {
                // theme_color 9, teal primary. Trace for theme_color 9, accent 14, dark mode:
                // eight outer tests fail, this block is entered, thirteen inner tests fail, and
                // orange_teal_dark is returned.
                if (theme_accent == 1) {
                    return R.style.red_teal_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_teal_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_teal_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_teal_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_teal_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_teal_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_teal_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_teal_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_teal_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_teal_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_teal_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_teal_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_teal_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_teal_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_teal_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_teal_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_teal_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_teal_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_teal_dark;
                }
            } else if (theme_color == 10) {
                // theme_color 10, green primary. getThemeStyle returns its green style when no
                // color is stored. This method reads a missing key as 11 and enters the
                // light_green block instead. For an empty preference file, the two getters
                // therefore use different primaries.
                if (theme_accent == 1) {
                    return R.style.red_green_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_green_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_green_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_green_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_green_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_green_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_green_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_green_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_green_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_green_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_green_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_green_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_green_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_green_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_green_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_green_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_green_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_green_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_green_dark;
                }
            } else if (theme_color == 11) {
                // theme_color 11, light_green primary. In dark mode, this is the block a missing
                // color key leads to, since getInt supplies 11.
                if (theme_accent == 1) {
                    return R.style.red_light_green_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_light_green_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_light_green_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_light_green_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_light_green_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_light_green_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_light_green_dark;
                } else if (theme_accent == 8) {
                    // Default pair in dark mode. Primary 11 and accent 8 both come from the getInt
                    // defaults when neither key is saved, so a fresh dark-mode setup returns this
                    // style.
                    return R.style.cyan_light_green_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_light_green_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_light_green_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_light_green_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_light_green_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_light_green_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_light_green_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_light_green_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_light_green_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_light_green_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_light_green_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_light_green_dark;
                }
            } else if (theme_color == 12) {
                // theme_color 12, lime primary. Accent 12 gives lime_lime_dark, and accent 1 gives
                // red_lime_dark.
                if (theme_accent == 1) {
                    return R.style.red_lime_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_lime_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_lime_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_lime_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_lime_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_lime_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_lime_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_lime_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_lime_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_lime_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_lime_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_lime_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_lime_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_lime_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_lime_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_lime_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_lime_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_lime_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_lime_dark;
                }
            } else if (theme_color == 13) {
                // theme_color 13, deep_orange primary. For the same index, getPrimaryColor returns
                // deep_orange_300 in both modes. It is the only index from 1 to 13 that
                // getPrimaryColor does not map to a 600 shade.
                if (theme_accent == 1) {
                    return R.style.red_deep_orange_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_deep_orange_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_deep_orange_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_deep_orange_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_deep_orange_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_deep_orange_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_deep_orange_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_deep_orange_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_deep_orange_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_deep_orange_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_deep_orange_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_deep_orange_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_deep_orange_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_deep_orange_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_deep_orange_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_deep_orange_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_deep_orange_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_deep_orange_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_deep_orange_dark;
                }
            } else if (theme_color == 14) {
                // theme_color 14, orange primary. getPrimaryColor gives this index orange_300 in
                // dark mode and orange_600 in light mode. Here the mode only switches between the
                // _dark and _light halves of the table.
                if (theme_accent == 1) {
                    return R.style.red_orange_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_orange_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_orange_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_orange_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_orange_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_orange_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_orange_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_orange_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_orange_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_orange_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_orange_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_orange_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_orange_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_orange_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_orange_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_orange_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_orange_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_orange_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_orange_dark;
                }
            } else if (theme_color == 15) {
                // theme_color 15, amber primary. Accent 1 gives red_amber_dark, and accent 15
                // gives amber_amber_dark.
                if (theme_accent == 1) {
                    return R.style.red_amber_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_amber_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_amber_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_amber_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_amber_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_amber_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_amber_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_amber_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_amber_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_amber_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_amber_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_amber_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_amber_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_amber_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_amber_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_amber_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_amber_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_amber_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_amber_dark;
                }
            } else if (theme_color == 16) {
                // theme_color 16, yellow primary. Accent 20 returns blue_grey_yellow_dark, the
                // same id as accent 19.
                if (theme_accent == 1) {
                    return R.style.red_yellow_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_yellow_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_yellow_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_yellow_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_yellow_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_yellow_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_yellow_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_yellow_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_yellow_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_yellow_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_yellow_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_yellow_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_yellow_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_yellow_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_yellow_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_yellow_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_yellow_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_yellow_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_yellow_dark;
                }
            } else if (theme_color == 17) {
                // theme_color 17, brown primary. Trace: accent 17 fails sixteen inner tests, then
                // returns brown_brown_dark. Accent 21 fails all nineteen inner tests and falls to
                // the fallback.
                if (theme_accent == 1) {
                    return R.style.red_brown_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_brown_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_brown_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_brown_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_brown_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_brown_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_brown_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_brown_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_brown_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_brown_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_brown_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_brown_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_brown_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_brown_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_brown_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_brown_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_brown_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_brown_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_brown_dark;
                }
            } else if (theme_color == 18) {
                // theme_color 18, grey primary. Every name in this block ends in grey_dark, which
                // makes some of them look like blue_grey names; see accent 6 below.
                if (theme_accent == 1) {
                    return R.style.red_grey_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_grey_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_grey_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_grey_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_grey_dark;
                } else if (theme_accent == 6) {
                    // Accent 6 (blue) on primary 18 (grey). The name blue_grey_dark looks like a
                    // blue_grey style but is the blue accent on the grey primary. Styles for the
                    // blue_grey primary end in blue_grey_dark with an accent part in front, as in
                    // blue_blue_grey_dark.
                    return R.style.blue_grey_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_grey_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_grey_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_grey_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_grey_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_grey_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_grey_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_grey_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_grey_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_grey_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_grey_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_grey_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_grey_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_grey_dark;
                }
            } else if (theme_color == 19) {
                // theme_color 19, blue_grey primary. This is the highest primary index the method
                // handles; primary 20 has no block.
                if (theme_accent == 1) {
                    return R.style.red_blue_grey_dark;
                } else if (theme_accent == 2) {
                    return R.style.pink_blue_grey_dark;
                } else if (theme_accent == 3) {
                    return R.style.purple_blue_grey_dark;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_blue_grey_dark;
                } else if (theme_accent == 5) {
                    return R.style.indigo_blue_grey_dark;
                } else if (theme_accent == 6) {
                    return R.style.blue_blue_grey_dark;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_blue_grey_dark;
                } else if (theme_accent == 8) {
                    return R.style.cyan_blue_grey_dark;
                } else if (theme_accent == 9) {
                    return R.style.teal_blue_grey_dark;
                } else if (theme_accent == 10) {
                    return R.style.green_blue_grey_dark;
                } else if (theme_accent == 11) {
                    return R.style.light_green_blue_grey_dark;
                } else if (theme_accent == 12) {
                    return R.style.lime_blue_grey_dark;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_blue_grey_dark;
                } else if (theme_accent == 14) {
                    return R.style.orange_blue_grey_dark;
                } else if (theme_accent == 15) {
                    return R.style.amber_blue_grey_dark;
                } else if (theme_accent == 16) {
                    return R.style.yellow_blue_grey_dark;
                } else if (theme_accent == 17) {
                    return R.style.brown_blue_grey_dark;
                } else if (theme_accent == 18) {
                    return R.style.grey_blue_grey_dark;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    // Accent 19 or 20 on primary 19 gives the doubled blue_grey name. If this last
                    // test fails, the dark half has no further branch and control goes straight to
                    // the fallback.
                    return R.style.blue_grey_blue_grey_dark;
                }
            }
        } else {
            // Light half: the same 19 by 19 table, in the same order, with _light names. An edit
            // to one half needs the matching edit in the other, or the two modes return
            // differently composed styles for that pair.
            if (theme_color == 1) {
                // Example: theme_color 1 and accent 1 with dark mode off return red_red_light.
                // Accent 10 in this block returns green_red_light.
                if (theme_accent == 1) {
                    return R.style.red_red_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_red_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_red_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_red_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_red_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_red_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_red_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_red_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_red_light;
                } else if (theme_accent == 10) {
                    return R.style.green_red_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_red_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_red_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_red_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_red_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_red_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_red_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_red_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_red_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_red_light;
                }
            } else if (theme_color == 2) {
                // theme_color 2, pink primary in light mode. Accent 20 returns
                // blue_grey_pink_light, the same as accent 19.
                if (theme_accent == 1) {
                    return R.style.red_pink_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_pink_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_pink_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_pink_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_pink_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_pink_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_pink_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_pink_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_pink_light;
                } else if (theme_accent == 10) {
                    return R.style.green_pink_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_pink_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_pink_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_pink_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_pink_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_pink_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_pink_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_pink_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_pink_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_pink_light;
                }
            } else if (theme_color == 3) {
                // theme_color 3, purple primary in light mode. Accent 4 gives
                // deep_purple_purple_light, and accent 3 gives the diagonal purple_purple_light.
                if (theme_accent == 1) {
                    return R.style.red_purple_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_purple_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_purple_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_purple_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_purple_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_purple_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_purple_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_purple_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_purple_light;
                } else if (theme_accent == 10) {
                    return R.style.green_purple_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_purple_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_purple_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_purple_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_purple_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_purple_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_purple_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_purple_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_purple_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_purple_light;
                }
            } else if (theme_color == 4) {
                // theme_color 4, deep_purple primary in light mode. deep_purple_deep_purple_light
                // is the diagonal entry, for accent 4.
                if (theme_accent == 1) {
                    return R.style.red_deep_purple_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_deep_purple_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_deep_purple_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_deep_purple_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_deep_purple_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_deep_purple_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_deep_purple_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_deep_purple_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_deep_purple_light;
                } else if (theme_accent == 10) {
                    return R.style.green_deep_purple_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_deep_purple_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_deep_purple_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_deep_purple_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_deep_purple_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_deep_purple_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_deep_purple_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_deep_purple_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_deep_purple_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_deep_purple_light;
                }
            } else if (theme_color == 5) {
                // theme_color 5, indigo primary in light mode. Accent 5 gives indigo_indigo_light,
                // and accent 6 gives blue_indigo_light.
                if (theme_accent == 1) {
                    return R.style.red_indigo_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_indigo_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_indigo_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_indigo_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_indigo_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_indigo_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_indigo_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_indigo_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_indigo_light;
                } else if (theme_accent == 10) {
                    return R.style.green_indigo_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_indigo_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_indigo_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_indigo_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_indigo_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_indigo_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_indigo_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_indigo_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_indigo_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_indigo_light;
                }
            } else if (theme_color == 6) {
                // theme_color 6, blue primary in light mode. One pair in this block returns the
                // fallback id itself; see accent 5 below.
                if (theme_accent == 1) {
                    return R.style.red_blue_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_blue_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_blue_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_blue_light;
                } else if (theme_accent == 5) {
                    // Accent 5 on primary 6 in light mode returns the same id as the method's
                    // fallback. A caller therefore cannot tell this valid pair from an unmatched
                    // input by the result alone.
                    return R.style.indigo_blue_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_blue_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_blue_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_blue_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_blue_light;
                } else if (theme_accent == 10) {
                    return R.style.green_blue_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_blue_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_blue_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_blue_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_blue_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_blue_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_blue_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_blue_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_blue_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_blue_light;
                }
            } else if (theme_color == 7) {
                // theme_color 7, light_blue primary in light mode. Accent 6 gives
                // blue_light_blue_light, and accent 7 gives light_blue_light_blue_light.
                if (theme_accent == 1) {
                    return R.style.red_light_blue_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_light_blue_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_light_blue_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_light_blue_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_light_blue_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_light_blue_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_light_blue_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_light_blue_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_light_blue_light;
                } else if (theme_accent == 10) {
                    return R.style.green_light_blue_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_light_blue_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_light_blue_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_light_blue_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_light_blue_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_light_blue_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_light_blue_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_light_blue_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_light_blue_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_light_blue_light;
                }
            } else if (theme_color == 8) {
                // theme_color 8, cyan primary in light mode. The accent default is also 8, so
                // storing only "theme_color" as 8 gives cyan_cyan_light.
                if (theme_accent == 1) {
                    return R.style.red_cyan_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_cyan_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_cyan_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_cyan_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_cyan_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_cyan_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_cyan_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_cyan_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_cyan_light;
                } else if (theme_accent == 10) {
                    return R.style.green_cyan_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_cyan_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_cyan_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_cyan_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_cyan_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_cyan_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_cyan_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_cyan_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_cyan_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_cyan_light;
                }
            } else if (theme_color == 9) {
                // theme_color 9, teal primary in light mode. Accent 9 gives teal_teal_light.
                if (theme_accent == 1) {
                    return R.style.red_teal_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_teal_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_teal_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_teal_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_teal_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_teal_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_teal_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_teal_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_teal_light;
                } else if (theme_accent == 10) {
                    return R.style.green_teal_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_teal_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_teal_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_teal_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_teal_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_teal_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_teal_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_teal_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_teal_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_teal_light;
                }
            } else if (theme_color == 10) {
                // theme_color 10, green primary in light mode. This matches getThemeStyle's
                // default color, but this method's own default primary is 11, so a missing key
                // does not lead here.
                if (theme_accent == 1) {
                    return R.style.red_green_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_green_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_green_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_green_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_green_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_green_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_green_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_green_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_green_light;
                } else if (theme_accent == 10) {
                    return R.style.green_green_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_green_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_green_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_green_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_green_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_green_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_green_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_green_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_green_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_green_light;
                }
            } else if (theme_color == 11) {
                // theme_color 11, light_green primary in light mode. A fresh setup with dark mode
                // off reaches this block.
                if (theme_accent == 1) {
                    return R.style.red_light_green_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_light_green_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_light_green_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_light_green_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_light_green_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_light_green_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_light_green_light;
                } else if (theme_accent == 8) {
                    // Default pair in light mode. Primary 11 and accent 8 from the getInt defaults
                    // land here when neither key has been saved.
                    return R.style.cyan_light_green_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_light_green_light;
                } else if (theme_accent == 10) {
                    return R.style.green_light_green_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_light_green_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_light_green_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_light_green_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_light_green_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_light_green_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_light_green_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_light_green_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_light_green_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_light_green_light;
                }
            } else if (theme_color == 12) {
                // theme_color 12, lime primary in light mode. Accent 11 gives
                // light_green_lime_light.
                if (theme_accent == 1) {
                    return R.style.red_lime_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_lime_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_lime_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_lime_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_lime_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_lime_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_lime_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_lime_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_lime_light;
                } else if (theme_accent == 10) {
                    return R.style.green_lime_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_lime_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_lime_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_lime_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_lime_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_lime_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_lime_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_lime_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_lime_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_lime_light;
                }
            } else if (theme_color == 13) {
                // theme_color 13, deep_orange primary in light mode. Accent 13 gives
                // deep_orange_deep_orange_light.
                if (theme_accent == 1) {
                    return R.style.red_deep_orange_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_deep_orange_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_deep_orange_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_deep_orange_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_deep_orange_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_deep_orange_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_deep_orange_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_deep_orange_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_deep_orange_light;
                } else if (theme_accent == 10) {
                    return R.style.green_deep_orange_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_deep_orange_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_deep_orange_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_deep_orange_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_deep_orange_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_deep_orange_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_deep_orange_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_deep_orange_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_deep_orange_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_deep_orange_light;
                }
            } else if (theme_color == 14) {
                // theme_color 14, orange primary in light mode. Accent 13 gives
                // deep_orange_orange_light, a name in which both parts contain orange.
                if (theme_accent == 1) {
                    return R.style.red_orange_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_orange_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_orange_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_orange_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_orange_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_orange_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_orange_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_orange_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_orange_light;
                } else if (theme_accent == 10) {
                    return R.style.green_orange_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_orange_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_orange_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_orange_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_orange_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_orange_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_orange_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_orange_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_orange_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_orange_light;
                }
            } else if (theme_color == 15) {
                // theme_color 15, amber primary in light mode. Accent 16 gives yellow_amber_light.
                if (theme_accent == 1) {
                    return R.style.red_amber_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_amber_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_amber_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_amber_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_amber_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_amber_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_amber_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_amber_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_amber_light;
                } else if (theme_accent == 10) {
                    return R.style.green_amber_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_amber_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_amber_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_amber_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_amber_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_amber_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_amber_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_amber_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_amber_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_amber_light;
                }
            } else if (theme_color == 16) {
                // theme_color 16, yellow primary in light mode. Accent 15 gives
                // amber_yellow_light.
                if (theme_accent == 1) {
                    return R.style.red_yellow_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_yellow_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_yellow_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_yellow_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_yellow_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_yellow_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_yellow_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_yellow_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_yellow_light;
                } else if (theme_accent == 10) {
                    return R.style.green_yellow_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_yellow_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_yellow_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_yellow_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_yellow_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_yellow_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_yellow_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_yellow_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_yellow_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_yellow_light;
                }
            } else if (theme_color == 17) {
                // theme_color 17, brown primary in light mode. Accent 18 gives grey_brown_light.
                if (theme_accent == 1) {
                    return R.style.red_brown_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_brown_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_brown_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_brown_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_brown_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_brown_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_brown_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_brown_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_brown_light;
                } else if (theme_accent == 10) {
                    return R.style.green_brown_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_brown_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_brown_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_brown_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_brown_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_brown_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_brown_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_brown_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_brown_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_brown_light;
                }
            } else if (theme_color == 18) {
                // theme_color 18, grey primary in light mode. As in the dark half, accent 6 gives
                // blue_grey_light, which is the blue accent on the grey primary.
                if (theme_accent == 1) {
                    return R.style.red_grey_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_grey_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_grey_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_grey_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_grey_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_grey_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_grey_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_grey_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_grey_light;
                } else if (theme_accent == 10) {
                    return R.style.green_grey_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_grey_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_grey_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_grey_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_grey_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_grey_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_grey_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_grey_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_grey_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    return R.style.blue_grey_grey_light;
                }
            } else if (theme_color == 19) {
                // theme_color 19, blue_grey primary in light mode. This is the last outer branch
                // of the light half.
                if (theme_accent == 1) {
                    return R.style.red_blue_grey_light;
                } else if (theme_accent == 2) {
                    return R.style.pink_blue_grey_light;
                } else if (theme_accent == 3) {
                    return R.style.purple_blue_grey_light;
                } else if (theme_accent == 4) {
                    return R.style.deep_purple_blue_grey_light;
                } else if (theme_accent == 5) {
                    return R.style.indigo_blue_grey_light;
                } else if (theme_accent == 6) {
                    return R.style.blue_blue_grey_light;
                } else if (theme_accent == 7) {
                    return R.style.light_blue_blue_grey_light;
                } else if (theme_accent == 8) {
                    return R.style.cyan_blue_grey_light;
                } else if (theme_accent == 9) {
                    return R.style.teal_blue_grey_light;
                } else if (theme_accent == 10) {
                    return R.style.green_blue_grey_light;
                } else if (theme_accent == 11) {
                    return R.style.light_green_blue_grey_light;
                } else if (theme_accent == 12) {
                    return R.style.lime_blue_grey_light;
                } else if (theme_accent == 13) {
                    return R.style.deep_orange_blue_grey_light;
                } else if (theme_accent == 14) {
                    return R.style.orange_blue_grey_light;
                } else if (theme_accent == 15) {
                    return R.style.amber_blue_grey_light;
                } else if (theme_accent == 16) {
                    return R.style.yellow_blue_grey_light;
                } else if (theme_accent == 17) {
                    return R.style.brown_blue_grey_light;
                } else if (theme_accent == 18) {
                    return R.style.grey_blue_grey_light;
                } else if (theme_accent == 19 || theme_accent == 20) {
                    // Last return in the table. Anything that passes the closing braces after it,
                    // in either half, ends at the fallback.
                    return R.style.blue_grey_blue_grey_light;
                }
            }

        }
        // Reached when theme_color is outside 1 to 19 (20 included) or theme_accent is outside 1
        // to 20, with dark mode on or off. The result is always a light style, indigo accent on
        // blue primary, so the dark choice is lost for such inputs. Example: theme_color 20,
        // accent 3 and pref_darktheme true return indigo_blue_light.
        return R.style.indigo_blue_light;
    }

    /**
     * Get a theme accent color currently selected.
     *
     * @return theme accent color resource id
     */
    public final int getAccentColor() {
        // Reads only the accent index and the dark flag. The stored primary has no effect on this
        // result.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Default 8 resolves to cyan_600 in both modes. This matches the cyan accent part of
        // getAccentThemeStyle's default style.
        int theme_accent = sharedPreferences.getInt("theme_accent", 8);
        // A missing flag means light mode, as in the other getters.
        boolean is_dark = sharedPreferences.getBoolean("pref_darktheme", false);
        // The two chains agree for indices 1 to 13, 15, 16 and 20. They differ only at 14, 17, 18
        // and 19, where dark mode returns a lower shade number (300, or 200 for 19) and light mode
        // returns 600.
        if (is_dark) {
            // Example: accent 1 returns red_600 whatever the flag, because both chains give index
            // 1 the same id. Accent 14 returns orange_300 in dark mode but orange_600 in light
            // mode.
            if (theme_accent == 1) {
                return R.color.red_600;
            } else if (theme_accent == 2) {
                return R.color.pink_600;
            } else if (theme_accent == 3) {
                return R.color.purple_600;
            } else if (theme_accent == 4) {
                return R.color.deep_purple_600;
            } else if (theme_accent == 5) {
                return R.color.indigo_600;
            } else if (theme_accent == 6) {
                return R.color.blue_600;
            } else if (theme_accent == 7) {
                return R.color.light_blue_600;
            } else if (theme_accent == 8) {
                return R.color.cyan_600;
            } else if (theme_accent == 9) {
                return R.color.teal_600;
            } else if (theme_accent == 10) {
                return R.color.green_600;
            } else if (theme_accent == 11) {
                return R.color.light_green_600;
            } else if (theme_accent == 12) {
                return R.color.lime_600;
            } else if (theme_accent == 13) {
                // Index 13 uses the 300 shade in both chains, unlike indices 1 to 12, which use
                // 600.
                return R.color.deep_orange_300;
            } else if (theme_accent == 14) {
                // Dark-mode orange is the 300 shade. The light chain returns orange_600 for index
                // 14.
                return R.color.orange_300;
            } else if (theme_accent == 15) {
                return R.color.amber_600;
            } else if (theme_accent == 16) {
                return R.color.yellow_600;
            } else if (theme_accent == 17) {
                // Brown, like orange, drops to the 300 shade in dark mode. Light mode gives
                // brown_600.
                return R.color.brown_300;
            } else if (theme_accent == 18) {
                // Grey is the 300 shade in dark mode and the 600 shade in light mode.
                return R.color.grey_300;
            } else if (theme_accent == 19) {
                // Dark mode keeps 19 and 20 apart. Index 19 is blue_grey_200, the lowest shade in
                // the table, while 20 stays at 600.
                return R.color.blue_grey_200;
            } else if (theme_accent == 20) {
                return R.color.blue_grey_600;
            }
        } else {
            // In the light chain, every index from 1 to 20 gives a 600 shade except index 13,
            // which is deep_orange_300 as in dark mode.
            if (theme_accent == 1) {
                return R.color.red_600;
            } else if (theme_accent == 2) {
                return R.color.pink_600;
            } else if (theme_accent == 3) {
                return R.color.purple_600;
            } else if (theme_accent == 4) {
                return R.color.deep_purple_600;
            } else if (theme_accent == 5) {
                return R.color.indigo_600;
            } else if (theme_accent == 6) {
                return R.color.blue_600;
            } else if (theme_accent == 7) {
                return R.color.light_blue_600;
            } else if (theme_accent == 8) {
                return R.color.cyan_600;
            } else if (theme_accent == 9) {
                return R.color.teal_600;
            } else if (theme_accent == 10) {
                return R.color.green_600;
            } else if (theme_accent == 11) {
                return R.color.light_green_600;
            } else if (theme_accent == 12) {
                return R.color.lime_600;
            } else if (theme_accent == 13) {
                return R.color.deep_orange_300;
            } else if (theme_accent == 14) {
                return R.color.orange_600;
            } else if (theme_accent == 15) {
                return R.color.amber_600;
            } else if (theme_accent == 16) {
                return R.color.yellow_600;
            } else if (theme_accent == 17) {
                return R.color.brown_600;
            } else if (theme_accent == 18) {
                return R.color.grey_600;
            } else if (theme_accent == 19 || theme_accent == 20) {
                // In light mode 19 and 20 share blue_grey_600, so the two indices give the same
                // accent color only when dark mode is off.
                return R.color.blue_grey_600;
            }
        }
        // Reached for an accent outside 1 to 20 in either mode; the default of 8 keeps a missing
        // key from getting here. teal_600 is also the id for accent 9, so this result does not
        // show whether the index was matched.
        return R.color.teal_600;
    }

    /**
     * Get a theme primary color currently selected.
     *
     * @return theme primary color resource id
     */
    public final int getPrimaryColor() {
        // Reads only the primary index and the dark flag. The accent has no effect on this result.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // A missing key reads as 11 (light_green_600). This agrees with getAccentThemeStyle but
        // not with getThemeStyle, which reads 10.
        int theme_color = sharedPreferences.getInt("theme_color", 11);
        boolean is_dark = sharedPreferences.getBoolean("pref_darktheme", false);
        // For each index from 1 to 20 and each mode, this table returns the same id as
        // getAccentColor, with theme_color in place of theme_accent. Only the fallback differs:
        // light_green_600 here against teal_600 there.
        if (is_dark) {
            // Example: theme_color 9 returns teal_600 in both modes. Index 14 returns orange_300
            // with dark mode on and orange_600 with it off.
            if (theme_color == 1) {
                return R.color.red_600;
            } else if (theme_color == 2) {
                return R.color.pink_600;
            } else if (theme_color == 3) {
                return R.color.purple_600;
            } else if (theme_color == 4) {
                return R.color.deep_purple_600;
            } else if (theme_color == 5) {
                return R.color.indigo_600;
            } else if (theme_color == 6) {
                return R.color.blue_600;
            } else if (theme_color == 7) {
                return R.color.light_blue_600;
            } else if (theme_color == 8) {
                return R.color.cyan_600;
            } else if (theme_color == 9) {
                return R.color.teal_600;
            } else if (theme_color == 10) {
                return R.color.green_600;
            } else if (theme_color == 11) {
                // Index 11 is also the default, and the fallback at the end returns the same id. A
                // missing key, a stored 11 and an unmatched index therefore all produce
                // light_green_600.
                return R.color.light_green_600;
            } else if (theme_color == 12) {
                return R.color.lime_600;
            } else if (theme_color == 13) {
                // deep_orange uses the 300 shade in both chains.
                return R.color.deep_orange_300;
            } else if (theme_color == 14) {
                // Dark-mode orange is the 300 shade, where the light chain uses 600.
                return R.color.orange_300;
            } else if (theme_color == 15) {
                return R.color.amber_600;
            } else if (theme_color == 16) {
                return R.color.yellow_600;
            } else if (theme_color == 17) {
                return R.color.brown_300;
            } else if (theme_color == 18) {
                return R.color.grey_300;
            } else if (theme_color == 19) {
                // Dark mode separates 19 (blue_grey_200) from 20 (blue_grey_600). Primary 20 is
                // handled here and in getThemeStyle, but getAccentThemeStyle sends it to its
                // fallback. For that index, the color returned here and the combined style do not
                // come from the same table row.
                return R.color.blue_grey_200;
            } else if (theme_color == 20) {
                return R.color.blue_grey_600;
            }
        } else {
            // In the light chain, every index gives a 600 shade except 13, and indices 19 and 20
            // are merged into one branch.
            if (theme_color == 1) {
                return R.color.red_600;
            } else if (theme_color == 2) {
                return R.color.pink_600;
            } else if (theme_color == 3) {
                return R.color.purple_600;
            } else if (theme_color == 4) {
                return R.color.deep_purple_600;
            } else if (theme_color == 5) {
                return R.color.indigo_600;
            } else if (theme_color == 6) {
                return R.color.blue_600;
            } else if (theme_color == 7) {
                return R.color.light_blue_600;
            } else if (theme_color == 8) {
                return R.color.cyan_600;
            } else if (theme_color == 9) {
                return R.color.teal_600;
            } else if (theme_color == 10) {
                return R.color.green_600;
            } else if (theme_color == 11) {
                return R.color.light_green_600;
            } else if (theme_color == 12) {
                return R.color.lime_600;
            } else if (theme_color == 13) {
                return R.color.deep_orange_300;
            } else if (theme_color == 14) {
                // Light-mode orange is the 600 shade, where the dark chain returns orange_300.
                return R.color.orange_600;
            } else if (theme_color == 15) {
                return R.color.amber_600;
            } else if (theme_color == 16) {
                return R.color.yellow_600;
            } else if (theme_color == 17) {
                return R.color.brown_600;
            } else if (theme_color == 18) {
                return R.color.grey_600;
            } else if (theme_color == 19 || theme_color == 20) {
                // Indices 19 and 20 both give blue_grey_600 in light mode, as in getAccentColor's
                // light chain.
                return R.color.blue_grey_600;
            }
        }
        // Reached for a theme_color outside 1 to 20 in either mode. It equals the id for index 11,
        // the default, so an unmatched index cannot be told apart from a missing key.
        return R.color.light_green_600;
    }

}
