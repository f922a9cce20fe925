package com.cydedex.ui.media.play;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.doorbell.CallingController;

/**
 * Play fragment holding one device player. It reads the device ("device_item") and channel
 * ("dev_channel") from its arguments, finds the play view, and hands every player event to the
 * hooks its subclasses override. Each kind of event goes to all of its hook names, in a fixed
 * order; the hooks do nothing here.
 */
public abstract class BasePlayFragment extends AbstractPlayFragment implements DeviceAccSetEngine.ResponseListener {

    public interface OnRefreshCallback {
        void onRefresh();
    }

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * A recording or snapshot in progress: the bitmap taken at its start and the media item
     * (picture path, video path, device and channel) that is saved when it ends.
     */
    public static class PendingSnapshot {
        public Bitmap bitmap;
        public final MediaItem mediaItem;

        public PendingSnapshot(String picturePath, String videoPath, String name, String physicalId,
                               int channel, int channelCount, String version) {
            this(picturePath, videoPath, name, physicalId, channel, channelCount, version, 0);
        }

        /**
         * @param videoType the stream's media type, kept with the video
         */
        public PendingSnapshot(String picturePath, String videoPath, String name, String physicalId,
                               int channel, int channelCount, String version, int videoType) {
            mediaItem = new MediaItem(picturePath, MediaItem.TYPE_VIDEO, name, physicalId, channel,
                    channelCount, version);
            mediaItem.mVideo = videoPath;
            mediaItem.vType = videoType;
        }

        /**
         * Sets the saved media type; a picture drops the video path (e.g. a failed recording is
         * kept as its snapshot only).
         */
        public void setResult(int type) {
            mediaItem.mType = type;
            if (type == MediaItem.TYPE_PICTURE) {
                mediaItem.mVideo = null;
            }
        }
    }

    /** the device being played */
    public DeviceItem deviceItem;
    /** the alarm whose video is played ("extra_play_alert_item"), or null */
    public AlarmItem alarmItem;
    /** which preview image of the device to show (0 = the main one) */
    public int imageType = 0;
    /** channel of an NVR, hub or group device */
    public int channelIndex = 0;
    protected AbsPlayView absPlayView;
    protected OnFinishListener finishListener;
    /** time of the last talk button click, to ignore double clicks */
    public long mLastTalkClickTime = 0;

