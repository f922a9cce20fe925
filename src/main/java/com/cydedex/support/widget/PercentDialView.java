/*
 * Draws a grey 270-degree track and, over it, a blue arc on the same circle whose length follows
 * the percentage, then the integer value centred in the circle with the unit text to its right.
 * The three setters store their value and call invalidate, so the next onDraw uses them. The
 * percent is clamped to 0..100, and a null unit becomes empty. The preferred size is a 180dp
 * square, and the dial fits inside the smaller side of the view.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial of 270 degrees filled to a percentage, with a value and its unit in the middle (e.g. a
 * humidity of 45 with "%", or a temperature with its degree sign).
 */
public class PercentDialView extends View {

    /**
     * Canvas angles run clockwise from 3 o'clock, so 135 is down-left, and sweeping 270 ends at
     * 45, down-right, leaving the gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int percent = 0;
    private int value = 0;
    private String unit = "";

    public PercentDialView(Context context) {
        this(context, null);
    }

    public PercentDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(10 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(0xFFE0E0E0);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(10 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFF2196F3);
        valuePaint.setColor(Color.DKGRAY);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(40 * scaled);
        unitPaint.setColor(Color.GRAY);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTextSize(16 * scaled);
    }

    /** 0..100; values outside are drawn as the nearest end. */
    public void setPercent(int percent) {
        // For example, 130 becomes 100 and -5 becomes 0, so the arc never runs past the end of the
        // track.
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    public void setTextValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setTextUnit(String unit) {
        this.unit = unit == null ? "" : unit;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (180 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by one stroke width on each side, so the 10dp stroke, centred on the
        // oval's edge, stays inside the view.
        float inset = arcPaint.getStrokeWidth();
        // For a 360 by 360 view at density 2, the stroke is 20, so the side is 320 and left and
        // top are 20.
        float side = Math.min(getWidth(), getHeight()) - inset * 2;
        float left = (getWidth() - side) / 2;
        float top = (getHeight() - side) / 2;
        oval.set(left, top, left + side, top + side);
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, trackPaint);
        if (percent > 0) {
            // The sweep scales with the percent; for example, 45 sweeps 270 * 45 / 100 = 121.5
            // degrees.
            canvas.drawArc(oval, START_ANGLE, SWEEP * percent / 100f, false, arcPaint);
        }
        String text = String.valueOf(value);
        // Ascent is negative, so the baseline moves down until the number's vertical middle sits
        // on the circle centre.
        float textY = oval.centerY() - (valuePaint.descent() + valuePaint.ascent()) / 2;
        canvas.drawText(text, oval.centerX(), textY, valuePaint);
        float textWidth = valuePaint.measureText(text);
        // The unit starts at the number's right edge (half its width right of the centre, as the
        // number is centred), and its baseline is raised by half the number's ascent.
        canvas.drawText(unit, oval.centerX() + textWidth / 2, textY + valuePaint.ascent() / 2, unitPaint);
    }
}
