/*
 * A bridge object the page calls as xview. Each annotated method parses the page's JSON argument
 * and records its "callback" name in a static map under a fixed key for that method. It then
 * checks the required keys, does the work through TaskHelper, the permission helpers, presenters
 * or SDKs, and answers by calling the named page function with a JSON string of code, data and
 * message. Asynchronous answers, such as location broadcasts, TrackService messages through
 * handlerHolder, door-login callbacks and third-party login, look up the callback later. A newer
 * call to the same method therefore replaces the name that an older call would be answered on.
 * Work that needs a permission runs only after MPermissionUtils reports a grant.
 */
package com.obretor.zhwy.task.x5webview;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.just.agentwebX5.AgentWeb;
import com.obretor.zhwy.common.AppConfig;
import com.obretor.zhwy.http.model.ContactPerson;
import com.obretor.zhwy.task.TaskHelper;
import com.obretor.zhwy.task.bmap.TrackService;
import com.obretor.zhwy.task.entranceGuard.CallVideoActivity;
import com.obretor.zhwy.task.entranceGuard.CallbackInterface;
import com.obretor.zhwy.task.entranceGuard.EntranceGuardWay;
import com.obretor.zhwy.task.entranceGuard.LoginPresenter;
import com.obretor.zhwy.task.entranceGuard.MainPresenter;
import com.obretor.zhwy.task.entranceGuard.TcInterface;
import com.obretor.zhwy.task.entranceGuard.TcService;
import com.obretor.zhwy.task.permission.MPermissionUtils;
import com.obretor.zhwy.util.FileUtils;
import com.obretor.zhwy.util.HandlerUtils;
import com.obretor.zhwy.util.StringUtils;
import com.xiaheng.sdk.api.ThirdLoginApi;
import com.xiaheng.sdk.api.XviewCallBackApi;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's "xview" object. Each call takes one JSON string whose "callback" names the page's
 * function for the answer {"code", "data", "message"} (code "0" done, "-1" failed).
 */
public class WebViewJavaScriptFunction implements CallbackInterface, TcInterface {

    /**
     * These are keys into sMapJsName, and each value equals the name of its bridge method.
     */
    public static final String XVIEW_EXIT_APP = "xviewExitApp";
    public static final String XVIEW_COPY_TEXT = "xviewCopyTextToClipboard";
    public static final String XVIEW_JUMP_TO_BROWSER = "xviewJumpToBrowser";
    public static final String XVIEW_GET_LOCATION = "xviewGetLocation";
    public static final String XVIEW_KEEP_LOCATION = "xviewKeepLocation";
    public static final String XVIEW_SAVE_IMAGE = "xviewSaveImageToGallery";
    public static final String XVIEW_GET_ADDRESS_BOOK = "xviewGetAddressBook";
    public static final String XVIEW_THIRD_LOGIN = "xviewThirdLogin";
    public static final String XVIEW_ENTRANCE_GUARD_LOGIN = "xviewEntranceGuardLogin";
    public static final String XVIEW_MONITOR_DOOR = "xviewMonitorDoor";

    /**
     * The page's callback names, by bridge method.
     */
    protected static Map<String, String> sMapJsName = new HashMap<>();

    protected AgentWeb agent;
    protected Context context;
    protected AndroidInterface androidInterface;
    protected XviewCallBackApi.CallBackJSData callBackJSData;
    /**
     * Built with this object; messages posted to it come back through handlerMessage.
     */
    protected HandlerUtils.HandlerHolder handlerHolder;
    private final LoginPresenter mLoginPresenter = new LoginPresenter();
    private final MainPresenter mMainPresenter = new MainPresenter();

    public WebViewJavaScriptFunction(AgentWeb agent, Context context, AndroidInterface androidInterface,
                                     XviewCallBackApi.CallBackJSData callBackJSData) {
        this.agent = agent;
        this.context = context;
        this.androidInterface = androidInterface;
        this.callBackJSData = callBackJSData;
        handlerHolder = new HandlerUtils.HandlerHolder(this);
    }

