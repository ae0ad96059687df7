package com.zty.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

/** Stands in for the zty phone helper: lights the screen and lifts the keyguard for a call, and gives both back. */
public class PhoneUtil {
    private static PowerManager.WakeLock sWakeLock;
    private static KeyguardManager.KeyguardLock sKeyguardLock;

    public static void wakeAndUnlock(Context context, boolean wake) {
        if (sWakeLock != null && sWakeLock.isHeld()) sWakeLock.release();
        if (sKeyguardLock != null) sKeyguardLock.reenableKeyguard();
        sWakeLock = null;
        sKeyguardLock = null;
        if (!wake) return;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "PhoneUtil:call");
        sWakeLock.acquire();
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        sKeyguardLock = km.newKeyguardLock("PhoneUtil");
        sKeyguardLock.disableKeyguard();
    }
}
