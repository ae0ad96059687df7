/*
 * Drives one app launch end to end under Robolectric and prints what it sees; JUnit runs it, but
 * it asserts nothing. It starts the stub server, grants permissions, builds the launcher activity
 * and finds its WebView. The shadow WebView loads nothing, so it fetches the loaded URL over HTTP
 * itself and then calls the page-start, 100% progress and page-finish callbacks. It idles the main
 * looper for three seconds, prints the visible view tree and saves the decor view as a PNG.
 */
package com.obretor.zhwy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

/**
 * The start: Robolectric plays Android's part. It starts the stub server, grants the storage
 * permissions as a user would, opens the launcher activity with the launcher intent, lets the main
 * page load, prints what the screen shows and writes target/screenshot.png. Not a test: run it
 * with `mvn -Pstart test` (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its start-up permission checks find them held
        // and it asks the user for none of them.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher intent: " + launch);
        // The class comes from the manifest's launcher entry, so the run follows whatever activity
        // is declared there.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create and resume, and makes it
        // visible.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        WebView web = findWebView(activity.getWindow().getDecorView());
        ShadowWebView shadowWeb = shadowOf(web);
        // The last URL the activity asked the WebView to load, which the host would normally
        // fetch.
        String url = shadowWeb.getLastLoadedUrl();
        // The host loads the page: fetch it for real, then report start and finish to the client.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        String page;
        try (InputStream in = c.getInputStream()) {
            // The whole body is read as UTF-8, and only its length is reported.
            page = new String(in.readAllBytes(), "UTF-8");
        }
        // Same order as a real load: started, progress at 100, then finished, so the activity's
        // clients treat the page as ready.
        shadowWeb.getWebViewClient().onPageStarted(web, url, null);
        shadowWeb.getWebChromeClient().onProgressChanged(web, 100);
        shadowWeb.getWebViewClient().onPageFinished(web, url);
        // 30 steps of 100 ms give three seconds of looper time, so delayed posts such as a splash
        // countdown can run.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        System.out.println("page loaded: " + url + " (HTTP " + c.getResponseCode() + ", " + page.length() + " bytes)");
        System.out.println("screen of " + activity.getClass().getName() + ":");
        dump(activity.getWindow().getDecorView(), "  ");

        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a width or height
        // of 0 when the root has not been laid out.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File out = new File("target/screenshot.png");
        // target/ is relative to the working directory and is created when missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when there is
     * none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private static void dump(View v, String indent) {
        // Invisible or gone views are skipped along with all their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id hold View.NO_ID (-1), so only positive ids are looked up by name.
        String id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String url = v instanceof WebView ? " url=" + shadowOf((WebView) v).getLastLoadedUrl() : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + url);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
