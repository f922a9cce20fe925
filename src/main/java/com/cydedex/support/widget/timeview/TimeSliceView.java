/*
 * Draws a day of time slices as horizontal bars over a grey background. The setters keep the
 * caller's list reference and redraw. onDraw hands each list to drawSlices with its own band and
 * default colour. drawSlices scales seconds to x by width / 86400.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * One day bar (0..86400 s) with two kinds of sections: camera slices in the top half and
 * notification slices in the bottom half. A slice's own color wins over the default.
 */
public class TimeSliceView extends View {
    private static final float DAY_SECONDS = 86400f;

    private List<TimeSliceItem> cameraSlices;
    private List<TimeSliceItem> notificationSlices;
    private final Paint backgroundPaint = new Paint();
    private final Paint slicePaint = new Paint();

    public TimeSliceView(Context context) {
        this(context, null);
    }

    public TimeSliceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(0xFFEEEEEE);
    }

    public void setCameraSlices(List<TimeSliceItem> slices) {
        cameraSlices = slices;
        invalidate();
    }

    public void setNotificationSlices(List<TimeSliceItem> slices) {
        notificationSlices = slices;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, backgroundPaint);
        drawSlices(canvas, cameraSlices, 0, h / 2f, 0xFF4FC3F7);
        // Without camera slices, the notification band takes the full height instead of only the
        // lower half.
        drawSlices(canvas, notificationSlices, cameraSlices == null ? 0 : h / 2f, h, Color.RED);
    }

    private void drawSlices(Canvas canvas, List<TimeSliceItem> slices, float top, float bottom, int defColor) {
        if (slices == null) {
            return;
        }
        int w = getWidth();
        for (TimeSliceItem item : slices) {
            if (item == null) {
                continue;
            }
            // A color of 0 means the slice takes the band's default colour.
            slicePaint.setColor(item.color != 0 ? item.color : defColor);
            // An end not after the start runs to the end of the day. For example, start 79200 and
            // end 3600 draw from 0.917 w to w.
            long end = item.end > item.start ? item.end : (long) DAY_SECONDS;
            // The end is capped at 86400. For example, with w = 864 a start of 3600 maps to x =
            // 36.
            canvas.drawRect(w * item.start / DAY_SECONDS, top, w * Math.min(end, (long) DAY_SECONDS) / DAY_SECONDS,
                    bottom, slicePaint);
        }
    }
}
