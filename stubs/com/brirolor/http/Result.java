// Stands for the brirolor HTTP library's Result envelope {"state","code","msg"}.
package com.brirolor.http;

public class Result {
    private boolean state;
    private int code;
    private String msg;

    public boolean isState() {
        return state;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "Result{state=" + state + ", code=" + code + ", msg='" + msg + "'}";
    }
}
