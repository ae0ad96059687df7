package com.xiaheng.sdk.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the third-party sign-in SDK (WeChat, QQ, Weibo). No platform is reachable
 * here: login answers "not signed in" unless a caller (a test, playing the platform's side) has
 * signed an account in with signIn. Answers come on the main thread, as the SDK's do.
 */
public class ThirdLoginApi {
    private static final Map<String, Map<String, String>> sTokens = new HashMap<>();
    static final Map<String, JSONObject> sUserInfo = new HashMap<>();

    /**
     * The platform's side: type ("weixinLogin", "qqLogin" or "weiboLogin") is signed in with a
     * token map (openid, access_token, ...) whose user info UserInfoApi answers.
     */
    public static void signIn(String type, Map<String, String> tokenMap, JSONObject userInfo) {
        sTokens.put(type, tokenMap);
        sUserInfo.put(tokenMap.get("access_token") + "/" + tokenMap.get("openid"), userInfo);
    }

    public static void signOut() {
        sTokens.clear();
        sUserInfo.clear();
    }

    /**
     * Signs in on platform type and answers callback with jsName (the page's callback).
     */
    public static void login(String type, String jsName, final XviewCallBackApi.CallBackJSData callback) {
        final Map<String, String> name = new HashMap<>();
        name.put("js_name", jsName);
        name.put("js_name_type", type);
        final Map<String, Object> data = new HashMap<>();
        Map<String, String> token = sTokens.get(type);
        if (token == null) {
            data.put("code", "-1");
            data.put("message", "未登录");
        } else {
            data.put("code", "0");
            data.put("message", "success");
            data.put("data", new HashMap<>(token));
        }
        post(() -> callback.callBackJSData(name, data));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
