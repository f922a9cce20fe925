/*
 * Places an hour wheel (00..23) and a minute wheel (00..59) side by side, each taking half the
 * width. One select listener serves both wheels, so a pick on either reports both positions
 * together. Because the labels are zero-padded numbers starting at 0, each position equals the
 * hour or minute it shows. Both wheels keep PickerView's default wrapping, so 23 is followed by
 * 00.
 */
package com.cydedex.support.widget.timeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cydedex.support.widget.timepick.PickerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 24-hour time picker: an hour wheel (0..23) and a minute wheel (0..59). Every pick, and every
 * setCurrentTime, reports the time to the listener.
 */
public class CustomTimePicker extends LinearLayout {

    public interface OnTimePickerChangedListener {
        void onTimeChanged(CustomTimePicker view, int hour, int minute);
    }

    private final PickerView hourPicker;
    private final PickerView minutePicker;
    private OnTimePickerChangedListener listener;

    public CustomTimePicker(Context context) {
        this(context, null);
    }

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hourPicker = new PickerView(context);
        minutePicker = new PickerView(context);
        hourPicker.setData(numbers(24));
        minutePicker.setData(numbers(60));
        // The picked text is ignored; notifyChanged reads both wheels' positions.
        PickerView.onSelectListener selectListener = new PickerView.onSelectListener() {
            @Override
            public void onSelect(View view, String text) {
                notifyChanged();
            }
        };
        hourPicker.setOnSelectListener(selectListener);
        minutePicker.setOnSelectListener(selectListener);
        addView(hourPicker, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(minutePicker, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private static ArrayList<String> numbers(int count) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Two zero-padded ASCII digits, so numbers(24) yields "00" to "23".
            list.add(String.format(Locale.US, "%02d", i));
        }
        return list;
    }

    /**
     * An out-of-range value is ignored by setSelected and the old position is kept, yet the
     * listener still fires: setCurrentTime(25, 10) reports the previous hour with minute 10.
     */
    public void setCurrentTime(int hour, int minute) {
        hourPicker.setSelected(hour);
        minutePicker.setSelected(minute);
        notifyChanged();
    }



    public void setOnTimePickerChangedListener(OnTimePickerChangedListener l) {
        listener = l;
    }

    /**
     * Shared by user picks and setCurrentTime, so the listener cannot tell the two apart.
     */
    private void notifyChanged() {
        if (listener != null) {
            listener.onTimeChanged(this, hourPicker.getSelected(), minutePicker.getSelected());
        }
    }
}
