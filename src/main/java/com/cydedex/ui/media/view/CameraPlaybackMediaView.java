/*
 * Drives a bar of camera playback buttons (clip, record, snapshot, alert, calendar, flash-back),
 * inflated from a portrait or landscape layout picked by a styled attribute. A host calls bind to
 * hand over the BasePlayFragment, DevicePlayer and ActionListener. It then pushes status, result,
 * error and message callbacks, which the view turns into enable, select, visibility and icon
 * changes on buttons addressed by bit flags. Record and snapshot clicks work on the player
 * directly; the other clicks pass their flag to the listener. A PendingSnapshot lives from record
 * start until the player reports an end, when its frame and item go to MediaSaver and video is
 * converted to MP4 by a server observer.
 */
package com.cydedex.ui.media.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.MediaSaveCallbacks;
import com.cydedex.helper.MediaSaver;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.media.ClipPlayFragment;
import com.cydedex.ui.media.MediaPlaybackHost;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.AbstractPlayFragment;
import com.cydedex.ui.media.play.BasePlayFragment;

import java.io.File;

/**
 * Media bar for camera
 */
public class CameraPlaybackMediaView extends LinearLayout implements View.OnClickListener, CameraViewCallback {

    /**
     * Used to inflate, to send media-scan broadcasts and, cast to Activity, to request
     * permissions, so permission paths expect an Activity context.
     */
    private Context context;
    /**
     * Set by bind; supplies the device item, frame snapshots and child fragment manager, and is
     * cast to MediaPlaybackHost wherever the selected date is needed.
     */
    private BasePlayFragment playbackManager;
    /**
     * Its only handled message is what == 2, which onDisplayConfigChanged schedules and onMessage
     * cancels.
     */
    private Handler hideHandler;
    /**
     * Created in toggleRecording when a recording starts, given a frame on a successful event 13,
     * then consumed by finishPendingSnapshot or discarded by onSwitchCamera.
     */
    private BasePlayFragment.PendingSnapshot pendingSnapshot = null;
    private DevicePlayer player;
    /**
     * Read from styled attribute index 0 with true as default; it picks the layout and flips every
     * orientation-based visibility rule in this class.
     */
    private boolean portrait = true;
    /**
     * Only stored and read back; its value is passed into ClipOptionsDialog when the clip button
     * opens it.
     */
    private boolean osdEnabled = false;
    /**
     * Kept so a display configuration change can dismiss a dialog that is still open.
     */
    private ClipOptionsDialog optionsDialog;
    private final int hideDelayMs = 2500;
    /**
     * Receives button flags and media messages; onClick does nothing while it is null.
     */
    private ActionListener mediaCallback;

    /**
     * The six buttons are used without null checks, so both layouts must contain every id.
     */
    private ImageView clipView, recordView;
    private ImageView snapshotView, alertView;
    private ImageView calendarView, flashBackView;

    /**
     * Inner wrappers; setItemsVisibility null-checks them, so a layout may leave any of them out.
     */
    private LinearLayout calendarLayout;
    private LinearLayout clipLayout;
    private LinearLayout flashLayout;
    private LinearLayout recordLayout;
    private LinearLayout snapshotLayout;

    /**
     * Outer wrappers, null-checked the same way as the inner ones.
     */
    private LinearLayout calendarOutLayout;
    private LinearLayout clipOutLayout;
    private LinearLayout flashOutLayout;
    private LinearLayout recordOutLayout;
    private LinearLayout snapshotOutLayout;

    public CameraPlaybackMediaView(Context context) {
        this(context, null);
    }

