/*
 * Draws the latest frame kept by AbsPlayView into a base rectangle picked by the scale type,
 * enlarged about that rectangle's centre by zoom and shifted by panX/panY. Zoom and pan change
 * only in setZoom, panBy and resetScale, which keep the pan within ±baseRect size × (zoom − 1) / 2
 * and report the position through notifyAngle. One-finger drags, the auto-scroll runnable on the
 * main-thread handler and gyroscope readings all feed panBy. Pinch and double tap feed setZoom,
 * only while scaling is enabled and a single camera is shown. initSensor registers the gyroscope
 * and releaseSensor, also run on detach, unregisters it.
 */
package com.cydedex.support.widget.playview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Live video view. Draws the last frame by the scale type, and on top of that a zoom (pinch,
 * 1..4x) and a pan (drag, arrow buttons through sendAutoScrollMsg, or the gyroscope). A drag on
 * the unzoomed picture goes to the PlayViewMoveListener instead.
 */
public class YuvPlayView extends AbsPlayView {

    /**
     * setZoom clamps every zoom into 1..4.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * 12 px every 30 ms is about 400 px per second of auto-scroll.
     */
    private static final int AUTO_SCROLL_STEP = 12;
    private static final long AUTO_SCROLL_DELAY = 30;

    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private float viewRatio = 16f / 9f;
    private boolean fullscreen = false;
    /**
     * In multi-screen layout the view takes the size its parent offers instead of the ratio
     * height.
     */
    private boolean multiScreen = false;
    private boolean singleCamera = true;
    private boolean scaleEnabled = true;
    /**
     * Read only by setFullscreen.
     */
    private boolean needDefaultScaled = false;

    /** zoom over the base rectangle, 1 = none */
    private float zoom = 1f;
    /** pan of the zoomed picture in pixels, kept so the picture still covers its base rectangle */
    private float panX = 0;
    private float panY = 0;

    private PlayerObserver playerObserver;
    private PlayViewMoveListener moveListener;
    /**
     * Lets a drag report to moveListener at most once per touch; ACTION_DOWN clears it.
     */
    private boolean moveReported = false;
    /**
     * down* hold the touch-down point for the total drag; last* hold the previous event for
     * incremental panning.
     */
    private float downX, downY, lastX, lastY;

