package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebView;

/** Stands in for AgentWebX5's WebSettings: applies settings to the WebView that AgentWeb makes. */
public interface WebSettings {
    WebSettings toSetting(WebView webView);

    android.webkit.WebSettings getWebSettings();
}
