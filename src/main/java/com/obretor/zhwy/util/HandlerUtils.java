package com.obretor.zhwy.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obretor.zhwy.task.x5webview.WebViewJavaScriptFunction;

import java.lang.ref.WeakReference;

public class HandlerUtils {

    /**
     * A main-thread handler that hands its messages to the bridge, holding it weakly so a pending
     * message (e.g. from TrackService) does not keep a closed page alive.
     */
    public static class HandlerHolder extends Handler {
        private final WeakReference<WebViewJavaScriptFunction> mFunction;

        public HandlerHolder(WebViewJavaScriptFunction function) {
            super(Looper.getMainLooper());
            mFunction = new WeakReference<>(function);
        }

        @Override
        public void handleMessage(Message msg) {
            WebViewJavaScriptFunction function = mFunction.get();
            if (function != null) {
                function.handlerMessage(msg);
            }
        }
    }
}
