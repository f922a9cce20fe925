/*
 * Overlay drawn over a camera player that turns each playback status into a display mode: plain
 * icon and text, loading spinner, camera on/off switch, or a subscribe prompt in two wordings.
 * onStatusChanged records the status as the view's tag, picks a mode and a resource pair, and
 * hands them to showState, which toggles which child views are visible. bind must run first,
 * because the switch mode and all click handling read the stored playState and controller. Clicks
 * are forwarded to the controller as numeric codes. Orientation changes resize text and
 * placeholder ratios only in multi-screen mode.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;

public class SimpleCameraStatusView extends LinearLayout implements View.OnClickListener, CameraViewCallback {
    private boolean isLandscape = false;
    private LinearLayout statusContainer;
    private ImageView statusIcon;
    private TextView infoText;
    private View switchContainer;
    private LoadingSwitch itemSwitch;
    private ProgressBar progressBar;
    private YuvImgView placeholder1;
    private YuvImgView placeholder2;
    private TextView switchInfo;
    private TextView subscribeText;
    private float textSize;
    /**
     * Set through setIsInMultiScreen. While it is false, orientation changes leave the text size
     * and placeholder ratios untouched.
     */
    private boolean inMultiScreen = false;
    /**
     * Supplies the ownership, camera-off, camera-open and retry-blocked state. It is null until
     * bind is called.
     */
    private BasePlayFragment playState;
    private ActionListener controller;

    private Context context;

    public SimpleCameraStatusView(Context context) {
        this(context, null);
    }

    public SimpleCameraStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleCameraStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        // Inflates with this view as the parent and attaches the children, so the findViewById
        // calls below search this view's own layout.
        inflate(context, R.layout.media_view_camera_status_multi, this);

        statusContainer = (LinearLayout) findViewById(R.id.ll_status_container);
        statusIcon = (ImageView) findViewById(R.id.status_iv);
        infoText = (TextView) findViewById(R.id.status_tv_info);
        subscribeText = (TextView) findViewById(R.id.txt_subscribe);

        switchContainer = findViewById(R.id.item_switch_container);
        itemSwitch = (LoadingSwitch) findViewById(R.id.item_switch);

        placeholder1 = (YuvImgView) findViewById(R.id.yuv_placeholder_1);
        placeholder2 = (YuvImgView) findViewById(R.id.yuv_placeholder_2);
        switchInfo = (TextView) findViewById(R.id.item_switch_info);
        progressBar = (ProgressBar) findViewById(R.id.status_progressbar);

        textSize = infoText.getTextSize();

        // These three views are the only ones routed to onClick; infoText and the progress bar
        // take no clicks.
        statusIcon.setOnClickListener(this);
        itemSwitch.setOnClickListener(this);
        subscribeText.setOnClickListener(this);
    }

    private enum DisplayState {
        NORMAL,
        LOADING,
        SWITCH,
        SUBSCRIBE,
        EXPIRED_SUBSCRIBE,
    }

    /**
     * Makes the whole overlay visible, then shows the child set for the state. NORMAL shows only
     * the icon, LOADING adds the spinner, SWITCH adds the switch row, and both subscribe states
     * hide the icon and show the subscribe label. A resource id of zero or less is skipped, so
     * callers pass -1 to keep the current icon or to hide infoText. For example, SWITCH with text
     * -1 shows the off icon and no caption.
     */
    private void showState(DisplayState state, int imageRes, int text) {
        setVisibility(VISIBLE);

        switch (state) {
            case NORMAL:
                progressBar.setVisibility(GONE);
                statusIcon.setVisibility(VISIBLE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(GONE);
                if (imageRes > 0) {
                    statusIcon.setImageResource(imageRes);
                }
                if (text > 0) {
                    infoText.setVisibility(VISIBLE);
                    infoText.setText(text);
                } else {
                    infoText.setVisibility(GONE);
                }
                break;
            case LOADING:
                progressBar.setVisibility(VISIBLE);
                statusIcon.setVisibility(VISIBLE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(GONE);
                if (imageRes > 0) {
                    statusIcon.setImageResource(imageRes);
                }
                if (text > 0) {
                    infoText.setVisibility(VISIBLE);
                    infoText.setText(text);
                } else {
                    infoText.setVisibility(GONE);
                }
                break;
            case SWITCH:
                progressBar.setVisibility(GONE);
                statusIcon.setVisibility(VISIBLE);
                switchContainer.setVisibility(VISIBLE);
                // Requires bind to have run. The toggle is offered only when the device is owned,
                // while the container stays visible either way.
                itemSwitch.setVisibility(playState.deviceItem.isOwned() ? VISIBLE : GONE);
                subscribeText.setVisibility(GONE);
                if (imageRes > 0) {
                    statusIcon.setImageResource(imageRes);
                }
                if (text > 0) {
                    infoText.setVisibility(VISIBLE);
                    infoText.setText(text);
                } else {
                    infoText.setVisibility(GONE);
                }
                break;
            case EXPIRED_SUBSCRIBE:
            case SUBSCRIBE:
                progressBar.setVisibility(GONE);
                statusIcon.setVisibility(GONE);
                switchContainer.setVisibility(GONE);
                subscribeText.setVisibility(VISIBLE);
                // The icon is set even though it is hidden here, so it is already in place when a
                // later state shows it.
                if (imageRes > 0) {
                    statusIcon.setImageResource(imageRes);
                }
                if (text > 0) {
                    infoText.setVisibility(VISIBLE);
                    infoText.setText(text);
                } else {
                    infoText.setVisibility(GONE);
                }
                // Only the expired case rewrites the label; plain SUBSCRIBE leaves whatever text
                // the label currently holds.
                if (state == DisplayState.EXPIRED_SUBSCRIBE) {
                    subscribeText.setText(R.string.go_to_subscribe);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void bind(BasePlayFragment playState, DevicePlayer player, ActionListener controller) {
        // The player argument is not kept; only the state fragment and the controller are needed
        // for display and clicks.
        this.playState = playState;
        this.controller = controller;
    }

    @Override
    public void setPlayer(DevicePlayer player) {}

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_switch) {
            // The numeric codes are passed as they are, and the controller gives them meaning.
            controller.onItemClick(32);
        } else if (v.getId() == R.id.status_iv) {
            // While retries are blocked, a tap on the status icon does nothing.
            if (playState.isRetryBlocked()) {
                return;
            }
            Message msg = new Message();
            // The tag is the last PlayStatus from onStatusChanged, so the controller sees which
            // status was showing when the user tapped. It is null if no status has arrived yet.
            msg.obj = getTag();
            controller.onMessage(524288, msg);
        } else if (v.getId() == R.id.txt_subscribe) {
            controller.onItemClick(262144);
        }
    }

    @Override
    public void onDisplayConfigChanged(Configuration newConfig) {
        // In multi-screen mode, portrait passes true to setSmallTextSize and any other orientation
        // passes false. Outside multi-screen mode only the flag is updated.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        if (inMultiScreen) {
            setSmallTextSize(isLandscape);
        }
    }

    public void setIsInMultiScreen(boolean mode) {
        inMultiScreen = mode;
    }

    /**
     * Both branches set 10 sp text; they differ only in the placeholder aspect ratio.
     */
    public void setSmallTextSize(boolean isVertical) {
        if (isVertical) {
            infoText.setTextSize(10);
            subscribeText.setTextSize(10);
            // 16/9 gives about 1.78, whatever the screen size.
            placeholder1.setViewRatio(16.0f / 9);
            placeholder2.setViewRatio(16.0f / 9);
        } else {
            infoText.setTextSize(10);
            subscribeText.setTextSize(10);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Multiplying by 1.0f forces float division. A 1080x2400 screen gives 0.45, and a
            // 2400x1080 one gives 2.22.
            float ratio = (metrics.widthPixels * 1.0f) / metrics.heightPixels;
            placeholder1.setViewRatio(ratio);
            placeholder2.setViewRatio(ratio);
        }
    }

    @Override
    public void onStatusChanged(PlayStatus status) {
        // Tagging comes before the switch, so a status with no case here is still recorded for the
        // status-icon click.
        setTag(status);
        switch (status) {
            case STATUS_INITIAL:
            case STATUS_INIT_DATE:
            case STATUS_CHANGE_DATE:
            case STATUS_REFRESH_DEV_INFO:
            case STATUS_START_PLAY:
            case STATUS_DO_WAKE_UP:
            {
                showState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_video_loading);
            }
            break;
            case STATUS_PAUSE_PLAYING:
            {
                // When the camera is off, the pause is ignored and the off state already shown
                // stays.
                if (!playState.isCameraOff()) {
                    showState(DisplayState.NORMAL, R.drawable.icon_play_paused, -1);
                }
            }
            break;
            case STATUS_RESUME_PLAYING:
            {
                // With the camera off, a nonzero open state shows a wait spinner, and an open
                // state of 0 shows the off switch.
                if (playState.isCameraOff()) {
                    if (playState.getCameraOpenState() != 0) {
                        showState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
                    } else {
                        showState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
                    }
                } else {
                    showState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
                }
            }
            break;
            case STATUS_DO_PLAYING: {
                // Once frames play, the overlay hides itself entirely; the next showState call
                // makes it visible again.
                setVisibility(GONE);
            }
            break;
            case STATUS_CHANGE_STREAM:    // 显示切换码流提示
            {
                showState(DisplayState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
            }
            break;
            case STATUS_CAMERA_OFF: // 显示开关
            {
                if (playState.isCameraOff()) {
                    showState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
                }
            }
            break;
            case STATUS_CAMERA_OPENING: // 开启中
            {
                if (playState.getCameraOpenState() == 0) {
                    // The switch state is set before showState, so the row appears already in
                    // state 2. Nothing changes unless the open state is 0.
                    itemSwitch.setState(2);
                    showState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
                }
            }
            break;
            case STATUS_CAMERA_OPEN_FAILED:    // 开启失败
            {
                // Unlike the opening case, a failure updates the switch to state 3 whatever the
                // open state is.
                itemSwitch.setState(3);
                showState(DisplayState.SWITCH, R.drawable.play_status_turnoff, -1);
            }
            break;
            case STATUS_OFFLINE:    // 设备离线
            {
                // From here on, each status maps to a fixed icon and message with no checks on
                // playState.
                showState(DisplayState.NORMAL, R.drawable.play_status_offline, R.string.txt_play_status_offline);
            }
            break;
            case STATUS_PERMISSION_LIMITED:    // 无权限
            {
                showState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.txt_play_status_limited);
            }
            break;
            case STATUS_CONNECTION_BROKEN:    // 链接断开
            {
                showState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_connect_broken);
            }
            break;
            case STATUS_CONNECTED_TIME_OUT:    // 链接连接超时
            {
                showState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_play_connection_timeout);
            }
            break;
            case STATUS_PLAY_FAILED: {
                showState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_video_play_failed);
            }
            break;
            case STATUS_WAKE_UP_FAILED:    // 唤醒失败
            {
                showState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_wake_up_failed);
            }
            break;
            case STATUS_SLEEP: {
                showState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_sleep);
            }
            break;
            case STATUS_NO_RECORD:    // 无录像
            {
                showState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.tip_sdplay_no_record);
            }
            break;
            case STATUS_GET_RECORD_FAILED:    // 获取录像失败
            {
                showState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.txt_get_record_list_failed);
            }
            break;
            case STATUS_NOT_SUB_CLOUD_SERVICE: {
                showState(DisplayState.SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service);
            }
            break;
            case STATUS_SUB_CLOUD_SERVICE_EXPIRED: {
                showState(DisplayState.EXPIRED_SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_subscribe_cloud_service_expired);
            }
            break;
            case STATUS_NO_RECORD_CLOUD: {
                showState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist_in_the_day);
            }
            break;
            case STATUS_NO_RECORD_CLOUD_NOW: {
                showState(DisplayState.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist);
            }
            break;
            case STATUS_NETWORK_UNAVAILABLE: {
                showState(DisplayState.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
            }
            break;
        }
    }

    /**
     * The remaining callbacks and item setters accept their arguments and change nothing. The
     * overlay reacts only to status, orientation and multi-screen changes.
     */
    @Override
    public void onVisibilityModeChanged(int mode) {
    }

    @Override
    public void onSwitchCamera() {
    }

    public void setItemsVisibility(int type, int visibility) {

    }

    public void setItemsEnable(int type, boolean enable) {

    }

    public void setItemsSelected(int type, boolean selected) {

    }

    public void setItemsImageRes(int type, int res) {

    }

    @Override
    public void onFrameSizeChanged(int progress, int total) {
    }

    @Override
    public void onMessage(int what, Message msg) {

    }

    @Override
    public void onPlayError(int what, String info) {

    }

    @Override
    public void onPlayResult(int code, boolean retry, String message) {

    }

    /**
     * Ownership is read from playState each time the switch mode is shown, so no device copy is
     * kept here.
     */
    @Override
    public void onDeviceUpdated(DeviceItem devItem) {
    }

    @Override
    public void onPreviewChanged(int previewType) {

    }
}
