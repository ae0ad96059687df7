package com.yanzhenjie.nohttp;

import java.io.File;

/** Stands in for NoHttp's FileBinary: a file sent as a multipart part. */
public class FileBinary extends BasicBinary {
    public FileBinary(File file) {
        super(file);
    }
}
