/*
 * Draws a circle, centred and as large as the shorter side, split into two wedges that start at
 * twelve o'clock: first the used share, whose angle comes from the clamped percent, then the free
 * remainder.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A pie of storage: the used percent in one colour, the free rest in another. */
public class StoragePieChart extends View {

    private final Paint usedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint freePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float usedPercent = 0f;

    public StoragePieChart(Context context) {
        this(context, null);
    }

    public StoragePieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        usedPaint.setColor(0xFFFF9800);
        freePaint.setColor(0xFF4CAF50);
    }

    /** percent of the storage in use, 0..100. */
    public void setmUsedStorage(float percent) {
        // Out-of-range input is clamped, so -5 draws no used wedge and 120 draws a full used
        // circle.
        usedPercent = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        float used = 360f * usedPercent / 100f;
        // -90 degrees is twelve o'clock and sweeps run clockwise. At 25% the used wedge spans 90
        // degrees to three o'clock, and the free wedge starts there and sweeps 270.
        canvas.drawArc(oval, -90, used, true, usedPaint);
        canvas.drawArc(oval, -90 + used, 360f - used, true, freePaint);
    }
}
