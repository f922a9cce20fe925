/*
 * Draws a square filled with the current text colour at the left edge, centred vertically, and
 * shifts the text right to make room for it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/** A legend line: a colour square (the text colour) before the tip text. */
public class TipsColorTextView extends TextView {

    private final Paint squarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TipsColorTextView(Context context) {
        this(context, null);
    }

    public TipsColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The extra padding is 1.4 text sizes and the square is 0.8, leaving a gap of 0.6: at 40
        // px text that is 56 px of padding, a 32 px square and a 24 px gap.
        int square = (int) (getTextSize() * 1.4f);
        setPadding(getPaddingLeft() + square, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void setTips(String tips) {
        setText(tips);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = getTextSize() * 0.8f;
        float top = (getHeight() - side) / 2f;
        squarePaint.setColor(getCurrentTextColor());
        canvas.drawRect(0, top, side, top + side, squarePaint);
        super.onDraw(canvas);
    }
}
