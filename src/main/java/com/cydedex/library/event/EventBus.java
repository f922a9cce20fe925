package com.cydedex.library.event;

/**
 * <p>The app's one event bus, over greenrobot's default bus. Subscribers register an object with
 * {@code @Subscribe} methods taking an {@link EventMessage}.</p>
 */
public class EventBus {

    public static void post(EventMessage msg) {
        org.greenrobot.eventbus.EventBus.getDefault().post(msg);
    }

    public static void register(Object subscriber) {
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
        if (bus.isRegistered(subscriber)) {
            bus.unregister(subscriber);
        }
    }
}
