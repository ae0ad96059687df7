/*
 * Walks the main activity's launch flow under Robolectric from the user's side. setUp installs an
 * ActivityCompat permission delegate that records each request in asked, and answer() plays the
 * user's reply by calling onRequestPermissionsResult for the newest matching request. pageLoaded
 * stands in for the web host by calling onPageFinished. idle advances the main looper's clock, and
 * waitFor adds real sleeps for background HTTP and image loading. tearDown waits until no
 * launch-started thread remains, so none spills into the next test.
 */
package com.obretor.zhwy;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.obretor.zhwy.task.x5webview.BridgeTest.pageAnswer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Issue 3: the launch flow from the launcher icon to the main page, and CommonActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The stub's page, used both as an ad link and as CommonActivity's url_key.
     */
    private static final String HOME = "http://127.0.0.1:18089/index.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the system's permission dialog was asked, in order. */
    private final List<PermissionsRequest> asked = new ArrayList<>();

    @Before
    public void setUp() {
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity a, String[] perms, int code) {
                asked.add(new PermissionsRequest(perms, code));
                // Returning false lets ActivityCompat pass the request on to the activity as
                // usual; the delegate only records it.
                return false;
            }

            @Override
            public boolean onActivityResult(Activity a, int req, int res, Intent data) {
                // False leaves activity results to their normal path.
                return false;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The delegate is static, so it is removed to keep it out of later tests.
        ActivityCompat.setPermissionCompatDelegate(null);
        // The ad request and picture download that a launch starts end here, not in the next test:
        // no such thread for five polls in a row (the download starts a moment after the answer).
        final int[] quiet = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement f : stack) {
                        // A thread with any frame in com.lishide. or in MainActivity, including
                        // its inner classes, counts as launch work still running.
                        if (f.getClassName().startsWith("com.lishide.") || f.getClassName().startsWith(MainActivity.class.getName())) {
                            quiet[0] = 0;
                            return false;
                        }
                    }
                }
                // Counts clean polls in a row; five are needed, and any busy poll sets the count
                // back to zero.
                return ++quiet[0] >= 5;
            }
        });
    }

    // ---- job 1 ----
    @Test
    public void firstLaunchAsksStorageShowsGuideThenMainPageAndNextLaunchAsksMicrophone() {
        // Launched with nothing granted, storage is asked first, and the guide's button does not
        // exist yet.
        MainActivity a = launch(false);
        assertNull(a.findViewById(R.id.btn_guide_start));
        // Granting storage is what brings up the guide.
        answer(a, WRITE_EXTERNAL_STORAGE, true);
        View start = a.findViewById(R.id.btn_guide_start);
        assertTrue(start.isShown());
        // The host reports the page loaded before the user taps start.
        pageLoaded(a);
        start.performClick();
        idle(500);
        assertTrue(prefs().getBoolean("is_usre_guide_showed", false));
        assertNull(a.findViewById(R.id.btn_guide_start));
        assertEquals(View.GONE, a.findViewById(R.id.layout_splash).getVisibility());
        // After the tap, the splash layout and the fragment container are both hidden, leaving the
        // web page.
        assertEquals(View.GONE, a.findViewById(R.id.container).getVisibility());
        // The system cancelled the microphone ask that came while storage was asked: no tips yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second launch inherits the storage grant made by answer(), so it asks for the
        // microphone, and denying that shows the tips dialog.
        MainActivity next = build().get();
        answer(next, RECORD_AUDIO, false);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // ---- job 2 (and job 3's "no cached ad": the splash ends at once) ----
    @Test
    public void mainPageFetchesAdSettingsAndDownloadsPicture() throws Exception {
        StubServer.start();
        // commit writes synchronously, so the activity reads the flag at launch.
        prefs().edit().putBoolean("is_usre_guide_showed", true).commit();
        MainActivity a = launch(true);
        pageLoaded(a);
        assertEquals(View.GONE, a.findViewById(R.id.layout_splash).getVisibility());
        // The ad picture is saved under external storage at <package>/image/splash/splash.png.
        final File pic = new File(splashDir(), "splash.png");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pic.isFile();
            }
        });
        // The stub's ad settings are stored as time 5, code 2 and link HOME, and the picture must
        // match the stub's file byte for byte.
        assertEquals(5, prefs().getInt("splash_time", 0));
        assertEquals(2, prefs().getInt("splash_code", 0));
        assertEquals(HOME, prefs().getString("splash_link", ""));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/splash.png").toPath()), Files.readAllBytes(pic.toPath()));
    }

    // ---- job 3 ----
    @Test
    public void laterLaunchShowsCachedAdWithCountdownAndSkip() throws Exception {
        MainActivity a = launchWithCachedAd(5, HOME);
        TextView label = a.findViewById(R.id.ad_time_tv);
        // The label counts down once a second: "5s 跳过" at first, "4s 跳过" after 1000 ms.
        assertEquals("5s 跳过", label.getText().toString());
        idle(1000);
        assertEquals("4s 跳过", label.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_splash).getVisibility());
        label.performClick();
        idle(200);
        assertEquals(View.GONE, a.findViewById(R.id.layout_splash).getVisibility());
    }

    @Test
    public void tapOnAdOpensHttpLinkInCommonActivity() throws Exception {
        MainActivity a = launchWithCachedAd(5, HOME);
        // An http link opens CommonActivity with the link as url_key and closes the splash.
        a.findViewById(R.id.img_splash).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(HOME, next.getStringExtra("url_key"));
        idle(200);
        assertEquals(View.GONE, a.findViewById(R.id.layout_splash).getVisibility());
    }

    @Test
    public void tapOnAdWithOtherLinkHandsItToThePage() throws Exception {
        // A link that is not an http URL starts no activity; it reaches the page as the data of
        // xviewReceiveJPush.
        MainActivity a = launchWithCachedAd(5, "notice-12");
        a.findViewById(R.id.img_splash).performClick();
        idle(200);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("notice-12", pageAnswer(shadowOf(webView(a)).getLastEvaluatedJavascript(), "xviewReceiveJPush").getString("data"));
    }

    @Test
    public void adCountdownLastsAtLeastThreeSeconds() throws Exception {
        // A cached time of 1 is raised to 3: the label starts at 3s, the splash is still up at
        // 3000 ms and gone by 4200 ms.
        MainActivity a = launchWithCachedAd(1, HOME);
        assertEquals("3s 跳过", ((TextView) a.findViewById(R.id.ad_time_tv)).getText().toString());
        idle(3000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_splash).getVisibility());
        idle(1200);
        assertEquals(View.GONE, a.findViewById(R.id.layout_splash).getVisibility());
    }

    // ---- job 4 ----
    @Test
    public void storageDeniedOffersSettingsAndAsksAgainOnReturn() {
        // The microphone is granted first, so the storage ask is the only one pending.
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        ActivityController<MainActivity> c = build();
        MainActivity a = c.get();
        answer(a, WRITE_EXTERNAL_STORAGE, false);
        assertEquals("请允许手机读写和存储权限才能使用此应用^_^", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent settings;
        // Started-for-result intents are taken one by one until the application-details settings
        // intent appears.
        do {
            settings = shadowOf(a).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        assertEquals("package:com.obretor.zhwy", settings.getDataString());

        c.pause();
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Coming back from settings with RESULT_CANCELED leads to exactly one new storage ask.
        c.resume();
        // asked once for that return: a later resume asks nothing more
        c.pause().resume();
        answer(a, WRITE_EXTERNAL_STORAGE, false);
        // answer() removed the only recorded request, so an empty list shows the second resume
        // asked nothing.
        assertTrue(asked.isEmpty());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        // The dialog's negative button finishes the activity.
        assertTrue(a.isFinishing());
    }

    // ---- job 5 ----
    @Test
    public void backTellsThePageAndTwoPressesMoveTaskToBack() {
        prefs().edit().putBoolean("is_usre_guide_showed", true).commit();
        MainActivity a = launch(true);
        pageLoaded(a);
        pressBack(a);
        // The first back press is passed to the page as xviewWebBack() and shows the exit toast
        // without leaving.
        assertEquals("xviewWebBack()", shadowOf(webView(a)).getLastEvaluatedJavascript());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        pressBack(a);
        // A second press soon after moves the task to the back instead of finishing.
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    // ---- job 6 ----
    @Test
    public void pushIntentReachesThePageOnResume() throws Exception {
        prefs().edit().putBoolean("is_usre_guide_showed", true).commit();
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> c = build();
        pageLoaded(c.get());
        // A new intent carrying JPUSH_MESSAGE arrives while paused; on resume the page gets
        // xviewReceiveJPush with code 0 and the message as data.
        c.pause().newIntent(new Intent(app, MainActivity.class).putExtra("JPUSH_MESSAGE", "{\"id\":7}")).resume();
        JSONObject push = pageAnswer(shadowOf(webView(c.get())).getLastEvaluatedJavascript(), "xviewReceiveJPush");
        assertEquals("0 7", push.getString("code") + " " + new JSONObject(push.getString("data")).getInt("id"));
    }

    // ---- job 8 ----
    @Test
    public void commonActivityOpensUrlKeyAndBackWalksHistory() {
        Intent i = new Intent(app, CommonActivity.class).putExtra("url_key", HOME).putExtra("type_key", 0);
        CommonActivity a = Robolectric.buildActivity(CommonActivity.class, i).setup().get();
        WebView w = webView(a);
        assertEquals(HOME, shadowOf(w).getLastLoadedUrl());
        // The shadow WebView keeps history only through pushEntryToHistory, so two entries are
        // pushed to give back something to go to.
        shadowOf(w).pushEntryToHistory(HOME);
        w.loadUrl(HOME + "#notices");
        shadowOf(w).pushEntryToHistory(HOME + "#notices");
        pressBack(a);
        // The first back press walks the web history once instead of finishing the activity.
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        pressBack(a);
        // With no earlier entry left, the second press finishes the activity.
        assertTrue(a.isFinishing());
    }

    // ---- helpers: the user's and the host's side ----
    private static void pressBack(Activity a) {
        // A full press is a down event followed by an up event, as the system delivers it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; "config" is the same file SharedPreferencesUtil uses.
        return app.getSharedPreferences("config", 0);
    }

    private File splashDir() {
        return new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/image/splash");
    }

    private ActivityController<MainActivity> build() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup brings the activity to the resumed, visible state.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private MainActivity launch(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        }
        return build().get();
    }

    private MainActivity launchWithCachedAd(int time, String link) throws Exception {
        // Committed synchronously so the values exist before the launch reads them.
        prefs().edit().putBoolean("is_usre_guide_showed", true).putInt("splash_time", time)
                .putString("splash_link", link).commit();
        splashDir().mkdirs();
        // REPLACE_EXISTING keeps a picture left by an earlier run from making the copy fail.
        Files.copy(new File("stubs/server/splash.png").toPath(), new File(splashDir(), "splash.png").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        final MainActivity a = launch(true);
        pageLoaded(a);
        // The ad shows only after the page has loaded, so this waits for the countdown label to
        // appear.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.ad_time_tv).getVisibility() == View.VISIBLE;
            }
        });
        return a;
    }

    /** The user answers the system dialog for the last request that asked for perm. */
    private void answer(Activity a, String perm, boolean grant) {
        // Searches newest first, so a permission asked more than once is answered at its latest
        // request.
        for (int i = asked.size() - 1; i >= 0; i--) {
            PermissionsRequest r = asked.get(i);
            if (Arrays.asList(r.requestedPermissions).contains(perm)) {
                int[] res = new int[r.requestedPermissions.length];
                // Every permission in that request gets the same answer.
                Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    // A grant is also recorded in the app, so later permission checks find it
                    // held; a denial leaves the state unchanged.
                    shadowOf(app).grantPermissions(r.requestedPermissions);
                }
                // Removed so the same request cannot be answered twice; the entries left are
                // unanswered asks.
                asked.remove(i);
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, res);
                idle(100);
                return;
            }
        }
        // Reached when the permission was never asked or its request was already answered.
        fail("not asked: " + perm);
    }

    /** The host's part: the main page has loaded. */
    private static void pageLoaded(Activity a) {
        WebView w = webView(a);
        // The last loaded URL serves as the finished page's URL.
        shadowOf(w).getWebViewClient().onPageFinished(w, shadowOf(w).getLastLoadedUrl());
        idle(300);
    }

    /** The agent's WebView: the first view of the frame it adds to its parent. */
    private static WebView webView(Activity a) {
        // MainActivity hosts the web view in web_container and CommonActivity in container; either
        // way the WebView is child 0 of the parent's first child.
        ViewGroup parent = a.findViewById(a instanceof MainActivity ? R.id.web_container : R.id.container);
        return (WebView) ((ViewGroup) parent.getChildAt(0)).getChildAt(0);
    }

    private static void idle(long ms) {
        // idleFor advances the looper's simulated clock and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while background work (HTTP, Glide) runs, up to 10 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // 200 rounds of 50 ms idle plus a 50 ms sleep give about 10 s of both looper time and wall
        // time.
        for (int i = 0; i < 200; i++) {
            idle(50);
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
