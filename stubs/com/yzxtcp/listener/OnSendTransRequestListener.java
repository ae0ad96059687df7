package com.yzxtcp.listener;

/** Stands in for the cloud-call SDK's transparent-message result listener. */
public interface OnSendTransRequestListener {
    void onSuccess(String client, String msg);

    void onError(int code, String msg);
}
