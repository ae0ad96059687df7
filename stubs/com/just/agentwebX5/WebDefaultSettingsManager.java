/*
 * Gives one shared settings object that, unlike AgentWeb's, only switches JavaScript on.
 */
package com.just.agentwebX5;

import com.tencent.smtt.sdk.WebView;

/** Stands in for AgentWebX5's WebDefaultSettingsManager: the default settings (JavaScript on). */
public class WebDefaultSettingsManager implements WebSettings {
    private static WebDefaultSettingsManager instance;
    private android.webkit.WebSettings settings;

    public static WebDefaultSettingsManager getInstance() {
        if (instance == null) {
            instance = new WebDefaultSettingsManager();
        }
        return instance;
    }

    protected WebDefaultSettingsManager() {
    }

    @Override
    public WebSettings toSetting(WebView webView) {
        settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        return this;
    }

    @Override
    public android.webkit.WebSettings getWebSettings() {
        return settings;
    }
}
