/*
 * Combines a SeekBar fixed to 0..100 with a TextView that keeps a percent label in step with it,
 * and forwards the value to a listener when a drag ends. The label follows every progress change,
 * whether from dragging or from setValue, through showValue. The listener only hears touch
 * gestures, so setValue never calls it.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A 0..100 seek bar with its value shown as a percentage beside it. The value is reported once,
 * when the finger lifts.
 */
public class SeekBarTextView extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private final SeekBar seekBar;
    private final TextView valueText;
    private OnValueChangedListener listener;

    public SeekBarTextView(Context context) {
        this(context, null);
    }

    public SeekBarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        seekBar.setMax(100);
        // Zero width with weight 1 lets the bar take all the width the label leaves.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueText = new TextView(context);
        // Reserves a minimum width for the label, so short values such as 5% do not make the bar
        // widen and narrow as the text changes.
        valueText.setMinEms(3);
        valueText.setGravity(Gravity.END);
        addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showValue(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onValueChanged(bar.getProgress());
                }
            }
        });
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setValue(int value) {
        seekBar.setProgress(value);
        // setProgress clamps to 0..max, so reading the progress back shows the stored value:
        // setValue(150) shows 100%.
        showValue(seekBar.getProgress());
    }

    private void showValue(int value) {
        valueText.setText(value + "%");
    }
}
