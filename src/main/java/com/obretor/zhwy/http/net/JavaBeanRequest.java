package com.obretor.zhwy.http.net;

import com.google.gson.Gson;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

import java.nio.charset.StandardCharsets;

/**
 * A NoHttp request whose body becomes T: the text itself for String, otherwise Gson's reading of it.
 */
public class JavaBeanRequest<T> extends Request<T> {

    private final Class<T> clazz;

    public JavaBeanRequest(String url, Class<T> clazz) {
        this(url, RequestMethod.GET, clazz);
    }

    public JavaBeanRequest(String url, RequestMethod requestMethod, Class<T> clazz) {
        super(url, requestMethod);
        this.clazz = clazz;
    }

    @Override
    protected T parseResponse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        return clazz == String.class ? clazz.cast(text) : new Gson().fromJson(text, clazz);
    }
}
