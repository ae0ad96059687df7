package com.obretor.zhwy.task.x5webview;

import com.just.agentwebX5.WebDefaultSettingsManager;
import com.just.agentwebX5.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * The settings of the app's pages: besides JavaScript, DOM storage and a database for the page's data,
 * file access, windows opened from script, and pages laid out to the screen's width.
 */
public class CustomSettings extends WebDefaultSettingsManager {

    @Override
    public WebSettings toSetting(WebView webView) {
        super.toSetting(webView);
        android.webkit.WebSettings settings = getWebSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        return this;
    }
}
