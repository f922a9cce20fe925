package com.cydedex.ui.media.view;

import android.content.res.Configuration;
import android.os.Message;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands every player and status event of a play fragment to all the views added to it, in the
 * order they were added.
 */
public class CameraViewController {
    private final List<CameraViewCallback> views = new ArrayList<>();

    /**
     * A null view (absent from the current layout) is skipped.
     */
    public void addView(CameraViewCallback view) {
        if (view != null && !views.contains(view)) {
            views.add(view);
        }
    }

    public void bind(BasePlayFragment fragment, DevicePlayer player, ActionListener listener) {
        for (CameraViewCallback view : views) {
            view.bind(fragment, player, listener);
        }
    }

    public void setPlayer(DevicePlayer player) {
        for (CameraViewCallback view : views) {
            view.setPlayer(player);
        }
    }

    public void setDevice(DeviceItem device) {
        for (CameraViewCallback view : views) {
            view.onDeviceUpdated(device);
        }
    }

    /**
     * A new channel was chosen: the views drop what they show for the old one.
     */
    public void setChannel(int channel) {
        for (CameraViewCallback view : views) {
            view.onPreviewChanged(channel);
        }
    }

    public void onStatusChanged(CameraViewCallback.PlayStatus status) {
        for (CameraViewCallback view : views) {
            view.onStatusChanged(status);
        }
    }

    public void onMessage(int what, Message msg) {
        for (CameraViewCallback view : views) {
            view.onMessage(what, msg);
        }
    }

    public void onPlayEvent(int what, boolean success, String msg) {
        for (CameraViewCallback view : views) {
            view.onPlayResult(what, success, msg);
        }
    }

    public void onPlayError(int what, String msg) {
        for (CameraViewCallback view : views) {
            view.onPlayError(what, msg);
        }
    }

    /**
     * A player state pair: type (1 play, 2 audio, 16 record) and its new state.
     */
    public void onSizeChanged(int what, int value) {
        for (CameraViewCallback view : views) {
            view.onFrameSizeChanged(what, value);
        }
    }

    /**
     * Play or download progress, passed on as a pair like the player states.
     */
    public void onProgress(int first, int second) {
        for (CameraViewCallback view : views) {
            view.onFrameSizeChanged(first, second);
        }
    }

    /** The doorbell call state (CallingController); views hear it under either name. */
    public void onCallStateChanged(int state) {
        for (CameraViewCallback view : views) {
            view.onCallStateChanged(state);
            view.onVisibilityModeChanged(state);
        }
    }

    public void onSwitchCamera() {
        for (CameraViewCallback view : views) {
            view.onSwitchCamera();
        }
    }

    public void onDisplayConfigChanged(Configuration config) {
        for (CameraViewCallback view : views) {
            view.onDisplayConfigChanged(config);
        }
    }

    /**
     * The views stop their timers and listeners (onSwitchCamera), then the controller forgets
     * them.
     */
    public void release() {
        for (CameraViewCallback view : views) {
            view.onSwitchCamera();
        }
        views.clear();
    }
}
