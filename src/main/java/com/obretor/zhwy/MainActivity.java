/*
 * Hosts the app's main web page in an AgentWeb view and runs the startup sequence around it:
 * storage permissions, then a guide fragment on first run or a splash screen otherwise, then an
 * optional timed splash advert before the splash layout is hidden. Leaving the splash is gated by
 * two flags: firstLoadUrlFinish, set when the page first loads, and mAdShowStatus, set by the
 * countdown, a skip or tap, or a missing or failed advert image. After the splash hides, advert
 * metadata is fetched and its picture cached on external storage for the next launch. Push intents
 * and back presses are forwarded to page script, and after state is saved the FragmentManager's
 * noteStateNotSaved is invoked through reflection.
 */
package com.obretor.zhwy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.just.agentwebX5.AgentWeb;
import com.lishide.nohttputils.nohttp.HttpListener;
import com.obretor.zhwy.common.AppConfig;
import com.obretor.zhwy.common.BaseWebActivity;
import com.obretor.zhwy.http.net.HttpClient;
import com.obretor.zhwy.task.keepalive.receiver.ScreenReceiverUtil;
import com.obretor.zhwy.task.keepalive.utils.JobSchedulerManager;
import com.obretor.zhwy.task.keepalive.utils.ScreenManager;
import com.obretor.zhwy.task.permission.MPermissionUtils;
import com.obretor.zhwy.task.permission.PermissionReq;
import com.obretor.zhwy.task.rongcloud.RongCloudWebViewJavaScriptFunction;
import com.obretor.zhwy.task.sys.NetworkUtil;
import com.obretor.zhwy.task.x5webview.CustomSettings;
import com.obretor.zhwy.task.x5webview.WebViewJavaScriptFunction;
import com.obretor.zhwy.ui.fragment.GuideFragment;
import com.obretor.zhwy.ui.view.MainCommonIndicator;
import com.obretor.zhwy.util.FileUtils;
import com.obretor.zhwy.util.MLogUtils;
import com.obretor.zhwy.util.SharedPreferencesUtil;
import com.obretor.zhwy.util.UIUtil;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseWebActivity implements GuideFragment.FragmentListener {

    /**
     * Set only in showGuideFragment; removeFragment uses it, so the guide must have been shown
     * before removeFragment is called.
     */
    private GuideFragment mGuideFragment;
    private FragmentManager mFragmentManager;
    //管理屏幕锁屏状态的 receiver
    private ScreenReceiverUtil mScreenListener;
    private ScreenManager mScreenManager;
    private JobSchedulerManager mJobManager;

    /**
     * The lookup result and its receiver are cached after the first successful lookup, so later
     * saves call the method without repeating the reflection.
     */
    private Method noteStateNotSavedMethod;
    private Object fragmentMgr;
    /**
     * Simple class names at which the superclass walk in invokeFragmentManagerNoteStateNotSaved
     * stops; the mFragments field is then read from that class.
     */
    private String[] activityClassName = {"Activity", "FragmentActivity"};

    private ImageView imgSplash;
    private TextView ad_time_tv;
    /**
     * Seconds left on the advert countdown; showImageSplash sets it to at least 3, and each
     * mHandler tick lowers it by one.
     */
    private int time;

    //监听锁屏状态 广播
    private ScreenReceiverUtil.SreenStateListener mScreenListenerer = new ScreenReceiverUtil.SreenStateListener() {
        @Override
        public void onSreenOn() {
            // 开屏
            mScreenManager.finishActivity();
        }

        @Override
        public void onSreenOff() {
            // 锁屏
            mScreenManager.startActivity();
        }

        @Override
        public void onUserPresent() {
            // 解锁，暂不用
        }
    };
    /**
     * True for 2000 ms after a back press on the root page; a second press inside that window
     * sends the task to the background.
     */
    private boolean quit = false;
    protected FrameLayout mFrameLayout;
    protected FrameLayout mWebFrameLayout;
    protected boolean isHaveLinkMessage;//判断是否是通知跳转或首页导航跳转
    boolean isLoadSplash = false;
    /**
     * Second gate for leaving the splash: the polling runnable in showSplash calls enterToMain
     * only once this and firstLoadUrlFinish are both true.
     */
    private boolean mAdShowStatus = false;
    /**
     * Set when no usable cached splash image was found, so downSaveAdvertising downloads the
     * picture even when the server does not mark it as new.
     */
    private boolean isDownLoadSplash = false;

    /**
     * Countdown ticks once per second. With time 3 the label shows 2, then 1, then 0 on successive
     * ticks, and the fourth tick, finding time at 0, sets mAdShowStatus, so the advert stays up
     * about four seconds.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 计时结束
            if (time <= 0) {
                mAdShowStatus = true;
                // 跳转到主页
                if (mHandler != null && mHandler.hasMessages(0)) {
                    mHandler.removeMessages(0);
                    mHandler = null;
                }
            } else {
                time = time - 1;
                ad_time_tv.setText(time + "s 跳过");
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initViews() {
        mWebFrameLayout = (FrameLayout) findViewById(R.id.web_container);
        // The page starts loading before the permission request, so it loads while the user
        // answers; init runs only after storage permissions are granted.
        loadUrl(new MainCommonIndicator(context), new CustomSettings());
        this.imgSplash = (ImageView) this.findViewById(R.id.img_splash);
        this.ad_time_tv = (TextView) this.findViewById(R.id.ad_time_tv);
        requestBasicPermission();
    }

    @Override
    public void initListeners() {
        // 开启屏幕监听
        mScreenListener = new ScreenReceiverUtil(this);
        mScreenManager = ScreenManager.getScreenManagerInstance(this);
        mScreenListener.setScreenReceiverListener(mScreenListenerer);
        // 开启JobScheduler
        mJobManager = JobSchedulerManager.getJobSchedulerInstance(this);
        mJobManager.startJobScheduler();
        // 动态申请权限
        MPermissionUtils.requestPermissionsResult(this, 1, new String[]{"android.permission.RECORD_AUDIO"}
                , new MPermissionUtils.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                    }

                    @Override
                    public void onPermissionDenied() {
                        MPermissionUtils.showTipsDialog(MainActivity.this);
                    }
                });
    }

    private void init() {
        //是否已启动过APP（第一次启动）
        showSplash(0);
        boolean userGuide = SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false);
        if (userGuide) {
            showSplash(0);
        } else {
            showGuideFragment(null);
        }
    }

    /**
     * The page script reaches mFunction under the name xview, so that name must not change.
     */
    private void loadUrl(MainCommonIndicator mainCommonIndicator, CustomSettings mCustomSettings) {
        // The view fills mWebFrameLayout, uses the custom progress indicator and the base class's
        // title, chrome and view clients, runs in strict security mode and loads getUrl()
        // immediately.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(mWebFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .customProgress(mainCommonIndicator)
                .setWebSettings(mCustomSettings)
                .setReceivedTitleCallback(mCallback)
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setSecutityType(AgentWeb.SecurityType.strict)
                .createAgentWeb()
                .ready()
                .go(getUrl());
        if (mAgentWeb != null) {
            //注册js方法到xview对象，供js调用java.
            mFunction = new RongCloudWebViewJavaScriptFunction(mAgentWeb, context, this, this);
            mAgentWeb.getJsInterfaceHolder().addJavaObject("xview", mFunction);
        }
    }

    @Override
    public void initData() {
        SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false);
    }

    @Override
    public String getUrl() {
        return AppConfig.WWW_URL;
    }

    /**
     * 极光推送重定向
     */
    private void redirectTo() {
        // The message is only stored here with isHaveMessage set; onResume delivers it to the page
        // once the first page load has finished.
        Intent intent = getIntent();
        if (intent.hasExtra("JPUSH_MESSAGE")) {
            String jpushMessage = intent.getStringExtra("JPUSH_MESSAGE");
            //push jpushMap中
            jpushMap.put("xviewReceiveJPush", WebViewJavaScriptFunction.putReturnJsData("0", jpushMessage, "success"));
            isHaveMessage = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        redirectTo();
    }

    @Override
    protected void onResume() {
        // If the page has not finished its first load, the stored push stays pending and is
        // delivered on a later resume.
        if (isHaveMessage && firstLoadUrlFinish) {
            callBackJsByAndroid("xviewReceiveJPush", jpushMap.get("xviewReceiveJPush"));
            isHaveMessage = false;
        }
        // isSetting is set on return from the app settings screen, so permissions are checked
        // again there, once per return.
        if (isSetting) {
            MLogUtils.d("onResume requestBasicPermission");
            isSetting = false;
            requestBasicPermission();
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so the activity's default back handling never runs; the page
        // gets xviewWebBack on every press and handles its own history, while the double-press
        // exit applies only when the web view cannot go back. Other keys return false.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mAgentWeb != null) {
                if (!mAgentWeb.getWebCreator().get().canGoBack()) {
                    exitByDoubleClick();    // 判断是否连续点击退出 APP
                }
                callBackJsByAndroid("xviewWebBack", "");    // Android 调用 JS 语法
            }
            return true;
        }
        return false;
    }

    /**
     * 连续点击退出程序
     */
    private void exitByDoubleClick() {
        if (!quit) {
            quit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // The timer runs on a daemon thread and only clears quit, so leaving the screen does
            // not hold the process open.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    quit = false;
                }
            }, 2000);
        } else {
            quit = false;
            // The task is moved to the background rather than finished, so the activity and its
            // loaded page survive.
            this.moveTaskToBack(true);
        }
    }

    /**
     * 显示引导页
     *
     * @param bundle
     */
    private void showGuideFragment(Bundle bundle) {
        // The splash image is hidden so the guide fragment added into the container is visible;
        // showSplash(1) later reverses this.
        imgSplash.setVisibility(View.GONE);
        mFragmentManager = getSupportFragmentManager();
        mFrameLayout = (FrameLayout) findViewById(R.id.container);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.add(R.id.container, mGuideFragment = GuideFragment.getInstance(bundle), GuideFragment.class.getName());
        ft.commit();
    }

    public void removeFragment() {
        // onDetach is called directly before the removal transaction is committed.
        mGuideFragment.onDetach();
        mFragmentManager.beginTransaction().remove(mGuideFragment).commit();
    }

    /**
     * 首次页面加载完成
     *
     * @param isLoadingFinish
     */
    @Override
    protected void firstLoadingFinish(boolean isLoadingFinish) {
        super.firstLoadingFinish(isLoadingFinish);
        // With the guide already seen, the cached splash image is shown from <external
        // storage>/<package>/image/splash. On first run the advert wait is marked done at once, so
        // the poll started by showSplash(1) waits only for the page.
        if (isLoadingFinish) {
            //启动页显示成功，第一次加载完成
            boolean isGuide = SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false);
            if (isGuide) {
                showImage(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/" + "image" + "/" + "splash");
            } else {
                mAdShowStatus = true;
            }
        }
    }

    @Override
    public void showSplash(int status) {
        imgSplash.setVisibility(View.VISIBLE);
        // Status 1 comes from the guide fragment finishing: the fragment is removed and its
        // container hidden before polling starts; status 0 only shows the splash and polls.
        if (status == 1){
            //移除引导页
            Single.create(new SingleOnSubscribe<Boolean>() {
                @Override
                public void subscribe(@NonNull SingleEmitter<Boolean> e) throws Exception {
                    MLogUtils.i(TAG, "subscribe...");
                    removeFragment();
                    e.onSuccess(true);
                }
            }).observeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Boolean>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                            MLogUtils.i("onSubscribe...");
                        }

                        @Override
                        public void onSuccess(@NonNull Boolean aBoolean) {
                            MLogUtils.i("onSuccess...");
                            mFrameLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            MLogUtils.i("onError...");
                        }
                    });
        }
        final Handler handler = new Handler();
        // Checks the two gates every 100 ms. If the page loads at 1.2 s and the countdown ends at
        // 4 s, enterToMain runs at the first check after 4 s and the runnable stops reposting.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (firstLoadUrlFinish && mAdShowStatus) {
                    enterToMain();
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.post(runnable);
    }

    private void getAdvertising() {
        String advertisingUrl = UIUtil.getString(R.string.splash_url);
        // An empty splash_url resource turns the advert feature off. isLoadSplash is set before
        // the request, so enterToMain does not start a second fetch from this activity.
        if (!TextUtils.isEmpty(advertisingUrl)) {
            isLoadSplash = true;
            int splashCode = SharedPreferencesUtil.getInt("splash_code", 0);
            Map<String, Object> splashMap = new HashMap<String, Object>();
            // Sends the last stored splash_code as count; it is 0 until a response has been saved.
            splashMap.put("count", splashCode);
            HttpClient.newInstance().get(context, 0, advertisingUrl, splashMap,
                    new HttpListener<String>() {
                        @Override
                        protected void onSucceed(int what, String result) {
                            downSaveAdvertising(result);
                        }

                        @Override
                        protected void onFailed(int what, String message) {

                        }
                    }
                    , false, false, String.class);
        }
    }

    private void downSaveAdvertising(String result) {
        // Expects a JSON object whose data member holds time, count, link, isNew and pic. The
        // first three are stored for the next launch; pic is downloaded when isNew is 1 or when
        // this launch found no usable cached image.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!TextUtils.isEmpty(jsonObject.optString("data"))) {
                    jsonObject = jsonObject.optJSONObject("data");
                    SharedPreferencesUtil.saveInt("splash_time", jsonObject.optInt("time"));
                    SharedPreferencesUtil.saveInt("splash_code", jsonObject.optInt("count"));
                    SharedPreferencesUtil.saveString("splash_link", jsonObject.optString("link"));
                    if (jsonObject.optInt("isNew") == 1) {
                        saveImage(jsonObject.optString("pic"));
                    } else if(isDownLoadSplash){
                        saveImage(jsonObject.optString("pic"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveImage(String path) {
        // The name gets a leading slash: ".../img/a.png" gives "/a.png", which is appended
        // straight to the directory path.
        final String fileName = "/" + path.substring(path.lastIndexOf("/") + 1);
        // The download runs on an io thread: Glide's downloadOnly blocks in get() and returns its
        // own cached file, which is then copied into the splash directory.
        Flowable.just(path).subscribeOn(Schedulers.io()).map(new Function<String, File>() {
            @Override
            public File apply(@NonNull String url) throws Exception {
                return Glide.with(context).load(url).downloadOnly(720, 1280).get();
            }
        }).observeOn(Schedulers.io()).subscribe(new Consumer<File>() {
            @Override
            public void accept(@NonNull File file) throws Exception {
                // Files of 100 bytes or less are ignored. The directory is emptied before the
                // copy, so it holds only one image and showImage's first entry is that image.
                if (file.length() > 100) {
                    String path = file.getPath();
                    String splashFilePath = Environment.getExternalStorageDirectory() + "/"
                            + context.getPackageName() + "/image/splash";
                    if (FileUtils.createOrExistsDir(splashFilePath)) {
                        if (FileUtils.deleteFilesInDir(splashFilePath)) {
                            FileUtils.copyFile(path, splashFilePath + fileName);
                        }
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                // A failed download keeps the cached splash as it is.
                e.printStackTrace();
            }
        });
    }

    private void showImage(String path) {
        // A missing or empty directory, or a first entry that is not a file, leads to showAd(""),
        // which ends the advert wait and flags a fresh download.
        List<File> files = FileUtils.listFilesInDir(path);
        if (files != null && files.size() > 0) {
            // 显示
            File splashFile = files.get(0);
            if (FileUtils.isFile(splashFile)) {
                showAd(splashFile.getAbsolutePath());
            } else {
                showAd("");
            }
        } else {
            showAd("");
        }
    }

    private void enterToMain() {
        MLogUtils.i("onSuccess...firstLoadUrlFinish");
        // The splash layout is hidden before the advert fetch, which runs only when the network is
        // connected and no fetch has started yet.
        findViewById(R.id.layout_splash).setVisibility(View.GONE);
        if (NetworkUtil.getNetworkConnectionStatus(context) && !isLoadSplash) {
            getAdvertising();
        }
    }

    private void showAd(final String advertUrl) {
        // An empty path means no advert this launch: the wait ends at once and the next metadata
        // response will download the picture.
        if (TextUtils.isEmpty(advertUrl)) {
            mAdShowStatus = true;
            isDownLoadSplash = true;
        } else {
            WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imgSplash);
            ImageView target = imageViewWeakReference.get();
            if (target != null) {
                Glide.with(context).load(advertUrl).dontAnimate()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // A cached image that fails to load is deleted, so the next launch
                                // finds an empty directory and downloads the picture again.
                                FileUtils.deleteFile(advertUrl);
                                // 广告图加载失败时直接结束启动页
                                mAdShowStatus = true;
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // The countdown starts only once the image is ready, so until one
                                // of the two callbacks runs, mAdShowStatus stays false and the
                                // splash remains.
                                showImageSplash();
                                return false;
                            }

                            private void showImageSplash() {
                                ad_time_tv.setVisibility(View.VISIBLE);
                                ad_time_tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mAdShowStatus = true;
                                    }
                                });
                                imgSplash.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A tap on the advert ends the wait and opens the stored
                                        // link. Links starting with http open in CommonActivity
                                        // with type_key 0; others go to the page script as an
                                        // xviewReceiveJPush payload. An empty link has its key
                                        // removed.
                                        mAdShowStatus = true;
                                        String urlPath = SharedPreferencesUtil.getString("splash_link", "");
                                        if (!TextUtils.isEmpty(urlPath)) {

                                            if (urlPath.startsWith("http")) {
                                                //URL HTTP 跳转 CommonActivity
                                                Bundle bundle = new Bundle();
                                                bundle.putString("url_key", urlPath);
                                                bundle.putInt("type_key", 0);
                                                CommonActivity.startActivity((Activity) context, bundle);

                                            } else {
                                                //非 http 链接交给 JS 处理
                                                jpushMap.put("xviewSplashPush", WebViewJavaScriptFunction.putReturnJsData("0", urlPath, "success"));
                                                isHaveLinkMessage = true;
                                                // The posted runnable runs once; if the page has not
                                                // finished loading by then, nothing is sent and
                                                // isHaveLinkMessage stays true.
                                                Handler handler = new Handler();
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (isHaveLinkMessage && firstLoadUrlFinish) {
                                                            callBackJsByAndroid("xviewReceiveJPush", jpushMap.get("xviewSplashPush"));
                                                            isHaveLinkMessage = false;
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            SharedPreferencesUtil.removeValue("splash_link");
                                        }
                                    }
                                });
                                // The default and floor are both 3 seconds: a stored 1 gives 3, a
                                // stored 5 gives 5.
                                time = SharedPreferencesUtil.getInt("splash_time", 3);
                                if (time < 3) {
                                    time = 3;
                                }
                                ad_time_tv.setText(time + "s 跳过");
                                mHandler.sendEmptyMessageDelayed(0, 1000);
                            }
                        }).into(target);
            }
        }
    }

    /**
     * 请求权限结果，对应于 requestPermissions
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding lets PermissionReq fire the callbacks set up in requestBasicPermission,
        // including init on grant.
        PermissionReq.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Identifies the return from the app settings screen in onActivityResult.
     */
    private final int BASIC_PERMISSION_REQUEST_CODE = 110;
    private final String[] BASIC_PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    private void requestBasicPermission() {
        // A grant starts the splash or guide through init; a denial shows the settings dialog, and
        // nothing else starts startup.
        PermissionReq.with(this).permissions(BASIC_PERMISSIONS).result(new PermissionReq.Result() {
            @Override
            public void onGranted() {
                init();
            }

            @Override
            public void onDenied() {
                onBasicPermissionFailed();
            }
        }).request();
    }

    /**
     * Set when the settings screen returns; onResume clears it and asks for the storage
     * permissions again.
     */
    private boolean isSetting = false;

    public void onBasicPermissionFailed() {
        Toast.makeText(this,
                "请允许手机读写和存储权限才能使用此应用^_^",
                Toast.LENGTH_SHORT).show();
        Dialog dialog = new AlertDialog.Builder(this,
                R.style.buttonDialog).setMessage("您需要在设置里打开手机读写权限。")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:"
                                + getPackageName()));
                        // Opens this app's details screen in the system settings, where the user
                        // can grant the storage permissions by hand.
                        startActivityForResult(intent, BASIC_PERMISSION_REQUEST_CODE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aInterface, int which) {
                        // Cancelling closes the activity, since startup cannot continue without
                        // the storage permissions.
                        finish();
                    }
                }).create();
        // The dialog cannot be dismissed by an outside touch; back is routed to keylistener, so
        // every way out either opens settings or finishes.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(keylistener);
        dialog.show();
    }

    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean isBoolean = false;
            // Only the first back event is acted on, so a held key finishes once; returning true
            // consumes the event so the dialog is not just dismissed.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                finish();
                isBoolean = true;
            }
            return isBoolean;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; onResume asks for permissions again each time this code
        // returns.
        if (BASIC_PERMISSION_REQUEST_CODE == requestCode) {
            isSetting = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Relies on initListeners having run, since that is where mScreenListener is created.
        mScreenListener.stopScreenReceiverListener();
        super.onDestroy();
    }

    // 保存状态后通过反射调用 FragmentManager 的 noteStateNotSaved
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        invokeFragmentManagerNoteStateNotSaved();
    }

    private void invokeFragmentManagerNoteStateNotSaved() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        try {
            // After the first successful lookup the cached method is invoked directly.
            if (noteStateNotSavedMethod != null && fragmentMgr != null) {
                noteStateNotSavedMethod.invoke(fragmentMgr);
                return;
            }
            // Walks up from this class to the first superclass named Activity or FragmentActivity.
            // If neither name is found, the walk reaches null and the exception ends up in the
            // catch below.
            Class cls = getClass();
            do {
                cls = cls.getSuperclass();
            } while (!(activityClassName[0]).equals(cls.getSimpleName())
                    && !(activityClassName[1]).equals(cls.getSimpleName()));

            Field fragmentMgrField = prepareField(cls, "mFragments");
            if (fragmentMgrField != null) {
                fragmentMgr = fragmentMgrField.get(this);
                // The method is found by searching the manager's own class and its superclasses.
                noteStateNotSavedMethod = getDeclaredMethod(fragmentMgr, "noteStateNotSaved");
                if (noteStateNotSavedMethod != null) {
                    noteStateNotSavedMethod.invoke(fragmentMgr);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks only in c itself, not its superclasses; a null class or a missing field both throw
     * NoSuchFieldException, which the caller catches.
     */
    private Field prepareField(Class<?> c, String fieldName) throws NoSuchFieldException {
        if (c == null) {
            throw new NoSuchFieldException();
        }
        try {
            Field f = c.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } finally {
            c.getSuperclass();
        }
    }

    /**
     * Walks from the runtime class up to, but not including, Object and returns the first declared
     * match; null when no class has it. With no parameter types, only a no-argument method
     * matches.
     */
    private Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
        for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                return clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {
                //当前类找不到时继续查找父类
            }
        }
        return null;
    }
}
