package com.brirolor.call;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the cloud-call SDK's service: starts/stops the SDK and keeps its listeners (see CloudCall). */
public class CloudCallService {
    private static final List<CloudCallListener> listeners = new CopyOnWriteArrayList<>();

    interface Event {
        void on(CloudCallListener l);
    }

    public static void addCloudCallListener(CloudCallListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeCloudCallListener(CloudCallListener listener) {
        listeners.remove(listener);
    }

    public static void startSDK(Context context, boolean debug) {
        CloudCall.init(context);
    }

    // Stopping the SDK disconnects, ends the call and drops every listener.
    public static void stopSDK(Context context) {
        CloudCall.uninit();
        listeners.clear();
    }

    // Listener callbacks and results run on the main thread.
    static void tell(Event event) {
        post(() -> {
            for (CloudCallListener l : listeners) event.on(l);
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
