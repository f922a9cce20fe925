/*
 * Draws a battery in code on each frame: a rounded outline, a small solid cap on the right, and an
 * inner bar whose length is the percentage. The sizes are derived from the view size and the
 * density-based stroke width. setProgress is the only input; it clamps the value and triggers a
 * redraw.
 */
package com.cydedex.support.widget.lowpower;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery outline filled to the battery percentage: red at 20 and below, else white.
 */
public class BatteryLeavelView extends View {

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF body = new RectF();
    private int progress = 0;

    public BatteryLeavelView(Context context) {
        this(context, null);
    }

    public BatteryLeavelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        outlinePaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    /** 0..100. */
    public void setProgress(int progress) {
        // Out-of-range input is clamped, so 150 draws full and −5 draws empty.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (24 * density), widthMeasureSpec),
                resolveSize((int) (12 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = outlinePaint.getStrokeWidth();
        // The cap takes 1/12 of the width. The body is inset by one stroke width on each side from
        // the view edges and the cap, so the stroked outline is not cut off.
        float capWidth = getWidth() / 12f;
        body.set(stroke, stroke, getWidth() - capWidth - stroke, getHeight() - stroke);
        canvas.drawRoundRect(body, stroke * 2, stroke * 2, outlinePaint);
        // The cap covers the middle third of the height.
        float capTop = getHeight() / 3f;
        fillPaint.setColor(Color.WHITE);
        canvas.drawRect(body.right, capTop, getWidth(), getHeight() - capTop, fillPaint);
        // Leaves a two-stroke gap between the outline and the level bar.
        float gap = stroke * 2;
        float innerWidth = body.width() - gap * 2;
        fillPaint.setColor(progress <= 20 ? Color.RED : Color.WHITE);
        // Example: at density 2 the stroke is 2; with width 48 and height 24 the cap is 4 wide,
        // the body runs from x 2 to 42, and the inner width is 32. At 50 per cent the bar runs
        // from x 6 to 22 and is white; at 20 it would be red.
        canvas.drawRect(body.left + gap, body.top + gap, body.left + gap + innerWidth * progress / 100f,
                body.bottom - gap, fillPaint);
    }
}
