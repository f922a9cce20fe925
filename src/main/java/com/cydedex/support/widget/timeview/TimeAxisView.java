/*
 * Draws a horizontal time ruler centred on currTime, in milliseconds between beginTime and
 * endTime, at scale milliseconds per pixel. timeToX maps any time to a screen x; onDraw uses it
 * for the section bars, the tick labels and the baseline, while the indicator stays at the centre.
 * Every touch event goes first to a ScaleGestureDetector for pinches, then to single-finger drag
 * handling that shifts currTime; results are reported through three optional listeners. While
 * touching is set, scrollToTime is ignored so outside updates do not fight the finger, and while
 * zooming is set, drags do not move the time.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.cydedex.common.TimeRange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Horizontal time ruler. The centre line marks the current time; dragging moves it within the
 * range, pinching changes the scale (milliseconds per pixel). Sections are drawn as bars, given as
 * seconds from the range begin.
 */
public class TimeAxisView extends View {

    public interface OnTimeChangeListener {
        /**
         * Called for each drag step with MODE_DRAG and for each pinch step with MODE_ZOOM.
         */
        void onScroll(long time, int mode);
    }

    public interface OnTimeDragListener {
        /**
         * onTouchStart fires on finger down and onDragFinish on up or cancel, also after a tap or
         * a pinch.
         */
        void onTouchStart(long startTime);

        void onDragFinish(long playTime);
    }

    public interface OnTimeZoomListener {
        void onZoomStart();

        void onZoomFinish();
    }

    /** onScroll mode while dragging */
    public static final int MODE_DRAG = 0;
    /** onScroll mode while zooming */
    public static final int MODE_ZOOM = 1;

    private static final float MIN_SCALE = 50f;
    private static final float MAX_SCALE = 600000f;
    /**
     * Colours go by the index of each list in sections, so a fourth list reuses the first colour.
     */
    private static final int[] SECTION_COLORS = {0xFF4FC3F7, 0xFFFF7043, 0xFF66BB6A};

    private long beginTime = 0;
    /**
     * Until setTimeRange is called, the range spans one day starting at millisecond 0.
     */
    private long endTime = 24 * 3600 * 1000L;
    private long currTime = 0;
    /** milliseconds per pixel */
    private float scale = 60000f;
    private boolean dragEnabled = true;
    private boolean showIndicator = true;
    private boolean touching = false;
    private boolean zooming = false;
    private float lastX;
    /**
     * Each inner list is drawn in its own colour; items hold seconds from beginTime.
     */
    private List<List<TimeSliceItem>> sections;

    private OnTimeChangeListener timeChangeListener;
    private OnTimeDragListener timeDragListener;
    private OnTimeZoomListener zoomListener;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sectionPaint = new Paint();
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private ScaleGestureDetector scaleDetector;

    public TimeAxisView(Context context) {
        this(context, null);
    }

