package com.libcore;

/**
 * Stand-in for the native video SDK's global callback: events that belong to no handle (access
 * server, conversions, LAN scans) arrive here as ZEventCode ordinals with a JSON text.
 */
public interface GlobalObserver {

    void OnGlobalEvent(int code, String content);

    /** Listener that the app's ServerEngine hands each global event to, already decoded. */
    interface OnServerObserver {
        void onEvent(ZEventCode code, String content);
    }
}
