/*
 * Bridges a WebView page to the RongCloud instant-messaging SDK: the page calls the
 * @JavascriptInterface methods with JSON text, and each method validates the fields and then
 * drives RongIM to log in, log out, open, list or delete conversations. SDK results arrive in
 * asynchronous callbacks, which build a JSON reply of code, message and data and post it as a
 * Message to handlerHolder. handlerMessage then picks the JavaScript callback from msg.what and
 * passes the reply to callBackJsByAndroid. A successful login stores the user in the "UserInfo"
 * preferences and registers receive and send listeners, and from then on every sent or received
 * message pushes a fresh conversation list to the page.
 */
package com.obretor.zhwy.task.rongcloud;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.just.agentwebX5.AgentWeb;
import com.obretor.zhwy.task.event.Event;
import com.obretor.zhwy.task.event.EventBusUtil;
import com.obretor.zhwy.task.event.RongCloudPathEvent;
import com.obretor.zhwy.task.permission.MPermissionUtils;
import com.obretor.zhwy.task.x5webview.AndroidInterface;
import com.obretor.zhwy.task.x5webview.WebViewJavaScriptFunction;
import com.obretor.zhwy.util.AppManager;
import com.obretor.zhwy.util.SharedPreferencesUtil;
import com.obretor.zhwy.util.StringUtils;
import com.xiaheng.sdk.api.XviewCallBackApi;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.CSCustomServiceInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the RongCloud commands to the base JavaScript bridge; the page gets results through later
 * callbacks rather than through return values.
 */
public class RongCloudWebViewJavaScriptFunction extends WebViewJavaScriptFunction {

    /**
     * Names of the page-facing calls; the login and current-list names are also keys into
     * sMapJsName when replying, while the refresh and kicked names are passed straight to
     * callBackJsByAndroid.
     */
    public static final String XVIEW_RONG_CLOUD_LOGIN = "xviewRongCloudLogin";

    public static final String XVIEW_POP = "xviewPop";

    public static final String XVIEW_PUSH_SESSION_VIEW = "xviewPushSessionView";
    public static final String XVIEW_DELETE_SESSION = "xviewDeleteSession";

    public static final String XVIEW_REFRESH_SESSION_LIST = "xviewRefreshSessionList";

    public static final String XVIEW_CURRENT_SESSION_LIST = "xviewCurrentSessionList";

    public static final String XVIEW_LOGIN_KICKED = "xviewLoginKicked";

    public static final String XVIEW_RONG_CLOUD_LOGOUT = "xviewRongCloudLogout";

    /**
     * Message what codes set by the SDK callbacks; each code selects which JavaScript callback
     * receives the JSON in obj.
     */
    public static final int MSG_LOGIN = 11;

    public static final int MSG_RECENT = 22;

    public static final int MSG_REFRESH_RECENT = 44;

    /**
     * A delete result is never forwarded as is; handlerMessage turns it into a list reload that
     * answers as MSG_REFRESH_RECENT.
     */
    public static final int MSG_DELETE_RECENT = 33;

    /**
     * Tag on the event carrying a page path, posted just before a chat screen opens.
     */
    public static final int RONG_URL_PATH = 1;


    @Override
    public void handlerMessage(Message msg) {
        // msg.obj is the JSONObject built in a callback, and String.valueOf turns it into JSON
        // text; if obj was never set the page receives the text null.
        switch (msg.what) {
            case MSG_LOGIN:
                callBackJsByAndroid(sMapJsName.get(XVIEW_RONG_CLOUD_LOGIN),String.valueOf(msg.obj));
                break;
            case MSG_RECENT:
                callBackJsByAndroid(sMapJsName.get(XVIEW_CURRENT_SESSION_LIST),String.valueOf(msg.obj));
                break;
            case MSG_REFRESH_RECENT:
                callBackJsByAndroid(XVIEW_REFRESH_SESSION_LIST,String.valueOf(msg.obj));
                break;
            case MSG_DELETE_RECENT:
                // After a delete, the page is sent the whole updated list under the refresh
                // callback instead of the delete outcome; the case then falls into default, which
                // only breaks.
                chatCacheData(MSG_REFRESH_RECENT);
            default:
                break;
        }
        // Runs after the switch, so the base class also sees every message, including these codes.
        super.handlerMessage(msg);
    }

