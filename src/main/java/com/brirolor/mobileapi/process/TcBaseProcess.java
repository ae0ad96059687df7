package com.brirolor.mobileapi.process;

class TcBaseProcess {

    /**
     * Each process reports to its own callback, set by the subclass constructor.
     */
    public TcProcessCallback mCallback;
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
