/*
 * Thin wrapper over EventBus.getDefault(). Sticky events are kept one per event class, so a new
 * sticky Event replaces the previous one whatever its code. removeStickyEvent drops the stored
 * event only if it equals the one passed.
 */
package com.obretor.zhwy.task.event;

import org.greenrobot.eventbus.EventBus;

/**
 * Hands events to the default EventBus.
 */
public class EventBusUtil {

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void sendStickyEvent(Event event) {
        EventBus.getDefault().postSticky(event);
    }

    public static void removeStickyEvent(Event event) {
        EventBus.getDefault().removeStickyEvent(event);
    }
}
