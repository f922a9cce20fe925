/*
 * Draws a rounded gradient track and a white shadowed thumb. The track is inset by the thumb
 * radius at each end, so the thumb centre stays inside the view. Brightness maps linearly to the
 * thumb's place along the track, and a touch maps the finger's x back to brightness. The track is
 * only set in onSizeChanged; until then it is empty and touches are refused.
 */
package com.cydedex.support.widget.lightcolor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar from dark to bright with a round thumb. Dragging reports the brightness
 * (0.01..1) on each move with end false, and once more on release with end true.
 */
public class BrightnessBar extends View {

    public interface OnBrightnessChangedListener {
        void onBrightnessChanged(float brightness, boolean end);
    }

    /**
     * Floor of the range: a finger left of the track gives 0.01, never 0.
     */
    private static final float MIN = 0.01f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private float brightness = 1f;
    private OnBrightnessChangedListener listener;

    public BrightnessBar(Context context) {
        this(context, null);
    }

    public BrightnessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setShadowLayer(3 * getResources().getDisplayMetrics().density, 0, 0, Color.GRAY);
        // A software layer is used so the thumb paint's shadow layer is rendered for a circle,
        // which hardware acceleration does not do on every platform level.
        setLayerType(LAYER_TYPE_SOFTWARE, thumbPaint);
    }

    public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener) {
        this.listener = listener;
    }

    public void setBrightness(float brightness) {
        this.brightness = clamp(brightness);
        invalidate();
    }

    private static float clamp(float value) {
        return Math.max(MIN, Math.min(1f, value));
    }

    private float thumbRadius() {
        return getHeight() / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for the full screen width and a 32 dp height, each cut down by resolveSize to what
        // the parent allows.
        int width = resolveSize(getResources().getDisplayMetrics().widthPixels, widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float r = h / 2f;
        // Example: for w = 600 and h = 60, r is 30, so the track runs from x 30 to 570 and from y
        // 20 to 40, the middle third of the height. The thumb's radius is 0.8 × 30 = 24, so even
        // at either end it stays inside the view.
        bar.set(r, h / 2f - h / 6f, w - r, h / 2f + h / 6f);
        barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, Color.DKGRAY, 0xFFFFF3C4, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(bar, bar.height() / 2, bar.height() / 2, barPaint);
        float cx = bar.left + bar.width() * brightness;
        canvas.drawCircle(cx, getHeight() / 2f, thumbRadius() * 0.8f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero-width track would mean dividing by zero below; a disabled bar ignores touches.
        if (!isEnabled() || bar.width() <= 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag. The missing break is
                // deliberate: a press also sets and reports brightness, just as a move does.
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                // Example: with track left 30 and width 540, a finger at x 300 gives (300 − 30) /
                // 540 = 0.5.
                brightness = clamp((event.getX() - bar.left) / bar.width());
                invalidate();
                if (listener != null) {
                    listener.onBrightnessChanged(brightness, false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release position is reported once more with end true, so a listener can act
                // only on the final value.
                brightness = clamp((event.getX() - bar.left) / bar.width());
                invalidate();
                if (listener != null) {
                    listener.onBrightnessChanged(brightness, true);
                }
                break;
        }
        return true;
    }
}
