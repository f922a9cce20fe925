/*
 * Builds and drives a camera live-view control bar: record, snapshot, two-way talk, sound,
 * playback, backlight and, for owned devices of type 37, cruise-related buttons paged in a
 * ViewPager. A styled attribute chooses either that paged layout or an inflated landscape layout
 * that has only record, talk, snapshot and two fullscreen buttons. bind() supplies the fragment,
 * player and ActionListener that the click and callback methods dereference, so it must run before
 * player callbacks arrive. Player callbacks enable, select or hide buttons through bit-flag masks.
 * Recordings are held as a pending task, saved with a frame grab, then converted to MP4 by a
 * native call watched through an observer.
 */
package com.cydedex.ui.media.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.common.CommonIcons;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.MediaSaveCallbacks;
import com.cydedex.helper.MediaSaver;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.support.widget.BackLightSetPopupWnd;
import com.cydedex.talkback.TalkbackData;
import com.cydedex.talkback.TalkbackHelper;
import com.cydedex.ui.media.LivePlayFragment;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.multichannel.MultiChannelPlayFragment;
import com.cydedex.ui.media.multichannel.SimpleCameraPlayLiveFragment;
import com.cydedex.ui.media.play.AbstractPlayFragment;
import com.cydedex.ui.media.play.BasePlayFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live view control bar with the additional cruise controls
 * (cruise, motion tracking, privacy, favourites, schedule and reset).
 */
public class CameraLiveMediaViewCruise extends LinearLayout implements View.OnClickListener, CameraViewCallback {

    /**
     * Waits for the native conversion of one output path to finish, then announces the MP4 to the
     * media scanner. A new instance is added for every conversion and removed when its conversion
     * succeeds or fails.
     */
    class H264ToMp4Observer implements GlobalObserver.OnServerObserver {

        /**
         * Target MP4 path built by convertH264ToMp4. Each event's "file_path" is compared with it
         * case-insensitively, so results for other conversions that reach this observer pass
         * through without effect.
         */
        String outputPath = null;

        public H264ToMp4Observer(String path) {
            outputPath = path;
        }

