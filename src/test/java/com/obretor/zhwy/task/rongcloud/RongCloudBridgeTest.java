/*
 * Tests the page's chat bridge calls: each test launches MainActivity, calls methods on its xview
 * interface, and reads the answer the app evaluates into the WebView. RongIMServer drives the chat
 * side by issuing tokens, sending messages, creating groups and dropping connections. Login
 * results are checked in the "UserInfo" shared preferences, and session lists are rebuilt into a
 * map keyed by session ID. Conversation screens are built from the intents the bridge starts, kept
 * in a list, and torn down after each test.
 */
package com.obretor.zhwy.task.rongcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.obretor.zhwy.task.x5webview.BridgeTest.pageAnswer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obretor.zhwy.MainActivity;
import com.obretor.zhwy.R;

import io.rong.imlib.RongIMServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The page's chat calls through MainActivity's xview bridge, against the in-process IM replacement. */
@RunWith(RobolectricTestRunner.class)
public class RongCloudBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private WebView web;
    private RongCloudWebViewJavaScriptFunction xview;
    private static final String PAGE = "http://127.0.0.1:18089/index.html";
    /**
     * A clock-based user ID per test instance, so each test logs in a user with no earlier tokens
     * or conversations.
     */
    private final String me = "u" + System.nanoTime();
    /**
     * Every screen built by start(); tearDown runs each through pause, stop and destroy.
     * MainActivity is not in this list.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        web = find(main.getWindow().getDecorView());
        xview = (RongCloudWebViewJavaScriptFunction) shadowOf(web).getJavascriptInterface("xview");
        // Drains the activities started by launch (the permission requests), so the next started
        // activity the tests read is one the bridge opened.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the launch's own permission requests
        }
    }

    /**
     * Depth-first search that stops at the first WebView found; it returns null if the tree has
     * none.
     */
    private static WebView find(View v) {
        WebView w = v instanceof WebView ? (WebView) v : null;
        for (int i = 0; w == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            w = find(((ViewGroup) v).getChildAt(i));
        }
        return w;
    }

    /** The page's last answer, which must have gone to fn. */
    private JSONObject js(String fn) throws Exception {
        // Runs pending main-looper tasks first so a posted evaluateJavascript has happened. Only
        // the last script is read, so an earlier answer in the same batch is not seen.
        idle();
        return pageAnswer(shadowOf(web).getLastEvaluatedJavascript(), fn);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the page's JSON argument from alternating keys and values; for example page("onPop",
     * "number", "0") gives {"callback":"onPop","number":"0"}. An odd count of keyValues throws on
     * the missing value.
     */
    private static String page(String callback, String... keyValues) throws Exception {
        JSONObject json = new JSONObject().put("callback", callback);
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put(keyValues[i], keyValues[i + 1]);
        }
        return json.toString();
    }

    private JSONObject login(String token) throws Exception {
        xview.xviewRongCloudLogin(page("onLogin", "userId", me, "username", "Me", "portrait", "http://h/me.png", "token", token));
        return js("onLogin");
    }

    private SharedPreferences userInfo() {
        return app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /** The list in the page's last answer to fn, as {sessionId: entry, "all": allUnreadCount}. */
    private JSONObject sessions(String fn) throws Exception {
        // data holds the list and the total unread count; byId is filled from the list and
        // returned.
        JSONObject data = js(fn).getJSONObject("data"), byId = new JSONObject();
        JSONArray list = data.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            // Re-keys entries by sessionId, so a later entry with the same ID replaces an earlier
            // one.
            byId.put(list.getJSONObject(i).getString("sessionId"), list.getJSONObject(i));
        }
        return byId.put("all", data.getInt("allUnreadCount"));
    }

    private static String entry(JSONObject list, String id) throws Exception {
        JSONObject e = list.getJSONObject(id);
        // Flattens one entry to "type unread text", for example "P2P 2 hello", so a single
        // assertion covers all three fields.
        return e.getString("sessionType") + " " + e.getString("unreadCount") + " " + e.getString("text");
    }

    private ConversationActivity openChat(String type, String id, String title, String path) throws Exception {
        xview.xviewPushSessionView(page("onPush", "sessionType", type, "sessionId", id, "title", title, "path", path));
        // The bridge only starts the intent, so the screen is built here from it and set up.
        return start(ConversationActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void loginWithIssuedTokenStoresUserAndBadTokenIsRefused() throws Exception {
        // A token the server never issued is refused, and nothing is written to UserInfo.
        assertEquals("-1", login("never-issued").getString("code"));
        assertNull(userInfo().getString("rongId", null));
        String token = RongIMServer.issueToken(me);
        assertEquals("0", login(token).getString("code"));
        SharedPreferences p = userInfo();
        // The ID, token, name and portrait are checked together as one space-joined string.
        assertEquals(me + " " + token + " Me http://h/me.png", p.getString("rongId", "") + " "
                + p.getString("rongToken", "") + " " + p.getString("nickName", "") + " " + p.getString("headImg", ""));
    }

    @Test
    public void pushSessionViewOpensPrivateAndGroupChatsWithThePath() throws Exception {
        ConversationActivity chat = openChat("P2P", "bob", "Bob", PAGE);
        // P2P maps to the private conversation URI, carrying the target ID and title as query
        // parameters.
        assertEquals("rong://com.obretor.zhwy/conversation/private?targetId=bob&title=Bob",
                chat.getIntent().getDataString());
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tv_conversation_title)).getText().toString());
        chat.findViewById(R.id.btn_conversation_path).performClick();
        // The path button starts ConversationNextActivity and hands the page URL on as the "path"
        // extra.
        Intent next = shadowOf(chat).getNextStartedActivity();
        assertEquals(ConversationNextActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PAGE, next.getStringExtra("path"));
        ConversationActivity group = openChat("Team", "g1", "Team", "");
        // Any type other than P2P here ("Team") opens the group path, and an empty path hides the
        // path button.
        assertEquals("/conversation/group", group.getIntent().getData().getPath());
        assertEquals(View.GONE, group.findViewById(R.id.btn_conversation_path).getVisibility());
    }

    @Test
    public void popClosesConversationScreensOrTheHost() throws Exception {
        ConversationActivity chat = openChat("P2P", "bob", "Bob", PAGE);
        Activity next = start(ConversationNextActivity.class, new Intent().putExtra("path", PAGE));
        // With number 0, the conversation screens close but the host stays open; with number 1,
        // the host itself closes.
        xview.xviewPop(page("onPop", "number", "0"));
        assertTrue(chat.isFinishing() && next.isFinishing());
        assertFalse(main.isFinishing());
        xview.xviewPop(page("onPop", "number", "1"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void currentSessionListGivesEveryConversation() throws Exception {
        login(RongIMServer.issueToken(me));
        RongIMServer.createGroup("g" + me, me, "carol");
        RongIMServer.sendPrivateMessage("bob", me, "hi");
        RongIMServer.sendPrivateMessage("bob", me, "hello");
        RongIMServer.sendGroupMessage("carol", "g" + me, "yo");
        // Lets the message callbacks posted to the main looper run before the list is asked for.
        idle();
        xview.xviewCurrentSessionList(page("onList"));
        JSONObject list = sessions("onList");
        // 3 is the sum of the unread counts: one group message plus two private messages.
        assertEquals(3, list.getInt("all"));
        assertEquals("Team 1 yo", entry(list, "g" + me));
        // The entry shows the latest message text, and its unread count includes both messages.
        assertEquals("P2P 2 hello", entry(list, "bob"));
        // sendTime is formatted to the minute as year-month-day hour:minute.
        assertTrue(list.getJSONObject("bob").getString("sendTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void deleteSessionRefreshesTheList() throws Exception {
        login(RongIMServer.issueToken(me));
        RongIMServer.sendPrivateMessage("bob", me, "hi");
        RongIMServer.sendPrivateMessage("dave", me, "hey");
        xview.xviewDeleteSession(page("onDelete", "sessionType", "P2P", "sessionId", "bob"));
        // After a delete, the refreshed list arrives through xviewRefreshSessionList rather than
        // through the delete's own callback; only the other sender's message is left unread.
        JSONObject list = sessions("xviewRefreshSessionList");
        assertFalse(list.has("bob"));
        assertEquals(1, list.getInt("all"));
        xview.xviewDeleteSession(page("onDelete", "sessionType", "P2P", "sessionId", "dave"));
        // Deleting the last conversation answers with a message instead of a list.
        assertEquals("没有会话", js("xviewRefreshSessionList").getString("message"));
    }

    @Test
    public void receivedAndSentMessagesRefreshTheList() throws Exception {
        login(RongIMServer.issueToken(me));
        RongIMServer.sendPrivateMessage("bob", me, "I'm at the gate");
        // An incoming message alone pushes a refreshed list to the page.
        assertEquals("P2P 1 I'm at the gate", entry(sessions("xviewRefreshSessionList"), "bob"));
        ConversationActivity chat = openChat("P2P", "bob", "Bob", "");
        ((EditText) chat.findViewById(R.id.et_conversation_input)).setText("hello bob");
        chat.findViewById(R.id.btn_conversation_send).performClick();
        // Sending from the conversation screen resets that session's unread count to 0 and makes
        // the sent text the session's latest text.
        assertEquals("P2P 0 hello bob", entry(sessions("xviewRefreshSessionList"), "bob"));
        // The message view lists one "sender: text" line per message in order, using the login's
        // display name for this user's own messages.
        assertEquals("bob: I'm at the gate\nMe: hello bob\n",
                ((TextView) chat.findViewById(R.id.tv_conversation_messages)).getText().toString());
    }

    @Test
    public void otherDeviceLoginKicksAndLostConnectionToasts() throws Exception {
        login(RongIMServer.issueToken(me));
        RongIMServer.loseConnection(true);
        idle();
        // Losing the connection shows a toast.
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        login(RongIMServer.issueToken(me));
        RongIMServer.loginOnOtherDevice(me);
        // A login on another device answers xviewLoginKicked with code 0 and empties the stored
        // user.
        assertEquals("0", js("xviewLoginKicked").getString("code"));
        assertTrue(userInfo().getAll().isEmpty());
    }

    @Test
    public void logoutClearsUserAndEndsTheSession() throws Exception {
        login(RongIMServer.issueToken(me));
        RongIMServer.sendPrivateMessage("bob", me, "hi");
        idle();
        xview.xviewRongCloudLogout(page("onLogout"));
        xview.xviewCurrentSessionList(page("onList"));
        // After logout the session list request answers -1.
        assertEquals("-1", js("onList").getString("code"));
        assertTrue(userInfo().getAll().isEmpty());
    }

    @Test
    public void customerServiceOpensItsChat() throws Exception {
        xview.tuneUpCustomerService("kf1", "Alice");
        // The customer-service chat is started without any page callback, so its intent is read
        // straight from the host.
        ConversationActivity chat = start(ConversationActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("/conversation/customer_service", chat.getIntent().getData().getPath());
        assertEquals("Alice", ((TextView) chat.findViewById(R.id.tv_conversation_title)).getText().toString());
    }

    @Test
    public void missingFieldsAnswerDataException() throws Exception {
        xview.xviewRongCloudLogin(page("onLogin", "userId", me, "username", "Me", "portrait", "p"));
        JSONObject out = js("onLogin");
        // Without a token, the login answers the parameter-error message and echoes the page's
        // data back as a JSON string.
        assertEquals("参数错误 " + me, out.getString("message") + " " + new JSONObject(out.getString("data")).getString("userId"));
        xview.xviewPushSessionView(page("onPush", "sessionId", "bob", "title", "Bob"));
        assertEquals("参数错误", js("onPush").getString("message"));
        // Without a session type, no conversation screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        xview.xviewDeleteSession(page("onDelete", "sessionType", "P2P"));
        assertEquals("参数错误", js("onDelete").getString("message"));
    }
}
