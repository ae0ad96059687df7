/*
 * Reports only the end of a download, unlike NoHttp's listener, which also hears start, progress
 * and cancel.
 */
package com.lishide.nohttputils.nohttp;

import android.app.Dialog;
import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

/** Stands in for nohttputils' NoHttpDownloadListener: hands the saved file's path, or the failure, to an HttpListener. */
public class NoHttpDownloadListener implements DownloadListener {
    private final HttpListener<String> listener;
    private final Dialog dialog;

    public NoHttpDownloadListener(Context context, boolean isCancel, boolean isLoading, DownloadRequest request, HttpListener<String> listener) {
        this.listener = listener;
        dialog = CallServer.loading(context, isLoading, isCancel);
        if (dialog != null) {
            dialog.setOnCancelListener(d -> request.cancel());
        }
    }

    @Override
    public void onFinish(int what, String filePath) {
        if (CallServer.close(dialog)) {
            listener.onSucceed(what, filePath);
        }
    }

    @Override
    public void onDownloadError(int what, Exception exception) {
        if (CallServer.close(dialog)) {
            listener.onFailed(what, CallServer.message(exception));
        }
    }
}
