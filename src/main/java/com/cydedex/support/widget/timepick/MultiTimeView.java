/*
 * Builds a 12-hour time picker of three wheels (hour, minute, AM/PM) inside the given container,
 * replacing anything it held before. One shared select listener serves all three wheels, so a pick
 * on any wheel reports the current positions of all three rather than the picked text. One shared
 * touch listener keeps an outer ScrollView, once setScrollView has been called, from taking over
 * vertical drags while a finger is on a wheel. Default positions are set after construction
 * through the setDefaultValue_ methods.
 */
package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 12-hour time picker placed into a container: hour 0..11 (0 shown as 12), minute 0..59 and
 * section 0 (AM) or 1 (PM). Every pick reports all three values.
 */
public class MultiTimeView {

    public interface OnSelectListener {
        void onDatePicked(int hour, int minute, int section);
    }

    private PickerView hourPicker;
    private PickerView minutePicker;
    private PickerView sectionPicker;
    private OnSelectListener selectListener;
    private ScrollView scrollView;

    public MultiTimeView(Context context, RelativeLayout container) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        hourPicker = new PickerView(context);
        minutePicker = new PickerView(context);
        sectionPicker = new PickerView(context);

        ArrayList<String> hours = new ArrayList<>();
        // Position 0 carries the label 12, so the wheel reads 12, 1, 2 … 11 and picking the label
        // 12 reports hour 0.
        for (int i = 0; i < 12; i++) {
            hours.add(String.valueOf(i == 0 ? 12 : i));
        }
        ArrayList<String> minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Locale.US keeps ASCII digits whatever the device locale, and %02d pads them, so 5
            // becomes "05".
            minutes.add(String.format(Locale.US, "%02d", i));
        }
        ArrayList<String> sections = new ArrayList<>();
        sections.add("AM");
        sections.add("PM");
        hourPicker.setData(hours);
        minutePicker.setData(minutes);
        sectionPicker.setData(sections);
        // The hour and minute wheels wrap around at their ends; the two-entry AM/PM wheel stops at
        // AM and PM instead of cycling.
        sectionPicker.setRecycle(false);

        // The picked text is ignored and positions are read with getSelected, so the caller gets
        // indices. PickerView calls this once per finger lift or cancel, not on every row passed.
        PickerView.onSelectListener listener = new PickerView.onSelectListener() {
            @Override
            public void onSelect(View view, String text) {
                if (selectListener != null) {
                    selectListener.onDatePicked(hourPicker.getSelected(), minutePicker.getSelected(),
                            sectionPicker.getSelected());
                }
            }
        };
        // Returning false lets PickerView's own onTouchEvent still handle each event. Interception
        // stays blocked from down through every move and is released on up or cancel; without a
        // ScrollView set, the listener does nothing.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (scrollView != null) {
                    int action = event.getActionMasked();
                    scrollView.requestDisallowInterceptTouchEvent(
                            action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
                }
                return false;
            }
        };
        for (PickerView picker : new PickerView[]{hourPicker, minutePicker, sectionPicker}) {
            picker.setOnSelectListener(listener);
            picker.setOnTouchListener(touchListener);
            // Zero width with equal weight 1 splits the row into three equal columns.
            layout.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        container.removeAllViews();
        container.addView(layout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes a wheel position 0..11, not a clock hour; an out-of-range value is ignored by
     * PickerView and the listener is not called.
     */
    public void setDefaultValue_hour(int hour) {
        hourPicker.setSelected(hour);
    }

    public void setDefaultValue_min(int minute) {
        minutePicker.setSelected(minute);
    }

    public void setDefaultValue_section(int section) {
        sectionPicker.setSelected(section);
    }

    public void setSelectListener(OnSelectListener listener) {
        selectListener = listener;
    }

    /**
     * May be set at any time, because the touch listener reads the field on each event.
     */
    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }
}
