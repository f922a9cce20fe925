/*
 * Edits a single point of a thermostat schedule: adding one, changing its time, day, temperature
 * or mode, or deleting it. onCreate reads the DeviceItem and an optional ThermoSchedulePoint from
 * the arguments, and initData seeds time, day, mode and temperature from that point or from the
 * current clock. setupViews then looks up the views, and onViewCreated wires the remaining
 * listeners and draws the state. The right title button and the delete dialog both go through
 * submitSchedule, which edits the ScheduleManager list of [position, temperature] pairs, sends it,
 * and on success replaces the cache from the reply, posts event 313 and goes back.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ThermostatScheduleAddFragment extends TitleBarFragment implements View.OnClickListener {
    /**
     * Day label ids in Sunday-to-Saturday order, so index i is the same weekday value that week
     * holds, namely Calendar.DAY_OF_WEEK - 1.
     */
    private final static int[] dayViewIds = {R.id.tv_sun, R.id.tv_mon, R.id.tv_tue, R.id.tv_wed, R.id.tv_thu, R.id.tv_fri, R.id.tv_sat};
    private DeviceItem deviceItem;
    private TextTextItemView scheduleItem;
    private TextView coolButton;
    private TextView heatButton;
    private TextView temperatureView;
    private TextView timeValueView;
    private TextView scheduleTimeLabel;
    private ImageView minusButton;
    private ImageView addButton;
    private LoadingBtn deleteButton;
    private TimePicker timePicker;
    /**
     * Selected time as "HH:mm". It is the single source both for the submitted minute of day and
     * for the picker's start position.
     */
    private String timeString = "00:00";
    private ThermoSchedulePoint schedulePoint;
    /**
     * 0 selects cool and 1 selects heat; these are the same values used as ScheduleManager list
     * keys and as the mode sent in the JSON.
     */
    private int mode = 0;
    /**
     * Shown temperature. It starts at 69 for a new point and is held between getMinTemperature and
     * getMaxTemperature only by the minus and plus buttons.
     */
    private int temperature = 69;
    /**
     * Weekday index from 0 (Sunday) to 6 (Saturday), combined with the time as week * 1440 +
     * minutes.
     */
    private int week = 0;
    private View[] dayViews = new View[7];
    private Dialog loadingDialog;
    // 是否是新增的时间点，默认新增
    private boolean isNewPoint = true;

    /**
     * The point may be null, which makes the screen add a new point instead of editing an existing
     * one.
     */
    public static ThermostatScheduleAddFragment newInstance(DeviceItem item, ThermoSchedulePoint timePoint) {
        ThermostatScheduleAddFragment fragment = new ThermostatScheduleAddFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putSerializable("thermostat_schedule_point", timePoint);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.txt_setting_item_thermostat_schedule);
        scheduleItem = (TextTextItemView) findView(R.id.item_schedule);
        scheduleTimeLabel = scheduleItem.getKeyView();
        scheduleTimeLabel.setText(R.string.txt_thermostat_schedule_time);
        timeValueView = scheduleItem.getValueView();
        timeValueView.setTextColor(context.getResources().getColor(R.color.text_color_blue));
        timePicker = (TimePicker) findView(R.id.time_picker);
        timePicker.setOnTimeChangedListener(timeChangedListener);
        coolButton = (TextView) findView(R.id.tv_thermostat_schedule_cool);
        heatButton = (TextView) findView(R.id.tv_thermostat_schedule_heat);
        minusButton = (ImageView) findView(R.id.iv_minus);
        addButton = (ImageView) findView(R.id.iv_add);
        temperatureView = (TextView) findView(R.id.tv_schedule_temperature);
        deleteButton = (LoadingBtn) findView(R.id.button_delete);
        // Deleting needs an existing point, so the button is hidden when adding. Because of this,
        // submitSchedule(true) can read schedulePoint.mode.
        if (schedulePoint == null) {
            deleteButton.setVisibility(View.GONE);
        }
        // Day labels get their listener here, while the other controls get theirs in
        // onViewCreated; all of them route into onClick.
        for (int i = 0; i < dayViewIds.length; i++) {
            dayViews[i] = findView(dayViewIds[i]);
            dayViews[i].setOnClickListener(this);
        }
    }

    /**
     * When AppUtils.getLanguageType() is 2, the value is converted with fahrenheitToCelsiusInt for
     * display, and submitSchedule converts it back with celsiusToFahrenheitRounded before sending.
     */
    private void loadTemperature() {
        if (AppUtils.getLanguageType() == 2) {
            temperature = Math.round(AppUtils.fahrenheitToCelsiusInt(temperature));
        }
        refreshTemperatureText();
    }

    /**
     * Each tap flips the picker's visibility. On opening, the picker is moved to timeString so it
     * shows the current choice rather than its last scroll position.
     */
    private void toggleTimePicker() {
        if (timePicker.getVisibility() == View.VISIBLE) {
            timePicker.setVisibility(View.GONE);
        } else {
            timePicker.setVisibility(View.VISIBLE);
            int prepareTime = ThermostatScheduleUtils.parseTimeToMinutes(timeString);
            setPickerTime(prepareTime);
        }
    }

    private void refreshTemperatureText() {
        temperatureView.setText(temperature + "°");
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_schedule:
                toggleTimePicker();
                break;
            case R.id.button_delete: {
                // Only the positive button deletes; the dialog is dismissed for either choice.
                DialogUtils.showResDialogNoTitle(getContext(), R.string.dlg_txt_delete_this_schdeule, R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Logger.info("which=" + which);
                        if (which == Dialog.BUTTON_POSITIVE) {
                            submitSchedule(true);
                        }
                    }
                });
                break;
            }
            case R.id.iv_minus: {
                int minValue = ThermostatScheduleUtils.getMinTemperature();
                // The strict comparison keeps the value at or above the minimum: with a minimum of
                // 59, a tap at 59 does nothing.
                if (minValue < temperature) {
                    temperature--;
                    refreshTemperatureText();
                }
                break;
            }
            case R.id.iv_add: {
                int maxValue = ThermostatScheduleUtils.getMaxTemperature();
                // Likewise stops at the maximum: with a maximum of 98, the value never goes past
                // 98.
                if (maxValue > temperature) {
                    temperature++;
                    refreshTemperatureText();
                }
                break;
            }
            case R.id.tv_sun:
                // Calendar.SUNDAY - 1 is 0 and Calendar.SATURDAY - 1 is 6, matching the positions
                // in dayViewIds.
                selectWeekday(Calendar.SUNDAY - 1);
                break;
            case R.id.tv_mon:
                selectWeekday(Calendar.MONDAY - 1);
                break;
            case R.id.tv_tue:
                selectWeekday(Calendar.TUESDAY - 1);
                break;
            case R.id.tv_wed:
                selectWeekday(Calendar.WEDNESDAY - 1);
                break;
            case R.id.tv_thu:
                selectWeekday(Calendar.THURSDAY - 1);
                break;
            case R.id.tv_fri:
                selectWeekday(Calendar.FRIDAY - 1);
                break;
            case R.id.tv_sat:
                selectWeekday(Calendar.SATURDAY - 1);
                break;
            case R.id.tv_thermostat_schedule_cool:
                selectMode(0);
                break;
            case R.id.tv_thermostat_schedule_heat:
                selectMode(1);
                break;
        }
    }

    /**
     * Only one day can be selected: the loop clears every label and marks only the one whose index
     * matches.
     */
    private void selectWeekday(int selectedDay) {
        for (int i = 0; i < dayViewIds.length; i++) {
            dayViews[i].setSelected(selectedDay == i);
        }
        week = selectedDay;
    }

    /**
     * Splits minutes of day back into picker fields; for example, 450 gives hour 7 and minute 30.
     */
    private void setPickerTime(int allMinutes) {
        int hour = allMinutes / 60;
        int minute = allMinutes % 60;
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * Keeps the two mode buttons mutually exclusive. Any value other than 0 or 1 leaves both
     * buttons unselected, though it is still stored in mode.
     */
    private void selectMode(int selectMode) {
        mode = selectMode;
        coolButton.setSelected(selectMode == 0);
        heatButton.setSelected(1 == selectMode);
    }


    /**
     * The list returned by ScheduleManager is modified in place before the request is sent. On
     * failure, the list is restored to its state before the change.
     */
    private void submitSchedule(boolean isDelete) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        // A delete targets the list of the point's own mode, while an add or change targets the
        // mode selected on screen.
        int workMode = isDelete ? schedulePoint.mode : mode;
        List<Integer> tempList = ScheduleManager.getInstance().getScheduleList(workMode);
        // With no cached list for that mode, nothing is sent, and the loading dialog is closed so
        // it does not stay on screen.
        if (tempList == null) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            return;
        }
        // A copy taken before any edit; the failure branch of the callback copies it back into
        // tempList.
        final List<Integer> backupList = new ArrayList<Integer>(tempList);
        int currentMinute = ThermostatScheduleUtils.parseTimeToMinutes(timeString);
        // Minute-of-week position; for example, Tuesday (week 2) at 07:30 gives 2 * 1440 + 450 =
        // 3330.
        int dataValue = week * 1440 + currentMinute;
        // Reset on every submit, because an earlier attempt may have left it false.
        isNewPoint = true;
        if (!isDelete) { // 新增
            int tempValue = temperature;
            if (AppUtils.getLanguageType() == 2) {
                tempValue = Math.round(AppUtils.celsiusToFahrenheitRounded(tempValue));
            }
            // Moving an existing point to a new time within the same mode drops its old pair
            // first. The loop steps by two so that only positions are compared. remove(i) is
            // called twice because the first removal shifts the temperature into index i.
            if (schedulePoint != null && schedulePoint.mode == workMode && schedulePoint.allMinute != dataValue) {
                for (int i = 0; i < tempList.size(); i += 2) {
                    if (tempList.get(i) == schedulePoint.allMinute) {
                        tempList.remove(i);
                        tempList.remove(i);
                        break;
                    }
                }
            }
            // If a pair already sits at the target position, its temperature at i + 1 is replaced
            // instead of adding a duplicate position.
            for (int i = 0; i < tempList.size(); i++) {
                if (i % 2 == 0 && tempList.get(i) == dataValue) {
                    tempList.set(i + 1, tempValue); // 更改
                    isNewPoint = false;
                    break;
                }
            }
            ThermostatScheduleUtils.printPointList(tempList);
            // New pairs go to the end of the list, so the list is not kept sorted by position.
            if (isNewPoint) {
                tempList.add(dataValue);
                tempList.add(tempValue);
            }
        } else {
            // Removes the point's pair by its stored allMinute, again calling remove twice at the
            // same index to drop both position and temperature.
            if (schedulePoint != null) {
                for (int i = 0; i < tempList.size(); i++) {
                    if (i % 2 == 0 && tempList.get(i) == (schedulePoint.allMinute)) {
                        tempList.remove(i);
                        tempList.remove(i);
                        break;
                    }
                }
            }
        }
        // buildAddScheduleJson never returns an empty string, so after the last pair is removed
        // "[]" is still sent.
        String json = ThermostatScheduleUtils.buildAddScheduleJson(tempList, workMode);
        if (!TextUtils.isEmpty(json)) {

            // 3 is sent while pairs remain; an emptied list sends 0 for cool and 1 for heat. The
            // same value fills all three day arguments of setSpecialDay.
            int days;
            if (tempList.size() > 0) {
                days = 3;
            } else {
                days = workMode == 0 ? 0 : 1;
            }
            DeviceRequests.setSpecialDay(deviceItem, json, days, days, days,
                    new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int result, JSONObject json) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            // On success, the cache is rebuilt from the reply's "coolans" and
                            // "heatans" arrays rather than from the locally edited tempList.
                            if (ResultUtils.isSuccess(result)) {
                                try {
                                    if (ResultUtils.isSuccess(result)) {
                                        JSONObject data = json.getJSONObject("data");
                                        HashMap<Integer, List<Integer>> scheduleListMap = ThermostatScheduleUtils.parseScheduleResponse(data.getString("coolans"), data.getString("heatans"));
                                        // 保存到缓存列表
                                        ScheduleManager.getInstance().setScheduleMap(scheduleListMap);
                                        EventBus.post(new EventMessage(313));
                                        goBack();
                                    }
                                } catch (Exception e) {
                                    // A missing field or bad JSON in the reply is only printed;
                                    // the screen then stays open with the loading dialog already
                                    // closed.
                                    e.printStackTrace();
                                }
                            } else {
                                //  请求失败，恢复修改前的列表
                                tempList.clear();
                                // Restores in place with clear and addAll, so every holder of this
                                // same list object sees the old pairs again.
                                tempList.addAll(backupList);
                                AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                            }
                        }
                    });
        }
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        submitSchedule(false);
    }

    /**
     * Ignores changes once the fragment is no longer active. Otherwise it stores the time
     * zero-padded; for example, hour 7 and minute 5 become "07:05".
     */
    private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
        public void onTimeChanged(TimePicker view, int hour, int minute) {
            if (!isActive()) {
                return;
            }
            String hourText = null;
            String minuteText = null;
            if (hour < 10) {
                hourText = "0" + hour;
            } else {
                hourText = hour + "";
            }
            if (minute < 10) {
                minuteText = "0" + minute;
            } else {
                minuteText = minute + "";
            }
            timeString = hourText + ":" + minuteText;
            refreshTimeText();
        }
    };

    /**
     * Runs in onCreate before any view exists, so it only sets fields; onViewCreated draws them.
     */
    private void initData() {
        if (schedulePoint != null) {
            // An existing point supplies time, mode, temperature and day; for a new point, mode
            // and temperature keep their defaults of 0 and 69.
            timeString = String.format("%02d", schedulePoint.timePosition) + ":" + String.format("%02d", schedulePoint.minute);
            mode = schedulePoint.mode;
            temperature = schedulePoint.temp;
            week = schedulePoint.week;
        } else {
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives the 0-based index used by
            // dayViews.
            week = c.get(Calendar.DAY_OF_WEEK) - 1;
            timeString = String.format("%02d", hour) + ":" + String.format("%02d", minute);
        }
    }

    private void refreshTimeText() {
        timeValueView.setText(timeString);
    }

    /**
     * Uses views found in setupViews, so setupViews must have run first. loadTemperature runs once
     * here and converts temperature for display.
     */
    @Override
    protected void onViewCreated(Bundle bundle) {
        scheduleItem.setOnClickListener(this);
        coolButton.setOnClickListener(this);
        heatButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        refreshTimeText();
        selectMode(mode);
        loadTemperature();
        selectWeekday(week);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        schedulePoint = (ThermoSchedulePoint) serializeFromArguments("thermostat_schedule_point");
        initData();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_schedule_add, null);
    }
}
