package com.zty.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Stands in for the zty time helper. */
public class TimeUtil {
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