    private final CountdownTimer timer = new CountdownTimer();
    /** false keeps the video in portrait (e.g. doorbells with a narrow picture) */
    private boolean fullScreenEnabled = true;
    private boolean autoPlay = false;
    private boolean playerMade = false;
    /** the toolbar's wished visibility, kept for when it is made after the page asks */
    private boolean titleBarVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (deviceItem == null) {
                deviceItem = (DeviceItem) getArguments().getSerializable("device_item");
            }
            alarmItem = (AlarmItem) getArguments().getSerializable("extra_play_alert_item");
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }
    }

    // ---- content and view hooks -------------------------------------------------------

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(inflater, container);
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleBarVisible(titleBarVisible);
        initViews(savedInstanceState);
        setupViews(savedInstanceState);
        onInitView(savedInstanceState);
        initPlayController(savedInstanceState);
        onInitData(savedInstanceState);
        onAfterCreate();
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    protected void setupViews(Bundle savedInstanceState) {
    }

    protected void onInitView(Bundle savedInstanceState) {
    }

    protected void initPlayController(Bundle savedInstanceState) {
    }

    protected void onInitData(Bundle savedInstanceState) {
    }

    public void onAfterCreate() {
    }

    /**
     * The play view is the first one a subclass hook returns.
     */
    @Override
    protected AbsPlayView createPlayView(View view) {
        AbsPlayView found = findPlayView(view);
        if (found == null) {
            found = getYuvPlayView(view);
        }
        if (found == null) {
            found = initPlayView(view);
        }
        if (found == null) {
            found = getYuvView(view);
        }
        absPlayView = found;
        return found;
    }

    protected AbsPlayView findPlayView(View view) {
        return null;
    }

    protected AbsPlayView getYuvPlayView(View view) {
        return null;
    }

    protected AbsPlayView initPlayView(View view) {
        return null;
    }

    protected AbsPlayView getYuvView(View view) {
        return null;
    }

    /**
     * The player is made once the views are found (initEngine, before the controllers bind it);
     * the later call from onActivityCreated then finds it made.
     */
    @Override
    protected void initEngine(Bundle savedInstanceState) {
        initPlayer();
    }

    @Override
    protected void initPlayer() {
        if (playerMade) {
            return;
        }
        playerMade = true;
        super.initPlayer();
        if (autoPlay) {
            startPlayer();
        }
        onPlayerReady(null);
    }

    /** Whether the stream starts as soon as the player is made (off: the screen starts it). */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    protected void onPlayerReady(Bundle savedInstanceState) {
    }

    // ---- message hooks -------------------------------------------------------------------

    @Override
    protected void onEventMessage(EventMessage msg) {
        handleDeviceEvent(msg);
        handleEventMessage(msg);
    }

    protected void handleDeviceEvent(EventMessage msg) {
    }

    protected void handleEventMessage(EventMessage msg) {
    }

    // ---- device ----------------------------------------------------------------------

    public DeviceItem getDeviceItem() {
        return deviceItem;
    }

    public void setDeviceItem(DeviceItem item) {
        deviceItem = item;
    }

    /** The id of the device on the current channel. */
    public String getPhysicalId() {
        DeviceItem device = getCurrentDevice();
        return device != null ? device.physical_id : null;
    }

    public int getChannel() {
        return channelIndex;
    }

    public void setChannel(int channel) {
        channelIndex = channel;
    }

    public DeviceItem getCurrentDevice() {
        DeviceItem item = getChannelItem(channelIndex);
        return item != null ? item : deviceItem;
    }

    /**
     * The device on a channel: a group's member, an NVR's or hub's child (from DeviceManager), or
     * the device itself. Null for an NVR/hub channel without a device of its own: the callers then
     * play the parent at that channel.
     */
    public DeviceItem getChannelItem(int channel) {
        if (deviceItem == null) {
            return null;
        }
        if (deviceItem.isGroup()) {
            DeviceItem member = deviceItem.getDevice(channel);
            return member != null ? member : deviceItem;
        }
        if (deviceItem.passive_device != null && deviceItem.channel_id == -1 || deviceItem.isNvr()) {
            if (deviceItem.passive_device != null) {
                for (AccessItem access : deviceItem.passive_device) {
                    if (access.channel_id == channel) {
                        DeviceItem child = DeviceManager.getInstance().getDevice(access.physical_id);
                        if (child != null) {
                            return child;
                        }
                    }
                }
            }
            return null;
        }
        return deviceItem;
    }

    /**
     * The first online channel device of an NVR or hub (from DeviceManager), or null.
     */
    public DeviceItem findOnlineDevice(DeviceItem item) {
        int channel = findOnlineChannel(item);
        if (channel == -1) {
            return null;
        }
        for (AccessItem access : item.passive_device) {
            if (access.channel_id == channel) {
                return DeviceManager.getInstance().getDevice(access.physical_id);
            }
        }
        return null;
    }

    /**
     * The channel of the first online channel device of an NVR or hub, or -1.
     */
    public int findOnlineChannel(DeviceItem item) {
        if (item == null || item.passive_device == null) {
            return -1;
        }
        for (AccessItem access : item.passive_device) {
            DeviceItem child = DeviceManager.getInstance().getDevice(access.physical_id);
            if (child != null && child.isOnline()) {
                return access.channel_id;
            }
        }
        return -1;
    }

    /** A group, NVR or hub with more than one channel (shown in the channel grid). */
    public boolean isMultiChannel() {
        return deviceItem != null && deviceItem.channelCount() > 1;
    }

    /**
     * Takes the device's fresh status from the server: the device itself, or (for an NVR, hub or
     * group) one of its channel devices, which goes to DeviceManager.
     */
    public void addDeviceToList(DeviceItem item) {
        if (item == null) {
            return;
        }
        if (deviceItem == null || item.physical_id != null && item.physical_id.equals(deviceItem.physical_id)) {
            deviceItem = item;
        } else {
            DeviceManager.getInstance().updateDevice(item, null);
        }
    }

    /** Doorbells are types 3 and 8. */
    public boolean isDbellDevice() {
        return deviceItem != null && (deviceItem.type() == 3 || deviceItem.type() == 8);
    }

    public boolean isDeviceOnline() {
        DeviceItem device = getCurrentDevice();
        return device != null && device.isOnline();
    }

    public boolean isCameraOff() {
        DeviceItem device = getCurrentDevice();
        return device != null && !device.isDeviceon();
    }

    /** 0 while the camera is off, 1 once it reports on. */
    public int getCameraOpenState() {
        DeviceItem device = getCurrentDevice();
        return device != null ? device.device_status : 0;
    }

    /** 1 on battery, 2 charging (the device's power_mode). */
    public int getBatteryMode() {
        DeviceItem device = getCurrentDevice();
        return device != null ? device.power_mode : 0;
    }

    public int getBackLightValue() {
        DeviceItem device = getCurrentDevice();
        return device != null ? device.device_backlight : 0;
    }

    /** Keeps the backlight level the device was just set to. */
    public void setBackLightValue(int value) {
        DeviceItem device = getCurrentDevice();
        if (device != null) {
            device.device_backlight = value;
        }
    }

    /** Talk needs the owner or the live-view share permission ("rb"). */
    public boolean isTalkSupported() {
        DeviceItem device = getCurrentDevice();
        return device != null && device.isOnline() && (device.isOwned() || device.hasPermission("rb"));
    }

    /** Doorbells talk on a click (both ways at once); cameras while the button is held. */
    public boolean isClickTalkMode() {
        return isDbellDevice();
    }

    /** A muted device sends no sound. */
    public boolean hasAudio() {
        DeviceItem device = getCurrentDevice();
        return device != null && !device.isMuteon();
    }

    public boolean isTalkTipVisible() {
        VideoPlayer player = getPlayer();
        return player instanceof DevicePlayer && ((DevicePlayer) player).getTalkState() == 3;
    }

    /** Doorbell video is tall, so its small snapshot goes to the top. */
    public boolean isTopSnapLayout() {
        return isDbellDevice();
    }

    /**
     * Playback from the phone's or device's local records: not for doorbells; always for types 1
     * and 2 and hub cameras, else when the device reports extended capability 17.
     */
    public boolean canPlaybackLocal() {
        DeviceItem device = getCurrentDevice();
        if (device == null || isDbellDevice()) {
            return false;
        }
        int type = device.type();
        return type == 1 || type == 2 || device.hub_type == 1 || device.isExtendValid(17, false);
    }

    /** Cloud playback: capability 2, cloud storage supported, and owner or "pb" permission. */
    public boolean canPlaybackCloud() {
        DeviceItem device = getCurrentDevice();
        return device != null && device.isFuncCapacityValid(2) && device.support_cvr > 0
                && (device.isOwned() || device.hasPermission("pb"));
    }

    // ---- play state ------------------------------------------------------------------

    public boolean isConnecting() {
        return player != null && player.getPlayState() == 1;
    }

    /** A retry tap does nothing while the device is online and the stream is up or stopping. */
    public boolean isRetryBlocked() {
        return isDeviceOnline() && player != null && player.getPlayState() >= 2;
    }

    /** The control bars show and hide on taps only while video is playing. */
    public boolean canToggleControls() {
        return isPlaying();
    }

    /**
     * The time axis stopped playback for a drag: a running recording ends with it.
     */
    public void onPlaybackStopped() {
        if (player != null) {
            player.stopRecord();
        }
    }

    @Override
    protected boolean isFullScreen() {
        return !AppUtil.isPortrait();
    }

    public void enterFullScreen() {
        if (getActivity() != null && isFullScreenSupported()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public void exitFullscreen() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Shows or hides the toolbar above the video. */
    public void setTitleBarVisible(boolean visible) {
        titleBarVisible = visible;
        if (getToolbar() != null) {
            getToolbar().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays another channel: the current player is released and a new one made for the channel.
     * false when nothing was playing; on success callback hears of it at once.
     */
    public boolean switchChannel(int channel, OnRefreshCallback callback) {
        if (player == null) {
            return false;
        }
        channelIndex = channel;
        releasePlayer();
        player = createPlayer(null);
        if (player == null) {
            return false;
        }
        player.create(this);
        onChannelChanged(channel);
        onPlayerRefresh();
        onPreviewReset();
        if (callback != null) {
            callback.onRefresh();
        }
        return true;
    }

    /** The shown channel changed. */
    public void onChannelChanged(int channel) {
    }

    /** Pauses the stream (the player keeps its connection). */
    public void pausePlayback() {
        if (player != null) {
            player.pausePlay();
        }
    }

    /** Resumes a paused stream. */
    public void continuePlayback() {
        if (player != null) {
            player.resumePlay();
        }
    }

    /** The stream is paused (play state 4). */
    public boolean isPaused() {
        return player != null && player.getPlayState() == 4;
    }

    /** Pauses a playing stream, or resumes a paused one. */
    public void switchPlayOrStop() {
        if (isPlaying()) {
            pausePlayback();
        } else if (isPaused()) {
            continuePlayback();
        }
    }

    /**
     * (Re)starts the device player's stream at the play time set on it, with its stream type.
     */
    public void startPlayer() {
        if (player instanceof DevicePlayer) {
            DevicePlayer devicePlayer = (DevicePlayer) player;
            devicePlayer.switchStreamType(devicePlayer.getStreamType());
        }
    }

    /** The device's sound stops reaching the speaker (e.g. the stream was stopped). */
    public void stopAudio() {
        if (streamController != null) {
            streamController.setPlaying(false);
        }
    }

    /**
     * Talk began (false) or ended (true). While the user talks, the device's sound is kept off the
     * speaker so it does not echo back; afterwards it plays again if the sound is on.
     */
    public void onTalkStateChanged(boolean ended) {
        if (streamController != null) {
            streamController.setPlaying(ended && player != null && player.getAudioState() == 3);
        }
    }

    /** Shows the player's current play state on the views again. */
    public void updateView() {
        if (player != null) {
            onPlayStateChanged(1, player.getPlayState());
        }
    }

    /**
     * Releases the player and tells the subclass.
     */
    @Override
    protected void releasePlayer() {
        super.releasePlayer();
        playerMade = false;
        onPlayerReleased();
    }

    public void onPlayerReleased() {
    }

    /** The player was made anew for another channel. */
    public void onPlayerRefresh() {
    }

    /** The preview was reset for another channel. */
    public void onPreviewReset() {
    }

    /** The stream broke off; after onBreak. */
    public void onBreakPlaceholder() {
    }

    /** The control bars were hidden. */
    public void onHideControls() {
    }

    /** Shows the list of recordings below the video, where the screen has one. */
    public void showBottomPlayList() {
    }

    /** Whether the toolbar title shows over the video. */
    protected boolean isTitleVisible() {
        return false;
    }

    /** Whether the video may go full screen. */
    protected boolean isFullScreenSupported() {
        return fullScreenEnabled;
    }

    /** Allows or forbids full screen; a forbidden one keeps the video in portrait. */
    public void setFullScreen(boolean enabled) {
        fullScreenEnabled = enabled;
    }

    /** Another camera is being shown instead of this one. */
    public void onSwitchCamera() {
    }

    /** Playback progress in seconds. */
    public void onTimeChanged(int current, int total) {
    }

    /** Download or play progress. */
    public void onPlayProgress(int total, int progress) {
    }

    /** Codec information of the stream and its frame rate. */
    public void onStreamInfo(byte[] videoInfo, byte[] audioInfo, byte[] privateInfo, int frameRate) {
    }

    /**
     * The player: the subclass's createVideoPlayer by default.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        return createVideoPlayer(savedInstanceState);
    }

    protected VideoPlayer createVideoPlayer(Bundle savedInstanceState) {
        return null;
    }

    /** A double tap on the video. */
    public void onDoubleTapped() {
    }

    /** Whether the fragment takes the back key itself. */
    public boolean canHandleBack() {
        return false;
    }

    /** The channel grid opened: the host's title arrow points up. */
    public void onGridShown() {
        if (getActivity() instanceof CameraPlayActivity) {
            ((CameraPlayActivity) getActivity()).updateTitleArrow(true);
        }
    }

    /** The channel grid closed: the host's title arrow points down. */
    public void onGridHidden() {
        if (getActivity() instanceof CameraPlayActivity) {
            ((CameraPlayActivity) getActivity()).updateTitleArrow(false);
        }
    }

    /** Shows or hides the channel grid. */
    public void toggleGridVisibility() {
    }

    // ---- timers ----------------------------------------------------------------------

    /**
     * Runs callback once, delay ms from now; starting the same callback again replaces it.
     */
    public void startTimer(CountdownTimer.TimerCallback callback, long delay) {
        timer.startOnce(callback, delay);
    }

    public void stopTimer(CountdownTimer.TimerCallback callback) {
        timer.cancel(callback);
    }

    /**
     * A fragment that follows doorbell calls hears the call state while it is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this instanceof CallingController.CallingListener) {
            CallingController.getInstance().addListener((CallingController.CallingListener) this);
        }
    }

    @Override
    public void onPause() {
        if (this instanceof CallingController.CallingListener) {
            CallingController.getInstance().removeListener((CallingController.CallingListener) this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    // ---- player events -----------------------------------------------------------------

    @Override
    public void onPlayStateChanged(int what, boolean success, String msg) {
        super.onPlayStateChanged(what, success, msg);
        dispatchResult(what, success, msg);
    }

    /**
     * A device command's answer (DeviceAccSetEngine) goes to the same hooks as a player result.
     */
    @Override
    public void onResponse(int cmd, boolean success, String data) {
        dispatchResult(cmd, success, data);
    }

    private void dispatchResult(int what, boolean success, String msg) {
        onPlayResult(what, success, msg);
        onCmdResult(what, success, msg);
        onPlayEvent(what, success, msg);
        onPlayerResult(what, success, msg);
        onOperationResult(what, success, msg);
        onEngineResult(what, success, msg);
        onError(what, success, msg);
    }

    public void onPlayResult(int what, boolean success, String msg) {
    }

    public void onCmdResult(int what, boolean success, String msg) {
    }

    public void onPlayEvent(int what, boolean success, String msg) {
    }

    public void onPlayerResult(int what, boolean success, String msg) {
    }

    public void onOperationResult(int what, boolean success, String msg) {
    }

    public void onEngineResult(int what, boolean success, String msg) {
    }

    public void onError(int what, boolean success, String msg) {
    }

    /**
     * A player state pair: type (1 play, 2 audio, 16 record, ...) and its new state.
     */
    public void onPlayStateChanged(int type, int state) {
        onFrameSizeChanged(type, state);
        onPlayerSizeChanged(type, state);
        onSizeChanged(type, state);
        onPlayFlagChanged(type, state);
        onPlayStatus(type, state);
        onStateRefresh(type, state);
    }

    public void onFrameSizeChanged(int type, int state) {
    }

    public void onPlayerSizeChanged(int type, int state) {
    }

    public void onSizeChanged(int type, int state) {
    }

    public void onPlayFlagChanged(int type, int state) {
    }

    public void onPlayStatus(int type, int state) {
    }

    public void onStateRefresh(int type, int state) {
    }

    /**
     * The stream ended (1 broken, 2 finished, 3 record broken, ...) with the device's reason.
     */
    public void onTerminated(int what, String msg) {
        if (what == 1) {
            onBreak();
            onBreakPlaceholder();
        }
        onPlayError(what, msg);
        onPlayerError(what, msg);
        onInfoChanged(what, msg);
        onInfo(what, msg);
        onPlayInfo(what, msg);
        onStatusMessage(what, msg);
        onPlayCommand(what, msg);
        onPlayEvent(what, msg);
        onFlashBackEvent(what, msg);
    }

    /** The stream broke off (the player reconnects by itself). */
    public void onBreak() {
    }

    public void onPlayError(int what, String msg) {
    }

    public void onPlayerError(int what, String msg) {
    }

    public void onInfoChanged(int what, String msg) {
    }

    public void onInfo(int what, String msg) {
    }

    public void onPlayInfo(int what, String msg) {
    }

    public void onStatusMessage(int what, String msg) {
    }

    public void onPlayCommand(int what, String msg) {
    }

    public void onPlayEvent(int what, String msg) {
    }

    public void onFlashBackEvent(int what, String msg) {
    }

    @Override
    public void onVideoData(byte[] y, byte[] u, byte[] v, int index) {
        super.onVideoData(y, u, v, index);
        onVideoFrame(y, u, v, index);
        onFrameData(y, u, v, index);
        onFrameReceived(y, u, v, index);
        onStreamData(y, u, v, index);
    }

    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int index) {
    }

    public void onFrameData(byte[] y, byte[] u, byte[] v, int index) {
    }

    public void onFrameReceived(byte[] y, byte[] u, byte[] v, int index) {
    }

    public void onStreamData(byte[] y, byte[] u, byte[] v, int index) {
    }

    @Override
    public void onAudioData(byte[] data, int length) {
        super.onAudioData(data, length);
        onAudioData(data, length, 0);
        onAudioStream(data, 0, length);
    }

    public void onAudioData(byte[] data, int length, int type) {
    }

    public void onAudioStream(byte[] data, int offset, int length) {
    }

    @Override
    public void onRenderRgb(int[] rgb, int length) {
        super.onRenderRgb(rgb, length);
        onRateData(rgb, length);
    }

    public void onRateData(int[] rgb, int length) {
    }

    public void onIndexUpdate(int[] index, int time) {
    }
}
