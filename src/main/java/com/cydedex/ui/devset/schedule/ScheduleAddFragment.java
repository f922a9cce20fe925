package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.ScheduleSlices;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

/**
 * Page for adding a device schedule: picks the off and on time and the repeat days.
 */
@SuppressLint("ValidFragment")
public class ScheduleAddFragment extends BaseFragment implements OnClickListener {
    /**
     * Day views in display order, Monday to Sunday. toWeekday turns an index into the weekday
     * number, with Sunday as 0.
     */
    private static final int[] dayIds = {
            R.id.tv_date_mon,
            R.id.tv_date_tue,
            R.id.tv_date_wed,
            R.id.tv_date_thu,
            R.id.tv_date_fri,
            R.id.tv_date_sat,
            R.id.tv_date_sun
    };

    private int type;
    private TextView tipText;
    private TextTextItemView turnOffItem;
    private TextTextItemView turnOnItem;
    private TextView offTimeText;
    private TextView onTimeText;
    private CustomTimePicker timePicker;
    /**
     * Same length as dayIds, and index i of both refers to the same day.
     */
    private TextView[] dayViews = new TextView[dayIds.length];

    /**
     * -1 means no mode, 0 means the picker edits the off time, and 1 means it edits the on time.
     */
    private int pickerMode = -1;

    private List<List<TimeSliceItem>> sliceList = null;
    private ScheduleData scheduleData = new ScheduleData();
    private SharingInfo sharingInfo = null;
    private DeviceItem deviceItem;

    public static ScheduleAddFragment newInstance(int type, DeviceItem deviceItem) {
        ScheduleAddFragment fragment = new ScheduleAddFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Sets the time picker mode and shows the matching time in the picker.
     *
     * @param seconds time to show, in seconds of the day
     * @param isOff   true for the off time, false for the on time
     */
    private void setPickerMode(int seconds, boolean isOff) {
        int mode = isOff ? 0 : 1;
        // Skipped when already in this mode, so tapping the same item again leaves the picker
        // where the user put it.
        if (pickerMode != mode) {
            // The mode is cleared while the picker is moved. Any change callback fired by
            // setCurrentTime then writes to neither time, and the real mode is set only
            // afterwards.
            pickerMode = -1;
            ClockTime clockTime = ClockTime.fromSeconds(seconds);

            offTimeText.setSelected(isOff);
            onTimeText.setSelected(!isOff);
            timePicker.setCurrentTime(clockTime.hour(), clockTime.minute());
            pickerMode = mode;
        }
    }

    /**
     * Writes the picked time into the off or on time, depending on the picker mode.
     */
    private CustomTimePicker.OnTimePickerChangedListener timeChangedListener =
            new CustomTimePicker.OnTimePickerChangedListener() {
                @Override
                public void onTimeChanged(CustomTimePicker view, int hour, int minute) {
                    // Picker events that arrive before the fragment is ready are dropped.
                    if (!isActive()) {
                        return;
                    }

                    if (pickerMode == 0) {
                        scheduleData.setOffTime(hour, minute);
                        offTimeText.setText(scheduleData.timeToString(false, false));
                    } else if (pickerMode == 1) {
                        scheduleData.setOnTime(hour, minute);
                        onTimeText.setText(scheduleData.timeToString(true, false));
                    }
                }
            };

    /**
     * Get the current device set which timeline list.
     *
     * @return Timeline list, Each {@link TimeSliceItem} Represents a time range value in one day. If the date did not set, it returns null.
     */
    public List<List<TimeSliceItem>> getSlices() {
        // A day value of 0 means no repeat day is selected. The null result makes the activity
        // keep the page open.
        return scheduleData.day == 0 ? null : ScheduleSlices.expandScheduleByDay(sliceList, scheduleData);
    }

    /**
     * Returns the sharing info set on this fragment.
     *
     * @return Shared state object, {@link SharingInfo}, Can be empty.
     */
    public SharingInfo getSharingInfo() {
        return sharingInfo;
    }

    /**
     * Set the existing timeline list the new schedule is added to.
     *
     * @param slices existing slices per day
     */
    public void setSlices(List<List<TimeSliceItem>> slices) {
        sliceList = slices;
    }

    /**
     * Set the share service current state.
     *
     * @param sharingInfo Sharing service State object {@link SharingInfo}.
     */
    public void setSharingInfo(SharingInfo sharingInfo) {
        this.sharingInfo = sharingInfo;
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_schedule_add_title);
        // The type-specific tip is shown only when there is no sharing info; otherwise it is
        // hidden. Types other than 1, 2 and 8 leave the tip text as laid out.
        if (sharingInfo == null) {
            switch (type) {
                case 1:
                    tipText.setText(R.string.tip_one_key_schedule_for_the_notify);
                    break;
                case 2:
                    tipText.setText(R.string.tip_one_key_schedule_for_the_camera);
                    break;
                case 8:
                    tipText.setText(R.string.tip_one_key_schedule_for_the_answer);
                    break;
            }
        } else {
            tipText.setVisibility(View.GONE);
        }
        timePicker.setOnTimePickerChangedListener(timeChangedListener);
        offTimeText.setText(scheduleData.timeToString(false, false));
        onTimeText.setText(scheduleData.timeToString(true, false));
        // The page starts in off-time mode, so the picker first shows the off time.
        setPickerMode(scheduleData.getOffSeconds(), true);
    }

