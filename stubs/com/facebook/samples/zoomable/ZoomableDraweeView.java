/*
 * Zooming here only sets the view's own scale and pivot, and there is no pinch handling; Fresco's
 * sample view instead draws the image through its zoomable controller's transform and zooms on
 * pinch gestures.
 */
package com.facebook.samples.zoomable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Stand-in for ZoomableDraweeView from Fresco's samples (not served by a registry): a Fresco
 * view whose picture can be zoomed. Taps go to the tap listener; the zoom is the view's scale.
 */
public class ZoomableDraweeView extends SimpleDraweeView {

    private GestureDetector tapDetector;
    private boolean allowTouchInterceptionWhileZoomed;
    private boolean longpressEnabled = true;

    public ZoomableDraweeView(Context context) {
        super(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowTouchInterceptionWhileZoomed(boolean allow) {
        allowTouchInterceptionWhileZoomed = allow;
    }

    public void setIsLongpressEnabled(boolean enabled) {
        longpressEnabled = enabled;
        if (tapDetector != null) {
            tapDetector.setIsLongpressEnabled(enabled);
        }
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener listener) {
        tapDetector = new GestureDetector(getContext(), listener);
        tapDetector.setOnDoubleTapListener(listener);
        tapDetector.setIsLongpressEnabled(longpressEnabled);
    }

    boolean isZoomed() {
        return getScaleX() > 1f;
    }

    void zoomTo(float scale, float focusX, float focusY) {
        setPivotX(focusX);
        setPivotY(focusY);
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isZoomed() && !allowTouchInterceptionWhileZoomed && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (tapDetector != null && tapDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
