/*
 * Draws a rounded bar whose filled width and centred label show mProgress as a percentage.
 * setmProgress clamps the value and redraws; setDone runs a ValueAnimator from the current value
 * to 100 through setmProgress and calls the listener when the animation ends.
 */
package com.cydedex.support.widget.timeview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar (0..100) with the percentage drawn on it. setDone runs the bar to 100
 * and then reports the finish.
 */
public class CovedProgressBar extends View {

    public interface OnFinishListener {
        void onFinish();
    }

    private int mProgress = 0;
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CovedProgressBar(Context context) {
        this(context, null);
    }

    public CovedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setColor(0xFFDDDDDD);
        frontPaint.setColor(0xFF2196F3);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setmProgress(int progress) {
        // Values outside 0..100 are clamped: 120 shows 100 and -5 shows 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }


    public void setDone(final OnFinishListener listener) {
        // The animation starts from the value shown at the time of the call.
        ValueAnimator animator = ValueAnimator.ofInt(mProgress, 100);
        // 10 ms per remaining percent, but at least 100 ms: from 40 it runs 600 ms, from 95 or 100
        // it runs 100 ms.
        animator.setDuration(Math.max(100, (100 - mProgress) * 10L));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setmProgress((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A null listener is allowed; the bar still runs to 100.
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of half the height gives both ends a full semicircle.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, backPaint);
        // The filled width is proportional: a 200 px bar at 30 fills 60 px.
        rect.set(0, 0, getWidth() * mProgress / 100f, getHeight());
        canvas.drawRoundRect(rect, radius, radius, frontPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The label is centred on the whole bar, not on the filled part, using the same ascent and
        // descent centring as the wheels.
        canvas.drawText(mProgress + "%", getWidth() / 2f, getHeight() / 2f - (fm.top + fm.bottom) / 2f, textPaint);
    }
}
