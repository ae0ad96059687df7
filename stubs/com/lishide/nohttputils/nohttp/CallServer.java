package com.lishide.nohttputils.nohttp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.rest.Request;

/**
 * Stands in for nohttputils' CallServer: runs NoHttp requests off the main thread and answers on it.
 * isLoading shows a loading dialog over an Activity; canCancel lets the user close it, and then no answer comes.
 */
public class CallServer {
    private static final CallServer INSTANCE = new CallServer();
    private static final DownloadQueue DOWNLOADS = NoHttp.newDownloadQueue();

    public static CallServer getInstance() {
        return INSTANCE;
    }

    public static DownloadQueue getDownloadInstance() {
        return DOWNLOADS;
    }

    public <T> void add(Context context, int what, Request<T> request, HttpListener<T> listener, boolean canCancel, boolean isLoading) {
        Dialog dialog = loading(context, isLoading, canCancel);
        new Thread(() -> {
            try {
                T result = request.execute();
                NoHttp.onMain(() -> {
                    if (close(dialog)) {
                        listener.onSucceed(what, result);
                    }
                });
            } catch (Exception e) {
                NoHttp.onMain(() -> {
                    if (close(dialog)) {
                        listener.onFailed(what, message(e));
                    }
                });
            }
        }).start();
    }

    static Dialog loading(Context context, boolean isLoading, boolean canCancel) {
        return isLoading && context instanceof Activity ? ProgressDialog.show(context, null, "加载中...", true, canCancel) : null;
    }

    /** Closes the dialog; false when the user had closed it already. */
    static boolean close(Dialog dialog) {
        if (dialog == null) {
            return true;
        }
        boolean showing = dialog.isShowing();
        dialog.dismiss();
        return showing;
    }

    static String message(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }
}
