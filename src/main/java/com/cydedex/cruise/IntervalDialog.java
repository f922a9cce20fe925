/*
 * Shows a bottom sheet whose number wheel is limited to 10..60 seconds and starts on the clamped
 * constructor value. Only the confirm button reads the wheel and passes its value to the listener,
 * and both buttons close the sheet first.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.cydedex.R;

/**
 * Bottom sheet picking the cruise interval, the seconds the camera stays at each position
 * (10 to 60). The listener gets the seconds on confirm only, never on cancel.
 */
public class IntervalDialog extends Dialog implements View.OnClickListener {

    public static final int MIN_INTERVAL = 10;
    public static final int MAX_INTERVAL = 60;

    private int seconds;
    private OnIntervalSelectedListener listener;
    private NumberPicker picker;

    /**
     * @param seconds the interval shown first; values outside 10..60 start at the nearest end
     */
    public IntervalDialog(Context context, int seconds, OnIntervalSelectedListener listener) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        // Clamping puts the wheel's first value inside its range: 5 gives max(10, min(60, 5)) =
        // 10, and 90 gives 60.
        this.seconds = Math.max(MIN_INTERVAL, Math.min(MAX_INTERVAL, seconds));
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cruise_interval);
        Window window = getWindow();
        // Zero decor padding lets the MATCH_PARENT width reach both screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        window.setGravity(Gravity.BOTTOM);

        picker = (NumberPicker) findViewById(R.id.mPickerInterval);
        picker.setMinValue(MIN_INTERVAL);
        picker.setMaxValue(MAX_INTERVAL);
        // This comes after the range is set, because changing the min or max recomputes wrapping.
        // With wrapping off, the wheel stops at 10 and 60 instead of rolling over.
        picker.setWrapSelectorWheel(false);
        picker.setValue(seconds);
        findViewById(R.id.mTvCancel).setOnClickListener(this);
        findViewById(R.id.mTvConfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.mTvConfirm) {
            // Stored so that seconds holds the last confirmed value.
            seconds = picker.getValue();
            listener.onIntervalSelected(seconds);
        }
    }

    public interface OnIntervalSelectedListener {
        void onIntervalSelected(int seconds);
    }
}
