/*
 * Defines what views on the play screen implement to follow a device player. bind hands them the
 * controlling fragment, the player and a listener for toolbar clicks. After that, the player side
 * pushes play statuses, device updates, display configuration changes and numeric messages to
 * them. Implementers also receive methods declared by BaseCallback, which the views here override
 * as onFrameSizeChanged, onPlayError and onPlayResult.
 */
package com.cydedex.ui.media.callback;

import android.content.res.Configuration;
import android.os.Message;

import com.cydedex.callback.BaseCallback;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.ui.media.play.BasePlayFragment;

/**
 * The generic callback interface can be used by each component.
 *
 */
public interface CameraViewCallback extends BaseCallback {

    /***
     * Player status
     */
    enum PlayStatus {
        /**
         * Lists every state the player reports through onStatusChanged; the action bar reacts only
         * to a subset and ignores the rest.
         */
        STATUS_INITIAL,
        STATUS_INIT_DATE,
        STATUS_CHANGE_DATE,
        STATUS_REFRESH_DEV_INFO,
        STATUS_UPDATE_DEV_INFO,
        STATUS_START_PLAY,
        STATUS_DO_PLAYING,
        STATUS_DO_WAKE_UP,
        STATUS_PAUSE_PLAYING,
        STATUS_RESUME_PLAYING,
        STATUS_STOP_PLAYING,
        STATUS_PLAY_FINISHED,
        STATUS_DRAG_TIME,
        STATUS_CHANGE_STREAM,
        STATUS_OFFLINE,
        STATUS_PERMISSION_LIMITED,
        STATUS_CAMERA_OFF,
        STATUS_CAMERA_OPENING,
        STATUS_CAMERA_OPEN_FAILED,
        STATUS_CONNECTION_BROKEN,
        STATUS_CONNECTED_TIME_OUT,
        STATUS_PLAY_FAILED,
        STATUS_WAKE_UP_FAILED,
        STATUS_SLEEP,
        STATUS_RECORD_BROKEN,
        STATUS_NO_RECORD,
        STATUS_GET_RECORD_FAILED,
        STATUS_NOT_SUB_CLOUD_SERVICE,
        STATUS_SUB_CLOUD_SERVICE_EXPIRED,  // 云存储已过期
        STATUS_NO_RECORD_CLOUD,            // 无云录像
        STATUS_NO_RECORD_CLOUD_NOW,        // 此时段无云录像
        STATUS_NETWORK_UNAVAILABLE,         //网络不可用
        STATUS_SHOW_ALERT_VIEW,
        STATUS_HIDE_ALERT_VIEW,
        STATUS_START_PLAY_H264,
        STATUS_START_PLAY_H265,
        STATUS_START_CRUISE_ON,         //巡航开启
        STATUS_START_CRUISE_OFF,        //巡航关闭
        STATUS_START_CRUISE_TRACE_ON,
        STATUS_START_CRUISE_TRACE_OFF,
        STATUS_START_CRUISE_PRIVATE_ON,
        STATUS_START_CRUISE_PRIVATE_OFF,
    }

    void onStatusChanged(final PlayStatus status);

    void onSwitchCamera();

    void onPreviewChanged(int flag);

    void onDeviceUpdated(final DeviceItem item);

    /**
     * The int selects the message kind, and the action bar here reads its payload from the
     * Message's what field.
     */
    void onMessage(final int msg, final Message arg);

    /**
     * Control visibility of the view when changing screen.
     */
    default void onVisibilityModeChanged(int mode) {
    }

    void bind(BasePlayFragment controller, DevicePlayer player, ActionListener listener);

    /**
     * Replaces the player given to bind without touching the controller or listener.
     */
    void setPlayer(DevicePlayer player);

    void onDisplayConfigChanged(Configuration config);
}
