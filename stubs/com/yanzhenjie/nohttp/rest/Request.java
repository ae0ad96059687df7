package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** Stands in for NoHttp's Request: a request whose response body a subclass turns into T. */
public abstract class Request<T> extends BasicRequest {

    public Request(String url, RequestMethod method) {
        super(url, method);
    }

    protected abstract T parseResponse(byte[] body) throws Exception;

    /** Runs the request on the calling thread. */
    public T execute() throws Exception {
        HttpURLConnection c = connect(0);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            return parseResponse(body.toByteArray());
        } finally {
            c.disconnect();
        }
    }
}
