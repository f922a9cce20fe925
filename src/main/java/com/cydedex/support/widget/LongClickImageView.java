/*
 * A long press starts the repeat runnable, which calls repeatAction at once and then posts itself
 * again every interval milliseconds. The repeating flag and the posted callback are shared by
 * three stop paths: a finger lift or cancel, the view becoming disabled (checked on each run), and
 * detaching from the window. With no listener set, the long click is not consumed and so is left
 * to other handling.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An image button that, once long-pressed, repeats its action at a fixed interval until the
 * finger lifts or the button is disabled. A short tap is a normal click.
 */
public class LongClickImageView extends ImageView {

    public interface LongClickRepeatListener {
        void repeatAction();
    }

    private LongClickRepeatListener repeatListener;
    /**
     * Milliseconds between repeats; this is 100 until setLongClickRepeatListener replaces it.
     */
    private long interval = 100;
    private boolean repeating = false;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            // Checked on every run, so clearing the flag, disabling the view or removing the
            // listener ends the chain at the next tick.
            if (repeating && isEnabled() && repeatListener != null) {
                repeatListener.repeatAction();
                postDelayed(this, interval);
            } else {
                repeating = false;
            }
        }
    };

    public LongClickImageView(Context context) {
        this(context, null);
    }

    public LongClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (repeatListener == null) {
                    return false;
                }
                repeating = true;
                post(repeat);
                return true;
            }
        });
    }

    public void setLongClickRepeatListener(LongClickRepeatListener listener, long interval) {
        this.repeatListener = listener;
        this.interval = interval;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Stops the repeats before the superclass handles the lift; removeCallbacks also drops a
        // run that is already queued.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            repeating = false;
            removeCallbacks(repeat);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears any queued run so no repeat fires once the view has left its window.
        repeating = false;
        removeCallbacks(repeat);
        super.onDetachedFromWindow();
    }
}
