package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.cydedex.support.util.PolygonUtil;

/**
 * One of several detection areas laid over the same picture, a polygon that starts as a rectangle
 * in the middle. Every touch that starts on it is first reported to the PosListener (which picks
 * the selected area); the selected area can then be reshaped by dragging a corner, or moved by
 * dragging inside it. Only the selected area shows its corners.
 */
public class AreaView extends PolygonEditView {

    public interface PosListener {
        void onRecv(int action, float x, float y);
    }

    private boolean select = false;
    private PosListener posListener;
    private int dragging = -1;
    private boolean movingWhole = false;
    private float lastX;
    private float lastY;

    public AreaView(Context context) {
        this(context, null);
    }

    public AreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nodes.add(new Node(0.3f, 0.3f));
        nodes.add(new Node(0.3f, 0.7f));
        nodes.add(new Node(0.7f, 0.7f));
        nodes.add(new Node(0.7f, 0.3f));
        applyLook();
    }

    public void setPosListener(PosListener listener) {
        posListener = listener;
    }

    public void setSelect(boolean select) {
        this.select = select;
        applyLook();
        invalidate();
    }

    public boolean isSelect() {
        return select;
    }

    private void applyLook() {
        linePaint.setColor(select ? 0xFF2196F3 : 0xFFBDBDBD);
        fillPaint.setColor(select ? 0x442196F3 : 0x22FFFFFF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPolygon(canvas, select);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (posListener != null) {
                    posListener.onRecv(event.getAction(), x, y);
                }
                // The listener may have just selected this area.
                dragging = select ? nodeAt(x, y) : -1;
                movingWhole = select && dragging < 0 && getWidth() > 0 && getHeight() > 0
                        && PolygonUtil.isPointInPolygon(nodes, new Node(x / getWidth(), y / getHeight()));
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) {
                    moveNode(dragging, x, y);
                } else if (movingWhole) {
                    moveAll(x - lastX, y - lastY);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = -1;
                movingWhole = false;
                return true;
        }
        return true;
    }

    /** Moves every corner by the same amount, as far as the picture's edges allow. */
    private void moveAll(float dxPixels, float dyPixels) {
        RectF pic = picture();
        float dx = dxPixels / pic.width();
        float dy = dyPixels / pic.height();
        for (Node n : nodes) {
            dx = Math.max(-n.x, Math.min(dx, 1f - n.x));
            dy = Math.max(-n.y, Math.min(dy, 1f - n.y));
        }
        for (Node n : nodes) {
            n.x += dx;
            n.y += dy;
        }
        invalidate();
    }
}
