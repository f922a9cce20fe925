package com.cydedex.callback;

/**
 * Receives what a VideoPlayer reports: play results and state changes (keyed by the type codes
 * VideoPlayer uses), the end of a stream, and decoded or raw media data. Every method is optional.
 */
public interface PlayerCallback {

    /** A finished operation of the given type (1 start, 2 stop, 6/7 sound, 13/14 record, 15 create, 16 first frame, 17 destroy). */
    default void onPlayStateChanged(int type, boolean success, String desc) {
    }

    /** A state change requested by the app (1 play, 2 sound, 16 record), with the new state. */
    default void onPlayStateChanged(int type, int state) {
    }

    /** The stream ended: 1 broken, 2 finished, 3 recording broken. */
    default void onTerminated(int type, String desc) {
    }

    default void onVideoData(byte[] y, byte[] u, byte[] v, int lineSize) {
    }

    default void onAudioData(byte[] data, int size) {
    }

    default void onRawData(byte[] data, int length, int frameType) {
    }

    default void onRenderRgb(int[] data, int lineSize) {
    }

    default void onVideoSizeChanged(int width, int height) {
    }

    default void OnAbsoluteTime(int time) {
    }
}
