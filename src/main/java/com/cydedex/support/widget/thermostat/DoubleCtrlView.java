package com.cydedex.support.widget.thermostat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

/**
 * Two temperature setters side by side, each a value with minus and plus buttons: the left one
 * holds the high (heat) temperature, the right one the low (cool) temperature (the callers enable
 * the left side in heat mode and the right one in cool mode). A side set to Unable shows "--" and
 * cannot change. While both hold values, the low one stays below the high one.
 * A change is reported through onTempSelectListener.onTimeReturn(high, low) once no button has
 * been pressed for the delay time; until then, with locking on, getLockStatus() is true so the
 * caller does not overwrite the values being set.
 */
public class DoubleCtrlView extends LinearLayout {

    public enum Unit {
        Celsius, Fahrenheit
    }

    public interface onTempSelectListener {
        void onTimeReturn(int high, int low);
    }

    /** The value of a side that is not in use. */
    public static final int Unable = -1000;

    public final TempCtrlView mLeftView;
    public final TempCtrlView mRightView;
    private final TempCtrlView highSide;
    private final TempCtrlView lowSide;

    private Unit unit = Unit.Fahrenheit;
    private onTempSelectListener listener;
    private boolean canLocked = false;
    private boolean locked = false;
    private long delayTime = 1500;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            locked = false;
            if (listener != null) {
                listener.onTimeReturn(highSide.value, lowSide.value);
            }
        }
    };

    public DoubleCtrlView(Context context) {
        this(context, null);
    }

    public DoubleCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        mLeftView = new TempCtrlView(context, R.string.txt_thermostat_heat);
        mRightView = new TempCtrlView(context, R.string.txt_thermostat_cool);
        highSide = mLeftView;
        lowSide = mRightView;
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(margin, margin, margin, margin);
        addView(mLeftView, lp);
        lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(margin, margin, margin, margin);
        addView(mRightView, lp);
        mLeftView.minusBtn.setOnClickListener(new StepListener(mLeftView, -1));
        mLeftView.addBtn.setOnClickListener(new StepListener(mLeftView, 1));
        mRightView.minusBtn.setOnClickListener(new StepListener(mRightView, -1));
        mRightView.addBtn.setOnClickListener(new StepListener(mRightView, 1));
        setUnitMode(unit);
        setFristTemp(Unable, Unable);
    }

    public void setOnTemperSelectListener(onTempSelectListener listener) {
        this.listener = listener;
    }

    public void setUnitMode(Unit unit) {
        this.unit = unit;
        String text = unit == Unit.Fahrenheit ? "\u2109" : "\u2103";
        mLeftView.tempUnit.setText(text);
        mRightView.tempUnit.setText(text);
    }

    /** Shows the low (right) and high (left) values; Unable for a side not in use. */
    public void setFristTemp(int low, int high) {
        lowSide.setValue(low);
        highSide.setValue(high);
        EnableAll();
    }

    public void setCanLocked(boolean canLocked) {
        this.canLocked = canLocked;
    }

    public boolean getLockStatus() {
        return locked;
    }

    /** Milliseconds between the last press and the report; 0 reports each press at once. */
    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public TempCtrlView getLeftView() {
        return mLeftView;
    }

    public TempCtrlView getRightView() {
        return mRightView;
    }

    private int minTemp() {
        return unit == Unit.Fahrenheit ? 45 : 7;
    }

    private int maxTemp() {
        return unit == Unit.Fahrenheit ? 95 : 35;
    }

    /** Highest value the low side may take now. */
    private int lowMax() {
        return highSide.value == Unable ? maxTemp() : Math.min(maxTemp(), highSide.value - 1);
    }

    /** Lowest value the high side may take now. */
    private int highMin() {
        return lowSide.value == Unable ? minTemp() : Math.max(minTemp(), lowSide.value + 1);
    }

    /** Enables each button whose step the side's state and the limits allow. */
    public void EnableAll() {
        boolean low = lowSide.enable && lowSide.value != Unable;
        lowSide.minusBtn.setEnabled(low && lowSide.value > minTemp());
        lowSide.addBtn.setEnabled(low && lowSide.value < lowMax());
        boolean high = highSide.enable && highSide.value != Unable;
        highSide.minusBtn.setEnabled(high && highSide.value > highMin());
        highSide.addBtn.setEnabled(high && highSide.value < maxTemp());
    }

    private class StepListener implements OnClickListener {
        private final TempCtrlView side;
        private final int step;

        StepListener(TempCtrlView side, int step) {
            this.side = side;
            this.step = step;
        }

        @Override
        public void onClick(View v) {
            if (!side.enable || side.value == Unable) {
                return;
            }
            int low = side == lowSide ? minTemp() : highMin();
            int high = side == lowSide ? lowMax() : maxTemp();
            int value = side.value + step;
            if (value < low || value > high) {
                return;
            }
            side.setValue(value);
            EnableAll();
            removeCallbacks(report);
            if (delayTime <= 0) {
                report.run();
            } else {
                locked = canLocked;
                postDelayed(report, delayTime);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(report);
        locked = false;
        super.onDetachedFromWindow();
    }

    /** One side: a label, the value with its unit, and minus and plus buttons, in a border. */
    public static class TempCtrlView extends LinearLayout {
        private final LinearLayout border;
        private final TextView tvDec;
        private final TextView tempNum;
        private final TextView tempUnit;
        private final ImageView minusBtn;
        private final ImageView addBtn;
        private int value = Unable;
        private boolean enable = true;

        TempCtrlView(Context context, int labelRes) {
            super(context);
            setOrientation(VERTICAL);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            border = new LinearLayout(context);
            border.setOrientation(VERTICAL);
            border.setGravity(Gravity.CENTER_HORIZONTAL);
            border.setPadding(pad, pad, pad, pad);
            addView(border, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            tvDec = new TextView(context);
            tvDec.setText(labelRes);
            tvDec.setTextColor(Color.GRAY);
            border.addView(tvDec);

            LinearLayout valueRow = new LinearLayout(context);
            valueRow.setGravity(Gravity.CENTER);
            tempNum = new TextView(context);
            tempNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
            tempNum.setTextColor(Color.DKGRAY);
            valueRow.addView(tempNum);
            tempUnit = new TextView(context);
            tempUnit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tempUnit.setTextColor(Color.DKGRAY);
            valueRow.addView(tempUnit);
            border.addView(valueRow);

            LinearLayout buttonRow = new LinearLayout(context);
            buttonRow.setGravity(Gravity.CENTER);
            minusBtn = new ImageView(context);
            minusBtn.setImageResource(android.R.drawable.arrow_down_float);
            minusBtn.setPadding(pad, pad, pad, pad);
            buttonRow.addView(minusBtn);
            addBtn = new ImageView(context);
            addBtn.setImageResource(android.R.drawable.arrow_up_float);
            addBtn.setPadding(pad, pad, pad, pad);
            buttonRow.addView(addBtn);
            border.addView(buttonRow);
        }

        private void setValue(int value) {
            this.value = value;
            tempNum.setText(value == Unable ? "--" : String.valueOf(value));
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
            setAlpha(enable ? 1f : 0.4f);
        }

        public View getBorder() {
            return border;
        }

        public TextView getTvDec() {
            return tvDec;
        }

        public TextView getTempNum() {
            return tempNum;
        }

        public TextView getTempUnit() {
            return tempUnit;
        }

        public ImageView getMinusBtn() {
            return minusBtn;
        }

        public ImageView getAddBtn() {
            return addBtn;
        }
    }
}
