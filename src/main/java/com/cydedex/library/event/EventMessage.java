package com.cydedex.library.event;

/**
 * <p>A message posted on the {@link EventBus}: a code in {@code what}, with an optional object and
 * int argument.</p>
 */
public class EventMessage {

    public int what;
    public Object obj;
    public int arg1;

    public EventMessage() {
    }

    public EventMessage(int what) {
        this.what = what;
    }

    public EventMessage(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }
}
