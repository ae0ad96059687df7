/*
 * Forwards to android.util.Log at debug and info level, using the tag "zhwy" when the caller gives
 * none.
 */
package com.obretor.zhwy.util;

import android.util.Log;

/**
 * Log helpers with a default tag.
 */
public class MLogUtils {

    private static final String TAG = "zhwy";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
