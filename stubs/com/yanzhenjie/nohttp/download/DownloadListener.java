package com.yanzhenjie.nohttp.download;

/** Stands in for NoHttp's DownloadListener: the end of a download, on the main thread. */
public interface DownloadListener {
    void onFinish(int what, String filePath);

    void onDownloadError(int what, Exception exception);
}
