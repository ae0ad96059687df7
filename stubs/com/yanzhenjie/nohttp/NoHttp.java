package com.yanzhenjie.nohttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.net.CookieHandler;
import java.net.CookieManager;

/** Stands in for NoHttp (com.yanzhenjie.nohttp): HTTP on HttpURLConnection, answers on the main thread. */
public class NoHttp {

    /** Requests keep the cookies that servers set. */
    public static void initialize(Context context) {
        CookieHandler.setDefault(new CookieManager());
    }

    /** range: resume a partly loaded file; deleteOld: load again even if the file is there. */
    public static DownloadRequest createDownloadRequest(String url, String folder, String fileName, boolean range, boolean deleteOld) {
        return new DownloadRequest(url, folder, fileName, range, deleteOld);
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }

    public static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
