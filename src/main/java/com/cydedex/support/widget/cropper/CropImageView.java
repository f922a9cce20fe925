/*
 * Stores the rectangle as ratios of the picture, so it keeps its place when the view or mode
 * changes, and converts to pixels only to draw, hit-test and report. A touch down picks a corner,
 * the whole, or nothing, via handleAt. Each move turns the pixel step into ratios, and drag
 * applies it with clamps; up and cancel end the drag. The CropTouchStatus, if set, hears each down
 * and each up or cancel.
 */
package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The detection area as a rectangle over the live picture: dragging a corner resizes it, dragging
 * inside moves it; it stays inside the picture and no smaller than a minimum. Outside it the
 * picture is dimmed. It starts as the middle half of the picture. With full screen off the picture
 * is the 16:9 band in the middle of the view.
 */
public class CropImageView extends View {

    /**
     * Display density, kept to size the frame stroke, the corner dots and the touch reach in dp.
     */
    private final float density;
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The rectangle as ratios of the picture: left, top, right, bottom. */
    private final RectF area = new RectF(0.25f, 0.25f, 0.75f, 0.75f);
    private boolean fullScreen = false;
    private CropTouchStatus touchStatus;
    /** 0..3 a corner (top-left, top-right, bottom-right, bottom-left), 4 the whole, -1 none. */
    private int dragging = -1;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x88000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        cornerPaint.setColor(Color.WHITE);
    }

    /** The picture's area in a view of the given size. */
    static RectF pictureArea(int width, int height, boolean fullScreen) {
        // A zero-size view, before layout, gets an empty rectangle here rather than a band.
        if (fullScreen || width <= 0) {
            return new RectF(0, 0, width, height);
        }
        // The band height is 9/16 of the width, capped at the view height. In 1080 by 1920 it is
        // 607.5 px starting at 656.25; in a view wider than 16:9 the band is the whole view.
        float h = Math.min(height, width * 9f / 16f);
        float top = (height - h) / 2;
        return new RectF(0, top, width, top + h);
    }

    private RectF picture() {
        return pictureArea(getWidth(), getHeight(), fullScreen);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        invalidate();
    }

    public void setTouchStatus(CropTouchStatus touchStatus) {
        this.touchStatus = touchStatus;
    }

    /** Sets the rectangle from ratios of the picture: left, top, width, height. */
    public void setDetectionAera(float x, float y, float width, float height) {
        // Only right and bottom are clamped to 1; left, top and the minimum size are taken as
        // given, so x 0.8 with width 0.5 gives right 1.
        area.set(x, y, Math.min(1f, x + width), Math.min(1f, y + height));
        invalidate();
    }

    /** Width and height of the picture in pixels. */
    public int[] getPicSize() {
        RectF pic = picture();
        return new int[]{(int) pic.width(), (int) pic.height()};
    }

    /** The rectangle in picture pixels: x, y, width, height; null before the view has a size. */
    public float[] getCroppedImageScale() {
        int[] size = getPicSize();
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        // Offsets are from the picture's corner, not the view's: with a 1080 by 607 picture the
        // starting area gives 270, 151.75, 540, 303.5.
        return new float[]{area.left * size[0], area.top * size[1], area.width() * size[0], area.height() * size[1]};
    }

    private RectF areaInView() {
        RectF pic = picture();
        return new RectF(pic.left + area.left * pic.width(), pic.top + area.top * pic.height(),
                pic.left + area.right * pic.width(), pic.top + area.bottom * pic.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF r = areaInView();
        RectF pic = picture();
        // The four dim strips cover the picture minus the rectangle without overlap: full-width
        // strips above and below, and side strips only between the rectangle's top and bottom.
        canvas.drawRect(pic.left, pic.top, pic.right, r.top, dimPaint);
        canvas.drawRect(pic.left, r.bottom, pic.right, pic.bottom, dimPaint);
        canvas.drawRect(pic.left, r.top, r.left, r.bottom, dimPaint);
        canvas.drawRect(r.right, r.top, pic.right, r.bottom, dimPaint);
        canvas.drawRect(r, framePaint);
        float radius = 6 * density;
        canvas.drawCircle(r.left, r.top, radius, cornerPaint);
        canvas.drawCircle(r.right, r.top, radius, cornerPaint);
        canvas.drawCircle(r.right, r.bottom, radius, cornerPaint);
        canvas.drawCircle(r.left, r.bottom, radius, cornerPaint);
    }

    private int handleAt(float x, float y) {
        RectF r = areaInView();
        float reach = 24 * density;
        // Corners are tested in order, each with a 24 dp square reach that extends outside the
        // rectangle; on a small rectangle where reaches overlap, the earliest corner wins.
        float[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.right, r.bottom}, {r.left, r.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) <= reach && Math.abs(corners[i][1] - y) <= reach) {
                return i;
            }
        }
        // A down outside every reach and outside the rectangle gives -1, and later moves then do
        // nothing.
        return r.contains(x, y) ? 4 : -1;
    }

    private void drag(float dxRatio, float dyRatio) {
        // Each side stays at least a tenth of the picture from its opposite side and within 0..1.
        // With left 0.25, right 0.75 and dx 0.6, case 0 gives left = min(0.85, 0.65) = 0.65.
        float min = 0.1f;
        switch (dragging) {
            case 0:
                area.left = Math.max(0f, Math.min(area.left + dxRatio, area.right - min));
                area.top = Math.max(0f, Math.min(area.top + dyRatio, area.bottom - min));
                break;
            case 1:
                area.right = Math.min(1f, Math.max(area.right + dxRatio, area.left + min));
                area.top = Math.max(0f, Math.min(area.top + dyRatio, area.bottom - min));
                break;
            case 2:
                area.right = Math.min(1f, Math.max(area.right + dxRatio, area.left + min));
                area.bottom = Math.min(1f, Math.max(area.bottom + dyRatio, area.top + min));
                break;
            case 3:
                area.left = Math.max(0f, Math.min(area.left + dxRatio, area.right - min));
                area.bottom = Math.min(1f, Math.max(area.bottom + dyRatio, area.top + min));
                break;
            case 4:
                // The step is cut so that no edge leaves the picture while the size is kept: with
                // right at 0.75 and dx 0.4, the rectangle moves by 0.25 and ends at right 1.
                float dx = Math.max(-area.left, Math.min(dxRatio, 1f - area.right));
                float dy = Math.max(-area.top, Math.min(dyRatio, 1f - area.bottom));
                area.offset(dx, dy);
                break;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = handleAt(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                if (touchStatus != null) {
                    touchStatus.onTouchDown();
                }
                // Returning true on every down, even one that missed the rectangle, keeps the rest
                // of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                RectF pic = picture();
                // The size check avoids dividing by zero before layout.
                if (dragging >= 0 && pic.width() > 0 && pic.height() > 0) {
                    drag((event.getX() - lastX) / pic.width(), (event.getY() - lastY) / pic.height());
                }
                // Updated on every move, whether dragging or not, so each step is measured from
                // the last event rather than from the down.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                if (touchStatus != null) {
                    touchStatus.onTouchUp();
                }
                return true;
        }
        return true;
    }
}