    public TimeAxisView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        indicatorPaint.setColor(0xFFFF5722);
        indicatorPaint.setStrokeWidth(2 * density);
        // The range's millis are device wall time in a zero-offset zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // zooming stays set until the next down, up or cancel, so the finger left after a
                // pinch does not start dragging.
                zooming = true;
                if (zoomListener != null) {
                    zoomListener.onZoomStart();
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // A factor above 1 means the fingers spread, which lowers the milliseconds per
                // pixel and zooms in: 60000 / 2 = 30000.
                setStretchScale(scale / detector.getScaleFactor());
                if (timeChangeListener != null) {
                    // The centre time does not change during a zoom; it is reported so that
                    // listeners can follow the new scale.
                    timeChangeListener.onScroll(currTime, MODE_ZOOM);
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (zoomListener != null) {
                    zoomListener.onZoomFinish();
                }
            }
        });
    }

    public void setTimeRange(TimeRange range, long endTime) {
        // The end comes from the separate argument; an end before the begin collapses the range to
        // its begin.
        this.beginTime = range.getBeginMillis();
        this.endTime = Math.max(endTime, beginTime);
        // Re-clamping keeps the centre inside the new range.
        currTime = clamp(currTime);
        invalidate();
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getCurrTime() {
        return currTime;
    }

    /**
     * Ignored while the user's finger is on the axis.
     */
    public void scrollToTime(long time) {
        if (touching) {
            return;
        }
        currTime = clamp(time);
        invalidate();
    }

    public void setSectionByOfftime(List<List<TimeSliceItem>> sections) {
        // The list is kept and read on every draw.
        this.sections = sections;
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void showTimeIndicator(boolean show) {
        showIndicator = show;
        invalidate();
    }

    /**
     * Sets the scale in milliseconds per pixel, kept within 50 ms..10 min.
     */
    public void setStretchScale(float scale) {
        this.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        invalidate();
    }

    /**
     * Clears the sections drawn from a clip selection.
     */
    public void removeClipTimeRegion() {
        sections = null;
        invalidate();
    }

    public void setOnTimeChangeListener(OnTimeChangeListener l) {
        timeChangeListener = l;
    }

    public void setOnTimeDragListener(OnTimeDragListener l) {
        timeDragListener = l;
    }

    public void setOnTouchZoomListener(OnTimeZoomListener l) {
        zoomListener = l;
    }

    private long clamp(long time) {
        return Math.max(beginTime, Math.min(endTime, time));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With dragging off, events are refused; an up or cancel still clears the flags if a touch
        // was in progress, so scrollToTime is not blocked afterwards.
        if (!dragEnabled) {
            int action = event.getActionMasked();
            if (touching && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                touching = false;
                zooming = false;
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        }
        // The detector sees each event first, so onScaleBegin can set zooming before the move in
        // the same event is handled.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                zooming = false;
                lastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                if (timeDragListener != null) {
                    timeDragListener.onTouchStart(currTime);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single finger outside a pinch moves the time.
                if (!zooming && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastX;
                    lastX = event.getX();
                    if (dx != 0) {
                        // The content follows the finger: moving right by 10 px at 60000 ms/px
                        // moves currTime 600000 ms (10 minutes) earlier.
                        currTime = clamp(currTime - (long) (dx * scale));
                        if (timeChangeListener != null) {
                            timeChangeListener.onScroll(currTime, MODE_DRAG);
                        }
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                if (timeDragListener != null) {
                    timeDragListener.onDragFinish(currTime);
                }
                zooming = false;
                break;
        }
        return true;
    }

    private float timeToX(long time) {
        // With a width of 1000 and 60000 ms/px, a time 30 minutes after currTime maps to 500 +
        // 1800000 / 60000 = 530.
        return getWidth() / 2f + (time - currTime) / scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float barTop = h * 0.45f;
        float barBottom = h * 0.75f;

        if (sections != null) {
            for (int i = 0; i < sections.size(); i++) {
                List<TimeSliceItem> list = sections.get(i);
                if (list == null) {
                    continue;
                }
                sectionPaint.setColor(SECTION_COLORS[i % SECTION_COLORS.length]);
                for (TimeSliceItem item : list) {
                    // Item seconds are turned into milliseconds after beginTime, and each bar is
                    // clipped to the view edges.
                    float left = Math.max(0, timeToX(beginTime + item.start * 1000L));
                    float right = Math.min(w, timeToX(beginTime + item.end * 1000L));
                    if (right > left) {
                        canvas.drawRect(left, barTop, right, barBottom, sectionPaint);
                    }
                }
            }
        }

        // ticks: pick a step so that labels stay about 80 px apart
        long[] steps = {60000L, 300000L, 600000L, 1800000L, 3600000L, 7200000L, 21600000L};
        // The largest step is the fallback when no step is wide enough, which happens at large
        // scales.
        long step = steps[steps.length - 1];
        for (long s : steps) {
            // Takes the first step whose spacing is at least 40 dp: at density 2 and 60000 ms/px
            // the spacings are 1, 5, 10, 30, 60 and 120 px, so the 2-hour step is chosen.
            if (s / scale >= 80 * getResources().getDisplayMetrics().density / 2) {
                step = s;
                break;
            }
        }
        // Starts at the left edge or at beginTime, whichever is later, rounded down to a whole
        // number of steps from beginTime, so ticks line up with the range begin: begin 0, left
        // edge 13:47 and a 30-minute step give 13:30.
        long first = beginTime + ((Math.max(currTime - (long) (w / 2f * scale), beginTime) - beginTime) / step) * step;
        // Drawing stops at endTime or at the first tick past the right edge, whichever comes
        // first.
        for (long t = first; t <= endTime; t += step) {
            float x = timeToX(t);
            if (x > w) {
                break;
            }
            canvas.drawLine(x, 0, x, h * 0.2f, linePaint);
            canvas.drawText(timeFormat.format(new Date(t)), x, h * 0.38f, textPaint);
        }
        // The baseline covers only the range, clipped to the view.
        canvas.drawLine(Math.max(0, timeToX(beginTime)), barBottom, Math.min(w, timeToX(endTime)), barBottom, linePaint);

        if (showIndicator) {
            // The indicator is drawn last so that it lies over the bars and the ticks.
            canvas.drawLine(w / 2f, 0, w / 2f, h, indicatorPaint);
        }
    }
}
