// Stands for the brirolor HTTP library's Response: the HTTP status and the parsed body.
package com.brirolor.http;

public class Response<T> {
    private final int code;
    private final String message;
    private final T body;

    public Response(int code, String message, T body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public String message() {
        return message;
    }
}
