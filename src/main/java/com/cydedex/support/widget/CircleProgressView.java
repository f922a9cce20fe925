/*
 * Draws, in code, a grey full ring, a blue arc over it and centred lines of text. In progress mode
 * the arc starts at twelve o'clock and sweeps in proportion to progress. In spinning mode a fixed
 * 60° arc is drawn at spinAngle, which the spin runnable advances and redraws on a timer.
 * startTimer, stopTimer and detaching share the spinning flag, which both decides what onDraw
 * draws and keeps the runnable from being posted twice.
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
 * A progress ring (0..100) with a text of one or more lines in the middle. startTimer turns a
 * short arc round the ring until stopTimer, for waits of unknown length.
 */
public class CircleProgressView extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;
    private String text = "";
    private boolean spinning = false;
    private float spinAngle = 0f;

    private final Runnable spin = new Runnable() {
        @Override
        public void run() {
            // 12° every 40 ms is 300° a second, one turn in 1.2 s; the modulo keeps the angle
            // within 0..360.
            spinAngle = (spinAngle + 12f) % 360f;
            invalidate();
            postDelayed(this, 40);
        }
    };

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(0xFFE0E0E0);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFF2196F3);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void startTimer() {
        // Guarded so that repeated calls don't start a second, faster chain of posts.
        if (!spinning) {
            spinning = true;
            post(spin);
        }
    }

    public void stopTimer() {
        spinning = false;
        removeCallbacks(spin);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the pending frame so the self-reposting runnable does not outlive the window.
        stopTimer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = ringPaint.getStrokeWidth();
        // One stroke is taken off so that the stroke, centred on the oval, stays inside the view:
        // e.g. 100×80 px with a 12 px stroke gives a 68 px circle at left 16, top 6.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        if (spinning) {
            canvas.drawArc(oval, spinAngle - 90, 60, false, arcPaint);
        } else {
            // E.g. progress 25 sweeps 90°, from 12 to 3 o'clock.
            canvas.drawArc(oval, -90, 360f * progress / 100f, false, arcPaint);
        }
        String[] lines = text.split("\n");
        float lineHeight = textPaint.getFontSpacing();
        // The first baseline is raised by half the block's extra lines, and the ascent/descent
        // term centres a line on its baseline; with 3 lines the middle one is centred and the
        // first sits one line spacing above it.
        float y = getHeight() / 2f - lineHeight * (lines.length - 1) / 2f - (textPaint.ascent() + textPaint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, getWidth() / 2f, y, textPaint);
            y += lineHeight;
        }
    }
}
