package com.obretor.zhwy.task.entranceGuard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brirolor.mobileapi.SdkProcessTest.await;

import com.brirolor.call.CloudCall;
import com.brirolor.mobileapi.SdkProcessTest;
import com.brirolor.mobileapi.base.PublicApi;
import com.brirolor.mobileapi.utils.SessionCache;
import com.brirolor.smartentry.api.SmartEntryApi;
import com.obretor.zhwy.util.UIUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import stubserver.StubServer;

/** The page's door-access calls as the xview bridge hands them over, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class EntranceGuardWayTest {
    private static final String PRI = "http://127.0.0.1:18089/pri";
    private final Map<String, String> answers = new HashMap<>();
    private final CallbackInterface bridge = answers::put;
    private final List<String> tc = new ArrayList<>();
    private final TcInterface tci = new TcInterface() {
        public void success(int code, String msg) { tc.add(code + " " + msg); }
        public void error(int code, String msg) { tc.add(code + " " + msg); }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        UIUtil.init(RuntimeEnvironment.getApplication());
        PublicApi.init("http://127.0.0.1:18089/pub");
        SdkProcessTest.restart();
        CloudCall.uninit();
    }

    /** Calls the way with the page's JSON plus a callback name; returns the answer as JSON. */
    private JSONObject call(BiConsumer<String, CallbackInterface> way, String params) throws Exception {
        answers.clear();
        way.accept(new JSONObject(params).put("callback", "cb").toString(), bridge);
        await(() -> answers.containsKey("cb"));
        return new JSONObject(answers.get("cb"));
    }

    private String nextTc() throws InterruptedException {
        await(() -> !tc.isEmpty());
        return tc.remove(0);
    }

    @Test
    public void pageCallsAnswerWithServerResults() throws Exception {
        String phone = "139" + (System.currentTimeMillis() % 100000000L), user = "{userName:'" + phone + "',password:'pw'";
        assertTrue(call(EntranceGuardWay::sendMsgCode, "{userName:'" + phone + "',type:'register'}").getBoolean("state"));
        String code = StubServer.lastCode(phone);
        assertFalse(call(EntranceGuardWay::registerAccount, user + ",code:'x" + code + "'}").getBoolean("state"));
        assertEquals(phone, call(EntranceGuardWay::registerAccount, user + ",code:'" + code + "'}")
                .getJSONObject("data").getString("Account"));
        assertTrue(call(EntranceGuardWay::bindPrivateYun, "{updateHouse:{Account:'" + phone + "'},priUrl:'" + PRI + "'}").getBoolean("state"));

        assertFalse(call(EntranceGuardWay::loginPublic, "{userName:'13800000002',password:'bad'}").getBoolean("state"));
        assertTrue(call(EntranceGuardWay::loginPublic, "{userName:'13800000002',password:'123456'}").getBoolean("state"));
        assertEquals("13800000002", SessionCache.get().getAccount());
        String token = call(EntranceGuardWay::loginPrivate, "{userName:'13800000001',password:'123456',priUrl:'" + PRI + "'}")
                .getJSONObject("data").getString("Token");
        assertEquals(token, SessionCache.get().getToken());
        assertEquals("Ann", call(EntranceGuardWay::updateUserInfo, "{updateHouse:{Name:'Ann'},token:'" + token + "'}")
                .getJSONObject("data").getString("Name"));

        SmartEntryApi.init("http://127.0.0.1:18089/se");
        assertEquals("door002", call(EntranceGuardWay::getDoorList, "{token:'" + token + "'}")
                .getJSONArray("data").getJSONObject(1).getString("EQ_TalkName"));
        String door = "{token:'" + token + "',uId:'house-1',doorId:";
        assertTrue(call(EntranceGuardWay::openTheDoor, door + "'D001'}").getBoolean("state"));
        assertTrue(StubServer.unlocks().contains("house-1:D001"));
        assertFalse(call(EntranceGuardWay::openTheDoor, door + "'D003'}").getBoolean("state"));
    }

    /** xviewEntranceGuardLogin: LoginPresenter.toLogin, then MainPresenter.checkBindPriStatus. */
    @Test
    public void entranceGuardLoginCachesSmartEntryAndDoors() throws Exception {
        new LoginPresenter().toLogin("13800000001", "123456", tci);
        String ok = nextTc();
        assertTrue(ok, ok.startsWith("200 "));
        assertEquals("house-1", new JSONObject(ok.substring(4)).getString("userId"));
        new MainPresenter().checkBindPriStatus(RuntimeEnvironment.getApplication(), tci);
        await(() -> SessionCache.get().getU9Doors() != null && CloudCall.isConnected());
        assertEquals("door002", SessionCache.get().getU9Doors().get(1).getEQ_TalkName());
        assertEquals("http://127.0.0.1:18089/se", SessionCache.get().getSmartEntryeUrl());
        assertTrue(tc.toString(), tc.isEmpty());
    }

    @Test
    public void entranceGuardLoginBranches() throws Exception {
        new LoginPresenter().toLogin("13800000004", "123456", tci);
        assertTrue(nextTc().startsWith("200 "));
        new MainPresenter().checkBindPriStatus(RuntimeEnvironment.getApplication(), tci);
        await(() -> SessionCache.get().get2k3kDoors() != null);
        assertEquals("K001", SessionCache.get().get2k3kDoors().get(0).getID());

        new LoginPresenter().toLogin("13800000003", "123456", tci);
        assertTrue(nextTc().startsWith("200 "));
        new MainPresenter().checkBindPriStatus(RuntimeEnvironment.getApplication(), tci);
        assertTrue(nextTc().startsWith("201 "));

        new LoginPresenter().toLogin("13800000001", "bad", tci);
        assertEquals("201 wrong account or password", nextTc());
    }
}