    public CameraPlaybackMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; the bar is ready for clicks only after bind, because click
     * handling reads playbackManager, player and mediaCallback.
     */
    public CameraPlaybackMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // message 2 hides the bar
        hideHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 2) {
                    CameraPlaybackMediaView.this.setVisibility(GONE);
                }
            }
        };

        //获取自定义属性
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ViewPlayBackMediaBar);
        // A missing attribute keeps the field default, so the portrait layout is used.
        portrait = array.getBoolean(0, portrait);
        array.recycle();

        this.context = context;
        if (portrait) {
            inflate(context, R.layout.media_view_camera_playback_media_port, this);
            // Portrait bars stretch to at least screen width, landscape bars to at least screen
            // height.
            setMinimumWidth(ScreenUtil.getScreenWidth(context));
        } else {
            inflate(context, R.layout.media_view_camera_playback_media_land, this);
            setMinimumHeight(ScreenUtil.getScreenHeight(context));
        }

        clipView        = findViewById(R.id.item_clip);
        recordView      = findViewById(R.id.item_record);
        snapshotView    = findViewById(R.id.item_snapshot);
        alertView       = findViewById(R.id.item_alert);
        calendarView    = findViewById(R.id.item_calendar);
        flashBackView   = findViewById(R.id.item_flash_back);

        calendarLayout    = findViewById(R.id.ll_calendar);
        clipLayout        = findViewById(R.id.ll_clip);
        flashLayout       = findViewById(R.id.ll_flash);
        recordLayout      = findViewById(R.id.ll_record);
        snapshotLayout    = findViewById(R.id.ll_snapshot);

        calendarOutLayout    = findViewById(R.id.ll_calendar_out);
        clipOutLayout        = findViewById(R.id.ll_clip_out);
        flashOutLayout       = findViewById(R.id.ll_flash_out);
        recordOutLayout      = findViewById(R.id.ll_record_out);
        snapshotOutLayout    = findViewById(R.id.ll_snapshot_out);

        // All six buttons share onClick, which tells them apart by view id.
        clipView.setOnClickListener(this);
        recordView.setOnClickListener(this);
        snapshotView.setOnClickListener(this);
        alertView.setOnClickListener(this);
        calendarView.setOnClickListener(this);
        flashBackView.setOnClickListener(this);
    }

    /**
     *  功能描述: 动态授权结果码
     */
    final int permissionRequestCode = 248;

    /**
     * Takes the file name between the last slash and ".h264" and writes an MP4 with that name into
     * the photo directory; e.g. "/x/cam_1.h264" gives "cam_1.mp4". The path must contain ".h264"
     * after its last slash, or substring throws.
     */
    private void saveVideoAsMp4(String file_path) {
        String fname = file_path.substring(file_path.lastIndexOf("/") + 1, file_path.indexOf(".h264"));

        String mp4File = CacheFileUtil.getDirPath("/shoai/photo/") + fname + ".mp4";
        // The observer is registered before conversion starts so the completion event for this
        // output path can be matched.
        ServerEngine.getInstance().addObserver(new Mp4ConvertObserver(mp4File));

        ClientCore.H264ToMP4(file_path, mp4File);
    }

    /**
     * Listens for conversion events and reacts only to those whose "file_path" equals its own
     * output path, ignoring case; success or failure for that path unregisters it.
     */
    class Mp4ConvertObserver implements GlobalObserver.OnServerObserver {

        String outputPath = null;

        public Mp4ConvertObserver(String path) {
            outputPath = path;
        }

        @Override
        public void onEvent(ZEventCode ze, String msg) {
            switch (ze) {
                case Z_H264_TO_MP4_OK:
                    // The event message is JSON; its "file_path" field names the MP4 that
                    // finished.
                    String filePath = JsonUtil.getString(msg, "file_path");
                    if (outputPath.equalsIgnoreCase(filePath)) {
                        ServerEngine.getInstance().removeObserver(this);
                        // Asks the media scanner to index the new MP4 so gallery apps can list it.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath)));
                    }

                    // Above API 29 the file is also copied into the gallery through CacheFileUtil.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && outputPath.equalsIgnoreCase(filePath)) {
                        CacheFileUtil.saveVideoToGallery(filePath);
                    }

                    break;
                case Z_H264_TO_MP4_FAILED:
                    // A failed conversion of its own output file unregisters the observer too.
                    if (outputPath.equalsIgnoreCase(JsonUtil.getString(msg, "file_path"))) {
                        ServerEngine.getInstance().removeObserver(this);
                    }
                    break;
            }
        }
    }

    /**
     * Checks storage permission, then saves the current frame under a snapshot path derived from
     * device id and channel. Below API 33, a missing permission triggers a request and ends the
     * call; the user must tap again after granting.
     */
    private void takeSnapshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, permissionRequestCode);
            }else {
                Log.e("aaa","------------------- 有权限");
            }
        } else {
            if (!PermissionUtil.hasPermission(context, 2)) {
                PermissionUtil.requestPermission((Activity) context, 2, 1);
                return;
            }
        }

        DeviceItem device = playbackManager.getDeviceItem();

        String file = CacheFileUtil.getSnapshotFilePath(device.physical_id, player.getChannel());
        // The 0 here is the second MediaItem argument; the video path argument is unused for
        // snapshots, as built here.
        MediaItem mediaItem = new MediaItem(file, 0, device.device_name, device.physical_id, player.getChannel(), device.channelCount(), device.version());

        // Whatever the result flag, the listener gets message 1024 carrying the item, and the
        // picture is exported to the photo directory.
        playbackManager.saveSnapshotToGallery(mediaItem, file, new AbstractPlayFragment.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                Message msg = new Message();
                msg.obj = mediaItem;
                mediaCallback.onMessage(1024, msg);

                exportSnapshotImage(mediaItem.mPicture);
            }
        });
    }

    /**
     * Record state 3 marks the record button (bit 0x200) selected; every other state clears it.
     */
    private void updateRecordState() {
        if (player.getRecordState() == 3) {
            setItemsSelected(0x200, true);
        } else {
            setItemsSelected(0x200, false);
        }
    }

    /**
     * Copies an image into the photo directory as FileNameUtil.toFileName(imgFile) + ".jpg". An
     * existing target file ends the call, so repeated exports of one image write it once.
     */
    private void exportSnapshotImage(final String imgFile) {

        String path = CacheFileUtil.getDirPath("/shoai/photo/");

        String fname = FileNameUtil.toFileName(imgFile);

        fname += ".jpg";

        final String filePath = path + fname;

        File f = new File(filePath);
        if (f.exists())
            return;

        // The loader reads the source through a file URL and writes filePath; the scan broadcast
        // is sent whatever the result flag, and any exception from it is ignored.
        ImageLoader.loadImage(UrlUtil.toFileUrl(imgFile), filePath, new OnSaveListener() {
            @Override
            public void onResult(boolean result) {
                try {
                    Uri uri = Uri.parse("file://" + filePath);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    context.sendBroadcast(intent);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Acts only when a pending recording has a captured frame; without a frame the pending state
     * is dropped unsaved. A failure marks the item with result 0 before saving, and the bitmap is
     * recycled either in the save callback or at once when save returns false.
     */
    private void finishPendingSnapshot(boolean succeed, final boolean notifyCallback) {

        if (null != pendingSnapshot && null != pendingSnapshot.bitmap) {

            if (!succeed) {
                pendingSnapshot.setResult(0);
            }

            MediaSaver saver = MediaSaver.getInstance();
            if (saver != null && !saver.save(pendingSnapshot.mediaItem, pendingSnapshot.bitmap, new MediaSaveCallbacks.MediaSaveListener<MediaItem>() {
                @Override
                public void onSaveResult(int errCode, MediaItem mediaItem) {
                    // On success the toast depends on whether the saved item is a video or a
                    // picture.
                    if (ResultUtils.isSuccess(errCode)) {
                        if (mediaItem.isVideo()) {
                            AppUtil.showShortToastRes(R.string.tip_record_save_success);
                        } else {
                            AppUtil.showShortToastRes(R.string.tip_record_saved_as_image);
                        }

                        // Only the event 14 path passes notifyCallback true, so only a normal
                        // record end sends message 512.
                        if (notifyCallback) {
                            Message msg = new Message();
                            msg.obj = mediaItem;
                            mediaCallback.onMessage(512, msg);
                        }

                        // Recordings are written as H.264, so a saved video also starts an MP4
                        // conversion.
                        if (mediaItem.isVideo()) {
                            saveVideoAsMp4(mediaItem.mVideo);
                        }
                    } else {
                        AppUtil.showShortToastRes(R.string.tip_record_save_failed);
                    }

                    pendingSnapshot.bitmap.recycle();
                    pendingSnapshot.bitmap = null;
                }
            })) {
                pendingSnapshot.bitmap.recycle();
                pendingSnapshot.bitmap = null;
            }
        }

        // Cleared in every case so the next recording starts with a fresh pending item.
        pendingSnapshot = null;
    }

    /**
     * Starts or stops recording after the permission check; unlike takeSnapshot, a missing
     * permission ends the call on every API level. State 0 starts, state 3 stops, and any other
     * state does nothing.
     */
    private void toggleRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                Log.e("aaa","------------------- 无权限  申请权限");
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_MEDIA_VIDEO}, permissionRequestCode);
                return;
            }else {
                Log.e("aaa","------------------- 有权限");
            }
        } else {
            if (!PermissionUtil.hasPermission(context, 2)) {
                PermissionUtil.requestPermission((Activity) context, 2, 1);
                return;
            }
        }

        DeviceItem device = playbackManager.getDeviceItem();

        if (player.getRecordState() == 0) {

            String file = CacheFileUtil.getH264VideoPath(player.getDeviceId(), player.getChannel());
            // The image path is the video path plus ".jpg", so frame and recording share one base
            // name; it is created before startRecord so the event 13 result finds it.
            pendingSnapshot = new BasePlayFragment.PendingSnapshot(file + ".jpg", file, device.device_name, device.physical_id, player.getChannel(), device.channelCount(), device.version());

            player.startRecord(file);

        } else if (player.getRecordState() == 3) {

            player.stopRecord();
        }
    }


    /**
     * Drops any pending recording without saving, recycling its frame first so the bitmap memory
     * is freed right away.
     */
    @Override
    public void onSwitchCamera() {

        if (null != pendingSnapshot) {
            if (null != pendingSnapshot.bitmap) {
                pendingSnapshot.bitmap.recycle();
                pendingSnapshot.bitmap = null;
            }

            pendingSnapshot = null;
        }
    }

    /**
     * Only event 16 refreshes the record button; other events are ignored.
     */
    @Override
    public void onFrameSizeChanged(int event, int deviceId) {
        if (event == 16) {
            updateRecordState();
        }
    }


    /**
     * Tests bits in a fixed order and returns the first match, so 0x200 | 0x400 yields recordView;
     * flags with none of the six bits give null.
     */
    public ImageView getViewForFlags(int flags) {

        if ((flags & 0x4000) != 0) {
            return clipView;
        } else if ((flags & 0x200) != 0) {
            return recordView;
        } else if ((flags & 0x400) != 0) {
            return snapshotView;
        } else if ((flags & 0x10000) != 0) {
            return alertView;
        } else if ((flags & 0x40) != 0) {
            return calendarView;
        } else if ((flags & 0x8000000) != 0) {
            return flashBackView;
        }

        return null;
    }

    /**
     * Event 13 success refreshes the record button and grabs a frame for the pending recording
     * with snapshot(-1, -1); failure shows the message. Event 17 failure finishes the pending item
     * without notifying and deselects record. Event 14 finishes and notifies. Other events are
     * ignored.
     */
    @Override
    public void onPlayResult(int event, boolean succeed, String message) {

        switch (event) {
            case 13:
                if (succeed) {
                    updateRecordState();
                    if (pendingSnapshot != null) {
                        pendingSnapshot.bitmap = playbackManager.snapshot(-1,-1);
                    }
                } else {
                    AppUtil.showShortToast(message);
                }
                break;

            case 17:
                if (!succeed) {
                    finishPendingSnapshot(!succeed, false);
                    setItemsSelected(0x200, false);
                }
                break;

            case 14:
                updateRecordState();
                finishPendingSnapshot(succeed, true);
                if (!succeed) {
                    AppUtil.showShortToast(getResources().getString(R.string.tip_record_save_failed));
                }
                break;
        }
    }

    /**
     * Event 1 disables record and snapshot (0x200 | 0x400). Event 2 also refreshes the record
     * button and saves the pending item as a success without notifying. Event 3 does the same
     * refresh and save but leaves the buttons enabled.
     */
    @Override
    public void onPlayError(int event, String message) {
        switch (event) {
            case 1:
                setItemsEnable(0x200 | 0x400, false);
                break;

            case 2:
                updateRecordState();
                finishPendingSnapshot(true, false);
                setItemsEnable(0x200 | 0x400, false);
                break;

            case 3:
                updateRecordState();
                finishPendingSnapshot(true, false);
                break;
        }
    }

    @Override
    public void onDeviceUpdated(DeviceItem device) {
    }

    @Override
    public void onPreviewChanged(int preview_size) {
    }

    /**
     * Only message 4096 is handled, and data.what is used directly as a View visibility value. The
     * auto-hide is cancelled first so it cannot undo this change. A portrait bar obeys only when
     * the host allows toggling controls; a landscape bar only when the device is not in portrait.
     */
    @Override
    public void onMessage(int msg, Message data) {
        if (msg == 4096) {
            hideHandler.removeMessages(2);
            if (portrait) {
                if (playbackManager.canToggleControls()) {
                    setVisibility(data.what);
                }
            } else {
                if (!AppUtil.isPortrait()) {
                    setVisibility(data.what);
                }
            }
        }
    }

    /**
     * Passed to the clip dialog as its initial OSD choice.
     */
    public boolean getOsdState() {
        return osdEnabled;
    }

    /**
     * Replaces only the player; the fragment and listener from bind stay in place.
     */
    @Override
    public void setPlayer(DevicePlayer player) {
        this.player = player;
    }

    /**
     * The portrait bar shows only in portrait configuration and the landscape bar only in
     * landscape. In landscape, the landscape bar is hidden again after 2500 ms, any earlier hide
     * being cancelled first. An open clip dialog is dismissed on every change.
     */
    @Override
    public void onDisplayConfigChanged(Configuration newConfig) {

        boolean isPortraitConfig = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait) {
            setVisibility(isPortraitConfig ? VISIBLE : GONE);
        } else {
            setVisibility(isPortraitConfig ? GONE : VISIBLE);
        }

        if (!portrait && !isPortraitConfig) {
            hideHandler.removeMessages(2);
            hideHandler.sendEmptyMessageDelayed(2, 2500);
        }

        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
    }

    /**
     * Maps each playback status to button states; statuses not listed leave the buttons unchanged.
     * For example, pause disables record and snapshot but keeps clip and flash-back usable.
     */
    @Override
    public void onStatusChanged(PlayStatus playStatus) {

        switch (playStatus) {

            case STATUS_INITIAL:
                // In play mode 1 the calendar button (0x40) is enabled as well.
                if (player.getPlayMode() == 1) {
                    setItemsEnable(0x40, true);
                }
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, false);
                break;
            case STATUS_CHANGE_DATE:

                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, false);
                break;
            case STATUS_NO_RECORD:
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, false);
                break;
            case STATUS_RESUME_PLAYING:
                setItemsEnable(0x200 | 0x400, true);
                break;
            case STATUS_START_PLAY:
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, false);
                break;
            case STATUS_DO_PLAYING:
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x8000000, true);
                updateRecordState();
                break;
            case STATUS_PAUSE_PLAYING:
                setItemsEnable(0x200 | 0x400, false);
                setItemsEnable(0x4000 | 0x8000000, true);
                break;
            case STATUS_STOP_PLAYING:
                updateRecordState();
                break;

            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD_CLOUD:
                // Cloud no-record states disable clip and snapshot but leave record and flash-back
                // as they were.
                setItemsEnable(0x4000 | 0x400, false);
                break;

            case STATUS_CAMERA_OFF:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_PLAY_FAILED:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_SLEEP:
            case STATUS_CONNECTION_BROKEN:
                setItemsEnable(0x200 | 0x400, false);
                break;

            case STATUS_OFFLINE:
                // In play mode 1 going offline also disables the calendar button.
                if (player.getPlayMode() == 1) {
                    setItemsEnable(0x200 | 0x400 | 0x40, false);
                } else {
                    setItemsEnable(0x200 | 0x400, false);
                }
                break;

            case STATUS_PERMISSION_LIMITED:
                setItemsEnable(0x4000 | 0x200 | 0x400 | 0x40, false);
                break;

            case STATUS_SHOW_ALERT_VIEW:
                // Narrow-screen devices show only the portrait bar while the alert view is up.
                if (playbackManager.getDeviceItem().isNarrowScreenDevice()) {
                    setVisibility(portrait ? VISIBLE : GONE);
                }
                // The alert button (0x10000) switches to its selected icon while the alert view is
                // shown.
                setItemsImageRes(0x10000, R.drawable.play_alert_selected);
                break;

            case STATUS_HIDE_ALERT_VIEW:
                if (playbackManager.getDeviceItem().isNarrowScreenDevice()) {
                    if (portrait) {
                        setVisibility(VISIBLE);
                    } else {
                        setVisibility(GONE);
                    }
                } else {
                    // Other devices follow the current orientation, the same rule
                    // onDisplayConfigChanged applies.
                    boolean isCurrentPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    if (isCurrentPortrait) {
                        setVisibility(portrait ? VISIBLE : GONE);
                    } else {
                        setVisibility(portrait ? GONE : VISIBLE);
                    }
                }
                setItemsImageRes(0x10000, R.drawable.play_alert);
                break;
        }
    }

    @Override
    public void onVisibilityModeChanged(int mode) {

    }

    public void setOSDState(boolean osdState) {
        osdEnabled = osdState;
    }

    /**
     * Stores the collaborators the other callbacks depend on; must run before clicks or status
     * callbacks. The landscape bar hides its calendar and flash-back buttons along with their
     * wrappers.
     */
    @Override
    public void bind(BasePlayFragment manager, DevicePlayer devicePlayer, ActionListener callback) {
        playbackManager = manager;
        player = devicePlayer;
        mediaCallback = callback;
        setItemsEnable(1, playbackManager.getDeviceItem().isOwned());
        if (!portrait) {
            setItemsVisibility(0x40 | 0x8000000, GONE);
        }
    }

    /**
     * Each flagged button gets the same enabled state, with alpha 255 when enabled and 100 when
     * disabled, so disabled buttons look dimmed.
     */
    public void setItemsEnable(int flags, boolean enable) {

        if ((flags & 0x4000) != 0) {
            clipView.setEnabled(enable);
            clipView.setAlpha(enable ? 255 : 100);
        }
        if ((flags & 0x200) != 0) {
            recordView.setEnabled(enable);
            recordView.setAlpha(enable ? 255 : 100);
        }
        if ((flags & 0x400) != 0) {
            snapshotView.setEnabled(enable);
            snapshotView.setAlpha(enable ?  255 : 100 );
        }
        if ((flags & 0x10000) != 0) {
            alertView.setEnabled(enable);
            alertView.setAlpha(enable ? 255 : 100);
        }
        if ((flags & 0x40) != 0) {
            calendarView.setEnabled(enable);
            calendarView.setAlpha(enable ? 255 : 100);
        }
        if ((flags & 0x8000000) != 0) {
            flashBackView.setEnabled(enable);
            flashBackView.setAlpha(enable ? 255 : 100);
        }
    }

    /**
     * Each flagged button is set with its inner and outer wrappers where the layout has them, so
     * no empty gap is left behind.
     */
    public void setItemsVisibility(int flags, int visibility) {
        if ((flags & 0x4000) != 0) {
            clipView.setVisibility(visibility);
            if (clipLayout != null) {
                clipLayout.setVisibility(visibility);
            }
            if (clipOutLayout != null) {
                clipOutLayout.setVisibility(visibility);
            }
        }
        if ((flags & 0x200) != 0) {
            recordView.setVisibility(visibility);
            if (recordLayout != null) {
                recordLayout.setVisibility(visibility);
            }
            if (recordOutLayout != null) {
                recordOutLayout.setVisibility(visibility);
            }
        }
        if ((flags & 0x400) != 0) {
            snapshotView.setVisibility(visibility);
            if (snapshotLayout != null) {
                snapshotLayout.setVisibility(visibility);
            }
            if (snapshotOutLayout != null) {
                snapshotOutLayout.setVisibility(visibility);
            }
        }

        // The alert button takes the new visibility only when its flag is set.
        if ((flags & 0x10000) != 0) {
            alertView.setVisibility(visibility);
        }

        if ((flags & 0x40) != 0) {
            calendarView.setVisibility(visibility);
            if (calendarLayout != null) {
                calendarLayout.setVisibility(visibility);
            }
            if (calendarOutLayout != null) {
                calendarOutLayout.setVisibility(visibility);
            }
        }
        if ((flags & 0x8000000) != 0) {
            flashBackView.setVisibility(visibility);
            if (flashLayout != null) {
                flashLayout.setVisibility(visibility);
            }
            if (flashOutLayout != null) {
                flashOutLayout.setVisibility(visibility);
            }

        }
    }

    /**
     * Only the alert bit is honoured; other flags are ignored.
     */
    public void setItemsImageRes(int flags, int iconRes) {
        if ((flags & 0x10000) != 0) {
            alertView.setImageResource(iconRes);
        }
    }

    /**
     * Selection only changes the drawable state; it does not enable or disable a button.
     */
    public void setItemsSelected(int flags, boolean selected) {
        if ((flags & 0x4000) != 0) {
            clipView.setSelected(selected);
        }
        if ((flags & 0x200) != 0) {
            recordView.setSelected(selected);
        }
        if ((flags & 0x400) != 0) {
            snapshotView.setSelected(selected);
        }
        if ((flags & 0x10000) != 0) {
            alertView.setSelected(selected);
        }
        if ((flags & 0x40) != 0) {
            calendarView.setSelected(selected);
        }
        if ((flags & 0x8000000) != 0) {
            flashBackView.setSelected(selected);
        }
    }

    /**
     * Clicks are ignored until bind supplies a listener.
     */
    @Override
    public void onClick(View v) {
        if (null == mediaCallback) {
            return;
        }
        switch (v.getId()) {

            case R.id.item_clip:
                Logger.logLocation();
                DeviceItem device = playbackManager.deviceItem;
                // A device with if_cvr 2 viewing an alarm item of view_type 3 gets a tip toast
                // instead of the dialog; low-power devices under a custom brand get their own
                // wording.
                if ((device.if_cvr == 2) && (playbackManager.alarmItem != null) && (playbackManager.alarmItem.view_type == 3)) {
                    if (device.isLowpowerDevice() && AppConfig.isCustomBrand()) {
                        AppUtil.showLongToastRes(R.string.txt_cloud_alarm_clip_tip_lowpower);
                    }else {
                        AppUtil.showLongToastRes(R.string.txt_cloud_alarm_clip_tip);
                    }
                    return ;
                }

                // The listener hears about the click before the dialog opens.
                mediaCallback.onItemClick(0x4000);

                // The dialog gets the bar orientation, the host's selected date and the OSD flag;
                // its request is handled by saveListener.
                optionsDialog = ClipOptionsDialog.createOptionsDialog(portrait, ((MediaPlaybackHost) playbackManager).getSelectedDate(), getOsdState())
                        .setOptionsListener(saveListener);
                optionsDialog.show(playbackManager.getChildFragmentManager(), ClipOptionsDialog.class.getName());
                break;
            case R.id.item_record:
                Logger.logLocation();
                Log.e("aaa","------------------------------------  onRecordClick");
                toggleRecording();
                break;

            case R.id.item_snapshot:
                Logger.logLocation();
                Log.e("aaa","------------------------------------  onSnapshotClick");
                takeSnapshot();
                break;

            case R.id.item_alert:
                mediaCallback.onItemClick(0x10000);
                break;

            case R.id.item_calendar:
                mediaCallback.onItemClick(0x40);
                break;

            case R.id.item_flash_back:
                mediaCallback.onItemClick(0x8000000);
                break;
        }
    }


    /**
     * Starts clip playback for the selected date: offset_seconds becomes milliseconds in long math
     * and minutes become seconds, e.g. offset 28800 gives 28800000 ms and 5 minutes gives 300.
     */
    private ClipOptionsDialog.PlayRequestListener saveListener = new ClipOptionsDialog.PlayRequestListener() {
        @Override
        public void onPlayRequest(int minutes, boolean isOsdState) {
            DeviceItem device = playbackManager.getDeviceItem();
            ClipPlayFragment.startPlayer(getContext(), device.physical_id, device.getDeviceName(),
                    ((MediaPlaybackHost) playbackManager).getSelectedDate(),
                    1000L * playbackManager.getDeviceItem().offset_seconds,
                    minutes * 60,
                    isOsdState);
        }
    };
}
