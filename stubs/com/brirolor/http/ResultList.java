// Stands for the brirolor HTTP library's ResultList: a Result with a list in "data".
package com.brirolor.http;

import java.util.List;

public class ResultList<T> extends Result {
    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
