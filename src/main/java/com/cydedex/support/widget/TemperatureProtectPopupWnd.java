/*
 * Builds a bottom-anchored popup whose content, made in code, is a cancel/confirm row above a
 * NumberPicker. The constructor sets the picker's range from the unit and the start value, and
 * wires both buttons; the caller then sets a listener and calls show. Confirm closes the popup and
 * reports the picker's value. Cancel and touches outside close it without calling the listener.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;

/**
 * A panel at the bottom of the screen for choosing a protection temperature on a wheel, starting
 * at the current value; confirm reports it, cancel closes. The range is 5..35 in Celsius (Chinese
 * locale) and 41..95 in Fahrenheit otherwise, and includes the start value.
 */
public class TemperatureProtectPopupWnd {

    public interface OnValueChangeListener {
        void onResult(int which);
    }

    private final View anchor;
    private final PopupWindow popup;
    private final NumberPicker picker;
    private OnValueChangeListener listener;

    public TemperatureProtectPopupWnd(Context context, View anchor, int value) {
        this.anchor = anchor;
        float density = context.getResources().getDisplayMetrics().density;
        // 16 dp converted to pixels, e.g. 32 px at density 2.
        int pad = (int) (16 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(pad, pad, pad, pad);

        LinearLayout buttons = new LinearLayout(context);
        TextView cancel = new TextView(context);
        cancel.setText(R.string.cancel);
        cancel.setTextColor(Color.GRAY);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView confirm = new TextView(context);
        confirm.setText(R.string.confirm);
        confirm.setTextColor(0xFF2196F3);
        confirm.setGravity(Gravity.END);
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(buttons);

        boolean celsius = AppUtils.isChinese();
        picker = new NumberPicker(context);
        // The range is widened to hold the start value, because setValue would otherwise clamp it:
        // a start of 40 in Celsius gives 5..40, and a start of 2 gives 2..35.
        picker.setMinValue(Math.min(celsius ? 5 : 41, value));
        picker.setMaxValue(Math.max(celsius ? 35 : 95, value));
        picker.setValue(value);
        // No wrapping, so scrolling past the max stops there instead of jumping to the min.
        picker.setWrapSelectorWheel(false);
        content.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Passing true makes the popup focusable, so while it is shown it takes the back key and
        // input away from the screen below.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (listener != null) {
                    listener.onResult(picker.getValue());
                }
            }
        });
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Shown at the bottom of the window that holds the anchor, across its full width; the
        // anchor only picks the window.
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
