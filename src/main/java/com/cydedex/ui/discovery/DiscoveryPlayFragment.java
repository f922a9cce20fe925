/*
 * Plays one public discovery device's live stream in a fragment, showing its location, click and
 * like counts, and offering record, snapshot, sound and like controls. onCreate turns the
 * serialized public item into a DeviceItem that the player and preview image use, and initViews
 * reports one view click. Player callbacks (onPlayStateChanged, onPlayCommand, onStateRefresh)
 * drive handlePlayerState, which refreshes the controls according to bit flags. A capture starts a
 * recording and grabs a frame once recording begins; when recording ends, both are saved through
 * MediaSaver, and a video is then converted to MP4 under a self-removing observer. Leaving returns
 * the updated counts to the host activity.
 */
package com.cydedex.ui.discovery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.DiscoveryController;
import com.cydedex.helper.ImageDisplayManager;
import com.cydedex.helper.MediaSaveCallbacks;
import com.cydedex.helper.MediaSaver;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.play.BasePlayFragment;

import java.io.File;

@SuppressLint("ValidFragment")
public class DiscoveryPlayFragment extends BasePlayFragment implements View.OnClickListener {

    protected static final float LN_2 = (float) Math.log(2d);

    /**
     * Public device as passed in the arguments; LikeCountObserver updates its click, like and
     * is_like fields in place, and finishWithResult returns them.
     */
    private PublicDeviceItem deviceItem = null;
    /**
     * Player-side device built from deviceItem by initDeviceItem during onCreate; createPlayer,
     * getDeviceStatus, takeSnapshot and the preview image all read it.
     */
    private DeviceItem device = null;

    private DiscoveryController discoveryController;

    private YuvImgView yuvImageView = null;

    /**
     * The visibility of countContainer serves as the shown/hidden flag for the overlay controls,
     * read by onClick and by the auto-hide message.
     */
    private View loadingContainer, statusContainer, buttonsContainer, countContainer;
    private View shadeLayer;
    private LoadingSwitch statusSwitch;
    private ImageView snapshotButton, recordButton, soundButton, likeButton;
    private ImageView exitFullscreenButton;
    private TextView locationText, recordTimeText;
    private TextView likeCountText, clickCountText;
    private ImageView statusIcon;
    private TextView statusText;

    private Animation fadeInAnimation, fadeOutAnimation;

    /** 录像时长计算、显示 */
    private ClockTime recordTimer = null;
    /** 快照信息 */
    private PendingSnapshot captureInfo = null;

    /**
     * Stream type saved when bit 8 of handlePlayerState fires; -1 means none was saved, so
     * onPlayerReady falls back to stream type 2.
     */
    private int savedPlayType = -1;

    /** 播放状态 */
    protected int playState = 0;

