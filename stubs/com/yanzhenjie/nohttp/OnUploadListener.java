package com.yanzhenjie.nohttp;

/** Stands in for NoHttp's OnUploadListener: upload progress (0-100) of a file part, on the main thread. */
public interface OnUploadListener {
    void onProgress(int what, int progress);
}
