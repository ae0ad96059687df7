/*
 * Uploads the phone's position on a schedule. Each start reads its extras, replaces any running
 * schedule with a new single-thread executor, and runs upload once at once and then every
 * interval. upload takes LocationService.getLastLocation, posts it with HttpURLConnection and
 * reports the result to the caller's Messenger. When the Messenger is gone the service stops
 * itself, and onDestroy shuts the executor down.
 */
package com.obretor.zhwy.task.bmap;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obretor.zhwy.task.amap.LocationService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Every "interval" milliseconds posts userToken, latitude and longitude (a form) to "locationUrl"
 * and sends each answer to "messenger" as a MSG_UPLOAD message: arg1 0 with the server's body in
 * obj, or arg1 1 with the error.
 */
public class TrackService extends Service {
    /**
     * Message.what of every upload report.
     */
    public static final int MSG_UPLOAD = 66;
    /**
     * Its single thread runs the uploads one after another; it is replaced on each start.
     */
    private ScheduledExecutorService mExecutor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = intent.getStringExtra("locationUrl");
        final String userToken = intent.getStringExtra("userToken");
        final Messenger messenger = intent.getParcelableExtra("messenger");
        // A new start replaces the running upload.
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // The "interval" period must be positive, because scheduleAtFixedRate throws
        // IllegalArgumentException for zero or less, and a missing extra gives 0.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                upload(url, userToken, messenger);
            }
        }, 0, intent.getLongExtra("interval", 0), TimeUnit.MILLISECONDS);
        // If the service is killed, the system restarts it with the last intent, so uploads resume
        // with the same extras.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    private void upload(String url, String userToken, Messenger messenger) {
        Message msg = Message.obtain(null, MSG_UPLOAD);
        try {
            Location location = LocationService.getLastLocation(this);
            if (location == null) {
                // A missing fix is reported like any other failure, as arg1 1 with this text.
                throw new IOException("no position");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The coordinates are doubles joined with Double.toString, which always writes a dot,
            // so only the token needs URL encoding.
            String form = "userToken=" + URLEncoder.encode(userToken, "UTF-8")
                    + "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            // Codes below 400 read the normal stream and the rest read the error stream; either
            // body goes into obj.
            boolean ok = conn.getResponseCode() < 400;
            try (InputStream in = ok ? conn.getInputStream() : conn.getErrorStream()) {
                // "\\A" matches only the start of the input, so next() returns the whole body in
                // one piece.
                msg.obj = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            msg.arg1 = ok ? 0 : 1;
        } catch (Exception e) {
            // Catching every exception also keeps the schedule running, since scheduleAtFixedRate
            // drops later runs after a task throws.
            msg.arg1 = 1;
            // String.valueOf turns a null exception message into the text "null".
            msg.obj = String.valueOf(e.getMessage());
        }
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            // A RemoteException means the receiving side is gone. The service stops, and onDestroy
            // ends the uploads.
            stopSelf();
        }
    }
}
