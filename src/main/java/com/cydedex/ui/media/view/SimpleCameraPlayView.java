/*
 * A FrameLayout that shows a device's camera stream and lays its controls over the picture:
 * pan/tilt arrows, a record timer, a playback clock, a battery badge, a snapshot thumbnail,
 * fullscreen and multi-screen buttons, and a call hang-up button. bind must run first, because
 * most methods read the fragment, player and listener that it stores. After that, the player and
 * fragment drive the view through the CameraViewCallback methods, which report status, results,
 * errors, messages and orientation changes. Touches on the arrows and drags on the play view
 * become numeric direction codes, and scheduleDirectionMove posts them to the player after a short
 * delay; code 0 drops any queued moves and sends a stop. Timed UI work goes through one Handler
 * tied to the thread that built the view, so it runs in posting order: hiding controls, the
 * snapshot fly-in and fade, record-time sync and the clock display.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.MediaItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.ImageDisplayManager;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.BatteryStatusImageView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.play.BasePlayFragment;

import java.util.ArrayList;

public class SimpleCameraPlayView extends FrameLayout implements View.OnClickListener, CameraViewCallback {

    /**
     * Bit flags for setItemsVisibility and setItemsEnable, tested with &, so a caller can OR both
     * together to affect covers and controls at once; 0x1000 equals the literal 4096 that
     * autoHideItems passes to the action listener.
     */
    private static final int ACTION_GROUP_COVER = 0x1000;
    private static final int ACTION_GROUP_CONTROL = 0x2000;

    /**
     * Bits of ptzMode: doorbells get 1 (left/right arrows only), other PTZ devices get 3 (all four
     * arrows), and 0 means no arrows and no touch listener is set.
     */
    private static final int PTZ_MODE_HORIZONTAL = 1;
    private static final int PTZ_MODE_VERTICAL = 2;

    /**
     * Kept for resources, toasts, dialogs, the gesture detector and starting the media browser.
     */
    private Context mContext;

    /**
     * Set by bind; it stays null until then, so callbacks or handler messages that read it before
     * bind would throw.
     */
    private BasePlayFragment playFragment;
    /**
     * Set by bind and replaced by setPlayer; it receives the PTZ commands and is queried for
     * record state, play mode and PTZ availability.
     */
    private DevicePlayer devicePlayer;

    /**
     * View references resolved once in the constructor right after inflation; they stay non-null
     * only if the inflated layout contains every id.
     */
    private YuvPlayView mPlayView;
    private SimpleDraweeView snapImage;
    private ImageView exitFullscreenButton;
    private ImageView multiScreenButton;
    private TextView recordTimeText;
    private TextView absoluteTimeText;
    private BatteryStatusImageView batteryView;
    private View directionContainer;
    private View leftArrow;
    private View topArrow;
    private View rightArrow;
    private View bottomArrow;
    private SimpleDraweeView smallSnapImage;
    private TextView talkTipText;
    private ImageView hangUpButton;
    private View selectedFrame;

    // Time displayed in the record indicator
    private ClockTime recordTimer;

    // Timestamp used to initialize recordTime when started recording
    private int recordBaseTime = -1;

    // Latest timestamp reported by the device
    private int deviceTime = -1;

    /**
     * Last snapshot given to onMessage; a tap on the thumbnail opens it, and nothing opens while
     * it is still null.
     */
    private MediaItem snapMediaItem;

    /**
     * Combination of the PTZ_MODE bits set by setDirection; setItemsVisibility, setItemsEnable and
     * setPtzTouchListener touch only the arrows whose bit is set.
     */
    private int ptzMode;

    /**
     * Told of the auto-hide toggle through onItemClick; it must be non-null once autoHideItems can
     * run.
     */
    private ActionListener actionListener;

    private boolean singleScreen;

    /**
     * May be null; onClick checks it before forwarding a multi-screen tap.
     */
    private MultiScreenListener multiScreenListener;

    public static interface MultiScreenListener {
        void onMultiScreenClicked();
    }

    /**
     * PTZ needs ownership or the "rotation" permission before the type matters; type 1 is never
     * supported, types 2, 7 and 14 always are, and any other type depends on extension 9 with a
     * default of false. Example: an unowned type-7 device without the permission returns false.
     */
    public static boolean isPtzSupported(DeviceItem item) {
        if (item.isOwned() || item.hasPermission("rotation")) {
            switch (item.type()) {
                case 1:
                    return false;
                case 2:
                case 7:
                case 14:
                    return true;
                default:
                    return item.isExtendValid(9, false);
            }
        }
        else {
            return false;
        }
    }

    /**
     * Doorbells get horizontal-only arrows in setDirection, and their arrow presses send one move
     * right away instead of going through the repeat timer.
     */
    public static boolean isDoorbell(DeviceItem item) {
        int type = item.type();
        return ( type == 7 ||
                 type == 14 );
    }

    /**
     * Default ratio is 16/9, about 1.778; the constructor may override it from a styled attribute,
     * and setScreenState recomputes it on each orientation change.
     */
    private static final int ASPECT_MASP_WIDTH = 16;
    private static final int ASPECT_MASP_HEIGHT = 9;
    private float aspectRatio = (float)ASPECT_MASP_WIDTH / ASPECT_MASP_HEIGHT;

    /**
     * Overridden by the styled attribute at index 1, read as an ordinal of ScaleType.
     */
    private AbsPlayView.ScaleType scaleType = AbsPlayView.ScaleType.FIT_XY;

    /**
     * Delay in milliseconds before the portrait hide timer may hide the arrows after a switch to
     * portrait.
     */
    private final int hideDelayMillis = 2500;

    private boolean ready;

    /**
     * Message codes for the handler below; each one maps to a single case in handleMessage.
     */
    private static final int MSG_REMOVE_MOVE = 1;
    private static final int MSG_AUTO_CANCEL_FULLSCREEN = 2;
    private static final int MSG_SNAP_ANIMATION = 3;
    private static final int MSG_TIME_GONE = 4;        // hides the small snapshot image
    private static final int MSG_SYNC_RECORD_TIME = 5;
    private static final int MSG_SHOW_ABSOLUTE_TIME = 6;
    /**
     * Move commands that have been posted but have not run yet; each run removes itself, and a
     * stop (direction 0) cancels and clears the rest.
     */
    private ArrayList<Runnable> pendingRunnables;
    /**
     * Set once a click listener is attached to the selection frame; after that, onMessage ignores
     * code 512.
     */
    private boolean hasClickListener;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so every delayed UI
     * step below runs there, one after another.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REMOVE_MOVE:
                    // Sends a stop 10 ms later; because direction 0 first cancels all queued
                    // moves, this ends a drag-started move.
                    scheduleDirectionMove(0, 10);
                    break;

                case MSG_AUTO_CANCEL_FULLSCREEN:
                    Logger.logLocation();
                    autoHideItems();
                    break;

                case MSG_SNAP_ANIMATION:
                    startSnapAnimation();
                    break;

                case MSG_TIME_GONE:
                    // The final step of the snapshot animation, posted 1.5 s after the fade-back
                    // ends.
                    smallSnapImage.setVisibility(View.GONE);
                    break;
                case MSG_SYNC_RECORD_TIME:
                    syncRecordTime(msg);
                    break;

                case MSG_SHOW_ABSOLUTE_TIME:
                    showAbsoluteTime(msg);  // for playback
                    break;
            }
        }

    };

    /**
     * Makes the thumbnail appear to grow out of the big snapshot and then shrink back into place.
     * The scale makes the thumbnail's width match the snapshot's, and the translation lines up the
     * two centers, because scaling pivots on the view's center by default. Example: a snapshot
     * 1080 wide and a thumbnail 270 wide give scale 4.0 and toX = startX - endX + 405. The
     * zero-duration step jumps straight there, and its end starts the one-second fade back.
     */
    private void startSnapAnimation() {
        // Stops any running fly-in or fade so a new snapshot starts again from the thumbnail's
        // current transform.
        smallSnapImage.animate().cancel();


        float scale = ((float)snapImage.getWidth())/smallSnapImage.getWidth();

        int[] startAt = new int[2];
        snapImage.getLocationOnScreen(startAt);

        int[] endAt = new int[2];
        smallSnapImage.getLocationOnScreen(endAt);

        // Half the size difference in each axis moves the thumbnail's center onto the snapshot's
        // center; the integer division can leave it off by half a pixel.
        int toX = ( startAt[0] - endAt[0] +
                ((snapImage.getWidth() - smallSnapImage.getWidth()) / 2) );
        int toY = ( startAt[1] - endAt[1] +
                ((snapImage.getHeight() - smallSnapImage.getHeight()) / 2) );

        smallSnapImage.animate().setDuration(0L).scaleX(scale).scaleY(scale).translationX(toX).translationY(toY).setListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {}

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {}

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Chained from the end of the instant jump, so the fade always starts from the
                // enlarged, centered state.
                animateSmallSnapFade();
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {}
        });
    }

    /**
     * Posts setPtzConfig(direction, 0, 0, null) after delay ms. When direction is 0, every queued
     * move is removed first, so a stop cannot be overtaken by an older move. Example: holding an
     * arrow posts code 3 after 6 ms; releasing it clears anything still queued and posts 0 after
     * 12 ms.
     */
    protected void scheduleDirectionMove(final int direction, int delay) {
        if (direction == 0 && pendingRunnables.size() > 0) {
            for (Runnable r : pendingRunnables) {
                handler.removeCallbacks(r);
            }
            pendingRunnables.clear();
        }

        Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    // Keeps pendingRunnables limited to moves that have not fired, so a later stop
                    // does not try to remove finished ones.
                    pendingRunnables.remove(this);
                    devicePlayer.setPtzConfig(direction, 0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        pendingRunnables.add(command);
        handler.postDelayed(command, delay);
    }

    /**
     * Fires from the fragment's timer; the arrows hide only in portrait while playing and only if
     * the fragment allows toggling, so in other states they stay put.
     */
    final CountdownTimer.TimerCallback hideTimer = new CountdownTimer.TimerCallback()
    {
        @Override
        public void onTimer(int ticks)
        {
            if (playFragment.canToggleControls() && playFragment.isPlaying() &&
                    mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setItemsVisibility(ACTION_GROUP_CONTROL, View.GONE);
            }
        }
    };

    /**
     * Touch handler for one arrow. If the zoomed play view can still pan in that direction, a
     * press or drag scrolls the picture digitally. Otherwise, with ownership or the rotation
     * permission, it moves the camera: doorbells get one move at once, and other types get
     * repeated moves from this listener's own CountdownTimer. Release or cancel stops the scroll,
     * queues a stop and cancels the timer.
     */
    private class PtzTouchListener implements View.OnTouchListener {

        private CountdownTimer timer = new CountdownTimer();

        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            try {
                switch(motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    {
                        DeviceItem deviceItem = playFragment.getDeviceItem();
                        // Digital panning inside a zoomed frame comes first; the physical camera
                        // moves only once the view cannot pan further that way.
                        if(mPlayView.checkNeedMove(directionFromId(view.getId()))){
                            mPlayView.sendAutoScrollMsg(directionFromId(view.getId()));
                        }else {
                            if(deviceItem.isOwned() || deviceItem.hasPermission("rotation")){
                                DeviceItem item = playFragment.getDeviceItem();
                                if(item != null && (item.type() == 7 || item.type() == 14)){
                                    scheduleDirectionMove(directionCode(view.getId()), 6);
                                }else {
                                    timer.start(new CountdownTimer.TimerCallback() {
                                        @Override
                                        public void onTimer(int ticks) {
                                            scheduleDirectionMove(directionCode(view.getId()), 6);
                                        }
                                    }, 6, 300);
                                }

                            }else {
                                // Without ownership or the rotation permission, a press only shows
                                // a toast and the camera never moves.
                                AppUtil.showShortToastRes(R.string.permission_not_granted);
                            }
                        }
                        // Presses are shown by hand because every event is consumed and never
                        // reaches the view's own press handling.
                        view.setPressed(true);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                        if(mPlayView.checkNeedMove(directionFromId(view.getId()))){
                            mPlayView.sendAutoScrollMsg(directionFromId(view.getId()));
                            return true;
                        }else {
                            // Each move event queues another command, so a drag keeps sending
                            // moves until release.
                            scheduleDirectionMove(directionCode(view.getId()), 6);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPlayView.cancelAutoScroll();
                        // The 12 ms delay puts the stop after a move queued at 6 ms; since
                        // direction 0 clears the queue first, any such move is dropped anyway.
                        scheduleDirectionMove(0, 12);
                        timer.cancel();
                        view.setPressed(false);
                        break;
                }
            } catch (Exception e) {
            }

            // Every event is consumed, including ones whose handling threw, so the arrow keeps
            // receiving the whole gesture and never produces a click.
            return true;

        }
    }

    /**
     * Maps an arrow's view id to the play view's pan direction; any other id gives NULL.
     */
    private AbsPlayView.Direction directionFromId(int id){
        AbsPlayView.Direction direction = AbsPlayView.Direction.NULL;
        switch (id){
            case R.id.iv_direction_top:
                direction = AbsPlayView.Direction.UP;
                break;
            case R.id.iv_direction_bottom:
                direction = AbsPlayView.Direction.DOWN;
                break;

            case R.id.iv_direction_left:
                direction = AbsPlayView.Direction.LEFT;
                break;

            case R.id.iv_direction_right:
                direction = AbsPlayView.Direction.RIGHT;
                break;

        }

        return direction;
    }
    /**
     * Maps an arrow's view id to the PTZ code sent to the player: left 1, right 2, top 3, bottom
     * 4. Any other id gives 0, which scheduleDirectionMove treats as a stop.
     */
    private int directionCode(int id) {
        int direction = 0;
        switch (id) {
            case R.id.iv_direction_top:
                direction = 3;
                break;
            case R.id.iv_direction_bottom:
                direction = 4;
                break;

            case R.id.iv_direction_left:
                direction = 1;
                break;

            case R.id.iv_direction_right:
                direction = 2;
                break;

        }

        return direction;
    }

    /**
     * Runs on a tap on the video or cover, and when the landscape auto-hide message fires. The
     * pending auto-hide message and the hide timer are cancelled first, so they cannot undo this
     * result. In landscape the arrows copy the exit button's current visibility before the exit
     * and multi-screen buttons are hidden. In portrait while playing it toggles: if a left or top
     * arrow shows, all arrows hide, otherwise they show. Example: on a doorbell the left arrow is
     * visible, so the first tap hides the arrows and the second shows them again.
     */
    private void autoHideItems()
    {
        handler.removeMessages(MSG_AUTO_CANCEL_FULLSCREEN);
        playFragment.stopTimer(hideTimer);

        actionListener.onItemClick(4096);

        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.logLocation();
            setItemsVisibility(ACTION_GROUP_CONTROL, ((exitFullscreenButton.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE));
            exitFullscreenButton.setVisibility(View.GONE);
            multiScreenButton.setVisibility(View.GONE);
        } else if (playFragment.isPlaying())   {
            boolean allowHideLeft = false, allowHideTop = false;
            // Only the left and top arrows are checked, since a doorbell has no top arrow and
            // every PTZ mode includes left.
            if (leftArrow.getVisibility() == View.VISIBLE){
                allowHideLeft = true;
            }
            if(topArrow.getVisibility() == View.VISIBLE){
                allowHideTop = true;
            }
            setItemsVisibility(ACTION_GROUP_CONTROL, (allowHideLeft || allowHideTop)?View.GONE:View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_exit_fullscreen:
                playFragment.exitFullscreen();
                break;

            case R.id.iv_multi_screen:
                if (multiScreenListener != null)
                    multiScreenListener.onMultiScreenClicked();
                break;

            case R.id.iv_small_snap_image:
            {
                // Opens the media browser on a one-item list holding the latest snapshot, starting
                // at index 0.
                if(snapMediaItem != null)MediaBrowseActivity.start(mContext, java.util.Collections.singletonList(snapMediaItem), 0);
            }
                break;

            case R.id.yuv_play_image:
            case R.id.yuv_play_view:
                // Tapping either the live view or the cover image toggles the overlay controls.
                autoHideItems();
                break;

            case R.id.iv_calling_hang_up:
            {
                CallingController controller = CallingController.getInstance();
                // getInstance may return null here; hang-up is sent only when the controller
                // reports state 2.
                if (controller != null && controller.getState() == 2)
                {
                    controller.hangUp();
                }
            }
                break;

        }
    }

    /**
     * Applies a visibility to one or both action groups. For controls, the arrow container shows
     * only when the player reports PTZ available and its play mode is neither 1 nor 3; otherwise
     * the whole container is hidden whatever visibility was asked for. Inside a shown container,
     * only the arrows whose ptzMode bit is set take the visibility.
     */
    public void setItemsVisibility(int actionGroup, int visibility) {
        if ((actionGroup & ACTION_GROUP_COVER) != 0) {
            snapImage.setVisibility(visibility);
        }

        if ((actionGroup & ACTION_GROUP_CONTROL) != 0) {
            if(devicePlayer.isPtzAvailable() && devicePlayer.getPlayMode() != 1 && devicePlayer.getPlayMode() != 3) {
                directionContainer.setVisibility(View.VISIBLE);

                if ((ptzMode & PTZ_MODE_HORIZONTAL) != 0) {
                    leftArrow.setVisibility(visibility);

                    rightArrow.setVisibility(visibility);
                }

                if ((ptzMode & PTZ_MODE_VERTICAL) != 0) {
                    topArrow.setVisibility(visibility);

                    bottomArrow.setVisibility(visibility);
                }
            }else {
                directionContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Enables or disables the arrows of the PTZ axes in ptzMode; the cover group has no enabled
     * state here.
     */
    public void setItemsEnable(int actionGroup, boolean enable) {
        if ((actionGroup & ACTION_GROUP_CONTROL) != 0) {
            if ((ptzMode & PTZ_MODE_HORIZONTAL) != 0) {
                leftArrow.setEnabled(enable);
                rightArrow.setEnabled(enable);
            }

            if ((ptzMode & PTZ_MODE_VERTICAL) != 0) {
                topArrow.setEnabled(enable);
                bottomArrow.setEnabled(enable);
            }
        }
    }

    /**
     * Attaches the listener only to the arrows of enabled axes; arrows outside ptzMode keep
     * whatever listener they had.
     */
    public void setPtzTouchListener(OnTouchListener listener) {
        if ((ptzMode & PTZ_MODE_HORIZONTAL) != 0) {
            leftArrow.setOnTouchListener(listener);
            rightArrow.setOnTouchListener(listener);
        }

        if ((ptzMode & PTZ_MODE_VERTICAL) != 0) {
            topArrow.setOnTouchListener(listener);
            bottomArrow.setOnTouchListener(listener);
        }
    }

    public void setItemsSelected(int actionGroup, boolean selected) {

    }

    public void setItemsImageRes(int actionGroup, int imageRes) {

    }

    public SimpleCameraPlayView(Context context) {
        this(context, null);
    }

    public SimpleCameraPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the styled attributes before inflating, so the play view is set up below with the
     * configured ratio and scale type.
     */
    public SimpleCameraPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        pendingRunnables = new ArrayList<>();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPlayView);
        aspectRatio = a.getFloat(2, aspectRatio);
        // The stored integer is taken as an index into ScaleType.values(), so a value outside the
        // enum's range throws ArrayIndexOutOfBoundsException.
        scaleType = AbsPlayView.ScaleType.values()[a.getInt(1, scaleType.ordinal())];
        // TypedArray must be recycled once its values have been read.
        a.recycle();

        mContext = context;
        // Inflation must come before the findViewById calls below, which resolve the layout's
        // children.
        inflate(context, R.layout.media_view_camera_play_simple, this);

        mPlayView = (YuvPlayView) findViewById(R.id.yuv_play_view);
        snapImage = (SimpleDraweeView) findViewById(R.id.yuv_play_image);
        exitFullscreenButton = (ImageView) findViewById(R.id.iv_exit_fullscreen);
        multiScreenButton = (ImageView) findViewById(R.id.iv_multi_screen);
        recordTimeText = (TextView) findViewById(R.id.tv_record_time);
        absoluteTimeText = (TextView) findViewById(R.id.tv_absolute_time);
        batteryView = (BatteryStatusImageView) findViewById(R.id.iv_battery_level);
        directionContainer = findViewById(R.id.fl_direction_container);
        leftArrow = findViewById(R.id.iv_direction_left);
        topArrow = findViewById(R.id.iv_direction_top);
        rightArrow = findViewById(R.id.iv_direction_right);
        bottomArrow = findViewById(R.id.iv_direction_bottom);
        smallSnapImage = (SimpleDraweeView) findViewById(R.id.iv_small_snap_image);
        talkTipText = (TextView) findViewById(R.id.tv_talk_tip);
        hangUpButton = (ImageView) findViewById(R.id.iv_calling_hang_up);
        selectedFrame = findViewById(R.id.fl_selected);

        mPlayView.setOnClickListener(this);
        snapImage.setOnClickListener(this);
        exitFullscreenButton.setOnClickListener(this);
        multiScreenButton.setOnClickListener(this);
        smallSnapImage.setOnClickListener(this);
        hangUpButton.setOnClickListener(this);

        // Applies the constructor-time ratio and scale type; setScreenState later replaces both.
        mPlayView.setViewRatio(aspectRatio);
        mPlayView.setScaleType(scaleType);
    }

    /**
     * Places the thumbnail: in portrait at the top or bottom left, as the fragment chooses, and in
     * landscape at the top right. Each branch sets all four margins so no value carries over from
     * the other layout. It reads playFragment, so it can only run after bind.
     */
    private void setIvSmallSnapGravity(boolean isPortrait) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) smallSnapImage.getLayoutParams();
        if(isPortrait) {
            if (playFragment.isTopSnapLayout()){
                layoutParams.gravity = Gravity.TOP;
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                layoutParams.bottomMargin = 0;
                layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                layoutParams.rightMargin = 0;
            }else {
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.leftMargin = getResources().getDimensionPixelOffset(R.dimen.x12);
                layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.x8);
                layoutParams.topMargin = 0;
                layoutParams.rightMargin = 0;
            }
        }else {
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.leftMargin = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
            layoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x96);
        }
        // Setting the params again is what makes the changed gravity and margins take effect.
        smallSnapImage.setLayoutParams(layoutParams);
    }

    /**
     * Animates the thumbnail back to its natural size and spot over one second with acceleration,
     * then schedules it to hide after a further 1.5 s.
     */
    private void animateSmallSnapFade() {
        smallSnapImage.animate().setDuration(1000L).scaleX(1.0f).scaleY(1.0f).translationX(0.0f).translationY(0.0f).setInterpolator(new AccelerateInterpolator()).setListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // Any earlier hide request is dropped so the thumbnail stays up the full 1.5 s
                // after the latest fade.
                handler.removeMessages(MSG_TIME_GONE);
                handler.sendEmptyMessageDelayed(MSG_TIME_GONE, 1500);
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {}

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {}

            @Override
            public void onAnimationStart(android.animation.Animator animation) {}
        });
    }

    /**
     * Syncs the record indicator with the player's record state. A SbellPlayer is unwrapped to its
     * inner device player, whose state is read. State 3 shows the timer and creates it and its
     * base time only once. Any other state resets the text, timer and base so the next recording
     * starts from zero.
     */
    private void updateRecordTime() {
        VideoPlayer player = devicePlayer;
        if (player instanceof SbellPlayer)
            player = ((SbellPlayer)player).getDevicePlayer();

        if(player != null) {
            if (player.getRecordState() == 3) {
                if (recordTimer == null) recordTimer = new ClockTime();
                // If no device time has arrived yet, the base stays -1 and syncRecordTime does
                // nothing until a later call picks up a real timestamp.
                if(recordBaseTime == -1) recordBaseTime = deviceTime;
                recordTimeText.setVisibility(View.VISIBLE);
            } else {
                recordTimeText.setText(R.string.txt_player_init_recording_time);
                recordTimeText.setVisibility(View.GONE);
                recordTimer = null;
                recordBaseTime = -1;
            }
        }
    }

    @Override
    public void onPlayError(int failedType, String msg) {
        // Failure types 1, 2 and 3 re-check the record state so the indicator cannot stay up after
        // a failed stream.
        switch (failedType) {
            case 1:
            case 2:
            case 3:
                updateRecordTime();
                break;
        }
    }

    @Override
    public void onFrameSizeChanged(int l, int t) {

    }

    @Override
    public void onPlayResult(int eventType, boolean result, String describe) {
        // Events 13 (only on success) and 14 re-check the record state, and a failed event 17
        // resets the indicator directly.
        switch (eventType) {
            case 13:
                if (result) updateRecordTime();
                break;
            case 17:
                if (!result) {
                    recordTimeText.setText(R.string.txt_player_init_recording_time);
                    recordTimeText.setVisibility(View.GONE);
                    recordTimer = null;
                    recordBaseTime = -1;
                }
                break;
            case 14:
                updateRecordTime();
                break;
        }
    }

    /**
     * For a new preview index, zoom is reset and the cover image for that index is shown until
     * playback hides it again; then the arrows and battery badge are redone for the device.
     */
    @Override
    public void onPreviewChanged(int index) {
        mPlayView.resetScale();
        snapImage.setVisibility(View.VISIBLE);
        ImageDisplayManager.getInstance().displayImage(snapImage, playFragment.deviceItem, index);
        setDirection(playFragment.getDeviceItem());
        setBatteryInfo(index);
    }

    public void setSingleScreen(boolean isSingle, MultiScreenListener listener)
    {
        singleScreen = isSingle;
        multiScreenListener = listener;
    }

    /**
     * Reconfigures the view for an orientation. Portrait uses 16:9, and landscape uses the
     * screen's pixel ratio, for example 2340x1080 gives about 2.167. While playing with PTZ,
     * portrait restarts the hide timer and landscape hides the arrows at once. Landscape also
     * schedules the auto-hide toggle after 2.5 s. The thumbnail is then repositioned, and the talk
     * tip shows only in portrait.
     */
    public void setScreenState(boolean portrait) {
        Logger.logLocation();
        exitFullscreenButton.setVisibility(GONE);
        multiScreenButton.setVisibility(GONE);

        if (portrait) {
            aspectRatio = (float)ASPECT_MASP_WIDTH / ASPECT_MASP_HEIGHT;
            mPlayView.setViewRatio(ASPECT_MASP_WIDTH / (float)ASPECT_MASP_HEIGHT);
            snapImage.setAspectRatio(aspectRatio);
        }
        else
        {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int realHeight = metrics.heightPixels;
            int realWidth = metrics.widthPixels;
            // The multiplication by 1.0f makes this a float division; integer division would
            // truncate 2340/1080 to 2.
            aspectRatio = (1.0f * realWidth) / realHeight;

            mPlayView.setViewRatio(aspectRatio);
            snapImage.setAspectRatio(aspectRatio);
        }

        mPlayView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
        // Both flags follow landscape, so the play view treats landscape as fullscreen
        // multi-screen mode.
        mPlayView.setIsInMultiScreen(!portrait);
        mPlayView.setFullscreen(!portrait);

        if (playFragment.isPlaying() && hasPtzControls()) {
            if (portrait) {
                playFragment.startTimer(hideTimer, hideDelayMillis);
            } else {
                setItemsVisibility(ACTION_GROUP_CONTROL, View.GONE);
            }
        }

        if (!portrait) {
            Logger.logLocation();
            handler.removeMessages(MSG_AUTO_CANCEL_FULLSCREEN);
            // Any earlier auto-hide is cancelled first so only one is pending, counted from the
            // latest change.
            handler.sendEmptyMessageDelayed(MSG_AUTO_CANCEL_FULLSCREEN, 2500);
        }
        setIvSmallSnapGravity(portrait);
        if(portrait){
            // getInstance is not null-checked here. Controller state 1 always hides the tip;
            // otherwise the fragment decides.
            if(CallingController.getInstance().getState() == 1)
                talkTipText.setVisibility(View.INVISIBLE);
            else
                talkTipText.setVisibility(playFragment.isTalkTipVisible()?View.VISIBLE:View.INVISIBLE);
        }else {
            talkTipText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Code 512 has no break before 1024, so it runs the snapshot display unless a selection-frame
     * click listener is set. The snapshot path needs msg.obj to be a MediaItem; it loads the
     * picture file into the thumbnail and starts the fly-in animation. Code 33554432 stops an
     * active recording (state 3).
     */
    @Override
    public void onMessage(int msgWhat, Message msg) {
        switch (msgWhat) {
            case 512:
                if(hasClickListener)break;
            case 1024:
                smallSnapImage.setVisibility(View.VISIBLE);
                snapMediaItem = (MediaItem)msg.obj;
                ImageLoader.setViewImage(UrlUtil.toFileUrl(snapMediaItem.mPicture), smallSnapImage);

                // Removing before sending means back-to-back snapshots queue only one animation
                // start.
                handler.removeMessages(MSG_SNAP_ANIMATION);
                handler.sendEmptyMessage(MSG_SNAP_ANIMATION);
                break;

            case 33554432:
                Logger.logLocation();
                if(devicePlayer.getRecordState() == 3)
                    devicePlayer.stopRecord();
                break;
        }
    }

    /**
     * Shows the given timestamp (in seconds) as the absolute time.
     */
    public void requestAbsoluteTime(int t) {
        // Goes through the handler so the text update runs on the handler's thread; arg1 carries
        // the seconds value.
        Message message = handler.obtainMessage(MSG_SHOW_ABSOLUTE_TIME);
        message.arg1 = t;
        handler.sendMessage(message);
    }

    /**
     * Ignores -1 and repeated timestamps. deviceTime is updated before posting, so
     * updateRecordTime can take it as the record base right away.
     */
    public void updateDeviceTime(int timestamp) {
        if(deviceTime != timestamp && timestamp != -1) {
            Message message = handler.obtainMessage(MSG_SYNC_RECORD_TIME);
            message.arg1 = timestamp;
            deviceTime = timestamp;
            handler.sendMessage(message);
        }
    }

    /**
     * Updates the recording duration from the device timestamp.
     */
    private void syncRecordTime(Message msg) {
        if (recordTimer != null && recordBaseTime != -1)
        {
            // Adds the gap between the elapsed time and the timer's current seconds, which sets
            // the timer to msg.arg1 - recordBaseTime. Example: base 1000, timer at 5 and arg1 1008
            // add 3, giving 8 seconds.
            recordTimer.addSeconds((msg.arg1 - recordBaseTime - recordTimer.getSeconds()));
            recordTimeText.setText(recordTimer.toString());
        }
    }

    private void showAbsoluteTime(Message msg) {
        if(absoluteTimeText.getVisibility() != View.VISIBLE) {
            absoluteTimeText.setVisibility(View.VISIBLE);
        }

        String timeString = DateUtil.formatMillisGmt(
                "yyyy-MM-dd HH:mm:ss", ((long)msg.arg1) * 1000);
        absoluteTimeText.setText(timeString);
    }

    /**
     * True once setDirection has given the device at least one PTZ axis.
     */
    private boolean hasPtzControls() {
        return ptzMode != 0;
    }

    public void setDirection(DeviceItem item) {
        // 门铃和摄像机隐藏上下
        Logger.info("item.type() = " + item.type() + " -- isSupportPtz(item) = " + isPtzSupported(item));
        // Supported devices get a fresh PtzTouchListener, and so a fresh repeat timer, on each
        // call; unsupported ones only hide the arrows.
        if (isPtzSupported(item)) {
            if (isDoorbell(item)) {
                ptzMode = PTZ_MODE_HORIZONTAL;
                topArrow.setVisibility(View.GONE);
                bottomArrow.setVisibility(View.GONE);
                leftArrow.setVisibility(VISIBLE);
                rightArrow.setVisibility(VISIBLE);
            } else {
                ptzMode = PTZ_MODE_HORIZONTAL | PTZ_MODE_VERTICAL;
                leftArrow.setVisibility(View.VISIBLE);
                topArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.VISIBLE);
            }

            setPtzTouchListener(new PtzTouchListener());
        }
        else {
            ptzMode = 0;
            if (leftArrow != null) leftArrow.setVisibility(View.GONE);
            if (topArrow != null) topArrow.setVisibility(View.GONE);
            if (rightArrow != null) rightArrow.setVisibility(View.GONE);
            if (bottomArrow != null) bottomArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Battery mode 1 shows the main device's level and charging state and warns in a dialog when
     * the level is LOW. Mode 2 shows the accessory at index in passive_device, which must exist,
     * and warns only if it is LOW while the device is online. Any other mode hides the badge.
     */
    public void setBatteryInfo(int index) {
        if(playFragment.getBatteryMode() == 1) {
            DeviceItem item = playFragment.getDeviceItem();
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setChargingLevelAndStatus(item.getBatteryLevel(), item.isCharging());
            if (item.getBatteryLevel() == BatteryLevel.LOW) {
                DialogUtils.showMessage(mContext, getResources().getString(R.string.tips_batter_low, item.getDeviceName()), R.string.ok);
            }
            batteryView.setBatteryLevel(item.battery_level);
        }else if(playFragment.getBatteryMode() == 2) {
            batteryView.setVisibility(View.VISIBLE);
            AccessItem access = playFragment.deviceItem.passive_device.get(index);
            batteryView.setBatteryLevel(access.battery_level);
            batteryView.setChargingLevelAndStatus(BatteryLevel.valueOf(access.battery_level), false);
            if(access.battery_level == BatteryLevel.LOW.value() && playFragment.getDeviceItem().isOnline())
                DialogUtils.showMessage(mContext, getResources().getString(R.string.tips_batter_low, access.device_name), R.string.ok);
        }else batteryView.setVisibility(View.GONE);
    }

    @Override
    public void onDeviceUpdated(DeviceItem item) {

    }

    @Override
    public void setPlayer(DevicePlayer player) {
        devicePlayer = player;
    }

    /**
     * Releases the play view's sensor when the camera is switched.
     */
    @Override
    public void onSwitchCamera() {
        if(mPlayView != null)mPlayView.releaseSensor();
    }

    /**
     * Cases match PlayStatus ordinals, not constants, so reordering the enum changes which branch
     * runs. Ordinal 0 shows the PTZ arrows disabled and starts a 3.5 s hide timer. Ordinal 6 hides
     * the cover and enables the arrows. Ordinals 14 to 16, 19 and 20 disable the arrows and stop
     * an active recording. Ordinals 5 and 10 disable them, and 10 also re-checks recording.
     */
    @Override
    public void onStatusChanged(PlayStatus status) {
        switch (status.ordinal()) {
            case 10:
                setItemsEnable(ACTION_GROUP_CONTROL, false);
                updateRecordTime();
                break;

            case 0:
                setItemsEnable(ACTION_GROUP_CONTROL, false);
                if(hasPtzControls()){
                    setItemsVisibility(ACTION_GROUP_CONTROL, View.VISIBLE);
                    playFragment.startTimer(hideTimer, 3500);
                }
                break;

            case 14:
            case 15:
            case 16:
            case 19:
            case 20:
                setItemsEnable(ACTION_GROUP_CONTROL, false);
                if(devicePlayer.getRecordState() == 3) devicePlayer.stopRecord();
                break;

            case 5:
                setItemsEnable(ACTION_GROUP_CONTROL, false);
                break;

            case 6:
                setItemsVisibility(ACTION_GROUP_COVER, View.GONE);
                setItemsEnable(ACTION_GROUP_CONTROL, true);
                updateRecordTime();
                break;
        }
    }

    @Override
    public void onVisibilityModeChanged(int mode) {
        // Only mode 0 allows pinch zoom, and only mode 2 shows the hang-up button; modes 3 and 5
        // leave the talk tip as it was.
        switch (mode){
            case 0:
                talkTipText.setVisibility(GONE);
                hangUpButton.setVisibility(GONE);
                mPlayView.setScaleEnabled(true);
                break;

            case 1:
                talkTipText.setVisibility(GONE);
                hangUpButton.setVisibility(GONE);
                mPlayView.setScaleEnabled(false);
                break;

            case 2:
                talkTipText.setVisibility(GONE);
                hangUpButton.setVisibility(VISIBLE);
                mPlayView.setScaleEnabled(false);
                break;

            case 3:
                hangUpButton.setVisibility(GONE);
                mPlayView.setScaleEnabled(false);
                break;

            case 4:
                talkTipText.setVisibility(GONE);
                hangUpButton.setVisibility(GONE);
                mPlayView.setScaleEnabled(false);
                break;

            case 5:
                hangUpButton.setVisibility(GONE);
                mPlayView.setScaleEnabled(false);
                break;

        }
    }

    @Override
    public void onDisplayConfigChanged(Configuration config) {
        // Any orientation other than portrait, including undefined, is treated as landscape.
        boolean isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;
        setScreenState(isPortrait);
    }

    @Override
    public void bind(final BasePlayFragment playFragment, DevicePlayer player, ActionListener listener) {
        this.playFragment = playFragment;
        this.devicePlayer = player;
        this.actionListener = listener;

        final DeviceItem deviceItem = playFragment.getDeviceItem();

        setDirection(deviceItem);
        if(mPlayView != null && (isDoorbell(deviceItem) || isPtzSupported(deviceItem))){
            mPlayView.setPlayViewMoveListener(new AbsPlayView.PlayViewMoveListener() {
                @Override
                public void canMoveFrame(float x, float y, boolean isVertical) {
                    // Ownership is checked here through is_owner == 1, while other paths call
                    // isOwned(); a drag without either it or the rotation permission only shows a
                    // toast.
                    if (deviceItem.is_owner == 1 || deviceItem.hasPermission("rotation")) {
                        if(isVertical){
                            scheduleDirectionMove(y > 0 ? 3 : 4, 6);
                            handler.sendEmptyMessageDelayed(MSG_REMOVE_MOVE, 266);
                        }else {
                            scheduleDirectionMove(x > 0 ? 1 : 2, 6);
                            handler.sendEmptyMessageDelayed(MSG_REMOVE_MOVE, 800);
                        }
                    } else {
                        AppUtil.showShortToastRes(R.string.permission_not_granted);
                    }
                }
            });
        }
        mPlayView.doseNeedDefaultScaled(playFragment.getDeviceItem().isSupportFullScreenPlay());
        ImageDisplayManager imageDisplayManager = ImageDisplayManager.getInstance();
        // Both the cover and the thumbnail start from the device's image of the fragment's image
        // type, until a preview change or snapshot replaces them.
        imageDisplayManager.displayImage(this.snapImage, playFragment.deviceItem, playFragment.imageType);
        imageDisplayManager.displayImage(this.smallSnapImage, playFragment.deviceItem, playFragment.imageType);
        // Starts with the portrait thumbnail layout; later orientation changes pass through
        // setScreenState.
        setIvSmallSnapGravity(true);
    }

    public AbsPlayView getPlayView() {
        return mPlayView;
    }

    public void setFlSelectedViewSeleted(boolean seleted){
        selectedFrame.setSelected(seleted);
    }

    /**
     * Also sets hasClickListener, after which snapshot message 512 is ignored and only 1024
     * updates the thumbnail.
     */
    public void setFlSelectedViewClickListener(View.OnClickListener listener){
        selectedFrame.setOnClickListener(listener);
        hasClickListener = true;
    }

    /**
     * Replaces any touch listener on the selection frame; every event is handed to the detector so
     * it can recognise a double tap, and the frame consumes an event only when the detector does.
     */
    public void setFlSelectedViewDoubleTapListener(final DoubleTapListener doubleTapListener){
        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(doubleTapListener!=null){
                    doubleTapListener.onDoubleTapped();
                }
                return true;
            }
        });
        selectedFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }
    public static interface DoubleTapListener {
        void onDoubleTapped();
    }
}