    public RongCloudWebViewJavaScriptFunction(AgentWeb agent, Context context, AndroidInterface androidInterface, XviewCallBackApi.CallBackJSData callBackJSData) {
        super(agent, context, androidInterface, callBackJSData);
    }

    /**
     * 融云登录
     */
    @JavascriptInterface
    public void xviewRongCloudLogin(String jsData) {
        JSONObject mJSONObjectData = parseJsData(jsData, XVIEW_RONG_CLOUD_LOGIN);
        // All four keys must be present, but userId is only checked here; the id that gets stored
        // later is the one the SDK passes to onSuccess.
        if (StringUtils.isEmptyJSONObjectKey(mJSONObjectData, "userId", "username", "portrait", "token")) {
            jsDataException(jsData, XVIEW_RONG_CLOUD_LOGIN);
            return;
        }
        String token = mJSONObjectData.optString("token");
        String portrait = mJSONObjectData.optString("portrait");
        String username = mJSONObjectData.optString("username");
        // connect returns at once, and its outcome reaches the page later as a MSG_LOGIN message.
        connectRongYun(token, portrait, username);
        // Connection changes, including being kicked by another client, are handled from here on
        // by MyConnectionStatusListener.
        RongIM.setConnectionStatusListener(new MyConnectionStatusListener());
    }


    /**
     * 进入会话聊天界面
     *
     * @param jsData
     */
    @JavascriptInterface
    public void xviewPushSessionView(String jsData) {
        JSONObject mJSONObjectData = parseJsData(jsData, XVIEW_PUSH_SESSION_VIEW);
        String type = mJSONObjectData.optString("sessionType");
        String rongId = mJSONObjectData.optString("sessionId");
        String title = mJSONObjectData.optString("title");
        // path is optional and not validated; it is only forwarded when non-empty.
        String path = mJSONObjectData.optString("path");
        // sessionType is only checked for emptiness; values other than P2P or Team pass this check
        // but open no chat in startUseChat.
        if (StringUtils.isEmptyStringArray(title, rongId, type)) {
            jsDataException(jsData, XVIEW_PUSH_SESSION_VIEW);
            return;
        }
        startUseChat(title, rongId, type, path);

    }


    /**
     * 注销融云
     *
     * @param jsData
     */
    @JavascriptInterface
    public void xviewRongCloudLogout(String jsData) {
        parseJsData(jsData, XVIEW_RONG_CLOUD_LOGOUT);
        rongCloudLogout();
    }


    /**
     * 返回：number 为 1 时关闭当前页面，否则关闭会话页面
     *
     * @param jsData
     */
    @JavascriptInterface
    public void xviewPop(String jsData) {
        // optInt gives 0 when number is missing or not numeric, so such calls take the else branch
        // and close both conversation screens.
        if (parseJsData(jsData, XVIEW_POP).optInt("number") == 1) {
            // When context is not an Activity, number 1 does nothing.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        } else {
            AppManager.getAppManager().finishActivity(ConversationActivity.class);
            AppManager.getAppManager().finishActivity(ConversationNextActivity.class);
        }
    }


    /**
     * 会话列表删除某一会话
     *
     * @param jsData
     */
    @JavascriptInterface
    public void xviewDeleteSession(String jsData) {
        JSONObject mJSONObjectData = parseJsData(jsData, XVIEW_DELETE_SESSION);
        String sessionType = mJSONObjectData.optString("sessionType");
        String sessionId = mJSONObjectData.optString("sessionId");
        if (StringUtils.isEmptyStringArray(sessionType, sessionId)) {
            jsDataException(jsData, XVIEW_DELETE_SESSION);
            return;
        }
        // The page hears the outcome only indirectly, as a refreshed list under the refresh
        // callback.
        deleteSomeChat(sessionType, sessionId);

    }


