/*
 * A started service that builds one static AudioTrack of silence on its first start, loops it
 * without end, and releases it when destroyed. START_STICKY asks the system to recreate the
 * service if it is killed.
 */
package com.obretor.zhwy.task.keepalive.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;

/**
 * Keep-alive service that plays one second of silence in a loop (no media file needed).
 */
public class PlayerMusicService extends Service {
    private AudioTrack mTrack;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the existing track, so only one loop plays.
        if (mTrack == null) {
            // 8000 zero samples at 8000 Hz mono make one second of silence; at 16 bits each that
            // is 16000 bytes, the buffer size passed below.
            short[] silence = new short[8000];
            mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, silence.length * 2, AudioTrack.MODE_STATIC);
            mTrack.write(silence, 0, silence.length);
            // Plays only where the device took the static buffer.
            if (mTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                // The loop runs from frame 0 to frame 8000, and a count of -1 repeats it forever.
                mTrack.setLoopPoints(0, silence.length, -1);
                mTrack.play();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mTrack != null) {
            mTrack.release();
        }
        super.onDestroy();
    }
}
