/*
 * Writes the body to a part file that is renamed to the target once complete; unlike NoHttp, a
 * cancel ends as an error, not onCancel.
 */
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.BasicRequest;
import com.yanzhenjie.nohttp.RequestMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** Stands in for NoHttp's DownloadRequest: a GET whose body is saved as folder/fileName. */
public class DownloadRequest extends BasicRequest {
    private final File file, part;
    private final boolean range, deleteOld;
    private volatile boolean canceled;

    public DownloadRequest(String url, String folder, String fileName, boolean range, boolean deleteOld) {
        super(url, RequestMethod.GET);
        file = new File(folder, fileName);
        part = new File(folder, fileName + ".nohttp");
        this.range = range;
        this.deleteOld = deleteOld;
    }

    public void cancel() {
        canceled = true;
    }

    /** Runs the download on the calling thread; a canceled one keeps its part for a later range. */
    public File download() throws IOException {
        if (file.exists() && !deleteOld) {
            return file;
        }
        file.delete();
        file.getParentFile().mkdirs();
        long from = range && part.exists() ? part.length() : 0;
        HttpURLConnection c = connect(from);
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(part, c.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (canceled) {
                    throw new IOException("canceled");
                }
                out.write(buf, 0, n);
            }
        } finally {
            c.disconnect();
        }
        if (!part.renameTo(file)) {
            throw new IOException("cannot save " + file);
        }
        return file;
    }
}