    /**
     * 获取当前会话列表
     *
     * @param jsData
     */
    @JavascriptInterface
    public void xviewCurrentSessionList(String jsData) {
        parseJsData(jsData, XVIEW_CURRENT_SESSION_LIST);
        // The list arrives later through MSG_RECENT, which handlerMessage sends to the callback
        // registered for this call.
        chatCacheData(MSG_RECENT);

    }


    @JavascriptInterface
    public void tuneUpCustomerService(String kfId, String nickName) {
        CSCustomServiceInfo.Builder csBuilder = new CSCustomServiceInfo.Builder();
        CSCustomServiceInfo csInfo = csBuilder.nickName(nickName).build();
        /**
         * 启动客户服务聊天界面。
         */
        RongIM.getInstance().startCustomerServiceChat(context, kfId, nickName, csInfo);
    }


    private void connectRongYun(String token, final String headImg, final String nickname) {
        // One JSONObject and one Message are shared by the three callbacks; every outcome posts
        // msg with what MSG_LOGIN, using code "0" for success and "-1" for failure.
        final JSONObject resultJson = new JSONObject();
        final Message msg = new Message();
        msg.what = MSG_LOGIN;
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                try {
                    resultJson.put("code", "-1");
                    resultJson.put("message", "token错误，1.  Token 是否过期，如果过期您需要向 App Server 重新请求一个新的 Token。" +
                            "2.  token 对应的 appKey 和工程里设置的 appKey 是否一致");
                    resultJson.put("data", "登录失败");
                    msg.obj = resultJson;
                    handlerHolder.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onSuccess(String userid) {
                try {
                    resultJson.put("code", "0");
                    resultJson.put("data", "登录成功");
                    resultJson.put("message", "login_success");
                    msg.obj = resultJson;
                    handlerHolder.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    saveRyUserInfo(userid, token, nickname, headImg);
                    // Uri.parse is given the portrait value that login required to be non-empty.
                    UserInfo userInfo = new UserInfo(userid, nickname, Uri.parse(headImg));
                    RongIM.getInstance().setCurrentUserInfo(userInfo);
                    RongIM.getInstance().setMessageAttachedUserInfo(true);
                    /**
                     * 设置接收消息的监听器。
                     */
                    RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());

                    /**
                     * 设置发送消息的监听。
                     */
                    RongIM.getInstance().setSendMessageListener(new MySendMessageListener());

                }

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                try {
                    resultJson.put("code", "-1");
                    resultJson.put("message", "错误码：" + errorCode + ", 可到官网 查看错误码对应的注释");
                    resultJson.put("data", "");
                    msg.obj = resultJson;
                    handlerHolder.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 注销融云账户
     */
    private void rongCloudLogout() {
        // The push alias is cancelled and the stored user cleared before the SDK logout; no reply
        // is sent to the page.
        xviewCancelJPushAlias();
        deleteRyUserInfo();
        RongIMClient.getInstance().logout();
    }

    /**
     * 账号在其他设备登录，通知页面被踢下线。
     */
    private void kickOut() {
        xviewCancelJPushAlias();
        // Being kicked is reported with code "0", so the page must tell it apart by the callback
        // name, not by the code.
        callBackJsByAndroid(XVIEW_LOGIN_KICKED, putReturnJsData("0", "您的账户在其他设备登录，如果不是本人操作，请尽快修改密码！", "success"));
    }

    /**
     * 保存融云用户信息
     *
     * @param userid
     * @param token
     * @param nickname
     * @param headImg
     */
    private void saveRyUserInfo(String userid, String token, String nickname, String headImg) {
        // Writes the same "UserInfo" file that deleteRyUserInfo clears through
        // SharedPreferencesUtil; apply writes to disk asynchronously.
        SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("rongId", userid);
        editor.putString("rongToken", token);
        editor.putString("nickName", nickname);
        editor.putString("headImg", headImg);
        editor.apply();
    }

    /**
     * 清除保存的融云用户信息
     */
    private void deleteRyUserInfo() {
        SharedPreferences mSpf = SharedPreferencesUtil.getSharedPreferences("UserInfo");
        SharedPreferences.Editor editor = mSpf.edit();
        // clear removes every key in "UserInfo", not only the four written by saveRyUserInfo.
        editor.clear();
        editor.apply();

    }


    private void startUseChat(final String title, final String rongId, final String type, final String path) {
        // context must be an Activity; camera permission is requested with request code 6, and the
        // chat opens only once it is granted.
        MPermissionUtils.requestPermissionsResult((Activity) context, 6, new String[]{Manifest.permission.CAMERA},
                new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        if (!TextUtils.isEmpty(path)) {
                            // Sent as a sticky event before the chat starts, so a subscriber that
                            // registers when the chat screen opens can still pick up the path.
                            EventBusUtil.sendStickyEvent(new Event<>(RONG_URL_PATH, new RongCloudPathEvent(path)));
                        }
                        if ("P2P".equals(type)) {
                            RongIM.getInstance().startPrivateChat(context, rongId, title);
                        } else if ("Team".equals(type)) {
                            RongIM.getInstance().startGroupChat(context, rongId, title);
                        }
                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(context);
                    }
                });
    }

    /**
     * 删除会话
     *
     * @param type
     * @param id
     */
    private void deleteSomeChat(final String type, final String id) {
        // Maps P2P to PRIVATE and Team to GROUP, the reverse of the mapping in chatCacheData; any
        // other type leaves chatType null.
        Conversation.ConversationType chatType = null;
        if (type.equals("P2P")) {
            chatType = Conversation.ConversationType.PRIVATE;
        } else if (type.equals("Team")) {
            chatType = Conversation.ConversationType.GROUP;
        }
        final Message msg = new Message();
        msg.what = MSG_DELETE_RECENT;
        RongIMClient.getInstance().removeConversation(chatType, id, new RongIMClient.ResultCallback<Boolean>() {
            // A fresh reply object for each delete request; the false-result and error paths fill
            // in the same failure payload.
            JSONObject js = new JSONObject();

            @Override
            public void onSuccess(Boolean aBoolean) {
                if (aBoolean) {
                    try {
                        js.put("code", "0");
                        js.put("message", "success");
                        js.put("data", "删除成功");
                        msg.obj = js;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handlerHolder.sendMessage(msg);
                } else {

                    try {
                        js.put("code", "-1");
                        js.put("message", "errorCode:2131296611");
                        js.put("data", "删除失败");
                        msg.obj = js;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handlerHolder.sendMessage(msg);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode code) {
                try {
                    js.put("code", "-1");
                    js.put("message", "errorCode:2131296611");
                    js.put("data", "删除失败");
                    msg.obj = js;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handlerHolder.sendMessage(msg);
            }
        });

    }

    /**
     * 请求消息缓存
     */
    private void chatCacheData(final int what) {
        // what chooses the JavaScript callback: MSG_RECENT answers an explicit page request, while
        // MSG_REFRESH_RECENT is used after a delete and after each message sent or received.
        final Message msg = new Message();
        msg.what = what;
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                // A null or empty list is answered with "没有会话".
                int unReadNumAll = 0;
                JSONArray jsonArray = new JSONArray();
                try {
                    JSONObject jsonObject = new JSONObject();
                    if (conversations != null && conversations.size() > 0) {
                        // Example: two conversations with 3 and 2 unread messages give a list of
                        // two entries, with unreadCount "3" and "2", and allUnreadCount 5.
                        for (int i = 0; i < conversations.size(); i++) {
                            JSONObject sessionObj = new JSONObject();
                            sessionObj.put("sessionId", conversations.get(i).getTargetId());
                            // Per-entry counts are strings, while allUnreadCount is put as a
                            // number.
                            sessionObj.put("unreadCount", String.valueOf(conversations.get(i).getUnreadMessageCount()));

                            unReadNumAll += conversations.get(i).getUnreadMessageCount();

                            sessionObj.put("sendTime", longToDate(conversations.get(i).getSentTime()));
                            MessageContent messageContent = conversations.get(i).getLatestMessage();
                            // text is filled in only when the latest message is a TextMessage;
                            // entries for other message kinds have no text key.
                            if (messageContent instanceof TextMessage) {
                                TextMessage textMessage = (TextMessage) messageContent;
                                sessionObj.put("text", textMessage.getContent());
                            }
                            // Conversation types other than PRIVATE and GROUP stay in the list but
                            // have no sessionType key.
                            if (String.valueOf(conversations.get(i).getConversationType()).equals("PRIVATE")) {
                                sessionObj.put("sessionType", "P2P");
                            } else if (String.valueOf(conversations.get(i).getConversationType()).equals("GROUP")) {
                                sessionObj.put("sessionType", "Team");
                            }

                            jsonArray.put(sessionObj);
                        }
                        JSONObject listData = new JSONObject();
                        listData.put("allUnreadCount", unReadNumAll);
                        listData.put("list", jsonArray);
                        jsonObject.put("code", "0");
                        jsonObject.put("message", "会话列表");
                        jsonObject.put("data", listData);
                        msg.obj = jsonObject;
                    } else {
                        // Here code is the number 0 and data is the string "{}", unlike the filled
                        // case, where code is the string "0" and data is an object.
                        jsonObject.put("code", 0);
                        jsonObject.put("data", "{}");
                        jsonObject.put("message", "没有会话");
                        msg.obj = jsonObject;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Posted even after a JSONException; if the exception came before obj was set,
                    // the page receives null.
                    handlerHolder.sendMessage(msg);
                }

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("code", "-1");
                    jsonObject.put("data", "{}");
                    jsonObject.put("message", "errorCode" + errorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    msg.obj = jsonObject;
                    // Errors always post a reply with code "-1".
                    handlerHolder.sendMessage(msg);
                }
            }
        });

    }


    /**
     * 时间戳转换到日期
     *
     * @param time
     * @return
     */
    private String longToDate(long time) {
        // Formats to minute precision in the device's default time zone, with a new formatter on
        // each call; for example, 0 gives "1970-01-01 00:00" when the zone is UTC.
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * 融云连接状态的监听。
     */
    private class MyConnectionStatusListener implements RongIMClient.ConnectionStatusListener {

        @Override
        public void onChanged(ConnectionStatus connectionStatus) {

            // Only these three states react; other connection statuses are ignored.
            switch (connectionStatus) {

                case DISCONNECTED:
                    toUi("融云连接断开");
                    break;

                case NETWORK_UNAVAILABLE:
                    toUi("网络不可用");
                    break;

                case KICKED_OFFLINE_BY_OTHER_CLIENT:
                    toUiDialog();
                    break;

            }
        }

        private void toUi(final String message) {

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                }
            });
        }

        /**
         * Clears the stored user, then cancels the push alias and tells the page; the SDK logout
         * is not called on this path.
         */
        private void toUiDialog() {
            deleteRyUserInfo();
            kickOut();
        }

    }

    /**
     * 消息监听器。
     */
    private class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {

        /**
         * 收到消息的处理。
         *
         * @param message 收到的消息实体。
         * @param left    剩余未拉取消息数目。
         * @return
         */
        @Override
        public boolean onReceived(io.rong.imlib.model.Message message, int left) {
            // Every received message reloads and pushes the whole list, so a batch of N incoming
            // messages causes N reloads; left is not used.
            chatCacheData(MSG_REFRESH_RECENT);
            // Returns false for every message, without marking any as handled.
            return false;
        }
    }

    /*
     * 消息发送状态监听器。
     */
    private class MySendMessageListener implements RongIM.OnSendMessageListener {

        /**
         * 消息发送前监听器处理接口。
         *
         * @param message 发送的消息实体。
         * @return 处理后的消息实体。
         */
        @Override
        public io.rong.imlib.model.Message onSend(io.rong.imlib.model.Message message) {
            // Messages pass through unchanged.
            return message;
        }

        /**
         * 消息发出后执行，无论成功或失败。
         *
         * @param message              消息实体。
         * @param sentMessageErrorCode 发送消息的状态码。
         * @return true 表示走自己的处理方式，false 走融云默认处理方式。
         */

        @Override
        public boolean onSent(io.rong.imlib.model.Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
            // onSent runs whether sending succeeded or failed, so the page's list refreshes after
            // every send attempt.
            chatCacheData(MSG_REFRESH_RECENT);
            return false;
        }
    }
}
