/*
 * Logs an account in by first choosing between a private and a public cloud, then reports the
 * outcome through TcInterface. toLogin stores the account, password and listener in instance
 * fields, and getPriUrl, loginPub and loginPri read them later from asynchronous callbacks. A
 * private URL is taken from SessionCache or, when none is cached, requested from the public API; a
 * non-empty URL leads to loginPri, otherwise loginPub runs. A successful login is stored in
 * SessionCache and reported as code 200 with a JSON string holding token and userId, while
 * failures from the server or the transport give code 201.
 */
package com.obretor.zhwy.task.entranceGuard;

import android.text.TextUtils;
import android.util.Log;

import com.brirolor.http.Callback;
import com.brirolor.http.RequestCall;
import com.brirolor.http.Response;
import com.brirolor.http.ResultObj;
import com.brirolor.mobileapi.base.PrivateApi;
import com.brirolor.mobileapi.base.PublicApi;
import com.brirolor.mobileapi.pri.HouseAndRoom;
import com.brirolor.mobileapi.pub.Login;
import com.brirolor.mobileapi.utils.SessionCache;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter {
    private static String TAG = "1526";

    /**
     * Set by toLogin and read by the callbacks when they run, so a second toLogin before earlier
     * requests finish makes those callbacks use the newer values.
     */
    private String mAccount, mPwd, mPriUrl;

    private TcInterface tci;

    public void toLogin(String account, String pwd, TcInterface tcInterface) {
        mAccount = account;
        mPwd = pwd;
        tci = tcInterface;
        getPriUrl();
    }

    /**
     * 获取私有云地址
     */
    private void getPriUrl() {
        // The cache is checked per account first; TextUtils.isEmpty treats null and empty alike
        // and triggers the lookup below, while any other value goes straight to loginPri.
        mPriUrl = SessionCache.get().getPriUrl(mAccount);
        if (TextUtils.isEmpty(mPriUrl)) {
            try {
                PublicApi.getPriUrl(mAccount).enqueue(new Callback<ResultObj<String>>() {
                    @Override
                    public void onResponse(RequestCall<ResultObj<String>> call, Response<ResultObj<String>> response) {
                        ResultObj<String> result = response.body();
                        // State true with an empty URL is treated as no private cloud and falls
                        // back to public login, state false also falls back to public login, and a
                        // null body ends with error 201 without trying either login.
                        if (result != null && result.isState()) {
                            // Stored in mPriUrl, which loginPri then passes to PrivateApi and to
                            // SessionCache.
                            mPriUrl = result.getData();
                            if (TextUtils.isEmpty(mPriUrl)) {
                                // 登录公有云
                                loginPub();
                            } else {
                                // 登录私有云
                                loginPri();
                            }
                        } else if (result != null && !result.isState()) {
                            //获取失败，尝试登录公有云
                            Log.i(TAG, "getPriUrl onResponse: login, result is " + result.getMsg());
                            loginPub();
                        } else {
                            Log.i(TAG, "getPriUrl onResponse: login, result is null");
                            tci.error(201, "登陆信息错误，请重新登录");
                        }
                    }

                    @Override
                    public void onFailure(RequestCall<ResultObj<String>> call, Throwable t) {
                        Log.i(TAG, "getPriUrl onFailure: login, " + t.getMessage());
                        t.printStackTrace();
                        // A transport failure of the lookup stops here with error 201 instead of
                        // falling back to public login.
                        tci.error(201, t.getMessage());
                    }
                });
            } catch (Exception e) {
                // If starting the lookup throws, the exception is only printed and tci receives
                // neither success nor error.
                e.printStackTrace();
            }
        } else {
            // 登录私有云
            loginPri();
        }
    }

    /**
     * 公有云登录
     */
    private void loginPub() {
        try {
            PublicApi.toLogin(mAccount, mPwd).enqueue(new Callback<ResultObj<Login>>() {
                @Override
                public void onResponse(RequestCall<ResultObj<Login>> call, Response<ResultObj<Login>> response) {
                    ResultObj<Login> result = response.body();
                    if (result != null && result.isState()) {
                        // 登录成功
                        Log.i(TAG, "onResponse: loginPub successful");
                        // The Login data is cached with the account and password stored by
                        // toLogin.
                        SessionCache.get().loginPubSuccessful(result.getData(), mAccount, mPwd);
                        Log.i(TAG, result.toString());
                        // Reported as loginPri does, with the public account's ID as userId.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("token", result.getData().getToken());
                            json.put("userId", result.getData().getID());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The success text has the form {"token":...,"userId":...}, the same two
                        // keys loginPri sends.
                        tci.success(200, String.valueOf(json));
                    } else if (result != null && !result.isState()) {
                        // 登录失败
                        Log.i(TAG, "loginPub onResponse: login, result is " + result.getMsg());
                        // 201 marks a failed login, and 200 marks a successful one.
                        tci.error(201, result.getMsg());
                    } else {
                        Log.i(TAG, "loginPub onResponse: login, result is null");
                        tci.error(201, "登陆信息错误，请重新登录");
                    }
                }

                @Override
                public void onFailure(RequestCall<ResultObj<Login>> call, Throwable t) {
                    // 登录请求错误
                    Log.i(TAG, "loginPub onFailure: login, " + t.getMessage());
                    t.printStackTrace();
                    // The throwable's message, which may be null, becomes the error text for code
                    // 201.
                    tci.error(201, t.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 私有云登录
     */
    private void loginPri() {
        try {
            // mPriUrl is either the cached value or the one just fetched; the fixed 3 matches
            // EntranceGuardWay.loginPrivate.
            PrivateApi.toLogin(mAccount, mPwd, 3, mPriUrl).enqueue(new Callback<ResultObj<HouseAndRoom>>() {
                @Override
                public void onResponse(RequestCall<ResultObj<HouseAndRoom>> call, Response<ResultObj<HouseAndRoom>> response) {
                    ResultObj<HouseAndRoom> result = response.body();
                    if (result != null && result.isState()) {
                        //登录成功
                        Log.i(TAG, "PriUrl: " + mPriUrl);
                        Log.i(TAG, "onResponse: loginPri successful");
                        SessionCache.get().loginPriSuccessful(result.getData(), mPriUrl, mAccount, mPwd);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("token", result.getData().getToken());
                            // Here userId comes from the house inside HouseAndRoom rather than
                            // from a top-level ID.
                            json.put("userId", result.getData().getHouse().getID());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        tci.success(200, String.valueOf(json));
                    } else if (result != null && !result.isState()) {
                        //登录失败
                        Log.i(TAG, "loginPri onResponse: login, result is " + result.getMsg());
                        tci.error(201, result.getMsg());
                    } else {
                        Log.i(TAG, "loginPri onResponse: login, result is null");
                        // Every null body gives the same fixed message, so the listener cannot
                        // tell which step produced it.
                        tci.error(201, "登陆信息错误，请重新登录");
                    }
                }

                @Override
                public void onFailure(RequestCall<ResultObj<HouseAndRoom>> call, Throwable t) {
                    // 登录请求错误
                    Log.i(TAG, "loginPri onFailure: login, " + t.getMessage());
                    t.printStackTrace();
                    tci.error(201, t.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
