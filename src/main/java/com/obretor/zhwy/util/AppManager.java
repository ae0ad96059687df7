package com.obretor.zhwy.util;

import android.app.Activity;
import android.content.Context;

import com.obretor.zhwy.task.TaskHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities (BaseActivity adds and removes itself) so they can be closed together.
 */
public class AppManager {
    private static final AppManager sInstance = new AppManager();
    private final List<Activity> mActivities = new ArrayList<>();

    public static AppManager getAppManager() {
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public void finishActivity(Class<?> cls) {
        for (Activity activity : new ArrayList<>(mActivities)) {
            if (activity.getClass() == cls) {
                activity.finish();
            }
        }
    }

    public void finishAllActivity() {
        for (Activity activity : new ArrayList<>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
    }

    /**
     * Closes every activity and stops the keep-alive job and services.
     */
    public void AppExit(Context context) {
        finishAllActivity();
        TaskHelper.stopAllService(context);
    }
}
