package com.obretor.zhwy.task.keepalive.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keep-alive service: a started service that asks to be restarted when killed.
 */
public class DaemonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
