package com.obretor.zhwy.task.x5webview;

/**
 * Calls a function of the page with one argument (the host activity does it through AgentWeb).
 */
public interface AndroidInterface {
    void callBackJsByAndroid(String jsMethodName, String result);
}
