package com.brirolor.call.log;

import android.util.Log;

/** Stands in for the cloud-call SDK's logger. */
public class CustomLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
