/*
 * Edits one of a thermostat's daily time ranges, the sleep period or, when the request type is 2,
 * the backlight low-brightness period, as two minute-of-day values. onCreate reads the device and
 * type from the arguments, and initData sets the title, wires the listeners and calls loadTimes,
 * which parses the stored "HH:mm-HH:mm" string into fromMinutes and toMinutes. Tapping the From or
 * To row picks which value the single shared TimePicker edits, tracked in timeType. Each picker
 * change writes that field and its 12-hour label. Saving sends the range as 24-hour "HH:mm-HH:mm"
 * and, on success, stores it on the device, returns it as result_time and finishes.
 */
package com.cydedex.ui.devset.thermostat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 睡眠时段设置
 *
 */
public class ThermostatSleepTimeFragment extends TitleBarFragment implements View.OnClickListener {

    /**
     * Loading dialog for an in-flight save; the save callback dismisses it and sets it back to
     * null.
     */
    private Dialog progressDialog;
    /**
     * 1 edits sleep_time and 2 edits backlight_time; onCreate overwrites it from the
     * "request_time" argument, passing 1 as the default.
     */
    private int scheduleType = 1;

    private TextTextItemView fromItem;
    private TextTextItemView toItem;
    private TextView fromValueView;
    private TextView toValueView;
    /**
     * 0 while the picker edits the start and 1 while it edits the end; only selectTimeType sets
     * it.
     */
    private int timeType;
    /**
     * Minutes since midnight; 0 and 1440 stay as the range when the stored value is empty or there
     * is no device.
     */
    private int fromMinutes = 0;
    private int toMinutes = 1440;

    private TimePicker timePicker;

    private DeviceItem deviceItem;

    /**
     * Same as updateTime, but also moves the picker to the given time.
     */
    private void showTime(int time, int typeTime) {
        updateTime(time, typeTime, true);
    }

    /**
     * Splits minutes into hour and minute and writes the 12-hour label, e.g. 1290 gives hour 21,
     * minute 30 and "09:30" with the pm string. Passing showView false changes only the label, so
     * the picker can keep showing the other end of the range.
     */
    private void updateTime(int time, int typeTime, boolean showView) {
        Logger.info("time = "+time+" -- mTypeTime = "+typeTime);
        int hour = time / 60;
        int minute = time - hour * 60;
        if (showView) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }

