/*
 * Drives a recorded-video playback screen whose player and camera views are steered by one status
 * machine, setPlayStatus, which reports the outcome, lets subclasses drop a status, notifies every
 * registered view through a CameraViewController, and then pauses, resumes, initialises or loads
 * data. Player results, player errors and view messages arrive through the callbacks and are
 * mapped to statuses or to messages on the fragment's Handler. The Handler serialises time-bar
 * scrolling, debounced seeks and player resyncs, so delayed work runs later on its looper.
 * Subclasses supply the data loading, initialisation, date selection and the filter of statuses to
 * skip. Multi-channel devices also get a two-column channel grid whose selection switches channels
 * and restarts playback.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.api.OpReportApi;
import com.cydedex.common.TimeRange;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.AlertPlayer;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.ChannelAdapter;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BaseMediaActivity;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraPlaybackMediaView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.CameraViewController;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

public abstract class PlaybackFragment extends BasePlayFragment implements ActionListener
{
    protected AlarmItem alarmItem;

    /**
     * When true, a player found in state 4 by syncPlayerState is stopped and restarted from the
     * time bar instead of resumed; each restart there clears it.
     */
    protected boolean needRestart = false;
    /**
     * Seek target in milliseconds with the device's offset_seconds already taken off; written by
     * handleStatusClick and by handler message 4.
     */
    protected long seekTime = 0;
    protected Dialog dialog = null;
    /**
     * Last status that passed shouldSkipStatus; skipped statuses never reach this field.
     */
    protected CameraViewCallback.PlayStatus playStatus = CameraViewCallback.PlayStatus.STATUS_INITIAL;
    /**
     * Retry budget shared by the "Final timeout" path of onPlayResult and errors 1 and 4 of
     * onPlayError; it is reset only when onPlayResult gets action 16.
     */
    private int retryCount = 0;

    private ChannelAdapter adapter;
    /**
     * Read only by reportOperation: a value above zero reports op_type 3, zero or below reports 4.
     */
    public int viewMode = 0;

    protected CameraViewController viewController;
    protected VisibilityListenerFrameLayout gridContainer;
    protected androidx.recyclerview.widget.RecyclerView gridRecycler;
    protected CameraPlayFreeCloudExpiringView freeCloudView;
    protected CameraPlaybackMediaView portPlaybackView;
    protected CameraPlaybackMediaView landPlaybackView;
    protected CameraStatusView statusView;
    protected CameraPlayView playView;
    protected CameraPlaybackTimeView portTimeBar;
    protected CameraPlaybackTimeView landTimeBar;

    protected abstract boolean shouldSkipStatus(CameraViewCallback.PlayStatus status);

    protected abstract void loadPlaybackData();

    protected abstract boolean initPlayback(boolean calendar);

    public abstract void onDateSelected(TimeRange date);

    /**
     * Sends one report per failure-type status with result "failed" and one for STATUS_DO_PLAYING
     * with "ok"; any other status sends nothing. The timestamp is whole seconds since the epoch,
     * and the callbacks only log the error code.
     */
    private void reportOperation(CameraViewCallback.PlayStatus status) {
        int op_type = viewMode > 0 ? 3 : 4;
        if (status == CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF
                || status == CameraViewCallback.PlayStatus.STATUS_CAMERA_OPEN_FAILED
                || status == CameraViewCallback.PlayStatus.STATUS_CONNECTION_BROKEN
                || status == CameraViewCallback.PlayStatus.STATUS_OFFLINE
                || status == CameraViewCallback.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW
                || status == CameraViewCallback.PlayStatus.STATUS_NO_RECORD_CLOUD
                || status == CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT
                || status == CameraViewCallback.PlayStatus.STATUS_NO_RECORD) {
            OpReportApi.report(deviceItem.physical_id, op_type, System.currentTimeMillis() / 1000, "failed", new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int error, JSONObject objResult) {
                    Logger.debugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + error);
                }
            });
        }
        else if (status == CameraViewCallback.PlayStatus.STATUS_DO_PLAYING) {
            OpReportApi.report(deviceItem.physical_id, op_type, System.currentTimeMillis() / 1000, "ok", new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int error, JSONObject objResult) {
                    Logger.debugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + error);
                }
            });
        }
    }

    /**
     * Only multi-channel devices get the channel grid: a two-column RecyclerView, hidden at first,
     * whose selection goes to ScreenModeListener. The same listener is set on both the container
     * and the recycler, so a tap on either area closes the grid. The activity is told the starting
     * channelIndex, and the code casts it to CameraPlayActivity without a check.
     */
    private void initGridView() {
        if (isMultiChannel()) {
            adapter = new ChannelAdapter(getActivity(), deviceItem);
            adapter.setChannelSelectListener(new ScreenModeListener(this));
            gridRecycler.setAdapter(adapter);
            gridRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
            gridRecycler.setItemAnimator(new DefaultItemAnimator());

            gridContainer.setVisibility(View.GONE);

            GridVisibilityListener listener = new GridVisibilityListener();
            gridContainer.setVisibilityListener(listener);
            gridContainer.setOnClickListener(listener);
            gridRecycler.setOnClickListener(listener);
            ((CameraPlayActivity) getActivity()).onChannelSelected(channelIndex);
        }
        else if (gridRecycler != null) {
            gridContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Acts on a tap on the status view. The no-record statuses rewind to the start of the portrait
     * time axis, minus the device offset: a begin time of 7,200,000 ms with offset_seconds 3600
     * gives a seekTime of 3,600,000. They then re-run initialisation through STATUS_INITIAL. Every
     * other status queues handler message 5, which resyncs the player.
     */
    private void handleStatusClick(CameraViewCallback.PlayStatus status) {
        switch (status) {
            case STATUS_NETWORK_UNAVAILABLE: startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); break;
            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD_CLOUD:
            case STATUS_NO_RECORD: {
                seekTime = portTimeBar.getTimeAxisView().getBeginTime();
                seekTime = seekTime - getCurrentDevice().offset_seconds * 1000L;
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_INITIAL);
            } break;
            case STATUS_CAMERA_OFF:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
            case STATUS_OFFLINE:
            case STATUS_RECORD_BROKEN:
            case STATUS_INITIAL:
            case STATUS_PLAY_FAILED:
            case STATUS_PLAY_FINISHED:
            default: {
                handler.sendEmptyMessage(5);
            } break;
        }
    }

    /**
     * Brings the UI status in line with the player's numeric state. States 0 and 2 start from the
     * portrait time bar's current time. State 1 first stops the player and then starts the same
     * way. State 3 pauses, and state 4 resumes unless needRestart forces a stop and restart. Any
     * other state changes nothing.
     */
    private void syncPlayerState() {
        final DevicePlayer player = (DevicePlayer) getPlayer();
        Logger.info("player.getVideoState() = " + player.getPlayState() + " -- mIsNeedRestart = " + needRestart);
        switch (player.getPlayState()) {
            case 1: {
                player.stopPlay();
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                player.setPlayTime(portTimeBar.getTimeAxisView().getCurrTime());
                startPlayer();
                needRestart = false;
            } break;
            case 4: {
                if (needRestart) {
                    player.stopPlay();
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                    player.setPlayTime(portTimeBar.getTimeAxisView().getCurrTime());
                    startPlayer();
                    needRestart = false;
                }
                else {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_RESUME_PLAYING);
                }
            } break;
            case 3: {
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING);
            } break;
            case 0: {
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                player.setPlayTime(portTimeBar.getTimeAxisView().getCurrTime());
                startPlayer();
                needRestart = false;
            } break;
            case 2: {
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                player.setPlayTime(portTimeBar.getTimeAxisView().getCurrTime());
                startPlayer();
                needRestart = false;
            } break;
        }
    }

    /**
     * Handles both the grid's close-on-tap and the title arrow, which is shown raised while the
     * grid is visible.
     */
    private class GridVisibilityListener implements VisibilityListenerFrameLayout.VisibilityListener,
            View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.fl_scroll_grid_view_multi_row || view.getId() == R.id.scroll_grid_view_multi_row) {
                gridContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).updateTitleArrow(visibility == View.VISIBLE);
        }
    }

    /**
     * Calendar.MONTH counts from zero, so one is added before building the range. If fromYMD
     * returns null, no date is selected.
     */
    final void selectTodayDate() {
        Calendar now = Calendar.getInstance();
        TimeRange date = TimeRange.fromYMD(now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        if (date != null) {
            onDateSelected(date);
        }
    }

    /**
     * Builds the player from the alarm item passed in the arguments, so alarmItem must be set by
     * onCreate first. The local variable refers to the same object, so the cache path is written
     * onto the fragment's own alarmItem. The path is the cache directory for "/shoai/video/"
     * joined with a file name taken from video_url.
     */
    @Override
    protected VideoPlayer createVideoPlayer(Bundle savedInstanceState) {
        Logger.debugTagged("dev", "----createVideoPlayer----" );

        AlarmItem alarmItem = this.alarmItem;
        String videoName = FileNameUtil.toFileName(alarmItem.video_url);
        alarmItem.locale_video_file_path = new File(CacheFileUtil.getDirPath("/shoai/video/") + videoName).getAbsolutePath();
        alarmItem.aes_key = this.alarmItem.aes_key;
        AlertPlayer player = new AlertPlayer(alarmItem);
        Logger.debugTagged("dev", "----createVideoPlayer---1-" );
        return player;
    }

    @Override
    public void onTimeChanged(int curTime, int totalTime) {
        if (viewController != null) {
            viewController.onProgress(curTime, totalTime);
        }
    }

    /**
     * Results are ignored once the fragment is inactive; otherwise the controller sees every
     * result before it is mapped to a status. For action 1, a failure text that matches none of
     * the four known messages leaves the status unchanged.
     */
    @Override
    public void onPlayResult(int action, boolean result, String error) {
        Logger.debug("code = " + action + " -- ok = " + result + " -- content = " + error);
        if (!isActive()) {
            return;
        }

        if (viewController != null) {
            viewController.onPlayEvent(action, result, error);
        }

        switch (action) {
            case 16: {
                retryCount = 0;
                if (result) {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_DO_PLAYING);
                }
            } break;
            case 1: {
                if (result) {
                } else {
                    if (!TextUtils.isEmpty(error) && error.equalsIgnoreCase("Device is offline")) {
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
                    } else if (!TextUtils.isEmpty(error) && error.equalsIgnoreCase("No find record")){
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_NO_RECORD);
                    } else if (!TextUtils.isEmpty(error) && error.equalsIgnoreCase("Final timeout")) {

                        // With retryCount at 0, 1 and 2, the player is resynced through message 5.
                        // The fourth timeout in a row, with retryCount at 3, gives up with
                        // STATUS_CONNECTED_TIME_OUT.
                        if (retryCount < 3) {
                            handler.sendEmptyMessage(5);
                            retryCount ++;
                        } else {
                            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                        }
                    } else if (!TextUtils.isEmpty(error) && error.equalsIgnoreCase("Not login access server")) {
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
                    }

                }
            } break;
            case 3: {
                if (result) {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING);
                } else {
                    AppUtil.showShortToast(error);
                }
            } break;
            case 4: {
                if (result) {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_DO_PLAYING);
                }
                else {
                    AppUtil.showShortToast(error);
                }
            } break;
        }
    }

    @Override
    public void onMessage(int type, Message msg) {
        Logger.info("itemType = " + type);
        if (!isActive()) {
            return;
        }

        if (viewController != null) {
            viewController.onMessage(type, msg);
        }

        switch (type) {
            case 268435456: {
                // For cloud or local playback, the time is converted with toRecordTime and written
                // back into msg.obj, so the scroll, the record check and the later seek all use
                // the converted value.
                boolean isNeedSeek = ((DevicePlayer) getPlayer()).isCloudPlayback() || ((DevicePlayer) getPlayer()).isLocalPlayback();
                if (isNeedSeek) {
                    msg.obj = ((DevicePlayer) getPlayer()).toRecordTime((Long) msg.obj);
                }

                // Message 2 scrolls both time bars now and again 300 ms later.
                Message offline = handler.obtainMessage(2, msg.obj);
                handler.sendMessage(offline);
                if (isNeedSeek && !((DevicePlayer) getPlayer()).hasRecord((Long) msg.obj)) {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                } else {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_DRAG_TIME);

                    // Any pending seek is dropped and the new one is delayed by 1000 ms. As a
                    // result, only the last of several changes that come within a second is
                    // applied.
                    handler.removeMessages(4);
                    Message changeTime = new Message();
                    changeTime.what = 4;
                    changeTime.obj = msg.obj;
                    changeTime.arg1 = msg.arg1;
                    handler.sendMessageDelayed(changeTime, 1000);
                }
            } break;
            case 524288: {
                if (checkPlaybackPermission()) {
                    handleStatusClick((CameraViewCallback.PlayStatus) msg.obj);
                }
            } break;
            case 256: {
                // Unlike type 268435456, the time is used without conversion, the bars scroll
                // once, and the seek is queued at once rather than delayed.
                Message left = handler.obtainMessage(1, msg.obj);
                handler.sendMessage(left);
                boolean isNeedSeek = ((DevicePlayer) getPlayer()).isCloudPlayback() || ((DevicePlayer) getPlayer()).isLocalPlayback();
                if (isNeedSeek && !((DevicePlayer) getPlayer()).hasRecord((Long) msg.obj)) {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                } else {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_DRAG_TIME);

                    handler.removeMessages(4);
                    Message changeTime = new Message();
                    changeTime.what = 4;
                    changeTime.obj = msg.obj;
                    changeTime.arg1 = msg.arg1;
                    handler.sendMessage(changeTime);
                }
            } break;
            case 128: {
                syncPlayerState();
            } break;
            case 4096: {
                // For such devices, the play mode flag is taken from msg.what being zero on the
                // incoming message.
                if (isDbellDevice()) {
                    ((BaseMediaActivity) getActivity()).switchPlayMode(msg.what == 0);
                }
            } break;
        }
    }

    @Override
    public void onItemClick(int position) {
        onMessage(position, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // getArguments() must not be null here. When the key is absent, alarmItem stays null.
        final Bundle bundle = getArguments();
        if (bundle.containsKey("extra_play_alert_item")) {
            alarmItem = (AlarmItem) bundle.getSerializable("extra_play_alert_item");
        }
    }

    @Override
    protected void bindViews() {
        gridContainer = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
        gridRecycler = (androidx.recyclerview.widget.RecyclerView) findView(R.id.scroll_grid_view_multi_row);

        freeCloudView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
        portPlaybackView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_port);
        landPlaybackView = (CameraPlaybackMediaView) findView(R.id.camera_playback_media_view_land);
        statusView = (CameraStatusView) findView(R.id.camera_status_view);
        playView = (CameraPlayView) findView(R.id.camera_play_view);
        portTimeBar = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_port);
        // Only the portrait bar hides its time indicator and switches to the new indicator; the
        // landscape bar keeps its defaults.
        portTimeBar.showTimeIndicator(false);
        portTimeBar.showNewIndicator();
        landTimeBar = (CameraPlaybackTimeView) findView(R.id.camera_playback_time_view_land);
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        // Every view added here receives the status, progress, message, error and configuration
        // events that the fragment forwards to the controller.
        viewController = new CameraViewController();
        viewController.addView(freeCloudView);
        viewController.addView(portPlaybackView);
        viewController.addView(landPlaybackView);
        viewController.addView(statusView);
        viewController.addView(playView);
        viewController.addView(portTimeBar);
        viewController.addView(landTimeBar);

        // Uses gridRecycler and gridContainer, so bindViews must already have run.
        initGridView();
    }

    @Override
    public void toggleGridVisibility() {
        if (gridContainer != null) {
            // Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
            gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ?
                    View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The grid is closed on every rotation or display change, but only multi-channel devices
        // ever have one to close.
        viewController.onDisplayConfigChanged(newConfig);
        // hide grid view
        if (isMultiChannel()) {
            gridContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (viewController != null) {
            viewController.release();
        }
        if (handler != null) {
            // A null token removes every pending message and callback, so delayed scrolls and
            // seeks cannot touch views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        if (playView != null) {
            playView.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A player in state 0 is left alone. Any other state goes through STATUS_PAUSE_PLAYING,
        // which calls pausePlayback.
        if (player != null && player.getPlayState() != 0) {
            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an open channel grid and consumes the press. Only when the grid is closed
        // does the default behaviour run.
        if (gridContainer != null && gridContainer.getVisibility() == View.VISIBLE) {
            gridContainer.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Views are given the current configuration at each start, because onConfigurationChanged
        // may not have run while the fragment was stopped.
        viewController.onDisplayConfigChanged(getResources().getConfiguration());
        gridContainer.setVisibility(View.GONE);
    }

    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    long seekTime = (long) msg.obj;
                    portTimeBar.scrollToTime(seekTime);
                    landTimeBar.scrollToTime(seekTime);
                } break;
                case 2: {
                    // scroll now and once more after a short delay
                    long offlineTime = (long) msg.obj;
                    portTimeBar.scrollToTime(offlineTime);
                    landTimeBar.scrollToTime(offlineTime);
                    Message online = handler.obtainMessage(3, msg.obj);
                    handler.sendMessageDelayed(online, 300);
                } break;
                case 3: {
                    long onlineTime = (long) msg.obj;
                    portTimeBar.scrollToTime(onlineTime);
                    landTimeBar.scrollToTime(onlineTime);
                } break;
                case 4: {
                    // apply the chosen time, or just resync the player
                    long seekTime = (long) msg.obj;
                    if (msg.arg1 != 1) {
                        syncPlayerState();
                    } else {
                        portTimeBar.setSectionByOfftime(null);
                        landTimeBar.setSectionByOfftime(null);

                        // The local seekTime shadows the field, so the outer instance is named
                        // explicitly to store the offset-adjusted time.
                        PlaybackFragment.this.seekTime = seekTime - getCurrentDevice().offset_seconds * 1000L;

                        // STATUS_INIT_DATE runs loadPlaybackData for the new time before any alert
                        // view is shown.
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_INIT_DATE);

                        // The alert view is shown if either bar has its alert visible, after the
                        // data load has been started.
                        if (portTimeBar.getAlertVisibility() || landTimeBar.getAlertVisibility()) {
                            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_SHOW_ALERT_VIEW);
                        }
                    }
                } break;
                case 5: {
                    syncPlayerState();
                }	break;
            }
        }
    };


    /**
     * A group device is resolved to its current member before checking. Playback is allowed for an
     * owned device or one holding the "pb" permission; otherwise the status becomes
     * STATUS_PERMISSION_LIMITED and false is returned.
     */
    public boolean checkPlaybackPermission() {
        DeviceItem deviceItem = this.deviceItem;
        if (deviceItem != null && deviceItem.isGroup()) {
            deviceItem = getCurrentDevice();
        }

        if (!(deviceItem.isOwned() || deviceItem.hasPermission("pb"))) {
            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED);
            return false;
        }
        return true;
    }

    public void setPlayStatus(CameraViewCallback.PlayStatus status) {
        // The report is sent before the skip check, so a status dropped by shouldSkipStatus is
        // still reported.
        reportOperation(status);
        if (shouldSkipStatus(status)) return;
        playStatus = status;

        if (viewController != null) {
            viewController.onStatusChanged(playStatus);
        }

        switch (status) {
            case STATUS_INIT_DATE: {
                Logger.info("init data");
                loadPlaybackData();
            } break;
            case STATUS_INITIAL: {
                Logger.info("initial()");
                // A successful initPlayback(true) calls setPlayStatus again with STATUS_INIT_DATE,
                // so a single STATUS_INITIAL can end in loadPlaybackData.
                if (initPlayback(true)) {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_INIT_DATE);
                }
            } break;
            case STATUS_RESUME_PLAYING: {
                continuePlayback();
            } break;
            case STATUS_PAUSE_PLAYING: {
                pausePlayback();
            } break;
        }
    }

    @Override
    protected YuvPlayView getYuvView(View view) {
        return (YuvPlayView) playView.getPlayView();
    }

    @Override
    public void onPlayError(int error, String msg) {
        if (!isActive()) {
            return;
        }

        if (viewController != null) {
            viewController.onPlayError(error, msg);
        }

        switch (error) {
            case 1: {
                if (retryCount < 3) {
                    handler.sendEmptyMessage(5);
                    retryCount ++;
                } else {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_CONNECTION_BROKEN);
                }
            } break;
            case 2:
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FINISHED);
                break;
            case 3:
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_RECORD_BROKEN);
                break;
            case 4: {
                if (retryCount < 3) {
                    handler.sendEmptyMessage(5);
                    retryCount ++;
                } else {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_CONNECTION_BROKEN);
                }
            }
        }
    }

    @Override
    public void onStreamData(byte[] temp, byte[] videoData, byte[] rateData, int code) {
        super.onStreamData(temp, videoData, rateData, code);
        // The code value sets the zoom level on both time bars and is passed to the play view's
        // frame handler.
        portTimeBar.setZoomLevel(code);
        landTimeBar.setZoomLevel(code);
        playView.onVideoFrame(code);
    }

    @Override
    public void onRateData(int[] rate, int ret) {
        super.onRateData(rate, ret);
        // The ret value goes to the time bars' zoom level, while the rate array is used only by
        // the superclass.
        portTimeBar.setZoomLevel(ret);
        landTimeBar.setZoomLevel(ret);
    }

    @Override
    public void onAudioStream(byte[] temp, int offset, int len) {
        super.onAudioStream(temp, offset, len);
    }

    /**
     * Static and holding the fragment explicitly, so the adapter's listener reaches its state only
     * through this reference.
     */
    protected static class ScreenModeListener implements ChannelAdapter.ChannelSelectListener {
        final PlaybackFragment fragment;

        ScreenModeListener(PlaybackFragment fragment) {
            this.fragment = fragment;
        }

        final void resetStatus() {
            fragment.setPlayStatus(CameraViewCallback.PlayStatus.STATUS_INITIAL);
            // Turning the flag off and then on changes it twice, which makes the host rebuild the
            // options menu.
            fragment.setHasOptionsMenu(false);
            fragment.setHasOptionsMenu(true);
        }

        @Override
        public void onChannelSelected(View view, int mode) {
            // Choosing a new channel updates the controller and both bar ranges, reselects today,
            // and tells the subclass and the activity. It then hides the grid and asks
            // switchChannel to switch. If switchChannel returns false, the status is reset at once
            // instead of waiting for ScreenModeCallback.
            if (fragment.channelIndex != mode) {
                fragment.channelIndex = mode;
                fragment.viewController.setChannel(fragment.channelIndex);
                fragment.portTimeBar.setRange(fragment);
                fragment.landTimeBar.setRange(fragment);

                fragment.selectTodayDate();

                fragment.onChannelChanged(fragment.channelIndex);
                //切换通道时需要刷新channelIndex
                FragmentActivity activity = fragment.getActivity();
                if (activity instanceof CameraPlayActivity) {
                    ((CameraPlayActivity) activity).onChannelSelected(fragment.channelIndex);
                }

                fragment.gridContainer.setVisibility(View.GONE);
                if (!fragment.switchChannel(fragment.channelIndex,
                            new ScreenModeCallback(this)))
                resetStatus();
            } else {
                // Picking the channel that is already shown only closes the grid.
                fragment.gridContainer.setVisibility(View.GONE);
            }
        }
    }

    protected static class ScreenModeCallback implements OnRefreshCallback {
        final ScreenModeListener listener;

        ScreenModeCallback(ScreenModeListener listener) {
            this.listener = listener;
        }

        /**
         * Does nothing once the fragment is inactive. For a PlayFragment, initPlayback(true) runs
         * here and then again through STATUS_INITIAL in resetStatus, whose menu rebuild repeats
         * the one just done.
         */
        @Override
        public void onRefresh() {
            if (!listener.fragment.isActive()) {
                return;
            }

            listener.fragment.setHasOptionsMenu(false);
            listener.fragment.setHasOptionsMenu(true);
            if (listener.fragment instanceof PlayFragment) {
                listener.fragment.initPlayback(true);
                listener.resetStatus();
            }
            else {
                listener.resetStatus();
            }
        }
    }
}