    /**
     * NULL stops the auto-scroll chain at its next run.
     */
    private Direction autoScrollDirection = Direction.NULL;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // The chain ends when cancelled or when the picture reaches its edge; checkNeedMove is
            // also false at zoom 1, so unzoomed the arrows do nothing.
            if (autoScrollDirection == Direction.NULL || !checkNeedMove(autoScrollDirection)) {
                return;
            }
            moveBy(autoScrollDirection, AUTO_SCROLL_STEP);
            // Reschedules itself, one step every AUTO_SCROLL_DELAY ms.
            handler.postDelayed(this, AUTO_SCROLL_DELAY);
        }
    };

    private SensorManager sensorManager;
    /**
     * 0 means no earlier reading, so the first event after registering only records its timestamp.
     */
    private long lastSensorTime = 0;
    private final SensorEventListener gyroListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (lastSensorTime != 0) {
                // Sensor timestamps are in nanoseconds; with readings 20 ms apart, a 1 rad/s y
                // rate and a 1080 px wide view, the pan moves 1 × 0.02 × 540 = 10.8 px. The x rate
                // drives vertical pan the same way.
                float dt = (event.timestamp - lastSensorTime) / 1e9f;
                // Turning the phone left (positive y rate) shows more of the left side.
                panBy(event.values[1] * dt * getWidth() / 2f, event.values[0] * dt * getHeight() / 2f);
            }
            lastSensorTime = event.timestamp;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Smooths the frame when it is scaled into drawRect.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF baseRect = new RectF();
    /**
     * Reused on every draw to avoid allocating in onDraw.
     */
    private final RectF drawRect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public YuvPlayView(Context context) {
        this(context, null);
    }

    public YuvPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch event multiplies the current zoom by the detector's factor; setZoom
                // clamps the result.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only for a tap that did not become a double tap, and runs click listeners
                // even when zoom gestures are off.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (gesturesEnabled()) {
                    // Toggles between unzoomed and 2x; any zoom above 1, for example 3.2, goes
                    // straight back to 1.
                    setZoom(zoom > 1f ? 1f : 2f);
                }
                return true;
            }
        });
    }

    public void setScaleType(ScaleType type) {
        scaleType = type;
        invalidate();
    }

    @Override
    public void setViewRatio(float ratio) {
        // Ignores ratios at or below 0 and repeated values, so layout is requested only on a real
        // change.
        if (ratio > 0 && ratio != viewRatio) {
            viewRatio = ratio;
            requestLayout();
        }
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // Entering or leaving full screen always drops back to unzoomed.
        resetScale();
        if (fullscreen && needDefaultScaled) {
            // fillScreen depends on getWidth and getHeight, so it is deferred to a later UI-thread
            // turn instead of using the size the view has now.
            post(new Runnable() {
                @Override
                public void run() {
                    fillScreen();
                }
            });
        }
        requestLayout();
    }

    public void setIsInMultiScreen(boolean multiScreen) {
        this.multiScreen = multiScreen;
        requestLayout();
    }

    /**
     * Only a single camera picture takes zoom and pan gestures.
     */
    public void IsSingleCamera(boolean single) {
        singleCamera = single;
        // Switching to several cameras drops any zoom, since gestures are then off.
        if (!single) {
            resetScale();
        }
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
        // Disabling scaling also drops the current zoom and pan.
        if (!enabled) {
            resetScale();
        }
    }

    /**
     * true makes full screen start zoomed so the picture fills the screen.
     */
    public void doseNeedDefaultScaled(boolean need) {
        needDefaultScaled = need;
    }

    /**
     * Leaves notifyAngle reporting (0, 0), the centre.
     */
    public void resetScale() {
        zoom = 1f;
        panX = 0;
        panY = 0;
        notifyAngle();
        invalidate();
    }

    public void setPlayerObserver(PlayerObserver observer) {
        playerObserver = observer;
    }

    public void setPlayViewMoveListener(PlayViewMoveListener listener) {
        moveListener = listener;
    }

    /**
     * true when the picture is zoomed and can still be panned toward direction.
     */
    public boolean checkNeedMove(Direction direction) {
        // Unzoomed there is no room to pan.
        if (zoom <= 1f) {
            return false;
        }
        float maxX = maxPanX();
        float maxY = maxPanY();
        switch (direction) {
            case LEFT:
                // LEFT pans positive x, moving the picture right to reveal its left part, so it
                // can go on until panX reaches +maxX.
                return panX < maxX;
            case RIGHT:
                return panX > -maxX;
            case UP:
                return panY < maxY;
            case DOWN:
                return panY > -maxY;
            default:
                return false;
        }
    }

    /**
     * Pans toward direction in steps until cancelAutoScroll or the edge.
     */
    public void sendAutoScrollMsg(Direction direction) {
        autoScrollDirection = direction;
        // Removing any pending run keeps a single chain alive when the direction changes; the
        // first step runs on the next handler turn.
        handler.removeCallbacks(autoScroll);
        handler.post(autoScroll);
    }

    public void cancelAutoScroll() {
        autoScrollDirection = Direction.NULL;
        handler.removeCallbacks(autoScroll);
    }

    public void initSensor() {
        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) {
            return;
        }
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            // Cleared so the first reading after registering is not measured against a stale
            // timestamp.
            lastSensorTime = 0;
            sensorManager.registerListener(gyroListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void releaseSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(gyroListener);
        }
        // Also stops auto-scroll, so detaching ends every pan source.
        cancelAutoScroll();
    }

    private boolean gesturesEnabled() {
        // Both flags must be true for pinch, double tap and zoomed drags.
        return scaleEnabled && singleCamera;
    }

    private void moveBy(Direction direction, float step) {
        switch (direction) {
            case LEFT:
                panBy(step, 0);
                break;
            case RIGHT:
                panBy(-step, 0);
                break;
            case UP:
                panBy(0, step);
                break;
            case DOWN:
                panBy(0, -step);
                break;
            default:
                break;
        }
    }

    private void setZoom(float newZoom) {
        // Clamps into 1..4, then panBy(0, 0) pulls the pan into the new range: base width 1000 at
        // zoom 3 allows panX up to 1000; zooming to 2 cuts that to 500, so a panX of 800 becomes
        // 500.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        panBy(0, 0);
    }

    private void fillScreen() {
        computeBaseRect();
        if (baseRect.width() > 0 && baseRect.height() > 0) {
            // Zooms until the base rectangle covers the view: a 4:3 frame fitted in 1920×1080 has
            // a 1440×1080 base, giving max(1.33, 1) = 1.33.
            setZoom(Math.max(getWidth() / baseRect.width(), getHeight() / baseRect.height()));
        }
    }

    private void panBy(float dx, float dy) {
        float maxX = maxPanX();
        float maxY = maxPanY();
        // Adds the step, then clamps each axis to ±max.
        panX = Math.max(-maxX, Math.min(maxX, panX + dx));
        panY = Math.max(-maxY, Math.min(maxY, panY + dy));
        notifyAngle();
        invalidate();
    }

    private float maxPanX() {
        computeBaseRect();
        // Half the extra width the zoom adds: base width 1000 at zoom 2 gives 500, exactly the
        // shift at which the zoomed edge meets the base edge.
        return baseRect.width() * (zoom - 1f) / 2f;
    }

    private float maxPanY() {
        computeBaseRect();
        return baseRect.height() * (zoom - 1f) / 2f;
    }

    private void notifyAngle() {
        if (playerObserver == null) {
            return;
        }
        float maxX = maxPanX();
        float maxY = maxPanY();
        // Maps the pan to −1..1, with the sign flipped: panX at +maxX, showing the left side,
        // reports x = −1. An axis with no room reports 0.
        playerObserver.onAngleChanged(maxX > 0 ? -panX / maxX : 0f, maxY > 0 ? -panY / maxY : 0f);
    }

    private void computeBaseRect() {
        int w = getWidth();
        int h = getHeight();
        baseRect.set(0, 0, w, h);
        // FIT_XY, an unknown video size or an unmeasured view keep the whole view as the base.
        if (scaleType == ScaleType.FIT_XY || videoWidth <= 0 || videoHeight <= 0 || w == 0 || h == 0) {
            return;
        }
        float videoRatio = videoWidth / (float) videoHeight;
        float viewRatioNow = w / (float) h;
        boolean wider = videoRatio > viewRatioNow;
        // Full width when FIT_CENTER meets a wider video or CENTER_CROP a narrower one: in a
        // 1000×1000 view a 16:9 frame fits as 1000×562.5 centred, but crops as 1777.8×1000
        // starting at x = −388.9.
        if ((scaleType == ScaleType.FIT_CENTER) == wider) {
            float dh = w / videoRatio;
            baseRect.set(0, (h - dh) / 2f, w, (h + dh) / 2f);
        } else {
            float dw = h * videoRatio;
            baseRect.set((w - dw) / 2f, 0, (w + dw) / 2f, h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Full screen, multi-screen and an unspecified width use the default measure; otherwise
        // height is width / ratio, e.g. 1080 / (16/9) = 607.
        if (fullscreen || multiScreen || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (width / viewRatio));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Black shows around a letterboxed picture and before the first frame.
        canvas.drawColor(Color.BLACK);
        // Drawing under frameLock keeps setVideoData and setRenderRgb from swapping the bitmap
        // mid-draw.
        synchronized (frameLock) {
            if (frame == null) {
                return;
            }
            computeBaseRect();
            float cx = baseRect.centerX() + panX;
            float cy = baseRect.centerY() + panY;
            float hw = baseRect.width() * zoom / 2f;
            float hh = baseRect.height() * zoom / 2f;
            drawRect.set(cx - hw, cy - hh, cx + hw, cy + hh);
            canvas.save();
            // The clip keeps a zoomed or cropped picture inside the view.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(frame, null, drawRect, paint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps are detected even when zoom gestures are off.
        gestureDetector.onTouchEvent(event);
        if (gesturesEnabled()) {
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moveReported = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Ignores multi-finger moves and moves during a pinch so a pinch does not pan.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    float dx = event.getX() - lastX;
                    float dy = event.getY() - lastY;
                    if (zoom > 1f && gesturesEnabled()) {
                        // Stops parents from taking the drag away while panning.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        panBy(dx, dy);
                    } else if (moveListener != null && !moveReported) {
                        float totalX = event.getX() - downX;
                        float totalY = event.getY() - downY;
                        // 40 dp, e.g. 120 px at density 3.
                        float slop = 40 * getResources().getDisplayMetrics().density;
                        // Reports the total drag from touch-down once it passes slop; a drag of dx
                        // 50, dy −200 gives canMoveFrame(50, 200, true).
                        if (Math.abs(totalX) > slop || Math.abs(totalY) > slop) {
                            moveReported = true;
                            // y is positive for an upward drag
                            moveListener.canMoveFrame(totalX, -totalY, Math.abs(totalY) > Math.abs(totalX));
                        }
                    }
                }
                // Updated on every move, even when nothing acted, so the next pan delta counts
                // only from the previous event.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Parents may intercept again once the gesture ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Claims every event so the rest of the gesture keeps arriving.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the gyroscope and auto-scroll before the view leaves the window.
        releaseSensor();
        super.onDetachedFromWindow();
    }
}
