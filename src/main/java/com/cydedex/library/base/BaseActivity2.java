package com.cydedex.library.base;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * <p>Base of the screens opened for one device, named by the "extra_device_id" extra. A fling to
 * the right that starts at the left edge goes back, unless turned off with
 * {@link #setSwipeBackEnable(boolean)}.</p>
 */
public abstract class BaseActivity2 extends BaseActivity {

    private boolean swipeBackEnabled = true;
    private GestureDetector swipeDetector;

    /**
     * The physical id of the device this screen was opened for.
     */
    protected String getIntentExtraId() {
        return getIntent().getStringExtra("extra_device_id");
    }

    public void setSwipeBackEnable(boolean enable) {
        swipeBackEnabled = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackEnabled) {
            if (swipeDetector == null) {
                swipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                        float edge = 24 * getResources().getDisplayMetrics().density;
                        float dx = up.getX() - down.getX();
                        float dy = Math.abs(up.getY() - down.getY());
                        if (down.getX() < edge && dx > getWindow().getDecorView().getWidth() / 3f && dy < dx / 2) {
                            onBackPressed();
                            return true;
                        }
                        return false;
                    }
                });
            }
            swipeDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
