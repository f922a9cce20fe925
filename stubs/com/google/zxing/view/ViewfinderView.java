/*
 * Draws only a dimmed mask and a white outline around the scan frame; the zxing sample's
 * viewfinder also draws a scanning laser line and marks possible result points.
 */
package com.google.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import c.b.d.v.c_2;

/**
 * Stand-in for the zxing camera glue's ViewfinderView (no registry serves the glue): darkens the
 * camera preview outside the scan frame and outlines the frame. case_() redraws it.
 */
public final class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void case_() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = c_2.for_() == null ? null : c_2.for_().getFramingRect();
        if (frame == null) {
            return;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        Rect inView = new Rect(frame);
        inView.offset(-location[0], -location[1]);
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, inView.top, paint);
        canvas.drawRect(0, inView.top, inView.left, inView.bottom, paint);
        canvas.drawRect(inView.right, inView.top, width, inView.bottom, paint);
        canvas.drawRect(0, inView.bottom, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(inView, paint);
    }
}
