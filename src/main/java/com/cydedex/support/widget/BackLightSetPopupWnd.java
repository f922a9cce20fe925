/*
 * Builds a full-width popup panel in code: a weighted slider that takes the spare width, and a
 * value label, on a translucent dark background. The slider works in offsets from minValue, so its
 * progress runs 0..max−min and getValue adds minValue back. The label follows every progress
 * change, while the listener hears only the value at the end of a drag. show places the panel at
 * the bottom of the anchor's window.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A panel at the bottom of the screen with a slider for the camera's backlight level between a
 * minimum and a maximum, and the level beside it. The chosen level is reported when the finger
 * lifts. The panel is as high as given (0: as high as its content).
 */
public class BackLightSetPopupWnd {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final View anchor;
    private final PopupWindow popup;
    private final SeekBar seekBar;
    private final TextView valueText;
    private int minValue = 0;
    /**
     * Null until set; the end of a drag is then ignored.
     */
    private OnValueChangedListener listener;

    public BackLightSetPopupWnd(Context context, View anchor, int height) {
        this.anchor = anchor;
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(0xCC000000);
        seekBar = new SeekBar(context);
        content.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        valueText = new TextView(context);
        valueText.setTextColor(Color.WHITE);
        // A minimum of three ems keeps the label's width, and so the slider's width, steady as the
        // number of digits changes.
        valueText.setMinEms(3);
        valueText.setGravity(Gravity.END);
        content.addView(valueText);

        // Focusable popup; a height of 0 or less falls back to wrap content.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that, with outside touch on, a tap outside the panel
        // dismisses it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Runs for user drags and for setProgress alike, so the label also follows
                // setValue.
                valueText.setText(String.valueOf(getValue()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onValueChanged(getValue());
                }
            }
        });
    }

    /** Call before setMaxValue and setValue. */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        // A max below the min gives a zero range, e.g. min 10 and max 5 give a progress max of 0.
        seekBar.setMax(Math.max(0, maxValue - minValue));
    }

    /** Values outside the range show as the nearest end. */
    public void setValue(int value) {
        // E.g. with min 10 and max 60, setValue(25) sets progress 15 and shows 25, and setValue(5)
        // clamps to progress 0 and shows 10.
        seekBar.setProgress(Math.max(0, value - minValue));
        valueText.setText(String.valueOf(getValue()));
    }

    private int getValue() {
        return seekBar.getProgress() + minValue;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The guard stops a second show from placing the window again while it is up.
        if (!popup.isShowing()) {
            popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        }
    }

    public void dismiss() {
        popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }
}
