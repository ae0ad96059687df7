package com.brirolor.call;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.yzx.api.CallType;
import com.yzx.api.UCSCameraType;
import com.yzxtcp.listener.OnSendTransRequestListener;

/**
 * Stands in for the cloud-call (VoIP) SDK. Keeps the connection and one call's state, uses the
 * phone's AudioManager for speaker, mic (mute) and ringing (MODE_RINGTONE), puts a SurfaceView in
 * each video container while a video call's cameras run, and tells CloudCallService's listeners
 * on the main thread.
 * The other side, for tests and runs alone:
 * - DoorStation.callIn(client, type): a door station calls in ("1" video, "0" audio), returns the call id
 *   (null when not connected); listeners get onIncomingCall(callId, type, client, client, "").
 * - DoorStation.answer(): the door answers the call the phone dialled (onAnswer).
 * - DoorStation.hangUp(reason): the door hangs up (onHangUp with that reason).
 * - DoorStation.refuse(reason): the door refuses the dialled call (onDialFailed with that reason).
 * - dropConnection(reason): the VoIP server drops the connection (connectionFialure with that reason).
 * - lastTransData(): "client:msg" of the last message sendTransData delivered.
 */
public class CloudCall {
    public static final int NOT_CONNECTED = 300001;
    private static volatile boolean connected, preview;
    private static volatile String lastTrans;
    private static Context app;
    private static ViewGroup remoteView, localView;
    private static String callId;
    private static boolean video, outgoing, talking;
    private static int calls;

    public static int getVersion() {
        return 3;
    }

    static void init(Context context) {
        app = context.getApplicationContext();
    }

    public static void connect() {
        connected = true;
        CloudCallService.tell(l -> l.connectionSuccess());
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void uninit() {
        connected = false;
        end();
    }

    public static void dropConnection(int reason) {
        uninit();
        UcsReason r = new UcsReason(reason, "connection failed");
        CloudCallService.tell(l -> l.connectionFialure(r));
    }

    public static void sendTransData(String client, String msg, OnSendTransRequestListener listener) {
        boolean ok = connected;
        if (ok) lastTrans = client + ":" + msg;
        CloudCallService.post(() -> {
            if (ok) listener.onSuccess(client, msg);
            else listener.onError(NOT_CONNECTED, "not connected");
        });
    }

    public static String lastTransData() {
        return lastTrans;
    }

    public static void openVideoPreview(Context context, boolean open) {
        preview = open;
    }

    public static boolean isOpenVideoPreview(Context context) {
        return preview;
    }

    public static void initVideoCall(Context context, ViewGroup remote, ViewGroup local) {
        init(context);
        remoteView = remote;
        localView = local;
    }

    public static void dial(CallType type, String client, String extra) {
        String id = start(type == CallType.VIDEO, true);
        if (connected) {
            CloudCallService.tell(l -> l.onAlerting(id));
        } else {
            end();
            UcsReason r = new UcsReason(NOT_CONNECTED, "not connected");
            CloudCallService.tell(l -> l.onDialFailed(id, r));
        }
    }

    public static void answer() {
        if (callId != null && !outgoing && !talking) talk();
    }

    public static void hangUp() {
        end();
    }

    public static void setMic(boolean on) {
        audio(app).setMicrophoneMute(!on);
    }

    public static void setSpeakerphone(Context context, boolean on) {
        audio(context).setSpeakerphoneOn(on);
    }

    public static boolean isSpeakerphoneOn(Context context) {
        return audio(context).isSpeakerphoneOn();
    }

    public static void startRinging(Context context, boolean loop) {
        audio(context).setMode(AudioManager.MODE_RINGTONE);
    }

    public static void stopRinging(Context context) {
        if (audio(context).getMode() == AudioManager.MODE_RINGTONE) audio(context).setMode(AudioManager.MODE_NORMAL);
    }

    public static void stopCallRinging(Context context) {
        stopRinging(context);
    }

    // The cameras run only during a video call.
    public static void refreshCamera(UCSCameraType type, boolean front) {
        if (callId == null || !video) return;
        if (type != UCSCameraType.REMOTECAMERA) show(localView);
        if (type != UCSCameraType.LOCALCAMERA) show(remoteView);
    }

    public static void closeCamera(UCSCameraType type) {
        if (localView != null && type != UCSCameraType.REMOTECAMERA) localView.removeAllViews();
        if (remoteView != null && type != UCSCameraType.LOCALCAMERA) remoteView.removeAllViews();
    }

    private static void show(ViewGroup container) {
        if (container != null && container.getChildCount() == 0) container.addView(new SurfaceView(container.getContext()));
    }

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static String start(boolean isVideo, boolean isOutgoing) {
        video = isVideo;
        outgoing = isOutgoing;
        talking = false;
        return callId = "call-" + (++calls);
    }

    private static void talk() {
        talking = true;
        String id = callId;
        CloudCallService.tell(l -> l.onAnswer(id));
    }

    private static void end() {
        closeCamera(UCSCameraType.ALL);
        callId = null;
        remoteView = localView = null;
    }

    /** The door station's side of a call. */
    public static class DoorStation {
        public static String callIn(String client, String type) {
            if (!connected) return null;
            String id = start("1".equals(type), false);
            CloudCallService.tell(l -> l.onIncomingCall(id, type, client, client, ""));
            return id;
        }

        public static boolean answer() {
            if (callId == null || !outgoing || talking) return false;
            talk();
            return true;
        }

        public static boolean hangUp(int reason) {
            String id = callId;
            if (id == null) return false;
            end();
            UcsReason r = new UcsReason(reason, "hang up");
            CloudCallService.tell(l -> l.onHangUp(id, r));
            return true;
        }

        public static boolean refuse(int reason) {
            String id = callId;
            if (id == null || !outgoing || talking) return false;
            end();
            UcsReason r = new UcsReason(reason, "refused");
            CloudCallService.tell(l -> l.onDialFailed(id, r));
            return true;
        }
    }
}
