/*
 * A singleton that schedules a periodic job for AliveJobService under one fixed job id and cancels
 * it by that id. Each getJobSchedulerInstance call replaces the stored context, which
 * startJobScheduler and stopJobScheduler then use to reach JobScheduler.
 */
package com.obretor.zhwy.task.keepalive.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.obretor.zhwy.task.keepalive.service.AliveJobService;

/**
 * Schedules AliveJobService to run periodically (it restarts the keep-alive services).
 */
public class JobSchedulerManager {
    /**
     * Because the id is fixed, scheduling again replaces the existing job and cancel finds it.
     */
    private static final int JOB_ID = 1;
    private static final JobSchedulerManager sInstance = new JobSchedulerManager();
    private Context mContext;

    public static JobSchedulerManager getJobSchedulerInstance(Context context) {
        // The application context keeps an activity from being held by the static singleton.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void startJobScheduler() {
        // The period of 15 * 60 * 1000 is 900000 ms, or fifteen minutes.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(mContext, AliveJobService.class))
                .setPeriodic(15 * 60 * 1000)
                .build();
        getScheduler().schedule(job);
    }

    public void stopJobScheduler() {
        getScheduler().cancel(JOB_ID);
    }

    private JobScheduler getScheduler() {
        return (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
