/*
 * Plays back a recorded time range from a device and lets the user save that recording as an MP4.
 * onCreate reads the range from the arguments and shifts it by the device's offset, and setupViews
 * starts playback over that shifted range. Player callbacks and frame events update the icons, the
 * progress bar and the connecting overlay. Frame callbacks post to eventHandler, which updates the
 * views and re-enables the controls. Saving registers a DownloadObserver and then starts the
 * conversion; the observer ends the wait when its event arrives.
 */
package com.cydedex.ui.media;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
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
import com.cydedex.common.TimeRange;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.FastCloudNewPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.ImageDisplayManager;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.ViewAnimUtil;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.PlayControlView;

import java.util.SimpleTimeZone;

public class FlashBackFragment extends BasePlayFragment implements View.OnClickListener {

    /**
     * Message codes for eventHandler: progress carries the frame offset in arg1, and the two
     * waiting codes re-enable the controls, the second also closing the loading dialog.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_WAITING = 2;
    private static final int MSG_STOP_WAITING = 3;

    private PlayControlView controlView;
    private SimpleDraweeView thumbnail;
    private View connectingView;
    private ProgressBar progressBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView deviceNameText;
    private View playButton;

    private Dialog loadingDialog;

    /**
     * Range bounds in milliseconds, read from the "start_time" and "end_time" arguments in
     * onCreate; they stay 0 if the arguments lack "start_time".
     */
    private long startTime = 0;
    private long endTime = 0;

    /**
     * The same range shifted back by the device's offset_seconds; this is the range actually
     * passed to playRange.
     */
    private long flashBackStart = 0;
    private long flashBackEnd = 0;

    /**
     * Reuses a dialog that is already showing, so repeated save taps do not stack dialogs.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructed the fragment; frame callbacks post here instead of touching views directly.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    long time = msg.arg1;
                    updateProgress(time);
                    break;

                case MSG_WAITING:
                    controlView.setControlsEnabled(true);
                    break;

                case MSG_STOP_WAITING:
                    dismissLoadingDialog();
                    controlView.setControlsEnabled(true);
                    break;
            }
        }
    };

    public static FlashBackFragment newInstance(DeviceItem item) {
        FlashBackFragment fragment = new FlashBackFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", item);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Offset is seconds added to the TimeRange's begin millis. Example: with startTime 1,000,000,
     * endTime 1,600,000 and a computed cur of 1,300,000, progress is 300,000 × 100 / 600,000 = 50.
     * onFrameReceived only posts when the range is non-empty, so the divisor is positive here.
     */
    private void updateProgress(long offset) {
        TimeRange timeRange = new TimeRange(startTime, new SimpleTimeZone(0, "GMT"));
        long cur = timeRange.getBeginMillis() + offset * 1000L;
        int progress = (int) ((cur - startTime) * 100L / (endTime - startTime));
        progressBar.setProgress(progress);

        String textProgress = DateUtil.formatMillisGmt("M/d hh:mm:ss a", cur);
        currentTimeText.setText(textProgress);
    }

