/*
 * Base screen that hosts one X5 web page through AgentWeb and bridges it to native code. initViews
 * builds the web view inside the container layout and loads the address from getUrl, which
 * subclasses override. initData, which needs that web view already built, exposes a
 * WebViewJavaScriptFunction to the page as "xview". Page callbacks time each load, toggle the
 * navigator through pageNavigator and fire firstLoadingFinish once. Native results return to the
 * page through callBackJsByAndroid, third-party login data from callBackJSData is completed with
 * user info and handed to the bridge, and lifecycle, key and activity-result events are forwarded
 * to AgentWeb and the bridge.
 */
package com.obretor.zhwy.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.just.agentwebX5.AgentWeb;
import com.just.agentwebX5.ChromeClientCallbackManager;
import com.just.agentwebX5.DownLoadResultListener;
import com.just.agentwebX5.WebDefaultSettingsManager;
import com.just.agentwebX5.WebSettings;
import com.obretor.zhwy.R;
import com.obretor.zhwy.task.event.Event;
import com.obretor.zhwy.task.x5webview.AndroidInterface;
import com.obretor.zhwy.task.x5webview.CustomSettings;
import com.obretor.zhwy.task.x5webview.WebViewJavaScriptFunction;
import com.obretor.zhwy.util.JsonUtil;
import com.obretor.zhwy.util.MLogUtils;
import com.obretor.zhwy.util.ToastUtil;
import com.obretor.zhwy.util.UIUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.xiaheng.sdk.api.UserInfoApi;
import com.xiaheng.sdk.api.XviewCallBackApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseWebActivity extends BaseActivity implements AndroidInterface ,XviewCallBackApi.CallBackJSData {
    /**
     * Built in initViews; onKeyDown, onPause and onResume use it without a null check, so they
     * rely on initViews having run.
     */
    protected AgentWeb mAgentWeb;//添加那个view
    protected LinearLayout mLinearLayout;//包含webview的容器

    /**
     * Set in onPageStarted and read in onPageFinished; there is one field for all loads, so
     * overlapping loads overwrite each other's start time.
     */
    protected long timeStar;

    protected Map<String, String> jpushMap = new HashMap<>();
    protected boolean isHaveMessage;

    /**
     * Becomes true on the first onPageFinished and is never reset, so firstLoadingFinish runs at
     * most once per activity instance.
     */
    protected boolean firstLoadUrlFinish = false;

    /**
     * 下载监听者
     */
    protected DownLoadResultListener mDownLoadResultListener = new DownLoadResultListener() {

        @Override
        public void success(String path) {
            // The toast shows the text after the last dot, e.g. "/sdcard/a/report.pdf" gives
            // "下载pdf成功"; with no dot, lastIndexOf returns -1 and the whole path is shown.
            ToastUtil.show("下载" + path.substring(path.lastIndexOf(".") + 1, path.length()) + "成功");
            MLogUtils.i("Info", "path:" + path);
        }

        @Override
        public void error(String path, String url, String couse, Throwable e) {
            // Here the toast shows the file name after the last slash, e.g. "/sdcard/a/report.pdf"
            // gives "下载report.pdf失败".
            ToastUtil.show("下载" + path.substring(path.lastIndexOf("/") + 1, path.length()) + "失败");
            MLogUtils.i("Info", "path:" + path + "  url:" + url + "  couse:" + couse + "  Throwable:" + e);
        }
    };

    protected WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MLogUtils.i("Info", "mWebViewClient shouldOverrideUrlLoading:" + url);
            // Returning false lets the web view load every URL itself; this override only logs.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MLogUtils.i("Info", "url:" + url + " onPageStarted  target:" + getUrl());

            timeStar = System.currentTimeMillis();

            // The navigator is hidden only while the start address from getUrl loads, and any
            // other URL shows it; url must not be null, or equals throws.
            if (url.equals(getUrl())) {
                pageNavigator(View.GONE);
            } else {
                pageNavigator(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            MLogUtils.i("Info", "onPageFinished url:" + view.getUrl() + "  finished url:" + url);
            // Example: a load that started at 1000 ms and finished at 1350 ms logs 350.
            long intervalTime = System.currentTimeMillis() - timeStar;
            MLogUtils.i("Info", "onPageFinished init used time:" + intervalTime);


            if (!firstLoadUrlFinish) {
                firstLoadUrlFinish = true;
                firstLoadingFinish(firstLoadUrlFinish);
            }
        }
    };

    protected WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webView, int i) {
            super.onProgressChanged(webView, i);
        }
    };

    protected ChromeClientCallbackManager.ReceivedTitleCallback mCallback = new ChromeClientCallbackManager.ReceivedTitleCallback() {
        @Override
        public void onReceivedTitle(WebView webView, String s) {
        }
    };


    @Override
    public void setContentView() {
        setContentView(R.layout.activity_web);
    }

    @Override
    public void initViews() {
        mLinearLayout = (LinearLayout) findViewById(R.id.container);//包含webview的容器
        // Attaches a full-size web view to the container, registers the clients and download
        // listener above, and starts loading getUrl() at once.
        mAgentWeb = AgentWeb.with(this)//
                .setAgentWebParent(mLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))//设置AgentWeb的父容器
                .useDefaultIndicator()
                .setIndicatorColor(UIUtil.getColor(R.color.transparent))//使用默认webview进度条，并且设置进度条的color
                .setWebSettings(new CustomSettings())//设置WebSettings
                .setReceivedTitleCallback(mCallback)
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setSecutityType(AgentWeb.SecurityType.strict)
                .addDownLoadResultListener(mDownLoadResultListener)
                .createAgentWeb()
                .ready()
                .go(getUrl());
    }

    @Override
    public void initListeners() {

    }

    /**
     * The base version returns an empty string, so a subclass that does not override it loads an
     * empty address, and onPageStarted compares every URL against that same value.
     */
    public String getUrl (){
        return "";
    }

    @Override
    public void initData() {
        // The bridge is registered only if initViews already built mAgentWeb; otherwise the page
        // gets no xview object.
        if (mAgentWeb != null) {
            mFunction = new WebViewJavaScriptFunction(mAgentWeb, context, this,this);
            mAgentWeb.getJsInterfaceHolder().addJavaObject("xview", mFunction);
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public void receiveEvent(Event event) {
        if (event != null) {
            switch (event.getCode()) {
            }
        }
    }

    /**
     * Returns the instance from WebDefaultSettingsManager, not the CustomSettings passed to
     * AgentWeb in initViews.
     */
    public WebSettings getSettings() {
        return WebDefaultSettingsManager.getInstance();
    }

    /* 第一次加载成功 */
    protected void firstLoadingFinish(boolean loadingFinish){};

    /* navigator菜单展示 */
    protected void pageNavigator(int visible){};

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //  按键相应优先让AgentWeb处理。
        if (mAgentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        mAgentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mAgentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AgentWeb and the bridge both receive every result, and neither is filtered by
        // requestCode here, so request codes used by the two must not clash.
        if (mAgentWeb != null) {
            mAgentWeb.uploadFileResult(requestCode, resultCode, data);
        }
        if (mFunction != null){
            mFunction.onActivityResult(requestCode,resultCode,data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Clearing the field before the web view is destroyed is what the null checks in the login
        // callbacks rely on.
        if (mFunction != null) {
            mFunction.onDestroy();
            mFunction = null;
        }

        if (mAgentWeb != null) {
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void callBackJsByAndroid(String jsMethodName, String result) {
        MLogUtils.d("Thread", "callBackJsData" + Thread.currentThread().getName());
        // With no method name, nothing is sent to the page.
        if (TextUtils.isEmpty(jsMethodName)) {
            return;
        }

        // An empty or null result calls the JavaScript function with no arguments; otherwise the
        // result string is passed as its single argument.
        if (TextUtils.isEmpty(result)) {
            mAgentWeb.getJsEntraceAccess().quickCallJs(jsMethodName, (String[]) null);
        } else {
            mAgentWeb.getJsEntraceAccess().quickCallJs(jsMethodName, result);
        }
    }


    /**
     * Set in initData and cleared in onDestroy; it stays null if mAgentWeb was never built.
     */
    protected WebViewJavaScriptFunction mFunction;

    @Override
    public void callBackJSData(Map<String, String> JsName, Map<String, Object> JsData) {
        // JsName carries "js_name", the page function to answer, and "js_name_type", the kind of
        // request; when either map is null nothing is sent back.
        if (JsName != null && JsData != null) {
            final String jsName = JsName.get("js_name");
            final String js_name_type = JsName.get("js_name_type");

            // With no "data" entry, the type string is stored under "data" and the whole map,
            // including its other entries, is sent back at once, e.g. type "weixinLogin" yields
            // JSON whose "data" is "weixinLogin". The caller's map is changed in place.
            if (JsData.get("data") == null) {
                JsData.put("data",JsName.get("js_name_type"));
                callBackJsByAndroid(JsName.get("js_name"), JsonUtil.parseMap2Json(JsData));
            } else {

                // "data" must be a Map of strings, or the cast throws, and js_name_type must be
                // non-null, since a switch on a null string throws.
                final Map<String, String> map = (Map<String, String> )JsData.get("data");
                switch (js_name_type) {

                    case "weixinLogin":
                        // Both outcomes go through callbackThirdLogin. On error the data is null
                        // and the message replaces "登录成功". An answer after onDestroy is dropped.
                        UserInfoApi.getWXUserInfo(map.get("openid"), map.get("access_token"), new UserInfoApi.Callback() {
                            @Override
                            public void onComplete(JSONObject data) {
                                if (mFunction != null) {
                                    mFunction.callbackThirdLogin(data, js_name_type,map, jsName,"登录成功");
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                if (mFunction != null) {
                                    mFunction.callbackThirdLogin(null, js_name_type,map, jsName,msg);
                                }
                            }
                        });
                        break;
                    case "qqLogin":
                        // QQ also needs the appid from the page's data; both outcomes are handled
                        // as in the WeChat case.
                        UserInfoApi.getQQUserInfo(map.get("appid"), map.get("openid"), map.get("access_token"), new UserInfoApi.Callback() {
                            @Override
                            public void onComplete(JSONObject data) {
                                if (mFunction != null) {
                                    mFunction.callbackThirdLogin(data, js_name_type,map, jsName,"登录成功");
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                if (mFunction != null) {
                                    mFunction.callbackThirdLogin(null, js_name_type,map, jsName,msg);
                                }
                            }
                        });
                        break;
                    case "weiboLogin":
                        // Weibo takes the same two keys as WeChat and reports back the same way.
                        UserInfoApi.getWBUserInfo(map.get("openid"), map.get("access_token"), new UserInfoApi.Callback() {
                            @Override
                            public void onComplete(JSONObject data) {
                                if (mFunction != null) {
                                    mFunction.callbackThirdLogin(data, js_name_type,map, jsName,"登录成功");
                                }
                            }

                            @Override
                            public void onError(String msg) {
                                if (mFunction != null) {
                                    mFunction.callbackThirdLogin(null, js_name_type,map, jsName,msg);
                                }
                            }
                        });
                        break;
                    // For an unknown type, nothing is sent back to the page.
                    default:
                        break;
                }
            }
        }

    }
}