        // typeTime 0 writes the start label; any other value writes the end label.
        if (typeTime == 0) {
            fromValueView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime12h(hour, minute), getAmPm(hour)));
        } else {
            toValueView.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime12h(hour, minute), getAmPm(hour)));
        }
    }

    /**
     * Builds the value that gets saved, in 24-hour form; fromMinutes 1320 and toMinutes 420 give
     * "22:00-07:00", a range that crosses midnight.
     */
    private String formatRange() {
        int sHour = fromMinutes / 60;
        int sMinute = fromMinutes % 60;

        int eHour = toMinutes / 60;
        int eMinute = toMinutes % 60;

        return formatHourMinute(sHour, sMinute) + "-" + formatHourMinute(eHour, eMinute);
    }

    /**
     * Zero-pads both parts and keeps the 24-hour hour, so 7 and 5 give "07:05" and 19 and 0 give
     * "19:00".
     */
    private String formatHourMinute(int hour, int minute) {
        String retString = "";
        if (hour >= 12) {
            String hourString = hour < 10 ? ("0" + hour) : ("" + hour);
            String minString = minute < 10 ? ("0" + minute) : ("" + minute);
            retString = hourString + ":" + minString;
        } else {
            String hourString = hour < 10 ? ("0" + hour) : ("" + hour);
            String minString = minute < 10 ? ("0" + minute) : ("" + minute);
            retString = hourString + ":" + minString;
        }
        return retString;
    }

    /** The stored range this editor changes: backlight_time for the backlight (type 2), else sleep_time. */
    private String storedRange() {
        return scheduleType == 2 ? deviceItem.backlight_time : deviceItem.sleep_time;
    }

    /**
     * Expects "HH:mm-HH:mm" in storedRange(). A value without "-" or ":" throws on the array index,
     * and non-digits throw NumberFormatException. Returns -1 when there is no device or the value
     * is empty; -1 cannot be a real minute count.
     */
    private int parseEndMinutes() {
        if (deviceItem != null && !TextUtils.isEmpty(storedRange())) {
            String[] range = storedRange().split("-");
            if (null != range) {
                String timeT[] = range[1].split(":");
                if (null != timeT) {
                    return Integer.valueOf(timeT[0]) * 60 + Integer.valueOf(timeT[1]);
                }
            }
        }

        return -1;
    }

    /**
     * sleepTimeType becomes scheduleType in onCreate: 1 for sleep, 2 for backlight.
     */
    public static ThermostatSleepTimeFragment newSleepTimeInstance(DeviceItem item, int sleepTimeType) {
        ThermostatSleepTimeFragment fragment = new ThermostatSleepTimeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putInt("request_time", sleepTimeType);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Same parsing as parseEndMinutes on the part before "-"; "22:30-07:00" gives 22*60+30 = 1350.
     */
    private int parseStartMinutes() {
        if (deviceItem != null && !TextUtils.isEmpty(storedRange())) {
            String[] range = storedRange().split("-");
            if (null != range) {
                String timeT[] = range[0].split(":");
                if (null != timeT) {
                    return Integer.valueOf(timeT[0]) * 60 + Integer.valueOf(timeT[1]);
                }
            }
        }

        return -1;
    }

    private void selectTimeType(int type) {
        // timeType is set before showTime moves the picker, so any change event the move raises is
        // written back into the selected field.
        timeType = type;
        switch (type) {
            case 0:
                fromItem.setBgColor(Color.LTGRAY);
                toItem.setBgColor(Color.WHITE);
                fromValueView.setTextColor(getResources().getColor(R.color.color_accent));
                toValueView.setTextColor(getResources().getColor(R.color.text_color_gray));
                showTime(fromMinutes, timeType);
                break;
            case 1:
                toItem.setBgColor(Color.LTGRAY);
                fromItem.setBgColor(Color.WHITE);
                fromValueView.setTextColor(getResources().getColor(R.color.text_color_gray));
                toValueView.setTextColor(getResources().getColor(R.color.color_accent));
                showTime(toMinutes, timeType);
                break;
        }
    }

    /**
     * A -1 from either parser keeps that field's current value. The start is selected first, so
     * the picker shows the start time, and then the end label is filled in without moving the
     * picker.
     */
    private void loadTimes() {
        int start = parseStartMinutes();
        int end = parseEndMinutes();

        if (start != -1) {
            fromMinutes = start;
        }
        if (end != -1) {
            toMinutes = end;
        }

        selectTimeType(0);
        updateTime(toMinutes, 1, false);
    }

    private void saveSchedule() {
        // An empty range, where start equals end, is refused with a toast before any request is
        // sent.
        if (fromMinutes == toMinutes) {
            AppUtil.showShortToastRes(R.string.tip_scene_mode_time_not_in_two_day);
            return;
        }

        progressDialog = DialogUtils.showDefaultLoadingDialog(context);

        // Any type other than 2 saves to the sleep_time key.
        String key = "sleep_time";
        switch (scheduleType) {
            case 1:
                key = "sleep_time";
                break;
            case 2:
                key = "backlight_time";
                break;
        }

        final String value = formatRange();
        final String fkey = key;

        // On success the matching field of the in-memory device is replaced and passed to
        // DeviceManager, and the value is returned to the caller as result_time before the screen
        // closes.
        DeviceRequests.setDeviceStringValue(deviceItem, key, value, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (ResultUtils.isSuccess(result)) {

                    if (scheduleType != 2) {
                        deviceItem.sleep_time = value;
                    } else {
                        deviceItem.backlight_time = value;
                    }

                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                    Intent intent = new Intent();
                    intent.putExtra("result_time", value);
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                } else if (result == 100500034) {
                    DialogUtils.showResMessageConfirm(getActivity(), R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule, R.string.txt_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {

                                        dialog.dismiss();
                                    }

                                }
                            });
                } else {
                    // Any other failure shows the same generic error toast and keeps the screen
                    // open.
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }

            }
        });

    }


    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        saveSchedule();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Type 2 gets the backlight title; every other type gets the sleep title.
        switch (scheduleType) {
            case 1:
                setTitle(R.string.txt_thermostat_sleep_time);
                break;
            case 2:
                setTitle(R.string.txt_thermostat_back_light_adjust_low_bright_time_title);
                break;
            default:
                setTitle(R.string.txt_thermostat_sleep_time);

        }
        timePicker.setOnTimeChangedListener(timeChangedListener);
        fromItem.setOnClickListener(this);
        toItem.setOnClickListener(this);
        loadTimes();
    }

    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Changes that arrive while isActive() is false are dropped and leave both fields
            // untouched.
            if (!isActive())
                return;
            Resources res = getResources();
            switch (timeType) {
                case 0:
                    // The picker gives a 24-hour hour, so 23:15 is stored as 1395.
                    fromMinutes = hourOfDay * 60 + minute;
                    fromValueView.setText(String.format(res.getString(R.string.scene_schedule_time_format), formatTime12h(hourOfDay, minute), getAmPm(hourOfDay)));
                    break;
                case 1:
                    toMinutes = hourOfDay * 60 + minute;
                    toValueView.setText(String.format(res.getString(R.string.scene_schedule_time_format), formatTime12h(hourOfDay, minute), getAmPm(hourOfDay)));
                    break;
                }
            }
        };

        @Override
        protected void initView()
        {
            timePicker = (TimePicker) findView(R.id.time_picker);

            fromItem = (TextTextItemView) findView(R.id.item_from);
            fromValueView = fromItem.getValueView();
            toItem = (TextTextItemView) findView(R.id.item_to);
            toValueView = toItem.getValueView();
        }


        /**
         * Hours 13 to 23 lose 12, 12 stays 12, and 0 to 11 stay as they are, so 0 shows as "00".
         * For example, 21 and 5 give "09:05". The am or pm part comes separately from getAmPm.
         */
        public String formatTime12h(int hour, int minute) {
            String retString = "";
            if (hour >= 12) {
                int temp = hour;
                if (hour > 12) {
                    temp -= 12;
                }
                String hourString = temp < 10 ? ("0" + temp) : ("" + temp);
                String minString = minute < 10 ? ("0" + minute) : ("" + minute);
                retString = hourString + ":" + minString;
            } else {
                int temp = hour == 0 ? 0 : hour;
                String hourString = temp < 10 ? ("0" + temp) : ("" + temp);
                String minString = minute < 10 ? ("0" + minute) : ("" + minute);
                retString = hourString + ":" + minString;
            }
            return retString;
        }

        @Override
        protected View createView(LayoutInflater inflater, ViewGroup container) {
            return inflater.inflate(R.layout.fragment_thermostat_z_smart_sleep_time, null);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_from:
                    selectTimeType(0);
                    break;
                case R.id.item_to:
                    selectTimeType(1);
                    break;
            }
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            deviceItem = (DeviceItem) serializeFromArguments("device_item");
            scheduleType = intFromArguments("request_time", scheduleType);
        }

        @Override
        public void onDestroyView() {
            // Detaches the picker listener before the views go away, so later picker events cannot
            // write to the labels.
            timePicker.setOnTimeChangedListener(null);
            super.onDestroyView();
        }

        /**
         * Hours 12 to 23 give the pm string and 0 to 11 give am.
         */
        public String getAmPm(int hour) {
            String amPm = "";
            if(hour >= 12){
                amPm = AppUtil.getStringRes(R.string.pm);
            }else{
                amPm = AppUtil.getStringRes(R.string.am);
            }
            return  amPm;
        }
}
