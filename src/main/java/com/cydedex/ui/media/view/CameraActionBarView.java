/*
 * Shows a toolbar for the play screen with a stream-quality button, a full-screen button, a
 * multi-screen button, an angle indicator and Wi-Fi and battery indicators. bind reads the
 * controller's device item to choose which buttons appear. After that, play statuses and play
 * results enable or disable the stream button and switch its HD or LD icon through
 * updateStreamButton. Buttons are addressed by bit masks: 4 for stream, 8 for full screen,
 * 0x800000 for the angle indicator and 0x1000000 for multi screen. The same values go back to the
 * ActionListener on click. Status, message and result handling read the controller and player that
 * bind sets.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.NetPlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AngleIndicator;
import com.cydedex.support.widget.lowpower.BatteryLeavelView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.multichannel.MultiChannelPlayFragment;
import com.cydedex.ui.media.play.BasePlayFragment;

/**
 * Camera helper bar.
 */
public class CameraActionBarView extends LinearLayout implements View.OnClickListener, CameraViewCallback {

    private Context context;

    private ImageView streamButton;
    private ImageView fullScreenButton;
    private ImageView multiScreenButton;
    private RelativeLayout container;
    private AngleIndicator angleIndicator;
    private ImageView wifiLevelIcon;
    private ImageView batteryIcon;
    private BatteryLeavelView batteryLevelView;
    private ActionListener actionListener;

    /**
     * Set in bind; it supplies the device item and the play state checked before the stream button
     * is re-enabled.
     */
    private BasePlayFragment mediaController;
    /**
     * Can be swapped through setPlayer; updateStreamButton always reads the current one.
     */
    private DevicePlayer player;

    public CameraActionBarView(Context context) {
        this(context, null);
    }

    public CameraActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Logger.logLocation();
        this.context = context;

        // The layout is inflated into this view, so the lookups below find its own children.
        View.inflate(context, R.layout.media_view_camera_bar, this);
        container = findViewById(R.id.view_camera_bar_container_rl);
        streamButton = findViewById(R.id.item_stream);
        fullScreenButton = findViewById(R.id.item_enter_full_screen);
        multiScreenButton = findViewById(R.id.item_multi_screen);
        angleIndicator = findViewById(R.id.angle_indicator);
        wifiLevelIcon = findViewById(R.id.item_wifi_level);
        batteryIcon = findViewById(R.id.item_battery_leavel);
        batteryLevelView = findViewById(R.id.mBatteryLeavelView);

        context.obtainStyledAttributes(attrs, R.styleable.ViewCameraBar).recycle();

        streamButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        multiScreenButton.setOnClickListener(this);
    }

    public void bind(BasePlayFragment controller, DevicePlayer player, ActionListener listener) {
        this.mediaController = controller;
        this.player = player;
        this.actionListener = listener;

        // Device type 30 shows only full screen (mask 8). Types other than 36 and 37 show both
        // buttons (mask 12 = 4 | 8). Types 36 and 37 keep the layout's own visibility.
        DeviceItem item = controller.getDeviceItem();
        if(item.type() == 30){
            setVisibleItems(8);
        }else if(item.type() != 36 && item.type() != 37){
            setVisibleItems(12);
        }

        // && binds tighter than ||, so the background turns transparent for type 6 without a wide
        // screen, or for types 3 and 8 without a doorbell wide screen.
        if (item.type() == 6 && !item.isWideScreen()
                || (item.type() == 3 || item.type() == 8) && !item.isDoorbellWideScreen()) {
            container.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        boolean multiPlay = controller instanceof MultiChannelPlayFragment;
        // for multi play
        if (multiPlay) {
            // Shows the multi-screen button. The angle-indicator hide that follows has no effect
            // here, because setItemsVisibility skips the indicator for a multi-channel controller;
            // the else branch below hides it instead.
            setItemsVisibility(0x1000000, VISIBLE);
            setItemsVisibility(0x800000, GONE);
        }
        // In live mode, full screen is disabled for the same narrow-screen devices unless the item
        // supports full-screen play.
        if(player.isLiveMode() && !item.isSupportFullScreenPlay() && (item.type() == 6 && !item.isWideScreen()
                || (item.type() == 3 || item.type() == 8) && !item.isDoorbellWideScreen())){
            setItemsEnable(8, false);
        }

        // for angle indicator
        if (item.is180IpcCam() && !multiPlay) {
            AbsPlayView playView = controller.getPlayView();
            if (null != angleIndicator && null != playView && playView instanceof YuvPlayView) {
                angleIndicator.setVisibility(VISIBLE);
                YuvPlayView yuvPlayView = (YuvPlayView) playView;
                yuvPlayView.setPlayerObserver(new AbsPlayView.PlayerObserver() {
                    @Override
                    public void onAngleChanged(float x, float y) {
                        angleIndicator.setAngle(x, y);
                    }
                });
                // Motion sensing starts unless the use_gyroscope preference is false; a missing
                // preference counts as true.
                if(PreferenceHelper2.getBoolean("use_gyroscope", true)){
                    yuvPlayView.initSensor();
                }
            }
        } else {
            angleIndicator.setVisibility(GONE);
        }
    }

    /**
     * Chooses the stream icon from the media type of the underlying player, unwrapping an
     * SbellPlayer to its inner player first. Type 2 shows the HD icon and any other type shows LD.
     * For device type 36 the choice is saved as 2 or 0 under streamtype_ plus the physical id. The
     * button stays enabled only while the device is on, and nothing changes when there is no
     * player.
     */
    private void updateStreamButton() {
        NetPlayer netPlayer = player;
        if (player instanceof SbellPlayer) {
            netPlayer = ((SbellPlayer) player).getDevicePlayer();
        }
        if (null != netPlayer) {
            if (netPlayer.getMediaType() == 2){
                setItemsImageRes(4, R.drawable.play_stream_hd);
                if(mediaController.getDeviceItem().device_type == 36){
                    PreferenceHelper2.getInstance().putInt("streamtype_" + mediaController.getDeviceItem().physical_id, 2);
                }
            }else{
                setItemsImageRes(4, R.drawable.play_stream_ld);
                if(mediaController.getDeviceItem().device_type == 36){
                    PreferenceHelper2.getInstance().putInt("streamtype_" + mediaController.getDeviceItem().physical_id, 0);
                }
            }
            setItemsEnable(4, mediaController.getDeviceItem().isDeviceon());
        }
    }

    @Override
    public void onMessage(int what, Message message) {
        // The what argument selects the case, and message.what carries the payload: the visibility
        // for 4096, the battery level for 12345 and the network level for 23456. Case 34567 shows
        // the charging icon in place of the level bar.
        switch (what) {
            case 4096:
                // Visibility changes apply only when the controller allows controls to toggle.
                if (mediaController.canToggleControls()) {
                    setVisibility(message.what);
                }
                break;
            case 34567:
                batteryIcon.setVisibility(VISIBLE);
                batteryLevelView.setVisibility(GONE);
                batteryIcon.setImageResource(R.drawable.icon_battery_level_charge);
                break;
            case 12345:
                batteryIcon.setVisibility(GONE);
                batteryLevelView.setVisibility(VISIBLE);
                int leaver = message.what;
                batteryLevelView.setProgress(leaver);
                break;
            case 23456:
                int net_type = message.what;
                wifiLevelIcon.setVisibility(VISIBLE);
                // Levels 1 to 4 pick wifi_speed_0 to wifi_speed_3; any other value makes the icon
                // visible with its previous image.
                if(net_type == 1){
                    wifiLevelIcon.setImageResource(R.drawable.wifi_speed_0);
                }else if(net_type == 2){
                    wifiLevelIcon.setImageResource(R.drawable.wifi_speed_1);
                }else if(net_type == 3){
                    wifiLevelIcon.setImageResource(R.drawable.wifi_speed_2);
                }else if(net_type == 4){
                    wifiLevelIcon.setImageResource(R.drawable.wifi_speed_3);
                }
                break;
        }
    }

    @Override
    public void onSwitchCamera() {
    }

    @Override
    public void onPreviewChanged(int flag) {
    }

    @Override
    public void onFrameSizeChanged(int w, int h) {
    }

    @Override
    public void onPlayError(int what, String info) {
    }

    @Override
    public void onVisibilityModeChanged(int mode) {
        Logger.info("11111111111111111113>" + mode);
        // Modes 1, 3, 4 and 5 hide the bar. Mode 2 shows it without the stream and full-screen
        // buttons, and mode 0 shows it with both. Other modes leave it unchanged.
        switch (mode) {
            case 1:
            case 3:
            case 4:
            case 5:
                setVisibility(GONE);
                break;
            case 2:
                setVisibility(VISIBLE);
                setItemsVisibility(12, GONE);
                break;
            case 0:
                setVisibility(VISIBLE);
                setItemsVisibility(12, VISIBLE);
                break;
        }
    }

    @Override
    public void onDeviceUpdated(final DeviceItem item) {
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before bind has set a listener are logged and dropped.
        if (null == actionListener) {
            Logger.error("this.mActionListener == null");
            return;
        }

        int id = v.getId();
        // Each button reports the same bit it is addressed by in the mask methods.
        switch (id) {
            case R.id.item_stream:
                actionListener.onItemClick(4);
                break;
            case R.id.item_enter_full_screen:
                actionListener.onItemClick(8);
                break;
            case R.id.item_multi_screen:
                actionListener.onItemClick(0x1000000);
                break;
        }
    }

    @Override
    public void setPlayer(DevicePlayer player) {
        this.player = player;
    }

    @Override
    public void onPlayResult(int msgId, boolean rep, String msg) {
        // Result 5 refreshes the stream icon on success and shows msg as a toast on failure.
        // Result 13 disables the stream button, and result 14 re-enables it only while the
        // controller is playing.
        switch (msgId) {
            case 5:
                if (rep) {
                    updateStreamButton();
                } else {
                    AppUtil.showShortToast(msg);
                }
                break;
            case 13:
                setItemsEnable(4, false);
                break;
            case 14:
                if (mediaController.isPlaying()) {
                    setItemsEnable(4, true);
                }
                break;
        }
    }

    @Override
    public void onDisplayConfigChanged(Configuration newConfig) {
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // The bar shows only in portrait while the calling controller's state is 0; landscape or
        // any other calling state hides it.
        if (isPortrait && CallingController.getInstance().getState() == 0) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Enable items by bit mask.
     *
     * @param items       4 for the stream button, 8 for the full screen button.
     * @param handleClick true to enable, false to disable.
     */
    public void setItemsEnable(int items, boolean handleClick) {
        if ((items & 4) != 0) {
            streamButton.setEnabled(handleClick);
        }
        if ((items & 8) != 0) {
            fullScreenButton.setEnabled(handleClick);
        }
    }

    public void setItemsImageRes(int items, int resId) {
        if ((items & 4) != 0) {
            streamButton.setImageResource(resId);
            // The content description becomes HD for the HD drawable and LD for any other
            // resource.
            streamButton.setContentDescription(resId == R.drawable.play_stream_hd ? "HD" : "LD");
        }
        if ((items & 8) != 0) {
            fullScreenButton.setImageResource(resId);
        }
    }

    /**
     * Only sets the stream button's enabled state from the flag; no image changes.
     */
    public void setItemsImageRes(boolean isHd) {
        streamButton.setEnabled(isHd);
    }

    /**
     * Set selected status by bit mask.
     *
     * @param items    4 for the stream button, 8 for the full screen button.
     * @param selected true to select, false to unselected.
     */
    public void setItemsSelected(int items, boolean selected) {
        if ((items & 4) != 0) {
            streamButton.setSelected(selected);
        }
        if ((items & 8) != 0) {
            fullScreenButton.setSelected(selected);
        }
    }

    /**
     * Set visibility by bit mask.
     *
     * @param items      4 stream button, 8 full screen button,
     *                   0x800000 angle indicator, 0x1000000 multi screen button.
     * @param visibility {@link View#VISIBLE}
     *                   {@link View#INVISIBLE}
     *                   {@link View#GONE}
     */
    public void setItemsVisibility(int items, int visibility) {
        // The angle indicator is left alone for a multi-channel controller. Null views are skipped
        // for the indicator and the multi-screen button only.
        if ((items & 0x800000) != 0 && angleIndicator != null) {
            if (!(mediaController instanceof MultiChannelPlayFragment)) {
                angleIndicator.setVisibility(visibility);
            }
        }
        if ((items & 0x1000000) != 0 && null != multiScreenButton) {
            multiScreenButton.setVisibility(visibility);
        }
        if ((items & 4) != 0) {
            streamButton.setVisibility(visibility);
        }
        if ((items & 8) != 0) {
            fullScreenButton.setVisibility(visibility);
        }
    }


    /**
     * Set visible items by bit mask.
     *
     * @param items 4 for the stream button, 8 for the full screen button.
     */
    public void setVisibleItems(int items) {
        // Unlike setItemsVisibility, both buttons are always set, and a clear bit hides its
        // button, so 8 shows full screen and hides stream. The angle indicator and the
        // multi-screen button are untouched.
        streamButton.setVisibility((items & 4) != 0 ? VISIBLE : GONE);
        fullScreenButton.setVisibility((items & 8) != 0 ? VISIBLE : GONE);
    }

    @Override
    public void onStatusChanged(PlayStatus status) {
        Logger.info("111111111111111111115>" + status);

        // Only the stream button reacts. It is disabled at start, on each failure, offline, sleep
        // or pause state, and during a stream change. It is enabled and refreshed once playing. On
        // stop it is only refreshed, which re-enables it if the device is on. Other statuses
        // change nothing.
        switch (status) {
            case STATUS_INITIAL:
                setItemsEnable(4, false);
                break;
            case STATUS_START_PLAY:
                setItemsEnable(4, false);
                break;
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_OFFLINE:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_PLAY_FAILED:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_SLEEP:
            case STATUS_PAUSE_PLAYING:
                setItemsEnable(4, false);
                break;
            case STATUS_DO_PLAYING:
                setItemsEnable(4, true);
                updateStreamButton();
                break;
            case STATUS_STOP_PLAYING:
                updateStreamButton();
                break;
            case STATUS_CHANGE_STREAM:
                setItemsEnable(4, false);
                break;
        }
    }
}
