/*
 * Drives a playback control bar for a camera: a scrollable time axis, play, audio and full-screen
 * buttons, an alert list and a cloud-subscription prompt. bind or bindLowPowerPlayer must run
 * first, because the callbacks and touch listeners use the player, presenter and ActionListener
 * they store. Time-axis drags stop playback, then post a seek after a short settle delay. A
 * private Handler turns queued seek, alert-jump and hide messages into ActionListener codes or
 * visibility changes. Player status callbacks decide which buttons and whether dragging are
 * enabled, and the shared isDragging flag keeps position updates from moving the axis while the
 * user touches it.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.List;
import java.util.SimpleTimeZone;

public class CameraPlaybackTimeView extends LinearLayout implements View.OnClickListener, CameraViewCallback {
    /**
     * Single-bit masks, so several items can be OR-ed into one argument for the setItems* methods.
     */
    private static final int     ITEM_AUDIO              = 1 << 1;
    private static final int     ITEM_FULL_SCREEN        = 1 << 3;
    private static final int     ITEM_PLAY               = 1 << 7;
    /**
     * Handler message codes: a position update, a debounced seek after a drag, and a jump to an
     * alert's time.
     */
    private static final int     POSTION_UPDATE_TIME     = 1;
    private static final int     STOP_PLAY_VIEW          = 2;
    private static final int     START_PLY_WITH_TIME     = 3;
    private static final int     WHAT_SHOW_HIDE          = 4096;
    private static final String  TAG                     = "CameraPlaybackTimeView";
    private static final String  TIMEZONE_GMT            = "GMT";
    private static final int     TIMEVIEW_MOVE_END       = 0;
    /**
     * Milliseconds to wait after a drag ends before the seek is posted; a new touch within this
     * window cancels it.
     */
    private final int            seekDelay               = 500;
    /**
     * Milliseconds before the bar hides itself in landscape when auto-hide is off.
     */
    private final int            hideDelay               = 2500;
    private int                  zoomLevel               = 0;
    /**
     * Set by the time-axis listener while a finger or zoom gesture is active; the handler and
     * onMessage read it to leave the bar alone during a gesture.
     */
    private boolean              isDragging              = false;
    private long                 offsetTime              = 0;
    private boolean              autoHideEnabled         = true;
    private DevicePlayer         player;
    private AlertPlayer          alertPlayer;
    /**
     * 0 routes time-axis actions to player; 1, set only by bindLowPowerPlayer, routes them to
     * alertPlayer.
     */
    private int                  playerMode              = 0;
    private BasePlayFragment     presenter;
    private ImageView            playButton, audioButton, fullscreenButton;
    private TimeAxisView         timeAxisView;
    private CountdownTimer       taskRunner;
    private ActionListener       controller;
    private Handler              handler;
    private CameraPlaybackAlertView alertView;
    private View                 alertContainer;
    private View                 leadView;
    private TimeAxisListener     timeListener;
    /**
     * Set only in bindLowPowerPlayer; openLeadPage uses it to choose the device flag passed to the
     * subscription screen.
     */
    boolean                      lowPowerDevice          = false;
    private TextView             categoryText;


    public CameraPlaybackTimeView(Context context) {
        this(context, null);
    }

    public CameraPlaybackTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPlaybackTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs on the thread that builds the view, so messages posted from the listeners below are
        // handled in order with other UI work.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case POSTION_UPDATE_TIME:
                    // Progress updates are dropped while the user drags, so the axis does not jump
                    // away from the finger.
                    if (isDragging) {
                        return;
                    }
                    // arg1 is a second offset. Segment mode maps it through the player. Other
                    // modes add it to the axis start, so 5 becomes begin time + 5000 ms.
                    if (player.isSegmentMode()) {
                        timeAxisView.scrollToTime(player.getTimeByOffset(msg.arg1 * 1000));
                    } else if (player.isClipMode()) {
                        timeAxisView.scrollToTime(timeAxisView.getBeginTime() + msg.arg1 * 1000);
                    } else {
                        timeAxisView.scrollToTime(timeAxisView.getBeginTime() + msg.arg1 * 1000);
                    }
                    break;
                case STOP_PLAY_VIEW:
                    // The Long seek time travels in msg.obj to the ActionListener.
                    controller.onMessage(256, msg);
                    break;
                case START_PLY_WITH_TIME:
                    controller.onMessage(268435456, msg);
                    break;
                case HIDE:
                    setVisibility(View.GONE);
                    break;
                }

            }

        };
        View.inflate(context, R.layout.media_view_playback_time, this);
        playButton = (ImageView) findViewById(R.id.iv_play);
        audioButton = (ImageView) findViewById(R.id.iv_audio);
        fullscreenButton = (ImageView) findViewById(R.id.iv_enter_fullscreen);
        timeAxisView = (TimeAxisView) findViewById(R.id.time_axis_view);
        alertContainer = findViewById(R.id.camera_alert_container);
        alertView = (CameraPlaybackAlertView) findViewById(R.id.play_alert_view);
        leadView = findViewById(R.id.mLL_lead);
        categoryText = (TextView) findViewById(R.id.tv_catory);

        // Index 0 of the styleable is read as the auto-hide flag, defaulting to the field's
        // initial true; the TypedArray is recycled right after.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPlaybackTimeView);
        autoHideEnabled = a.getBoolean(0, autoHideEnabled);
        a.recycle();

        playButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        categoryText.setOnClickListener(this);

        // The lead text is only underlined and clickable for this brand; elsewhere tapping it does
        // nothing.
        if (AppConfig.isSmartzBrand()) {
            TextView TvLead = (TextView) findViewById(R.id.tv_lead);
            TvLead.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            TvLead.getPaint().setAntiAlias(true);
            TvLead.setOnClickListener(v -> {
                onLeadClicked(v);
            });
        }
    }

    /**
     * cloudStatus 0 opens the subscription screen with trial key 1, and -1, -2 or -3 open it with
     * trial key 0. Any other value opens the order-list web page instead. The device key is 1 for
     * a low-power device and 0 otherwise.
     */
    private void openLeadPage(int cloudStatus) {
        Log.e("aaa", "---------------  " + cloudStatus);
        if (cloudStatus == 0) {
            Intent sub = new Intent(getContext(), SubscribeLeadActivity.class);
            if (lowPowerDevice) {
                Log.e("aaa", "是否是低功耗===============  AAA");
                sub.putExtra("cloud_device_key", 0X01);
            } else {
                Log.e("aaa", "是否是低功耗===============  BBB");
                sub.putExtra("cloud_device_key", 0X00);
            }
            sub.putExtra("cloud_trial_key", 1);
            getContext().startActivity(sub);
        } else if (cloudStatus == -1 || cloudStatus == -2 || cloudStatus == -3) {
            Intent sub = new Intent(getContext(), SubscribeLeadActivity.class);
            if (lowPowerDevice) {
                Log.e("aaa", "是否是低功耗===============  AAA");
                sub.putExtra("cloud_device_key", 0X01);
            } else {
                Log.e("aaa", "是否是低功耗===============  BBB");
                sub.putExtra("cloud_device_key", 0X00);
            }
            sub.putExtra("cloud_trial_key", 0);
            getContext().startActivity(sub);
        } else {
            Intent webIntent = new Intent(getContext(), WebActivity.class);
            webIntent.putExtra("extra_fragment", BrowserFragment.class);
            webIntent.putExtra("load_url", ApiEndpoints.orderListUrl());
            getContext().startActivity(webIntent);
        }

    }

    private void onLeadClicked(View v) {
        // The cloud status is fetched first and passed to openLeadPage, so the page chosen depends
        // on the returned value.
        LoginManager2.fetchCloudStatus(this::openLeadPage);
    }

    public void setZoomLevel(int level) {
        // Repeats of the current level and -1 are ignored. A step down by exactly one is also
        // ignored, so going from 3 to 2 does nothing while 3 to 1 is applied.
        if (zoomLevel == level || level == -1) {
            return;
        }
        if (level < zoomLevel && zoomLevel - level == 1) {
            return;
        }
        // Any queued position update is dropped first, so only the newest one is handled. The
        // level rides in arg1, which the handler reads as seconds: level 2 scrolls to begin time +
        // 2000 ms.
        handler.removeMessages(POSTION_UPDATE_TIME);
        Message msg = handler.obtainMessage(POSTION_UPDATE_TIME);
        msg.arg1 = level;
        zoomLevel = level;
        handler.sendMessage(msg);
    }

    @Override
    public void onSwitchCamera() {
        // Cancels the timer, clears every queued handler message and detaches the alert list's
        // listeners. The handler is then null and is not recreated by bind.
        if (null != taskRunner) {
            taskRunner.cancel();
            taskRunner = null;
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (alertView != null) {
            alertView.setOnItemClickListener(null);
            alertView.setNewOnItemClickListener(null);
            alertView.release();
        }
    }

    @Override
    public void onPlayResult(int event, boolean suc, String msg) {
        // Events 6 and 7 report an audio change, and the audio button is shown selected only when
        // the audio state is 3. Event 13 locks dragging on success, and 14 unlocks it regardless
        // of success.
        switch (event) {
        case 6:
        case 7:
            if (suc) {
                setItemsSelected(ITEM_AUDIO, player.getAudioState() == 3 ? true : false);
            } else {
                AppUtil.showShortToast(msg);
            }
            break;
        case 13:
            if (suc) {
                timeAxisView.setDragEnabled(false);
            }
            break;
        case 14:
            timeAxisView.setDragEnabled(true);
            break;
        default:
            break;
        }
    }

    @Override
    public void onDeviceUpdated(DeviceItem newItem) {
        alertView.setUpdateDeviceItem(newItem);
    }

    @Override
    public void onPreviewChanged(int mode) {
        setSectionByOfftime(null);
    }

    @Override
    public void onFrameSizeChanged(int cmd, int param) {
    }

    @Override
    public void onMessage(int cmd, Message msg) {
        switch (cmd) {
        // A pending auto-hide is cancelled first. In auto-hide mode the bar toggles if the
        // presenter allows it; otherwise msg.what is applied as the visibility value, only in
        // landscape and when not dragging.
        case WHAT_SHOW_HIDE:
            handler.removeMessages(HIDE);
            if (autoHideEnabled) {
                if (presenter.canToggleControls()) {
                    toggleVisibility();
                }
            } else {
                if (!AppUtil.isPortrait() && !isDragging) {
                    setVisibility(msg.what);
                }
            }
            break;
        }
    }

    @Override
    public void onPlayError(int status, String msg) {
        switch (status) {
        case 1:
            timeAxisView.setDragEnabled(true);
            setItemsEnable(ITEM_AUDIO, false);
            break;
        case 2:
            timeAxisView.setDragEnabled(true);
            setItemsEnable(ITEM_AUDIO, false);
            break;
        default:
            break;
        }

    }

    @Override
    public void onCallStateChanged(int event) {
    }

    @Override
    public void onDisplayConfigChanged(Configuration config) {
        // The play button shows only in landscape. The bar's own visibility per orientation is
        // reversed between auto-hide and fixed modes.
        final boolean mIsPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        playButton.setVisibility(mIsPortrait ? View.GONE : View.VISIBLE);

        if (autoHideEnabled) {
            setVisibility(mIsPortrait ? View.VISIBLE : View.GONE);
        } else {
            setVisibility(mIsPortrait ? View.GONE : View.VISIBLE);
        }
        // The old hide timer is cleared every time. A new one starts only for the fixed mode in
        // landscape, so the bar disappears 2500 ms after rotation.
        handler.removeMessages(HIDE);
        if (!autoHideEnabled && !mIsPortrait) {
            handler.sendEmptyMessageDelayed(HIDE, hideDelay);
        }
    }

    // 控制告警列表的显示与隐藏
    public void setAlertVisibility(boolean visible) {
        timeAxisView.setVisibility(View.VISIBLE);
        alertContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // The range is built from the axis's current time in a zero-offset GMT zone, and
            // alerts are loaded from its begin millis.
            TimeRange range = new TimeRange(timeAxisView.getCurrTime(), new SimpleTimeZone(0, TIMEZONE_GMT));

            Logger.debugTagged(TAG, "--setAlertVisibility--");
            alertView.loadAlerts(range.getBeginMillis());

        }
    }

    public void setCateryVisble(boolean flag) {
        if (null != categoryText)
            categoryText.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    // 控制告警列表的显示与隐藏,按 aiType 过滤
    public void setAlertVisibility(boolean visible, String aiType) {
        // Both branches make the axis visible, so the axis shows whatever the mode or screen type.
        if (autoHideEnabled && !this.presenter.getDeviceItem().isNarrowScreenDevice()) {
            timeAxisView.setVisibility(View.VISIBLE);
        } else {
            timeAxisView.setVisibility(View.VISIBLE);
        }
        alertContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            TimeRange range = new TimeRange(timeAxisView.getCurrTime(), new SimpleTimeZone(0, TIMEZONE_GMT));
            Logger.debugTagged(TAG, "--setAlertVisibility--aiType:" + aiType);
            // A null type and the "-" placeholder are both sent as an empty type string; any other
            // value filters the list.
            if (aiType == null || aiType.equals("-")) {
                alertView.loadAlertsByType(true, "");
            } else alertView.loadAlertsByType(true, aiType);

        }
    }

    public boolean getAlertVisibility() {
        return alertContainer.getVisibility() == View.VISIBLE;
    }

    public TimeAxisView getTimeAxisView() {
        return timeAxisView;
    }

    public void setDragEnabled(boolean isEnable) {
        timeAxisView.setDragEnabled(isEnable);
    }

    public void setItemsEnable(int items, boolean enabled) {
        // Only the three known bits are tested; other bits in items are ignored.
        if ((ITEM_PLAY & items) != 0) {
            playButton.setEnabled(enabled);
        }
        if ((ITEM_AUDIO & items) != 0) {
            // The audio button stays disabled when the presenter reports no audio, even if enabled
            // is true.
            if (presenter.hasAudio()) {
                audioButton.setEnabled(enabled);
            } else {
                audioButton.setEnabled(false);
            }
        }
        if ((ITEM_FULL_SCREEN & items) != 0) {
            fullscreenButton.setEnabled(enabled);
        }
    }

    public void setItemsImageRes(int items, int resId) {
        if ((ITEM_PLAY & items) != 0) {
            playButton.setImageResource(resId);
        }
        if ((ITEM_AUDIO & items) != 0) {
            audioButton.setImageResource(resId);
        }
        if ((ITEM_FULL_SCREEN & items) != 0) {
            fullscreenButton.setImageResource(resId);
        }
    }

    public void setItemsSelected(int items, boolean selected) {
        if ((ITEM_PLAY & items) != 0) {
            playButton.setSelected(selected);
        }
        if ((ITEM_AUDIO & items) != 0) {
            audioButton.setSelected(selected);
        }
        if ((ITEM_FULL_SCREEN & items) != 0) {
            fullscreenButton.setSelected(selected);
        }
    }

    public void setItemsVisibility(int items, int visibility) {

    }

    public void setOffSetTime(long time) {
        offsetTime = time;
    }

    public void setRange(BasePlayFragment presenter) {
        // Moves the current time by the device's offset_seconds. The long literal keeps the
        // multiply in long arithmetic, so an offset of 3600 adds 3,600,000 ms.
        long curTime = System.currentTimeMillis() + presenter.getDeviceItem().offset_seconds * 1000l;
        TimeRange range = new TimeRange(curTime, new SimpleTimeZone(0, TIMEZONE_GMT));
        // The axis spans the whole range and starts scrolled to its beginning.
        timeAxisView.setTimeRange(range, range.getEndMillis());
        timeAxisView.scrollToTime(range.getBeginMillis());
    }

    public void scrollToTime(long curTime) {
        timeAxisView.scrollToTime(curTime);
    }

    public void setSectionByOfftime(List<List<TimeSliceItem>> recordSeries) {

        timeAxisView.setSectionByOfftime(recordSeries);

    }

    public void setTimeRange(TimeRange timeRange, long endTime, long curTime) {
        timeAxisView.setTimeRange(timeRange, endTime);
        // A curTime of 0 means keep the current scroll position.
        if (curTime != 0) {
            timeAxisView.scrollToTime(curTime);
        }
    }

    public void setVisibleItems(int items) {
        // Unselected items become INVISIBLE, not GONE, so they keep their layout space;
        // hideAllItems uses GONE to release it.
        playButton.setVisibility(((items & ITEM_PLAY) != 0 ? View.VISIBLE : View.INVISIBLE));
        audioButton.setVisibility((items & ITEM_AUDIO) != 0 ? View.VISIBLE : View.INVISIBLE);
        fullscreenButton
                .setVisibility((items & ITEM_FULL_SCREEN) != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void hideAllItems() {
        playButton.setVisibility(GONE);
        audioButton.setVisibility(GONE);
        fullscreenButton.setVisibility(GONE);
    }

    public void toggleVisibility() {
        setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void bind(final BasePlayFragment presenter, DevicePlayer player, ActionListener l) {
        // The fields must be set before setRange and the listener wiring, because the listener and
        // handler later read player, presenter and controller.
        this.presenter = presenter;
        this.player = player;
        controller = l;
        setRange(presenter);
        timeListener = new TimeAxisListener();

        timeAxisView.setOnTimeDragListener(timeListener);
        timeAxisView.setOnTimeChangeListener(timeListener);
        timeAxisView.setOnTouchZoomListener(timeListener);

        alertContainer.setVisibility(View.GONE);
        // Each bind starts with the alert list hidden and no clip region on the axis.
        timeAxisView.removeClipTimeRegion();
        alertView.init(this.presenter.getDeviceItem(), autoHideEnabled, 0, null);
        alertView.setOnItemClickListener(new AlertTimeSelectListener());

        if (!autoHideEnabled) {
            // Fixed mode shows only the play button.
            setVisibleItems(CameraPlaybackTimeView.ITEM_PLAY);
        }

        // Clip, segment and file playback hide the audio and full-screen buttons, whatever
        // setVisibleItems set above.
        if (this.player.isClipMode() || this.player.isSegmentMode() || this.player.isFileMode()) {
            audioButton.setVisibility(View.GONE);
            fullscreenButton.setVisibility(View.GONE);
        }
    }

    public void clearAlertView() {
        if (alertView != null) alertView.clearAlerts();
    }

    public CameraPlaybackAlertView getmAlertView() {
        return alertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_play:

            controller.onItemClick(CameraPlaybackTimeView.ITEM_PLAY);

            break;
        case R.id.iv_audio:

            presenter.togglePlayPause();
            break;
        case R.id.iv_enter_fullscreen:
            presenter.enterFullScreen();
            break;
        case R.id.tv_catory:
            Logger.debugTagged("casey", "--tv_catory--");
            // The category tap is forwarded as a fixed item code to the ActionListener rather than
            // handled here.
            controller.onItemClick(16777217);

            break;
        }
    }

    @Override
    public void setPlayer(DevicePlayer mPlayer) {
        this.player = mPlayer;
    }

    /**
     * Declared here but used in the handler's switch above; being a compile-time constant makes
     * that legal.
     */
    private static final int HIDE                   = 6;
    private class TimeAxisListener implements TimeAxisView.OnTimeChangeListener,
            TimeAxisView.OnTimeDragListener, TimeAxisView.OnTimeZoomListener {
        private boolean zoomFlag      = false;
        private long touchStartTime = 0;

        @Override
        public void onDragFinish(long playTime) {
            if (!autoHideEnabled && !AppUtil.isPortrait()) {
                handler.sendEmptyMessageDelayed(HIDE, hideDelay);
            }
            Logger.info("newTime = " + playTime);

            // If the axis ends where the touch began, no seek is sent. A seek is queued only when
            // the active player is in state 0, 1, 3, 4 or 6.
            if (touchStartTime != playTime) {
                if (playerMode == 0) {
                    int playStatus = player.getPlayState();
                    if (playStatus == 0
                            || playStatus == 1
                            || playStatus == 3
                            || playStatus == 4
                            || playStatus == 6) {
                        // Sent with a 500 ms delay; onTouchStart removes it, so quick repeated
                        // drags send only the last position.
                        Message msg = handler.obtainMessage(STOP_PLAY_VIEW, Long.valueOf(playTime));
                        msg.arg1 = 0;
                        handler.sendMessageDelayed(msg, seekDelay);
                    }
                } else {
                    int playStatus = alertPlayer.getPlayState();
                    if (playStatus == 0
                            || playStatus == 1
                            || playStatus == 3
                            || playStatus == 4
                            || playStatus == 6) {
                        Message msg = handler.obtainMessage(STOP_PLAY_VIEW, Long.valueOf(playTime));
                        msg.arg1 = 0;
                        handler.sendMessageDelayed(msg, seekDelay);
                    }
                }
            }
            // Resetting the start time and the drag flag lets handler position updates move the
            // axis again.
            this.touchStartTime = TIMEVIEW_MOVE_END;
            isDragging = false;
        }

        @Override
        public void onScroll(long time, int mode) {
            Logger.info("onScroll = " + mode);
            // Playback is stopped on the first scroll of a real drag. Zoom gestures set zoomFlag,
            // so pinching leaves playback running.
            if (isDragging && !zoomFlag) {
                if (playerMode == 0) {
                    player.stopPlay();
                    presenter.onPlaybackStopped();
                } else {
                    alertPlayer.stopPlay();
                }
            }
        }

        @Override
        public void onTouchStart(long startTime) {
            Logger.info("onTouchStart = " + startTime);
            // Any pending hide or debounced seek is cancelled, so the bar stays up and the earlier
            // target is dropped.
            isDragging = true;
            touchStartTime = startTime;
            handler.removeMessages(HIDE);
            handler.removeMessages(STOP_PLAY_VIEW);
        }

        /**
         * Ends the gesture state that onZoomStart opened; without it onScroll would keep ignoring
         * later drags.
         */
        @Override public void onZoomFinish() {
            this.touchStartTime = TIMEVIEW_MOVE_END;
            isDragging = false;
            zoomFlag = false;
        }

        @Override public void onZoomStart() {
            isDragging = true;
            zoomFlag = true;
        }

    }

    private class AlertTimeSelectListener implements CameraPlaybackAlertView.AlertTimeListener {
        @Override
        public void onTimeSelected(long time) {
            // A jump to an alert's time happens only when the player is in state 0, 1, 3, 4 or 6;
            // otherwise the tap is ignored.
            int status = player.getPlayState();
            if (status == 0 || status == 1
                    || status == 3
                    || status == 4
                    || status == 6) {
                player.stopPlay();
                presenter.onPlaybackStopped();
                // Any earlier queued jump is replaced, so only the latest chosen alert time
                // reaches the ActionListener.
                handler.removeMessages(START_PLY_WITH_TIME);
                Message msg = handler.obtainMessage(START_PLY_WITH_TIME, Long.valueOf(time));
                handler.sendMessage(msg);
            }
        }

    }

    public void showNewIndicator() {
        playButton.setVisibility(View.VISIBLE);
    }

    public void showLeadText(int leadCode) {
        leadView.setVisibility(View.VISIBLE);
        TextView tv_lead = (TextView) leadView.findViewById(R.id.tv_lead);
        // Code 0 offers a trial, 1 a subscription, and any other value asks to enable the cloud
        // service.
        if (leadCode == 0) {
            tv_lead.setText("free trial now for more.");
        } else if (leadCode == 1) {
            tv_lead.setText("Subscribe now for more.");
        } else {
            tv_lead.setText("enable cloud service now.");
        }
    }

    public void showTimeIndicator(boolean isShow) {
        timeAxisView.showTimeIndicator(isShow);
    }

    public void bindLowPowerPlayer(BasePlayFragment presenter, AlertPlayer alertPlayer, ActionListener l) {
        // Switches the listener to alertPlayer. The presenter and player fields are not assigned
        // here; only the range and the low-power flag come from the passed presenter.
        playerMode = 1;
        controller = l;
        this.alertPlayer = alertPlayer;
        setRange(presenter);

        lowPowerDevice = presenter.getDeviceItem().isLowpowerDevice();// 是否低功耗
        // A new listener replaces the earlier one on all three axis hooks.
        timeListener = new TimeAxisListener();
        timeAxisView.setOnTimeDragListener(timeListener);
        timeAxisView.setOnTimeChangeListener(timeListener);
        timeAxisView.setOnTouchZoomListener(timeListener);
    }

    @Override
    public void onStatusChanged(PlayStatus status) {
        switch (status) {
        // While setting up or changing dates, the buttons and dragging are all locked.
        case STATUS_INITIAL:
        case STATUS_INIT_DATE:

            setItemsEnable(ITEM_AUDIO | ITEM_PLAY, false);
            timeAxisView.setDragEnabled(false);
            break;
        case STATUS_CHANGE_DATE:
            setItemsEnable(ITEM_AUDIO | ITEM_PLAY, false);
            timeAxisView.setDragEnabled(false);

            break;
        // Dragging is allowed as soon as playback starts, but the buttons wait for the playing
        // state.
        case STATUS_START_PLAY:
            setItemsEnable(ITEM_AUDIO | ITEM_PLAY, false);
            timeAxisView.setDragEnabled(true);

            break;
        case STATUS_DO_PLAYING:
            setItemsEnable(ITEM_AUDIO | ITEM_PLAY, true);
            // While playing, dragging is allowed only when the player's play action is 0.
            timeAxisView
                    .setDragEnabled(player.getPlayAction() != 0 ? false : true);
            setItemsImageRes(ITEM_PLAY, R.drawable.icon_play_pause);

            break;
        case STATUS_DRAG_TIME:
        // A drag or pause shows the play icon and keeps the play button usable to resume, but
        // disables audio.
        case STATUS_PAUSE_PLAYING:
            setItemsEnable(ITEM_AUDIO, false);
            setItemsEnable(ITEM_PLAY, true);
            setItemsImageRes(ITEM_PLAY, R.drawable.icon_play_play);
            timeAxisView
                    .setDragEnabled(player.getPlayAction() != 0 ? false : true);

            break;
        case STATUS_RESUME_PLAYING:
            setItemsEnable(ITEM_AUDIO, true);
            setItemsImageRes(ITEM_PLAY, R.drawable.icon_play_pause);
            // Resuming only enables dragging when the play action is 0, and never disables it
            // here.
            if (player.getPlayAction() == 0) {
                timeAxisView.setDragEnabled(true);
            }
            break;
        case STATUS_STOP_PLAYING:
            break;

        // Any failure or missing recording disables the buttons but leaves dragging on, so the
        // user can move to another time.
        case STATUS_WAKE_UP_FAILED:
        case STATUS_CAMERA_OFF:
        case STATUS_CAMERA_OPEN_FAILED:
        case STATUS_CONNECTION_BROKEN:
        case STATUS_SLEEP:
        case STATUS_CONNECTED_TIME_OUT:
        case STATUS_PLAY_FAILED:

        case STATUS_NO_RECORD:

            // item mask 1666 covers play and audio, not full screen
            setItemsEnable(1666, false);
            setItemsImageRes(ITEM_PLAY, R.drawable.icon_play_play);
            timeAxisView.setDragEnabled(true);
            break;

        // Without permission or when offline, dragging is locked as well as the buttons.
        case STATUS_PERMISSION_LIMITED:
        case STATUS_OFFLINE:
            setItemsEnable(ITEM_AUDIO | ITEM_PLAY, false);
            setItemsImageRes(ITEM_PLAY, R.drawable.icon_play_play);
            timeAxisView.setDragEnabled(false);
            break;
        case STATUS_SHOW_ALERT_VIEW:
            // Only the auto-hide layout opens or closes the alert list from status changes.
            if (autoHideEnabled) {
                setAlertVisibility(true);
            }
            break;
        case STATUS_HIDE_ALERT_VIEW:
            if (autoHideEnabled) {
                setAlertVisibility(false);
            }
            break;

        case STATUS_NO_RECORD_CLOUD_NOW:

            setItemsEnable(1666, false);
            setItemsImageRes(ITEM_PLAY, R.drawable.icon_play_play);
            timeAxisView.setDragEnabled(true);
            break;
        default:

            // Any other status disables the buttons and dragging and shows the play icon.
            setItemsEnable(1666, false);
            setItemsImageRes(ITEM_PLAY, R.drawable.icon_play_play);
            timeAxisView.setDragEnabled(false);

            break;
        }
    }

}
