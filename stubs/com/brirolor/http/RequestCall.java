// Stands for the brirolor HTTP library's RequestCall: real HTTP with HttpURLConnection on a
// background thread, the body parsed by Gson into the call's type, answers on the main thread.
package com.brirolor.http;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class RequestCall<T> {
    private static final Gson GSON = new Gson();
    private final String url, body, contentType;
    private final Type type;

    public RequestCall(String url, String body, String contentType, Type type) {
        this.url = url;
        this.body = body;
        this.contentType = contentType;
        this.type = type;
    }

    public static <T> RequestCall<T> get(String url, Type type, String... kv) {
        return new RequestCall<>(url + "?" + form(kv), null, null, type);
    }

    public static <T> RequestCall<T> post(String url, Type type, String... kv) {
        return new RequestCall<>(url, form(kv), "application/x-www-form-urlencoded", type);
    }

    public static <T> RequestCall<T> postJson(String url, Object body, Type type) {
        return new RequestCall<>(url, GSON.toJson(body), "application/json", type);
    }

    /** Type of ResultObj<c>. */
    public static Type objOf(Class<?> c) {
        return TypeToken.getParameterized(ResultObj.class, c).getType();
    }

    /** Type of ResultList<c>. */
    public static Type listOf(Class<?> c) {
        return TypeToken.getParameterized(ResultList.class, c).getType();
    }

    /** key1, value1, key2, value2 ... as URL-encoded "k=v&k=v". */
    public static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (sb.length() > 0) sb.append('&');
                sb.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** Blocking; a non-2xx answer gives a Response with no body. */
    public Response<T> execute() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            T data = null;
            if (code / 100 == 2) {
                try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                    data = GSON.fromJson(in, type);
                }
            }
            return new Response<>(code, c.getResponseMessage(), data);
        } finally {
            c.disconnect();
        }
    }

    public void enqueue(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Response<T> r = execute();
                main.post(() -> callback.onResponse(this, r));
            } catch (Exception e) {
                main.post(() -> callback.onFailure(this, e));
            }
        }).start();
    }
}
