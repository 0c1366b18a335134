/*
 * Reads one string from the app's default SharedPreferences, returning defaultValue when the key
 * is absent.
 */
package com.myapp.downloader.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesUtils {

    /**
     * Reads a string from the default SharedPreferences.
     */
    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
