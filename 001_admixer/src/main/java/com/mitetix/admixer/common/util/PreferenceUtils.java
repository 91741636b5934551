package com.mitetix.admixer.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values that the SDK keeps across launches, such as the monitoring settings of the media
 * configuration, in the SDK's own SharedPreferences file.
 */
public abstract class PreferenceUtils {

    private static final String PREFERENCES_NAME = "com.mitetix.admixer";

    private static SharedPreferences getPreferences(Context context) {
        // The application context makes any caller's context reach the same file; MODE_PRIVATE
        // keeps it to this app.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntValue(Context context, String key, int defaultValue) {
        // Reading a key that was stored with another type throws ClassCastException.
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static String getStrValue(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setIntValue(Context context, String key, int value) {
        // apply() returns at once and writes in the background. The value reads back at once in
        // this process but may not yet be on disk.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void setStrValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
