/*
 * Shows one video clip: either a local file passed in a MediaItem, or a clip that ClipApi is asked
 * to make and that is then downloaded and played. Without a MediaItem, control moves through the
 * handler's message codes: code 1 requests the clip and arms a 40-minute timeout (code 4), a
 * finished-clip event with the matching id queues code 2 to download, and a good download queues
 * code 3 to play the file. Playback posts code 5 every 500 ms to move two progress bars. showState
 * alone assigns the shared state field and sets the controls for each stage, while a nested
 * orientation listener and onConfigurationChanged switch between the portrait and landscape
 * layouts.
 */
package com.cydedex.ui.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.DeviceCache;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.request.ClipApi;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.VideoDownloader;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.playview.VideoViewEx;
import com.cydedex.ui.activity.StandardActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click and check listener, so onClick dispatches on view id and
 * onCheckedChanged handles the audio box.
 */
public class ClipPlayFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private RelativeLayout playContainer;
    private VideoViewEx videoView;
    private SimpleDraweeView coverImage;
    private ImageView playButton;
    private LinearLayout loadingLayout;
    private TextView statusText;
    private TextView clipInfoText;
    private ImageView statusIcon;
    private ImageView fullscreenButton;
    private ProgressBar loadingProgressBar;
    private ProgressBar playProgressBar;
    private ProgressBar landscapeProgressBar;
    private LoadingBtn downloadButton;
    private LoadingBtn editButton;
    private TextView deviceNameText;
    private View bottomContainer;
    private ImageView exitFullscreenButton;
    private CheckBox audioCheckBox;

    /**
     * Read from the arguments in initFragmentViews; when a MediaItem is supplied, physicalId,
     * startTimeMillis and deviceName are overwritten from it.
     */
    private MediaItem mediaItem;
    private String physicalId;
    private long startTimeMillis;
    private long offsetTimeMillis;
    private int clipLength;
    private String deviceName;
    private boolean withAudio;

    /**
     * These values serve both as the state field and as Handler message codes, where 4 means clip
     * timeout and 5 means progress tick rather than pause and completion.
     */
    private final int STATE_MAKING_CLIP = 1;
    private final int STATE_DOWNLOADING = 2;
    private final int STATE_PLAYING = 3;
    private final int STATE_PAUSED = 4;
    private final int STATE_COMPLETED = 5;
    private final int STATE_ERROR = 6;
    /**
     * Starts at making a clip; onBackPressed reads it to decide whether to ask before leaving.
     */
    private int state = STATE_MAKING_CLIP;

    private FullscreenOrientationListener orientationListener;
    private boolean fromAlertCloud = false;

    /**
     * Set only after a successful download; saveVideoToAlbum prefers it over the MediaItem's path.
     */
    private File downloadedFile = null;

    /**
     * Opens StandardActivity with this fragment class and the clip request as extras;
     * initFragmentViews reads the same keys back, so the names must match there. No MediaItem is
     * passed, so the fragment will ask ClipApi to make a new clip.
     */
    public static void startPlayer(Context context, String physicalId, String deviceName, long timeMillis, long offsetTimeMillis, int clipLength, boolean audioOpen) {
        Logger.logLocation();
        Intent i = new Intent(context, StandardActivity.class);
        i.putExtra("extra_fragment", ClipPlayFragment.class);
        i.putExtra("extra_physical_id", physicalId);
        i.putExtra("extra_device_name", deviceName);
        i.putExtra("extra_start_time_millis", timeMillis);
        i.putExtra("extra_offset_time_millis", offsetTimeMillis);
        i.putExtra("extra_length", clipLength);
        i.putExtra("extra_audio_open", audioOpen);
        context.startActivity(i);
    }

    /**
     * Same as startPlayer plus the alert flag, which only changes the text shown while the clip is
     * being made.
     */
    public static void startPlayerFromAlert(Context context, String physicalId, String deviceName, long timeMillis, long offsetTimeMillis, int clipLength, boolean audioOpen, boolean fromAlertCloud) {
        Logger.logLocation();
        Intent i = new Intent(context, StandardActivity.class);
        i.putExtra("extra_fragment", ClipPlayFragment.class);
        i.putExtra("extra_physical_id", physicalId);
        i.putExtra("extra_device_name", deviceName);
        i.putExtra("extra_start_time_millis", timeMillis);
        i.putExtra("extra_offset_time_millis", offsetTimeMillis);
        i.putExtra("extra_length", clipLength);
        i.putExtra("extra_audio_open", audioOpen);
        i.putExtra("extra_from_alert_cloud", fromAlertCloud);
        context.startActivity(i);
    }

    /**
     * Runs on message code 2, after a finished-clip event has stored videoUrl; it downloads that
     * URL into a local .mp4 and, on success, hands the path to the handler as code 3 so playback
     * starts on the handler's loop.
     */
    private void downloadClip() {
        Logger.logLocation();
        setStatus(STATE_DOWNLOADING);
        VideoDownloader.downloadVideoTo(videoUrl, physicalId, ".mp4", ApiEndpoints.storageDownloadFile, new DeviceCache.ProgressListener() {
            public void onStart(int fileSize, File destFile) {
            }

            @Override
            public void onProgress(long readBytes, long totalBytes) {
            }

            @Override
            public void onComplete(int resultCode, File cacheFile, String filePath) {
                // onDestroy nulled the handler: the screen is gone, so there is nothing to show.
                if (handler == null) {
                    return;
                }
                // Success needs both a good result code and a file; either failing shows the
                // download error and forgets any earlier file.
                if (ResultUtils.isSuccess(resultCode) && (cacheFile != null)) {
                    downloadedFile = cacheFile;
                    downloadButton.setEnabled(true);
                    String path = downloadedFile.getAbsolutePath();
                    Logger.info("path = " + path + " -- url = " + filePath);
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = path;
                    handler.sendMessage(msg);
                } else {
                    showState(STATE_ERROR, getString(R.string.txt_download_failed));
                    downloadedFile = null;
                }
            }
        });
    }

    /**
     * Destination of the gallery copy; assigned only in the API 29-and-lower branch of
     * saveVideoToAlbum, and onClick opens the editor only when it is set.
     */
    private String editedVideoPath = null;
    private void saveVideoToAlbum() {
        // Above API 29 only a downloaded file is saved, through CacheFileUtil; with no download
        // nothing happens and no toast is shown.
        if (Build.VERSION.SDK_INT > 29){
            if (downloadedFile != null){
                boolean isSuccess = CacheFileUtil.saveVideoToGallery(downloadedFile.getAbsolutePath());
                AppUtil.showShortToastRes(isSuccess ? R.string.device_updating_downloaded : R.string.txt_download_failed);
            }
        }else {
            // The source is the downloaded file if there is one, else the MediaItem's video path;
            // the copy keeps the source file name under the /shoai/photo/ directory.
            String srcPath = null;
            if (downloadedFile != null){
                srcPath = downloadedFile.getAbsolutePath();
                editedVideoPath = CacheFileUtil.getDirPath("/shoai/photo/") + downloadedFile.getName();
            }else if (mediaItem != null && mediaItem.mVideo != null){
                srcPath = mediaItem.mVideo;
                File file = new File(srcPath);
                editedVideoPath = CacheFileUtil.getDirPath("/shoai/photo/")+file.getName();
            }else {
                srcPath = null;
            }

            if (srcPath == null || editedVideoPath == null)
                return;

            // An existing file with the same name is removed first, so a second save replaces the
            // earlier copy.
            File destFile = new File(editedVideoPath);
            if (destFile.exists())
                destFile.delete();
            if (CacheFileUtil.copyFile(editedVideoPath, srcPath)){
                AppUtil.showShortToastRes(R.string.device_updating_downloaded);
                CydedexApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + editedVideoPath)));
            }else {
                AppUtil.showShortToastRes(R.string.txt_download_failed);
            }
        }
    }

    /**
     * Opens an existing local video: with a MediaItem in the arguments, initFragmentViews skips
     * clip making and plays the item's file directly.
     */
    public static ClipPlayFragment newInstance(MediaItem item) {
        Bundle args = new Bundle();
        args.putSerializable("extra_media_item", item);

        ClipPlayFragment fragment = new ClipPlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on message code 1. The start time is sent in seconds after subtracting the offset, e.g.
     * start 125000 ms and offset 5000 ms give 120.
     */
    private void createClip() {
        Logger.logLocation();
        setStatus(STATE_MAKING_CLIP);
        // The name joins the requested start time and the current time, so two requests for the
        // same start made at different moments get different names.
        String clipName = "clip_" + startTimeMillis + "_" + System.currentTimeMillis();
        ClipApi.createClip(physicalId, (startTimeMillis - offsetTimeMillis) / 1000, clipName, clipLength, withAudio, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject resultData) {
                if (handler == null) {
                    return;
                }
                if (ResultUtils.isSuccess(resultCode)) {
                    // fail the clip if it is not finished within 40 minutes
                    handler.sendEmptyMessageDelayed(STATE_PAUSED, 40 * 60 * 1000);
                    try {
                        // Kept so onEventMessage can ignore finished events for other clips; if
                        // the key is missing the id stays null and no event will match.
                        requestedClipId = resultData.getString("clip_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showState(STATE_ERROR, getString(R.string.clip_failed));
                }
            }
        });
    }

    /**
     * Pauses only when the VideoView reports it can; otherwise neither the state nor the button
     * changes.
     */
    private void pauseVideo() {
        if (videoView.canPause()) {
            setStatus(STATE_PAUSED);
            videoView.pause();
        }
    }

    /**
     * Runs on message code 3 with a local path. A missing file shows the not-found error instead
     * of playing; otherwise the listeners are set before playback starts so preparation,
     * completion and errors are all observed.
     */
    private void loadVideo(String videoPath) {
        if (new File(videoPath).exists()) {
            Logger.logLocation();
            videoView.setVideoPath(videoPath);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Kept for the progress ticks in the handler, which do nothing while it is
                    // null.
                    mediaPlayer = mp;
                    playProgressBar.setMax(mp.getDuration());
                    landscapeProgressBar.setMax(mp.getDuration());
                    Logger.info("duration:" + mp.getDuration());
                    // Editing is enabled only for clips up to 300000 ms, five minutes; a 360000 ms
                    // clip leaves the edit button as it was.
                    if (mp.getDuration() <= (5 * 60 * 1000)) {
                        editButton.setEnabled(true);
                    }
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        if (mediaPlayer != null) {
                            // Sets both bars to the full duration so they end filled, whatever the
                            // last tick showed.
                            playProgressBar.setProgress(mediaPlayer.getDuration());
                            landscapeProgressBar.setProgress(mediaPlayer.getDuration());
                        }
                    } catch (Exception ignored) {
                    }
                    setStatus(STATE_COMPLETED);
                    // Stops the progress-tick chain started by startPlayback.
                    handler.removeMessages(STATE_COMPLETED);
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true tells the VideoView the error is handled, so it does not show
                    // its own error dialog.
                    AppUtil.showCenteredToastRes(R.string.tip_media_play_failed);
                    return true;
                }
            });
            // Starts at 0.8 volume; onCheckedChanged later switches between 0.8 and 0.
            setVolume(0.8f, videoView);
            startPlayback();
        } else {
            showState(STATE_ERROR, getString(R.string.file_not_exist));
            AppUtil.showShortToastRes(R.string.file_not_exist);
        }
    }

    /**
     * Queues the first progress tick, code 5, 500 ms ahead, then starts; each tick re-queues
     * itself while a prepared player exists.
     */
    private void startPlayback() {
        handler.sendEmptyMessageDelayed(STATE_COMPLETED, 500);
        setStatus(STATE_PLAYING);
        videoView.start();
    }

    /**
     * Passes no text, which only the error stage uses.
     */
    private void setStatus(int status) {
        showState(status, null);
    }

    /**
     * Loading stages hide the video and show the spinner with a stage text; playing hides the
     * loading layout; paused and completed only swap the button icon; error hides the spinner,
     * shows the icon with errMsg, and disables play and fullscreen.
     */
    private void showState(int status, String errMsg) {
        Logger.info("status = " + status);
        state = status;
        switch (status) {
            case STATE_MAKING_CLIP:
                loadingLayout.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                if (fromAlertCloud)
                    statusText.setText(R.string.making_clip_download);
                else
                    statusText.setText(R.string.making_clip);
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;
            case STATE_DOWNLOADING:
                loadingLayout.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                statusText.setText(R.string.download_video);
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;
            case STATE_PLAYING:
                videoView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.flash_back_pause);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;
            case STATE_PAUSED:
                playButton.setImageResource(R.drawable.flash_back_play);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;
            case STATE_COMPLETED:
                playButton.setImageResource(R.drawable.flash_back_play);
                playButton.setEnabled(true);
                fullscreenButton.setEnabled(true);
                break;
            case STATE_ERROR:
                loadingLayout.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
                statusText.setText(errMsg);
                playButton.setImageResource(R.drawable.flash_back_play);
                playButton.setEnabled(false);
                fullscreenButton.setEnabled(false);
                break;
        }
    }

    /**
     * Called with true for portrait (from bindViews and onConfigurationChanged) and false for
     * landscape. True shows the toolbar, bottom controls and download button and sizes the
     * container to the screen height; false hides them, shows the landscape progress bar and exit
     * button, and uses the video height.
     */
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // Because the mask is FLAG_FULLSCREEN, only that bit changes: here it is cleared, and
            // in the else branch it is set.
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        downloadButton.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        landscapeProgressBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        bottomContainer.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        toolbar.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        exitFullscreenButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        // The cast assumes the play container sits in a LinearLayout; any other parent type would
        // throw ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) playContainer.getLayoutParams();
        params.height = fullscreen ? ScreenUtil.getScreenHeight(hostActivity) : ScreenUtil.getVideoHeight(hostActivity);
        playContainer.setLayoutParams(params);
    }

    /**
     * Reads the extras written by startPlayer or newInstance, with defaults of clip length 5,
     * times 0 and both flags false. The first stage is queued on the handler rather than called
     * inline, so it runs on a later pass of the message loop.
     */
    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        physicalId = stringFromArguments("extra_physical_id");
        startTimeMillis = longFromArguments("extra_start_time_millis", 0);
        offsetTimeMillis = longFromArguments("extra_offset_time_millis", 0);
        clipLength = intFromArguments("extra_length", 5);

        mediaItem = (MediaItem)serializeFromArguments("extra_media_item");
        deviceName = stringFromArguments("extra_device_name");
        withAudio = booleanFromArguments("extra_audio_open", false);

        fromAlertCloud = booleanFromArguments("extra_from_alert_cloud", false);

        // With no MediaItem the clip must be made first; with one the file already exists, so
        // download and edit are enabled at once and playback is queued with its path.
        if (mediaItem == null) {
            handler.sendEmptyMessage(STATE_MAKING_CLIP);
        } else {
            downloadButton.setEnabled(true);
            editButton.setEnabled(true);
            physicalId = mediaItem.mDevId;
            startTimeMillis = mediaItem.mTime;
            deviceName = mediaItem.mName;

            Message msg = handler.obtainMessage();
            msg.what = STATE_PLAYING;
            msg.obj = mediaItem.mVideo;
            handler.sendMessage(msg);
        }
        deviceNameText.setText(deviceName);
        clipInfoText.setText(DateUtil.formatMillisGmt("M/d/yyyy hh:mm:ss a", startTimeMillis));
    }

    /**
     * Looks up the views and wires the listeners. Download and edit start disabled until a file is
     * available, and the layout starts in its portrait form.
     */
    @Override
    protected void bindViews() {
        setTitleRes(R.string.view_video);

        playContainer = (RelativeLayout) findView(R.id.rl_play_container);
        videoView = (VideoViewEx) findView(R.id.video_view);
        coverImage = (SimpleDraweeView) findView(R.id.draweeview_clip_cover);
        playButton = (ImageView) findView(R.id.item_play);
        loadingLayout = (LinearLayout) findView(R.id.ll_loading);
        loadingProgressBar = (ProgressBar) findView(R.id.status_progressbar);
        landscapeProgressBar = (ProgressBar) findView(R.id.progress_bar_play_land);
        statusIcon = (ImageView) findView(R.id.status_iv);
        statusText = (TextView) findView(R.id.status_tv_info);
        clipInfoText = (TextView) findView(R.id.tv_clip_info);

        fullscreenButton = (ImageView) findView(R.id.item_fullscreen);
        bottomContainer = findView(R.id.bottom_container);
        exitFullscreenButton = (ImageView) findView(R.id.iv_exit_fullscreen);
        deviceNameText = (TextView) findView(R.id.tv_clip_device_name);
        playProgressBar = (ProgressBar) findView(R.id.progress_bar_play);
        downloadButton = (LoadingBtn) findView(R.id.mBtn_download);
        editButton = (LoadingBtn) findView(R.id.mBtn_edit_video);
        audioCheckBox = (CheckBox) findView(R.id.cb_audio);
        audioCheckBox.setOnCheckedChangeListener(this);
        downloadButton.setEnabled(false);
        editButton.setEnabled(false);

        playButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        exitFullscreenButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        editButton.setVisibility(View.GONE);//默认不可见

        setTitleBarVisibility(View.GONE);
        if (AppConfig.isVideoEditDisabled()) {
            editButton.setVisibility(View.GONE);
        }

        setFullscreen(true);
    }

    /**
     * Switches sound without stopping playback: checked sets 0.8 on both channels, unchecked sets
     * 0.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            setVolume(0.8f, videoView);
        } else {
            setVolume(0.0f, videoView);
        }
    }

    // Sets the volume through the private MediaPlayer of the VideoView.
    public void setVolume(float volume, Object obj) {
        // Any failure here, including a player that is still null, is swallowed and leaves the
        // volume as it was.
        Class<?> audioTrackClass;
        try {
            audioTrackClass = Class.forName("android.widget.VideoView");
            Field field = audioTrackClass.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            MediaPlayer mp = (MediaPlayer) field.get(obj);
            mp.setVolume(volume, volume);
        } catch (Exception e) {
        }
    }

    /**
     * Play toggles between pause and start; both fullscreen buttons only toggle orientation, and
     * the layout follows through onConfigurationChanged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_play:
                if (videoView.isPlaying()) {
                    pauseVideo();
                } else {
                    startPlayback();
                }
                break;
            case R.id.item_fullscreen:
                orientationListener.toggleOrientation();
                break;
            case R.id.iv_exit_fullscreen:
                orientationListener.toggleOrientation();
                break;
            case R.id.mBtn_download:
                Log.e("aaa","-------------------------AAA");
                // Below API 33 saving needs a permission; if it is missing it is requested and the
                // tap ends here, so the user taps again after granting it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !PermissionUtil.hasPermission(hostActivity, 2)){
                    PermissionUtil.requestPermission(hostActivity, 2, 1);
                    return;
                }
                saveVideoToAlbum();
                break;
            case R.id.mBtn_edit_video:
                // The editor opens only when editedVideoPath is set, which saveVideoToAlbum does
                // in its API 29-and-lower branch.
                saveVideoToAlbum();
                if (editedVideoPath != null) {
                    Intent intent = new Intent(getActivity(), VideoEditActivity.class);
                    intent.putExtra("video_edit_path", editedVideoPath);
                    hostActivity.startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info("newConfig.orientation = " + newConfig.orientation);
        // Portrait passes true and gets the layout with toolbar and controls; any other
        // orientation passes false and gets the bare player.
        setFullscreen(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The listener needs the activity to request orientations; onClick and onBackPressed call
        // its toggleOrientation.
        this.orientationListener = new FullscreenOrientationListener(getActivity());

        // Keep-screen-on is added here and cleared in onDestroy under the same config check.
        if (AppConfig.isKeepScreenOn()) {
            try {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every queued message stops the timeout and the progress ticks, and nulling the
        // handler lets the network and download callbacks see that the screen is gone.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (AppConfig.isKeepScreenOn()) {
            try {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * In landscape, back first returns to portrait; while a clip is made or downloaded it asks
     * before leaving; otherwise the base class decides. Returning true means the press was
     * consumed.
     */
    @Override
    public boolean onBackPressed() {
        Logger.info("clip_status = " + state);
        if (!ScreenUtil.isPortrait(hostActivity)) {
            orientationListener.toggleOrientation();
        } else if (state == STATE_MAKING_CLIP || state == STATE_DOWNLOADING) {
            DialogUtils.showResDialogNoTitle(hostActivity, R.string.dlg_clip, R.string.cancel, R.string.discard,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button finishes the screen; the other just closes
                            // the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                finish();
                        }
                    });
        } else {
            return super.onBackPressed();
        }
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.media_fragment_play_clip, null);
    }

    @Override
    protected void onEventMessage(EventMessage msg) {
        super.onEventMessage(msg);
        // Event 326 carries a finished clip as a JSONObject. The timeout is removed before the id
        // check, so any such event cancels it; the download is queued only when the clip id
        // matches the one createClip received, compared ignoring case.
        if (msg.what == 326) {
            handler.removeMessages(STATE_PAUSED);
            Logger.info("Constants.EVENT_MSG_CLIP_FINISHED");
            try {
                JSONObject jsonObject = (JSONObject) msg.obj;
                clipId = jsonObject.getString("clip_id");
                clipStatus = jsonObject.getInt("status");
                physicalId = jsonObject.getString("physical_id");
                pictureUrl = jsonObject.getString("picture_url");
                // This URL is the one downloadClip fetches.
                videoUrl = jsonObject.getString("video_url");
                clipName = jsonObject.getString("clip_name");
                if (clipId.equalsIgnoreCase(requestedClipId)) {
                    handler.sendEmptyMessage(STATE_DOWNLOADING);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected boolean isLandscapeSupported() {
        return true;
    }

    private String clipId;
    private int clipStatus;
    private String pictureUrl;
    private String videoUrl;
    private String clipName;
    /**
     * Set in createClip's success callback and compared with clipId to accept a finished event.
     */
    private String requestedClipId;

    /**
     * Set when the VideoView is prepared; the progress ticks and the completion listener read
     * positions from it.
     */
    private MediaPlayer mediaPlayer;

    // Message codes: 1 make clip, 2 download clip, 3 play file, 4 clip timeout, 5 progress tick.
    private Handler handler = new Handler() {
        // Dispatches the message codes listed above on the looper of the thread that built the
        // fragment, so the view changes all happen there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STATE_MAKING_CLIP:
                    createClip();
                    break;
                case STATE_DOWNLOADING:
                    downloadClip();
                    break;
                case STATE_PLAYING:
                    String videoPath = (String) msg.obj;
                    loadVideo(videoPath);
                    break;
                case STATE_PAUSED:
                    // Reached only if no finished-clip event removed the timeout within 40
                    // minutes, and ends in the clip-failed error.
                    showState(STATE_ERROR, getString(R.string.clip_failed));
                    break;
                case STATE_COMPLETED:
                    // Each tick copies the current position into both bars and queues the next one
                    // 500 ms later; with no prepared player, or if the player throws, the chain
                    // stops.
                    try {
                        if (mediaPlayer != null) {
                            playProgressBar.setProgress(mediaPlayer.getCurrentPosition());
                            landscapeProgressBar.setProgress(mediaPlayer.getCurrentPosition());
                            handler.sendEmptyMessageDelayed(STATE_COMPLETED, 500);
                        }
                    } catch (Exception ignore) {
                    }
                    break;

            }
        }
    };

    /**
     * Follows device rotation from sensor degrees and keeps the requested orientation in step.
     * isLandscape is the orientation last requested, isLocked holds after a manual toggle until
     * the device is turned to match, and autoRotate and fromManual record which side set the lock.
     */
    private class FullscreenOrientationListener extends OrientationEventListener {
        private Activity activity;
        private boolean isLandscape = false;
        private boolean isLocked = false;
        private boolean autoRotate = true;
        private boolean fromManual = true;

        public FullscreenOrientationListener(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * Example from portrait: the lock is set with isLandscape true and autoRotate false; while
         * the sensor still reads portrait, !isLandscape || autoRotate is false, so the lock holds;
         * once the device is turned to landscape the lock is released and autoRotate becomes true.
         */
        public void toggleOrientation() {
            isLocked = true;
            if (!isLandscape) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                isLandscape = true;
                autoRotate = false;
            } else {
                // fromManual false keeps the lock while the device is still held sideways, because
                // isLandscape || fromManual is then false; turning it upright releases it.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                isLandscape = false;
                fromManual = false;
            }
        }

        /**
         * Unlocked, entering a landscape quadrant from portrait requests that same landscape side,
         * and entering a portrait quadrant from landscape requests plain portrait; readings in the
         * gaps between quadrants change nothing.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            int currQuadrant = quadrantOf(orientation);
            if (currQuadrant == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || currQuadrant == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                // While locked, a landscape reading never requests an orientation; it only
                // releases the lock when landscape is the requested orientation or fromManual is
                // true.
                if (isLocked) {
                    if (isLandscape || fromManual) {
                        autoRotate = true;
                        isLocked = false;
                        isLandscape = true;
                    }
                } else if (!isLandscape) {
                    activity.setRequestedOrientation(
                            currQuadrant == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ?
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    isLandscape = true;
                    isLocked = false;
                }
            } else if (currQuadrant == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || currQuadrant == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                if (isLocked) {
                    if (!isLandscape || autoRotate) {
                        fromManual = true;
                        isLocked = false;
                        isLandscape = false;
                    }
                } else if (isLandscape) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    isLandscape = false;
                    isLocked = false;
                }
            }
        }

        /**
         * Windows of 60 degrees: 0 to 30 and 330 up are portrait, 150 to 210 reverse portrait, 240
         * to 300 landscape, and 60 to 120 reverse landscape. For example 270 gives landscape,
         * while 45 falls in a gap.
         */
        private int quadrantOf(int orientation) {
            if ((orientation >= 0 && orientation <= 30) || orientation >= 330) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            if (150 <= orientation && orientation <= 210) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            if (240 <= orientation && orientation <= 300) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            if (60 <= orientation && orientation <= 120) {
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                // Gaps and the listener's unknown reading of -1 land here, and -1 matches no
                // branch in onOrientationChanged, so nothing changes.
                return -1;
            }
        }
    }
}