    /**
     * Only acts when bit 1 of flag is set; states 3, 1 and 6 show the pause icon and hide the
     * large play button, while 5, 4, 0 and 2 show the play icon and reveal it.
     */
    private void updatePlayState(int flag) {
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if (player == null) {
            return;
        }

        if ((flag & 1) == 0) {
            return;
        }

        int state = player.getPlayState();

        switch (state) {
            case 3:
            case 1:
            case 6:
                controlView.setPlayIcon(R.drawable.flash_back_pause);
                playButton.setVisibility(View.INVISIBLE);
                break;

            case 5:
            case 4:
            case 0:
            case 2:
                controlView.setPlayIcon(R.drawable.flash_back_play);
                playButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void fadeInPicture() {
        ViewAnimUtil.fadeIn(thumbnail, 200);
    }

    /**
     * State 0 restarts playback from flashBackStart with the connecting overlay shown; state 3 is
     * the state that pauses and state 4 the one that resumes. Other states do nothing.
     */
    private void onPlayClicked() {
        FastCloudNewPlayer player =  (FastCloudNewPlayer)getPlayer();
        int state = player.getPlayState();

        switch (state) {
            case 0:
                connectingView.setVisibility(View.VISIBLE);
                seekPlayer(flashBackStart);
                break;

            case 3:
                pausePlayback();
                break;

            case 4:
                continuePlayback();
                break;
        }
    }

    /**
     * Below API 33 a missing permission triggers a request and returns, so the user must tap save
     * again once it is granted. The controls stay disabled until the observer posts
     * MSG_STOP_WAITING.
     */
    private void saveVideo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionUtil.hasPermission(context, 2)) {
                PermissionUtil.requestPermission(context, 2, 1);
                return;
            }
        }
        showLoadingDialog();
        controlView.setControlsEnabled(false);
        final String h264Path = buildVideoPath();
        Logger.debugTagged("h264Path","h264Path:"+h264Path);
        // The observer is registered before the conversion starts so that it is already listening
        // when the result event arrives.
        ServerEngine.getInstance().addObserver(new DownloadObserver(h264Path));
        ClientCore.H264toMP4(h264Path);
    }

    private void onShare() {

    }

    private void toggleFullscreen() {
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    /**
     * The flag is inverted: onConfigurationChanged passes true for portrait, so the play view and
     * controls get false in portrait and true in landscape.
     */
    public void setFullscreen(boolean full) {
        if (absPlayView != null) {
            absPlayView.setFullscreen(!full);
        }
        controlView.setFullscreen(!full);
    }

    /**
     * Every seek plays from pos to the end of the shifted range, so a seek can only move the start
     * point.
     */
    protected void seekPlayer(long pos) {
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if (player != null) {
            player.playRange(pos, flashBackEnd);
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            channelIndex = savedInstanceState.getInt("dev_channel", 0);

        } else if ( getArguments() != null ) {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }
        FastCloudNewPlayer player = null;
        switch (deviceItem.type()) {
            case 1 :
            case 2 :{
                    DeviceItem item = getChannelItem(channelIndex);
                    if (item != null) {
                        player = new FastCloudNewPlayer(item, 0, buildVideoPath());
                    } else {
                        player = new FastCloudNewPlayer(deviceItem, channelIndex, buildVideoPath());
                    }
                }
                break;
            default:{
                    if ((deviceItem.type() == 65535)) {
                        player = new FastCloudNewPlayer(getDeviceItem(),0, buildVideoPath());
                    }else{
                        player = new FastCloudNewPlayer(deviceItem, 0, buildVideoPath());
                    }
                }
                break;
        }
        return player;
    }

    @Override
    protected AbsPlayView findPlayView(View rootView) {
        return (YuvPlayView) rootView.findViewById(R.id.yuvplayer_view);
    }

    @Override
    public void onPlayStateChanged(int flag, int state) {
        if (!isActive()) {
            return;
        }
        updatePlayState(flag);
    }

    @Override
    protected void setupViews(Bundle savedInstanceState) {
        if (getDeviceItem().type() == 3
                || getDeviceItem().type() == 8) {
            setFullScreen(getDeviceItem().isSupportFullScreenPlay());
        }
        totalTimeText.setText(String.format("%s %s - %s",
                DateUtil.formatMillisGmt("MMM dd, yyyy", startTime),
                DateUtil.formatMillisGmt("hh:mm:ss a", startTime),
                DateUtil.formatMillisGmt("hh:mm:ss a", endTime)));
        deviceNameText.setText(getDeviceItem().device_name);
        seekPlayer(flashBackStart);
    }

    @Override
    public void onFrameReceived(byte[] buff, byte[] front, byte[] back, int offset) {
        super.onFrameReceived(buff, front, back, offset);

        if (flashBackEnd > flashBackStart) {
            Message message = eventHandler.obtainMessage(MSG_PROGRESS);
            message.arg1 = offset;
            eventHandler.sendMessage(message);
        }
    }

    @Override
    protected void bindViews() {
        View controlPanel = findView(R.id.control_container_media_port);
        View fullscreen = findView(R.id.video_btn_normal_screen);
        controlView = new PlayControlView(controlPanel, null, fullscreen);
        thumbnail = (SimpleDraweeView)findView(R.id.sdv_picture);
        connectingView = findView(R.id.rl_start_connect);
        ImageDisplayManager.getInstance().displayImage(thumbnail, deviceItem, 0);
        playButton = findView(R.id.iv_video_play);
        playButton.setOnClickListener(this);
        progressBar = (ProgressBar) findView(R.id.video_progressbar);
        currentTimeText = (TextView) findView(R.id.tv_cur_time);
        totalTimeText = (TextView) findView(R.id.tv_time);
        deviceNameText = (TextView) findView(R.id.tv_device_name);

        if (getDeviceItem().isNarrowScreenDevice()) {
            controlView.setControlVisibility(View.GONE);
        }

        controlView.setControlsEnabled(false);
        controlView.setOnPlayClickListener(this);
        controlView.setOnFullscreenListener(this);
        controlView.setOnShareListener(this);
        controlView.setOnSaveListener(this);
    }

    @Override
    public void toggleGridVisibility() {
        //no-op
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_btn_normal_screen:
            case R.id.item_fullscreen:
                toggleFullscreen();
                break;
            case R.id.iv_video_play:
            case R.id.item_play:
                onPlayClicked();
                break;
            case R.id.item_save:
                saveVideo();
                break;
            case R.id.item_share:
                onShare();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean fullscreen = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        setFullscreen(fullscreen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args.containsKey("start_time")){
            startTime = args.getLong("start_time",0);
            endTime = args.getLong("end_time",0);
        }

        flashBackStart = startTime - (getDeviceItem().offset_seconds * 1000L);
        flashBackEnd = endTime - (getDeviceItem().offset_seconds * 1000L);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        if (getDeviceItem().isNarrowScreenDevice()) {
            setFullScreen(false);
            return inflater.inflate(R.layout.media_fragment_play_cloud_doorbell_flash, container, false);
        }
        return inflater.inflate(R.layout.media_fragment_play_cloud_flash, container, false);
    }

    /**
     * The name is physical_id, channel and the UTC date of startTime, ending in .h265 when extend
     * flag 24 is valid and .h264 otherwise, e.g. "abc_0_<date>.h264". DownloadObserver relies on
     * this exact path to recognise its own conversion.
     */
    private String buildVideoPath(){
        String videoName;
        String date = DateUtil.formatMillisUtcPattern("yyyy-MM-dd",startTime);
        if(deviceItem.isExtendValid(24,false)){
            Logger.debugTagged("h264Path","support h265:");
            videoName = deviceItem.physical_id+"_"+channelIndex+"_"+date+".h265";
        }else{
            videoName = deviceItem.physical_id+"_"+channelIndex+"_"+date+".h264";
        }
        return CacheFileUtil.getDirPath("/shoai/flashback/")+videoName;
    }


    @Override
    public void onPlayerResult(int flag, boolean ok, String content) {

        if (!isActive()) {
            return;
        }

        Logger.info("flag = " + flag + " -- ok = " + ok + " -- content = " + content);

        switch (flag) {
            case 1:
                if (!ok) {
                    connectingView.setVisibility(View.GONE);
                    if(!TextUtils.isEmpty(content) && content.equalsIgnoreCase("Final timeout")) {
                        AppUtil.showShortToast(content);
                    }else if(!TextUtils.isEmpty(content) && content.equalsIgnoreCase("Connect cvr failed")) {
                        AppUtil.showShortToast(content);
                    } else {
                        AppUtil.showShortToast(content);
                    }
                }
                break;
            case 3:
                updatePlayState(1);
                if (!ok) {
                    AppUtil.showShortToast(content);
                }
                break;
            case 16:
                if (ok) {
                    updatePlayState(1);
                    connectingView.setVisibility(View.GONE);
                    fadeInPicture();
                }
                break;
            case 4: {
                updatePlayState(1);
                if (!ok) {
                    AppUtil.showShortToast(content);
                }
                break;
            }
        }
    }

    @Override
    public void onFlashBackEvent(int type, String data) {

        if (!isActive()) {
            return;
        }

        if (type == 2) {
            Logger.info("flash back content:"+data);
            startFlashBackPlay();
            connectingView.setVisibility(View.GONE);
            updatePlayState(1);
            eventHandler.sendEmptyMessage(MSG_WAITING);
        }
    }

    /**
     * Passing null to createPlayer makes it read channelIndex from the arguments again. The old
     * player is destroyed first and the new one is stored in the base class's player field before
     * create is called.
     */
    private boolean startFlashBackPlay() {
        FastCloudNewPlayer player = (FastCloudNewPlayer) getPlayer();
        if(player != null){
            player.destroy();
        }
        this.player = createPlayer(null);
        this.player.create(this);
        return true;
    }

    /**
     * Listens for the MP4 conversion result of one source path; it removes itself on a matching
     * success or on any failure event.
     */
    class DownloadObserver implements GlobalObserver.OnServerObserver{
        String  sourcePath = null;

        public DownloadObserver(String sourcePath) {
            this.sourcePath = sourcePath;
        }

        @Override
        public void onEvent(ZEventCode evtNo, String data) {
            switch (evtNo) {
                case Z_GET_MP4_NAME_OK:
                    String mp4FilePath = JsonUtil.getString(data,"file_path");
                    //去掉.mp4之后的文件名
                    String mp4Name = mp4FilePath.substring(0,mp4FilePath.indexOf(".mp4"));
                    Logger.debugTagged("h264Path","mp4FilePath:"+mp4FilePath);
                    Logger.debugTagged("h264Path","mp4Name:"+mp4Name);

                    String h264Name;
                    if(deviceItem.isExtendValid(24,false)){
                        h264Name = sourcePath.substring(0,sourcePath.indexOf(".h265"));
                    }else{
                        h264Name = sourcePath.substring(0,sourcePath.indexOf(".h264"));
                    }
                    Logger.debugTagged("h264Path","h264Name:"+h264Name);
                    if(!mp4Name.equalsIgnoreCase(h264Name)){
                        break;
                    }
                    // The observer unregisters on a matching success event or on a failure event.
                    ServerEngine.getInstance().removeObserver(this);
                    // toPath is the photo directory plus the MP4's file name after the last slash.
                    String toPath = CacheFileUtil.getDirPath("/shoai/photo/")+mp4FilePath.substring(mp4FilePath.lastIndexOf("/")+1, mp4FilePath.length());
                    Logger.debugTagged("h264Path","toPath:"+toPath);
                    // Above API 29 the file goes to the gallery and the temporary MP4 is deleted
                    // whatever the outcome. Older versions copy it to toPath, delete the source
                    // and request a media scan, but only if the copy succeeds.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        boolean sa = CacheFileUtil.saveVideoToGallery(mp4FilePath);
                        AppUtil.showShortToastRes(sa ? R.string.device_updating_downloaded : R.string.txt_download_failed);

                        CacheFileUtil.deleteFile(mp4FilePath);
                    }else{
                        if(CacheFileUtil.copyFile(toPath,mp4FilePath)){
                            CacheFileUtil.deleteFile(mp4FilePath);
                            //文件保存成功，通知系统扫描新的媒体文件到媒体库
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + toPath)));

                            AppUtil.showShortToastRes(R.string.device_updating_downloaded);
                        }else{
                            AppUtil.showShortToastRes(R.string.txt_download_failed);
                        }
                    }

                    break;

                case Z_GET_MP4_NAME_FAILED:
                    ServerEngine.getInstance().removeObserver(this);
                    AppUtil.showShortToastRes(R.string.txt_download_failed);
                    break;

                default:
                    // Other event codes return early so they neither unregister the observer nor
                    // end the wait.
                    return;
            }

            // This runs for the MP4 success and failure events only.
            eventHandler.sendEmptyMessage(MSG_STOP_WAITING);
        }
    }
}
