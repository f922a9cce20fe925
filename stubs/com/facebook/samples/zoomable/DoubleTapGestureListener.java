package com.facebook.samples.zoomable;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Stand-in for DoubleTapGestureListener from Fresco's samples: a double tap zooms the view in
 * around the tapped point, or back out when it is zoomed; a single tap clicks the view.
 */
public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ZoomableDraweeView view;

    public DoubleTapGestureListener(ZoomableDraweeView view) {
        this.view = view;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return view.performClick();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (view.isZoomed()) {
            view.zoomTo(1f, view.getWidth() / 2f, view.getHeight() / 2f);
        } else {
            view.zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
        }
        return true;
    }
}
