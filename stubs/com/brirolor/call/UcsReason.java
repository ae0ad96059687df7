package com.brirolor.call;

/** Stands in for the cloud-call SDK's reason (a code and its message). */
public class UcsReason {
    private final int reason;
    private final String msg;

    public UcsReason(int reason, String msg) {
        this.reason = reason;
        this.msg = msg;
    }

    public int getReason() {
        return reason;
    }

    public String getMsg() {
        return msg;
    }
}
