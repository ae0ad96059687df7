package com.xiaheng.sdk.api;

import org.json.JSONObject;

/**
 * Plain stand-in for the sign-in SDK's user-info calls: answers the user info of an account that
 * ThirdLoginApi.signIn signed in with this openid and token, else an error.
 */
public class UserInfoApi {

    public interface Callback {
        void onComplete(JSONObject data);

        void onError(String msg);
    }

    public static void getWXUserInfo(String openid, String token, Callback callback) {
        answer(openid, token, callback);
    }

    public static void getQQUserInfo(String appid, String openid, String token, Callback callback) {
        answer(openid, token, callback);
    }

    public static void getWBUserInfo(String openid, String token, Callback callback) {
        answer(openid, token, callback);
    }

    private static void answer(String openid, String token, final Callback callback) {
        final JSONObject info = ThirdLoginApi.sUserInfo.get(token + "/" + openid);
        ThirdLoginApi.post(() -> {
            if (info != null) {
                callback.onComplete(info);
            } else {
                callback.onError("access_token无效");
            }
        });
    }
}
