/*
 * Registers one dynamic broadcast receiver for screen-on, screen-off and user-present broadcasts
 * and routes each to the matching method of a single listener. setScreenReceiverListener must run
 * before stopScreenReceiverListener, because the stop call unregisters the receiver that the set
 * call stored.
 */
package com.obretor.zhwy.task.keepalive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a listener when the screen goes on or off and when the user unlocks the phone.
 */
public class ScreenReceiverUtil {
    private final Context mContext;
    private SreenStateListener mListener;
    private BroadcastReceiver mReceiver;

    public ScreenReceiverUtil(Context context) {
        mContext = context;
    }

    public void setScreenReceiverListener(SreenStateListener listener) {
        mListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // The new receiver is kept in mReceiver so that stopScreenReceiverListener unregisters
        // exactly this instance.
        mContext.registerReceiver(mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver reads mListener when a broadcast arrives, so it uses the listener
                // from the latest set call.
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mListener.onSreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mListener.onSreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    mListener.onUserPresent();
                }
            }
        }, filter);
    }

    public void stopScreenReceiverListener() {
        // Needs a prior setScreenReceiverListener call so that mReceiver holds the registered
        // receiver.
        mContext.unregisterReceiver(mReceiver);
    }

    public interface SreenStateListener {
        void onSreenOn();

        void onSreenOff();

        void onUserPresent();
    }
}