        /**
         * Reacts only to the two conversion outcomes. Both outcomes unregister the observer once
         * its own path matches, so each instance handles one result and is then dropped from
         * ServerEngine.
         */
        @Override
        public void onEvent(ZEventCode eventCode, String json) {
            switch (eventCode) {
                case Z_H264_TO_MP4_OK:
                    String filePath = JsonUtil.getString(json, "file_path");
                    if (outputPath.equalsIgnoreCase(filePath)) {
                        // The observer is removed before the broadcast, so a repeated success
                        // event for the same path is not handled a second time.
                        ServerEngine.getInstance().removeObserver(this);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath)));
                        // SDK_INT greater than Q means API level 30 or later; on API 29 and below
                        // only the scanner broadcast is sent.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            // Above Android 10 the converted video is also saved to the gallery.
                            CacheFileUtil.saveVideoToGallery(filePath);
                        }
                    }
                    break;
                case Z_H264_TO_MP4_FAILED:
                    // A failed conversion of its own output path also removes the observer.
                    if (outputPath.equalsIgnoreCase(JsonUtil.getString(json, "file_path"))) {
                        ServerEngine.getInstance().removeObserver(this);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Log tag passed to Logger.debugTagged in the recording and conversion code.
     */
    private final String TAG = "CameraLiveMediaView";
    /**
     * Context object.
     */
    private Context context;
    /**
     * Callback for events.
     *
     * @see ActionListener
     */
    private ActionListener eventHandler;
    /**
     * Fragment hosting the video being played.
     *
     * @see BasePlayFragment
     */
    private BasePlayFragment controller;
    /**
     * Media player.
     *
     * @see DevicePlayer
     */
    private DevicePlayer player;

    // Landscape layout
    /**
     * Container for fullscreen controls.
     */
    private View fullscreenContainer;
    /**
     * Snapshot button.
     */
    private ImageView snapshotButton;
    /**
     * Recording button.
     */
    private ImageView recordButton;
    /**
     * Talk button.
     */
    private AnimateImage talkButton;
    /**
     * Multi-channel to single-screen button.
     */
    private ImageView multiToSingleButton;
    /**
     * Exit fullscreen button.
     */
    private ImageView exitFullscreenButton;

    /**
     * Outer container of the record button.
     */
    private LinearLayout recordContainer;
    /**
     * Background of the record button.
     */
    private LinearLayout recordGroup;
    /**
     * Outer container of the snapshot button.
     */
    private LinearLayout snapshotContainer;
    /**
     * Background of the snapshot button.
     */
    private LinearLayout snapshotGroup;
    /**
     * Outer container of the talk button.
     */
    private LinearLayout talkContainer;
    /**
     * Background of the talk button.
     */
    private LinearLayout talkGroup;
    /**
     * Whether two-way talk is active.
     */
    private boolean talking = false;

    /**
     * Whether talk should start once playing begins.
     */
    private boolean resumeTalkPending = false;

    /**
     * In the paged layout, soundGroup is the weighted outer cell and soundContainer is the round
     * background that holds soundButton. The same Group-outer/Container-inner pattern applies to
     * playback, audio, cruise, motion, privacy, favourite, manage and reset, the reverse of the
     * record, snapshot and talk fields.
     */
    private LinearLayout soundContainer;
    private LinearLayout soundGroup;
    /**
     * audioGroup and audioContainer hold backlightButton; no other view is added to them.
     */
    private LinearLayout audioGroup;
    private LinearLayout audioContainer;
    private LinearLayout playbackContainer;
    private LinearLayout playbackGroup;
    private ImageView playbackButton;
    private ImageView backlightButton;
    private ImageView soundButton;
    /**
     * Created lazily by showBacklightPopup and kept until dismissBacklightPopup sets it back to
     * null.
     */
    private BackLightSetPopupWnd backlightPopup;
    private LinearLayout cruiseContainer;

    private ImageView cruiseButton;
    private LinearLayout motionContainer;
    private ImageView motionButton;

    private LinearLayout privacyGroup;
    private LinearLayout privacyContainer;
    private LinearLayout motionGroup;
    private LinearLayout cruiseGroup;
    private ImageView privacyButton;
    private LinearLayout favouriteGroup;
    private ImageView favouriteButton;
    private LinearLayout manageGroup;
    private LinearLayout resetGroup;
    private ImageView manageButton;
    private LinearLayout favouriteContainer;
    private LinearLayout resetContainer;
    private LinearLayout manageContainer;
    private ImageView resetButton;
    /**
     * The three rows of the paged layout. They are built in the constructor, filled in bind() and
     * shown through pages.
     */
    private LinearLayout mainPage;
    private LinearLayout secondPage;
    private LinearLayout thirdPage;
    private ViewPager viewPager;
    private View indicatorContainer;
    private ImageView indicator0;
    private ImageView indicator1;
    private ImageView indicator2;
    /**
     * Live list shared with ViewListPagerAdapter. bind() adds pages to it and then calls
     * notifyDataSetChanged, and removeAllViews clears it.
     */
    private ArrayList<View> pages;
    /**
     * Read from styled attribute index 1 in the constructor; true selects the paged layout, false
     * the inflated landscape layout.
     */
    private boolean useNewLayout = true;
    /**
     * Read from styled attribute index 0. It matters only in the landscape layout, where true
     * means fullscreenContainer is shown and hidden instead of this whole view.
     */
    private boolean fullscreenLayout = false;
    /**
     * Created in startTalkback, started and stopped through updateTalkbackState, and released and
     * cleared in endTalk. startTalkback releases any previous helper first, so at most one is
     * held.
     */
    private TalkbackHelper talkbackHelper;
    private final LinkedBlockingDeque<TalkbackData> talkQueue = new LinkedBlockingDeque<>();
    /**
     * Set when recording starts, given a frame bitmap when the start result (command 13) succeeds,
     * and consumed and cleared by saveRecording.
     */
    private BasePlayFragment.PendingSnapshot recordingTask;
    /**
     * Delay in milliseconds (2.5 s) before message 2 hides the landscape controls.
     */
    private final int HIDE_DELAY_MS = 2500;

    // Message 2 hides the landscape controls unless talk is active.
    private Handler handler = new Handler() {
        // Message 2 is posted with HIDE_DELAY_MS by setScreenState, updateVisibility and
        // onMessage(4096), and is removed by setScreenState and onMessage(4096) before they decide
        // again. The no-argument Handler uses the Looper of the thread that constructs the view.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                Logger.info("MSG_HIDE_LAND_MEDIA");
                // When the hide message fires while talking is true, nothing is hidden and no new
                // message is posted; the controls stay until the next visibility event.
                if (!talking) {
                    if (fullscreenLayout) {
                        fullscreenContainer.setVisibility(GONE);
                    } else {
                        setVisibility(GONE);
                    }
                }
            }
        }
    };

    /**
     * Constructor; see
     * {@link android.view.View#View(Context)}.
     *
     * @param context context
     */

    public CameraLiveMediaViewCruise(Context context) {
        // Chains to the three-argument constructor with null attributes, which leaves both layout
        // flags at their field defaults (paged layout, no fullscreen).
        this(context, null);
    }

    public void setAudioPlayData(byte[] data, int full_size) {

    }

    /**
     * Constructor; see
     * {@link android.view.View#View(Context, AttributeSet)}.
     *
     * @param context context
     * @param attrs   Attribute set.
     */
    public CameraLiveMediaViewCruise(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor; see
     * {@link android.view.View#View(Context, AttributeSet, int)}.
     *
     * @param context  A Context object used to access application assets.
     * @param attrs    AttributeSet A collection of attributes.
     * @param defStyle Default style index.
     */
    public CameraLiveMediaViewCruise(Context context, AttributeSet attrs, int defStyle) {
        // Layout flags must be read before inflation because they choose which layout resource and
        // which view set are built.
        super(context, attrs, defStyle);

        this.context = context;
        // Attributes are read by position in the CameraLivemediaView styleable: index 1 is the
        // layout choice and index 0 the fullscreen choice. Field initializers are the defaults
        // when an attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CameraLivemediaView);
        useNewLayout = typedArray.getBoolean(1, useNewLayout);
        fullscreenLayout = typedArray.getBoolean(0, fullscreenLayout);
        // The TypedArray must be recycled after its values are copied out.
        typedArray.recycle();

        if (useNewLayout) {
            View.inflate(context, R.layout.media_view_camera_live_media_curise, this);
            viewPager = (ViewPager) findViewById(R.id.view_pager);
            indicatorContainer = findViewById(R.id.indicator_container);
            indicator0 = (ImageView) findViewById(R.id.indicator_0);
            indicator1 = (ImageView) findViewById(R.id.indicator_1);
            indicator2 = (ImageView) findViewById(R.id.indicator_2);

            // The pages are built in code. mainPage's weightSum of 5.28 matches its usual
            // children: record, snapshot, sound and playback at weight 1 each plus talk at 1.28 (4
            // × 1 + 1.28 = 5.28).
            mainPage = new LinearLayout(context);
            mainPage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mainPage.setOrientation(LinearLayout.HORIZONTAL);
            mainPage.setGravity(Gravity.CENTER_VERTICAL);
            mainPage.setWeightSum(5.28f);
            mainPage.setBackgroundColor(getResources().getColor(R.color.smoke_white));
            secondPage = new LinearLayout(context);
            secondPage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            secondPage.setOrientation(LinearLayout.HORIZONTAL);
            secondPage.setGravity(Gravity.CENTER_VERTICAL);
            // The second and third pages use weightSum 5 because every cell added to them has
            // weight 1.
            secondPage.setWeightSum(5f);
            secondPage.setBackgroundColor(getResources().getColor(R.color.smoke_white));
            thirdPage = new LinearLayout(context);
            thirdPage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            thirdPage.setOrientation(LinearLayout.HORIZONTAL);
            thirdPage.setGravity(Gravity.CENTER_VERTICAL);
            thirdPage.setWeightSum(5f);
            thirdPage.setBackgroundColor(getResources().getColor(R.color.smoke_white));
            // initControls must run before bind(), which adds the views it creates to the pages.
            initControls();

            pages = new ArrayList<>();
            // The adapter starts empty; pages are added only in bind(), which then notifies the
            // adapter.
            viewPager.setAdapter(new ViewListPagerAdapter(pages));
        } else // old layout
        {
            // In the landscape layout only record, talk, snapshot, multi-to-single and
            // exit-fullscreen views and their wrappers are found. All other button fields stay
            // null, which is why the setItems* methods check each button for null.
            View.inflate(context, R.layout.media_view_camera_live_media_land, this);
            fullscreenContainer = findViewById(R.id.rl_container);
            recordButton = (ImageView) findViewById(R.id.item_record);
            talkButton = (AnimateImage) findViewById(R.id.item_talk);
            snapshotButton = (ImageView) findViewById(R.id.item_snapshot);
            multiToSingleButton = (ImageView) findViewById(R.id.iv_multi_to_single);
            exitFullscreenButton = (ImageView) findViewById(R.id.iv_exit_fullscreen);
            recordContainer = (LinearLayout) findViewById(R.id.ll_record_out);
            recordGroup = (LinearLayout) findViewById(R.id.ll_record);
            talkContainer = (LinearLayout) findViewById(R.id.ll_talk_out);
            talkGroup = (LinearLayout) findViewById(R.id.ll_talk);
            snapshotContainer = (LinearLayout) findViewById(R.id.ll_snapshot_out);
            snapshotGroup = (LinearLayout) findViewById(R.id.ll_snapshot);
            recordButton.setOnClickListener(this);
            talkButton.setOnClickListener(this);
            snapshotButton.setOnClickListener(this);
            multiToSingleButton.setOnClickListener(this);
            exitFullscreenButton.setOnClickListener(this);
        }
    }

    /**
     * Permission 2 is required before capture. Without it, the method only requests permission
     * (request code 1) and returns, so the user must tap again after granting it.
     */
    private void takeSnapshot() {
        if (!PermissionUtil.hasPermission(context, 2)) { // need to grant permission.
            PermissionUtil.requestPermission((Activity) context, 2, 1);
        } else // permission granted, take the snapshot directly
        {
            final DeviceItem deviceItem = controller.deviceItem;
            // The snapshot path comes from the device's physical id and the player's current
            // channel; the same path is stored in the MediaItem and passed to the fragment.
            String fileName = CacheFileUtil.getSnapshotFilePath(deviceItem.physical_id, player.getChannel());
            final MediaItem mediaItem = new MediaItem(fileName, 0, deviceItem.device_name, deviceItem.physical_id,
                    player.getChannel(), deviceItem.channelCount(), deviceItem.version());
            // The callback runs for any status value. It first reports the MediaItem to the
            // ActionListener as message 1024, then copies the picture into the gallery directory.
            controller.saveSnapshotToGallery(mediaItem, fileName, new AbstractPlayFragment.ResultCallback() {
                @Override
                public void onResult(boolean status) {
                    Message msg = new Message();
                    msg.obj = mediaItem;
                    eventHandler.onMessage(1024, msg);
                    saveSnapshotToGallery(mediaItem.mPicture);
                }
            });

        }
    }

    /**
     * The gallery name is FileNameUtil.toFileName(fileName) plus ".jpg" inside the /shoai/photo/
     * cache directory. For example, if toFileName gives "cam_1", the target is <photo
     * dir>cam_1.jpg.
     */
    private void saveSnapshotToGallery(final String fileName) {
        //Save to gallery.
        final String saveFileName = FileNameUtil.toFileName(fileName);
        String saveFileName1 = saveFileName + ".jpg";
        final String savePath = CacheFileUtil.getDirPath("/shoai/photo/") + saveFileName1;

        File file = new File(savePath);
        // An existing target file is not overwritten or rescanned, so repeated calls for the same
        // snapshot write nothing new.
        if (!file.exists()) {
            // ImageLoader reads the source through a file URL and writes it to savePath. The
            // callback then asks the media scanner to index the copy, whatever the boolean result.
            ImageLoader.loadImage(UrlUtil.toFileUrl(fileName), savePath, new OnSaveListener() {
                @Override
                public void onResult(boolean b) {
                    try {
                        Uri uri = Uri.parse("file://" + savePath);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        context.sendBroadcast(intent);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Save the finished recording.
     *
     * @param needSave         False to keep only the image.
     * @param isChannelChanged True to report the saved item to the event handler.
     */
    private void saveRecording(boolean needSave, final boolean isChannelChanged) {
        // Nothing is saved unless a task exists and its bitmap was captured when the
        // recording-start result (command 13) succeeded. The task is cleared at the end in every
        // case.
        if (recordingTask != null && recordingTask.bitmap != null) {
            if (!needSave) {
                // setResult(0) marks the task to keep only the still image, as the javadoc's
                // needSave describes.
                recordingTask.setResult(0);
            }

            Logger.debugTagged(TAG, "saveRecording media = " + recordingTask.mediaItem.toString());
            // MediaSaver.save returning false means the listener will not handle cleanup, so the
            // bitmap is recycled right here. On true, the listener recycles it after reporting.
            if (!MediaSaver.getInstance().save(recordingTask.mediaItem, recordingTask.bitmap, new MediaSaveCallbacks.MediaSaveListener<MediaItem>() {
                @Override
                public void onSaveResult(int code, MediaItem data) {
                    if (ResultUtils.isSuccess(code)) {
                        if (data.isVideo()) {
                            AppUtil.showShortToastRes(R.string.tip_record_save_success);
                        } else {
                            AppUtil.showShortToastRes(R.string.tip_record_saved_as_image);
                        }

                        // Only the command 14 path passes true, which reports the saved item to
                        // the ActionListener as message 512.
                        if (isChannelChanged) {
                            Message msg = new Message();
                            msg.obj = data;
                            eventHandler.onMessage(512, msg);
                        }

                        //Video conversion.
                        Logger.debugTagged(TAG, "item.isVideo() = " + data.isVideo());

                        // Saved videos are converted to MP4 using the path and vType stored on the
                        // MediaItem; the recording type chosen in startRecording becomes this
                        // vType.
                        if (data.isVideo()) {
                            convertH264ToMp4(data.mVideo, data.vType);
                        }
                    } else {
                        AppUtil.showShortToastRes(R.string.tip_record_save_failed);
                    }

                    recordingTask.bitmap.recycle();
                    recordingTask.bitmap = null;
                }
            })) {
                recordingTask.bitmap.recycle();
                recordingTask.bitmap = null;
            }
        }

        recordingTask = null;
    }

    /**
     * The popup is built once with a width from the x72 dimension, or from the hosting fragment's
     * own value for LivePlayFragment and SimpleCameraPlayLiveFragment. Its range is 1 to 255
     * (0xFF) and it opens at the fragment's stored backlight value.
     */
    private void showBacklightPopup() {

        if (backlightPopup == null) {
            int canvasWidth = context.getResources().getDimensionPixelOffset(R.dimen.x72);
            if (controller instanceof LivePlayFragment) {
                canvasWidth = ((LivePlayFragment) controller).getTalkLayoutHeight();
            } else if (controller instanceof SimpleCameraPlayLiveFragment) {
                canvasWidth = ((SimpleCameraPlayLiveFragment) controller).getDefaultPosition();
            }

            backlightPopup = new BackLightSetPopupWnd(context, this, canvasWidth);
        }
        backlightPopup.setMinValue(1);
        backlightPopup.setMaxValue(0xFF);
        backlightPopup.setValue(controller.getBackLightValue());
        // The listener is set again on each show. Every value change sends a device request
        // through setBackLight.
        backlightPopup.setOnValueChangedListener(new BackLightSetPopupWnd.OnValueChangedListener() {

            @Override
            public void onValueChanged(int value) {
                setBackLight(value);
            }
        });
        backlightPopup.show();
    }

    /**
     * Runs from onPlayResult command 8 once the player confirms talk is open and talking is still
     * true. It switches the hint text to "talking", animates the button and starts capturing
     * microphone audio.
     */
    private void startTalkback() {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = getResources().getString(R.string.txt_talkback_talking);
        eventHandler.onMessage(2097152, msg);

        talkButton.setImageResources(CommonIcons.TALKING_FRAMES);
        talkButton.startAnimation(280L, true);

        // A previous helper is released before a new one is created, so only one capture pipeline
        // feeds the player.
        if (talkbackHelper != null) {
            talkbackHelper.release();
        }

        // Each captured buffer goes to the player field as it is at that moment, so a player
        // swapped in by setPlayer receives later data.
        talkbackHelper = new TalkbackHelper(new TalkbackHelper.TalkbackDataListener() {
            @Override
            public void onTalkData(byte[] buffer, int length) {
                player.sendTalkData(buffer, length);
            }
        });
        // Capture begins only here. beginTalk asks the player to open the talk channel and marks
        // talking, but no audio is sent until this point.
        updateTalkbackState(true);
    }

    /**
     * Does nothing until a player is bound. Without permission 16, the request goes through the
     * controller fragment with request code 0 and talk does not start.
     */
    private void beginTalk() {
        if (player != null) {
            if (!PermissionUtil.hasPermission(context, 16)) {
                PermissionUtil.requestPermission(controller, 16, 0);
            } else {
                // The talking flag is set right after startTalk, before the player confirms.
                // onPlayResult command 8 then starts capture only if talking is still true, so a
                // hold released before confirmation does not start capture.
                player.startTalk();
                talking = true;
                Message msg = new Message();
                msg.what = 6;
                msg.obj = getResources().getString(R.string.txt_talkback_initiating);
                eventHandler.onMessage(2097152, msg);
                // 2048 is 0x800, the talk flag in the setItems* masks.
                setItemsSelected(2048, true);
            }
        }
    }

    /**
     * Resets talk state whether or not talk is active; status changes such as pause and stop call
     * it unconditionally. Order: clear the flag and selection, post the idle hint (message what
     * 10), reset the button, stop and release the capture helper, then close the player's talk
     * channel.
     */
    private void endTalk() {
        talking = false;
        setItemsSelected(2048, false);
        Message msg = new Message();
        msg.what = 10;
        msg.obj = getResources().getString(
                controller.isClickTalkMode() ? R.string.txt_talkback_click_talk : R.string.txt_talkback_hold_talk);
        eventHandler.onMessage(2097152, msg);
        if ((talkButton != null) && talkButton.isRunning()) {
            talkButton.stopAnimation(true);
        }
        talkButton.setImageResource(R.drawable.talk_icon_normal_new);

        updateTalkbackState(false);

        if (talkbackHelper != null) {
            talkbackHelper.release();
        }
        player.stopTalk();
        talkbackHelper = null;
    }

    /**
     * True only when the controller reports a doorbell device, or the device type is 30 or 14, and
     * CallingController's state is 0. Its result is used as the enable value for the 0x100000
     * (playback) flag.
     */
    private boolean isTalkAvailable() {
        return ((controller.isDbellDevice()
                || controller.isDbellDevice()
                || controller.deviceItem.type() == 30
                || controller.deviceItem.type() == 14)
                && CallingController.getInstance().getState() == 0);
    }

    /**
     * Convert h264 to mp4 directly after generating local video.
     *
     * @param path  path of the recorded raw video
     * @param vType 1 for h265, otherwise h264
     */
    private void convertH264ToMp4(String path, int vType) {
        // The MP4 name is the input file name between the last '/' and its ".h265" or ".h264"
        // extension, placed in the photo directory. For example, ".../rec/cam_01.h264" with vType
        // 0 gives "<photo dir>cam_01.mp4". The path must contain the extension that matches vType,
        // otherwise substring receives -1 and throws StringIndexOutOfBoundsException.
        String toPath = null;
        if (vType == 1) {
            toPath = CacheFileUtil.getDirPath("/shoai/photo/") + path.substring(path.lastIndexOf("/") + 1, path.indexOf(".h265")) + ".mp4";
        } else {
            toPath = CacheFileUtil.getDirPath("/shoai/photo/") + path.substring(path.lastIndexOf("/") + 1, path.indexOf(".h264")) + ".mp4";
        }
        // Listen for the conversion result.
        ServerEngine.getInstance().addObserver(new H264ToMp4Observer(toPath));
        Logger.debugTagged(TAG, "h264FileToMP4 = toPath:" + toPath + " vtype:" + vType + "  h264FilePath:" + path);
        // The observer is registered before this call starts the native conversion, so a result
        // reported quickly is still caught.
        ClientCore.H264ToMP4(path, toPath);
    }

    /**
     * Update the visibility of the view in the old landscape layout.
     */
    private void updateVisibility(int visibility) {
        // Acts only in the landscape layout while in landscape orientation; the paged layout or
        // portrait orientation leaves everything unchanged.
        boolean portrait = AppUtil.isPortrait();

        if (!useNewLayout && !portrait) {
            // The talk animation is switched against the view's current visibility: a visible bar
            // is about to be hidden so the animation stops, and a hidden bar is about to be shown
            // so it restarts.
            if (talking) {
                if (CameraLiveMediaViewCruise.this.getVisibility() == VISIBLE) {
                    talkButton.stopAnimation();
                } else {
                    talkButton.startAnimation(280L, true);
                }
            } else {
                talkButton.stopAnimation();
            }

            // In the fullscreen variant the visibility argument is not used. The container
            // toggles, except that it is kept visible while talking. Each time it is shown outside
            // click-talk mode, the delayed hide message is posted.
            if (fullscreenLayout) { // New fullscreen layout
                boolean isShown = (fullscreenContainer.getVisibility() == VISIBLE);
                if (isShown && !talking) {
                    fullscreenContainer.setVisibility(GONE);
                } else {
                    fullscreenContainer.setVisibility(VISIBLE);
                    if (!controller.isClickTalkMode()) {
                        handler.sendEmptyMessageDelayed(2, HIDE_DELAY_MS);
                    }
                }
                fullscreenContainer.setVisibility(isShown && !talking ? GONE : VISIBLE);
            } else { // Old fullscreen layout
                setVisibility(visibility);
            }
        }
    }

    /**
     * Produces a one-element array such as [{"physical_id":"<bound id>","device_backlight":128}],
     * using the device bound to the controller's current channel. If building the object fails,
     * the exception is printed and the array may be returned empty as "[]".
     */
    private String buildBacklightJson(int backlight) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = null;
            jsonObject = new JSONObject();
            final String physical_id = controller.getDeviceItem().getBindDeviceId(controller.channelIndex);
            jsonObject.put("physical_id", physical_id);
            jsonObject.put("device_backlight", backlight);
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * The field is cleared even when the popup is not showing, so the next showBacklightPopup
     * rebuilds it with a freshly computed width.
     */
    private void dismissBacklightPopup() {
        if (backlightPopup != null) {
            backlightPopup.dismiss();
        }
        backlightPopup = null;
    }

    /**
     * Devices whose device_type is 30 are updated through the hub request carrying the JSON array;
     * all others set the single "device_backlight" value.
     */
    private void setBackLight(final int value) {
        if (controller.getDeviceItem().device_type == 30) {
            String jsonData = buildBacklightJson(value);
            DeviceRequests.setHubDevice(controller.getDeviceItem(), jsonData, new ApiCallbacks.ResultCallback() {

                @Override
                public void onResult(int code) {
                    if (ResultUtils.isSuccess(code)) {
                        // The stored value is updated only after the server accepts it, so the
                        // next popup opens at the confirmed level. A failure shows the server
                        // error message and leaves the value unchanged.
                        controller.setBackLightValue(value);

                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    }
                }
            });

        } else {
            DeviceRequests.setDeviceValue(controller.getDeviceItem(), "device_backlight", value, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    if (ResultUtils.isSuccess(code)) {
                        controller.setBackLightValue(value);

                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    }
                }
            });
        }
    }

    /**
     * Clears any pending auto-hide first so a hide scheduled for the old orientation cannot fire
     * after rotation.
     */
    private void setScreenState(boolean isPortrait) {
        handler.removeMessages(2);
        if (useNewLayout) {
            // In the paged layout the bar is shown only in portrait, and it is hidden whenever
            // CallingController reports state 1, whatever the orientation.
            if (CallingController.getInstance().getState() == 1) {
                setVisibility(GONE);
            } else {
                setVisibility(isPortrait ? VISIBLE : GONE);
            }
        } else {
            // The landscape layout is the inverse: hidden in portrait and shown in landscape. Any
            // backlight popup is dismissed on each orientation change.
            setVisibility(isPortrait ? GONE : VISIBLE);
            dismissBacklightPopup();
            if (!isPortrait) {
                // In landscape mode, display the fullscreen controls.
                if (fullscreenLayout) {
                    fullscreenContainer.setVisibility(VISIBLE);  // new fullscreen layout
                } else {
                    if (exitFullscreenButton != null) {
                        exitFullscreenButton.setVisibility(GONE);   // old fullscreen layout
                    }
                    if (multiToSingleButton != null) {
                        multiToSingleButton.setVisibility(GONE);  // old fullscreen layout
                    }
                }
                // Outside click-talk mode, landscape controls hide themselves after HIDE_DELAY_MS.
                if (!controller.isClickTalkMode()) {
                    handler.sendEmptyMessageDelayed(2, HIDE_DELAY_MS);
                }
            }
        }

        // After rotation, when play state is 3 and talking is true, the talk selection and
        // animation are restored so the new layout matches the ongoing talk.
        if ((player.getPlayState() == 3) && talking) {
            setItemsSelected(2048, true);
            talkButton.setImageResources(CommonIcons.TALKING_FRAMES);
            talkButton.startAnimation(280L, true);
        }
    }

    /**
     * Acts as a toggle driven by the record state: state 0 starts a new recording and state 3
     * stops it. Any other state is ignored, so taps during a transition do nothing.
     */
    private void startRecording() {
        // Check for permission (required in Android 6.0 and above)
        if (!PermissionUtil.hasPermission(context, 2)) { // need to grant permission.
            PermissionUtil.requestPermission((Activity) context, 2, 1);
        } else {
            final DeviceItem deviceItem = controller.deviceItem;
            // For an SbellPlayer, recording goes through its inner device player; a null result
            // skips recording entirely.
            VideoPlayer tmpPlayer = (player instanceof SbellPlayer) ? ((SbellPlayer) player).getDevicePlayer() : player;
            if (tmpPlayer != null) {
                if (tmpPlayer.getRecordState() == 0) {
                    boolean h265Valid = deviceItem.isExtendValid(24, false);
                    Logger.debugTagged(TAG, "media type:" + player.getMediaType() + " h265:" + deviceItem.isExtendValid(24, false));
                    // Type 1 is chosen only when the media type is 2 and extend bit 24 is valid on
                    // the device, otherwise 0. For example, media type 2 with bit 24 valid gives
                    // type 1, which later makes convertH264ToMp4 look for ".h265".
                    int type = ((player.getMediaType()) == 2 && h265Valid) ? 1 : 0;
                    String fileName = CacheFileUtil.getVideoFilePath(player.getDeviceId(), player.getChannel(), type);
                    // The pending task keeps fileName plus ".jpg" as the thumbnail path and
                    // fileName as the video path. Its bitmap is filled later by command 13, and it
                    // is saved on stop (command 14) or on error.
                    recordingTask = new BasePlayFragment.PendingSnapshot(fileName + ".jpg", fileName, deviceItem.device_name, deviceItem.physical_id,
                            player.getChannel(), deviceItem.channelCount(), deviceItem.version(), type);
                    tmpPlayer.startRecord(fileName);
                } else if (tmpPlayer.getRecordState() == 3) {
                    tmpPlayer.stopRecord();
                }
            }
        }
    }

    /**
     * Build the control buttons of the paged layout.
     */
    private void initControls() {
        // Every control is a weighted outer cell holding a round background that holds the icon.
        // All cells use weight 1 except talk at 1.28, which is what the main page's 5.28 weightSum
        // is sized for.
        recordContainer = new LinearLayout(context);
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1f);
        recordContainer.setGravity(Gravity.CENTER);
        recordContainer.setLayoutParams(params1);

        recordGroup = new LinearLayout(context);
        recordGroup.setOnClickListener(this);
        recordGroup.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        recordGroup.setEnabled(true);
        recordGroup.setGravity(Gravity.CENTER);
        recordGroup.setLayoutParams(params2);

        recordButton = new ImageView(context);
        recordButton.setOnClickListener(this);
        recordButton.setImageResource(R.drawable.play_record_normal_new);
        recordButton.setEnabled(true);
        LayoutParams params3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        recordButton.setLayoutParams(params3);

        recordGroup.addView(recordButton);
        recordContainer.addView(recordGroup);

        snapshotContainer = new LinearLayout(context);
        LayoutParams params4 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1f);
        snapshotContainer.setGravity(Gravity.CENTER);
        snapshotContainer.setLayoutParams(params4);

        snapshotGroup = new LinearLayout(context);
        snapshotGroup.setOnClickListener(this);
        snapshotGroup.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        LayoutParams params5 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        snapshotGroup.setEnabled(true);
        snapshotGroup.setGravity(Gravity.CENTER);
        snapshotGroup.setLayoutParams(params5);

        snapshotButton = new ImageView(context);
        snapshotButton.setOnClickListener(this);
        snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
        snapshotButton.setEnabled(true);
        LayoutParams params6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        snapshotButton.setLayoutParams(params6);

        snapshotGroup.addView(snapshotButton);
        snapshotContainer.addView(snapshotGroup);

        talkContainer = new LinearLayout(context);
        LayoutParams params7 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1.28f);
        talkContainer.setGravity(Gravity.CENTER);
        talkContainer.setLayoutParams(params7);

        talkGroup = new LinearLayout(context);
        talkGroup.setOnClickListener(this);
        talkGroup.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media_talk);
        LayoutParams params8 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        talkGroup.setEnabled(true);
        talkGroup.setGravity(Gravity.CENTER);
        talkGroup.setLayoutParams(params8);

        talkButton = new AnimateImage(context);
        talkButton.setOnClickListener(this);
        talkButton.setImageResource(R.drawable.talk_icon_normal_new);
        talkButton.setEnabled(true);
        LayoutParams params9 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.28f);
        talkButton.setLayoutParams(params9);

        talkGroup.addView(talkButton);
        talkContainer.addView(talkGroup);

        playbackGroup = new LinearLayout(context);
        LayoutParams params10 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1f);
        playbackGroup.setGravity(Gravity.CENTER);
        playbackGroup.setLayoutParams(params10);

        playbackContainer = new LinearLayout(context);
        playbackContainer.setOnClickListener(this);
        playbackContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        LayoutParams params11 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        playbackContainer.setEnabled(true);
        playbackContainer.setGravity(Gravity.CENTER);
        playbackContainer.setLayoutParams(params11);

        playbackButton = new ImageView(context);
        playbackButton.setOnClickListener(this);
        playbackButton.setImageResource(R.drawable.play_playback);
        playbackButton.setEnabled(true);
        LayoutParams params12 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        playbackButton.setLayoutParams(params12);

        playbackContainer.addView(playbackButton);
        playbackGroup.addView(playbackContainer);

        soundGroup = new LinearLayout(context);
        LayoutParams params13 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1f);
        soundGroup.setGravity(Gravity.CENTER);
        soundGroup.setLayoutParams(params13);

        soundContainer = new LinearLayout(context);
        soundContainer.setOnClickListener(this);
        soundContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        LayoutParams params14 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        soundContainer.setEnabled(true);
        soundContainer.setGravity(Gravity.CENTER);
        soundContainer.setLayoutParams(params14);

        soundButton = new ImageView(context);
        soundButton.setOnClickListener(this);
        soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
        // The sound button starts disabled and becomes usable only through setItemsEnable with
        // flag 2, which also requires the controller to report audio.
        soundButton.setEnabled(false);
        LayoutParams params15 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        soundButton.setLayoutParams(params15);

        soundContainer.addView(soundButton);
        soundGroup.addView(soundContainer);

        audioGroup = new LinearLayout(context);
        LayoutParams params16 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 1f);
        audioGroup.setGravity(Gravity.CENTER);
        audioGroup.setLayoutParams(params16);

        audioContainer = new LinearLayout(context);
        audioContainer.setOnClickListener(this);
        audioContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        LayoutParams params17 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        audioContainer.setEnabled(true);
        audioContainer.setGravity(Gravity.CENTER);
        audioContainer.setLayoutParams(params17);

        backlightButton = new ImageView(context);
        backlightButton.setOnClickListener(this);
        backlightButton.setImageResource(R.drawable.devset_backlight_adjustment_new);
        backlightButton.setEnabled(true);
        LayoutParams params18 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        backlightButton.setLayoutParams(params18);

        audioContainer.addView(backlightButton);
        audioGroup.addView(audioContainer);

        cruiseGroup = new LinearLayout(context);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
        LayoutParams params19 = new LayoutParams(-2, -2, 1f);
        cruiseGroup.setGravity(Gravity.CENTER);
        cruiseGroup.setLayoutParams(params19);

        // For cruise, motion, privacy, reset, favourite and manage, onClick matches the round
        // background container. Their icons have no click listener, so a tap on the icon is
        // handled by that container.
        cruiseGroup.setOnClickListener(this);

        cruiseContainer = new LinearLayout(context);
        cruiseContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        cruiseContainer.setEnabled(true);
        cruiseContainer.setOnClickListener(this);
        cruiseContainer.setGravity(Gravity.CENTER);
        cruiseContainer.setLayoutParams(new LayoutParams(-2, -2));
        cruiseButton = new ImageView(context);
        cruiseButton.setImageResource(R.drawable.icon_liveview_auto_cruise);
        cruiseButton.setEnabled(true);
        cruiseButton.setLayoutParams(new LayoutParams(-2, -2, 1f));
        cruiseContainer.addView(cruiseButton);
        cruiseGroup.addView(cruiseContainer);

        motionGroup = new LinearLayout(context);
        LayoutParams params20 = new LayoutParams(-2, -2, 1f);
        motionGroup.setGravity(Gravity.CENTER);
        motionGroup.setLayoutParams(params20);

        motionContainer = new LinearLayout(context);
        motionContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        motionContainer.setEnabled(true);
        motionContainer.setGravity(Gravity.CENTER);
        motionContainer.setLayoutParams(new LayoutParams(-2, -2));
        motionContainer.setOnClickListener(this);

        motionButton = new ImageView(context);
        motionButton.setImageResource(R.drawable.icon_liveview_motiondetetion);
        motionButton.setEnabled(true);
        motionButton.setLayoutParams(new LayoutParams(-2, -2, 1f));
        motionContainer.addView(motionButton);
        motionGroup.addView(motionContainer);

        privacyGroup = new LinearLayout(context);
        LayoutParams params21 = new LayoutParams(-2, -2, 1f);
        privacyGroup.setGravity(Gravity.CENTER);
        privacyGroup.setLayoutParams(params21);

        privacyContainer = new LinearLayout(context);
        privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        privacyContainer.setEnabled(true);
        privacyContainer.setGravity(Gravity.CENTER);
        privacyContainer.setLayoutParams(new LayoutParams(-2, -2));
        privacyContainer.setOnClickListener(this);

        privacyButton = new ImageView(context);
        privacyButton.setImageResource(R.drawable.icon_liveview_private_on);
        privacyButton.setEnabled(true);
        privacyButton.setLayoutParams(new LayoutParams(-2, -2, 1f));
        privacyContainer.addView(privacyButton);
        privacyGroup.addView(privacyContainer);

        resetGroup = new LinearLayout(context);
        LayoutParams params22 = new LayoutParams(-2, -2, 1f);
        resetGroup.setGravity(Gravity.CENTER);
        resetGroup.setLayoutParams(params22);

        resetContainer = new LinearLayout(context);
        resetContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        resetContainer.setEnabled(true);
        resetContainer.setGravity(Gravity.CENTER);
        resetContainer.setLayoutParams(new LayoutParams(-2, -2));
        resetContainer.setOnClickListener(this);

        resetButton = new ImageView(context);
        resetButton.setImageResource(R.drawable.icon_liveview_reset);
        resetButton.setEnabled(true);
        resetButton.setLayoutParams(new LayoutParams(-2, -2, 1f));
        resetContainer.addView(resetButton);
        resetGroup.addView(resetContainer);

        favouriteGroup = new LinearLayout(context);
        LayoutParams params23 = new LayoutParams(-2, -2, 1f);
        favouriteGroup.setGravity(Gravity.CENTER);
        favouriteGroup.setLayoutParams(params23);

        favouriteContainer = new LinearLayout(context);
        favouriteContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        favouriteContainer.setEnabled(true);
        favouriteContainer.setGravity(Gravity.CENTER);
        favouriteContainer.setLayoutParams(new LayoutParams(-2, -2));
        favouriteContainer.setOnClickListener(this);

        favouriteButton = new ImageView(context);
        favouriteButton.setImageResource(R.drawable.icon_liveview_favourite);
        favouriteButton.setEnabled(true);
        favouriteButton.setLayoutParams(new LayoutParams(-2, -2, 1f));
        favouriteContainer.addView(favouriteButton);
        favouriteGroup.addView(favouriteContainer);

        manageGroup = new LinearLayout(context);
        LayoutParams params24 = new LayoutParams(-2, -2, 1f);
        manageGroup.setGravity(Gravity.CENTER);
        manageGroup.setLayoutParams(params24);

        manageContainer = new LinearLayout(context);
        manageContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        manageContainer.setEnabled(true);
        manageContainer.setGravity(Gravity.CENTER);
        manageContainer.setLayoutParams(new LayoutParams(-2, -2));
        manageContainer.setOnClickListener(this);
        manageButton = new ImageView(context);
        manageButton.setImageResource(R.drawable.icon_liveview_manage);
        manageButton.setEnabled(true);
        manageButton.setLayoutParams(new LayoutParams(-2, -2, 1f));
        manageContainer.addView(manageButton);
        manageGroup.addView(manageContainer);

        // each control shows its word under its picture
        CameraLiveMediaView.addWord(recordContainer, recordButton, "Record");
        CameraLiveMediaView.addWord(snapshotContainer, snapshotButton, "Snapshot");
        CameraLiveMediaView.addWord(talkContainer, talkButton, "Talk");
        CameraLiveMediaView.addWord(playbackGroup, playbackButton, "Playback");
        CameraLiveMediaView.addWord(soundGroup, soundButton, "Sound");
        CameraLiveMediaView.addWord(audioGroup, backlightButton, "Backlight");
        CameraLiveMediaView.addWord(cruiseGroup, cruiseContainer, "Cruise");
        CameraLiveMediaView.addWord(motionGroup, motionContainer, "Motion");
        CameraLiveMediaView.addWord(privacyGroup, privacyContainer, "Privacy");
        CameraLiveMediaView.addWord(resetGroup, resetContainer, "Reset");
        CameraLiveMediaView.addWord(favouriteGroup, favouriteContainer, "Favourites");
        CameraLiveMediaView.addWord(manageGroup, manageContainer, "Manage");
    }

    /**
     * Records the click time on the controller before toggling, which is what onClick's 500 ms
     * debounce compares against.
     */
    protected void toggleTalk() {
        controller.mLastTalkClickTime = System.currentTimeMillis();
        if (talking) {
            endTalk();
        } else {
            beginTalk();
        }
    }

    /**
     * Last motion state from onMessage(32768). Value 1 shows the highlighted background and
     * "detect on" icon; any other value shows the normal ones.
     */
    int motionState;

    /**
     * On camera switch the capture helper is stopped and any pending recording is saved as video
     * without being reported. The player's talk channel and the talking flag are left as they are.
     */
    @Override
    public void onSwitchCamera() {
        updateTalkbackState(false);

        if (recordingTask != null) {
            saveRecording(true, false);
        }
    }

    /**
     * Only event 16 refreshes the record button's selection from the player's record state; other
     * values are ignored.
     */
    @Override
    public void onFrameSizeChanged(int what, int extra) {
        if (what == 16) {
            updateRecordingState();
        }
    }

    @Override
    public void onPlayResult(int cmd, boolean result, String msg) {
        // Each case handles the result of one player command. Success usually updates selection
        // state; failure shows the player's message or a fixed string.
        switch (cmd) {
            case 6:
            case 7:
                if (result) {
                    // After sound commands 6 and 7 the sound button is selected only when the
                    // audio state is 3.
                    setItemsSelected(2, player.getAudioState() == 3);
                } else {
                    AppUtil.showShortToast(msg);
                }
                break;

            case 8:
                if (result) {
                    // The talk-open result starts capture only if talking is still true, since the
                    // user may have released the hold before confirmation. The talk flag is
                    // re-enabled whatever the outcome.
                    if (talking) {
                        startTalkback();
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.open_talking_failed);
                }
                setItemsEnable(2048, true);
                break;

            case 9:
                if (result) {
                    endTalk();
                }
                break;

            case 10:
                if (!result) {
                    endTalk();
                    // The player's "Talk is not enable" message is replaced by a localized hint;
                    // any other failure text is shown as given.
                    AppUtil.showShortToast(msg.equalsIgnoreCase("Talk is not enable")
                            ? context.getResources().getString(R.string.tip_play_talk_switch_not_turnon) : msg);
                }
                break;

            case 13:
                if (result) {
                    updateRecordingState();
                    if (null != recordingTask) {
                        // When recording starts, the current frame is grabbed with -1, -1
                        // arguments and kept as the bitmap that saveRecording later requires.
                        recordingTask.bitmap = controller.snapshot(-1, -1);
                    }
                } else {
                    AppUtil.showShortToast(msg);
                }
                break;

            case 14:
                updateRecordingState();
                // The stop result becomes needSave: a failed stop keeps only the image. The saved
                // item is reported to the ActionListener.
                saveRecording(result, true);
                break;

            case 17:
                if (!result) {
                    // This runs only when result is false, so !result is true and the recording is
                    // saved as video. Record selection 0x200 is then cleared.
                    saveRecording(!result, false);
                    setItemsSelected(512, false);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPlayError(int error, String errorMessage) {
        // Error 1 disables mask 3584 = 0xE00, which is talk, snapshot and record. Errors 2 and 3
        // refresh the record button and save any pending recording as video without reporting it.
        switch (error) {
            case 1:
                setItemsEnable(3584, false);
                break;

            case 2:
                updateRecordingState();
                saveRecording(true, false);
                break;

            case 3:
                updateRecordingState();
                saveRecording(true, false);
                break;

            default:
                break;
        }
    }

    /**
     * 1048576 is 0x100000, the playback flag, enabled or disabled by isTalkAvailable.
     */
    @Override
    public void onPreviewChanged(int camera) {
        setItemsEnable(1048576, isTalkAvailable());
    }

    @Override
    public void onDeviceUpdated(DeviceItem device) {
    }

    @Override
    public void onMessage(int what, Message msg) {
        switch (what) {

            // msg.what carries a View visibility constant that is passed straight on. In the paged
            // layout it applies only when the controller allows toggling; in the landscape layout
            // only in landscape orientation, with a fresh auto-hide for the non-fullscreen variant
            // when shown while not talking.
            case 4096:
                handler.removeMessages(2);
                if (useNewLayout) {
                    if (controller.canToggleControls()) {
                        setVisibility(msg.what);
                    }
                } else {
                    if (!AppUtil.isPortrait()) {
                        updateVisibility(msg.what);
                        if (!fullscreenLayout && (msg.what == VISIBLE) && !talking) {
                            handler.sendEmptyMessageDelayed(2, HIDE_DELAY_MS);
                        }
                    }
                }
                break;

            case 32768:
                // Stores the motion state for the motion button and restyles it; 1 means
                // highlighted.
                motionState = msg.what;
                motionContainer.setBackgroundResource(motionState == 1 ? R.drawable.shape_imagview_round_bg_cruise_on : R.drawable.shape_imagview_round_bg_new_media);
                motionButton.setImageResource(motionState == 1 ? R.drawable.play_lowpower_detect_on : R.drawable.play_lowpower_detect_off);
                break;

            default:
                break;
        }
    }

    @Override
    public void onVisibilityModeChanged(int mode) {
        // Only the paged layout reacts; the landscape layout ignores every mode. Modes 1, 3 and 5
        // hide the bar, modes 0, 2 and 4 show it, and each mode sets the 0x100000 flag.
        if (useNewLayout) {
            switch (mode) {
                case 0:
                    setVisibility(VISIBLE);
                    setItemsEnable(1048576, isTalkAvailable());
                    break;

                case 1:
                    setVisibility(GONE);
                    setItemsEnable(1048576, false);
                    break;

                case 2:
                    setVisibility(VISIBLE);
                    setItemsEnable(1048576, false);
                    // Mode 2 opens sound unless the audio state is already 3. In click-talk mode
                    // it starts talk now if play state is 3, otherwise it sets resumeTalkPending,
                    // which STATUS_DO_PLAYING consumes.
                    if (player.getAudioState() != 3) {
                        player.openSound();
                    }

                    if (controller.isClickTalkMode()) {
                        if (player.getPlayState() == 3) {
                            toggleTalk();
                        } else {
                            resumeTalkPending = true;
                        }
                    }

                    break;

                case 3:
                    setVisibility(GONE);
                    setItemsEnable(1048576, false);
                    break;

                case 4:
                    setVisibility(VISIBLE);
                    // Mode 4 closes the player's talk channel directly; the talking flag,
                    // selection and capture helper are left as they are.
                    player.stopTalk();
                    setItemsEnable(1048576, false);
                    break;

                case 5:
                    setVisibility(GONE);
                    setItemsEnable(1048576, false);
                    break;

                default:
                    break;
            }
        }
    }

    public boolean getTalking() {
        return talking;
    }

    /**
     * Does nothing when there is no helper. true starts the helper and turns off the
     * LivePlayFragment intercept. false stops the helper.
     */
    public void updateTalkbackState(boolean isStartTalk) {
        // Called with true by startTalkback and with false by endTalk and onSwitchCamera.
        if (talkbackHelper != null && isStartTalk) {
            talkbackHelper.start();
            if (controller != null && controller instanceof LivePlayFragment) {
                Log.e("aaa", "手动关闭 ##");
                ((LivePlayFragment) controller).onTalkStateChanged(false);
            }
        } else if (talkbackHelper != null && !isStartTalk) {
            talkbackHelper.stop();
            if (controller != null && controller instanceof LivePlayFragment) {
                Log.e("aaa", "手动打开 ##");
            }
        }
    }

    /**
     * Must be called once after construction. In the paged layout it appends views to the pages
     * each time, so a second call without removeAllViews would add views that already have a
     * parent.
     */
    @Override
    public void bind(BasePlayFragment controller, DevicePlayer player, ActionListener eventHandler) {
        this.eventHandler = eventHandler;
        this.controller = controller;
        this.player = player;

        if (useNewLayout) {
            // Build UI dynamically
            DeviceItem deviceItem = controller.getDeviceItem();
            boolean privacyContainerVisiblity = true;
            // A device whose feature_list contains "no-privacy-btn" gets no privacy button, and
            // its reset button moves from the third page to the second.
            if (!TextUtils.isEmpty(deviceItem.feature_list) && deviceItem.feature_list.contains("no-privacy-btn")) {
                privacyContainerVisiblity = false;
            }
            // Type 6 without a wide screen, and types 3 or 8 without a doorbell wide screen, get
            // transparent backgrounds on the first two pages; the third page keeps its smoke-white
            // colour.
            if ((deviceItem.type() == 6 && !deviceItem.isWideScreen())
                    || ((deviceItem.type() == 3 || deviceItem.type() == 8) && !deviceItem.isDoorbellWideScreen())) {
                mainPage.setBackgroundColor(getResources().getColor(R.color.transparent));
                secondPage.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            mainPage.addView(recordContainer);
            mainPage.addView(snapshotContainer);
            mainPage.addView(talkContainer);
            mainPage.addView(soundGroup);

            boolean isPlayBlack = this.controller.getDeviceItem().isPlayBlack();
            // When isPlayBlack is true, playback is left out and backlight takes its place on the
            // main page. Otherwise backlight goes to the second page, so the main row keeps five
            // cells either way.
            if (!isPlayBlack) {
                mainPage.addView(playbackGroup);
            }

            boolean showBacklightBtn = this.controller.getDeviceItem().isExtendValid(9, true);
            // Backlight appears only when extend bit 9 is valid (default true) and the device is
            // owned.
            if (showBacklightBtn && this.controller.getDeviceItem().isOwned()) {
                if (isPlayBlack) {
                    mainPage.addView(audioGroup);
                } else {
                    secondPage.addView(audioGroup);
                }
            }

            // Example for an owned type 37 device with privacy allowed, backlight valid and
            // isPlayBlack false: main holds record, snapshot, talk, sound and playback; second
            // holds backlight, cruise, motion, privacy, favourite and manage; third holds reset.
            if (deviceItem.type() == 37 && deviceItem.isOwned()) {

                secondPage.addView(cruiseGroup);
                secondPage.addView(motionGroup);
                if (privacyContainerVisiblity) {
                    secondPage.addView(privacyGroup);
                }

                secondPage.addView(favouriteGroup);
                secondPage.addView(manageGroup);
                if (privacyContainerVisiblity) {
                    indicator2.setVisibility(View.VISIBLE);
                    thirdPage.addView(resetGroup);
                } else {
                    indicator2.setVisibility(View.GONE);
                    secondPage.addView(resetGroup);
                }

            }
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    Log.e("aaa", "============  " + position);
                    indicator0.setSelected(position == 0);
                    indicator1.setSelected(position == 1);
                    indicator2.setSelected(position == 2);
                    if (CameraLiveMediaViewCruise.this.controller.isTalkSupported()) {
                        Message msg = new Message();
                        msg.what = 1;
                        // While talk is supported, leaving the main page sends arg1 4 and
                        // returning sends 0, the same arg1 values setItemsEnable sends for a
                        // disabled or enabled talk button.
                        msg.arg1 = (position == 1 || position == 2) ? 4 : 0;
                        CameraLiveMediaViewCruise.this.eventHandler.onMessage(2097152, msg);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The main page is always added. The second page needs an owned device with at least
            // one child, and the indicators are shown only then. The third needs an owned device,
            // the privacy button, and reset on it.
            pages.add(mainPage);
            if (deviceItem.isOwned()) {
                if (secondPage.getChildCount() > 0) {
                    pages.add(secondPage);
                    indicatorContainer.setVisibility(View.VISIBLE);
                    indicator0.setSelected(true);
                    indicator1.setSelected(false);
                } else {
                    indicatorContainer.setVisibility(View.GONE);
                }

                if (deviceItem.isOwned() && privacyContainerVisiblity && thirdPage.getChildCount() > 0) {
                    pages.add(thirdPage);
                }
            } else {
                indicatorContainer.setVisibility(View.GONE);
            }
            viewPager.setPageMargin(0);
            // The adapter was created on the empty list in the constructor, so it must be told the
            // list has changed.
            viewPager.getAdapter().notifyDataSetChanged();
        }

        // Only one input style is active on the talk button: click mode removes the touch listener
        // and uses onClick, and hold mode removes the click listener and uses touchListener. This
        // prevents one press from both toggling and starting talk.
        if (this.controller.isTalkSupported()) {
            Message msg = new Message();
            msg.what = 2;
            if (this.controller.isClickTalkMode()) {
                msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
                talkButton.setOnTouchListener(null);
                talkButton.setOnClickListener(this);
            } else {
                msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                talkButton.setOnClickListener(null);
                talkButton.setOnTouchListener(touchListener);
            }
            this.eventHandler.onMessage(2097152, msg);
        }

        setItemsVisibility(65536, GONE);

    }

    /**
     * Consumed from STATUS_DO_PLAYING. It goes through toggleTalk, so it starts talk only when
     * talking is false at that moment, then clears the flag.
     */
    protected void resumeTalkIfPending() {
        if (resumeTalkPending) {
            toggleTalk();
            resumeTalkPending = false;
        }
    }

    /**
     * The record button is selected exactly when the effective player's record state is 3. With no
     * effective player the selection is left unchanged.
     */
    public void updateRecordingState() {

        VideoPlayer tmpPlayer = (player instanceof SbellPlayer) ? ((SbellPlayer) player).getDevicePlayer() : player;
        if (tmpPlayer != null) {
            if (tmpPlayer.getRecordState() == 3) {
                setItemsSelected(512, true);
            } else {
                setItemsSelected(512, false);
            }
        }
    }

    /**
     * Cleared when privacy turns on and set again when it turns off. It gates cruise, motion,
     * favourite, manage and reset clicks but not privacy, so privacy can always be switched back
     * off.
     */
    boolean controlsEnabled = true;
    // Hold-to-talk: press starts talking, release or cancel stops it.
    final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.isEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        endTalk();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        beginTalk();
                        break;
                }
                // Returning true claims the whole gesture so the matching ACTION_UP or
                // ACTION_CANCEL arrives here to end talk. On a disabled view the touch is not
                // consumed and nothing starts.
                return true;
            }

            return false;
        }
    };

    @Override
    public void onClick(View v) {
        if (v == recordButton) {
            startRecording();
        } else if (v == snapshotButton) {
            takeSnapshot();
        } else if (v == talkButton) {
            // Talk taps within 500 ms of the last toggle are ignored, which stops a double tap
            // from starting and immediately ending talk.
            if (System.currentTimeMillis() - controller.mLastTalkClickTime < 500L) {
                return;
            }
            toggleTalk();
        } else if (v == playbackButton) {
            eventHandler.onItemClick(1048576);
        } else if (v == soundButton) {
            // The sound toggle itself is forwarded as item 2. The icon is then set from the audio
            // state at that moment: states 1 and 3 show "on", all others "off".
            eventHandler.onItemClick(2);
            Logger.debugTagged("andy", "mPlayer.getAudioState():" + player.getAudioState());
            if (player.getAudioState() == 3 || player.getAudioState() == 1) {
                soundButton.setImageResource(R.drawable.play_sound_round_on_normal_new);
            } else {
                soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
            }
        } else if (v == exitFullscreenButton) {
            controller.exitFullscreen();
        } else if (v == multiToSingleButton) {
            // Cruise-related buttons are forwarded as item codes -1 to -6. All of them except
            // privacy are skipped while controlsEnabled is false.
            eventHandler.onItemClick(33554432);
        } else if (v == backlightButton) {
            if (backlightPopup != null && backlightPopup.isShowing()) {
                dismissBacklightPopup();
            } else {
                showBacklightPopup();
            }
        } else if (v == cruiseContainer) {
            if (controlsEnabled) {
                eventHandler.onItemClick(-1);
            }
        } else if (v == motionContainer) {
            if (controlsEnabled) {
                eventHandler.onItemClick(-2);
            }
        } else if (v == privacyContainer) {
            eventHandler.onItemClick(-3);
        } else if (v == favouriteContainer) {
            if (controlsEnabled) {
                eventHandler.onItemClick(-4);
            }
        } else if (v == manageContainer) {
            if (controlsEnabled) {
                eventHandler.onItemClick(-5);
            }
        } else if (v == resetContainer) {
            if (controlsEnabled) {
                eventHandler.onItemClick(-6);
            }
        }
    }

    /**
     * Replaces the player without re-binding. The talk helper's listener reads this field on each
     * buffer, so later talk data goes to the new player.
     */
    @Override
    public void setPlayer(DevicePlayer player) {
        this.player = player;
    }

    @Override
    public void onDisplayConfigChanged(Configuration newConfig) {
        // Any orientation other than portrait, including undefined, is treated as landscape.
        boolean portrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        setScreenState(portrait);
    }

    /**
     * Overrides the ViewGroup method without calling super, so this view's own inflated children
     * stay. Only the first two pages' contents and the page list are cleared.
     */
    @Override
    public void removeAllViews() {
        if (mainPage != null) {
            mainPage.removeAllViews();
        }
        if (secondPage != null) {
            secondPage.removeAllViews();
        }
        if (pages != null) {
            pages.clear();
        }
    }

    /**
     * Items are bit flags: 2 sound, 0x200 record, 0x400 snapshot, 0x800 talk,
     * 0x100000 playback, 0x400000 backlight.
     */
    public void setItemsEnable(int items, boolean enable) {

        // Disabled buttons keep the same drawable and are dimmed to image alpha 0x64 (100 of 255)
        // instead of 0xFF.
        if ((items & 0x400) != 0 && snapshotButton != null) {
            snapshotButton.setEnabled(enable);

            if (enable) {
                snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
                snapshotButton.setAlpha(0xFF);
            } else {
                snapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
                snapshotButton.setAlpha(0x64);
            }
        }


        if ((items & 0x200) != 0 && recordButton != null) {
            recordButton.setEnabled(enable);

            if (enable) {
                recordButton.setImageResource(R.drawable.play_record_normal_new);
                recordButton.setAlpha(0xFF);
            } else {
                recordButton.setImageResource(R.drawable.play_record_normal_new);
                recordButton.setAlpha(0x64);
            }
        }

        // Besides enabling the button, the talk flag posts a hint message (what 1) whose arg1 is 0
        // when enabled and 4 when disabled or unsupported. It also re-chooses click or touch
        // handling for the current talk mode.
        if ((items & 0x800) != 0 && talkButton != null) {
            Message msg = new Message();
            msg.what = 1;
            if (controller.isTalkSupported()) {
                msg.arg1 = enable ? 0 : 4;

                if (controller.isClickTalkMode()) {
                    msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
                    talkButton.setOnTouchListener(null);
                    talkButton.setOnClickListener(this);
                } else {
                    msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                    talkButton.setOnClickListener(null);
                    talkButton.setOnTouchListener(touchListener);
                }
            } else {
                msg.arg1 = 4;
            }
            eventHandler.onMessage(2097152, msg);

            // Talk is enabled only when the controller supports it and enable is true; otherwise
            // the button is dimmed.
            talkButton.setEnabled(controller.isTalkSupported() && enable);

            if (controller.isTalkSupported() && enable) {
                talkButton.setAlpha(0xFF);
            } else {
                talkButton.setAlpha(0x64);
            }
        }


        if ((items & 0x100000) != 0 && playbackButton != null) {
            playbackButton.setEnabled(enable);
        }

        if ((items & 2) != 0 && soundButton != null) {
            Logger.info("-----enable:" + enable);
            // The sound button is enabled only if the controller also reports audio. When
            // enabling, its icon shows "off" for audio state 0 and "on" for any other state.
            soundButton.setEnabled(controller.hasAudio() && enable);
            if (enable) {
                if (player.getAudioState() == 0) {
                    soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                } else {
                    soundButton.setImageResource(R.drawable.play_sound_round_on_normal_new);
                }

                soundButton.setAlpha(0xFF);
            } else {
                soundButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                soundButton.setAlpha(0x64);
            }
        }

        if ((items & 0x400000) != 0 && backlightButton != null) {
            backlightButton.setEnabled(enable);
            backlightButton.setAlpha(enable ? 0xFF : 0x64);
        }
    }

    /**
     * Only the sound flag (2) is honoured; any other bits in items are ignored.
     */
    public void setItemsImageRes(int items, int resId) {
        if ((items & 2) != 0 && soundButton != null) {
            soundButton.setImageResource(resId);
        }
    }

    public void setItemsSelected(int items, boolean enable) {
        // Record selection swaps between the "on" and normal drawables only when recordGroup
        // exists; otherwise just the selected state changes.
        if ((items & 0x200) != 0 && recordButton != null) {
            recordButton.setSelected(enable);
            if (recordGroup != null) {
                recordGroup.setSelected(enable);
                if (enable) {
                    recordButton.setImageResource(R.drawable.play_record_normal_new_on);
                } else {
                    recordButton.setImageResource(R.drawable.play_record_normal_new);
                }
            }
        }

        if ((items & 0x800) != 0 && talkButton != null) {
            talkButton.setSelected(enable);
        }

        if ((items & 2) != 0 && soundButton != null) {
            soundButton.setSelected(enable);
        }

        if ((items & 0x400000) != 0 && backlightButton != null) {
            backlightButton.setSelected(enable);
        }
    }

    /**
     * Hides or shows both the icon and its outer cell so the row relayout closes the gap.
     */
    public void setItemsVisibility(int items, int visibility) {

        if ((items & 0x400) != 0 && snapshotButton != null) {
            snapshotButton.setVisibility(visibility);
            if (snapshotContainer != null)
                snapshotContainer.setVisibility(visibility);
        }

        if ((items & 0x200) != 0 && recordButton != null) {
            recordButton.setVisibility(visibility);
            if (recordContainer != null)
                recordContainer.setVisibility(visibility);
        }

        if ((items & 0x800) != 0 && talkButton != null) {
            talkButton.setVisibility(visibility);
            if (talkContainer != null)
                talkContainer.setVisibility(visibility);
        }

        if ((items & 2) != 0 && soundButton != null) {
            soundButton.setVisibility(visibility);
            if (soundGroup != null)
                soundGroup.setVisibility(visibility);
        }

        // Under a MultiChannelPlayFragment the backlight flag is ignored. The early return only
        // skips this last check, because all other flags are handled above it.
        if ((items & 0x400000) != 0 && backlightButton != null) {
            if (controller instanceof MultiChannelPlayFragment) {
                return;
            }
            backlightButton.setVisibility(visibility);
            if (audioGroup != null)
                audioGroup.setVisibility(visibility);
        }
    }

    /**
     * Sets the flag only; no talk channel, capture or button state is changed.
     */
    public void setTalking(boolean b) {
        talking = b;
    }

    @Override
    public void onStatusChanged(PlayStatus status) {
        Logger.info("VideoPlayStatus:" + status);
        switch (status) {
            // 1052162 is 0x100E02: playback (0x100000), talk, snapshot, record and sound. 3586 is
            // 0xE02, the same mask without playback.
            case STATUS_INITIAL:
                setItemsEnable(1052162, false);
                break;

            case STATUS_START_PLAY:
                setItemsEnable(3586, false);
                break;

            // Once frames play, the main controls are enabled, sound selection and record state
            // are synced, and a deferred click-talk start is run.
            case STATUS_DO_PLAYING:
                Logger.debugTagged("andy", "mPlayer.getAudioState():" + player.getAudioState());
                setItemsEnable(3586, true);
                setItemsSelected(2, player.getAudioState() == 3);
                updateRecordingState();
                resumeTalkIfPending();
                break;

            // Pausing or changing stream ends talk but disables only sound, leaving record and
            // snapshot as they were.
            case STATUS_PAUSE_PLAYING:
            case STATUS_CHANGE_STREAM:

                endTalk();
                setItemsEnable(2, false);
                break;
            case STATUS_STOP_PLAYING:
                setItemsEnable(3586, false);
                setItemsSelected(2, player.getAudioState() == 3);
                endTalk();
                updateRecordingState();
                break;
            case STATUS_UPDATE_DEV_INFO:
            case STATUS_REFRESH_DEV_INFO:
                setItemsEnable(1048576, isTalkAvailable());
                break;

            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_PLAY_FAILED:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_SLEEP:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN:
                setItemsEnable(3586, false);
                // On any failure status, a recording in progress on the bound player is stopped,
                // and the main controls are disabled.
                if (player.getRecordState() == 3) {
                    player.stopRecord();
                }
                break;
            // The cruise status cases only restyle views created by initControls; they do not
            // change the enable masks or controlsEnabled.
            case STATUS_START_CRUISE_ON:
                Log.e("aaa", "===================  ");
                cruiseContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                cruiseButton.setImageResource(R.drawable.icon_liveview_cruise_on);
                break;
            case STATUS_START_CRUISE_OFF:
                Log.e("aaa", "===================  ");
                cruiseContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                cruiseButton.setImageResource(R.drawable.icon_liveview_cruise_off);
                break;
            case STATUS_START_CRUISE_TRACE_ON:
                Log.e("aaa", "===================  ");
                motionContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                motionButton.setImageResource(R.drawable.play_lowpower_detect_on);
                break;
            case STATUS_START_CRUISE_TRACE_OFF:
                motionContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                motionButton.setImageResource(R.drawable.play_lowpower_detect_off);
                break;
            case STATUS_START_CRUISE_PRIVATE_OFF:
                privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
                privacyButton.setImageResource(R.drawable.icon_liveview_private_on);
                cruiseButton.setAlpha(0xFF);
                motionButton.setAlpha(0xFF);
                favouriteButton.setAlpha(0xFF);
                manageButton.setAlpha(0xFF);
                resetButton.setAlpha(0xFF);
                controlsEnabled = true;
                setItemsEnable(1052162, true);
                setItemsEnable(1048576, true);
                break;
            // Privacy on disables the main mask, dims the five cruise-related icons and blocks
            // their clicks. The playback flag is then enabled again on its own, so it stays usable
            // while privacy is on.
            case STATUS_START_CRUISE_PRIVATE_ON:
                privacyContainer.setBackgroundResource(R.drawable.shape_imagview_round_bg_cruise_on);
                privacyButton.setImageResource(R.drawable.icon_liveview_private_off);
                setItemsEnable(1052162, false);
                cruiseButton.setAlpha(0x64);
                motionButton.setAlpha(0x64);
                favouriteButton.setAlpha(0x64);
                manageButton.setAlpha(0x64);
                resetButton.setAlpha(0x64);
                controlsEnabled = false;
                setItemsEnable(1048576, true);
                break;
            default:
                break;
        }
    }

    /**
     * Pages are full views held in the shared list. instantiateItem adds the page itself and
     * returns it as the key, which is why isViewFromObject compares by identity.
     */
    private class ViewListPagerAdapter extends PagerAdapter {
        private List<View> views;

        public ViewListPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removal uses the list entry at position, so the list must not be changed between
            // instantiateItem and destroyItem without notifying the adapter.
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
