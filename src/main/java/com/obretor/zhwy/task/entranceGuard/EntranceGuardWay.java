/*
 * Bridges calls from a JavaScript side to the account, cloud-login and entrance-device HTTP APIs.
 * Each static method parses its params JSON string, starts one asynchronous request, and hands the
 * outcome back through CallbackInterface.callJs under the callback name taken from that same JSON.
 * A response body goes back as Gson JSON text, and a transport failure as the throwable's message.
 * The two login methods also record a successful session in SessionCache, after the JavaScript
 * side has been called. Apart from the shared Gson instance, no state is kept between calls.
 */
package com.obretor.zhwy.task.entranceGuard;

import com.google.gson.Gson;
import com.brirolor.http.Callback;
import com.brirolor.http.RequestCall;
import com.brirolor.http.Response;
import com.brirolor.http.Result;
import com.brirolor.http.ResultList;
import com.brirolor.http.ResultObj;
import com.brirolor.mobileapi.base.PrivateApi;
import com.brirolor.mobileapi.base.PublicApi;
import com.brirolor.mobileapi.pri.HouseAndRoom;
import com.brirolor.mobileapi.pri.UpdateHouse;
import com.brirolor.mobileapi.pub.House;
import com.brirolor.mobileapi.pub.Login;
import com.brirolor.mobileapi.utils.SessionCache;
import com.brirolor.smartentry.api.SmartEntryApi;
import com.brirolor.smartentry.entity.Equipment_Mobile;

import org.json.JSONException;
import org.json.JSONObject;

public class EntranceGuardWay {
    /**
     * One Gson instance serializes every response body sent back to JavaScript and parses the
     * updateHouse objects; a null body is written as the text null.
     */
    private static Gson gs = new Gson();

