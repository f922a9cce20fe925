package com.cydedex.support.widget.playview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the views that show decoded frames. It keeps the last frame as a bitmap: YUV planes
 * (I420) or RGB pixels come in from the player, a snapshot copies the frame out.
 */
public abstract class AbsPlayView extends View {

    public enum ScaleType {
        FIT_XY,
        FIT_CENTER,
        CENTER_CROP
    }

    public enum Direction {
        NULL,
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /** Reports the part of the picture being looked at, -1..1 on each axis (0 = centre). */
    public interface PlayerObserver {
        void onAngleChanged(float x, float y);
    }

    /** Reports a drag on the unzoomed picture, used to turn the camera. */
    public interface PlayViewMoveListener {
        void canMoveFrame(float x, float y, boolean isVertical);
    }

    protected final Object frameLock = new Object();
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected Bitmap frame;
    private int[] pixels;

    public AbsPlayView(Context context) {
        super(context);
    }

    public AbsPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        synchronized (frameLock) {
            if (width == videoWidth && height == videoHeight) {
                return;
            }
            videoWidth = width;
            videoHeight = height;
            pixels = null;
            frame = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                onVideoSizeChanged();
            }
        });
    }

    /**
     * Takes one I420 frame: y is width x height (a longer y means a padded line), u and v are
     * each a quarter of that.
     */
    public void setVideoData(byte[] y, byte[] u, byte[] v) {
        synchronized (frameLock) {
            int w = videoWidth;
            int h = videoHeight;
            if (w <= 0 || h <= 0 || y == null || u == null || v == null || y.length < w * h) {
                return;
            }
            int yStride = y.length / h;
            int uvStride = u.length / ((h + 1) / 2);
            int[] argb = framePixels(w, h);
            for (int row = 0; row < h; row++) {
                int yOff = row * yStride;
                int uvOff = (row >> 1) * uvStride;
                for (int col = 0; col < w; col++) {
                    int yy = (y[yOff + col] & 0xff) - 16;
                    int uu = (u[uvOff + (col >> 1)] & 0xff) - 128;
                    int vv = (v[uvOff + (col >> 1)] & 0xff) - 128;
                    if (yy < 0) {
                        yy = 0;
                    }
                    int c = 1192 * yy;
                    int r = clamp((c + 1634 * vv) >> 10);
                    int g = clamp((c - 833 * vv - 400 * uu) >> 10);
                    int b = clamp((c + 2066 * uu) >> 10);
                    argb[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            updateFrame(argb, w, h);
        }
        postInvalidate();
    }

    /**
     * Takes one frame of ARGB pixels at the current video size.
     */
    public void setRenderRgb(int[] rgb) {
        synchronized (frameLock) {
            int w = videoWidth;
            int h = videoHeight;
            if (w <= 0 || h <= 0 || rgb == null || rgb.length < w * h) {
                return;
            }
            updateFrame(rgb, w, h);
        }
        postInvalidate();
    }

    /**
     * A copy of the current frame, scaled to width x height when both are positive, else at the
     * video size. null before the first frame.
     */
    public Bitmap getSnapBitmap(int width, int height) {
        synchronized (frameLock) {
            if (frame == null) {
                return null;
            }
            if (width > 0 && height > 0 && (width != frame.getWidth() || height != frame.getHeight())) {
                return Bitmap.createScaledBitmap(frame, width, height, true);
            }
            return frame.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public abstract void setFullscreen(boolean fullscreen);

    /** Keeps the view's width to height ratio (outside full screen). */
    public abstract void setViewRatio(float ratio);

    /**
     * Called on the UI thread after the video size changed.
     */
    protected void onVideoSizeChanged() {
        requestLayout();
        invalidate();
    }

    private int[] framePixels(int w, int h) {
        if (pixels == null || pixels.length != w * h) {
            pixels = new int[w * h];
        }
        return pixels;
    }

    private void updateFrame(int[] argb, int w, int h) {
        if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        frame.setPixels(argb, 0, w, 0, 0, w, h);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