    @Override
    protected void initViews() {
        // Both ends of the new slice start at 0.
        scheduleData.time = new TimeSliceItem(0L, 0L);
        turnOffItem = (TextTextItemView) findView(R.id.item_turn_off);
        offTimeText = turnOffItem.getValueView();
        offTimeText.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));

        turnOnItem = (TextTextItemView) findView(R.id.item_turn_on);
        onTimeText = turnOnItem.getValueView();
        onTimeText.setTextColor(getResources().getColorStateList(R.color.color_selector_gray_accent));

        timePicker = (CustomTimePicker) findView(R.id.time_picker);
        View daysContainer = findView(R.id.ll_repeat_day);
        for (int i = 0; i < dayIds.length; ++i) {
            dayViews[i] = (TextView) daysContainer.findViewById(dayIds[i]);
            dayViews[i].setSelected(scheduleData.isSelectedDay(toWeekday(i)));
            dayViews[i].setOnClickListener(this);
        }
        tipText = (TextView) findView(R.id.tv_schedule_for_start_end_tip);
        turnOffItem.setOnClickListener(this);
        turnOnItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.item_turn_off:
                setPickerMode(scheduleData.getOffSeconds(), true);
                break;
            case R.id.item_turn_on:
                setPickerMode(scheduleData.getOnSeconds(), false);
                break;
            default:
                // Any other click is matched against the day ids. A click with no match changes
                // nothing.
                for (int i = 0; i < dayIds.length; ++i) {
                    if (dayIds[i] == viewId) {
                        dayViews[i].setSelected(!dayViews[i].isSelected());
                        // The view's selection is flipped first, and its new state is copied into
                        // scheduleData, so the two stay in step.
                        scheduleData.setSelectDay(toWeekday(i), dayViews[i].isSelected());
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // type is 0 when the argument is missing, which matches none of the tip cases.
        type = intFromArguments("type", 0);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroyView() {
        // Detached so picker events no longer reach this fragment once its view is gone.
        timePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_schedule_add, null);
    }

    /**
     * Maps a day view index (Monday first) to the weekday number, Sunday being 0.
     * @param daySet day view index
     * @return weekday number
     */
    public static int toWeekday(int daySet) {
        // Indices 0 to 5 (Mon to Sat) become 1 to 6, and index 6 (Sun) becomes 0. For example, 2
        // (Wed) becomes 3. Any index above 6 also becomes 0.
        if (6 <= daySet) {
            return 0;
        }
        return daySet + 1;
    }
}