    /**
     * Messages sent to handlerHolder: here the answers of TrackService.
     */
    public void handlerMessage(Message msg) {
        // An arg1 of 0 means success, and any other value answers "-1" with "fail"; msg.obj
        // becomes the data either way.
        if (msg.what == TrackService.MSG_UPLOAD) {
            callBackJsByAndroid(sMapJsName.get(XVIEW_KEEP_LOCATION),
                    putReturnJsData(msg.arg1 == 0 ? "0" : "-1", msg.obj, msg.arg1 == 0 ? "success" : "fail"));
        }
    }

    /**
     * The page's JSON, keeping its "callback" under name; bad JSON gives an empty object and no callback.
     */
    public JSONObject parseJsData(String jsData, String name) {
        try {
            JSONObject json = new JSONObject(jsData);
            // optString gives an empty string when "callback" is absent, so the stored name is
            // empty.
            sMapJsName.put(name, json.optString("callback"));
            return json;
        } catch (JSONException e) {
            // Removing the old name makes a later answer for this method find null instead of a
            // stale callback.
            sMapJsName.remove(name);
            return new JSONObject();
        }
    }

    /**
     * Answers the page that its data for name was wrong.
     */
    public void jsDataException(String jsData, String name) {
        // The raw jsData is echoed back as data so the page can see what was rejected; the message
        // 参数错误 means the parameters were wrong.
        callBackJsByAndroid(sMapJsName.get(name), putReturnJsData("-1", jsData, "参数错误"));
    }

    public static String putReturnJsData(String code, Object data, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // JSONObject.wrap turns maps, collections and arrays into JSON values and returns null
            // for objects it cannot wrap. Putting null removes the key, so "data" can be missing.
            json.put("data", JSONObject.wrap(data));
            json.put("message", message);
        } catch (JSONException e) {
            // A JSONException is only printed, and whatever was already put is still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    public void callBackJsByAndroid(String name, String result) {
        androidInterface.callBackJsByAndroid(name, result);
    }

    private void answer(String name, Object data) {
        // A success answer goes to the callback last recorded for name.
        callBackJsByAndroid(sMapJsName.get(name), putReturnJsData("0", data, "success"));
    }

    @Override
    public void callJs(String function, String jsonObject) {
        // Callers through this interface pass the function name themselves, which bypasses
        // sMapJsName.
        callBackJsByAndroid(function, jsonObject);
    }

    @Override
    public void success(int code, String msg) {
        // On door-login success, TcService starts first, then the page is answered, then the
        // binding status is checked with this object as the callback.
        context.startService(new Intent(context, TcService.class));
        answer(XVIEW_ENTRANCE_GUARD_LOGIN, msg);
        mMainPresenter.checkBindPriStatus(context, this);
    }

    @Override
    public void error(int errCode, String msg) {
        // On failure, the error code is sent as the data.
        callBackJsByAndroid(sMapJsName.get(XVIEW_ENTRANCE_GUARD_LOGIN), putReturnJsData("-1", errCode, msg));
    }

    /**
     * exitType "finish" closes the app, anything else moves it to the back.
     */
    @JavascriptInterface
    public void xviewExitApp(String jsData) {
        JSONObject json = parseJsData(jsData, XVIEW_EXIT_APP);
        // The answer is sent before the exit call. Bad JSON still leads to an exit with an empty
        // exitType, which moves the app to the back.
        answer(XVIEW_EXIT_APP, "");
        TaskHelper.xViewExitApp(context, json.optString("exitType"));
    }

    @JavascriptInterface
    public void xviewCopyTextToClipboard(String jsData) {
        // A missing "content" copies an empty string.
        TaskHelper.xViewCopyTextToClipboard(context, parseJsData(jsData, XVIEW_COPY_TEXT).optString("content"));
        answer(XVIEW_COPY_TEXT, "");
    }

    @JavascriptInterface
    public void xviewJumpToBrowser(String jsData) {
        JSONObject json = parseJsData(jsData, XVIEW_JUMP_TO_BROWSER);
        if (StringUtils.isEmptyJSONObjectKey(json, "url")) {
            jsDataException(jsData, XVIEW_JUMP_TO_BROWSER);
            return;
        }
        // The cast requires the context to be an Activity, and withPermission needs the same.
        TaskHelper.xViewJumpToBrowser((Activity) context, json.optString("url"));
        answer(XVIEW_JUMP_TO_BROWSER, "");
    }

