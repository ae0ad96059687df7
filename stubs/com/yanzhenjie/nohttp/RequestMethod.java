package com.yanzhenjie.nohttp;

/** Stands in for NoHttp's RequestMethod. */
public enum RequestMethod {
    GET, POST
}
