/*
 * Streams the file and reports only progress, while NoHttp's upload listener also gets start,
 * finish, error and cancel.
 */
package com.yanzhenjie.nohttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stands in for NoHttp's BasicBinary: a file part of a multipart body that reports its upload progress. */
public abstract class BasicBinary {
    final File file;
    private int what;
    private OnUploadListener listener;

    protected BasicBinary(File file) {
        this.file = file;
    }

    public void setUploadListener(int what, OnUploadListener listener) {
        this.what = what;
        this.listener = listener;
    }

    void writeTo(OutputStream out) throws IOException {
        long done = 0, all = file.length();
        int last = -1, n;
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                final int progress = (int) (done * 100 / all);
                if (listener != null && progress != last) {
                    last = progress;
                    NoHttp.onMain(() -> listener.onProgress(what, progress));
                }
            }
        }
    }
}
