package com.cydedex.support.widget.device_swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The home device list. Besides the ListView it reports the direction the finger drags the list:
 * ScrollUp when it moves up (towards the later rows), ScrollDown when it moves down, once per
 * change of direction.
 */
public class DeviceListView extends ListView {

    public interface OnScrollChange {
        void ScrollDown();

        void ScrollUp();
    }

    private final int touchSlop;
    private OnScrollChange scrollListener;
    private float lastY;
    /** 1 after reporting up, -1 after reporting down, 0 before either. */
    private int lastDirection = 0;

    public DeviceListView(Context context) {
        this(context, null);
    }

    public DeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollListener(OnScrollChange listener) {
        scrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                if (Math.abs(dy) > touchSlop) {
                    int direction = dy < 0 ? 1 : -1;
                    if (direction != lastDirection && scrollListener != null) {
                        if (direction == 1) {
                            scrollListener.ScrollUp();
                        } else {
                            scrollListener.ScrollDown();
                        }
                    }
                    lastDirection = direction;
                    lastY = ev.getY();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