    /***
     * 获取验证码
     *
     * @param params 参数
     */
    public static void sendMsgCode(String params, final CallbackInterface callbackInterface) {
        // Fields start empty so that, if parsing stops at a missing key or bad JSON, the request
        // still goes out with whatever was read before the error and empty values for the rest, as
        // in the other methods; an empty callback name is then what callJs receives.
        String phone = "";
        String type = "";
        String callback = "";
        int typeNum;
        try {
            JSONObject jsonObject = new JSONObject(params);
            phone = jsonObject.getString("userName");
            type = jsonObject.getString("type");
            callback = jsonObject.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the exact value register selects code type 0; any other value, including the empty
        // string left by a parse failure, selects 1, so type "login" sends 1.
        if ("register".equals(type)) {
            typeNum = 0;
        } else {
            typeNum = 1;
        }
        // Copied into a final local so the anonymous callback can still read it after this method
        // has returned.
        final String finalCallback = callback;
        PublicApi.getVerificationCode(phone, typeNum).enqueue(new Callback<ResultObj<String>>() {
            @Override
            public void onResponse(RequestCall<ResultObj<String>> call, Response<ResultObj<String>> response) {
                ResultObj<String> result = response.body();
                // The whole ResultObj is forwarded, state flag and message included, so the
                // JavaScript side decides for itself whether the request succeeded.
                callbackInterface.callJs(finalCallback, gs.toJson(result));
            }

            @Override
            public void onFailure(RequestCall<ResultObj<String>> call, Throwable t) {
                // Failures reach the same callback name as successes but carry only the
                // throwable's message, which is plain text rather than JSON and may be null.
                callbackInterface.callJs(finalCallback, t.getMessage());
            }
        });
    }

    /***
     * 注册账号
     *
     * @param params 参数
     */
    public static void registerAccount(String params, final CallbackInterface callbackInterface) {
        String userName = "";
        String password = "";
        String code = "";
        String callback = "";
        try {
            JSONObject json = new JSONObject(params);
            userName = json.getString("userName");
            password = json.getString("password");
            code = json.getString("code");
            callback = json.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalCallback = callback;
        // The registration result is typed as ResultObj<House> and is forwarded without any check
        // of its state.
        PublicApi.toRegistry(userName, password, code).enqueue(new Callback<ResultObj<House>>() {
            @Override
            public void onResponse(RequestCall<ResultObj<House>> call, Response<ResultObj<House>> response) {
                ResultObj<House> result = response.body();
                callbackInterface.callJs(finalCallback, gs.toJson(result));
            }

            @Override
            public void onFailure(RequestCall<ResultObj<House>> call, Throwable t) {
                callbackInterface.callJs(finalCallback, t.getMessage());
            }
        });
    }

    /***
     * 更新用户信息
     *
     * @param params 参数
     */
    public static void updateUserInfo(String params, final CallbackInterface callbackInterface) {
        UpdateHouse houseInfo = new UpdateHouse();
        String token = "";
        String callback = "";
        try {
            JSONObject json = new JSONObject(params);
            // The nested updateHouse object is turned back into text and parsed by Gson into
            // UpdateHouse; if that key is missing or not an object, the JSONException leaves the
            // blank UpdateHouse created above, and token and callback stay empty because they are
            // read afterwards.
            houseInfo = gs.fromJson(String.valueOf(json.getJSONObject("updateHouse")), UpdateHouse.class);
            token = json.getString("token");
            callback = json.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalCallback = callback;
        PrivateApi.updateUserInfo(houseInfo, token).enqueue(new Callback<ResultObj<House>>() {
            @Override
            public void onResponse(RequestCall<ResultObj<House>> call, Response<ResultObj<House>> response) {
                ResultObj<House> result = response.body();
                callbackInterface.callJs(finalCallback, gs.toJson(result));
            }

            @Override
            public void onFailure(RequestCall<ResultObj<House>> call, Throwable t) {
                callbackInterface.callJs(finalCallback, t.getMessage());
            }
        });
    }

    /***
     * 公有云登录
     *
     * @param params 参数
     */
    public static void loginPublic(String params, final CallbackInterface callbackInterface) {
        String userName = "";
        String password = "";
        String callback = "";
        try {
            JSONObject json = new JSONObject(params);
            userName = json.getString("userName");
            password = json.getString("password");
            callback = json.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalCallback = callback;
        // Credentials are captured as finals so that the success branch can store them with the
        // login data in SessionCache.
        final String finalUserName = userName;
        final String finalPassword = password;
        // This try catches exceptions thrown while building or enqueuing the request; in that case
        // callJs is never called.
        try {
            PublicApi.toLogin(userName, password).enqueue(new Callback<ResultObj<Login>>() {
                @Override
                public void onResponse(RequestCall<ResultObj<Login>> call, Response<ResultObj<Login>> response) {
                    ResultObj<Login> result = response.body();
                    // callJs runs before the session is stored in SessionCache, and a body with
                    // state false, or a null body, stores nothing.
                    callbackInterface.callJs(finalCallback, gs.toJson(result));
                    if (result != null && result.isState()) {
                        // 登录成功
                        SessionCache.get().loginPubSuccessful(result.getData(), finalUserName, finalPassword);
                    } else if (result != null && !result.isState()) {
                        // 登录失败
                    }
                }

                @Override
                public void onFailure(RequestCall<ResultObj<Login>> call, Throwable t) {
                    callbackInterface.callJs(finalCallback, t.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 私有云登录
     *
     * @param params 参数
     */
    public static void loginPrivate(String params, final CallbackInterface callbackInterface) {
        String userName = "";
        String password = "";
        String priUrl = "";
        String callback = "";
        try {
            JSONObject json = new JSONObject(params);
            userName = json.getString("userName");
            password = json.getString("password");
            priUrl = json.getString("priUrl");
            callback = json.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalCallback = callback;
        // The private-cloud URL is kept so that, on success, SessionCache records which server the
        // session belongs to along with the credentials.
        final String finalPriUrl = priUrl;
        final String finalUserName = userName;
        final String finalPassword = password;
        try {
            // The fixed argument 3 is passed unchanged on every private login, the same value
            // LoginPresenter.loginPri uses.
            PrivateApi.toLogin(userName, password, 3, priUrl).enqueue(new Callback<ResultObj<HouseAndRoom>>() {
                @Override
                public void onResponse(RequestCall<ResultObj<HouseAndRoom>> call, Response<ResultObj<HouseAndRoom>> response) {
                    ResultObj<HouseAndRoom> result = response.body();
                    // As in loginPublic, callJs runs before loginPriSuccessful, and only a body
                    // with state true is cached.
                    callbackInterface.callJs(finalCallback, gs.toJson(result));
                    if (result != null && result.isState()) {
                        //登录成功
                        SessionCache.get().loginPriSuccessful(result.getData(), finalPriUrl, finalUserName, finalPassword);
                    } else if (result != null && !result.isState()) {
                        //登录失败
                    }
                }

                @Override
                public void onFailure(RequestCall<ResultObj<HouseAndRoom>> call, Throwable t) {
                    callbackInterface.callJs(finalCallback, t.getMessage());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 绑定私有云
     *
     * @param params 参数
     */
    public static void bindPrivateYun(String params, final CallbackInterface callbackInterface) {
        UpdateHouse houseInfo = new UpdateHouse();
        String priUrl = "";
        String callback = "";
        try {
            JSONObject json = new JSONObject(params);
            // Parsed the same way as in updateUserInfo, but sent with the priUrl from params
            // instead of a token.
            houseInfo = gs.fromJson(String.valueOf(json.getJSONObject("updateHouse")), UpdateHouse.class);
            priUrl = json.getString("priUrl");
            callback = json.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalCallback = callback;
        PrivateApi.toBindPri(houseInfo, priUrl).enqueue(new Callback<ResultObj<HouseAndRoom>>() {
            @Override
            public void onResponse(RequestCall<ResultObj<HouseAndRoom>> call, Response<ResultObj<HouseAndRoom>> response) {
                ResultObj<HouseAndRoom> result = response.body();
                callbackInterface.callJs(finalCallback, gs.toJson(result));
            }

            @Override
            public void onFailure(RequestCall<ResultObj<HouseAndRoom>> call, Throwable t) {
                callbackInterface.callJs(finalCallback, t.getMessage());
            }
        });
    }

    /***
     * 获取门禁设备列表
     *
     * @param params 参数
     */
    public static void getDoorList(String params, final CallbackInterface callbackInterface) {
        String token = "";
        String callback = "";
        try {
            JSONObject json = new JSONObject(params);
            // Only a token is needed; the equipment list comes back as a ResultList and is
            // serialized whole for JavaScript.
            token = json.getString("token");
            callback = json.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalCallback = callback;
        SmartEntryApi.getEquipmentList(token).enqueue(new Callback<ResultList<Equipment_Mobile>>() {
            @Override
            public void onResponse(RequestCall<ResultList<Equipment_Mobile>> call, Response<ResultList<Equipment_Mobile>> response) {
                ResultList<Equipment_Mobile> result = response.body();
                callbackInterface.callJs(finalCallback, gs.toJson(result));
            }

            @Override
            public void onFailure(RequestCall<ResultList<Equipment_Mobile>> call, Throwable t) {
                callbackInterface.callJs(finalCallback, t.getMessage());
            }
        });
    }

    /***
     * 开门
     *
     * @param params 参数
     */
    public static void openTheDoor(String params, final CallbackInterface callbackInterface) {
        String doorId = "";
        String token = "";
        String uId = "";
        String callback = "";
        try {
            JSONObject json = new JSONObject(params);
            // Keys are read in the order doorId, token, uId, but toUnlock takes doorId, uId,
            // token; a missing uId also leaves the callback name empty because it is read last.
            doorId = json.getString("doorId");
            token = json.getString("token");
            uId = json.getString("uId");
            callback = json.getString("callback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String finalCallback = callback;
        PrivateApi.toUnlock(doorId, uId, token).enqueue(new Callback<Result>() {
            @Override
            public void onResponse(RequestCall<Result> call, Response<Result> response) {
                Result result = response.body();
                callbackInterface.callJs(finalCallback, gs.toJson(result));
            }

            @Override
            public void onFailure(RequestCall<Result> call, Throwable t) {
                callbackInterface.callJs(finalCallback, t.getMessage());
            }
        });
    }
}
