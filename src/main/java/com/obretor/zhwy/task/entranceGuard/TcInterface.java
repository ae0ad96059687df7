/*
 * Callback contract a view implements to receive result codes and messages.
 */
package com.obretor.zhwy.task.entranceGuard;

public interface TcInterface {

        void success(int code, String msg);
        void error(int errCode, String msg);
}
