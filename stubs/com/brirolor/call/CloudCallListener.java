package com.brirolor.call;

import com.yzx.api.UCSCameraType;

/** Stands in for the cloud-call SDK's listener (see CloudCall); callbacks come on the main thread. */
public interface CloudCallListener {
    void connectionSuccess();

    void connectionFialure(UcsReason reason);

    void onIncomingCall(String callId, String type, String from, String nickName, String transData);

    void onDialFailed(String callId, UcsReason reason);

    void onAlerting(String callId);

    void onAnswer(String callId);

    void onHangUp(String callId, UcsReason reason);

    void onNetWorkState(int state);

    void onDTMF(int key);

    void onCameraCapture(String path);

    void singlePass(int passType);

    void onRemoteCameraMode(UCSCameraType cameraType);
}
