/*
 * Lays the labels out in equal cells across the view's width, one circle per cell, and maps a
 * finished tap back to a cell the same way. The selected index is drawn filled blue with white
 * text and the rest as grey outlines; an index of -1, or any index out of range, highlights none.
 * A tap only reports, and the selection changes only through setSelect.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of round labels (e.g. the days of the week) of which one is selected. A tap on a circle
 * reports its index through CircularClick; the caller decides whether to select it.
 */
public class CircularView extends View {

    public interface CircularClick {
        void click(int selected);
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] labels = new String[0];
    private int selected = -1;
    private CircularClick listener;

    public CircularView(Context context) {
        this(context, null);
    }

    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        circlePaint.setStrokeWidth(1.5f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(String[] labels) {
        this.labels = labels == null ? new String[0] : labels;
        requestLayout();
        invalidate();
    }

    public void setSelect(int index) {
        selected = index;
        invalidate();
    }

    public void setOnCircularClick(CircularClick listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Without an exact width the screen width is taken, capped by an at-most limit; the height
        // defaults to 48dp.
        int width = resolveSize(getResources().getDisplayMetrics().widthPixels, widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (48 * density), heightMeasureSpec));
    }

    private float cellWidth() {
        // Zero when there are no labels; onTouchEvent returns before dividing in that case.
        return labels.length == 0 ? 0 : (float) getWidth() / labels.length;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellWidth();
        // Half the smaller of cell width and height, less two strokes: e.g. 7 labels over 700 px,
        // 96 px high, with a 3 px stroke give cell 100 and radius 48 − 6 = 42.
        float radius = Math.min(cell, getHeight()) / 2 - circlePaint.getStrokeWidth() * 2;
        float cy = getHeight() / 2f;
        // Shifts the baseline so the middle of the text sits on the circle's centre.
        float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < labels.length; i++) {
            float cx = cell * i + cell / 2;
            if (i == selected) {
                // Style and colours are set again for each circle because the two paints are
                // shared by every pass of the loop.
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setColor(0xFF2196F3);
                textPaint.setColor(Color.WHITE);
            } else {
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setColor(Color.LTGRAY);
                textPaint.setColor(Color.DKGRAY);
            }
            canvas.drawCircle(cx, cy, radius, circlePaint);
            canvas.drawText(labels[i], cx, textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (labels.length == 0) {
            return false;
        }
        // Returning true for every event below keeps the gesture coming to this view, so the UP
        // arrives here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // E.g. x 250 with 100 px cells gives index 2; an x past the right edge gives an index
            // at or over the count and is dropped.
            int index = (int) (event.getX() / cellWidth());
            if (index >= 0 && index < labels.length && listener != null) {
                listener.click(index);
            }
        }
        return true;
    }
}
