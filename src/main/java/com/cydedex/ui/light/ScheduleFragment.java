package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor of a light's daily on and off times, shown in the save/cancel screens of the light
 * schedule and the night vision schedule. Tapping a time row points the picker at it; the host
 * reads the result with getTimeSlices or getSchedule when Save is pressed.
 */
public class ScheduleFragment extends BaseFragment implements View.OnClickListener {

    private TextView onTimeText;
    private TextView offTimeText;
    private CustomTimePicker timePicker;
    private int onSeconds;
    private int offSeconds;
    /** 0: the picker edits the off time, 1: the on time, -1: neither (while it is moved). */
    private int pickerMode = -1;

    /**
     * @param type       schedule type or mode of the host screen
     * @param onSeconds  starting on time, in seconds of the day
     * @param offSeconds starting off time, in seconds of the day
     */
    public static ScheduleFragment newInstance(int type, DeviceItem deviceItem, int onSeconds, int offSeconds) {
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        bundle.putInt("turn_on_time", onSeconds);
        bundle.putInt("turn_off_time", offSeconds);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSeconds = intFromArguments("turn_on_time", 0);
        offSeconds = intFromArguments("turn_off_time", 0);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_light_schedule_set, null);
    }

    @Override
    protected void initViews() {
        TextTextItemView turnOnItem = (TextTextItemView) findView(R.id.item_turn_on);
        TextTextItemView turnOffItem = (TextTextItemView) findView(R.id.item_turn_off);
        onTimeText = turnOnItem.getValueView();
        offTimeText = turnOffItem.getValueView();
        onTimeText.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
        offTimeText.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));
        timePicker = (CustomTimePicker) findView(R.id.time_picker);
        turnOnItem.setOnClickListener(this);
        turnOffItem.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        timePicker.setOnTimePickerChangedListener(timeChangedListener);
        ScheduleData schedule = getSchedule();
        onTimeText.setText(schedule.timeToString(true, false));
        offTimeText.setText(schedule.timeToString(false, false));
        // The picker starts on the on time.
        setPickerMode(onSeconds, false);
    }

    private void setPickerMode(int seconds, boolean isOff) {
        int mode = isOff ? 0 : 1;
        if (pickerMode != mode) {
            // Cleared while the picker moves, so its change callback writes to neither time.
            pickerMode = -1;
            ClockTime clockTime = ClockTime.fromSeconds(seconds);
            offTimeText.setSelected(isOff);
            onTimeText.setSelected(!isOff);
            timePicker.setCurrentTime(clockTime.hour(), clockTime.minute());
            pickerMode = mode;
        }
    }

    private CustomTimePicker.OnTimePickerChangedListener timeChangedListener =
            new CustomTimePicker.OnTimePickerChangedListener() {
                @Override
                public void onTimeChanged(CustomTimePicker view, int hour, int minute) {
                    if (!isActive()) {
                        return;
                    }
                    if (pickerMode == 0) {
                        offSeconds = hour * 3600 + minute * 60;
                        offTimeText.setText(getSchedule().timeToString(false, false));
                    } else if (pickerMode == 1) {
                        onSeconds = hour * 3600 + minute * 60;
                        onTimeText.setText(getSchedule().timeToString(true, false));
                    }
                }
            };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_turn_on:
                setPickerMode(onSeconds, false);
                break;
            case R.id.item_turn_off:
                setPickerMode(offSeconds, true);
                break;
        }
    }

    /**
     * A schedule whose on and off times are equal is refused.
     */
    public boolean isValid() {
        return onSeconds != offSeconds;
    }

    /**
     * The times as one slice (start = on, end = off) on the first day, the form
     * ScheduleSlices.toJson sends.
     */
    public List<List<TimeSliceItem>> getTimeSlices() {
        List<TimeSliceItem> day = new ArrayList<>();
        day.add(new TimeSliceItem(onSeconds, offSeconds));
        List<List<TimeSliceItem>> slices = new ArrayList<>();
        slices.add(day);
        return slices;
    }

    public ScheduleData getSchedule() {
        ScheduleData schedule = new ScheduleData();
        schedule.setOnSeconds(onSeconds);
        schedule.setOffSeconds(offSeconds);
        return schedule;
    }

    @Override
    public void onDestroyView() {
        timePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }
}
