/*
 * Lets a player report readiness, player swaps, status changes, stops, playback progress, results
 * and errors, mostly keyed by preview mode.
 */
package com.cydedex.ui.media.callback;

import com.cydedex.engine.DevicePlayer;

public interface PlayerCallback {

    void onReady(int mediaType);

    void onPlayerChanged(int previewMode, DevicePlayer player);

    void onStatusChanged(int sourceId, CameraViewCallback.PlayStatus playStatus);

    void onStopped(int previewMode);

    void onProgress(int previewMode, int duration, int current);

    void onResult(int previewMode, int result, boolean rep, String msg);

    void onError(int previewMode);
}
