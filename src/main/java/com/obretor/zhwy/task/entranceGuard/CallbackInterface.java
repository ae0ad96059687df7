/*
 * Declares one callback that takes a function name and a JSON string.
 */
package com.obretor.zhwy.task.entranceGuard;

public interface CallbackInterface {
    void callJs(String function, String jsonObject);
}
