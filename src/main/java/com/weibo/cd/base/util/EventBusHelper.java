/*
 * Wraps the default EventBus instance for posting events and for registering and unregistering
 * subscribers. The isRegistered checks turn repeated register or unregister calls into no-ops;
 * EventBus itself throws when a subscriber registers twice.
 */
package com.weibo.cd.base.util;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {

    private static final EventBus eventBus = EventBus.getDefault();

    public static void postEvent(Object event) {
        eventBus.post(event);
    }

    public static void registerEvent(Object subscriber) {
        if (!eventBus.isRegistered(subscriber)) {
            eventBus.register(subscriber);
        }
    }

    public static void unregisterEvent(Object subscriber) {
        if (eventBus.isRegistered(subscriber)) {
            eventBus.unregister(subscriber);
        }
    }
}
