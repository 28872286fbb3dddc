/*
 * Reads and writes booleans and strings in one private SharedPreferences file, opened again on
 * each call through sp. Writes use apply, so later reads see the value at once while the disk
 * write happens in the background.
 */
package com.base.adsdk.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in one SharedPreferences file.
 */
public class SpUtils {
    private static final String NAME = "sp_utils";

    /**
     * The file name is fixed, so every caller shares one file and keys from different features
     * must not clash.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }
}
