/*
 * Builds one system WebView inside a FrameLayout with the optional progress bar on top and
 * forwards its events to the X5 clients. In this stub only URL overriding, page start, page
 * finish, the WebResourceRequest error callback, progress, title and the file chooser reach the
 * clients given to setWebViewClient and setWebChromeClient, so their other callbacks never run. In
 * AgentWebX5 the X5 clients get the X5 WebView's own events.
 */
package com.just.agentwebX5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadListener;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for AgentWebX5's AgentWeb, on the system WebView. One object is the builder
 * (with(activity)...createAgentWeb().ready().go(url)) and the agent; its holder getters return itself.
 * The system WebView's callbacks are handed to the X5 clients. Files that a page downloads are saved
 * with NoHttp into the app's external Download folder and told to the DownLoadResultListeners.
 */
public class AgentWeb {
    public enum SecurityType {
        default_check, strict
    }

    private static final int FILE_CHOOSER = 0x7A0;
    private final Activity activity;
    private final List<DownLoadResultListener> downLoadListeners = new ArrayList<>();
    private ViewGroup parent;
    private ViewGroup.LayoutParams layoutParams;
    private BaseIndicatorView indicator;
    private WebSettings settings = WebDefaultSettingsManager.getInstance();
    private ChromeClientCallbackManager.ReceivedTitleCallback titleCallback;
    private WebChromeClient chromeClient = new WebChromeClient();
    private WebViewClient webViewClient = new WebViewClient();
    private WebView webView;
    private ValueCallback<Uri[]> fileCallback;

    private AgentWeb(Activity activity) {
        this.activity = activity;
    }

    public static AgentWeb with(Activity activity) {
        return new AgentWeb(activity);
    }

    public AgentWeb setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        this.parent = parent;
        this.layoutParams = layoutParams;
        return this;
    }

    public AgentWeb useDefaultIndicator() {
        return customProgress(new LineIndicator(activity));
    }

    public AgentWeb setIndicatorColor(int color) {
        ((LineIndicator) indicator).bar.setProgressTintList(ColorStateList.valueOf(color));
        return this;
    }

    public AgentWeb customProgress(BaseIndicatorView indicator) {
        this.indicator = indicator;
        return this;
    }

    public AgentWeb setWebSettings(WebSettings settings) {
        this.settings = settings;
        return this;
    }

    public AgentWeb setReceivedTitleCallback(ChromeClientCallbackManager.ReceivedTitleCallback callback) {
        titleCallback = callback;
        return this;
    }

    public AgentWeb setWebChromeClient(WebChromeClient client) {
        chromeClient = client;
        return this;
    }

    public AgentWeb setWebViewClient(WebViewClient client) {
        webViewClient = client;
        return this;
    }

    /** The system WebView (API 17+) already shows pages only @JavascriptInterface methods, as strict asks. */
    public AgentWeb setSecutityType(SecurityType type) {
        return this;
    }

    public AgentWeb addDownLoadResultListener(DownLoadResultListener listener) {
        downLoadListeners.add(listener);
        return this;
    }

    public AgentWeb createAgentWeb() {
        webView = new WebView(activity);
        settings.toSetting(webView);
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                webViewClient.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                webViewClient.onPageFinished(webView, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                webViewClient.onReceivedError(webView, request::getUrl, error::getDescription);
            }
        });
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                if (indicator != null) {
                    indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                    indicator.setProgress(newProgress);
                }
                chromeClient.onProgressChanged(webView, newProgress);
            }

            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                if (titleCallback != null) {
                    titleCallback.onReceivedTitle(webView, title);
                }
                chromeClient.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileCallback = callback;
                activity.startActivityForResult(params.createIntent(), FILE_CHOOSER);
                return true;
            }
        });
        webView.setDownloadListener((url, userAgent, disposition, mimeType, length) ->
                download(url, URLUtil.guessFileName(url, disposition, mimeType)));
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(webView);
        if (indicator != null) {
            frame.addView(indicator);
        }
        parent.addView(frame, layoutParams);
        return this;
    }

    public AgentWeb ready() {
        return this;
    }

    public AgentWeb go(String url) {
        webView.loadUrl(url);
        return this;
    }

    private void download(String url, String fileName) {
        String folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        NoHttp.newDownloadQueue().add(0, NoHttp.createDownloadRequest(url, folder, fileName, false, true), new DownloadListener() {
            @Override
            public void onFinish(int what, String filePath) {
                for (DownLoadResultListener listener : downLoadListeners) {
                    listener.success(filePath);
                }
            }

            @Override
            public void onDownloadError(int what, Exception e) {
                for (DownLoadResultListener listener : downLoadListeners) {
                    listener.error(new File(folder, fileName).getPath(), url, e.getMessage(), e);
                }
            }
        });
    }

    public AgentWeb getJsInterfaceHolder() {
        return this;
    }

    public AgentWeb addJavaObject(String name, Object object) {
        webView.addJavascriptInterface(object, name);
        return this;
    }

    public AgentWeb getJsEntraceAccess() {
        return this;
    }

    /** Calls method("arg1","arg2") in the page (method() with no args), each arg a string literal of its exact text, on the main thread. */
    public void quickCallJs(String method, String... params) {
        List<String> literals = new ArrayList<>();
        for (int i = 0; params != null && i < params.length; i++) {
            literals.add(JSONObject.quote(params[i]));
        }
        String js = method + "(" + TextUtils.join(",", literals) + ")";
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    public AgentWeb getWebCreator() {
        return this;
    }

    public WebView get() {
        return webView;
    }

    /** Back goes back in the page's history when it can. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public AgentWeb getWebLifeCycle() {
        return this;
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void onDestroy() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
    }

    /** Hands the picked files to the page's file input. */
    public void uploadFileResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER && fileCallback != null) {
            fileCallback.onReceiveValue(android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCallback = null;
        }
    }

    /** The default progress view: a thin bar along the top. */
    private static class LineIndicator extends BaseIndicatorView {
        final ProgressBar bar;

        LineIndicator(Context context) {
            super(context);
            bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }

        @Override
        public void setProgress(int newProgress) {
            bar.setProgress(newProgress);
        }
    }
}
