package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The detection area as an eight-corner polygon over the live picture; each corner can be dragged.
 * It starts as the corners and side midpoints of the middle half of the picture. With full screen
 * off the picture is the 16:9 band in the middle of the view.
 */
public class CropImageViewEx extends PolygonEditView {

    private boolean fullScreen = false;
    private CropTouchStatus touchStatus;
    private int dragging = -1;

    public CropImageViewEx(Context context) {
        this(context, null);
    }

    public CropImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        float[][] start = {{0.25f, 0.25f}, {0.5f, 0.25f}, {0.75f, 0.25f}, {0.75f, 0.5f},
                {0.75f, 0.75f}, {0.5f, 0.75f}, {0.25f, 0.75f}, {0.25f, 0.5f}};
        for (float[] p : start) {
            nodes.add(new Node(p[0], p[1]));
        }
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        invalidate();
    }

    public void setTouchStatus(CropTouchStatus touchStatus) {
        this.touchStatus = touchStatus;
    }

    @Override
    protected RectF picture() {
        return CropImageView.pictureArea(getWidth(), getHeight(), fullScreen);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPolygon(canvas, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = nodeAt(event.getX(), event.getY());
                if (touchStatus != null) {
                    touchStatus.onTouchDown();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) {
                    moveNode(dragging, event.getX(), event.getY());
                }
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
