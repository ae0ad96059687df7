package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

/** Stands in for Tencent X5's WebResourceRequest: the request that failed. */
public interface WebResourceRequest {
    Uri getUrl();
}
