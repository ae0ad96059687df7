package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebView;

/** Stands in for AgentWebX5's ChromeClientCallbackManager: the page-title callback. */
public class ChromeClientCallbackManager {
    public interface ReceivedTitleCallback {
        void onReceivedTitle(WebView view, String title);
    }
}
