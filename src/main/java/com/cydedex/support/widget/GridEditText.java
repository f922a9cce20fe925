/*
 * Five-box digit entry. The field accepts only numbers, a length filter caps it at five
 * characters, and its own text and cursor are hidden so that onDraw can paint each typed digit
 * centred in its own outlined box. onMeasure asks for five 48dp squares with 8dp gaps, and onDraw
 * fits the boxes to whatever size the view actually gets. After every text change the watcher
 * calls the listener, if one is set, with whether all five boxes are filled and the current text.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A digit field drawn as a row of boxes, one digit per box (five, for a zip code). After each
 * change it reports whether every box is filled, with the digits typed so far.
 */
public class GridEditText extends EditText {

    public interface OnInputFinishListener {
        void onInputFinish(boolean full, String number);
    }

    private static final int GRID_COUNT = 5;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnInputFinishListener listener;

    public GridEditText(Context context) {
        this(context, null);
    }

    public GridEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // The filter caps the text at GRID_COUNT characters, so the full flag is true only at
        // exactly five and onDraw never has more characters than boxes.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(GRID_COUNT)});
        setCursorVisible(false);
        setBackgroundColor(Color.TRANSPARENT);
        // The digits are drawn in the boxes, so the field's own text is not shown.
        setTextColor(Color.TRANSPARENT);
        boxPaint.setStyle(Paint.Style.STROKE);
        // The outline is one dp in pixels wide, and onDraw insets each rectangle by half of it so
        // the whole stroke stays inside its box.
        boxPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        boxPaint.setColor(Color.GRAY);
        digitPaint.setColor(Color.DKGRAY);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        // Sets 22sp, converted to pixels with the font scale.
        digitPaint.setTextSize(22 * getResources().getDisplayMetrics().scaledDensity);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    // Runs on every change, deletions included, so full turns back to false when a
                    // digit is removed; nothing is reported before a listener is set.
                    listener.onInputFinish(s.length() == GRID_COUNT, s.toString());
                }
            }
        });
    }

    public void setOnInputFinishListener(OnInputFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int box = (int) (48 * density);
        int gap = (int) (8 * density);
        // The preferred width is five boxes plus four gaps; at density 2 that is 96*5 + 16*4 = 544
        // px wide and 96 px high, and resolveSize lets the parent's spec cap or replace these.
        setMeasuredDimension(resolveSize(box * GRID_COUNT + gap * (GRID_COUNT - 1), widthMeasureSpec),
                resolveSize(box, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = 8 * getResources().getDisplayMetrics().density;
        // The box side is the width left after four gaps, split five ways and capped by the height
        // so boxes stay square; for 544 by 96 px with a gap of 16, (544 - 64) / 5 = 96.
        float box = Math.min((getWidth() - gap * (GRID_COUNT - 1)) / GRID_COUNT, getHeight());
        float top = (getHeight() - box) / 2;
        float half = boxPaint.getStrokeWidth() / 2;
        CharSequence text = getText();
        // Ascent is negative, so this positive shift moves the baseline down until the digit's
        // vertical middle sits on the box centre.
        float textOffset = -(digitPaint.descent() + digitPaint.ascent()) / 2;
        for (int i = 0; i < GRID_COUNT; i++) {
            float left = i * (box + gap);
            // Highlights the box the next digit goes into while focused; with all five filled the
            // length is 5, so no box matches.
            boxPaint.setColor(i == text.length() && isFocused() ? 0xFF2196F3 : Color.GRAY);
            canvas.drawRect(left + half, top + half, left + box - half, top + box - half, boxPaint);
            if (i < text.length()) {
                canvas.drawText(String.valueOf(text.charAt(i)), left + box / 2, top + box / 2 + textOffset, digitPaint);
            }
        }
    }
}
