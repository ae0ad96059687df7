package com.lishide.nohttputils.nohttp;

/** Stands in for nohttputils' HttpListener: the answer to a request, on the main thread. */
public abstract class HttpListener<T> {
    protected abstract void onSucceed(int what, T result);

    protected abstract void onFailed(int what, String message);
}
