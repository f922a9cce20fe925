package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image that steps through a list of drawables at a fixed interval, looping until stopped. */
public class AnimateImage extends ImageView {

    private int[] frames = new int[0];
    private int frameIndex = 0;
    private long interval = 0;
    private boolean running = false;
    private boolean restoreOnStop = false;
    private Drawable imageBefore = null;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!running || frames.length == 0) {
                return;
            }
            frameIndex = (frameIndex + 1) % frames.length;
            setImageResource(frames[frameIndex]);
            postDelayed(this, interval);
        }
    };

    public AnimateImage(Context context) {
        super(context);
    }

    public AnimateImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageResources(int[] frames) {
        this.frames = frames == null ? new int[0] : frames;
        frameIndex = 0;
    }

    /** Steps a frame every interval ms; stopping leaves the current frame shown. */
    public void startAnimation(long interval) {
        startAnimation(interval, false);
    }

    /** As startAnimation(interval); with restoreOnStop the image shown before comes back on stop. */
    public void startAnimation(long interval, boolean restoreOnStop) {
        if (frames.length == 0) {
            return;
        }
        if (!running) {
            imageBefore = getDrawable();
        }
        removeCallbacks(nextFrame);
        this.interval = interval;
        this.restoreOnStop = restoreOnStop;
        running = true;
        frameIndex = 0;
        setImageResource(frames[0]);
        postDelayed(nextFrame, interval);
    }

    public void stopAnimation() {
        stopAnimation(restoreOnStop);
    }

    /** Stops; with restore the image shown before the animation comes back. */
    public void stopAnimation(boolean restore) {
        removeCallbacks(nextFrame);
        if (running && restore) {
            setImageDrawable(imageBefore);
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextFrame);
        running = false;
        super.onDetachedFromWindow();
    }
}
