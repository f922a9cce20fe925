/*
 * Draws one month as a grid of seven columns, Sunday first, and turns taps back into days. The
 * shown month is kept in a Calendar pinned to day 1, so its weekday gives the column of the first
 * day, and the rows follow from that. onDraw and onTouchEvent both work from firstColumn and
 * rowCount, so a drawn day and a tapped cell map to the same day. setFirstInfo and moveMonth
 * change the state and ask for a redraw. A valid tap stores the day, redraws and calls the
 * listener.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A month calendar for the irrigation schedule: a row per week starting on Sunday. Days whose
 * weekday has a schedule (setFirstInfo, weekday 0 = Sunday) carry a dot, today is drawn in the
 * accent colour, and a tapped day is circled and reported to the DayListener.
 */
public class MonthView extends View {

    public interface DayListener {
        /** @param day the weekday of the tapped day, 0 Sunday .. 6 Saturday */
        void onDaySelected(int day);

        /** @param month 1 to 12 */
        void onChecked(int year, int month, int day);
    }

    private static final int ACCENT = Color.parseColor("#2BA3F5");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always at day 1 of the shown month: the constructor sets it so, and adding whole months
     * keeps it there, which firstColumn relies on.
     */
    private final Calendar month = Calendar.getInstance();
    private final List<Integer> scheduledWeekDays = new ArrayList<>();
    private DayListener listener;
    /** day of month selected in the shown month, 0 for none */
    private int selectedDay;
    private float downX;
    private float downY;

    public MonthView(Context context) {
        this(context, null);
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        markPaint.setColor(ACCENT);
        month.set(Calendar.DAY_OF_MONTH, 1);
    }

    public void setOnClickListener(DayListener listener) {
        this.listener = listener;
    }

    /** The weekdays (0 Sunday .. 6 Saturday) that have a schedule. */
    public void setFirstInfo(List<Integer> weekDays) {
        scheduledWeekDays.clear();
        if (weekDays != null) {
            scheduledWeekDays.addAll(weekDays);
        }
        invalidate();
    }

    /** Shows the month delta months away; the selection is cleared. */
    public void moveMonth(int delta) {
        month.add(Calendar.MONTH, delta);
        selectedDay = 0;
        invalidate();
    }

    /** The selected day as "yyyy-MM-dd", or "" when none is selected. */
    public String getSelcectFormatDay() {
        if (selectedDay == 0) {
            return "";
        }
        return String.format(Locale.US, "%04d-%02d-%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, selectedDay);
    }

    /**
     * Column of day 1: DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so a month starting on a
     * Wednesday (4) gives column 3.
     */
    private int firstColumn() {
        return month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    /**
     * Rows needed, rounded up: a 31-day month starting in column 3 takes (3 + 31 + 6) / 7 = 5
     * rows, and one starting in column 6 takes 43 / 7 = 6.
     */
    private int rowCount() {
        return (firstColumn() + month.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = width / 7;
        // Asks for three quarters of a cell per row for six rows: a 700 px width gives cells of
        // 100 and a height of 450, which the parent's spec may override; the rows drawn then share
        // whatever height results.
        setMeasuredDimension(width, resolveSize(cell * 6 * 3 / 4, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        float cellHeight = getHeight() / (float) rowCount();
        float radius = Math.min(cellWidth, cellHeight) * 0.4f;
        Calendar today = Calendar.getInstance();
        boolean thisMonth = today.get(Calendar.YEAR) == month.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == month.get(Calendar.MONTH);
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            // Day 15 of a month starting in column 3 has index 17, so it lands in column 3, row 2.
            int index = firstColumn() + day - 1;
            int column = index % 7;
            float cx = column * cellWidth + cellWidth / 2;
            float cy = (index / 7) * cellHeight + cellHeight / 2;
            if (day == selectedDay) {
                // markPaint is shared by the ring and the dot, so its style is set before each of
                // them is drawn.
                markPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(cx, cy, radius, markPaint);
            }
            if (scheduledWeekDays.contains(column)) {
                markPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy + radius * 0.7f, radius * 0.12f, markPaint);
            }
            textPaint.setColor(thisMonth && day == today.get(Calendar.DAY_OF_MONTH) ? ACCENT : Color.DKGRAY);
            // Subtracting half of ascent plus descent puts the vertical centre of the text on cy.
            canvas.drawText(String.valueOf(day), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Inverts the drawing maths using the down position, so a drag counts for the cell
                // where it started. With first column 3, row 2 and column 3 give 14 + 3 - 3 + 1 =
                // 15; cells before day 1 or after the last day give days outside 1..max and are
                // ignored.
                int column = (int) (downX / (getWidth() / 7f));
                int row = (int) (downY / (getHeight() / (float) rowCount()));
                int day = row * 7 + column - firstColumn() + 1;
                // A touch exactly on the right edge gives column 7, which this check rejects.
                if (column < 7 && day >= 1 && day <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    selectDay(day, column);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The column goes to the listener as the weekday, the same 0 Sunday numbering as setFirstInfo,
     * and the date follows with a month counted from 1.
     */
    private void selectDay(int day, int weekDay) {
        selectedDay = day;
        invalidate();
        if (listener != null) {
            listener.onDaySelected(weekDay);
            listener.onChecked(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, day);
        }
    }
}
