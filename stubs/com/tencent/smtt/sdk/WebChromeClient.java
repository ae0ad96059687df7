package com.tencent.smtt.sdk;

/** Stands in for Tencent X5's WebChromeClient; AgentWeb's stand-in calls it from the system client. */
public class WebChromeClient {
    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }
}
