// Stands for the brirolor HTTP library's Callback (outside code that no registry serves).
package com.brirolor.http;

public interface Callback<T> {
    void onResponse(RequestCall<T> call, Response<T> response);

    void onFailure(RequestCall<T> call, Throwable t);
}
