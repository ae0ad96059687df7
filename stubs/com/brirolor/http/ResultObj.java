// Stands for the brirolor HTTP library's ResultObj: a Result with one object in "data".
package com.brirolor.http;

public class ResultObj<T> extends Result {
    private T data;

    public T getData() {
        return data;
    }
}
