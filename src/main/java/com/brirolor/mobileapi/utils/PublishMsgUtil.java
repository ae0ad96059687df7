package com.brirolor.mobileapi.utils;

import com.google.gson.JsonObject;

/**
 * Texts of the cloud-call messages sent to a door station.
 */
public class PublishMsgUtil {

    /** The unlock message: {"cmd":"unlock","userId":...,"extra":...}. */
    public static String getTranslateMsg(String userId, String extra) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", "unlock");
        json.addProperty("userId", userId);
        json.addProperty("extra", extra);
        return json.toString();
    }
}
