/*
 * Maps each schedule point to a dot on the grid and turns taps on dots into callbacks. setData
 * keeps the view's own copy of the points. onDraw and findPoint place dots with the same pointX
 * and pointY, both shifted by the shared scrollX, so a tap hits the dot drawn under the finger.
 * onTouchEvent sorts each gesture into a drag or a tap, using an 8 dp slop from the down point.
 * Only an ACTION_UP that never passed the slop is hit-tested.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.ui.devset.thermostat.ThermoSchedulePoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Week grid of thermostat schedule points: one row per day (week 0..6), hours 0..24 across. Each
 * point is a dot with its temperature. A tap on a dot reports it; in editable mode the dot is also
 * taken off the grid. With scrolling on, the day is twice the view width and drags scroll it.
 */
public class TimePointView extends View {

    public interface OnPointItemClickListener {
        void onClickItem(ThermoSchedulePoint point);
    }

    private List<ThermoSchedulePoint> points = new ArrayList<>();
    private boolean scrollEnable = false;
    private boolean editable = false;
    private OnPointItemClickListener itemClickListener;
    private float scrollX = 0;
    private float downX;
    private float lastX;
    private boolean moved;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public TimePointView(Context context) {
        this(context, null);
    }

    public TimePointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(density);
        pointPaint.setColor(Color.BLUE);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<ThermoSchedulePoint> points) {
        // The view works on its own list, so removing a tapped dot in editable mode leaves the
        // caller's list untouched; null gives an empty grid.
        this.points = points == null ? new ArrayList<ThermoSchedulePoint>() : new ArrayList<>(points);
        invalidate();
    }

    public void setPointColor(int colorRes) {
        // The argument is a colour resource id, not a colour value.
        pointPaint.setColor(getResources().getColor(colorRes));
        invalidate();
    }

    public void setScrollEnable(boolean enable) {
        scrollEnable = enable;
        // The offset goes back to zero because the allowed scroll range depends on contentWidth,
        // which changes with this flag.
        scrollX = 0;
        invalidate();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setOnItemClickListener(OnPointItemClickListener l) {
        itemClickListener = l;
    }

    private float contentWidth() {
        // A 540 px wide view gets 1080 px of content when scrolling, so 12 hours are visible at a
        // time.
        return scrollEnable ? getWidth() * 2f : getWidth();
    }

    private float rowHeight() {
        return getHeight() / 7f;
    }

    private float pointX(ThermoSchedulePoint p) {
        // Minutes since midnight as a fraction of the day, times the content width. For example,
        // 6:30 is 390/1440 = 0.271; in a 540 px view without scrolling that is x = 146 px, and
        // with scrolling it is 292 px minus scrollX.
        return (p.timePosition * 60 + p.minute) / (24f * 60f) * contentWidth() - scrollX;
    }

    private float pointY(ThermoSchedulePoint p) {
        // Week 0 is the top row, and each dot sits at the vertical centre of its row. With a
        // height of 700 the row is 100, so week 2 gives y = 250.
        return (p.week + 0.5f) * rowHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float row = rowHeight();
        // d = 0..7 draws eight lines bounding seven rows. These lines span only the view width and
        // do not scroll.
        for (int d = 0; d <= 7; d++) {
            canvas.drawLine(0, d * row, getWidth(), d * row, gridPaint);
        }
        // There is one vertical line every two hours, 13 in all, shifted by scrollX like the dots.
        for (int hour = 0; hour <= 24; hour += 2) {
            float x = hour / 24f * contentWidth() - scrollX;
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        // The radius is a third of the row but at most 8 dp. With a 100 px row at density 2 that
        // is min(33.3, 16) = 16 px.
        float radius = Math.min(row / 3f, 8 * density);
        for (ThermoSchedulePoint p : points) {
            float x = pointX(p);
            float y = pointY(p);
            canvas.drawCircle(x, y, radius, pointPaint);
            // The temperature is centred 2 dp above the top of the dot.
            canvas.drawText(String.valueOf(p.temp), x, y - radius - 2 * density, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // downX measures the slop for the whole gesture; lastX gives the step between
                // successive moves.
                downX = lastX = event.getX();
                moved = false;
                // While scrolling is on, the parent may not steal the drag. ACTION_UP and
                // ACTION_CANCEL release this again.
                getParent().requestDisallowInterceptTouchEvent(scrollEnable);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once the slop is passed, moved stays true until the next down, so that gesture
                // can no longer count as a tap.
                if (Math.abs(event.getX() - downX) > 8 * density) {
                    moved = true;
                }
                if (scrollEnable && moved) {
                    // The content moves against the finger and is clamped to 0..contentWidth -
                    // width. For example, with width 540 the maximum is 540; at scrollX 100, a 30
                    // px move right gives 70.
                    scrollX = Math.max(0, Math.min(contentWidth() - getWidth(), scrollX - (event.getX() - lastX)));
                    invalidate();
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (!moved) {
                    ThermoSchedulePoint hit = findPoint(event.getX(), event.getY());
                    if (hit != null) {
                        if (editable) {
                            // The dot leaves the view's list before the listener runs, but the
                            // listener still receives the removed point.
                            points.remove(hit);
                            invalidate();
                        }
                        if (itemClickListener != null) {
                            itemClickListener.onClickItem(hit);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private ThermoSchedulePoint findPoint(float x, float y) {
        // The hit box is, per axis, half a row or 16 dp, whichever is larger.
        float limit = Math.max(rowHeight() / 2f, 16 * density);
        ThermoSchedulePoint best = null;
        float bestDist = Float.MAX_VALUE;
        for (ThermoSchedulePoint p : points) {
            // Among the dots inside the box on both axes, the smallest Manhattan distance wins,
            // and on a tie the earlier point is kept.
            float dist = Math.abs(pointX(p) - x) + Math.abs(pointY(p) - y);
            if (dist < bestDist && Math.abs(pointX(p) - x) < limit && Math.abs(pointY(p) - y) < limit) {
                best = p;
                bestDist = dist;
            }
        }
        return best;
    }
}
