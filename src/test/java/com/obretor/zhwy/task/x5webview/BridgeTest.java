/*
 * Drives the xview bridge the way the page does: MainActivity is launched as the launcher would
 * launch it, a bridge method is called with a JSON string naming a callback, and the answer is
 * read back from the WebView's evaluated JavaScript. The static helpers launch, findWebView and
 * pageAnswer are shared with the other bridge tests; launch starts StubServer before the activity
 * so the page and the login calls can reach it. Permission dialogs are answered by feeding a
 * result back to the activity, and services the bridge starts are built and started by hand. The
 * tests cover exit, clipboard, browser, location, gallery, contacts, third-party login, push
 * alias, bad input and the keep-alive pieces.
 */
package com.obretor.zhwy.task.x5webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obretor.zhwy.MainActivity;
import com.obretor.zhwy.task.amap.LocationService;
import com.obretor.zhwy.task.bmap.TrackService;
import com.obretor.zhwy.task.keepalive.service.AliveJobService;
import com.obretor.zhwy.task.keepalive.service.DaemonService;
import com.obretor.zhwy.task.keepalive.service.PlayerMusicService;
import com.obretor.zhwy.task.keepalive.ui.SinglePixelActivity;
import com.obretor.zhwy.task.rongcloud.RongCloudWebViewJavaScriptFunction;
import com.xiaheng.sdk.api.ThirdLoginApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

