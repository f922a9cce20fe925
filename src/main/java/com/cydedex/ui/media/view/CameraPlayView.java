/*
 * Wraps a YuvPlayView and passes ratio, full-screen, snapshot and zoom calls on to it. Taps on the
 * frame reach the listeners through a GestureDetector that is fed from onInterceptTouchEvent. The
 * player callbacks reset the zoom on some status changes and on a preview change, and an
 * orientation change switches full screen and the picture's height. stopPlayView hides the
 * picture, and the next onVideoFrame shows it again.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;

/**
 * The video area of the live and playback screens: a YuvPlayView that fills this frame. It keeps
 * the video's width/height ratio in portrait and fills the screen in landscape.
 */
public class CameraPlayView extends FrameLayout implements CameraViewCallback {

    /**
     * Called only while setSingleScreen(true, ...) has installed it.
     */
    public interface SingleScreenListener {
        void openPlayer();

        void openFullScreenPlayer();
    }

    /**
     * When set, a double tap also clears the picture's zoom before this is called.
     */
    public interface DoubleTapListener {
        void onPlayerReset();
    }

    private final YuvPlayView playView;
    private DevicePlayer player;
    private BasePlayFragment fragment;
    private SingleScreenListener singleScreenListener;
    private DoubleTapListener doubleTapListener;
    /**
     * Sees every touch that passes through this frame but never consumes it by itself.
     */
    private final GestureDetector gestureDetector;

    public CameraPlayView(Context context) {
        this(context, null);
    }

    public CameraPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playView = new YuvPlayView(context);
        // Height wraps the content in portrait. onDisplayConfigChanged switches it to MATCH_PARENT
        // in landscape and back.
        addView(playView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // GestureDetector confirms a single tap only after the double-tap timeout passes with
            // no second tap, so a double tap never also opens the player.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleScreenListener != null) {
                    singleScreenListener.openPlayer();
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (singleScreenListener != null) {
                    singleScreenListener.openFullScreenPlayer();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Without a double-tap listener the gesture does nothing, and the zoom is left as
                // it is.
                if (doubleTapListener != null) {
                    playView.resetScale();
                    doubleTapListener.onPlayerReset();
                    return true;
                }
                return false;
            }
        });
    }

    public AbsPlayView getPlayView() {
        return playView;
    }

    public Bitmap getSnapBitmap(int width, int height) {
        return playView.getSnapBitmap(width, height);
    }

    public void setViewRatio(float ratio) {
        playView.setViewRatio(ratio);
    }

    public void setFullscreen(boolean fullscreen) {
        playView.setFullscreen(fullscreen);
    }

    /** Clears the zoom and pan of the picture. */
    public void resetView() {
        playView.resetScale();
    }

    /**
     * Hides the video until the next frame arrives (the stream stopped or is being switched).
     */
    public void stopPlayView() {
        // The zoom is reset before hiding, so the next stream starts unzoomed.
        playView.resetScale();
        playView.setVisibility(INVISIBLE);
    }

    /**
     * A decoded frame arrived (with its time, type or rate): the video shows again.
     */
    public void onVideoFrame(int frameInfo) {
        // Visibility is checked here, but the change is posted to the view's message queue. If
        // several frames arrive before it runs, each may post again, which only sets VISIBLE
        // again.
        if (playView.getVisibility() != VISIBLE) {
            post(new Runnable() {
                @Override
                public void run() {
                    playView.setVisibility(VISIBLE);
                }
            });
        }
    }

    /**
     * Drops both listeners, so taps after release do nothing.
     */
    public void release() {
        playView.releaseSensor();
        singleScreenListener = null;
        doubleTapListener = null;
    }

    /**
     * In single-screen mode a tap opens the channel's player, a long press its full-screen player.
     */
    public void setSingleScreen(boolean single, SingleScreenListener listener) {
        // Passing single as false clears the listener even if one is given, so taps and long
        // presses are then ignored.
        singleScreenListener = single ? listener : null;
    }

    public void setFlSelectedViewDoubleTapListener(DoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector watches the event first. The parent's interception result is returned
        // unchanged, so children still get their touches.
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void bind(BasePlayFragment controller, DevicePlayer player, ActionListener listener) {
        this.fragment = controller;
        this.player = player;
        DeviceItem device = controller.getDeviceItem();
        // The 9:16 check comes first, so a device reporting both ratios gets 9/16. With no device,
        // or neither ratio, the view's ratio is left unchanged.
        if (device != null && device.is_9vs16_Device()) {
            playView.setViewRatio(9f / 16f);
        } else if (device != null && device.is_4vs3_Device()) {
            playView.setViewRatio(4f / 3f);
        }
        // Default scaling follows full-screen play support and is off when there is no device.
        playView.doseNeedDefaultScaled(device != null && device.isSupportFullScreenPlay());
    }

    @Override
    public void setPlayer(DevicePlayer player) {
        this.player = player;
    }

    @Override
    public void onStatusChanged(PlayStatus status) {
        // Only a date change, offline and camera-off reset the zoom; other statuses leave the
        // picture as it is.
        switch (status) {
            case STATUS_CHANGE_DATE:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
                playView.resetScale();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSwitchCamera() {
        playView.releaseSensor();
    }

    @Override
    public void onPreviewChanged(int flag) {
        playView.resetScale();
    }

    @Override
    public void onDeviceUpdated(DeviceItem item) {
    }

    @Override
    public void onMessage(int msg, Message arg) {
    }

    @Override
    public void onVisibilityModeChanged(int mode) {
    }

    @Override
    public void onDisplayConfigChanged(Configuration config) {
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        playView.setFullscreen(landscape);
        // The existing params are changed and set back so the view is laid out again; any
        // orientation that is not landscape gets WRAP_CONTENT.
        ViewGroup.LayoutParams lp = playView.getLayoutParams();
        lp.height = landscape ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        playView.setLayoutParams(lp);
    }

    @Override
    public void onPlayResult(int what, boolean success, String msg) {
    }

    @Override
    public void onPlayError(int what, String msg) {
    }

    @Override
    public void onFrameSizeChanged(int what, int value) {
    }
}
