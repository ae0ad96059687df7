/*
 * Tests the page's door-access bridge calls end to end: each call goes into the xview interface of
 * a freshly launched MainActivity, and the test reads the JavaScript the app evaluates back as the
 * page's answer. A shadow on WebView queues every evaluated script in order, so one bridge call
 * that answers twice can have both answers checked in turn. setUp restarts the SDK process state
 * and launches the app, and only then empties the queue, so answers given during launch are never
 * taken for a test's answers. Registration, public and private login, profile update, door list,
 * unlock and the entrance-guard login branches all run against StubServer.
 */
package com.obretor.zhwy.task.entranceGuard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.brirolor.mobileapi.SdkProcessTest.await;
import static com.obretor.zhwy.task.x5webview.BridgeTest.findWebView;
import static com.obretor.zhwy.task.x5webview.BridgeTest.launch;
import static com.obretor.zhwy.task.x5webview.BridgeTest.pageAnswer;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brirolor.call.CloudCall;
import com.brirolor.mobileapi.SdkProcessTest;
import com.brirolor.mobileapi.utils.SessionCache;
import com.brirolor.smartentry.api.SmartEntryApi;
import com.obretor.zhwy.task.x5webview.WebViewJavaScriptFunction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubserver.StubServer;

/** The page's door-access calls through the xview bridge of the launched MainActivity, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EntranceGuardWayTest.Page.class)
public class EntranceGuardWayTest {
    private static final String PRI = "http://127.0.0.1:18089/pri";
    /**
     * Static because the shadow instance has no reference to the test; it is a FIFO queue of
     * evaluated scripts that next() drains from the front, and setUp empties it.
     */
    private static final List<String> answers = new ArrayList<>();
    private WebViewJavaScriptFunction xview;

    /** Keeps every answer the page gets: one bridge call may answer twice at once. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recording before delegating keeps ShadowWebView's own last-evaluated script intact
            // for helpers that read only that.
            answers.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkProcessTest.restart();
        CloudCall.uninit();
        xview = (WebViewJavaScriptFunction) shadowOf(findWebView(launch().getWindow().getDecorView())).getJavascriptInterface("xview");
        // Cleared after launch, not before, so answers given while the page loaded are dropped.
        answers.clear();
    }

    /** The next answer, to cb, as JSON. */
    private static JSONObject next() throws Exception {
        // Polls until at least one answer arrives; it takes the oldest, so two answers to one call
        // come out in the order they were given.
        await(() -> !answers.isEmpty());
        return pageAnswer(answers.remove(0), "cb");
    }

    private static JSONObject call(Consumer<String> way, String params) throws Exception {
        // org.json accepts the single-quoted, unquoted-key text the tests write; the callback name
        // is always set to "cb", which next() expects.
        way.accept(new JSONObject(params).put("callback", "cb").toString());
        return next();
    }

    private JSONObject login(String account, String password) throws Exception {
        return call(xview::xviewEntranceGuardLogin, "{account:'" + account + "',password:'" + password + "'}");
    }

    @Test
    public void pageCallsAnswerWithServerResults() throws Exception {
        // The account varies with the clock: a time of 1700000012345 ms leaves 12345 after the
        // modulo, giving "13912345". The user string is left unclosed so a code field can be
        // appended.
        String phone = "139" + (System.currentTimeMillis() % 100000000L), user = "{userName:'" + phone + "',password:'pw'";
        assertTrue(call(xview::sendMsgCode, "{userName:'" + phone + "',type:'register'}").getBoolean("state"));
        String code = StubServer.lastCode(phone);
        // Prefixing the issued code with "x" makes it wrong, so registration must fail before the
        // same call with the right code succeeds.
        assertFalse(call(xview::registerAccount, user + ",code:'x" + code + "'}").getBoolean("state"));
        assertEquals(phone, call(xview::registerAccount, user + ",code:'" + code + "'}")
                .getJSONObject("data").getString("Account"));
        assertTrue(call(xview::bindPrivateYun, "{updateHouse:{Account:'" + phone + "'},priUrl:'" + PRI + "'}").getBoolean("state"));

        assertFalse(call(xview::loginPublic, "{userName:'13800000002',password:'bad'}").getBoolean("state"));
        assertTrue(call(xview::loginPublic, "{userName:'13800000002',password:'123456'}").getBoolean("state"));
        assertEquals("13800000002", SessionCache.get().getAccount());
        String token = call(xview::loginPrivate, "{userName:'13800000001',password:'123456',priUrl:'" + PRI + "'}")
                .getJSONObject("data").getString("Token");
        assertEquals(token, SessionCache.get().getToken());
        assertEquals("Ann", call(xview::updateUserInfo, "{updateHouse:{Name:'Ann'},token:'" + token + "'}")
                .getJSONObject("data").getString("Name"));

        // The door list and unlock calls below go to the /se path on the same server, so this base
        // address must be set first.
        SmartEntryApi.init("http://127.0.0.1:18089/se");
        assertEquals("door002", call(xview::getDoorList, "{token:'" + token + "'}")
                .getJSONArray("data").getJSONObject(1).getString("EQ_TalkName"));
        String door = "{token:'" + token + "',uId:'house-1',doorId:";
        assertTrue(call(xview::openTheDoor, door + "'D001'}").getBoolean("state"));
        assertTrue(StubServer.unlocks().contains("house-1:D001"));
        // Same house and token as the accepted unlock; only the door ID differs, so the refusal
        // rests on that door.
        assertFalse(call(xview::openTheDoor, door + "'D003'}").getBoolean("state"));
    }

    /** xviewEntranceGuardLogin: LoginPresenter.toLogin, then TcService and MainPresenter.checkBindPriStatus. */
    @Test
    public void entranceGuardLoginCachesSmartEntryAndDoors() throws Exception {
        JSONObject ok = login("13800000001", "123456");
        // The code is compared as a string, and data is itself a JSON string, so it is parsed a
        // second time.
        assertEquals("0", ok.getString("code"));
        JSONObject user = new JSONObject(ok.getString("data"));
        assertEquals("house-1 " + SessionCache.get().getToken(), user.getString("userId") + " " + user.getString("token"));
        assertEquals(TcService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        await(() -> SessionCache.get().getU9Doors() != null && CloudCall.isConnected());
        assertEquals("door002", SessionCache.get().getU9Doors().get(1).getEQ_TalkName());
        assertEquals("http://127.0.0.1:18089/se", SessionCache.get().getSmartEntryUrl());
        // A successful login gives only one answer; any extra queued script would fail here and be
        // shown in the message.
        assertTrue(answers.toString(), answers.isEmpty());
    }

    @Test
    public void entranceGuardLoginBranches() throws Exception {
        assertEquals("0", login("13800000004", "123456").getString("code"));
        // This account's doors land in a separate cache from the one the first login test checks.
        await(() -> SessionCache.get().get2k3kDoors() != null);
        assertEquals("K001", SessionCache.get().get2k3kDoors().get(0).getID());

        assertEquals("0", login("13800000003", "123456").getString("code"));
        // The no-room account first answers success, then a second answer with code -1 and data
        // 201 follows.
        JSONObject noRoom = next();
        assertEquals("-1 201", noRoom.getString("code") + " " + noRoom.getString("data"));
        assertTrue(answers.toString(), answers.isEmpty());

        JSONObject bad = login("13800000001", "bad");
        assertEquals("-1 201 wrong account or password", bad.getString("code") + " " + bad.getString("data") + " " + bad.getString("message"));

        // an account without a private cloud logs in at the public cloud, and has no room
        assertEquals("pub-2", new JSONObject(login("13800000002", "123456").getString("data")).getString("userId"));
        assertEquals("-1", next().getString("code"));
        // no network: the address lookup, and the private login of an account whose address is cached, answer
        StubServer.stop();
        for (String account : new String[]{"13800000009", "13800000004"}) {
            JSONObject off = login(account, "123456");
            assertEquals("-1 201", off.getString("code") + " " + off.getString("data"));
        }
    }
}