/** The xview bridge driven from the page's side: MainActivity launched as the app is, answers read from the WebView. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Application app;
    private MainActivity activity;
    private WebView webView;
    private RongCloudWebViewJavaScriptFunction xview;
    /**
     * Static so launch() can hand the controller to other test classes, and so a test can destroy
     * the running host.
     */
    private static ActivityController<MainActivity> launched;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = launch();
        webView = findWebView(activity.getWindow().getDecorView());
        xview = (RongCloudWebViewJavaScriptFunction) shadowOf(webView).getJavascriptInterface("xview");
    }

    /** Starts the stub server, then MainActivity as the launcher does, with the permissions its start asks for. */
    public static MainActivity launch() {
        // The server is started before the activity, so the page's first requests already have
        // something to answer them.
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        return (launched = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()).get();
    }

    @After
    public void tearDown() {
        // Clears any third-party sign-in a test made, so the next test starts signed out.
        ThirdLoginApi.signOut();
    }

    /**
     * Depth-first; it returns the first WebView found, or null if the tree has none.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 10-second deadline, polled every 20 ms. Each round runs the main looper's pending
        // tasks and then sleeps so background threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The page's answer js = fn(literal), read as the page reads it: the JavaScript string literal, then JSON. */
    public static JSONObject pageAnswer(String js, String fn) throws Exception {
        // The script must have the form fn(...). For example, cb("{\"code\":\"0\"}") passes for fn
        // "cb".
        assertTrue(js, js != null && js.startsWith(fn + "(") && js.endsWith(")"));
        // The part between the parentheses is read as a JavaScript string literal. The cast below
        // fails if the answer was passed as a raw object instead of a string.
        JSONTokener literal = new JSONTokener(js.substring(fn.length() + 1, js.length() - 1));
        String text = (String) literal.nextValue();
        // Nothing may follow the literal, so a second argument or stray text fails the test.
        assertFalse(js, literal.more());
        return new JSONObject(text);
    }

    private JSONObject answer(String fn) throws Exception {
        return pageAnswer(shadowOf(webView).getLastEvaluatedJavascript(), fn);
    }

    private JSONObject awaitAnswer(String fn) throws Exception {
        // String.valueOf turns a missing script into "null", so the wait keeps polling instead of
        // throwing before the first answer.
        await(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(fn + "("));
        return answer(fn);
    }

    /** The user answers the system's permission dialog that the app opened last. */
    private void userAnswers(boolean grant) {
        // Takes the permission request the activity started last; it fails if the app asked for
        // nothing.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting at the app level as well means later permission checks also see the grant,
            // as they would after a real allow.
            shadowOf(app).grantPermissions(asked);
        }
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private <T extends Service> T runService(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        // The service is only recorded as started; this checks which one it is, then creates it
        // and runs onStartCommand with flags 0 and start ID 1.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    private void simulatePosition() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.25);
        location.setLongitude(121.5);
        // The fix is stamped with the current time, so code that checks a fix's age sees it as
        // fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void exitFinishClosesActivitiesAndStopsKeepAlive() throws Exception {
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Launch itself schedules exactly one job, and exit must cancel it.
        assertEquals(1, jobs.getAllPendingJobs().size());
        xview.xviewExitApp("{exitType:'finish',callback:'cbExit'}");
        assertEquals("0", answer("cbExit").getString("code"));
        assertTrue(activity.isFinishing());
        assertEquals(0, jobs.getAllPendingJobs().size());
        // The stopped services are read in order, so DaemonService must stop before
        // PlayerMusicService.
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PlayerMusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void copiesTextAndOpensBrowser() throws Exception {
        xview.xviewCopyTextToClipboard("{content:'Gate code 1234',callback:'cbCopy'}");
        assertEquals("0", answer("cbCopy").getString("code"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Gate code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        xview.xviewJumpToBrowser("{url:'http://127.0.0.1:18089/index.html',callback:'cbJump'}");
        assertEquals("0", answer("cbJump").getString("code"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18089/index.html", view.getDataString());
    }

    @Test
    public void getLocationAnswersBroadcastPosition() throws Exception {
        // The position is set before the request, so the started service reads it at once.
        simulatePosition();
        xview.xviewGetLocation("{callback:'cbLoc'}");
        userAnswers(true);
        runService(LocationService.class);
        JSONObject position = awaitAnswer("cbLoc").getJSONObject("data");
        assertEquals(31.25, position.getDouble("latitude"), 1e-9);
        assertEquals(121.5, position.getDouble("longitude"), 1e-9);
    }

    @Test
    public void keepLocationUploadsPositionAndAnswersEachTime() throws Exception {
        simulatePosition();
        xview.loginPublic("{userName:'13800000002',password:'123456',callback:'cbLogin'}");
        String token = awaitAnswer("cbLogin").getJSONObject("data").getString("Token");
        // Logs in first because the upload is sent with the session token, which each recorded
        // location is prefixed with.
        xview.xviewKeepLocation("{interval:300,url:'http://127.0.0.1:18089/location',userToken:'" + token + "',callback:'cbKeep'}");
        userAnswers(true);
        ServiceController<TrackService> track = Robolectric.buildService(TrackService.class, shadowOf(app).getNextStartedService());
        track.create().startCommand(0, 1);
        try {
            // At least two uploads of the simulated position, recorded as "token:lat,lng", must
            // arrive.
            await(() -> StubServer.locations().stream().filter(l -> l.equals(token + ":31.25,121.5")).count() >= 2);
            JSONObject answer = awaitAnswer("cbKeep");
            assertEquals("0", answer.getString("code"));
            assertTrue(new JSONObject(answer.getString("data")).getBoolean("state"));
        } finally {
            // Destroyed even when the wait fails, so the tracking service does not keep uploading
            // into later tests.
            track.destroy();
        }
    }

    @Test
    public void locationDeniedShowsTipsAndStartsNoService() throws Exception {
        xview.xviewGetLocation("{callback:'cbLoc'}");
        userAnswers(false);
        xview.xviewKeepLocation("{interval:300,url:'http://127.0.0.1:18089/location',userToken:'t1',callback:'cbKeep'}");
        userAnswers(false);
        // Each refusal shows one tips dialog, so the two denials give two.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void savesWatermarkedImageToGalleryAndNotifies() throws Exception {
        File image = new File(app.getFilesDir(), "door.png");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", image);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // The gallery insert is expected to come back as EXTERNAL_CONTENT_URI/1, so the bytes
        // written there land in this stream.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        xview.xviewSaveImageToGallery("{content:'East Gate',path:'" + image + "',callback:'cbSave'}");
        assertEquals("0", answer("cbSave").getString("code"));
        assertTrue(gallery.size() > 0);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        File plain = new File(app.getFilesDir(), "plain.png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", plain);
        xview.xviewSaveImageToGallery("{content:'',path:'" + plain + "',callback:'cbSave'}");
        // The empty-content save still leaves only one recorded insert, yet it posts a second
        // notification.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void addressBookAsksPermissionThenAnswersContacts() throws Exception {
        xview.xviewGetAddressBook("{callback:'cbBook'}");
        userAnswers(false);
        // Refusing contacts access leaves an alert dialog showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new BaseCursor() {
            // Three rows where the first and third are the same name and phone; getString returns
            // the column by index, 0 for name and 1 for phone.
            final String[][] rows = {{"Ann", "13800000001"}, {"Bob", "13800000002"}, {"Ann", "13800000001"}};
            int row = -1;
            @Override public boolean moveToNext() { return ++row < rows.length; }
            @Override public String getString(int column) { return rows[row][column]; }
            @Override public void close() { }
        });
        xview.xviewGetAddressBook("{callback:'cbBook'}");
        JSONArray book = answer("cbBook").getJSONArray("data");
        // The repeated row is collapsed and the first-seen order is kept, so the second entry is
        // the second distinct row.
        assertEquals(2, book.length());
        assertEquals("Bob", book.getJSONObject(1).getString("name"));
        assertEquals("13800000002", book.getJSONObject(1).getString("phone"));
    }

    private static Map<String, String> tokens(String openid, String token) {
        Map<String, String> map = new HashMap<>();
        map.put("openid", openid);
        map.put("access_token", token);
        // refresh_token is derived as "r-" plus the token, which lets tests tell which token
        // produced it.
        map.put("refresh_token", "r-" + token);
        return map;
    }

    @Test
    public void thirdLoginAnswersNotSignedInThenUserInfo() throws Exception {
        xview.xviewThirdLogin("{type:'weixinLogin',callback:'cbWx'}");
        JSONObject out = awaitAnswer("cbWx");
        assertEquals("-1", out.getString("code"));
        // When not signed in, the answer is -1 and echoes the requested type as its data.
        assertEquals("weixinLogin", out.getString("data"));

        ThirdLoginApi.signIn("weixinLogin", tokens("wx-1", "t1"),
                new JSONObject("{openid:'wx-1',nickname:'Ann',sex:'2',headimgurl:'h.png',unionid:'u1'}"));
        xview.xviewThirdLogin("{type:'weixinLogin',callback:'cbWx2'}");
        JSONObject user = awaitAnswer("cbWx2").getJSONObject("data");
        assertEquals("t1", user.getString("access_token"));
        assertEquals("Ann", user.getString("nickname"));
        assertEquals("u1", user.getString("unionid"));
        // the user leaves before the user info comes: the late answer is dropped
        xview.xviewThirdLogin("{type:'weixinLogin',callback:'cbWx3'}");
        // Runs only the first posted task, then destroys the host before the user info arrives.
        // The test passes as long as the later idle throws nothing.
        shadowOf(Looper.getMainLooper()).runOneTask();
        launched.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** TaskHelper.unifiedThirdLogin: QQ and Weibo name their fields and genders their own way. */
    @Test
    public void qqAndWeiboUserInfoIsMappedToThePagesFields() throws Exception {
        ThirdLoginApi.signIn("qqLogin", tokens("qq-1", "t2"), new JSONObject("{nickname:'Bo',gender:'男',figureurl_1:'q.png'}"));
        ThirdLoginApi.signIn("weiboLogin", tokens("wb-1", "t3"),
                new JSONObject("{idstr:'9',name:'Cy',gender:'f',profile_image_url:'w.png'}"));
        xview.xviewThirdLogin("{type:'qqLogin',callback:'cbQq'}");
        JSONObject qq = awaitAnswer("cbQq").getJSONObject("data");
        // The QQ gender value maps to sex 1, and the missing unionid becomes an empty string,
        // which leaves a trailing space.
        assertEquals("qq-1 Bo 1 q.png ", qq.getString("openid") + " " + qq.getString("nickname") + " "
                + qq.getString("sex") + " " + qq.getString("headimgurl") + " " + qq.getString("unionid"));
        xview.xviewThirdLogin("{type:'weiboLogin',callback:'cbWb'}");
        JSONObject wb = awaitAnswer("cbWb").getJSONObject("data");
        // For Weibo, idstr becomes openid, gender "f" maps to 0, and refresh_token comes from the
        // token map.
        assertEquals("9 Cy 0 w.png r-t3", wb.getString("openid") + " " + wb.getString("nickname") + " "
                + wb.getString("sex") + " " + wb.getString("headimgurl") + " " + wb.getString("refresh_token"));
    }

    @Test
    public void cancelJPushAliasClearsTheAlias() {
        JPushInterface.setAlias(app, 1, "house-1");
        xview.xviewCancelJPushAlias();
        assertNull(JPushInterface.getAlias(app));
    }

    /** parseJsData/jsDataException as the RongCloud bridge uses them: missing keys answer -1; bad JSON answers no stale callback. */
    @Test
    public void badPageDataAnswersMinusOneAndNeverAStaleCallback() throws Exception {
        xview.xviewPushSessionView("{sessionType:'P2P',callback:'cbChat'}");
        JSONObject out = answer("cbChat");
        assertEquals("-1", out.getString("code"));
        // A missing key answers -1 and echoes the page's data as a JSON string.
        assertEquals("P2P", new JSONObject(out.getString("data")).getString("sessionType"));

        String last = shadowOf(webView).getLastEvaluatedJavascript();
        xview.xviewPushSessionView("{not json");
        // Unparseable input has no callback name to answer, so the last evaluated script stays the
        // same.
        assertEquals(last, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void screenOffOpensOnePixelAndJobStartsKeepAliveServices() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off broadcast is handled on the main looper, which must run before the pixel
        // activity shows up as started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent pixel = shadowOf(app).getNextStartedActivity();
        assertEquals(SinglePixelActivity.class.getName(), pixel.getComponent().getClassName());
        SinglePixelActivity single = Robolectric.buildActivity(SinglePixelActivity.class, pixel).create().get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen-on broadcast finishes the one-pixel activity.
        assertTrue(single.isFinishing());

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(AliveJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());
        // The job is started by hand with no parameters, and runService then checks that
        // DaemonService and PlayerMusicService were started in that order.
        Robolectric.buildService(AliveJobService.class).create().get().onStartJob(null);
        runService(DaemonService.class);
        runService(PlayerMusicService.class);
    }
}
