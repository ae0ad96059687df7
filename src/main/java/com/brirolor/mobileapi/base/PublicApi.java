/*
 * Builds request calls for the public cloud, each against the one base address that App.onCreate
 * passes to init from the pub_url string resource. Only the call objects are created here; running
 * them is up to the caller.
 */
package com.brirolor.mobileapi.base;

import com.brirolor.http.RequestCall;
import com.brirolor.http.ResultObj;
import com.brirolor.mobileapi.pub.House;
import com.brirolor.mobileapi.pub.Login;

/**
 * The public cloud: private-cloud address lookup, login, verification code and registration.
 */
public class PublicApi {
    /**
     * Set by init; every method joins it with its own path, so init must run before any of them.
     */
    private static String baseUrl;

    public static void init(String url) {
        baseUrl = url;
    }

    public static RequestCall<ResultObj<String>> getPriUrl(String account) {
        return RequestCall.get(baseUrl + "/priUrl", RequestCall.objOf(String.class), "account", account);
    }

    public static RequestCall<ResultObj<Login>> toLogin(String account, String pwd) {
        return RequestCall.post(baseUrl + "/login", RequestCall.objOf(Login.class), "account", account, "pwd", pwd);
    }

    /** type 0 registration, 1 other. */
    public static RequestCall<ResultObj<String>> getVerificationCode(String phone, int type) {
        // The int type is sent as its decimal text, like every other form value here.
        return RequestCall.post(baseUrl + "/code", RequestCall.objOf(String.class), "phone", phone, "type", String.valueOf(type));
    }

    public static RequestCall<ResultObj<House>> toRegistry(String userName, String password, String code) {
        return RequestCall.post(baseUrl + "/register", RequestCall.objOf(House.class),
                "userName", userName, "password", password, "code", code);
    }
}
