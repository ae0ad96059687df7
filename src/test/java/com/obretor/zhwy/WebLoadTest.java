/*
 * Drives CommonActivity under Robolectric against the local stub HTTP server. It opens the
 * activity on the stub's index page and digs the WebView out of the layout. It then calls the
 * WebView's registered DownloadListener directly, as if the page had started two downloads. An
 * existing file must be saved to the app's external Downloads directory and raise the success
 * toast. A missing file must raise the failure toast.
 */
package com.obretor.zhwy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue 3 job 7: a file download that the page starts is saved and toasts success, or toasts failure. */
@RunWith(RobolectricTestRunner.class)
public class WebLoadTest {
    /**
     * Every URL in the test is built on this, so it has to be where StubServer listens.
     */
    private static final String BASE = "http://127.0.0.1:18089";

    /**
     * Polls for up to 10 seconds, draining the main looper and sleeping 20 ms between checks, so
     * that work posted to the main thread can run and show its toast; the final assertEquals then
     * reports the latest toast text if the wanted one never appeared.
     */
    private static void awaitToast(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDownloadIsSavedAndToasted() throws Exception {
        StubServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonActivity.class)
                .putExtra("url_key", BASE + "/index.html").putExtra("type_key", 0);
        CommonActivity activity = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
        // AgentWeb puts a frame holding the WebView into the activity_web container.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        // The WebView is the frame's first child; if the layout nests differently, these casts
        // throw ClassCastException.
        WebView webView = (WebView) frame.getChildAt(0);
        // The shadow records the URL instead of loading it, so this only proves that url_key
        // reached the WebView.
        assertEquals(BASE + "/index.html", shadowOf(webView).getLastLoadedUrl());
        DownloadListener host = shadowOf(webView).getDownloadListener();

        // Arguments are url, userAgent, contentDisposition, mimetype and contentLength; with no
        // content disposition, the test expects the file to be saved under the URL's last segment,
        // report.pdf.
        host.onDownloadStart(BASE + "/files/report.pdf", "test", null, "application/pdf", 54);
        awaitToast("下载pdf成功");
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report.pdf").isFile());

        // The stub has no such file; the expected failure toast names the whole file, missing.pdf,
        // while the success toast above names only the type.
        host.onDownloadStart(BASE + "/files/missing.pdf", "test", null, "application/pdf", 0);
        awaitToast("下载missing.pdf失败");
    }
}
