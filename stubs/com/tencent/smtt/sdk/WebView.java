package com.tencent.smtt.sdk;

import android.content.Context;

/** Stands in for Tencent X5's WebView: the system android.webkit.WebView. */
public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }
}
