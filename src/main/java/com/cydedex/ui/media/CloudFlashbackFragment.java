/*
 * Plays a cloud-recorded clip between a start and an end time for one device, driving a
 * FastCloudPlayer and mirroring its callbacks in the UI. onCreate reads the times from the
 * arguments and shifts them by the device's offset_seconds into playStartMs/playEndMs, and
 * onInitData fills the labels and starts playback through seekPlayer. Stream callbacks post the
 * received seconds to messageHandler, which updates the progress bar and the clock text. Play
 * events and operation results toggle the connecting overlay and the play icon, and a stream
 * timeout resumes from the seconds already played. Saving converts the cached .H264 file to MP4
 * and copies the result into a photo folder through an observer.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.FastCloudPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.ImageDisplayManager;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.ViewAnimUtil;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.PlayControlView;

public class CloudFlashbackFragment extends BasePlayFragment implements View.OnClickListener {
    /**
     * startTime and endTime are the times as passed in and are only used for labels and the save
     * file name; playStartMs and playEndMs are the same times minus the device offset and drive
     * the player.
     */
    private long startTime = 0;
    private long endTime = 0;
    private long playStartMs = 0;
    private long playEndMs = 0;
    /**
     * receivedSeconds is the latest second count reported by the current stream, while
     * elapsedSeconds adds up the seconds of earlier streams that ended in a timeout, so their sum
     * is the position within the clip.
     */
    private long receivedSeconds = 0; //according to received stream
    private long elapsedSeconds = 0; //offset seconds from playStartMs

    private View connectLayout;
    private View playButton;
    private SimpleDraweeView thumbnailView;
    private PlayControlView playControls;
    private TextView timeText;
    private TextView currentTimeText;
    private TextView deviceNameText;
    private ProgressBar progressBar;
    private Dialog loadingDialog;

    /**
     * Background callbacks post here so that views are only touched from this Handler: what 1
     * carries the stream seconds in arg1, what 2 enables the controls once play event 2 arrives,
     * and what 3 ends a save by closing the dialog and enabling the controls.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    long seconds = msg.arg1;
                    updateProgress(seconds);
                    break;
                case 2:
                    playControls.setControlsEnabled(true);
                    break;
                case 3:
                    dismissLoadingDialog();
                    playControls.setControlsEnabled(true);
                    break;
            }
        }
    };

    private void showLoadingDialog() {
        // A new dialog is only created when none is showing, so repeated save taps don't stack
        // dialogs.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        }
    }

    private void updateProgress(long seconds) {
        // The position in ms is (elapsed + seconds) * 1000, taken as a percent of the clip span;
        // with a 60000 ms span, elapsed 0 and 30 seconds, 30 * 100 * 1000 / 60000 gives 50.
        // onStreamData only posts when the span is positive, which keeps this division from
        // hitting zero.
        int progress = (int) (((elapsedSeconds + seconds) * 100 * 1000) / (playEndMs - playStartMs));
        progressBar.setProgress(progress);

        // The device offset is added back so the clock reads in the same frame as startTime; an
        // offset_seconds of 3600 adds 3,600,000 ms.
        long millis = playStartMs + ((elapsedSeconds + seconds) * 1000) + getDeviceItem().offset_seconds * 1000L;
        String value = DateUtil.formatMillisGmt("M/d hh:mm:ss a", millis);
        currentTimeText.setText(value);
    }

    private void updatePlayButton(int flag) {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        // Only acts when bit 0 of flag is set; the internal callers all pass 0x1.
        if (player == null || (flag & 0x1) == 0) {
            return;
        }

        int state = player.getPlayState();
        // States 3, 1 and 6 show the pause icon and hide the centre button, states 5, 4, 0 and 2
        // show the play icon and the button, and any other state leaves both unchanged.
        switch (state) {
            // states that show the pause icon
            case 3:
            case 1:
            case 6:
                playControls.setPlayIcon(R.drawable.flash_back_pause);
                playButton.setVisibility(View.INVISIBLE);
                break;
            // states that show the play icon
            case 5:
            case 4:
            case 0:
            case 2:
                playControls.setPlayIcon(R.drawable.flash_back_play);
                playButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // The reference is cleared so the next showLoadingDialog builds a new dialog.
            loadingDialog = null;
        }
    }

    /**
     * The player writes to this path and saveToAlbum converts from it, so both must build the same
     * name, shaped as <physical_id>_<channel>_<yyyy-MM-dd>.H264 with the date taken from startTime
     * in UTC.
     */
    private String buildSavePath() {
        String date = DateUtil.formatMillisUtcPattern("yyyy-MM-dd", startTime);
        String fileName = deviceItem.physical_id + "_" + channelIndex + "_" + date + ".H264";
        return CacheFileUtil.getDirPath("/shoai/flashback/") + fileName;
    }

    /**
     * Only device_item is stored; without a start_time argument onCreate leaves both times at 0.
     */
    public static CloudFlashbackFragment newInstance(DeviceItem item) {
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);

        CloudFlashbackFragment fragment = new CloudFlashbackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void fadeOutThumbnail() {
        ViewAnimUtil.fadeOut(thumbnailView, 200);
    }

    public void togglePlayPause() {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        int state = player.getPlayState();
        // State 3 pauses, state 4 continues, and state 0 shows the connecting overlay and replays
        // from playStartMs; other states do nothing.
        switch (state) {
            case 3:
                pausePlayback();
                break;
            case 0:
                connectLayout.setVisibility(View.VISIBLE);
                seekPlayer(playStartMs);
                break;
            case 4:
                continuePlayback();
                break;
        }
    }

    private void saveToAlbum() {
        // Without permission 2 the method only requests it and returns, so the user must tap save
        // again once it is granted.
        if (!PermissionUtil.hasPermission(context, 2)) {
            PermissionUtil.requestPermission(context, 2, 1);
        } else {
            showLoadingDialog();
            playControls.setControlsEnabled(false);

            String h264Path = buildSavePath();
            // The observer is registered before the conversion starts so that its result event
            // can't be missed; message 3 from the observer later restores the controls and closes
            // the dialog.
            ServerEngine.getInstance().addObserver(new Mp4SaveObserver(h264Path));
            ClientCore.H264toMP4(h264Path);
        }
    }

    private void onShare() {
    }

    private void onFullscreenClick() {
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    /**
     * The argument is inverted: portrait means not fullscreen, for both the play view and the
     * controls.
     */
    public void setFullscreenMode(boolean portrait) {
        if (playView != null) {
            playView.setFullscreen(!portrait);
        }
        playControls.setFullscreen(!portrait);
    }

    @Override
    public void onHideControls() {

    }

    /**
     * Plays from the given UTC ms to playEndMs, so a restart or resume always stops at the clip
     * end; without a player this does nothing.
     */
    protected void seekPlayer(long startMsUTC) {
        FastCloudPlayer player = (FastCloudPlayer) getPlayer();
        if (player != null) {
            player.playRange(startMsUTC, playEndMs);
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        // A saved channel wins over the argument, and a missing dev_channel argument keeps the
        // current channelIndex.
        if (savedInstanceState != null) {
            channelIndex = savedInstanceState.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }

        FastCloudPlayer player;
        // Types 1 and 2 play the channel's own item at channel 0 when getChannelItem finds one,
        // and otherwise the parent item with channelIndex; type 65535 uses getDeviceItem() and
        // other types use deviceItem, both at channel 0. Every branch writes to buildSavePath().
        switch (deviceItem.type()) {
            case 1:
            case 2:
                DeviceItem subDevice = getChannelItem(channelIndex);
                if (subDevice != null) {
                    player = new FastCloudPlayer(subDevice, 0, buildSavePath());
                } else {
                    player = new FastCloudPlayer(deviceItem, channelIndex, buildSavePath());
                }
                break;
            case 65535:
                player = new FastCloudPlayer(getDeviceItem(), 0, buildSavePath());
                break;
            default:
                player = new FastCloudPlayer(deviceItem, 0, buildSavePath());
                break;
        }
        return player;
    }

    @Override
    public void onPlayStatus(int flag, int status) {
        if (!isActive())
            return;

        updatePlayButton(flag);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        // For types 3 and 8 fullscreen follows isSupportFullScreenPlay.
        if (getDeviceItem().type() == 3 || getDeviceItem().type() == 8) {
            final boolean isNarrowScreen = !getDeviceItem().isSupportFullScreenPlay();
            setFullScreen(!isNarrowScreen);
        }

        // The labels use the unshifted startTime and endTime in GMT, so they show the times
        // exactly as passed in.
        String date = DateUtil.formatMillisGmt("MMM dd, yyyy", startTime);
        String startTimeValue = DateUtil.formatMillisGmt("hh:mm:ss a", startTime);
        String endTimeValue = DateUtil.formatMillisGmt("hh:mm:ss a", endTime);
        timeText.setText(String.format("%s %s - %s", date, startTimeValue, endTimeValue));
        deviceNameText.setText(getDeviceItem().device_name);

        seekPlayer(playStartMs);
    }

    @Override
    public void onStreamData(byte[] data, byte[] extbuf, byte[] info, int sec) {
        super.onStreamData(data, extbuf, info, sec);

        // receivedSeconds is kept even when no progress message is posted, so a later timeout can
        // still add it to elapsedSeconds.
        receivedSeconds = sec;
        if (playEndMs > playStartMs) {
            Message msg = messageHandler.obtainMessage(1);
            msg.arg1 = sec;
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onOperationResult(int flag, boolean ok, String message) {
        if (!isActive())
            return;

        Logger.info("flag = " + flag + " -- ok = " + ok + " -- content = " + message);
        switch (flag) {
            // Any failure message hides the connecting overlay and shows the message as a toast.
            case 1:
                if (!ok) {
                    if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Final timeout")) {
                        connectLayout.setVisibility(View.GONE);
                        AppUtil.showShortToast(message);
                    } else if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Connect cvr failed")) {
                        connectLayout.setVisibility(View.GONE);
                        AppUtil.showShortToast(message);
                    } else {
                        connectLayout.setVisibility(View.GONE);
                        AppUtil.showShortToast(message);
                    }
                }
                break;
            case 16:
                // A successful flag 16 refreshes the icon, hides the overlay and fades the
                // thumbnail to reveal the video.
                if (ok) {
                    updatePlayButton(0x1);

                    connectLayout.setVisibility(View.GONE);

                    fadeOutThumbnail();
                }
                break;
            // Flags 3 and 4 always refresh the icon, and show a toast only on failure.
            case 3:
            case 4:
                updatePlayButton(0x1);
                if (!ok) {
                    AppUtil.showShortToast(message);
                }
                break;
        }
    }

    @Override
    public void onPlayEvent(int event, String message) {
        if (!isActive())
            return;

        switch (event) {
            case 1:
                // On a stream timeout the played seconds move into elapsedSeconds and playback
                // restarts from there; with elapsed 0 and 40 received, it resumes at playStartMs +
                // 40000 and later progress adds the new stream's seconds to 40.
                if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("Recv stream timeout")) {
                    elapsedSeconds += receivedSeconds;
                    receivedSeconds = 0;
                    connectLayout.setVisibility(View.VISIBLE);

                    seekPlayer(playStartMs + elapsedSeconds * 1000);
                } else {
                    updatePlayButton(0x1);
                }
                break;
            case 2:
                // Event 2 clears both counters, hides the overlay and, through message 2, enables
                // the controls.
                elapsedSeconds = receivedSeconds = 0;
                connectLayout.setVisibility(View.GONE);
                updatePlayButton(0x1);
                messageHandler.sendEmptyMessage(2);
                break;
        }
    }

    @Override
    protected void initViews() {
        View bottomControls = findView(R.id.control_container_media_port);
        View fullscreenBtn = findView(R.id.video_btn_normal_screen);
        playControls = new PlayControlView(bottomControls, null, fullscreenBtn);

        thumbnailView = (SimpleDraweeView) findView(R.id.sdv_picture);
        connectLayout = findView(R.id.rl_start_connect);

        // The thumbnail covers the play view until a successful flag 16 fades it out.
        ImageDisplayManager.getInstance().displayImage(thumbnailView, deviceItem, 0);

        playButton = findView(R.id.iv_video_play);
        playButton.setOnClickListener(this);
        progressBar = (ProgressBar) findView(R.id.video_progressbar);
        currentTimeText = (TextView) findView(R.id.tv_cur_time);
        timeText = (TextView) findView(R.id.tv_time);
        deviceNameText = (TextView) findView(R.id.tv_device_name);

        // Narrow-screen devices hide the control bar; inflateLayout gives them their own layout.
        if(getDeviceItem().isNarrowScreenDevice()){
            playControls.setControlVisibility(View.GONE);
        }

        // Controls start disabled and are enabled by messages 2 or 3.
        playControls.setControlsEnabled(false);
        playControls.setOnPlayClickListener(this);
        playControls.setOnFullscreenListener(this);
        playControls.setOnShareListener(this);
        playControls.setOnSaveListener(this);
    }

    @Override
    protected AbsPlayView createPlayView(View contentView) {
        return (YuvPlayView) contentView.findViewById(R.id.yuvplayer_view);
    }

    @Override
    public void onClick(View v) {
        // Ids from the control bar and the centre play button are routed here; item_play and
        // iv_video_play both toggle playback.
        switch (v.getId()) {
            case R.id.item_share:
                onShare();
                break;
            case R.id.item_play:
            case R.id.iv_video_play:
                togglePlayPause();
                break;
            case R.id.item_save:
                saveToAlbum();
                break;
            case R.id.item_fullscreen:
            case R.id.video_btn_normal_screen:
                onFullscreenClick();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Portrait turns fullscreen off, any other orientation turns it on.
        boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        setFullscreenMode(portrait);
    }

    /**
     * Listens for the MP4 conversion result of the one .H264 path passed in.
     */
    class Mp4SaveObserver implements GlobalObserver.OnServerObserver {
        String h264Name = null;

        public Mp4SaveObserver(String h264Name) {
            this.h264Name = h264Name;
        }

        @Override
        public void onEvent(ZEventCode code, String content) {
            switch (code) {
                case Z_GET_MP4_NAME_OK:
                    String mp4Path = JsonUtil.getString(content, "file_path");
                    // Events can belong to other conversions. Only the one whose name, without its
                    // extension, matches the requested .H264 path is handled and removes the
                    // observer.
                    String name1 = mp4Path.substring(0, mp4Path.indexOf(".mp4"));
                    String name2 = h264Name.substring(0, h264Name.indexOf(".H264"));
                    if (name1.equalsIgnoreCase(name2)) {
                        ServerEngine.getInstance().removeObserver(this);
                        // The MP4's file name, the part after the last slash, is placed in the
                        // photo folder.
                        String photoPath = CacheFileUtil.getDirPath("/shoai/photo/") + mp4Path.substring(mp4Path.lastIndexOf("/") + 1, mp4Path.length());
                        // The converted file is deleted only after a successful copy, and the
                        // media scan broadcast lets the gallery pick up the copy.
                        if (CacheFileUtil.copyFile(photoPath, mp4Path)) {
                            CacheFileUtil.deleteFile(mp4Path);
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photoPath)));
                            AppUtil.showShortToastRes(R.string.device_updating_downloaded);
                        } else {
                            AppUtil.showShortToastRes(R.string.txt_download_failed);
                        }
                    }
                    break;
                case Z_GET_MP4_NAME_FAILED:
                    // A failure removes the observer whatever file it names.
                    ServerEngine.getInstance().removeObserver(this);
                    AppUtil.showShortToastRes(R.string.txt_download_failed);
                    break;
                default:
                    break;
            }

            // Message 3 is sent after every event, including ones for other files, so the dialog
            // closes and the controls re-enable then too.
            messageHandler.sendEmptyMessage(3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Both times are read only when start_time is present; otherwise they stay 0.
        if(arguments.containsKey("start_time")){
            startTime = arguments.getLong("start_time",0);
            endTime = arguments.getLong("end_time",0);
        }
        // The device offset is subtracted to get player times; an offset_seconds of 28800 moves
        // both times 28,800,000 ms earlier.
        playStartMs = startTime - getDeviceItem().offset_seconds * 1000L;
        playEndMs = endTime - getDeviceItem().offset_seconds * 1000L;
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        // Narrow-screen devices are forced out of fullscreen and use the doorbell layout.
        if(getDeviceItem().isNarrowScreenDevice()){
            setFullScreen(false);
            return inflater.inflate(R.layout.media_fragment_play_cloud_doorbell_flash,container,false);
        }else{
            return inflater.inflate(R.layout.media_fragment_play_cloud_flash,container,false);
        }
    }
}
