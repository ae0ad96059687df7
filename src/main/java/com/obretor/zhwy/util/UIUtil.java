/*
 * Static holder of the application context; init must run once before the getters, and until then
 * getString and getColor throw NullPointerException.
 */
package com.obretor.zhwy.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Holds the application context for resource look-ups.
 */
public class UIUtil {

    private static Context sContext;

    public static void init(Context app) {
        // Keeping the application context rather than the argument avoids holding an activity for
        // the life of the process.
        sContext = app.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getString(int resId) {
        return sContext.getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(sContext, resId);
    }
}
