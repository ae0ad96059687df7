/*
 * Tests the entrance-guard calling flow under Robolectric against the stub server. logIn signs in
 * the way the page does and waits until CloudCall is connected and the door list is cached. Each
 * test then raises door-station events through CloudCall.DoorStation and opens the activity that
 * TcService started. It moves the paused main looper's clock with idle(ms), so timed steps happen
 * exactly when expected. Results are read from the call screen's tip text, AudioManager state,
 * toasts, the stub server's unlock log and the CallRecord table, and the SDK is stopped after
 * every test.
 */
package com.obretor.zhwy.task.entranceGuard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.obretor.zhwy.task.x5webview.BridgeTest.findWebView;
import static com.obretor.zhwy.task.x5webview.BridgeTest.launch;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirolor.call.CloudCall;
import com.brirolor.call.CloudCallService;
import com.brirolor.db.DbManager;
import com.brirolor.mobileapi.utils.SessionCache;
import com.brirolor.smartentry.entity.Equipment_Mobile;
import com.google.gson.Gson;
import com.obretor.zhwy.MainActivity;
import com.obretor.zhwy.R;
import com.obretor.zhwy.task.x5webview.WebViewJavaScriptFunction;
import com.zty.views.material.ButtonFloatH;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private Application app;
    private AudioManager audio;
    /**
     * Created in logIn; only the wake-lock test destroys it, to check that destroy releases the
     * lock and stops the reconnect checks.
     */
    private ServiceController<TcService> service;

    // The page's entrance-guard login: LoginPresenter, TcService, then MainPresenter (connects and caches the doors).
    @Before
    public void logIn() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        service = Robolectric.buildService(TcService.class).create();
        // Clearing the cache first means the wait below can only end once this login has cached
        // the doors again.
        SessionCache.get().setU9Doors(null);
        // On login success, this chains into MainPresenter.checkBindPriStatus, which the wait
        // expects to connect CloudCall and fill the door cache; any login error fails the test at
        // once.
        TcInterface tci = new TcInterface() {
            public void success(int code, String msg) {
                new MainPresenter().checkBindPriStatus(app, this);
            }

            public void error(int code, String msg) {
                fail(msg);
            }
        };
        new LoginPresenter().toLogin("13800000001", "123456", tci);
        waitFor(() -> CloudCall.isConnected() && SessionCache.get().getU9Doors() != null);
    }

    @After
    public void stop() {
        // Stopping the SDK after each test lets the next logIn start from a disconnected state.
        CloudCallService.stopSDK(app);
    }

    @Test
    public void tcServiceHoldsWakeLockAndKeepsTheConnection() {
        // The latest wake lock is taken to be the one TcService acquired on create.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // After uninit, the connection is still down at 119 s but back by 120 s, which pins when
        // the service's periodic check runs.
        CloudCall.uninit();
        idle(119_000);
        assertFalse(CloudCall.isConnected());
        idle(1000);
        assertTrue(CloudCall.isConnected());
        // After a drop with this code, the connection must be down at 9 s and back by 10 s.
        CloudCall.dropConnection(300100);
        idle(9000);
        assertFalse(CloudCall.isConnected());
        idle(1000);
        assertTrue(CloudCall.isConnected());
        // With this code there is no reconnect within 10 s, and the toast says the account logged
        // in elsewhere.
        CloudCall.dropConnection(300207);
        idle(10_000);
        assertFalse(CloudCall.isConnected());
        assertEquals(app.getString(R.string.your_account_login_in_other_places), ShadowToast.getTextOfLatestToast());
        service.destroy();
        assertFalse(lock.isHeld());
        // no check left running after the service is gone
        idle(120_000);
        assertFalse(CloudCall.isConnected());
    }

    @Test
    public void incomingVideoCallRingsAnswersTogglesSpeakerAndHangsUp() {
        // Type "1" opens the video screen; while ringing, the mode is ringtone and the speaker is
        // on.
        CallVideoActivity a = incoming("door001", "1").get();
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(a.getString(R.string.door_name_request_a_call, "East Gate"), tip(a));
        click(a, R.id.btn_call_answer);
        assertEquals(a.getString(R.string.calling_door_name, "East Gate"), tip(a));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(View.GONE, a.findViewById(R.id.btn_call_answer).getVisibility());
        ButtonFloatH speaker = a.findViewById(R.id.btn_call_speaker);
        assertEquals(View.VISIBLE, speaker.getVisibility());
        // The remote video view is added to lly_call_remote one second after answering.
        idle(1000);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.lly_call_remote)).getChildCount());
        click(a, R.id.btn_call_speaker);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(a.getString(R.string.speaker_off), ShadowToast.getTextOfLatestToast());
        // The speaker icon is the button's top compound drawable (index 1), identified by the
        // resource it was created from.
        assertEquals(R.mipmap.ic_speaker_off, shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId());
        click(a, R.id.btn_call_speaker);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(a.getString(R.string.speaker_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.ic_speaker_on, shadowOf(speaker.getCompoundDrawables()[1]).getCreatedFromResId());
        click(a, R.id.btn_call_hangup);
        assertEquals(a.getString(R.string.call_ended), tip(a));
        // Once hung up, the door station has no live call, so its own hangUp returns false.
        assertFalse(CloudCall.DoorStation.hangUp(0));
        // The screen must finish between 1.4 s and 1.5 s after the hang-up.
        idle(1400);
        assertFalse(a.isFinishing());
        idle(100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void incomingAudioCallOpensTheAudioScreenAndEndsAfter180s() {
        // Type "0" opens CallAudioActivity, a subclass of CallVideoActivity, so the same helpers
        // apply.
        CallVideoActivity a = incoming("door001", "0").get();
        assertTrue(a instanceof CallAudioActivity);
        assertEquals(a.getString(R.string.door_name_request_a_call, "East Gate"), tip(a));
        // An unanswered call still rings at 179 s with no remote view, and ends at 180 s.
        idle(179_000);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.lly_call_remote)).getChildCount());
        assertEquals(a.getString(R.string.door_name_request_a_call, "East Gate"), tip(a));
        idle(1000);
        assertEquals(a.getString(R.string.call_ended), tip(a));
        idle(1500);
        assertTrue(a.isFinishing());
    }

    @Test
    public void monitoringDialsWithMicMutedAnswerUnmutesAndEndsAfter90s() {
        // Monitoring is opened from the page bridge and starts with the microphone muted.
        CallVideoActivity a = monitor("door001").get();
        assertEquals(a.getString(R.string.monitoring_door_name, "East Gate"), tip(a));
        assertTrue(audio.isMicrophoneMute());
        assertTrue(CloudCall.DoorStation.answer());
        click(a, R.id.btn_call_answer);
        assertFalse(audio.isMicrophoneMute());
        // The 90 s limit runs from when monitoring opens: the tip is unchanged at 89 s and shows
        // call_ended at 90 s.
        idle(89_000);
        assertFalse(tip(a).equals(a.getString(R.string.call_ended)));
        idle(1000);
        assertEquals(a.getString(R.string.call_ended), tip(a));
        idle(1500);
        assertTrue(a.isFinishing());
    }

    @Test
    public void unlockDuringCallOpensTheCallersDoorAndMarksTheRecord() throws Exception {
        ActivityController<? extends CallVideoActivity> c = incoming("door002", "1");
        click(c.get(), R.id.btn_call_answer);
        // The door's number D002 is looked up in the cached list by its talk name door002, and the
        // stub server logs the unlock as house-1:D002.
        click(c.get(), R.id.btn_call_unlock);
        waitFor(() -> app.getString(R.string.unlock_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.unlocks().contains("house-1:D002"));
        // The record is written when the activity is destroyed, so it is read only afterwards.
        c.destroy();
        assertEquals("1", record("isUnlock"));
    }

    @Test
    public void unlockOfADoorNotInTheListSaysItFailed() {
        // door999 is not in the cached list, so the failure toast appears without any request.
        click(incoming("door999", "1").get(), R.id.btn_call_unlock);
        assertEquals(app.getString(R.string.unlock_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callIsSavedAsARowOfCallRecord() {
        ActivityController<? extends CallVideoActivity> c = incoming("door001", "0");
        click(c.get(), R.id.btn_call_answer);
        c.destroy();
        // The last four digits are isCallOut, isVideo, isAnswer and isUnlock; "0010" means
        // incoming, audio, answered and not unlocked.
        assertEquals("house-1 East Gate door001 0010", record("uid||' '||door_name||' '||door_client||' '||isCallOut||isVideo||isAnswer||isUnlock"));
        // Start and end times are stored as yyyy-MM-dd HH:mm:ss, and duration as a whole number.
        assertTrue(record("start_time||'/'||end_time||'/'||duration").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d/\\d{4}-.*/\\d+"));
        // One call must give exactly one row.
        assertEquals("1", record("count(id)"));
    }

    @Test
    public void headsetTakesSoundOffTheSpeakerOnlyOnceAnswered() {
        CallVideoActivity a = incoming("door001", "1").get();
        // A headset plugged in while ringing leaves the speaker on; only after answering does a
        // plug move sound off it, and an unplug brings it back.
        headset(1);
        assertTrue(audio.isSpeakerphoneOn());
        click(a, R.id.btn_call_answer);
        headset(1);
        assertFalse(audio.isSpeakerphoneOn());
        headset(0);
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void hangupReasonsShowTheirTipWithTheCodeInBrackets() {
        // Each pair is a hang-up code and the tip resource it must show; the tip is that text
        // followed by the code in brackets, and a code not listed here, 300500, gets call_ended.
        int[][] cases = {{300212, R.string.door_is_busy}, {300214, R.string.door_is_outline},
                {300221, R.string.door_is_no_answer}, {300500, R.string.call_ended}};
        for (int[] k : cases) {
            ActivityController<? extends CallVideoActivity> c = incoming("door001", "1");
            // hangUp returns true because the incoming call is live.
            assertTrue(CloudCall.DoorStation.hangUp(k[0]));
            idle(0);
            assertEquals(app.getString(k[1]) + app.getString(R.string.brackets_value, k[0]), tip(c.get()));
            c.destroy();
        }
        ActivityController<CallVideoActivity> m = monitor("door001");
        // A refusal during monitoring gets the same busy tip; here the bracketed code is spelled
        // out literally.
        assertTrue(CloudCall.DoorStation.refuse(300213));
        idle(0);
        assertEquals(app.getString(R.string.door_is_busy) + "(300213)", tip(m.get()));
        m.destroy();
        CallVideoActivity s = incoming("door001", "1").get();
        // Turning the screen off during a ringing call ends it with a bare call_ended tip and no
        // code.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertEquals(app.getString(R.string.call_ended), tip(s));
    }

    @Test
    public void unlockRefusedByServerFallsBackToCloudCallAndReportsFailureWhenOffline() throws Exception {
        // The cached list is replaced with only this door, so its number D003 is found by talk
        // name door003.
        Equipment_Mobile foreign = new Gson().fromJson("{\"EQ_Num\":\"D003\",\"EQ_Name\":\"South Gate\",\"EQ_TalkName\":\"door003\"}", Equipment_Mobile.class);
        SessionCache.get().setU9Doors(Collections.singletonList(foreign));
        CallVideoActivity a = incoming("door003", "1").get();
        assertEquals(a.getString(R.string.door_name_request_a_call, "South Gate"), tip(a));
        click(a, R.id.btn_call_unlock);
        waitFor(() -> app.getString(R.string.unlock_successful).equals(ShadowToast.getTextOfLatestToast()));
        // The unlock must go out as CloudCall transmitted data addressed to door003, and not
        // through the stub server's unlock log.
        assertTrue(CloudCall.lastTransData().startsWith("door003:"));
        assertFalse(StubServer.unlocks().contains("house-1:D003"));
        // With CloudCall down, the fallback cannot run, and the expected toast is the server's
        // refusal message.
        CloudCall.uninit();
        ShadowToast.reset();
        click(a, R.id.btn_call_unlock);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unlock refused", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Rings the given door, then checks that TcService started the right screen with the door as
     * KEY_CALL_CLIENT. It builds that screen from the same intent and returns the controller
     * already set up, with posted work run.
     */
    private ActivityController<? extends CallVideoActivity> incoming(String door, String type) {
        assertNotNull(CloudCall.DoorStation.callIn(door, type));
        idle(0);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(door, i.getStringExtra(TcService.KEY_CALL_CLIENT));
        // "1" means a video call; any other type means audio.
        Class<? extends CallVideoActivity> cls = "1".equals(type) ? CallVideoActivity.class : CallAudioActivity.class;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        ActivityController<? extends CallVideoActivity> c = Robolectric.buildActivity(cls, i).setup();
        idle(0);
        return c;
    }

    // As the page's xviewMonitorDoor opens it.
    private ActivityController<CallVideoActivity> monitor(String door) {
        // Calls xviewMonitorDoor on the "xview" JavaScript interface of MainActivity's WebView,
        // just as the page would, and builds the activity it starts.
        MainActivity main = launch();
        ((WebViewJavaScriptFunction) shadowOf(findWebView(main.getWindow().getDecorView())).getJavascriptInterface("xview"))
                .xviewMonitorDoor("{client:'" + door + "',callback:'cb'}");
        Intent i = shadowOf(main).getNextStartedActivity();
        ActivityController<CallVideoActivity> c = Robolectric.buildActivity(CallVideoActivity.class, i).setup();
        idle(0);
        return c;
    }

    private String record(String column) {
        // The argument is any SQL expression over CallRecord; the first row's first column is
        // returned, and the assertTrue fails the test if the table is empty.
        Cursor cur = DbManager.open(app).rawQuery("SELECT " + column + " FROM CallRecord", null);
        assertTrue(cur.moveToFirst());
        String v = cur.getString(0);
        cur.close();
        return v;
    }

    private void headset(int state) {
        // The state extra follows ACTION_HEADSET_PLUG: 1 means plugged in and 0 means unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle(0);
    }

    private static void click(CallVideoActivity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted before the caller checks the screen.
        idle(0);
    }

    private static String tip(CallVideoActivity a) {
        return ((TextView) a.findViewById(R.id.txt_call_tips)).getText().toString();
    }

    private static void idle(long ms) {
        // idleFor moves the paused looper's clock forward and runs everything due by then, so
        // timers fire without real waiting; idle(0) runs only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits in real time, 500 rounds of 20 ms (about 10 s), for work done off the main thread,
     * draining the main looper each round.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
