package com.cydedex.callback;

/**
 * Common type of the callbacks that screen parts hand to each other: the player events that the
 * play views receive from ui.media.view.CameraViewController.
 */
public interface BaseCallback {

    /** A player or command result: what (1 start, 2 stop, 6/7 sound, 13/14 record, 16 first frame, ...). */
    void onPlayResult(int what, boolean success, String msg);

    /** An error or info text for what. */
    void onPlayError(int what, String msg);

    /** A player state pair: type (1 play, 2 sound, 16 record) and its state, or a progress pair. */
    void onFrameSizeChanged(int what, int value);

    /** The doorbell call state (ui.media.doorbell.CallingController); most views ignore it. */
    default void onCallStateChanged(int state) {
    }
}
