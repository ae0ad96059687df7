/*
 * Builds request calls for the private cloud. Each method only creates a RequestCall, except
 * getSubSystemConfig, which runs its call and waits for the answer. Most addresses come from
 * base(), which reads the current account's private-cloud address from SessionCache on every call
 * and falls back to the address given to initPri. A login that stores a new address therefore
 * redirects later calls without another init. toLogin and toBindPri take their address as a
 * parameter instead, so they can run before any address is stored for the account.
 */
package com.brirolor.mobileapi.base;

import android.text.TextUtils;

import com.brirolor.http.RequestCall;
import com.brirolor.http.Result;
import com.brirolor.http.ResultList;
import com.brirolor.http.ResultObj;
import com.brirolor.mobileapi.pri.HouseAndRoom;
import com.brirolor.mobileapi.pri.MyCommunity;
import com.brirolor.mobileapi.pri.SubSystemModel;
import com.brirolor.mobileapi.pri.UpdateHouse;
import com.brirolor.mobileapi.pub.House;
import com.brirolor.mobileapi.utils.SessionCache;

import java.io.IOException;

/**
 * The private cloud. Calls without an address go to the cached private-cloud address (or the one
 * given to initPri when none is cached).
 */
public class PrivateApi {
    /**
     * Fallback address, used only while SessionCache holds no private-cloud address for the
     * current account.
     */
    private static String priUrl;

    public static void initPri(String url) {
        priUrl = url;
    }

    private static String base() {
        String url = SessionCache.get().getPriUrl();
        // TextUtils.isEmpty treats a missing and an empty stored address alike, so both send the
        // call to priUrl.
        return TextUtils.isEmpty(url) ? priUrl : url;
    }

    public static RequestCall<Result> checkToken(String token) {
        return RequestCall.get(base() + "/checkToken", Result.class, "token", token);
    }

    public static RequestCall<ResultObj<HouseAndRoom>> toLogin(String account, String pwd, int devType, String url) {
        return RequestCall.post(url + "/login", RequestCall.objOf(HouseAndRoom.class),
                "account", account, "pwd", pwd, "devType", String.valueOf(devType));
    }

    public static RequestCall<Result> toUnlock(String eqNum, String userId, String type) {
        return RequestCall.post(base() + "/unlock", Result.class, "eqNum", eqNum, "userId", userId, "type", type);
    }

    public static RequestCall<ResultList<SubSystemModel>> getSubSystemList() {
        return RequestCall.get(base() + "/subsystems", RequestCall.listOf(SubSystemModel.class),
                "token", SessionCache.get().getToken());
    }

    /** Blocking: call it off the main thread. */
    public static boolean getSubSystemConfig(String token, int type) throws IOException {
        // execute() runs the request on the calling thread and waits for it, which is why this
        // method blocks.
        Result result = RequestCall.<Result>get(base() + "/subsystemConfig", Result.class,
                "token", token, "type", String.valueOf(type)).execute().body();
        // A null body counts as false, the same as an answer whose state is false.
        return result != null && result.isState();
    }

    public static RequestCall<ResultList<MyCommunity>> getUserCommunities(String token) {
        return RequestCall.get(base() + "/communities", RequestCall.listOf(MyCommunity.class), "token", token);
    }

    public static RequestCall<ResultObj<House>> updateUserInfo(UpdateHouse house, String token) {
        // The body carries house as JSON, so the token goes into the query string instead.
        return RequestCall.postJson(base() + "/updateUser?" + RequestCall.form("token", token), house,
                RequestCall.objOf(House.class));
    }

    public static RequestCall<ResultObj<HouseAndRoom>> toBindPri(UpdateHouse house, String url) {
        return RequestCall.postJson(url + "/bind", house, RequestCall.objOf(HouseAndRoom.class));
    }
}
