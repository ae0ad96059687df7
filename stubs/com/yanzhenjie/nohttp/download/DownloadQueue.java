package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.NoHttp;

/** Stands in for NoHttp's DownloadQueue: each download on its own thread, the end told on the main thread. */
public class DownloadQueue {
    public void add(int what, DownloadRequest request, DownloadListener listener) {
        new Thread(() -> {
            try {
                String path = request.download().getPath();
                NoHttp.onMain(() -> listener.onFinish(what, path));
            } catch (Exception e) {
                NoHttp.onMain(() -> listener.onDownloadError(what, e));
            }
        }).start();
    }
}
