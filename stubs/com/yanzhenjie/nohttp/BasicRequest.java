/*
 * Opens each request directly on HttpURLConnection, without NoHttp's cache modes, retry count or
 * custom headers; only Range and Content-Type headers are ever set here.
 */
package com.yanzhenjie.nohttp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for NoHttp's BasicRequest: url, method and parameters (String or BasicBinary).
 * GET sends them as the query, POST as a form, or as multipart once a binary is added.
 */
public abstract class BasicRequest {
    private final String url;
    private final RequestMethod method;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private Object cancelSign;

    protected BasicRequest(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void add(String key, String value) {
        params.put(key, value);
    }

    public void add(String key, BasicBinary binary) {
        params.put(key, binary);
    }

    /**
     * The sign is only kept for toString, and nothing here cancels by it, whereas NoHttp's request
     * queue can cancel every request that carries a given sign.
     */
    public void setCancelSign(Object sign) {
        cancelSign = sign;
    }

    /** Opens the request (from > 0: asks for the bytes from there on); fails on an HTTP error status. */
    protected HttpURLConnection connect(long from) throws IOException {
        boolean multipart = false;
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof BasicBinary) {
                multipart = true;
            } else {
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
            }
        }
        boolean get = method == RequestMethod.GET;
        String target = get && form.length() > 0 ? url + (url.contains("?") ? "&" : "?") + form : url;
        HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
        c.setRequestMethod(method.name());
        if (from > 0) {
            c.setRequestProperty("Range", "bytes=" + from + "-");
        }
        if (!get) {
            c.setDoOutput(true);
            if (multipart) {
                String boundary = "----NoHttp" + System.nanoTime();
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                c.setChunkedStreamingMode(0);
                writeMultipart(c.getOutputStream(), boundary);
            } else {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        int code = c.getResponseCode();
        if (code >= 400) {
            c.disconnect();
            throw new IOException("HTTP " + code + " " + c.getResponseMessage() + ": " + target);
        }
        return c;
    }

    private void writeMultipart(OutputStream stream, String boundary) throws IOException {
        try (DataOutputStream out = new DataOutputStream(stream)) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
                if (e.getValue() instanceof BasicBinary) {
                    BasicBinary binary = (BasicBinary) e.getValue();
                    String type = URLConnection.guessContentTypeFromName(binary.file.getName());
                    out.write((head + "; filename=\"" + binary.file.getName() + "\"\r\nContent-Type: "
                            + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    binary.writeTo(out);
                } else {
                    out.write((head + "\r\n\r\n" + e.getValue()).getBytes(StandardCharsets.UTF_8));
                }
                out.writeBytes("\r\n");
            }
            out.writeBytes("--" + boundary + "--\r\n");
        }
    }

    @Override
    public String toString() {
        return method + " " + url + " " + params.keySet() + " sign:" + cancelSign;
    }
}
