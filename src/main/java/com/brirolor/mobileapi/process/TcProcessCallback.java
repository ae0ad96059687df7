package com.brirolor.mobileapi.process;

/**
 * Events of the SDK's process classes.
 */
public interface TcProcessCallback {
    void onError(int errorCode, String msg);

    void onSuccessful();

    void onUnlockSuccessful();

    void onUnlockFail(int errorCode, String msg);
}
