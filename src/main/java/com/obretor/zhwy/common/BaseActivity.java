/*
 * Base of the app's fragment screens. onCreate records context and TAG, adds the activity to
 * AppManager, then calls setContentView, initViews, initListeners and initData in that order, so
 * each hook can use what the earlier ones set up. Subclasses whose isRegisterEventBus returns true
 * receive EventBus events on the main thread through receiveEvent. onDestroy undoes the
 * registration and the AppManager entry.
 */
package com.obretor.zhwy.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.obretor.zhwy.task.event.Event;
import com.obretor.zhwy.task.event.EventBusUtil;
import com.obretor.zhwy.task.permission.MPermissionUtils;
import com.obretor.zhwy.util.AppManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base screen: runs the setContentView, initViews, initListeners and initData hooks from onCreate,
 * keeps the activity in AppManager and, when asked, on the EventBus.
 */
public abstract class BaseActivity extends FragmentActivity {

    protected Context context;
    protected String TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The runtime class, so each subclass logs under its own name.
        TAG = getClass().getSimpleName();
        AppManager.getAppManager().addActivity(this);
        setContentView();
        initViews();
        initListeners();
        initData();
        // Registration comes after initData, so no event reaches receiveEvent before the screen is
        // built.
        if (isRegisterEventBus()) {
            EventBusUtil.register(this);
        }
    }

    public abstract void setContentView();

    public abstract void initViews();

    public abstract void initListeners();

    public abstract void initData();

    /**
     * Must return the same value in onCreate and onDestroy, or the unregister will not match the
     * register.
     */
    protected boolean isRegisterEventBus() {
        return false;
    }

    /**
     * EventBus finds this inherited method, so a registered subclass has a subscriber method even
     * when it declares none.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        receiveEvent(event);
    }

    public void receiveEvent(Event event) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MPermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        if (isRegisterEventBus()) {
            EventBusUtil.unregister(this);
        }
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
