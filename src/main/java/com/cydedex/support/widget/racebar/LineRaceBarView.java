/*
 * Draws the RaceBarView slots as connected temperature points instead of bars, reusing the
 * parent's slot width, value lookup and bottom labels. initValue stores the display unit before
 * handing the data to initData, which is why the unit is in place when onDraw converts values.
 * onDraw makes two passes over the same slots. The first finds the lowest and highest displayed
 * value. The second places each point on that scale, draws its number above it and joins it to the
 * previous point.
 */
package com.cydedex.support.widget.racebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.cydedex.data.device.PivotChartData;
import com.cydedex.support.util.AppUtils;
import com.cydedex.ui.sensor.temperature.BaseTemperatureFragment.TemperatureUnit;

/**
 * A line chart of temperatures, one slot per record like RaceBarView. Values are kept in Celsius
 * and drawn in the unit given; the vertical scale runs from the lowest to the highest value shown.
 * Neighbouring slots that both have a value are joined.
 */
public class LineRaceBarView extends RaceBarView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Any unit other than FAHRENHEIT shows the stored Celsius values unchanged.
     */
    private TemperatureUnit unit = TemperatureUnit.DEGREE;

    public LineRaceBarView(Context context) {
        this(context, null);
    }

    public LineRaceBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0xFFFF9800);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        pointPaint.setColor(0xFFFF9800);
    }

    public void initValue(int count, PivotChartData data, TemperatureUnit unit, int labelStep) {
        this.unit = unit;
        initData(count, data, labelStep);
    }

    /**
     * Conversion happens before min and max are taken, so the vertical scale is in the displayed
     * unit.
     */
    private int shown(int celsius) {
        return unit == TemperatureUnit.FAHRENHEIT ? AppUtils.celsiusToFahrenheitRounded(celsius) : celsius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        // Bounded by both the requested count and the record list, so neither can index past the
        // other.
        int slots = Math.min(count, data.getDayRecords().size());
        // When no slot has a value, these stay at their extremes, and the second loop below draws
        // no point.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < slots; i++) {
            Integer value = valueAt(i);
            if (value != null) {
                min = Math.min(min, shown(value));
                max = Math.max(max, shown(value));
            }
        }
        float slot = slotWidth();
        // The 12dp inset on both sides keeps the highest and lowest points and their text inside
        // the chart area.
        float top = chartTop() + 12 * density;
        float bottom = chartBottom() - 12 * density;
        float range = Math.max(1, max - min);
        float prevX = 0;
        float prevY = 0;
        boolean hasPrev = false;
        for (int i = 0; i < slots; i++) {
            Integer value = valueAt(i);
            if (value == null) {
                // A slot without a value breaks the line, so no segment is drawn across the gap.
                hasPrev = false;
                continue;
            }
            int v = shown(value);
            float x = slot * i + slot / 2;
            // Equal values are centred vertically. Otherwise, with top 40, bottom 400, min 10, max
            // 30 and v 20, y = 400 - 360·10/20 = 220, halfway up.
            float y = max == min ? (top + bottom) / 2 : bottom - (bottom - top) * (v - min) / range;
            if (hasPrev) {
                canvas.drawLine(prevX, prevY, x, y, linePaint);
            }
            canvas.drawCircle(x, y, 3 * density, pointPaint);
            canvas.drawText(String.valueOf(v), x, y - 6 * density, valuePaint);
            prevX = x;
            prevY = y;
            hasPrev = true;
        }
        drawLabels(canvas);
    }
}
