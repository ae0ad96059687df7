package com.xiaheng.sdk.api;

import java.util.Map;

/**
 * Stands in for the third-party sign-in SDK's callback type: how a sign-in result reaches the
 * host (BaseWebActivity). JsName holds "js_name" (the page's callback) and "js_name_type" (the
 * platform); JsData holds "code", "message" and, once signed in, "data" (the token map).
 */
public interface XviewCallBackApi {

    interface CallBackJSData {
        void callBackJSData(Map<String, String> JsName, Map<String, Object> JsData);
    }
}
