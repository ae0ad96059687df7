package com.obretor.zhwy.task.keepalive.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obretor.zhwy.task.keepalive.ui.SinglePixelActivity;

import java.lang.ref.WeakReference;

/**
 * Opens the one-pixel activity (which keeps the process in the foreground while the screen is off)
 * and closes it again.
 */
public class ScreenManager {
    private static final ScreenManager sInstance = new ScreenManager();
    private Context mContext;
    private WeakReference<Activity> mPixelActivity;

    public static ScreenManager getScreenManagerInstance(Activity activity) {
        sInstance.mContext = activity.getApplicationContext();
        return sInstance;
    }

    /**
     * Called by SinglePixelActivity once it is created.
     */
    public void setSingleActivity(Activity activity) {
        mPixelActivity = new WeakReference<>(activity);
    }

    public void startActivity() {
        mContext.startActivity(new Intent(mContext, SinglePixelActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void finishActivity() {
        Activity activity = mPixelActivity == null ? null : mPixelActivity.get();
        if (activity != null) {
            activity.finish();
            mPixelActivity = null;
        }
    }
}
