/*
 * Lets the user pick a sub-range of a fixed span of milliseconds by dragging two thumbs on a bar.
 * The constructor fixes the span and selects all of it. Touch events pick the nearer thumb and
 * turn finger positions into values through xToValue; the setters clamp each value against the
 * span and the other thumb. onDraw maps both values back to pixels with valueToX. The listener is
 * called on press, on release or cancel, and on each move only after setNotifyWhileDragging(true).
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range of [absoluteMin, absoluteMax] (milliseconds of a
 * video). The thumbs keep at least the minimum cut time apart. The listener hears the range on
 * press and release, and while dragging when asked to.
 */
public class RangeSeekBar extends View {

    public enum Thumb {
        MIN,
        MAX
    }

    /**
     * action is the MotionEvent action: ACTION_DOWN, ACTION_MOVE or ACTION_UP. A cancel is also
     * reported as ACTION_UP. isMin is true only when the MIN thumb is pressed.
     */
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action,
                                         boolean isMin, Thumb pressedThumb);
    }

    private final long absoluteMin;
    private final long absoluteMax;
    private final int barWidth;
    private long selectedMin;
    private long selectedMax;
    /**
     * The smallest gap kept between selectedMin and selectedMax. With 0 the two thumbs may meet.
     */
    private long minCutTime = 0;
    private boolean notifyWhileDragging = false;
    private Thumb pressedThumb = null;
    private OnRangeSeekBarChangeListener listener;

    private final float thumbWidth;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();

    public RangeSeekBar(Context context, long absoluteMin, long absoluteMax, int width) {
        super(context);
        this.absoluteMin = absoluteMin;
        // Forces a span of at least 1 so valueToX never divides by zero. For example, min 5000 and
        // max 5000 become 5000 and 5001.
        this.absoluteMax = Math.max(absoluteMax, absoluteMin + 1);
        this.barWidth = width;
        selectedMin = absoluteMin;
        selectedMax = this.absoluteMax;
        thumbWidth = 12 * context.getResources().getDisplayMetrics().density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        thumbPaint.setColor(Color.WHITE);
        shadePaint.setColor(0x99000000);
    }

    public void setSelectedMinValue(long value) {
        // The upper bound is checked first, then absoluteMin wins. With selectedMax 10000,
        // minCutTime 2000 and value 9000, the result is min(9000, 8000) = 8000.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax - minCutTime));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin + minCutTime));
        invalidate();
    }

    public long getSelectedMinValue() {
        return selectedMin;
    }

    public long getSelectedMaxValue() {
        return selectedMax;
    }

    /**
     * The current selection is not re-clamped here. The new gap only takes effect at the next
     * setSelected call.
     */
    public void setMin_cut_time(long minCutTime) {
        this.minCutTime = minCutTime;
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no height given by the parent, the bar is four thumb widths tall.
            height = (int) (thumbWidth * 4);
        }
        // A positive width passed to the constructor overrides the width the parent offers.
        setMeasuredDimension(barWidth > 0 ? barWidth : MeasureSpec.getSize(widthMeasureSpec), height);
    }

    private float valueToX(long value) {
        // One thumb width is kept free at each end, so the thumbs drawn outside the selection stay
        // on screen. With width 300 and thumb 12, usable is 276, and a value at half the span
        // lands at 12 + 138 = 150.
        float usable = getWidth() - 2 * thumbWidth;
        return thumbWidth + usable * (value - absoluteMin) / (float) (absoluteMax - absoluteMin);
    }

    private long xToValue(float x) {
        float usable = getWidth() - 2 * thumbWidth;
        if (usable <= 0) {
            return absoluteMin;
        }
        // Touches past either end clamp to the ends of the span.
        float fraction = Math.max(0f, Math.min(1f, (x - thumbWidth) / usable));
        return absoluteMin + (long) (fraction * (absoluteMax - absoluteMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        int h = getHeight();
        // The MIN thumb sits left of minX and the MAX thumb right of maxX. Shade covers what lies
        // outside both thumbs.
        canvas.drawRect(0, 0, minX - thumbWidth, h, shadePaint);
        canvas.drawRect(maxX + thumbWidth, 0, getWidth(), h, shadePaint);
        canvas.drawRect(minX, 0, maxX, h, framePaint);
        canvas.drawRect(minX - thumbWidth, 0, minX, h, thumbPaint);
        canvas.drawRect(maxX, 0, maxX + thumbWidth, h, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                // Distances are measured to each thumb's centre: half a thumb left of minX, and
                // half a thumb right of maxX.
                float toMin = Math.abs(x - (valueToX(selectedMin) - thumbWidth / 2));
                float toMax = Math.abs(x - (valueToX(selectedMax) + thumbWidth / 2));
                // Returning false on a down far from both thumbs means the view gets no more
                // events of that gesture.
                if (Math.min(toMin, toMax) > thumbWidth * 2) {
                    return false;
                }
                // On a tie the MIN thumb wins.
                pressedThumb = toMin <= toMax ? Thumb.MIN : Thumb.MAX;
                // Keeps parents such as scrolling containers from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                notifyListener(MotionEvent.ACTION_DOWN);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == null) {
                    return false;
                }
                if (pressedThumb == Thumb.MIN) {
                    // The finger is at the thumb's centre, half a thumb left of minX, so half a
                    // thumb is added back before converting.
                    setSelectedMinValue(xToValue(event.getX() + thumbWidth / 2));
                } else {
                    setSelectedMaxValue(xToValue(event.getX() - thumbWidth / 2));
                }
                if (notifyWhileDragging) {
                    notifyListener(MotionEvent.ACTION_MOVE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == null) {
                    return false;
                }
                // Listeners are notified before pressedThumb is cleared, so they still learn which
                // thumb was released.
                notifyListener(MotionEvent.ACTION_UP);
                pressedThumb = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax, action,
                    pressedThumb == Thumb.MIN, pressedThumb);
        }
    }
}
