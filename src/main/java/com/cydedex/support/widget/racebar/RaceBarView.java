package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.data.device.PivotChartData;

import java.util.Map;

/**
 * A bar chart of percentages (0..100), one slot per record of PivotChartData.getDayRecords() in
 * order, the bar height being the value kept for the slot's time. Slots without a value have no
 * bar. The view is as wide as all its slots, wider than the screen when there are many; the
 * caller scrolls it (getViewWidth() - getLayoutWidth() is the furthest offset).
 */
public class RaceBarView extends View {

    protected final float density;
    protected final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int count = 0;
    protected PivotChartData data;
    /** A label is written under every labelStep-th slot, counted from the last one. */
    protected int labelStep = 1;

    public RaceBarView(Context context) {
        this(context, null);
    }

    public RaceBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        float scaled = getResources().getDisplayMetrics().scaledDensity;
        barPaint.setColor(0xFF2196F3);
        valuePaint.setColor(Color.DKGRAY);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(11 * scaled);
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(11 * scaled);
        axisPaint.setColor(Color.LTGRAY);
        axisPaint.setStrokeWidth(density);
    }

    public void initData(int count, PivotChartData data, int labelStep) {
        this.count = count;
        this.data = data;
        this.labelStep = Math.max(1, labelStep);
        requestLayout();
        invalidate();
    }

    /** 40dp, or wider where the labels written every labelStep-th slot need more room. */
    protected float slotWidth() {
        float widest = 0;
        for (int i = 0; data != null && i < data.getDayRecords().size(); i++) {
            String label = data.getDayRecords().get(i).get("VALUE");
            widest = label == null ? widest : Math.max(widest, labelPaint.measureText(label));
        }
        return Math.max(40 * density, (widest + 8 * density) / labelStep);
    }

    /** Width of the whole chart. */
    public float getViewWidth() {
        return Math.max(count * slotWidth(), getLayoutWidth());
    }

    public float getViewHeight() {
        return 220 * density;
    }

    /** Width of the part on screen: the parent's, or the screen's before layout. */
    public int getLayoutWidth() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null && parent.getWidth() > 0) {
            return parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        }
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getLayoutHeight() {
        return (int) getViewHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The chart keeps its full width even in a narrower parent, so that it can be scrolled.
        setMeasuredDimension((int) getViewWidth(), (int) getViewHeight());
    }

    protected float chartTop() {
        return 24 * density;
    }

    protected float chartBottom() {
        return getHeight() - 24 * density;
    }

    /** The value kept for slot i, or null. */
    protected Integer valueAt(int i) {
        Map<String, String> record = data.getDayRecords().get(i);
        try {
            return data.getValueMap().get(Long.parseLong(record.get("TIME")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected void drawLabels(Canvas canvas) {
        int slots = Math.min(count, data.getDayRecords().size());
        float slot = slotWidth();
        float baseline = getHeight() - 8 * density;
        canvas.drawLine(0, chartBottom(), slots * slot, chartBottom(), axisPaint);
        for (int i = 0; i < slots; i++) {
            if ((slots - 1 - i) % labelStep == 0) {
                String label = data.getDayRecords().get(i).get("VALUE");
                if (label != null) {
                    canvas.drawText(label, slot * i + slot / 2, baseline, labelPaint);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        int slots = Math.min(count, data.getDayRecords().size());
        float slot = slotWidth();
        float top = chartTop();
        float bottom = chartBottom();
        for (int i = 0; i < slots; i++) {
            Integer value = valueAt(i);
            if (value == null) {
                continue;
            }
            int v = Math.max(0, Math.min(100, value));
            float barTop = bottom - (bottom - top) * v / 100f;
            float left = slot * i + slot / 4;
            canvas.drawRect(left, barTop, left + slot / 2, bottom, barPaint);
            canvas.drawText(String.valueOf(value), slot * i + slot / 2, barTop - 4 * density, valuePaint);
        }
        drawLabels(canvas);
    }
}
