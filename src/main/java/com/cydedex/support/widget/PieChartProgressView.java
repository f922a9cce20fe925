/*
 * Draws a white outline circle in the largest centred square that fits, and inside it a
 * translucent white pie wedge that starts at 12 o'clock and runs clockwise over the progress
 * percentage of the circle; setProgress clamps to 0..100 and redraws.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A download progress (0..100) drawn as a filling pie inside a ring. */
public class PieChartProgressView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;

    public PieChartProgressView(Context context) {
        this(context, null);
    }

    public PieChartProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(0xFFFFFFFF);
        piePaint.setStyle(Paint.Style.FILL);
        piePaint.setColor(0xCCFFFFFF);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = ringPaint.getStrokeWidth();
        // Reduced by one stroke width so the ring's stroke, which is centred on the oval, stays
        // inside the view.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawOval(oval, ringPaint);
        // Inset by two strokes, which leaves a gap of one and a half strokes between the ring's
        // inner edge and the pie.
        float inset = stroke * 2;
        oval.inset(inset, inset);
        // -90 is 12 o'clock, so progress 25 sweeps 90 degrees to 3 o'clock; useCenter true closes
        // the wedge through the centre.
        canvas.drawArc(oval, -90, 360f * progress / 100f, true, piePaint);
    }
}