    /**
     * Main-looper handler; message 1 is posted three seconds after playback leaves the loading
     * states, and it hides the controls only if they are still shown.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (countContainer.getVisibility() == View.VISIBLE)
                        hideControls();
                    break;
            }
        }
    };

    /**
     * Clears any running fade first so the new fade does not overlap an unfinished one, then makes
     * the three control groups visible; it is synchronized together with hideControls.
     */
    private synchronized void showControls() {
        clearControlAnimations();
        buttonsContainer.startAnimation(fadeInAnimation);
        countContainer.startAnimation(fadeInAnimation);
        exitFullscreenButton.startAnimation(fadeInAnimation);

        buttonsContainer.setVisibility(View.VISIBLE);
        countContainer.setVisibility(View.VISIBLE);
        exitFullscreenButton.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of showControls; it uses INVISIBLE rather than GONE, so the views keep their layout
     * space.
     */
    private synchronized void hideControls() {
        clearControlAnimations();
        buttonsContainer.startAnimation(fadeOutAnimation);
        countContainer.startAnimation(fadeOutAnimation);
        exitFullscreenButton.startAnimation(fadeOutAnimation);

        buttonsContainer.setVisibility(View.INVISIBLE);
        countContainer.setVisibility(View.INVISIBLE);
        exitFullscreenButton.setVisibility(View.INVISIBLE);
    }

    private void clearControlAnimations() {
        buttonsContainer.clearAnimation();
        countContainer.clearAnimation();
        exitFullscreenButton.clearAnimation();
    }

    /**
     * Runs once per second while recording (startTimer with 1000 ms). It ignores leftTime and adds
     * one second to recordTimer, so the shown time counts up from zero for a fresh timer.
     */
    final CountdownTimer.TimerCallback recordTickListener = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int leftTime) {
            if (recordTimer != null) {
                recordTimer.addSeconds(1);
                recordTimeText.setText(recordTimer.toString());
            }
        }
    };

    /**
     * Added to ServerEngine just before ClientCore.H264ToMP4 starts for one target path; on a
     * matching success it asks the media scanner to index the MP4 file.
     */
    class Mp4ConvertObserver implements GlobalObserver.OnServerObserver {
        String targetPath = null;
        MediaItem mediaItem;
        public Mp4ConvertObserver(String path, MediaItem item) {
            targetPath = path;
            mediaItem = item;
        }

        @Override
        public void onEvent(ZEventCode code, String request) {
            switch (code) {
                case Z_H264_TO_MP4_OK:
                    {
                        String res = JsonUtil.getString(request, "file_path");
                        // The observer removes itself on a success (or failure) event whose
                        // file_path equals targetPath, ignoring case. A null or empty path shows
                        // the download-failed toast; a different path belongs to another
                        // conversion.
                        if (targetPath.equalsIgnoreCase(res)) {
                            ServerEngine.getInstance().removeObserver(this);
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetPath)));
                        } else if (TextUtils.isEmpty(res)) {
                            AppUtil.showShortToastRes(R.string.txt_download_failed);
                        }

                    }
                    break;
                case Z_H264_TO_MP4_FAILED:
                    if (targetPath.equalsIgnoreCase(JsonUtil.getString(request, "file_path"))) {
                        ServerEngine.getInstance().removeObserver(this);
                    }
                    AppUtil.showShortToastRes(R.string.txt_download_failed);
                    break;
                default:
                    break;
            }
            // Runs after every event this observer receives, whatever its code, and pushes the
            // media item to MediaSaver.
            syncMediaItem(mediaItem);
        }
    }

    /**
     * Updates the stored media record through the MediaSaver singleton when one exists; the result
     * is only logged. Both the MP4 observer and ScanBroadcastTask call it.
     */
    final void syncMediaItem(MediaItem item) {
        MediaSaver ms = MediaSaver.getInstance();
        if (ms != null) {
            ms.updateMedia(item, new MediaSaveCallbacks.ResultCallback() {
                @Override
                public void onResult(boolean result) {
                    Logger.info("---is ok:" + result);
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        finishWithResult();
        return true;
    }

    /**
     * Notifies finishListener, then sets physical_id, clickCount and like as RESULT_OK extras
     * before finishing, so the caller can see any counts changed on this screen.
     */
    private void finishWithResult() {
        if (finishListener != null)
            finishListener.onFinish();

        Intent it = new Intent();
        it.putExtra("physical_id", deviceItem.physical_id);
        it.putExtra("clickCount", deviceItem.click);
        it.putExtra("like", deviceItem.like);

        setActivityResult(Activity.RESULT_OK, it);
        finish();
    }

    /**
     * Receives report results. Type 2 (like) marks the item liked and shows the new like count;
     * type 1 (click) shows the new click count; any other type is ignored.
     */
    private class LikeCountObserver implements DiscoveryController.ActionListener {

        @Override
        public void onActionResult(int actionType, int count) {
            if (actionType == 2) {
                deviceItem.is_like = 1;
                deviceItem.like = count;
                likeButton.setSelected(true);
                likeCountText.setText(AppUtils.formatNumberShort(count));
            } else if (actionType == 1) {
                deviceItem.click = count;
                clickCountText.setText(AppUtils.formatNumberShort(count));
            }
        }
    }

    /**
     * Stores the item under the argument key that onCreate reads back.
     */
    public static DiscoveryPlayFragment newInstance(PublicDeviceItem deviceItem) {
        DiscoveryPlayFragment fragment = new DiscoveryPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_device_item_discovery", deviceItem);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        setTitleBarVisible(false);
        return inflater.inflate(R.layout.media_fragment_play_live_discovery, container, false);
    }

    @Override
    public void showBottomPlayList() {
    }

    @Override
    protected void findViews() {
        locationText = (TextView) findView(R.id.tv_public_device_location);
        recordTimeText = (TextView) findView(R.id.player_statusbar_tv_record_time);
        shadeLayer = findView(R.id.video_shade_layer);
        loadingContainer = findView(R.id.loading_container);
        statusContainer = findView(R.id.status_container);
        statusIcon = (ImageView) findView(R.id.iv_dev_status);
        statusText = (TextView) findView(R.id.tv_dev_status);
        statusSwitch = (LoadingSwitch) findView(R.id.status_switch);
        buttonsContainer = findView(R.id.container_buttons);
        countContainer = findView(R.id.container_count);
        recordButton = (ImageView) findView(R.id.btn_record);
        snapshotButton = (ImageView) findView(R.id.btn_snapshot);
        soundButton = (ImageView) findView(R.id.btn_sound);
        exitFullscreenButton = (ImageView) findView(R.id.player_statusbar_iv_exit_fullscreen);
        likeButton = (ImageView) findView(R.id.btn_like);
        likeCountText = (TextView) findView(R.id.discovery_tv_like_count);
        clickCountText = (TextView) findView(R.id.discovery_tv_click_count);
        exitFullscreenButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected YuvPlayView createPlayView(View rootView) {
        YuvPlayView playView = (YuvPlayView) rootView.findViewById(R.id.yuv_play_view);
        yuvImageView = (YuvImgView) rootView.findViewById(R.id.yuv_play_image);
        yuvImageView.setOnClickListener(this);
        playView.setOnClickListener(this);

        return playView;
    }

    @Override
    protected VideoPlayer createPlayer(Bundle data) {
        // The task id and channel come from the passed bundle, else from the arguments, else
        // default to 0. The device must already have been built in onCreate.
        int taskId = 0, channel = 0;
        if (data != null) {
            taskId = data.getInt("play_type");
            channel = data.getInt("dev_channel");
        } else if (getArguments() != null) {
            taskId = getArguments().getInt("play_type", 0);
            channel = getArguments().getInt("dev_channel", 0);
        }

        return new DevicePlayer(device, taskId, channel);
    }

    @Override
    protected void initViews(Bundle data) {
        recordButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        exitFullscreenButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);

        // 周边设备信息更新
        locationText.setText(deviceItem.device_name);
        clickCountText.setText(AppUtils.formatNumberShort(deviceItem.click));
        likeCountText.setText(AppUtils.formatNumberShort(deviceItem.like));
        Logger.debugTagged("Discovery", "is like:" + deviceItem.is_like);
        if (deviceItem.is_like == 1) {
            likeButton.setSelected(true);
        }

        // 预览图设置
        ImageDisplayManager.getInstance().displayImage(yuvImageView, device, getChannel());
        // Fade动画效果
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_out);

        // Each time the views are initialized, one view is reported; the response replaces the
        // shown click count.
        reportAction(1);//点击次数 + 1
        // The controls start disabled and are enabled only when onPlayStateChanged reports state
        // 16 with a true result.
        setControlsEnabled(false);
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until a player exists.
        if (player == null) return;

        switch (view.getId()) {
            case R.id.btn_record:
                startRecord();
                break;
            case R.id.btn_snapshot:
                takeSnapshot(view);
                break;
            case R.id.player_statusbar_iv_exit_fullscreen:
                finishWithResult();
                break;
            case R.id.btn_sound:
                toggleAudio();
                break;
            case R.id.btn_like:
                // A like is reported only while the item is not yet liked; a successful report
                // sets is_like to 1, so later taps send nothing.
                if (deviceItem.is_like != 1) {
                    reportAction(2);// 点赞数 + 1
                }
                break;
            case R.id.yuv_play_view:
            case R.id.yuv_play_image:
                // Tapping the video toggles the overlay, using the visibility of countContainer as
                // the current state.
                if (countContainer.getVisibility() == View.VISIBLE)
                    hideControls();
                else
                    showControls();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // applyFullscreen negates its argument: landscape passes false, so both views get
        // setFullscreen(true).
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyFullscreen(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold the item put there by newInstance; initDeviceItem then derives
        // device from it.
        deviceItem = (PublicDeviceItem) serializeFromArguments("extra_device_item_discovery");
        discoveryController = DiscoveryController.getInstance();
        initDeviceItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending auto-hide message so it cannot reach views after destruction.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        // Recycles the frame still held by a capture that never finished.
        if (captureInfo != null) {
            if (captureInfo.bitmap != null) {
                captureInfo.bitmap.recycle();
                captureInfo.bitmap = null;
            } // end if
            captureInfo = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shows the shaded loading state and stops playback; onResume restarts the stream.
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            showLoadingState(true);
            player.stopPlay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the stream on the current channel on every resume, the first one included.
        onPlayerReady(getChannel(), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Portrait passes true, which applyFullscreen turns into setFullscreen(false) on both
        // views.
        applyFullscreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStop() {
        if (getPlayer() != null)
            getPlayer().stopPlay();
        super.onStop();
    }

    /**
     * 当controller 广播有播放广播时
     *
     * @param nCmd  当前播放状态
     * @param nErrorCode 当前播放错误原因代码
     */
    @Override
    public void onPlayCommand(int nCmd, String nErrorCode) {
        // Commands are ignored while the fragment is not active.
        if (!isActive()) return;

        switch (nCmd) {
            // Commands 1 and 2 refresh the record state, finish any pending capture, reset and
            // hide the recording time, refresh the play-state display and disable the controls.
            // Command 3 only refreshes the record state and finishes the capture.
            case 1:
            case 2:
                handlePlayerState(16);
                finishCapture(true);
                // 停止录像
                stopTimer(recordTickListener);
                recordTimeText.setText(R.string.txt_player_init_recording_time);
                recordTimeText.setVisibility(View.GONE);
                // 切换控件UI
                handlePlayerState(1);
                setControlsEnabled(false);
                break;
            case 3:
                handlePlayerState(16);
                finishCapture(true);
                break;
        }
    }

    // 暂停、停止时，切换控件UI
    private void setControlsEnabled(boolean enabled) {
        recordButton.setEnabled(enabled);
        snapshotButton.setEnabled(enabled);
        soundButton.setEnabled(enabled);
        likeButton.setEnabled(enabled);
    }

    /**
     * The flag is inverted before it reaches the views, so applyFullscreen(true) leaves both views
     * non-fullscreen.
     */
    protected void applyFullscreen(boolean fullscreen) {
        playView.setFullscreen(!fullscreen);
        yuvImageView.setFullscreen(!fullscreen);
    }

    /**
     * Hides every status widget and shows the loading container; shade only decides whether the
     * dark layer covers the video.
     */
    protected void showLoadingState(boolean shade) {
        statusSwitch.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        statusContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
        shadeLayer.setVisibility(shade ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects the channel and restarts the stream with the type saved by bit 8 of
     * handlePlayerState, or with type 2 when none was saved.
     */
    protected void onPlayerReady(int used, long total) {
        setChannel(used);
        int status = getDeviceStatus();
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            showLoadingState(true);

            if (savedPlayType != -1)
                player.switchStreamType(savedPlayType);
            else
                player.switchStreamType(2);
        }
    }

    /**
     * Returns 1 when the device is offline and 2 when it is online but not switched on; otherwise
     * it returns 0. The offline check wins when both apply.
     */
    public int getDeviceStatus() {
        if (!device.isOnline())
            return 1;

        if (!device.isDeviceon())
            return 2;

        return 0;
    }


    /**
     * param is a bit set: 0x10 refreshes recording, 2 the sound icon, 8 saves the play type and 1
     * the play state. For example, 31 (1+2+4+8+16) runs all four branches; bit 4 has no branch
     * here. The method returns early when there is no player.
     */
    protected void handlePlayerState(int param) {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player == null) return;
        if ((param & 0x10) != 0) {
            if (player.getRecordState() == 3) { // 如果正在录像，刷新播放器的录像状态和录像时间
                // A ClockTime is created only if none exists, so a recording that is seen again
                // keeps counting from its earlier value. It is discarded when recording stops, so
                // the next recording starts anew.
                if (recordTimer == null) recordTimer = new ClockTime();
                recordButton.setSelected(true);
                recordTimeText.setVisibility(View.VISIBLE);
                startTimer(recordTickListener, 1000);
            } else {
                stopTimer(recordTickListener);
                recordTimeText.setText(R.string.txt_player_init_recording_time);
                recordTimeText.setVisibility(View.GONE);
                recordButton.setSelected(false);
                recordTimer = null;
            }
        }

        if ((param & 2) != 0) {
            if (player.getAudioState() == 3) { // 如果音频已打开则显示音频打开的图标
                soundButton.setSelected(true);
            } else { // 否则显示静音图标
                soundButton.setSelected(false);
            }
        }

        if ((param & 8) != 0) { // 播放类型切换是保存播放类型，用于开始播放时的播放类型
            savedPlayType = player.getPlayType();
        }

        if ((param & 1) != 0) { // 刷新播放器的播放状态图标，并设置播放按钮的状态
            int playState = player.getPlayState();
            // States 1 and 6 keep the shaded loading view and the disabled controls. Any other
            // state uncovers the video, hides the preview image and schedules the three-second
            // auto-hide.
            if (playState == 1 ||
                    playState == 6) {
                showLoadingState(true);
                setControlsEnabled(false);
            } else {
                showLoadingState(false);
                yuvImageView.setVisibility(View.GONE);
                uiHandler.sendEmptyMessageDelayed(1, 3000);
            }
        }
    }


    @Override
    public void onPlayStateChanged(int playState, boolean result, String error) {
        if(!isActive()) return;
        switch (playState) {
            case 1:
                if (!result) { // 播放出错
                    /*********************************************************************************************************************
                     * 当前通道播放失败：
                     * 1、 停止录像，如果正在录像的话
                     * 2、 设置播放按钮，disenabled
                     * 3、 刷新通道播放器的播放状态图标，显示加载窗体
                     * 4、 提示播放失败原因
                     *********************************************************************************************************************/
                    stopRecording();
                    setControlsEnabled(result);
                    handlePlayerState(1);

                    // 播放不成功，显示播放失败的原因
                    if (TextUtils.isEmpty(error) || !error.equalsIgnoreCase("Device is offline"))
                        AppUtil.showShortToastRes(R.string.tip_play_connection_timeout);
                    else
                        AppUtil.showShortToastRes(R.string.tip_device_offline);
                }
                break;

            // For states 6 and 7, a failure shows the error text and a success refreshes only the
            // sound icon (bit 2).
            case 6:
            case 7:
                if (!result) // 操作失败
                    AppUtil.showShortToast(error);
                else
                    handlePlayerState(2);
                break;

            // The controls follow the result; on success, every branch of handlePlayerState runs
            // through 31.
            case 16:
                setControlsEnabled(result);
                if(result) handlePlayerState(31);
                break;

            case 13: // 开始录制
                if (result) {
                    handlePlayerState(16);
                    if (captureInfo != null) {
                        // Grabs the current frame once recording has started; finishCapture saves
                        // it with the media item when recording ends.
                        captureInfo.bitmap = snapshot(-1, -1);
                    } // end if
                } else {
                    AppUtil.showShortToast(error);
                } // end if
                break;

            case 14: // 录制结束的回调
                handlePlayerState(16);
                finishCapture(result);
                break;

            case 17:
                if (!result) {
                    finishCapture(!result);
                }
                break;
        }
    }


    @Override
    public void onVideoData(byte[] y, byte[] u, byte[] v, int imgStride) {
        super.onVideoData(y, u, v, imgStride);
    }

    @Override
    public void onRenderRgb(int[] rgb, int imgStride) {
        super.onRenderRgb(rgb, imgStride);
    }

    @Override
    public void onStateRefresh(int state, int stateCode) {
        // Passes the state bits straight to handlePlayerState while the fragment is active.
        if (isActive())
            handlePlayerState(state);
    }

    /**
     * Copies the public item's id, name, time zone, key, image URL and capacity fields into a new
     * DeviceItem for the player.
     */
    private void initDeviceItem() {
        device = DeviceItem.newInstance(deviceItem.physical_id, 0);
        device.device_name = deviceItem.device_name;
        device.time_zone = deviceItem.time_zone;
        device.aes_key = deviceItem.aes_key;
        device.image_url = deviceItem.toJsonUrl();
        device.device_extend_capacity = deviceItem.device_extend_capacity;
        device.device_supply_capacity = deviceItem.device_supply_capacity;
    }

    private boolean reportAction(int actionType) {
        // Each report gets its own LikeCountObserver; callers ignore the returned flag.
        return discoveryController.report(actionType, deviceItem.physical_id, new LikeCountObserver());
    }

    protected void toggleAudio() {
        togglePlayPause();
    }

    protected void startRecord() {
        prepareCapture();
        stopRecording();
    }

    protected void takeSnapshot(View view) {
        // Without permission 2, it only requests the permission and stops. Otherwise it builds a
        // MediaItem for the cache snapshot path and passes it to the callback form of
        // saveSnapshot, whose callback then calls the private View overload.
        if (!PermissionUtil.hasPermission(context, 2)) {
            PermissionUtil.requestPermission(context, 2, 1);
        } else {
            String p = CacheFileUtil.getSnapshotFilePath(deviceItem.physical_id, getChannel());
            MediaItem item = new MediaItem(p, 0, deviceItem.device_name, deviceItem.physical_id, getChannel(), device.channelCount(), device.version());
            saveSnapshot(item, (success, snapshotItem) -> saveSnapshot(view, snapshotItem));
        }// end if
    }

    /**
     * Acts only on non-video items. A picture that is already saved gets a toast, and an empty
     * picture is skipped. Otherwise the image is downloaded into the photo directory unless that
     * file already exists, and ImageSaveCallback keeps the fragment, view, target path and item
     * for the follow-up.
     */
    private void saveSnapshot(View file, MediaItem bean) {
        if (!PermissionUtil.hasPermission(context, 2)) {
            PermissionUtil.requestPermission(this, 2, 1);
        }
        if (!bean.isVideo()) {
            Logger.error("bean.mPicture=" + bean.mPicture);
            if (CacheFileUtil.hasPhoto(context, bean.mPicture)) {
                AppUtil.showShortToastRes(R.string.tip_save_image_already);
            } else {
                if (TextUtils.isEmpty(bean.mPicture)) {
                    return;
                }

                String name = FileNameUtil.toFileName(bean.mPicture) + ".jpg";
                String dir = CacheFileUtil.getDirPath("/shoai/photo/");
                final String path = dir + name;
                if (!new File(path).exists()) { //not exist the path
                    ImageLoader.loadImage(UrlUtil.buildImageUrl(bean.mPicture), path, new ImageSaveCallback(this, file, path, bean));
                }
            }
        }
    }

    /**
     * Loads the item's device first. A device with a hub_id is skipped, and a device that is not
     * owned and lacks the vdownload permission gets a limit toast instead of a conversion.
     */
    private void convertVideoToMp4(MediaItem item) {
        if (!PermissionUtil.hasPermission(context, 2))
            PermissionUtil.requestPermission(this, 2, 2);

        if (item.isVideo()) {
            DeviceManager dm = DeviceManager.getInstance();
            if (dm != null) {
                dm.getDevice(item.mDevId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem device) {
                        if (device != null && !TextUtils.isEmpty(device.hub_id)) {
                            return;
                        }

                        if(device != null && !device.isOwned() && !device.hasPermission("vdownload")){
                            AppUtil.showShortToastRes(R.string.tip_status_video_download_limited);
                            return;
                        }

                        String h624FilePath = item.mVideo;
                        Logger.debugTagged("h624FilePath", "h624FilePath:" + h624FilePath);

                        // The name is the text between the last '/' and the extension: for
                        // example, "/a/b/clip.h264" gives "clip", so the target becomes the photo
                        // directory plus "clip.mp4".
                        String h624FileName;
                        if (h624FilePath.endsWith("h265")) {
                            h624FileName = h624FilePath.substring(h624FilePath.lastIndexOf("/") + 1,
                                    h624FilePath.indexOf(".h265"));
                        } else {
                            h624FileName = h624FilePath.substring(h624FilePath.lastIndexOf("/") + 1,
                                    h624FilePath.indexOf(".h264"));
                        }

                        String mpFilePath = CacheFileUtil.getDirPath("/shoai/photo/") + h624FileName + ".mp4";
                        File mpFile = new File(mpFilePath);

                        // 如果已存在就不再需要转换了
                        if (mpFile.exists()) {
                            AppUtil.showShortToastRes(R.string.tip_save_image_already);
                            return;
                        }

                        String h624url = item.mVideo;
                        String mpFileExp = CacheFileUtil.getDirPath("/shoai/photo/") + h624FileName + ".mp4";
                        //register callback for the convert result
                        ServerEngine.getInstance().addObserver(new Mp4ConvertObserver(mpFileExp, item));
                        // The observer is added before the conversion starts, so it is already
                        // listening when the result is reported; it removes itself when its own
                        // path comes back.
                        ClientCore.H264ToMP4(item.mVideo, mpFileExp);
                    }
                });
            }
        }
    }

    // 截图流程：
    // 1、保存快照信息
    // 2、如果未在录像则开始录像，收到开始录制的回调后截图
    private void prepareCapture() {
        // 判断是否有 拍照权限
        if (!PermissionUtil.hasPermission(context, 2)) {
            PermissionUtil.requestPermission(context, 2, 1);
            return;
        } // end if

        DevicePlayer player = (DevicePlayer) getPlayer();
        // Starts only from record state 0. The pending snapshot uses the video path plus ".jpg",
        // and the frame itself is grabbed when state 13 reports that recording has started.
        if (player.getRecordState() == 0) {
            String path = CacheFileUtil.getH264VideoPath(player.getDeviceId(), player.getChannel());
            captureInfo = new PendingSnapshot(path + ".jpg", path, deviceItem.device_name, deviceItem.physical_id, getChannel(), device.channelCount(), device.version());
            player.startRecord(path);
        }
    }

    private void finishCapture(boolean result){
        // Only clears captureInfo unless a frame was grabbed. A failed result marks the item with
        // result 0 before saving. When save returns false, the bitmap is recycled at once;
        // otherwise the save callback recycles it after the toast and, on success, the MP4
        // conversion.
        if(captureInfo != null && captureInfo.bitmap != null){
            // 拍照失败
            if(!result){
                captureInfo.setResult(0);
            } // end if

            MediaSaver mediaSaver = MediaSaver.getInstance();
            if (mediaSaver != null && !mediaSaver.save(captureInfo.mediaItem, captureInfo.bitmap, new MediaSaveCallbacks.MediaSaveListener<MediaItem>() {
                @Override
                public void onSaveResult(int resultCode, MediaItem item) {
                    if (ResultUtils.isSuccess(resultCode)) {
                        if (item.isVideo()) {
                            AppUtil.showShortToastRes(R.string.tip_record_save_success);
                        } else {
                            AppUtil.showShortToastRes(R.string.tip_record_saved_as_image);
                        }
                        convertVideoToMp4(item);
                    } else {
                        AppUtil.showShortToastRes(R.string.tip_record_save_failed);
                    } // end if

                    captureInfo.bitmap.recycle();
                    captureInfo.bitmap = null;
                }
            })) {
                captureInfo.bitmap.recycle();
                captureInfo.bitmap = null;
            }
        }

        // Cleared in every case, so each capture needs a new prepareCapture.
        captureInfo = null;
    }

    // 正在录像时停止录像
    private void stopRecording() {
        VideoPlayer player = (DevicePlayer) getPlayer();
        // Stops only while the record state is 3 (recording); every other state is left alone.
        if (player.getRecordState() == 3) {
            player.stopRecord();
        }
    }
}
