/*
 * Builds a horizontal row of equal-width TextViews that act as a single-choice selector. The
 * constructor reads labels from the entries attribute, creates one button per slot and selects the
 * first. Taps go through setPosition, which repaints every button, and then to the listener.
 * Subclasses choose the count through the protected constructor.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of 3 buttons (or as many as a subclass asks for) of which one is selected (position
 * 0..count-1). Labels come from android:entries. A tap selects the button and reports its position.
 */
public class ThreeButtonsView extends LinearLayout {

    public interface OnButtonClickListener {
        void onClick(int position);
    }

    private final TextView[] buttons;
    private OnButtonClickListener listener;

    public ThreeButtonsView(Context context) {
        this(context, null);
    }

    public ThreeButtonsView(Context context, AttributeSet attrs) {
        this(context, attrs, 3);
    }

    /**
     * count fixes the array size once; a count of 0 builds an empty row.
     */
    protected ThreeButtonsView(Context context, AttributeSet attrs, int count) {
        super(context, attrs);
        buttons = new TextView[count];
        setOrientation(HORIZONTAL);
        CharSequence[] labels = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
            labels = a.getTextArray(0);
            a.recycle();
        }
        for (int i = 0; i < buttons.length; i++) {
            final int position = i;
            TextView button = new TextView(context);
            button.setGravity(Gravity.CENTER);
            // The padding is in raw pixels, not dp, so the row's height varies with screen
            // density.
            button.setPadding(0, 24, 0, 24);
            // Labels are matched by index: missing ones leave buttons blank and extra ones are
            // ignored.
            if (labels != null && i < labels.length) {
                button.setText(labels[i]);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection changes before the listener runs, so the listener sees the new
                    // state already drawn.
                    setPosition(position);
                    if (listener != null) {
                        listener.onClick(position);
                    }
                }
            });
            buttons[i] = button;
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setPosition(0);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    /** Marks the button at position as selected; other values select none. */
    public void setPosition(int position) {
        // Every button is restyled, so the previous choice is cleared without being tracked;
        // position 5 in a row of 3 leaves all buttons grey.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setSelected(i == position);
            buttons[i].setBackgroundColor(i == position ? 0xFF2196F3 : 0xFFEEEEEE);
            buttons[i].setTextColor(i == position ? 0xFFFFFFFF : 0xFF333333);
        }
    }
}
