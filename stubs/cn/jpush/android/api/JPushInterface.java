package cn.jpush.android.api;

import android.content.Context;

/**
 * Plain stand-in for the JPush push SDK: there is no push service here; it only keeps the
 * device's alias (the name the server pushes to) in memory.
 */
public class JPushInterface {
    private static String sAlias;

    public static void setAlias(Context context, int sequence, String alias) {
        sAlias = alias;
    }

    public static void deleteAlias(Context context, int sequence) {
        sAlias = null;
    }

    public static String getAlias(Context context) {
        return sAlias;
    }
}
