/*
 * Watches touches as they are dispatched, before the list or its children handle them, and tells a
 * CannPullListener how the gesture is going. Each event is still passed on unchanged to
 * RecyclerView. With no listener set, nothing is tracked.
 */
package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list inside a pull-to-refresh page. When a touch starts it reports checking(true)
 * (taps allowed); once the finger drags sideways it reports checking(false) and disable() so the
 * page does not pull; when the finger lifts it reports enable().
 */
public class TouchableRecyclerView extends RecyclerView {

    public interface CannPullListener {
        void checking(boolean down);

        void disable();

        void enable();
    }

    private final int touchSlop;
    private CannPullListener pullListener;
    private float downX;
    private float downY;
    /**
     * Ensures checking(false) and disable() are sent at most once per gesture.
     */
    private boolean dragging;

    public TouchableRecyclerView(Context context) {
        this(context, null);
    }

    public TouchableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels of travel below which a movement is still treated as a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCannPullListener(CannPullListener listener) {
        pullListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pullListener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    dragging = false;
                    pullListener.checking(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(ev.getX() - downX);
                    // With a slop of 16, a move of dx 20 and dy 10 starts a drag, while dx 20 and
                    // dy 25 does not, because it is more vertical.
                    if (!dragging && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                        dragging = true;
                        pullListener.checking(false);
                        pullListener.disable();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Sent on every UP or CANCEL, whether or not a drag happened, so the page is
                    // always allowed to pull again.
                    pullListener.enable();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
