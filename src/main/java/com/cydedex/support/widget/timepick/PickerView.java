/*
 * Draws a vertical wheel of strings and moves its selection when the user drags. The selected
 * entry sits at the vertical centre with two rows visible on each side, and text shrinks and fades
 * with distance from the centre. moveLen holds the part of the drag not yet turned into whole row
 * steps; onTouchEvent steps the selection each time the drag passes half a row. The listener is
 * called once on finger up or cancel. With recycle on, indices wrap around the list; otherwise the
 * wheel stops at the first and last entries.
 */
package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: draws the selected text in the middle and its neighbours above and below, and
 * moves the selection when the user drags vertically.
 */
public class PickerView extends View {

    public interface onSelectListener {
        void onSelect(View view, String text);
    }

    /**
     * Rows visible on each side of the centre; the view height is split into 2 * 2 + 1 = 5 rows.
     */
    private static final int SHOWN_ROWS = 2;

    private List<String> dataList = new ArrayList<>();
    private int selected = 0;
    private boolean recycle = true;
    private onSelectListener selectListener;

    private Paint paint;
    private float maxTextSize;
    private float minTextSize;
    private float lastDownY;
    /**
     * Pixels the drawn rows are shifted from their resting place, positive when dragged down;
     * touch handling brings it back within half a row whenever another step is possible.
     */
    private float moveLen = 0;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity makes the text follow the user's font size setting.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        maxTextSize = 20 * density;
        minTextSize = 14 * density;
    }

    public void setOnSelectListener(onSelectListener listener) {
        selectListener = listener;
    }

    /**
     * The given list itself becomes the data. A selection past its end moves to the last entry, or
     * to 0 for an empty list; the listener is not called.
     */
    public void setData(List<String> data) {
        dataList = data == null ? new ArrayList<String>() : data;
        if (selected >= dataList.size()) {
            selected = dataList.isEmpty() ? 0 : dataList.size() - 1;
        }
        invalidate();
    }

    /**
     * Out-of-range indices, including every index while the list is empty, are ignored. Clearing
     * moveLen drops any drag offset so the new entry is drawn centred.
     */
    public void setSelected(int index) {
        if (index < 0 || index >= dataList.size()) {
            return;
        }
        selected = index;
        moveLen = 0;
        invalidate();
    }


    public int getSelected() {
        return selected;
    }


    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    private float rowHeight() {
        // Before layout the height is 0, so twice the largest text size stands in for the row
        // height.
        return getHeight() > 0 ? getHeight() / (2f * SHOWN_ROWS + 1) : maxTextSize * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dataList.isEmpty()) {
            return;
        }
        float row = rowHeight();
        float centerY = getHeight() / 2f;
        // One extra row on each side, from -3 to +3, is drawn so that a row sliding in during a
        // drag appears before it reaches the visible band.
        for (int i = -SHOWN_ROWS - 1; i <= SHOWN_ROWS + 1; i++) {
            int index = selected + i;
            if (recycle) {
                // The double modulo maps negative offsets into range: with 12 entries, index -1
                // gives ((-1 % 12) + 12) % 12 = 11.
                index = ((index % dataList.size()) + dataList.size()) % dataList.size();
            } else if (index < 0 || index >= dataList.size()) {
                continue;
            }
            float y = centerY + i * row + moveLen;
            // 1 at the centre, falling to 0 three rows away; with 40 px rows, a row one row away
            // gets 1 - 40 / 120 ≈ 0.67 of the size range and alpha 80 + 175 * 0.67 ≈ 197.
            float scale = Math.max(0f, 1f - Math.abs(y - centerY) / (row * (SHOWN_ROWS + 1)));
            paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * scale);
            paint.setColor(Color.argb((int) (80 + 175 * scale), 0x33, 0x33, 0x33));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // top is negative and bottom positive around the baseline, so subtracting their mean
            // centres the glyphs on y.
            float baseline = y - (fm.top + fm.bottom) / 2f;
            canvas.drawText(dataList.get(index), getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dataList.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastDownY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // lastDownY is updated on every move, so each event adds only the delta since the
                // previous one.
                moveLen += event.getY() - lastDownY;
                lastDownY = event.getY();
                float row = rowHeight();
                // Dragging down past half a row brings the previous entry to the centre: with 40
                // px rows, moveLen 25 becomes selection - 1 and moveLen -15. The loops handle a
                // fast move that crosses several rows at once.
                while (moveLen > row / 2 && canMove(-1)) {
                    selected = step(-1);
                    moveLen -= row;
                }
                while (moveLen < -row / 2 && canMove(1)) {
                    selected = step(1);
                    moveLen += row;
                }
                // At a non-wrapping end, an offset pushing beyond the first or last entry is
                // dropped, so the wheel does not slide past its ends.
                if (!canMove(-1) && moveLen > 0 || !canMove(1) && moveLen < 0) {
                    moveLen = 0;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps the centred entry back to its resting place before reporting.
                moveLen = 0;
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(false);
                if (selectListener != null) {
                    // Called on every lift or cancel, even when the selection did not change.
                    selectListener.onSelect(this, dataList.get(selected));
                }
                break;
        }
        return true;
    }

    private boolean canMove(int dir) {
        // Always true when recycling, so the step loops stop only on the half-row test.
        return recycle || (selected + dir >= 0 && selected + dir < dataList.size());
    }

    private int step(int dir) {
        // Adding the size keeps the result non-negative when stepping back from 0: with 12
        // entries, (0 - 1 + 12) % 12 = 11.
        return (selected + dir + dataList.size()) % dataList.size();
    }
}
