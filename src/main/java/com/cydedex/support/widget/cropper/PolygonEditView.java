/*
 * Draws a closed polygon over a picture rectangle and lets subclasses hit-test and drag its
 * corners one at a time. Corners are stored as ratios of picture(), and each pixel position is
 * worked out as left plus ratio times width, or top plus ratio times height. nodeAt, moveNode and
 * drawPolygon each call picture() again, so a subclass that changes the picture area moves the
 * drawn corners without changing the stored ratios. A subclass fills nodes, then calls nodeAt on a
 * press, moveNode while dragging and drawPolygon from onDraw.
 */
package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon drawn over a picture, its corners (Node) kept as 0..1 ratios of the picture's width
 * and height, which can be dragged one at a time. The picture fills the view.
 */
abstract class PolygonEditView extends View {

    /**
     * Read once; it scales the outline width, the 24 dp hit reach and the 6 dp corner circles.
     */
    protected final float density;
    protected final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * List order is drawing order: the path joins each corner to the next, and close() joins the
     * last corner back to the first. Subclasses add to this list directly.
     */
    protected final List<Node> nodes = new ArrayList<>();
    /**
     * Reset and refilled on each draw rather than allocated per frame.
     */
    private final Path path = new Path();

    PolygonEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x332196F3);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(0xFF2196F3);
        nodePaint.setColor(0xFFFFFFFF);
    }

    /** The picture's area in the view. */
    protected RectF picture() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    /** Replaces the corners; the ratios are copied. */
    public void updateDatas(List<Node> data) {
        // Clearing first leaves exactly the given corners. Copying means later edits to the
        // caller's Node objects cannot move corners here without a redraw.
        nodes.clear();
        for (Node n : data) {
            nodes.add(new Node(n.x, n.y));
        }
        invalidate();
    }

    /** The corners as ratios, copied. */
    public List<Node> getNodes() {
        List<Node> copy = new ArrayList<>();
        for (Node n : nodes) {
            copy.add(new Node(n.x, n.y));
        }
        return copy;
    }

    /** The corner within reach of the point (view pixels), or -1. */
    protected int nodeAt(float x, float y) {
        RectF pic = picture();
        // Only corners within 24 dp of the touch count. Squared distances are compared, so no
        // square root is needed; for example, with density 2 the limit is 48 px, so best starts at
        // 2304, and a corner 30 px away (900) beats one 40 px away (1600). Because the test is <=,
        // the higher index wins a tie.
        float reach = 24 * density;
        int found = -1;
        float best = reach * reach;
        for (int i = 0; i < nodes.size(); i++) {
            float dx = pic.left + nodes.get(i).x * pic.width() - x;
            float dy = pic.top + nodes.get(i).y * pic.height() - y;
            float d = dx * dx + dy * dy;
            if (d <= best) {
                best = d;
                found = i;
            }
        }
        return found;
    }

    /** Puts a corner at the point, kept inside the picture. */
    protected void moveNode(int index, float x, float y) {
        RectF pic = picture();
        // Before layout the picture can have zero size, and dividing by it would give infinite or
        // NaN ratios; the corner is then left where it was.
        if (pic.width() <= 0 || pic.height() <= 0) {
            return;
        }
        Node n = nodes.get(index);
        // Example: with picture left 0 and width 1000, a finger at x = 1200 gives 1.2, which is
        // clamped to 1, so the corner stays on the right edge.
        n.x = clamp((x - pic.left) / pic.width());
        n.y = clamp((y - pic.top) / pic.height());
        invalidate();
    }

    protected static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    protected void drawPolygon(Canvas canvas, boolean withNodes) {
        // With no corners there is nothing to draw, and moveTo would never be called.
        if (nodes.isEmpty()) {
            return;
        }
        RectF pic = picture();
        path.reset();
        for (int i = 0; i < nodes.size(); i++) {
            float x = pic.left + nodes.get(i).x * pic.width();
            float y = pic.top + nodes.get(i).y * pic.height();
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        // Fill first, so the outline is drawn on top of the translucent fill.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, linePaint);
        if (withNodes) {
            for (Node n : nodes) {
                float x = pic.left + n.x * pic.width();
                float y = pic.top + n.y * pic.height();
                // Each corner is drawn twice at the same radius: first as a filled dot, then
                // outlined with the polygon's stroke.
                canvas.drawCircle(x, y, 6 * density, nodePaint);
                canvas.drawCircle(x, y, 6 * density, linePaint);
            }
        }
    }
}
