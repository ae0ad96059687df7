/*
 * Runs the SDK's login, module-init and door-unlock processes over HTTP against the local stub
 * server. Every process reports to the callback cb, which appends one text per event to events.
 * next() runs the main looper until an event arrives and removes the oldest one, so assertions
 * consume events in arrival order. restart() clears SessionCache's singleton to mimic an app
 * restart. setUp runs before each test: it starts the stub, sets UIUtil's context, points
 * PublicApi at the stub's /pub path, resets the session and disconnects CloudCall.
 */
package com.brirolor.mobileapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirolor.call.CloudCall;
import com.brirolor.mobileapi.base.PublicApi;
import com.brirolor.mobileapi.pri.HouseAndRoom;
import com.brirolor.mobileapi.process.TcDoorProcess;
import com.brirolor.mobileapi.process.TcLoginProcess;
import com.brirolor.mobileapi.process.TcModuleInitProcess;
import com.brirolor.mobileapi.process.TcProcessCallback;
import com.brirolor.mobileapi.pub.Login;
import com.brirolor.mobileapi.utils.SessionCache;
import com.brirolor.smartentry.entity.Equipment_Mobile;
import com.google.gson.Gson;
import com.obretor.zhwy.util.UIUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The SDK's process classes as the README's example uses them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SdkProcessTest {
    /**
     * PRI is the stub's private-cloud address; U1 with PWD is an account that loginPri accepts
     * there.
     */
    private static final String PRI = "http://127.0.0.1:18089/pri", PWD = "123456", U1 = "13800000001";
    private final Gson gson = new Gson();
    private final List<String> events = new ArrayList<>();
    private final TcProcessCallback cb = new TcProcessCallback() {
        // An event text joins code and message, so an empty message gives "error 10 " with a
        // trailing space.
        public void onError(int code, String msg) { events.add("error " + code + " " + msg); }
        public void onSuccessful() { events.add("ok"); }
        public void onUnlockSuccessful() { events.add("unlocked"); }
        public void onUnlockFail(int code, String msg) { events.add("unlockFail " + code + " " + msg); }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Gives code that reads UIUtil.getContext, such as SharedPreferencesUtil, a working
        // application context.
        UIUtil.init(RuntimeEnvironment.getApplication());
        PublicApi.init("http://127.0.0.1:18089/pub");
        // Drops any session object still in memory so each test starts from stored data only.
        restart();
        CloudCall.uninit();
    }

    /** What an app restart does to the SDK: only what SessionCache persisted is left. */
    public static void restart() throws Exception {
        // The private static field must be named sInstance; setting it to null forces the next
        // SessionCache.get() to build a new cache.
        Field f = SessionCache.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until done (answers arrive there from HTTP threads), at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s of wall time; the loop fails when it passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs what the HTTP threads posted to the main looper, and the short sleep gives
            // those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private String next() throws InterruptedException {
        await(() -> !events.isEmpty());
        // Events are taken first in, first out.
        return events.remove(0);
    }

    private void cacheLogin(String account, String pwd, String token) {
        // Gson parses the single-quoted JSON leniently into a HouseAndRoom that holds only the
        // token, which is then cached as a private login at PRI.
        SessionCache.get().loginPriSuccessful(gson.fromJson("{Token:'" + token + "'}", HouseAndRoom.class), PRI, account, pwd);
    }

    @Test
    public void loginPriThenAutoLoginAfterRestart() throws Exception {
        TcLoginProcess login = new TcLoginProcess(cb);
        login.loginPri(PRI, U1, PWD, 3);
        assertEquals("ok", next());
        String token = SessionCache.get().getToken();
        // After the restart only the stored session remains, and autoLogin must reuse its token
        // unchanged.
        restart();
        login.autoLogin(cb, 3);
        assertEquals("ok", next());
        assertEquals(token, SessionCache.get().getToken());
        // a token the server no longer knows: logs in again from the cached account
        cacheLogin(U1, PWD, "stale");
        login.autoLogin(cb, 3);
        assertEquals("ok", next());
        // The stale token was replaced by a fresh one from a new login.
        assertNotEquals("stale", SessionCache.get().getToken());
    }

    @Test
    public void autoLoginErrorsAndPublicOnlyAccount() throws Exception {
        TcLoginProcess login = new TcLoginProcess(cb);
        login.autoLogin(cb, 3);
        // With no cached session, autoLogin reports code 10 with an empty message.
        assertEquals("error 10 ", next());
        // no private address cached: it is looked up, then the wrong password is refused
        SessionCache.get().loginPubSuccessful(gson.fromJson("{}", Login.class), U1, "wrong");
        login.autoLogin(cb, 3);
        assertEquals("error 11 wrong account or password", next());
        // The looked-up private address stays cached even though the login failed.
        assertEquals(PRI, SessionCache.get().getPriUrl());
        // an account without a private cloud logs in at the public server, once
        SessionCache.get().loginPubSuccessful(gson.fromJson("{}", Login.class), "13800000002", PWD);
        login.autoLogin(cb, 3);
        assertEquals("ok", next());
        // A token is now held even though this account has no private address.
        assertNotNull(SessionCache.get().getToken());
    }

    @Test
    public void moduleInitFetchesSmartEntryUrl() throws Exception {
        new TcLoginProcess(cb).loginPri(PRI, U1, PWD, 3);
        assertEquals("ok", next());
        // The test polls for U1's SmartEntry address instead of waiting for an event.
        new TcModuleInitProcess(cb).init();
        await(() -> "http://127.0.0.1:18089/se".equals(SessionCache.get().getSmartEntryUrl(U1)));
        // A stale token for another account makes the next init fail with code 20.
        cacheLogin("13800000004", PWD, "stale");
        new TcModuleInitProcess(cb).init();
        assertEquals("error 20 invalid token", next());
    }

    @Test
    public void unlockOwnDoorAndCloudCallFallback() throws Exception {
        new TcLoginProcess(cb).loginPri(PRI, U1, PWD, 3);
        assertEquals("ok", next());
        TcDoorProcess door = new TcDoorProcess(cb);
        // a process made later keeps its own listener, and the door keeps cb
        new TcLoginProcess(null);
        door.unlock("1", gson.fromJson("{EQ_Num:'D001',EQ_TalkName:'door001'}", Equipment_Mobile.class), "house-1");
        assertEquals("unlocked", next());
        // The stub records each unlock as "house:door number".
        assertTrue(StubServer.unlocks().contains("house-1:D001"));
        // another user's door: refused, and the fallback's error carries the server's message
        Equipment_Mobile foreign = gson.fromJson("{EQ_Num:'D003',EQ_TalkName:'door003'}", Equipment_Mobile.class);
        door.unlock("1", foreign, "house-1");
        // Code 300001 and the server's message come through onUnlockFail.
        assertEquals("unlockFail 300001 unlock refused", next());
        // Once CloudCall is connected, the same refused door unlocks through the fallback, which
        // sends data to the door's talk name, starting with an unlock command for house-1.
        CloudCall.connect();
        door.unlock("1", foreign, "house-1");
        assertEquals("unlocked", next());
        assertTrue(CloudCall.lastTransData().startsWith("door003:{\"cmd\":\"unlock\",\"userId\":\"house-1\""));
    }

    @Test
    public void sessionCacheOneValuePerPairSurvivesRestart() throws Exception {
        cacheLogin("13800000009", "pw", "t9");
        SessionCache.get().setSmartEntryUrl("http://se-a");
        restart();
        SessionCache s = SessionCache.get();
        // Account, password, token and private address were all stored, so the cache counts as
        // complete after the restart.
        assertTrue(s.checkCacheIsComplete());
        assertEquals(PRI, s.getPriUrl("13800000009"));
        assertEquals("http://se-a", s.getSmartEntryUrl("13800000009"));
        // The two-argument setter and the one-argument getter reach the same value because the
        // current account is 13800000009.
        s.setSmartEntryUrl("13800000009", "http://se-b");
        assertEquals("http://se-b", s.getSmartEntryUrl());
    }
}
