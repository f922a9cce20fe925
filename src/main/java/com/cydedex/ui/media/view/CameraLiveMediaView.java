/*
 * Builds and runs the strip of live-view controls (record, snapshot, talk, sound, playback,
 * backlight, motion detection, light) shown with a camera stream. The host calls bind first: it
 * stores the presenter, player and listener and, in portrait, fills one or two ViewPager pages.
 * After that, player callbacks such as onStatusChanged, onPlayResult, onPlayError and
 * onCallStateChanged enable, select or hide controls through the bit masks of setItemsEnable,
 * setItemsSelected and setItemsVisibility. Taps go back to the player, to device requests, or to
 * the listener through onMessage and onItemClick. A recording lives in mPendingRecord from start
 * until its stop result, when it is saved and converted to MP4.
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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.OnSaveListener;
import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.common.CommonIcons;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.engine.DeviceAccSetEngine;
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
import com.cydedex.support.widget.LabelTextView;
import com.cydedex.talkback.TalkbackData;
import com.cydedex.talkback.TalkbackHelper;
import com.cydedex.ui.media.LivePlayFragment;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.multichannel.MultiChannelPlayFragment;
import com.cydedex.ui.media.multichannel.SimpleCameraPlayLiveFragment;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.play.AbstractPlayFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraLiveMediaView extends LinearLayout implements View.OnClickListener, CameraViewCallback {

    /**
     * Log tag passed to the debugTagged calls in this view.
     */
    final private String tag = "CameraLiveMediaView";

    /**
     * Host fragment of the stream. It is set in bind and read by almost every handler, so none of
     * them may run before bind.
     */
    private BasePlayFragment mPresenter;
    private DevicePlayer mPlayer;
    /**
     * The recording in progress. startRecording creates it with the target path, onPlayResult 13
     * gives it a frame bitmap, and saveRecording consumes it and sets it back to null.
     */
    private BasePlayFragment.PendingSnapshot mPendingRecord;
    /**
     * Microphone capture for talkback. startTalking creates it, and each captured buffer goes to
     * mPlayer.sendTalkData; stopTalk releases it and sets it to null.
     */
    private TalkbackHelper mTalkRecorder;
    private boolean mTalking = false;
    /**
     * Only call state 2 sets this, when the stream is not yet playing. handlePendingTalk uses it
     * once on STATUS_DO_PLAYING and then clears it.
     */
    private boolean mPendingTalkToggle = false;  // 待切换对讲，播放开始后再切换
    private final LinkedBlockingDeque<TalkbackData> mEventQueue = new LinkedBlockingDeque<>();
    private ActionListener mMediaCallback;


    /**
     * Read from styleable index 1 in the constructor and never changed. It picks the portrait
     * pages built in code or the landscape layout inflated from XML.
     */
    private boolean mIsPortrait = true;
    /**
     * Read from styleable index 0. In landscape it decides whether hiding acts on
     * mLandscapeContainer (true) or on this whole view (false).
     */
    private boolean mIsFullscreen = false;
    /**
     * Exists only in the landscape layout and stays null in portrait.
     */
    private View mLandscapeContainer;
    private ImageView mRecordButton;
    private AnimateImage mTalkButton;
    private ImageView mSnapshotButton;
    private ImageView mMultiToSingleButton;
    private ImageView mExitFullscreenButton;

    /**
     * 回放按钮
     */
    private ImageView mPlaybackButton;
    /**
     * 开启关闭声音按钮
     */
    private ImageView mAudioButton;
    private ImageView mBacklightButton;
    private LinearLayout mRecordOuterLayout;
    private LinearLayout mRecordLayout;
    private LinearLayout mTalkOuterLayout;
    private LinearLayout mTalkLayout;
    private LinearLayout mSnapshotOuterLayout;
    private LinearLayout mSnapshotLayout;
    private LinearLayout mMotionOuterLayout;
    private LinearLayout mLightOuterLayout;
    private ImageView mMotionDetectButton;
    /**
     * 回放按钮容器
     */
    private LinearLayout mPlaybackOuterLayout;
    private LinearLayout mPlaybackLayout;
    /**
     * 开启关闭声音按钮容器
     */
    private LinearLayout mAudioOuterLayout;
    private LinearLayout mAudioLayout;
    private LinearLayout mBacklightOuterLayout;
    private LinearLayout mMotionLayout;
    private ImageView mLightButton;
    private LinearLayout mLightLayout;
    private LinearLayout mBacklightLayout;
    private ViewPager mViewPager;
    private View mIndicatorContainer;
    private ImageView mIndicator0;
    private ImageView mIndicator1;
    private LinearLayout mMainControls;
    private LinearLayout mSecondaryControls;
    /**
     * Pages of the ViewPager. It always holds mMainControls, and holds mSecondaryControls only
     * when bind gave that page children. The adapter holds this same list, so any change needs
     * notifyDataSetChanged.
     */
    private ArrayList<View> mPageViews;
    private BackLightSetPopupWnd mBackLightPopup;
    private DeviceAccSetEngine mAccSetEngine;
    private DeviceAccSetEngine.ResponseListener mAccSetListener;
    /**
     * Set only for low-power devices in bind. getLightStatus sends nothing while it is empty.
     */
    private String mPhysicalId = "";
    /**
     * Last known spotlight state, where 1 means on. setLightStatus asks for the opposite value,
     * and the value flips only when a successful set reply arrives.
     */
    int mSpotlightSwitch = 0;
    /**
     * Makes getMotionDetection query at most once for this view instance.
     */
    boolean mMotionRequested = false;
    /**
     * Time of the last light command in milliseconds. The value -1 means none was sent yet, so the
     * first call always passes the 1000 ms throttle.
     */
    long mLastLightTime = -1;
    /**
     * Motion detection state, where 1 means on. Toggling uses (x + 1) % 2, so 0 becomes 1 and 1
     * becomes 0.
     */
    int mMotionDetectStatus;
    /**
     * Delay in milliseconds before the what=2 message hides the landscape controls.
     */
    private final int mHideDelay = 2500;
    /**
     * Handler whose only handled message, what=2, hides the controls after mHideDelay unless a
     * talk is running.
     */
    private Handler mHandler;
    private Context mContext;

    public CameraLiveMediaView(Context context) {
        this(context, null);
    }

    public CameraLiveMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the two orientation flags and then either builds the portrait pages in code or
     * inflates the landscape layout. Only the buttons of the chosen branch exist, so the other
     * control fields stay null; later methods test them for null.
     */
    public CameraLiveMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Built with no Looper, so it runs on the looper of the constructing thread, which is
        // normally the UI thread of a view.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what=2 is the delayed auto-hide. An ongoing talk keeps the controls on screen.
                if (msg.what == 2) {
                    Logger.info("MSG_HIDE_LAND_MEDIA");
                    if (!mTalking) {
                        if (mIsFullscreen) {
                            mLandscapeContainer.setVisibility(View.GONE);
                        } else {
                            setVisibility(View.GONE);
                        }
                    }
                }
            }
        };
        mContext = context;

        // Indexes 0 and 1 are positions inside the CameraLivemediaView styleable. The TypedArray
        // must be recycled once both values are read.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CameraLivemediaView);
        mIsPortrait = a.getBoolean(1, mIsPortrait);
        mIsFullscreen = a.getBoolean(0, mIsFullscreen);
        a.recycle();

        if (mIsPortrait) {
            View.inflate(context, R.layout.media_view_camera_live_media, this);
            mViewPager = (ViewPager) findViewById(R.id.view_pager);
            mIndicatorContainer = findViewById(R.id.indicator_container);
            mIndicator0 = (ImageView) findViewById(R.id.indicator_0);
            mIndicator1 = (ImageView) findViewById(R.id.indicator_1);

            mMainControls = new LinearLayout(context);
            mMainControls.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mMainControls.setOrientation(LinearLayout.HORIZONTAL);
            mMainControls.setGravity(Gravity.CENTER_VERTICAL);
            // The weights of page one add up to this sum: record 1 + snapshot 1 + talk 1.28 +
            // sound 1 + playback 1 = 5.28.
            mMainControls.setWeightSum(5.28f);
            mMainControls.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            mSecondaryControls = new LinearLayout(context);
            mSecondaryControls.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mSecondaryControls.setOrientation(LinearLayout.HORIZONTAL);
            mSecondaryControls.setGravity(Gravity.CENTER_VERTICAL);
            // The second page uses five slots of weight 1.
            mSecondaryControls.setWeightSum(5f);
            mSecondaryControls.setBackgroundColor(getResources().getColor(R.color.smoke_white));

            // The control views must exist before bind, because bind only places them on the
            // pages.
            buildControlViews();

            mPageViews = new ArrayList<View>();
            // The adapter shares mPageViews, which stays empty until bind adds the pages.
            mViewPager.setAdapter(new ViewListPagerAdapter(mPageViews));
        } else {
            View.inflate(context, R.layout.media_view_camera_live_media_land, this);
            // The landscape layout has only record, talk and snapshot plus the two fullscreen
            // buttons. Playback, sound, backlight, motion and light stay null, which is why the
            // setItems methods check each field for null.
            mLandscapeContainer = findViewById(R.id.rl_container);
            mRecordButton = (ImageView) findViewById(R.id.item_record);
            mTalkButton = (AnimateImage) findViewById(R.id.item_talk);
            mSnapshotButton = (ImageView) findViewById(R.id.item_snapshot);
            mMultiToSingleButton = (ImageView) findViewById(R.id.iv_multi_to_single);
            mExitFullscreenButton = (ImageView) findViewById(R.id.iv_exit_fullscreen);
            mRecordOuterLayout = (LinearLayout) findViewById(R.id.ll_record_out);
            mRecordLayout = (LinearLayout) findViewById(R.id.ll_record);
            mTalkOuterLayout = (LinearLayout) findViewById(R.id.ll_talk_out);
            mTalkLayout = (LinearLayout) findViewById(R.id.ll_talk);
            mSnapshotOuterLayout = (LinearLayout) findViewById(R.id.ll_snapshot_out);
            mSnapshotLayout = (LinearLayout) findViewById(R.id.ll_snapshot);

            mRecordButton.setOnClickListener(this);
            mTalkButton.setOnClickListener(this);
            mSnapshotButton.setOnClickListener(this);
            mMultiToSingleButton.setOnClickListener(this);
            mExitFullscreenButton.setOnClickListener(this);
        }
    }

    /**
     * Each control is a weighted outer slot holding a rounded inner layout that holds the icon.
     * Both inner layout and icon get this class as click listener, but onClick acts only when the
     * view is one of the icon fields.
     */
    private void buildControlViews() {
        // 录像
        mRecordOuterLayout = new LinearLayout(mContext);
        mRecordOuterLayout.setGravity(Gravity.CENTER);
        mRecordOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mRecordLayout = new LinearLayout(mContext);
        mRecordLayout.setOnClickListener(this);
        mRecordLayout.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        mRecordLayout.setEnabled(true);
        mRecordLayout.setGravity(Gravity.CENTER);
        mRecordLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mRecordButton = new ImageView(mContext);
        mRecordButton.setOnClickListener(this);
        mRecordButton.setImageResource(R.drawable.play_record_normal_new);
        mRecordButton.setEnabled(true);
        mRecordButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mRecordLayout.addView(mRecordButton);
        mRecordOuterLayout.addView(mRecordLayout);

        // 拍照
        mSnapshotOuterLayout = new LinearLayout(mContext);
        mSnapshotOuterLayout.setGravity(Gravity.CENTER);
        mSnapshotOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mSnapshotLayout = new LinearLayout(mContext);
        mSnapshotLayout.setOnClickListener(this);
        mSnapshotLayout.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        mSnapshotLayout.setEnabled(true);
        mSnapshotLayout.setGravity(Gravity.CENTER);
        mSnapshotLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mSnapshotButton = new ImageView(mContext);
        mSnapshotButton.setOnClickListener(this);
        mSnapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
        mSnapshotButton.setEnabled(true);
        mSnapshotButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mSnapshotLayout.addView(mSnapshotButton);
        mSnapshotOuterLayout.addView(mSnapshotLayout);

        // 对讲
        mTalkOuterLayout = new LinearLayout(mContext);
        mTalkOuterLayout.setGravity(Gravity.CENTER);
        // The talk slot and its icon use weight 1.28, so talk is wider than the other slots.
        mTalkOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.28f));

        mTalkLayout = new LinearLayout(mContext);
        mTalkLayout.setOnClickListener(this);
        mTalkLayout.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media_talk);
        mTalkLayout.setEnabled(true);
        mTalkLayout.setGravity(Gravity.CENTER);
        mTalkLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mTalkButton = new AnimateImage(mContext);
        mTalkButton.setOnClickListener(this);
        mTalkButton.setImageResource(R.drawable.talk_icon_normal_new);
        mTalkButton.setEnabled(true);
        mTalkButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.28f));

        mTalkLayout.addView(mTalkButton);
        mTalkOuterLayout.addView(mTalkLayout);

        // 回放
        mPlaybackOuterLayout = new LinearLayout(mContext);
        mPlaybackOuterLayout.setGravity(Gravity.CENTER);
        mPlaybackOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mPlaybackLayout = new LinearLayout(mContext);
        mPlaybackLayout.setOnClickListener(this);
        mPlaybackLayout.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        mPlaybackLayout.setEnabled(true);
        mPlaybackLayout.setGravity(Gravity.CENTER);
        mPlaybackLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPlaybackButton = new ImageView(mContext);
        mPlaybackButton.setOnClickListener(this);
        mPlaybackButton.setImageResource(R.drawable.play_playback);
        mPlaybackButton.setEnabled(true);
        mPlaybackButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mPlaybackLayout.addView(mPlaybackButton);
        mPlaybackOuterLayout.addView(mPlaybackLayout);

        // 低功耗侦测
        mMotionOuterLayout = new LinearLayout(mContext);
        mMotionOuterLayout.setGravity(Gravity.CENTER);
        mMotionOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mMotionLayout = new LinearLayout(mContext);
        mMotionLayout.setOnClickListener(this);
        mMotionLayout.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        mMotionLayout.setEnabled(true);
        mMotionLayout.setGravity(Gravity.CENTER);
        mMotionLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mMotionDetectButton = new ImageView(mContext);
        mMotionDetectButton.setOnClickListener(this);
        mMotionDetectButton.setImageResource(R.drawable.play_lowpower_detect_off_new);
        mMotionDetectButton.setEnabled(true);
        mMotionDetectButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        mMotionLayout.addView(mMotionDetectButton);
        mMotionOuterLayout.addView(mMotionLayout);
        // 灯光控制
         mLightOuterLayout = new LinearLayout(mContext);
         mLightOuterLayout.setGravity(Gravity.CENTER);
         mLightOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

         mLightLayout = new LinearLayout(mContext);
         mLightLayout.setOnClickListener(this);
         mLightLayout.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
         mLightLayout.setEnabled(true);
         mLightLayout.setGravity(Gravity.CENTER);
         mLightLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

         // The light icon is not placed into mLightLayout here. bind adds it, with its label, only
         // for devices that have capability "56".
         mLightButton = new ImageView(mContext);
         mLightButton.setOnClickListener(this);
         mLightButton.setImageResource(R.drawable.play_lowpower_light_off);
         mLightButton.setEnabled(true);
         mLightButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        // 静音
        mAudioOuterLayout = new LinearLayout(mContext);
        mAudioOuterLayout.setGravity(Gravity.CENTER);
        mAudioOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mAudioLayout = new LinearLayout(mContext);
        mAudioLayout.setOnClickListener(this);
        mAudioLayout.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        mAudioLayout.setEnabled(true);
        mAudioLayout.setGravity(Gravity.CENTER);
        mAudioLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mAudioButton = new ImageView(mContext);
        mAudioButton.setOnClickListener(this);
        mAudioButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
        // Sound starts disabled. setItemsEnable with bit 2 enables it once playback runs and the
        // presenter reports audio.
        mAudioButton.setEnabled(false);
        mAudioButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mAudioLayout.addView(mAudioButton);
        mAudioOuterLayout.addView(mAudioLayout);

        // 背光调整
        mBacklightOuterLayout = new LinearLayout(mContext);
        mBacklightOuterLayout.setGravity(Gravity.CENTER);
        mBacklightOuterLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mBacklightLayout = new LinearLayout(mContext);
        mBacklightLayout.setOnClickListener(this);
        mBacklightLayout.setBackgroundResource(R.drawable.shape_imagview_round_bg_new_media);
        mBacklightLayout.setEnabled(true);
        mBacklightLayout.setGravity(Gravity.CENTER);
        mBacklightLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mBacklightButton = new ImageView(mContext);
        mBacklightButton.setOnClickListener(this);
        mBacklightButton.setImageResource(R.drawable.devset_backlight_adjustment_new);
        mBacklightButton.setEnabled(true);
        mBacklightButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        mBacklightLayout.addView(mBacklightButton);
        mBacklightOuterLayout.addView(mBacklightLayout);

        // each control shows its word under its picture
        addWord(mRecordOuterLayout, mRecordButton, "Record");
        addWord(mSnapshotOuterLayout, mSnapshotButton, "Snapshot");
        addWord(mTalkOuterLayout, mTalkButton, "Talk");
        addWord(mPlaybackOuterLayout, mPlaybackButton, "Playback");
        addWord(mMotionOuterLayout, mMotionDetectButton, "Motion");
        addWord(mAudioOuterLayout, mAudioButton, "Sound");
        addWord(mBacklightOuterLayout, mBacklightButton, "Backlight");
    }

    /** The word labels the view that the control's tap reaches, as the layouts' words do (the PTZ bar's too). */
    static void addWord(LinearLayout control, View target, String word) {
        control.setOrientation(LinearLayout.VERTICAL);
        // setLabelFor needs a real id. generateViewId gives one that does not clash with ids
        // generated from resources.
        if (target.getId() == View.NO_ID) {
            target.setId(View.generateViewId());
        }
        LabelTextView text = new LabelTextView(control.getContext(), null);
        text.setLabelFor(target.getId());
        text.setText(word);
        text.setGravity(Gravity.CENTER);
        // Appended last, so it lies below whatever the slot already holds.
        control.addView(text);
    }

    /**
     * Callers pass this result as the enable flag for mask 1048576 (0x100000, the playback bit).
     * It is true when local or cloud playback is possible or the device type is 30 or 14, and only
     * while CallingController state is 0. For example, type 14 during call state 1 gives false.
     */
    private boolean isRecordAllowed() {
        boolean allow = mPresenter.canPlaybackLocal() || mPresenter.canPlaybackCloud();
        allow = allow || mPresenter.deviceItem.type() == 30
                || mPresenter.deviceItem.type() == 14;
        return allow && CallingController.getInstance().getState() == 0;

    }

    @Override
    public void bind(BasePlayFragment presenter, DevicePlayer player, ActionListener callback) {
        mMediaCallback = callback;
        mPresenter = presenter;
        mPlayer = player;
        // Low-power devices set up the accessory engine and the motion query here, so their
        // replies can update light and motion icons that already exist.
        if (presenter.getDeviceItem().isLowpowerDevice()) {
            mPhysicalId = mPresenter.getDeviceItem().physical_id;
            initAccSetEngine();
            getMotionDetection();
        }
        if (mIsPortrait) {
            DeviceItem device = mPresenter.getDeviceItem();
            // Both light layouts are emptied first so the icon and label are never added twice.
            // addView would throw if mLightButton still had a parent. Here the label is added
            // before mLightLayout, so it sits above the icon.
            if (device.isLowpowerDevice() && device.device_capacities.contains("56")) {
                mLightLayout.removeAllViews();
                mLightOuterLayout.removeAllViews();
                mLightLayout.addView(mLightButton);
                addWord(mLightOuterLayout, mLightButton, "Light");
                mLightOuterLayout.addView(mLightLayout);
            }
            // && binds tighter than ||, so this reads (type 6 and not wide) or ((type 3 or 8) and
            // not doorbell-wide). Either case makes both page backgrounds transparent.
            if (device.type() == 6 && !device.isWideScreen()
                    || (device.type() == 3 ||
                    device.type() == 8)
                    && !device.isDoorbellWideScreen()) {
                mMainControls.setBackgroundColor(getResources().getColor(R.color.transparent));
                mSecondaryControls.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            // Page one always starts with record, snapshot, talk and sound, in that order.
            mMainControls.addView(mRecordOuterLayout);
            mMainControls.addView(mSnapshotOuterLayout);
            mMainControls.addView(mTalkOuterLayout);
            mMainControls.addView(mAudioOuterLayout);
            // For example, with isPlayBlack false, page one gets playback as a fifth slot and a
            // backlight-capable owned device puts backlight on page two. With it true, playback is
            // left out and backlight takes the fifth slot on page one.
            boolean isPlayBack = mPresenter.getDeviceItem().isPlayBlack();
            //判断是否添加回放按钮
            if (!isPlayBack)
                mMainControls.addView(mPlaybackOuterLayout);

            //判断是否添加背光调节按钮
            boolean isBackLightCap = mPresenter.getDeviceItem().isExtendValid(9, true) && mPresenter.getDeviceItem().isOwned();
            // 未添加回放按钮时背光按钮放在第一页，否则放在第二页
            if (isBackLightCap) {
                if (isPlayBack)
                    mMainControls.addView(mBacklightOuterLayout);
                else
                    mSecondaryControls.addView(mBacklightOuterLayout);
            }
            // Type 36 adds motion detection to page two, and adds the light slot when extend bit
            // 21 is valid. That slot shows its icon only if the capability "56" branch above
            // filled it.
            if (mPresenter.getDeviceItem().type() == 36) {
                mSecondaryControls.addView(mMotionOuterLayout);
                if (mPresenter.getDeviceItem().isExtendValid(21, true))
                    mSecondaryControls.addView(mLightOuterLayout);
            }
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }

                @Override
                public void onPageSelected(int arg0) {
                    // The indicators follow the page index. Page 0 selects the first dot and page
                    // 1 the second.
                    mIndicator0.setSelected(arg0 == 0);
                    mIndicator1.setSelected(arg0 == 1);
                    if (mPresenter.isTalkSupported()) {
                        Message msg = new Message();
                        msg.what = 1;
                        // Talk state is reported with what=1 and arg1 = 4 on page 1 or 0 on page
                        // 0. These are the same arg1 values setItemsEnable sends for talk disabled
                        // and enabled.
                        msg.arg1 = (arg0 == 1) ? 4 : 0;
                        mMediaCallback.onMessage(2097152, msg);
                    }
                }
            });
            mPageViews.add(mMainControls);
            // A second page and its indicator appear only when page two received at least one
            // control.
            if (mSecondaryControls.getChildCount() > 0) {
                mPageViews.add(mSecondaryControls);
                mIndicatorContainer.setVisibility(View.VISIBLE);
                mIndicator0.setSelected(true);
                mIndicator1.setSelected(false);
            } else {
                mIndicatorContainer.setVisibility(View.GONE);
            }
            mViewPager.setPageMargin(0);
            // Required because the adapter reads mPageViews directly and must recount after the
            // adds.
            mViewPager.getAdapter().notifyDataSetChanged();
        }

        if (mPresenter.isTalkSupported()) {
            Message msg = new Message();
            msg.what = 2;
            // Exactly one of the two listeners stays set. In click mode onClick calls toggleTalk;
            // in hold mode mTouchListener starts on press and stops on release, so one gesture is
            // never handled twice.
            if (mPresenter.isClickTalkMode()) {
                msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
                mTalkButton.setOnTouchListener(null);
                mTalkButton.setOnClickListener(this);
            } else {
                msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                mTalkButton.setOnClickListener(null);
                mTalkButton.setOnTouchListener(mTouchListener);
            }
            mMediaCallback.onMessage(2097152, msg);
        }

        setItemsVisibility(65536, View.GONE);
    }

    @Override
    public void setPlayer(DevicePlayer player) {
        mPlayer = player;
    }

    public void updateRecordSelected() {
        // An SbellPlayer wraps a device player. The record state is read from the wrapped player,
        // and nothing changes when it is null.
        VideoPlayer tmpPlayer = mPlayer;
        if (tmpPlayer instanceof SbellPlayer) {
            tmpPlayer = ((SbellPlayer) tmpPlayer).getDevicePlayer();
        }

        if (tmpPlayer != null) {
            // State 3 is treated as recording: the record icon and its inner layout are shown as
            // selected.
            if (tmpPlayer.getRecordState() == 3) {
                setItemsSelected(0x200, true);
            } else {
                setItemsSelected(0x200, false);
            }
        }

    }

    /**
     * Starts a recording when idle or stops one that is running, after a storage or media
     * permission check. When permission is missing it only requests it and returns, so the user
     * must tap again after granting.
     */
    private void startRecording() {
        Log.e("aaa", "-------------------------  " + mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The cast needs mContext to be an Activity; any other context throws
            // ClassCastException.
            if (ContextCompat.checkSelfPermission((Activity) mContext,
                    Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
                return;
            }

        } else {
            if(!PermissionUtil.hasPermission(mContext, 2)) {
                PermissionUtil.requestPermission((Activity) mContext, 2, 1);
                return;
            }
        }

        DeviceItem device = mPresenter.deviceItem;
        VideoPlayer tmpPlayer = mPlayer;
        if (tmpPlayer instanceof SbellPlayer) {
            tmpPlayer = ((SbellPlayer) tmpPlayer).getDevicePlayer();
        }

        if (tmpPlayer != null) {
            // State 0 starts and state 3 stops. Any other state ignores the tap, so taps made
            // while recording is starting or stopping do nothing.
            if (tmpPlayer.getRecordState() == 0) {
                boolean free265 = device.isExtendValid(24, false);  // 是否支持265
                Logger.debugTagged(tag, "media type:" + mPlayer.getMediaType() + " h265:" + device.isExtendValid(24, false));
                // vtype is 1 only when the media type is 2 and extend bit 24 is valid, otherwise
                // 0. For example, media type 2 without bit 24 gives 0. convertH264ToMp4 later uses
                // vType to pick the ".h265" or ".h264" suffix.
                int vtype = (mPlayer.getMediaType() == 2 && free265) ? 1 : 0;
                String path = CacheFileUtil.getVideoFilePath(mPlayer.getDeviceId(), mPlayer.getChannel(), vtype);
                // The thumbnail path is the video path plus ".jpg". The bitmap is filled in later,
                // when onPlayResult 13 reports the start.
                mPendingRecord = new BasePlayFragment.PendingSnapshot(path + ".jpg", path, device.device_name,
                        device.physical_id, mPlayer.getChannel(), device.channelCount(), device.version(), vtype);
                tmpPlayer.startRecord(path);
            } else if (tmpPlayer.getRecordState() == 3) {
                tmpPlayer.stopRecord();
            }
        }
    }

    /**
     * Runs the same permission gate as recording, with request code 248 on API 33 and above. Then
     * the presenter saves a frame to the gallery.
     */
    private void takeSnapshot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission((Activity) mContext,
                    Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                requestMediaPermission();
                return;
            }

        } else {
            if(!PermissionUtil.hasPermission(mContext, 2)) {
                PermissionUtil.requestPermission((Activity) mContext, 2, 1);
                return;
            }
        }

        DeviceItem device = mPresenter.deviceItem;
        // The snapshot path is keyed by device physical id and channel.
        String filePath = CacheFileUtil.getSnapshotFilePath(device.physical_id, mPlayer.getChannel());
        final MediaItem item = new MediaItem(filePath, 0, device.device_name,
                device.physical_id, mPlayer.getChannel(), device.channelCount(), device.version());
        mPresenter.saveSnapshotToGallery(item, filePath, new AbstractPlayFragment.ResultCallback() {
            @Override
            public void onResult(boolean result) {
                // The listener gets the item under type 1024, and the picture is then copied into
                // the app photo folder.
                Message msg = new Message();
                msg.obj = item;
                mMediaCallback.onMessage(1024, msg);
                saveToAlbum(item.mPicture);
            }
        });
    }

    /**
     * Copies a picture to the /shoai/photo/ folder under its derived file name plus ".jpg".
     * Nothing happens if that file already exists, so a repeated call does not copy it again.
     */
    private void saveToAlbum(String filePath) {
        String name = FileNameUtil.toFileName(filePath) + ".jpg";
        final String savePath = CacheFileUtil.getDirPath("/shoai/photo/") + name;
        File saveFile = new File(savePath);
        if (!saveFile.exists()) {
            // 非本地相册的拍照，save到本地相册，并刷新媒体库
            ImageLoader.loadImage(UrlUtil.toFileUrl(filePath), savePath, new OnSaveListener() {
                @Override
                public void onResult(boolean result) {
                    Uri contentUri = null;
                    try {
                        // After the save, a media-scanner broadcast for the new file lets the
                        // gallery index it. Any exception from building or sending the intent is
                        // dropped.
                        contentUri = Uri.parse("file://" + savePath);
                        Intent media = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                        mContext.sendBroadcast(media);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Saves the recording in mPendingRecord together with its start-frame bitmap. With no pending
     * record or no bitmap, it only drops the pending record. success=false marks the item with
     * result 0 before saving. upload=true only comes from the stop result (14).
     */
    private void saveRecording(final boolean success, final boolean upload) {
        if (mPendingRecord == null || mPendingRecord.bitmap == null) {
            mPendingRecord = null;
            return;
        }

        if (!success) {
            mPendingRecord.setResult(0);
        }
        Logger.debugTagged(tag, "saveRecording media = " + mPendingRecord.mediaItem.toString());
        // When MediaSaver.save returns false, the bitmap is recycled here at once. Otherwise the
        // save listener recycles it after reporting.
        if (!MediaSaver.getInstance().save(mPendingRecord.mediaItem, mPendingRecord.bitmap, new MediaSaveCallbacks.MediaSaveListener<MediaItem>() {
            @Override
            public void onSaveResult(int result, MediaItem item) {
                if (ResultUtils.isSuccess(result)) {
                    AppUtil.showShortToastRes(item.isVideo() ? R.string.tip_record_save_success : R.string.tip_record_saved_as_image);
                    if (upload) {
                        Message msg = new Message();
                        msg.obj = item;
                        // Type 512 gives the saved item to the listener, and only for a normal
                        // stop.
                        mMediaCallback.onMessage(512, msg);
                    }
                    Logger.debugTagged(tag, "item.isVideo() = " + item.isVideo());
                    // Only video items go on to MP4 conversion; an item saved as an image stops
                    // here.
                    if (item.isVideo()) {
                        convertH264ToMp4(item.mVideo, item.vType);
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.tip_record_save_failed);
                }
                mPendingRecord.bitmap.recycle();
                mPendingRecord.bitmap = null;
            }
        })) {
            mPendingRecord.bitmap.recycle();
            mPendingRecord.bitmap = null;
        }
        // Cleared so the next startRecording begins with a new pending record.
        mPendingRecord = null;
    }


    /**
     * Derives the MP4 name from the text between the last '/' and the codec suffix. For example,
     * ".../cam_1.h264" with vType 0 becomes cam_1.mp4 in /shoai/photo/. If the suffix is missing,
     * indexOf returns -1 and substring throws.
     */
    private void convertH264ToMp4(String h264FilePath, int vType) {
        String toPath;
        if (vType == 1) {
            String h264ToMP4name = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h265"));
            toPath = CacheFileUtil.getDirPath("/shoai/photo/") + h264ToMP4name + ".mp4";
        } else {
            String h264ToMP4name = h264FilePath.substring(h264FilePath.lastIndexOf("/") + 1, h264FilePath.indexOf(".h264"));
            toPath = CacheFileUtil.getDirPath("/shoai/photo/") + h264ToMP4name + ".mp4";
        }
        // The observer is registered before the conversion call, so a completion event raised
        // during the call still finds it.
        ServerEngine.getInstance().addObserver(new H264ConvertObserver(toPath));
        Logger.debugTagged(tag, "h264FileToMP4 = toPath:" + toPath + " vtype:" + vType + "  h264FilePath:" + h264FilePath);
        ClientCore.H264ToMP4(h264FilePath, toPath);
    }

    /**
     * Waits for the conversion success or failure event of one output path. Several conversions
     * can run at once, so each observer compares paths case-insensitively and removes only itself.
     */
    class H264ConvertObserver implements GlobalObserver.OnServerObserver {
        String filePath = null;

        public H264ConvertObserver(String path) {
            filePath = path;
        }

        @Override
        public void onEvent(ZEventCode code, String data) {
            switch (code) {
                case Z_H264_TO_MP4_OK:
                    String mp4_path = JsonUtil.getString(data, "file_path");
                    // An event for another output path is skipped, and this observer stays
                    // registered for its own path.
                    if (!filePath.equalsIgnoreCase(mp4_path)) {
                        break;
                    }
                    ServerEngine.getInstance().removeObserver(this);

                    //接收成功提示系统刷新mp4
                    Intent media = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + filePath));
                    mContext.sendBroadcast(media);

                    // Above Android Q (API 29), the MP4 is also saved to the gallery through
                    // CacheFileUtil.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        CacheFileUtil.saveVideoToGallery(mp4_path);
                    }
                    break;
                // On failure the observer only unregisters itself when the path matches; nothing
                // is shown to the user.
                case Z_H264_TO_MP4_FAILED:
                    if (filePath.equalsIgnoreCase(JsonUtil.getString(data, "file_path"))) {
                        ServerEngine.getInstance().removeObserver(this);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Creates the backlight popup once and reuses it until dismissBackLightPopup sets it to null.
     * The popup position defaults to the x72 dimension and is replaced by a value from
     * LivePlayFragment or SimpleCameraPlayLiveFragment. The range is 1 to 255, starting at the
     * presenter's stored value.
     */
    private void showBackLightPopup() {
        if (mBackLightPopup == null) {
            int position = mContext.getResources().getDimensionPixelOffset(R.dimen.x72);
            if (mPresenter instanceof LivePlayFragment) {
                position = ((LivePlayFragment) mPresenter).getTalkLayoutHeight();
            } else if (mPresenter instanceof SimpleCameraPlayLiveFragment) {
                position = ((SimpleCameraPlayLiveFragment) mPresenter).getDefaultPosition();
            }
            mBackLightPopup = new BackLightSetPopupWnd(mContext, this, position);
        }
        mBackLightPopup.setMinValue(1);
        mBackLightPopup.setMaxValue(255);
        mBackLightPopup.setValue(mPresenter.getBackLightValue());
        // The listener is set again on every show, so it always uses the current presenter.
        mBackLightPopup.setOnValueChangedListener(new BackLightSetPopupWnd.OnValueChangedListener() {
            @Override
            public void onValueChanged(final int value) {
                // Device type 30 sends a one-element JSON array through setHubDevice, keyed by the
                // bound device id. Other devices set "device_backlight" directly. Either way the
                // presenter's stored value changes only on success.
                if (mPresenter.getDeviceItem().device_type == 30) {
                    DeviceRequests.setHubDevice(mPresenter.getDeviceItem(), buildBackLightJson(value), new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            if (ResultUtils.isSuccess(result)) {
                                mPresenter.setBackLightValue(value);
                                AppUtil.showShortToastRes(R.string.errcode_100100074);
                            } else {
                                AppUtil.showShortToast((ResultUtils.getErrorMessage(result)));
                            }
                        }
                    });
                } else {
                    DeviceRequests.setDeviceValue(mPresenter.getDeviceItem(), "device_backlight", value, new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            if (ResultUtils.isSuccess(result)) {
                                mPresenter.setBackLightValue(value);
                                AppUtil.showShortToastRes(R.string.errcode_100100074);
                            } else {
                                AppUtil.showShortToast((ResultUtils.getErrorMessage(result)));
                            }
                        }
                    });
                }
            }
        });
        mBackLightPopup.show();
    }

    /**
     * The field is set to null so the next show builds a new popup with the current position.
     */
    private void dismissBackLightPopup() {
        if (mBackLightPopup != null) {
            mBackLightPopup.dismiss();
        }
        mBackLightPopup = null;
    }

    /**
     * Called from onPlayResult 8 only after the player has opened talk and mTalking is still true.
     * It shows the talking text and the 280 ms frame animation, then starts the microphone capture
     * that feeds the player.
     */
    private void startTalking() {
        Message message = new Message();
        message.what = 2;
        message.obj = getResources().getString(R.string.txt_talkback_talking);
        mMediaCallback.onMessage(2097152, message);
        mTalkButton.setImageResources(CommonIcons.TALKING_FRAMES);
        mTalkButton.startAnimation(280, true);

        // Any earlier recorder is released first, so two captures never feed the player at once.
        if (mTalkRecorder != null) {
            mTalkRecorder.release();
        }
        mTalkRecorder = new TalkbackHelper(new TalkbackHelper.TalkbackDataListener() {
            @Override
            public void onTalkData(byte[] buffer, int length) {
                mPlayer.sendTalkData(buffer, length);
            }
        });
        updateTalkRecorder(true);
    }

    /**
     * synchronized plus the null check keep one engine per view until releaseAccSetEngine runs.
     * The listener handles two reply kinds: a query reply sets mSpotlightSwitch from its value,
     * and a set reply flips it once desc, result_reason and spotlight_switch_result all report
     * success.
     */
    private synchronized void initAccSetEngine() {
        if (mAccSetEngine != null)
            return;
        mAccSetEngine = new DeviceAccSetEngine(mPhysicalId);
        mAccSetListener = new DeviceAccSetEngine.ResponseListener() {
            @Override
            public void onResponse(int error, boolean send_ok, String response) {
                // A set reply also contains this substring, so this block parses it too. has()
                // changes state only when the key "spotlight_switch" itself is present.
                if (response.contains("spotlight_switch")) {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("spotlight_switch")) {
                            Log.e("aaa","查询灯光     " + response);
                            mSpotlightSwitch = object.getInt("spotlight_switch");
                            mLightLayout.setSelected(mSpotlightSwitch == 1);
                            mLightButton.setImageResource(mSpotlightSwitch == 1
                                    ? R.drawable.play_lowpower_light_on : R.drawable.play_lowpower_light_off);
                        }
                    } catch (Exception ignored) {

                    }


                }

                if (response.contains("spotlight_switch_result")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.getString("desc").equals("common set ok"))
                            return;
                        if (!jsonObject.getString("result_reason").equals("OK"))
                            return;
                        if (!jsonObject.getString("spotlight_switch_result").equals("ok"))
                            return;
                        // The set reply carries no new value, so the state flips from the last
                        // known one. For example, 0 becomes 1 and the "on" icon is shown.
                        if(mSpotlightSwitch != 1)
                            mSpotlightSwitch = 1;
                        else
                            mSpotlightSwitch = 0;
                        mLightLayout.setSelected(mSpotlightSwitch == 1);
                        if(mSpotlightSwitch == 1)
                            mLightButton.setImageResource(R.drawable.play_lowpower_light_on);
                        else if(mSpotlightSwitch == 0)
                            mLightButton.setImageResource(R.drawable.play_lowpower_light_off);
                    } catch (Exception ignored) {

                    }
                }
            }
        };
        mAccSetEngine.setResponseListener(mAccSetListener);
        // The current light state is queried as soon as the listener is in place, so the icon
        // starts out right.
        getLightStatus();
    }


    /**
     * Requests READ_MEDIA_VIDEO with code 248, the snapshot code, and only when it is not yet
     * granted.
     */
    public void requestMediaPermission() {
        if (ContextCompat.checkSelfPermission((Activity) mContext,
                Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
            //没有权限时，申请权限
            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                    mRequestCodeVideo);
        }
    }

    /**
     * Requests READ_MEDIA_VIDEO with code 246, the record code, and only when it is not yet
     * granted.
     */
    public void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission((Activity) mContext,
                Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
            //没有权限时，申请权限
            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{Manifest.permission.READ_MEDIA_VIDEO},
                    mRequestCodeRecord);
        }
    }

    @Override
    public void onSwitchCamera() {
        updateTalkRecorder(false);
        if (mPendingRecord != null) {
            saveRecording(true, false);
        }
    }


    /**
     * Shows or hides this view for the new orientation. Any pending hide message is removed first,
     * so an old timer cannot hide the new layout. The portrait view is visible only in portrait
     * and is hidden during call state 1. The landscape view does the opposite and closes the
     * backlight popup.
     */
    private void setScreenState(boolean isPortrait) {
        mHandler.removeMessages(2);
        if (mIsPortrait) {
            if (CallingController.getInstance().getState() == 1) {
                setVisibility(View.GONE);
            } else {
                setVisibility((isPortrait) ? View.VISIBLE : View.GONE);
            }
        } else {
            setVisibility((isPortrait) ? View.GONE : View.VISIBLE);
            dismissBackLightPopup();

            if (!isPortrait) {
                if (mIsFullscreen) {
                    mLandscapeContainer.setVisibility(View.VISIBLE);
                } else {
                    if (mExitFullscreenButton != null) mExitFullscreenButton.setVisibility(View.GONE);
                    if (mMultiToSingleButton != null) mMultiToSingleButton.setVisibility(View.GONE);
                }

                // 若非点击对讲模式，延时后自行隐藏
                if (!mPresenter.isClickTalkMode()) {
                    // In hold-to-talk mode the landscape controls hide themselves after 2500 ms;
                    // click mode keeps them shown.
                    mHandler.sendEmptyMessageDelayed(2, mHideDelay);
                }
            }
        }

        //恢复对讲界面
        if (mPlayer.getTalkState() == 3 && !mTalking) {
            setItemsSelected(0x800, true);
            mTalkButton.setImageResources(CommonIcons.TALKING_FRAMES);
            mTalkButton.startAnimation(280, true);
        }
    }

    @Override
    public void onDisplayConfigChanged(Configuration newConfig) {
        boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        setScreenState(isPortrait);
    }

    /**
     * 设置相关功能开启或者关闭。
     * @param action 功能位：0x200 录像，0x400 拍照，0x800 对讲，0x100000 回放，2 声音，0x400000 背光
     * @param enabled true: 功能打开。false: 功能关闭
     */
    public void setItemsEnable(int action, boolean enabled) {

        // A disabled control keeps the same image at alpha 100 of 255, and an enabled one goes
        // back to 255.
        if ((action & 0x400) != 0) {
            if (mSnapshotButton != null) {
                mSnapshotButton.setEnabled(enabled);
                if (enabled) {
                    mSnapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
                    mSnapshotButton.setAlpha(255);
                } else {
                    mSnapshotButton.setImageResource(R.drawable.play_snapshot_normal_new);
                    mSnapshotButton.setAlpha(100);
                }
            }
        }

        if ((action & 0x200) != 0) {
            if (mRecordButton != null) {
                mRecordButton.setEnabled(enabled);
                if (enabled) {
                    mRecordButton.setImageResource(R.drawable.play_record_normal_new);
                    mRecordButton.setAlpha(255);
                } else {
                    mRecordButton.setImageResource(R.drawable.play_record_normal_new);
                    mRecordButton.setAlpha(100);
                }
            }
        }

        // Talk sends what=1 with arg1 0 when enabled or 4 when disabled or unsupported, and resets
        // the click or touch listener for the current mode. The icon is enabled only when talk is
        // supported and enabled is true.
        if ((action & 0x800) != 0 && mTalkButton != null) {
            Message msg = new Message();
            msg.what = 1;
            if (mPresenter.isTalkSupported()) {
                msg.arg1 = enabled ? 0 : 4;
                if (mPresenter.isClickTalkMode()) {
                    msg.obj = getResources().getString(R.string.txt_talkback_click_talk);
                    mTalkButton.setOnTouchListener(null);
                    mTalkButton.setOnClickListener(this);
                } else {
                    msg.obj = getResources().getString(R.string.txt_talkback_hold_talk);
                    mTalkButton.setOnClickListener(null);
                    mTalkButton.setOnTouchListener(mTouchListener);
                }
            } else {
                msg.arg1 = 4;
            }
            mMediaCallback.onMessage(2097152, msg);
            mTalkButton.setEnabled(mPresenter.isTalkSupported() && enabled);
            if (mPresenter.isTalkSupported() && enabled) {
                mTalkButton.setAlpha(255);
            } else {
                mTalkButton.setAlpha(100);
            }


        }

        if ((action & 0x100000) != 0) {
            if (mPlaybackButton != null) {
                mPlaybackButton.setEnabled(enabled);
            }
        }
        if ((action & 2) != 0 && mAudioButton != null) {
            Logger.info("-----enable:" + enabled);

            // 若为正式服，只允许开放已经购买或者本身具备音频能力的功能
            if (AppConfig.isServiceBuild() && !mPresenter.hasAudio()) {
                mAudioButton.setEnabled(false);
                mAudioButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                mAudioButton.setAlpha(100);
                // This return ends the whole method, so a backlight bit in the same mask is not
                // handled. For example, 0x400002 on a service build without audio leaves backlight
                // unchanged.
                return;
            } else {
                mAudioButton.setEnabled(mPresenter.hasAudio() && enabled);
                if (enabled) {
                    // Audio state 0 shows the "off" icon; any other state shows "on".
                    if (mPlayer.getAudioState() == 0)
                        mAudioButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                    else
                        mAudioButton.setImageResource(R.drawable.play_sound_round_on_normal_new);
                    mAudioButton.setAlpha(255);
                } else {
                    mAudioButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
                    mAudioButton.setAlpha(100);
                }
            }
        }
        if ((action & 0x400000) != 0) {
            if (mBacklightButton != null) {
                mBacklightButton.setEnabled(enabled);
                mBacklightButton.setAlpha(enabled ? 255 : 100);
            }
        }
    }

    public void setItemsSelected(int action, boolean selected) {

        // The record icon swaps between its on and off images only when mRecordLayout exists; the
        // button and layout are selected together.
        if ((action & 0x200) != 0) {
            if (mRecordButton != null) {
                mRecordButton.setSelected(selected);
                if (mRecordLayout != null){
                    mRecordLayout.setSelected(selected);
                    if(selected){
                        mRecordButton.setImageResource(R.drawable.play_record_normal_new_on);
                    }else{
                        mRecordButton.setImageResource(R.drawable.play_record_normal_new);
                    }
                }
            }
        }

        if ((action & 0x800) != 0) {
            if (mTalkButton != null) {
                mTalkButton.setSelected(selected);
            }
        }

        if ((action & 2) != 0) {
            if (mAudioButton != null) {
                mAudioButton.setSelected(selected);
            }
        }
        if ((action & 0x400000) != 0) {
            if (mBacklightButton != null) {
                mBacklightButton.setSelected(selected);
            }
        }

    }

    public void setItemsImageRes(int action, int resId) {
        // Only the sound bit (2) is handled; other bits are ignored.
        if ((action & 2) != 0) {
            if (mAudioButton != null) {
                mAudioButton.setImageResource(resId);
            }
        }
    }

    public void setItemsVisibility(int action, int visibility) {

        // The outer slot gets the same visibility as its icon, so GONE also removes the slot's
        // weighted space.
        if ((action & 0x400) != 0) {
            if (mSnapshotButton != null) {
                mSnapshotButton.setVisibility(visibility);
                if (mSnapshotOuterLayout != null) {
                    mSnapshotOuterLayout.setVisibility(visibility);
                }
            }
        }

        if ((action & 0x200) != 0) {
            if (mRecordButton != null) {
                mRecordButton.setVisibility(visibility);
                if (mRecordOuterLayout != null) {
                    mRecordOuterLayout.setVisibility(visibility);
                }
            }
        }

        if ((action & 0x800) != 0) {
            if (mTalkButton != null) {
                mTalkButton.setVisibility(visibility);
                if (mTalkOuterLayout != null) {
                    mTalkOuterLayout.setVisibility(visibility);
                }
            }
        }

        if ((action & 2) != 0) {
            if (mAudioButton != null) {
                mAudioButton.setVisibility(visibility);
                if (mAudioOuterLayout != null) {
                    mAudioOuterLayout.setVisibility(visibility);
                }
            }
        }
        if ((action & 0x400000) != 0) {
            if (mBacklightButton != null) {
                // In MultiChannelPlayFragment the backlight bit never changes visibility.
                if(!(mPresenter instanceof MultiChannelPlayFragment)){
                    mBacklightButton.setVisibility(visibility);
                    if (mBacklightOuterLayout != null) {
                        mBacklightOuterLayout.setVisibility(visibility);
                    }
                }

            }
        }


    }

    /**
     * 是否在talking
     */
    public boolean getTalking() {
        return mTalking;
    }

    @Override
    public void onMessage(int type, Message msg) {
        if (type == 4096) {
            mHandler.removeMessages(2);
            if (mIsPortrait) {
                if (mPresenter.canToggleControls()) {
                    setVisibility(msg.what);
                }
            } else if (!AppUtil.isPortrait()) {
                applyVisibility(msg.what);
                if (!mIsFullscreen && msg.what == View.VISIBLE && !mTalking) {
                    mHandler.sendEmptyMessageDelayed(2, mHideDelay);
                }
            }
        } else if (type == 65536) {
            // Type 65536 sends a light toggle, and type 32768 sets the motion state from msg.what.
            setLightStatus();
        } else if (type == 32768) {
            mMotionDetectStatus = msg.what;
            mMotionLayout.setSelected(mMotionDetectStatus == 1);
            mMotionDetectButton.setImageResource(mMotionDetectStatus == 1 ?
                    R.drawable.play_lowpower_detect_on_new : R.drawable.play_lowpower_detect_off_new);
        }
    }

    /**
     * Acts only when this is the landscape view and the device is in landscape. While talking, the
     * talk animation runs when the view is hidden and stops when it is visible. Otherwise the
     * animation stops.
     */
    private void applyVisibility(int visibility) {
        boolean isPortrait = AppUtil.isPortrait();
        if (!mIsPortrait && !isPortrait) {
            if (mTalking) {
                if (getVisibility() == View.VISIBLE) {
                    mTalkButton.stopAnimation();
                } else {
                    mTalkButton.startAnimation(280, true);
                }
            } else {
                mTalkButton.stopAnimation();
            }
            // Fullscreen toggles the container itself: shown and not talking becomes GONE, and
            // anything else becomes VISIBLE. The VISIBLE branch arms the auto-hide in hold mode.
            if (mIsFullscreen) {
                boolean isShowing = mLandscapeContainer.getVisibility() == View.VISIBLE;
                if (isShowing && !mTalking) {
                    mLandscapeContainer.setVisibility(View.GONE);
                } else {
                    mLandscapeContainer.setVisibility(View.VISIBLE);

                    if (!mPresenter.isClickTalkMode()) {
                        mHandler.sendEmptyMessageDelayed(2, mHideDelay);
                    }
                }

                mLandscapeContainer.setVisibility(isShowing && !mTalking ? View.GONE : View.VISIBLE);
            } else {
                setVisibility(visibility);
            }
        }
    }

    /**
     * Builds a one-element array [{physical_id, device_backlight}] using the device bound to the
     * presenter's current channel. If building fails, the array may stay empty and "[]" is
     * returned.
     */
    private String buildBackLightJson(int value) {
        JSONArray mArray = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put("physical_id", mPresenter.getDeviceItem().getBindDeviceId(mPresenter.channelIndex));
            obj.put("device_backlight", value);
            mArray.put(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mArray.toString();
    }

    /**
     * Request codes that tell the record (246) and snapshot (248) media permission requests apart.
     */
    final int mRequestCodeRecord = 246;
    final int mRequestCodeVideo = 248;

    /**
     * Hold-to-talk: press begins and release or cancel stops. Returning true consumes the gesture
     * so the release still arrives; a disabled icon returns false and ignores the touch.
     */
    final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.isEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        beginTalk();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopTalk();
                        break;
                }
                return true;
            } else {
                return false;
            }
        }
    };
    /**
     * Needs a player and permission group 16. It asks the player to open talk and sets mTalking at
     * once; capture starts only when onPlayResult 8 reports success. Without permission it only
     * asks for it through the presenter.
     */
    private void beginTalk() {
        if (mPlayer == null) return;

        if (PermissionUtil.hasPermission(mContext, 16)) {
            mPlayer.startTalk();
            mTalking = true;
            Message msg = new Message();
            msg.what = 6;
            msg.obj = getResources().getString(R.string.txt_talkback_initiating);
            mMediaCallback.onMessage(2097152, msg);
            setItemsSelected(0x800, true);
        } else {
            PermissionUtil.requestPermission(mPresenter, 16, 0);
        }
    }

    /**
     * Resets the talk state, text and icon, stops and releases capture, and tells the player to
     * stop. The status and result paths call it even when no talk is running.
     */
    private void stopTalk() {
        mTalking = false;
        setItemsSelected(0x800, false);
        Message msg = new Message();
        msg.what = 10;
        msg.obj = getResources().getString(mPresenter.isClickTalkMode() ? R.string.txt_talkback_click_talk : R.string.txt_talkback_hold_talk);
        mMediaCallback.onMessage(2097152, msg);
        if (mTalkButton != null && mTalkButton.isRunning()) mTalkButton.stopAnimation(true);
        mTalkButton.setImageResource(R.drawable.talk_icon_normal_new);
        updateTalkRecorder(false);

        if (mTalkRecorder != null) {
            mTalkRecorder.release();
        }
        mPlayer.stopTalk();
        mTalkRecorder = null;

        if (null != mPresenter && mPresenter instanceof LivePlayFragment) {
            ((LivePlayFragment) mPresenter).onTalkStateChanged(true);
        }
    }

    /**
     * Records the click time that onClick uses for its 500 ms debounce, then flips talk according
     * to mTalking.
     */
    protected void toggleTalk() {
        mPresenter.mLastTalkClickTime = System.currentTimeMillis();
        if (mTalking) {
            stopTalk();
        } else {
            beginTalk();
        }
    }

    /**
     * Runs the deferred toggle once and then clears the flag, so later STATUS_DO_PLAYING events do
     * not toggle again.
     */
    protected void handlePendingTalk() {
        if (mPendingTalkToggle) {
            toggleTalk();
            mPendingTalkToggle = false;
        }
    }

    public void setTalking(boolean talking) {
        mTalking = talking;
    }

    /**
     * Starts or stops an existing recorder and does nothing to it when it is null.
     * LivePlayFragment is told with false either way.
     */
    public void updateTalkRecorder(boolean start) {
        if (mTalkRecorder != null && start) {
            mTalkRecorder.start();
        } else if (mTalkRecorder != null && !start) {
            mTalkRecorder.stop();
        }

        if (null != mPresenter && mPresenter instanceof LivePlayFragment) {
            ((LivePlayFragment) mPresenter).onTalkStateChanged(false);
        }
    }

    @Override
    public void onPlayError(int status, String errMsg) {
        switch (status) {
            case 1:
                // 3584 = 0x200 | 0x400 | 0x800, so status 1 disables record, snapshot and talk.
                setItemsEnable(3584, false);
                break;
            case 2:
                // Statuses 2 and 3 refresh the record icon and save any pending recording without
                // upload.
                updateRecordSelected();
                saveRecording(true, false);
                break;
            case 3:
                updateRecordSelected();
                saveRecording(true, false);
                break;
        }
    }

    @Override
    public void onStatusChanged(CameraViewCallback.PlayStatus status) {
        Logger.info("VideoPlayStatus:" + status);
        switch (status) {
            case STATUS_INITIAL:
                // 1052162 = 0x100000 | 0x800 | 0x400 | 0x200 | 2, so everything except backlight
                // is disabled, including playback.
                setItemsEnable(1052162, false);
                break;
            case STATUS_START_PLAY:
                // 3586 = 0x800 | 0x400 | 0x200 | 2: talk, snapshot, record and sound. Playback is
                // not changed.
                setItemsEnable(3586, false);
                break;
            case STATUS_DO_PLAYING:
                Logger.debugTagged("andy", "mPlayer.getAudioState():" + mPlayer.getAudioState());
                // Once playing, the four controls are enabled, the sound icon shows selected for
                // audio state 3, and any talk deferred by call state 2 runs now.
                setItemsEnable(3586, true);
                setItemsSelected(2, mPlayer.getAudioState() == 3);
                updateRecordSelected();
                handlePendingTalk();
                break;
            case STATUS_PAUSE_PLAYING:
            // A pause or stream change ends talk and disables only sound.
            case STATUS_CHANGE_STREAM:
                stopTalk();
                setItemsEnable(2, false);
                break;
            case STATUS_STOP_PLAYING:
                setItemsEnable(3586, false);
                setItemsSelected(2, mPlayer.getAudioState() == 3);
                stopTalk();
                updateRecordSelected();
                break;
            case STATUS_UPDATE_DEV_INFO:
            case STATUS_REFRESH_DEV_INFO:
                setItemsEnable(1048576, isRecordAllowed());
                break;
            case STATUS_SLEEP:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_PLAY_FAILED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
            case STATUS_WAKE_UP_FAILED:
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_CONNECTED_TIME_OUT:
            case STATUS_CONNECTION_BROKEN: {
                // In every failure or offline state the controls are disabled and an active
                // recording (state 3) is stopped.
                setItemsEnable(3586, false);
                if (mPlayer.getRecordState() == 3) {
                    mPlayer.stopRecord();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPlayResult(int what, boolean success, String errorMsg) {
        switch (what) {
            case 13: {
                if (success) {
                    updateRecordSelected();
                    if (mPendingRecord != null) {
                        // The frame is taken when recording starts and becomes the thumbnail that
                        // saveRecording needs; without it the recording is dropped.
                        mPendingRecord.bitmap = mPresenter.snapshot(-1, -1);
                    }
                } else {
                    AppUtil.showShortToast(errorMsg);
                }
                break;
            }

            case 14: {
                updateRecordSelected();
                saveRecording(success, true);
                break;
            }

            case 17: {
                if (!success) {
                    saveRecording((!success), false);
                    setItemsSelected(0x200, false);
                }
                break;
            }

            case 6:
            case 7: {
                if (success) {
                    setItemsSelected(2, mPlayer.getAudioState() == 3);
                } else {
                    AppUtil.showShortToast(errorMsg);
                }
                break;
            }

            case 8: {
                if (success) {
                    // Capture starts only if mTalking is still true, so a hold released before the
                    // player answered stays silent. The talk icon is enabled again either way.
                    if (mTalking) {
                        startTalking();
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.open_talking_failed);
                }
                setItemsEnable(0x800, true);
                break;
            }

            case 9: {
                if (success) stopTalk();
                break;
            }

            case 10: {
                if (!success) {
                    stopTalk();
                    // The player text "Talk is not enable" is replaced by a localized tip; other
                    // messages are shown as they are. errorMsg must be non-null here.
                    AppUtil.showShortToast(errorMsg.equalsIgnoreCase("Talk is not enable") ?
                            mContext.getResources().getString(R.string.tip_play_talk_switch_not_turnon) :
                            errorMsg);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * 设置低功耗网关开启或关闭灯光请求
     **/
    public void setLightStatus() {
        long mCurrentTime = System.currentTimeMillis();
        if ((mCurrentTime - mLastLightTime) < 1000) {
            return;
        }
        mLastLightTime = mCurrentTime;
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("msg_type", "spotlight_switch");
            if (mSpotlightSwitch != 1)
                mJsonObject.put("switch", "1");
            else
                mJsonObject.put("switch", "0");
        } catch (Exception e) {
        }
        if (mAccSetEngine != null) {
            Log.e("aaa", "设置灯光=====     " + mJsonObject.toString());
            mAccSetEngine.sendCommand(mJsonObject.toString());
        }
    }

    /**
     * 设置低功耗网关查询灯光请求
     **/
    public void getLightStatus() {
        // Queries spotlight_switch for mPhysicalId. Nothing is sent without a physical id or an
        // engine.
        if (TextUtils.isEmpty(mPhysicalId))
            return;
        JSONObject mJsonObject = new JSONObject();
        try {
            mJsonObject.put("get_type", "spotlight_switch");
            mJsonObject.put("physical_id", mPhysicalId);
        } catch (Exception e) {
        }
        if (mAccSetEngine != null)
            mAccSetEngine.sendCommand(mJsonObject.toString());
    }


    @Override
    public void onPreviewChanged(int status) {
        setItemsEnable(1048576, isRecordAllowed());
    }

    @Override
    public void onCallStateChanged(int state) {
        if (mIsPortrait) {
            switch (state) {
                case 0:
                    setVisibility(View.VISIBLE);
                    setItemsEnable(1048576, isRecordAllowed());
                    break;
                case 1:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;
                case 2:
                    setVisibility(View.VISIBLE);
                    setItemsEnable(1048576, false);
                    if (mPlayer.getAudioState() != 3) {
                        mPlayer.openSound();
                    }
                    if (mPresenter.isClickTalkMode()) {
                        // 已在播放则直接切换对讲，否则等播放开始后再切换
                        if (mPlayer.getPlayState() == 3) {
                            toggleTalk();
                        } else {
                            mPendingTalkToggle = true;
                        }
                    }
                    break;
                case 3:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;
                case 4:
                    setVisibility(View.VISIBLE);
                    mPlayer.stopTalk();
                    setItemsEnable(1048576, false);
                    break;
                case 5:
                    setVisibility(View.GONE);
                    setItemsEnable(1048576, false);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onFrameSizeChanged(int what, int value) {
        // Only what=16 refreshes the record icon.
        if (what == 16) {
            updateRecordSelected();
        }
    }

    @Override
    public void onDeviceUpdated(DeviceItem dev) {

    }

    @Override
    public void onClick(View v) {
        if (v == mRecordButton) {
            startRecording();
        } else if (v == mSnapshotButton) {
            takeSnapshot();
        } else if (v == mTalkButton) {
            // Taps closer than 500 ms after the last toggle are dropped. For example, a second tap
            // 300 ms later does nothing.
            if (System.currentTimeMillis() - mPresenter.mLastTalkClickTime < 500) {
                return;// 防止快速点击
            }

            toggleTalk();
        } else if (v == mPlaybackButton) {
            mMediaCallback.onItemClick(1048576);
        } else if (v == mAudioButton) {
            // The listener handles the sound toggle first. The icon then shows "on" for audio
            // state 3 or 1 and "off" for anything else.
            mMediaCallback.onItemClick(2);
            Logger.debugTagged("andy", "mPlayer.getAudioState():" + mPlayer.getAudioState());
            if ((mPlayer.getAudioState() == 3) ||
                    mPlayer.getAudioState() == 1) {
                mAudioButton.setImageResource(R.drawable.play_sound_round_on_normal_new);
            } else {
                mAudioButton.setImageResource(R.drawable.play_sound_round_off_normal_new);
            }
        } else if (v == mExitFullscreenButton) {
            mPresenter.exitFullscreen();
        } else if (v == mMultiToSingleButton) {
            mMediaCallback.onItemClick(33554432);
        } else if (v == mBacklightButton) {
            if (mBackLightPopup != null && mBackLightPopup.isShowing()) {
                dismissBackLightPopup();
            } else {
                showBackLightPopup();
            }
        } else if (v == mMotionDetectButton) {
            // Requests the opposite motion state, (status + 1) % 2, and flips the local value only
            // when the request succeeds.
            DeviceSettingApi.getInstance().setMotionDetection(mPresenter.getDeviceItem().physical_id,
                    (mMotionDetectStatus + 1) % 2, new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int error, JSONObject args) {
                            if (ResultUtils.isSuccess(error)) {
                                mMotionDetectStatus = (mMotionDetectStatus + 1) % 2;
                                mMotionLayout.setSelected(mMotionDetectStatus == 1);
                                mMotionDetectButton.setImageResource(mMotionDetectStatus == 1 ?
                                        R.drawable.play_lowpower_detect_on_new : R.drawable.play_lowpower_detect_off_new);
                                if (mMotionDetectStatus == 0) {
                                    Toast.makeText(getContext(), getResources().getString(R.string.txt_lowpower_tip_off_detect), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getContext(), getResources().getString(R.string.txt_lowpower_tip_success_detect), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getContext(), getResources().getString(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else if (v == mLightButton) {
            // The light tap goes to the listener as type 65536 instead of calling setLightStatus
            // here.
            mMediaCallback.onMessage(65536, null);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Destroys the accessory engine, so no more light replies arrive until bind runs
        // initAccSetEngine again.
        releaseAccSetEngine();
    }

    //清空控制按钮页
    @Override
    public void removeAllViews() {
        if (mMainControls != null) {
            mMainControls.removeAllViews();
        }
        if (mSecondaryControls != null) {
            mSecondaryControls.removeAllViews();
        }
        if (mPageViews != null) {
            mPageViews.clear();
        }
    }

    /**
     * 查询移动侦测状态
     **/
    public synchronized void getMotionDetection() {
        if (mMotionRequested) {
            return;
        }
        mMotionRequested = true;
        DeviceRequests.getDeviceStatusList(mPhysicalId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                try {
                    JSONObject object = (JSONObject) response.getJSONArray("data").get(0);
                    mMotionDetectStatus = object.getInt("motion_detection");
                    mMotionLayout.setSelected(mMotionDetectStatus == 1);
                    mMotionDetectButton.setImageResource(mMotionDetectStatus == 1 ?
                            R.drawable.play_lowpower_detect_on_new : R.drawable.play_lowpower_detect_off_new);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Shares the lock with initAccSetEngine. Once the field is null, init may create a new engine;
     * errors from destroy are dropped.
     */
    public synchronized void releaseAccSetEngine() {
        try {
            if (mAccSetEngine != null) {
                mAccSetEngine.destroy();
                mAccSetEngine = null;
            }
        } catch (Exception e) {
        }

    }

    public void setAudioPlayData(byte[] data, int length) {

    }

    /**
     * Pages are the same View objects held in mPageViews. Each is added on instantiate and removed
     * on destroy, so a page view must have no other parent when it is instantiated.
     */
    private class ViewListPagerAdapter extends PagerAdapter {

        private List<View> views;

        public ViewListPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are their own keys, so identity comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView(views.get(position));
        }
    }
}
