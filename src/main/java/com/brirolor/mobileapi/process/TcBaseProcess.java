package com.brirolor.mobileapi.process;

class TcBaseProcess {

    /**
     * Static, so each subclass constructor replaces it and the last callback set receives every
     * event.
     */
    public static TcProcessCallback mCallback;
    public final String TAG = this.getClass().getSimpleName();

    public void onError(int errorCode, String msg) {
        if(mCallback != null) {
            mCallback.onError(errorCode, msg);
        }
    }

    public void onSuccessful() {
        if(mCallback != null) {
            mCallback.onSuccessful();
        }
    }
}