    /**
     * Runs job once permission is granted; denied, shows the tips dialog.
     */
    private void withPermission(int requestCode, String permission, final Runnable job) {
        // The request code is shared per kind of permission, so of two pending requests of one
        // kind, only the later listener is kept.
        MPermissionUtils.requestPermissionsResult((Activity) context, requestCode,
                new String[]{permission}, new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        job.run();
                    }

                    @Override
                    public void onPermissionDenied() {
                        // After a denial the page gets no answer at all, only the dialog.
                        MPermissionUtils.showTipsDialog(context);
                    }
                });
    }

    /**
     * After the location permission, answers {latitude, longitude} once LocationService broadcasts the position.
     */
    @JavascriptInterface
    public void xviewGetLocation(String jsData) {
        // No keys are required here; only the callback name is recorded.
        parseJsData(jsData, XVIEW_GET_LOCATION);
        withPermission(AppConfig.PERMISSION_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable() {
            @Override
            public void run() {
                TaskHelper.xViewGetLocation(context, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // The receiver unregisters on the first broadcast, so each call is
                        // answered once.
                        context.unregisterReceiver(this);
                        // A broadcast without a latitude counts as failure; 定位失败 means positioning
                        // failed.
                        if (!intent.hasExtra("latitude")) {
                            callBackJsByAndroid(sMapJsName.get(XVIEW_GET_LOCATION), putReturnJsData("-1", "", "定位失败"));
                            return;
                        }
                        Map<String, Double> position = new HashMap<>();
                        position.put("latitude", intent.getDoubleExtra("latitude", 0));
                        position.put("longitude", intent.getDoubleExtra("longitude", 0));
                        answer(XVIEW_GET_LOCATION, position);
                    }
                });
            }
        });
    }

    /**
     * After the location permission, uploads the position every interval ms; each server answer
     * reaches the page through handlerMessage.
     */
    @JavascriptInterface
    public void xviewKeepLocation(String jsData) {
        // Declared final so the runnable can read it after the permission answer.
        final JSONObject json = parseJsData(jsData, XVIEW_KEEP_LOCATION);
        if (StringUtils.isEmptyJSONObjectKey(json, "interval", "url", "userToken")) {
            jsDataException(jsData, XVIEW_KEEP_LOCATION);
            return;
        }
        withPermission(AppConfig.PERMISSION_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable() {
            @Override
            public void run() {
                TaskHelper.xViewKeepLocation(context, json.optLong("interval"), json.optString("url"),
                        json.optString("userToken"), handlerHolder);
            }
        });
    }

    @JavascriptInterface
    public void xviewSaveImageToGallery(String jsData) {
        JSONObject json = parseJsData(jsData, XVIEW_SAVE_IMAGE);
        String path = json.optString("path");
        if (!FileUtils.isFile(path)) {
            jsDataException(jsData, XVIEW_SAVE_IMAGE);
            return;
        }
        TaskHelper.xViewSaveImageToGallery(context, json.optString("content"), path);
        // The data of the answer is the path itself.
        answer(XVIEW_SAVE_IMAGE, path);
    }

    /**
     * Answers [{name, phone}] after the READ_CONTACTS permission; denied, shows the tips dialog.
     */
    @JavascriptInterface
    public void xviewGetAddressBook(String jsData) {
        parseJsData(jsData, XVIEW_GET_ADDRESS_BOOK);
        withPermission(AppConfig.PERMISSION_RECORD_READ_CONTACTS, Manifest.permission.READ_CONTACTS, new Runnable() {
            @Override
            public void run() {
                JSONArray contacts = new JSONArray();
                // Each contact becomes one object, for example {"name":"Ann","phone":"123"}.
                for (ContactPerson person : TaskHelper.xViewGetAddressBook(context)) {
                    Map<String, String> item = new HashMap<>();
                    item.put("name", person.getUserName());
                    item.put("phone", person.getPhoneNumber());
                    contacts.put(new JSONObject(item));
                }
                answer(XVIEW_GET_ADDRESS_BOOK, contacts);
            }
        });
    }

    /**
     * type: weixinLogin, qqLogin or weiboLogin. The sign-in SDK answers through callBackJSData.
     */
    @JavascriptInterface
    public void xviewThirdLogin(String jsData) {
        JSONObject json = parseJsData(jsData, XVIEW_THIRD_LOGIN);
        if (StringUtils.isEmptyJSONObjectKey(json, "type")) {
            jsDataException(jsData, XVIEW_THIRD_LOGIN);
            return;
        }
        // The callback name is passed along so the SDK's answer, through callbackThirdLogin,
        // reaches the page function that asked.
        ThirdLoginApi.login(json.optString("type"), sMapJsName.get(XVIEW_THIRD_LOGIN), callBackJSData);
    }

    /**
     * The end of a third-party login (BaseWebActivity.callBackJSData): data is the user info, null on error.
     */
    public void callbackThirdLogin(JSONObject data, String type, Map<String, String> tokenMap, String jsName, String msg) {
        // Null data means the login failed, and the type is sent back as the data.
        if (data == null) {
            callBackJsByAndroid(jsName, putReturnJsData("-1", type, msg));
            return;
        }
        try {
            // The result of unifiedThirdLogin is parsed into a JSONObject; if that throws a
            // JSONException, the answer is "-1" with the exception's message.
            callBackJsByAndroid(jsName, putReturnJsData("0", new JSONObject(TaskHelper.unifiedThirdLogin(type, tokenMap, data)), msg));
        } catch (JSONException e) {
            callBackJsByAndroid(jsName, putReturnJsData("-1", type, e.getMessage()));
        }
    }

    /**
     * Logs in to the door-access cloud; then starts TcService and sets up the intercom.
     */
    @JavascriptInterface
    public void xviewEntranceGuardLogin(String jsData) {
        JSONObject json = parseJsData(jsData, XVIEW_ENTRANCE_GUARD_LOGIN);
        if (StringUtils.isEmptyJSONObjectKey(json, "account", "password")) {
            jsDataException(jsData, XVIEW_ENTRANCE_GUARD_LOGIN);
            return;
        }
        // The presenter answers through the success or error method of this object.
        mLoginPresenter.toLogin(json.optString("account"), json.optString("password"), this);
    }

    /**
     * Opens the video of door station client (a call out).
     */
    @JavascriptInterface
    public void xviewMonitorDoor(String jsData) {
        JSONObject json = parseJsData(jsData, XVIEW_MONITOR_DOOR);
        if (StringUtils.isEmptyJSONObjectKey(json, "client")) {
            jsDataException(jsData, XVIEW_MONITOR_DOOR);
            return;
        }
        // KEY_IS_CALL_OUT set to true marks an outgoing call to the given client.
        context.startActivity(new Intent(context, CallVideoActivity.class)
                .putExtra(TcService.KEY_IS_CALL_OUT, true)
                .putExtra(TcService.KEY_CALL_CLIENT, json.optString("client")));
        answer(XVIEW_MONITOR_DOOR, "");
    }

    @JavascriptInterface
    public void xviewCancelJPushAlias() {
        // This method takes no callback, so nothing is sent back to the page.
        JPushInterface.deleteAlias(context, 0);
    }

    @JavascriptInterface
    public void sendMsgCode(String jsData) {
        // This method and the seven below hand the raw JSON and this object to EntranceGuardWay;
        // no callback name is recorded in sMapJsName for them.
        EntranceGuardWay.sendMsgCode(jsData, this);
    }

    @JavascriptInterface
    public void registerAccount(String jsData) {
        EntranceGuardWay.registerAccount(jsData, this);
    }

    @JavascriptInterface
    public void updateUserInfo(String jsData) {
        EntranceGuardWay.updateUserInfo(jsData, this);
    }

    @JavascriptInterface
    public void loginPublic(String jsData) {
        EntranceGuardWay.loginPublic(jsData, this);
    }

    @JavascriptInterface
    public void loginPrivate(String jsData) {
        EntranceGuardWay.loginPrivate(jsData, this);
    }

    @JavascriptInterface
    public void bindPrivateYun(String jsData) {
        EntranceGuardWay.bindPrivateYun(jsData, this);
    }

    @JavascriptInterface
    public void getDoorList(String jsData) {
        EntranceGuardWay.getDoorList(jsData, this);
    }

    @JavascriptInterface
    public void openTheDoor(String jsData) {
        EntranceGuardWay.openTheDoor(jsData, this);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        // Drops pending TrackService messages, so handlerMessage no longer answers after the host
        // is destroyed.
        handlerHolder.removeCallbacksAndMessages(null);
    }
}
