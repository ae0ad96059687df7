/*
 * Each typed getter and setter goes through sp(), which opens the "config" file through UIUtil's
 * stored context, so UIUtil.init must run before any call. Writes use apply, which updates memory
 * at once and saves to disk in the background.
 */
package com.obretor.zhwy.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in the SharedPreferences file "config".
 */
public class SharedPreferencesUtil {

    private static final String FILE_NAME = "config";

    /**
     * Also opens files other than "config"; MODE_PRIVATE keeps the file to this app.
     */
    public static SharedPreferences getSharedPreferences(String name) {
        return UIUtil.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences sp() {
        return getSharedPreferences(FILE_NAME);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static void saveBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void saveInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static void saveString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /**
     * After removal, every getter returns the default it is given for this key.
     */
    public static void removeValue(String key) {
        sp().edit().remove(key).apply();
    }
}
