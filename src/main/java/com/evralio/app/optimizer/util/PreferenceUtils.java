/*
 * Every getter and setter goes through getSharePreference, so all values share the default
 * preferences file. Each setter opens its own editor and commits a single key. The two conversion
 * helpers turn dp or sp values into whole pixels using the display metrics.
 */
package com.evralio.app.optimizer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preference and size helper. Every value lives in the default SharedPreferences, the
 * same file the preference screens write, and each setter commits at once.
 */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    public static SharedPreferences getSharePreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getSharePreference(context).edit();
    }

    public static void setPreference(Context context, String key, String value) {
        // commit writes to disk on the calling thread before returning.
        getEditor(context).putString(key, value).commit();
    }

    public static void setPreference(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }

    public static void setPreference(Context context, String key, int value) {
        getEditor(context).putInt(key, value).commit();
    }

    public static String getPreferenceString(Context context, String key, String defValue) {
        // SharedPreferences throws ClassCastException if the key holds a value of another type.
        return getSharePreference(context).getString(key, defValue);
    }

    public static int getPreferenceInt(Context context, String key, int defValue) {
        return getSharePreference(context).getInt(key, defValue);
    }

    public static boolean getPreferenceBoolean(Context context, String key, boolean defValue) {
        return getSharePreference(context).getBoolean(key, defValue);
    }

    public static int dip2px(Context context, float dp) {
        // Rounds to the nearest pixel. For example, 10dp at density 1.5 gives 15.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int sp2px(Context context, float sp) {
        // scaledDensity includes the user's font scale, so the same sp value can give more pixels
        // when larger text is chosen.
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }
}
