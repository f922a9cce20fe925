package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Where a panned wide-angle picture is looking: a frame for the whole picture and a smaller box
 * for the part on screen. setAngle takes the pan of each axis from -1 (one edge) to 1 (the other),
 * 0 being the middle.
 */
public class AngleIndicator extends View {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float angleX = 0f;
    private float angleY = 0f;

    public AngleIndicator(Context context) {
        this(context, null);
    }

    public AngleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(0xCCFFFFFF);
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setColor(0x99FFFFFF);
    }

    public void setAngle(float x, float y) {
        angleX = Math.max(-1f, Math.min(1f, x));
        angleY = Math.max(-1f, Math.min(1f, y));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = framePaint.getStrokeWidth();
        rect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawRect(rect, framePaint);
        // The box is half the frame on each axis; its centre moves over the other half.
        float boxW = rect.width() / 2;
        float boxH = rect.height() / 2;
        float cx = rect.centerX() + angleX * (rect.width() - boxW) / 2;
        float cy = rect.centerY() + angleY * (rect.height() - boxH) / 2;
        canvas.drawRect(cx - boxW / 2, cy - boxH / 2, cx + boxW / 2, cy + boxH / 2, boxPaint);
    }
}
