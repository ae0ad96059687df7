package com.obretor.zhwy.util;

import android.text.TextUtils;

import org.json.JSONObject;

public class StringUtils {

    /**
     * True when any of the keys is missing or empty in json.
     */
    public static boolean isEmptyJSONObjectKey(JSONObject json, String... keys) {
        for (String key : keys) {
            if (TextUtils.isEmpty(json.optString(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any of the values is null or empty.
     */
    public static boolean isEmptyStringArray(String... values) {
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return true;
            }
        }
        return false;
    }
}
