/*
 * A JobScheduler job that starts the daemon and silent-music services through TaskHelper and
 * reports its work as finished at once.
 */
package com.obretor.zhwy.task.keepalive.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.obretor.zhwy.task.TaskHelper;

/**
 * The scheduled keep-alive job: (re)starts DaemonService and PlayerMusicService.
 */
public class AliveJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        TaskHelper.startDaemonService(this);
        TaskHelper.startPlayMusicService(this);
        // False tells JobScheduler the work is already done, so the job is released right after
        // both start calls.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
