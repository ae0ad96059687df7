package com.obretor.zhwy.util;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {

    /**
     * A map as a JSON object text; nested maps and lists become JSON objects and arrays.
     */
    public static String parseMap2Json(Map map) {
        return new JSONObject(map).toString();
    }
}
