/*
 * Edits a device's low-brightness schedule as a from/to time pair on 12-hour wheels, and turns
 * that schedule on or off. onCreate loads deviceItem from the arguments. initViews then calls
 * initData to build the wheel lists and split the stored "H:MM-H:MM" 24-hour string into hour,
 * minute and AM/PM start positions, and places the wheels there. Flipping the switch sends the new
 * state to the device at once, while the save button converts the wheels back to a 24-hour string
 * and sends that. When the device accepts either change, the item is written to the local store
 * and an event is posted; only a saved time closes the page.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks.ResultCallback;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.List;

public class LowBrightnessTimeFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleView;
    private TextTextItemView fromItemView, toItemView, switchItem;
    private LinearLayout fromLayout, toLayout;
    private WheelView fromHourWheel, fromMinuteWheel, fromAmPmWheel;
    private WheelView toHourWheel, toMinuteWheel, toAmPmWheel;
    /**
     * Four side wheels that are filled with blank entries from emptyList and set non-cyclic; no
     * listener is attached to them.
     */
    private WheelView fromLeftWheel, fromRightWheel, toLeftWheel, toRightWheel;

    private TextView saveView;
    private List<String> hourList, minuteList, amPmList, emptyList;
    /**
     * Start values set by initData in 12-hour form: the hour is 1 to 12 and the AM/PM index is 0
     * for AM, 1 for PM; initViews uses them only to position the wheels.
     */
    private int fromHour, fromMinute, fromAmPmIndex = 0;
    private int toHour, toMinute, toAmPmIndex = 0;

    private DeviceItem deviceItem;
    /**
     * Shared by both device requests: each started request shows it only if none is showing, and
     * each callback dismisses it.
     */
    Dialog loadingDialog = null;

    @Override
    protected void initTitle(Bundle bundle) {
        setTitle("Low Brightness Time");
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Low Brightness Time");
        fromItemView = (TextTextItemView) findView(R.id.tti_low_brightness_from);
        toItemView = (TextTextItemView) findView(R.id.tti_low_brightness_to);
        fromItemView.setOnClickListener(this);
        toItemView.setOnClickListener(this);
        fromLayout = (LinearLayout) findView(R.id.ll_from);
        fromHourWheel = (WheelView) findView(R.id.wheelview_hour);
        fromMinuteWheel = (WheelView) findView(R.id.wheelview_min);
        fromAmPmWheel = (WheelView) findView(R.id.wheelview);
        fromAmPmWheel.setCyclic(false);
        toLayout = (LinearLayout) findView(R.id.ll_to);
        toHourWheel = (WheelView) findView(R.id.wheelview_hour_to);
        toMinuteWheel = (WheelView) findView(R.id.wheelview_min_to);
        toAmPmWheel = (WheelView) findView(R.id.wheelview_to);
        toAmPmWheel.setCyclic(false);

        fromLeftWheel = (WheelView) findView(R.id.wheelview_from_left);
        fromRightWheel = (WheelView) findView(R.id.wheelview_from_right);
        toLeftWheel = (WheelView) findView(R.id.wheelview_to_left);
        toRightWheel = (WheelView) findView(R.id.wheelview_to_right);

        switchItem = (TextTextItemView) findView(R.id.tti_low_brightness_swith);
        // deviceItem must already be set by onCreate, because initViews reads it here; a switch
        // state of 0 means off, and then the from picker starts hidden.
        switchItem.getLoadingSwitchView().setState(deviceItem.backlight_switch);
        saveView = (TextView) findView(R.id.text_save);
        saveView.setOnClickListener(this);
        if (deviceItem.backlight_switch == 0) {
            fromLayout.setVisibility(View.GONE);
        }
        switchItem.getLoadingSwitchView().setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View switchButton, int currentState) {
                Logger.debugTagged("andy", "currentState=: " + currentState);
                // Turning off hides both pickers and greys both values; turning on reveals only
                // the from picker, which matches the state on first load.
                if (currentState == 0) {
                    fromLayout.setVisibility(View.GONE);
                    toLayout.setVisibility(View.GONE);
                    fromItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
                    toItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
                } else {
                    fromLayout.setVisibility(View.VISIBLE);
                    fromItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                }
                // The field changes before the request so that onClick follows the new state at
                // once; saveBacklightSwitch restores the old value if the device rejects it.
                deviceItem.backlight_switch = currentState;
                saveBacklightSwitch(currentState);
            }
        });

        // initData has to run before the adapters below, because it creates the lists and the
        // start positions they use.
        initData();

        fromHourWheel.setAdapter(new ItemListAdapter<>(hourList));
        fromHourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Each wheel listener rebuilds the whole value text from its own new index plus
                // the other two wheels' current items; for example hour index 9, minute index 30
                // and AM/PM index 1 give "10:30PM".
                fromItemView.setValueText(hourList.get(index) + ":"
                        + minuteList.get(fromMinuteWheel.getCurrentItem()) + amPmList.get(fromAmPmWheel.getCurrentItem()));
            }
        });
        // The hour list starts at 1, so hour h sits at index h - 1, while minutes start at 0, so a
        // minute's index is the minute itself.
        fromHourWheel.setCurrentItem(fromHour - 1);

        toHourWheel.setAdapter(new ItemListAdapter<>(hourList));
        toHourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                toItemView.setValueText(hourList.get(index) + ":"
                        + minuteList.get(toMinuteWheel.getCurrentItem()) + amPmList.get(toAmPmWheel.getCurrentItem()));
            }
        });
        toHourWheel.setCurrentItem(toHour - 1);

        fromMinuteWheel.setAdapter(new ItemListAdapter<>(minuteList));
        fromMinuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                fromItemView.setValueText(hourList.get(fromHourWheel.getCurrentItem()) + ":"
                        + minuteList.get(index) + amPmList.get(fromAmPmWheel.getCurrentItem()));
            }
        });
        fromMinuteWheel.setCurrentItem(fromMinute);

        toMinuteWheel.setAdapter(new ItemListAdapter<>(minuteList));
        toMinuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                toItemView.setValueText(hourList.get(toHourWheel.getCurrentItem()) + ":"
                        + minuteList.get(index) + amPmList.get(toAmPmWheel.getCurrentItem()));
            }
        });
        toMinuteWheel.setCurrentItem(toMinute);

        fromAmPmWheel.setAdapter(new ItemListAdapter<>(amPmList));
        fromAmPmWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                fromItemView.setValueText(hourList.get(fromHourWheel.getCurrentItem()) + ":"
                        + minuteList.get(fromMinuteWheel.getCurrentItem()) + amPmList.get(index));
            }
        });
        fromAmPmWheel.setCurrentItem(fromAmPmIndex);
        toAmPmWheel.setAdapter(new ItemListAdapter<>(amPmList));
        toAmPmWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                toItemView.setValueText(hourList.get(toHourWheel.getCurrentItem()) + ":"
                        + minuteList.get(toMinuteWheel.getCurrentItem()) + amPmList.get(index));
            }
        });
        toAmPmWheel.setCurrentItem(toAmPmIndex);

        // The side wheels get twelve blank entries and no wrap-around.
        fromLeftWheel.setAdapter(new ItemListAdapter<>(emptyList));
        fromLeftWheel.setCyclic(false);
        fromRightWheel.setAdapter(new ItemListAdapter<>(emptyList));
        fromRightWheel.setCyclic(false);
        toLeftWheel.setAdapter(new ItemListAdapter<>(emptyList));
        toLeftWheel.setCyclic(false);
        toRightWheel.setAdapter(new ItemListAdapter<>(emptyList));
        toRightWheel.setCyclic(false);

        // Both value texts are built here once, so they show the stored or default times before
        // any wheel is moved.
        refreshItemValue(0);
        refreshItemValue(1);

        // 初始化颜色
        if (deviceItem.backlight_switch == 1) {
            // When the schedule is on, the from picker is the visible one, so its value is
            // highlighted and the to value is greyed.
            fromItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
            toItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
        } else {
            fromItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
            toItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Builds the wheel lists and turns deviceItem.backlight_time from 24-hour form into 12-hour
     * start positions; an empty string falls back to 10:00 PM through 7:00 AM.
     */
    private void initData() {
        hourList = new ArrayList<String>();
        emptyList = new ArrayList<String>();
        // Hours run 1 to 12, and the blank list gets the same count of twelve entries.
        for (int i = 1; i < 13; i++) {
            hourList.add(i + "");
            emptyList.add(" ");
        }
        minuteList = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            // Minutes are zero-padded to two digits, so index 5 shows "05".
            if (i < 10) {
                minuteList.add("0" + i);
            } else {
                minuteList.add(i + "");
            }
        }
        amPmList = new ArrayList<String>();
        amPmList.add("AM");
        amPmList.add("PM");

        String time = deviceItem.backlight_time;
        Log.e("andy", "initDate: " + time);
        if (!TextUtils.isEmpty(time)) {
            // The string must hold a from part and a to part split by "-", each as "hour:minute";
            // missing parts or non-numeric values throw here.
            String[] times = time.split("-");
            String[] fromTimes = times[0].split(":");
            fromHour = Integer.parseInt(fromTimes[0]);
            fromMinute = Integer.parseInt(fromTimes[1]);

            // Hour 24 shows as 12 AM and the minute is forced to 0.
            if (fromHour == 24) {
                fromAmPmIndex = 0;
                fromHour = 12;
                fromMinute = 0;
            } else if (fromHour > 12) {
                fromAmPmIndex = 1;
                fromHour = fromHour - 12;
            }
            else if (fromHour == 12) {
                fromAmPmIndex = 1;
            }
            else if (fromHour == 0) {
                fromAmPmIndex = 0;
                fromHour = 12;
            } else {
                fromAmPmIndex = 0;
            }

            String[] toTimes = times[1].split(":");
            toHour = Integer.parseInt(toTimes[0]);
            toMinute = Integer.parseInt(toTimes[1]);
            // The to time uses the same mapping, except that hour 24 keeps the parsed minute.
            if (toHour == 24) {
                toAmPmIndex = 0;
                toHour = 12;
            } else if (toHour > 12) {
                toAmPmIndex = 1;
                toHour = toHour - 12;
            }
            else if (toHour == 12) {
                toAmPmIndex = 1;
            }
            else if (toHour == 0){
                toAmPmIndex = 0;
                toHour = 12;
            } else {
                toAmPmIndex = 0;
            }
        } else {
            // The default is 10:00 PM to 7:00 AM when no time is stored.
            fromHour = 10;
            fromMinute = 0;
            fromAmPmIndex = 1;
            toHour = 7;
            toMinute = 0;
            toAmPmIndex = 0;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before initViews reads deviceItem, and the "device_item" argument must hold a
        // serialized DeviceItem.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_low_brightness, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tti_low_brightness_from:
                // While the schedule is off, the two item rows and the save button do nothing.
                if (deviceItem.backlight_switch == 0) {
                    return;
                }
                // Only one picker is visible at a time, and the highlighted value marks the one
                // being edited.
                fromLayout.setVisibility(View.VISIBLE);
                toLayout.setVisibility(View.GONE);
                fromItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                toItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));

                break;
            case R.id.tti_low_brightness_to:
                if (deviceItem.backlight_switch == 0) {
                    return;
                }
                fromLayout.setVisibility(View.GONE);
                toLayout.setVisibility(View.VISIBLE);
                fromItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
                toItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));

                break;
            case R.id.text_save:

                if (deviceItem.backlight_switch == 0) {
                    return;
                }
                // an empty time (from equals to) is not saved
                String time = buildTimeString();
                // buildTimeString returns "" when both times match, so nothing is sent in that
                // case.
                if (!TextUtils.isEmpty(time)) {
                    saveBacklightTime(time);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Converts the wheel positions back to 24-hour "H:MM-H:MM" with unpadded hours and two-digit
     * minutes; for example 10:00 PM to 7:05 AM gives "22:00-7:05", 12:30 AM gives hour 0 and 12:30
     * PM keeps 12.
     */
    private String buildTimeString() {
        String resultTime = "";
        // Comparing indexes is enough here, because both sides use the same lists.
        if (fromHourWheel.getCurrentItem() == toHourWheel.getCurrentItem()
                && fromMinuteWheel.getCurrentItem() == toMinuteWheel.getCurrentItem()
                && fromAmPmWheel.getCurrentItem() == toAmPmWheel.getCurrentItem()) {
            return resultTime;
        }
        // The hour is parsed from its list text, not taken from the index.
        int fromHour = Integer.parseInt(hourList.get(fromHourWheel.getCurrentItem()));
        String fromMinute = minuteList.get(fromMinuteWheel.getCurrentItem());
        if (amPmList.get(fromAmPmWheel.getCurrentItem()).equals("PM")) {
            if (fromHour != 12) {
                fromHour += 12;
            }
        }
        else if (amPmList.get(fromAmPmWheel.getCurrentItem()).equals("AM")){
            if (fromHour  ==  12){
                fromHour = 0;
            }
        }

        int toHour = Integer.parseInt(hourList.get(toHourWheel.getCurrentItem()));
        String toMinute = minuteList.get(toMinuteWheel.getCurrentItem());
        if (amPmList.get(toAmPmWheel.getCurrentItem()).equals("PM")) {
            if (toHour != 12) {
                toHour += 12;
            }
        }
        else if (amPmList.get(toAmPmWheel.getCurrentItem()).equals("AM")){
            if (toHour  ==  12){
                toHour = 0;
            }
        }

        resultTime = fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute;
        Logger.debugTagged("andy", "----time:" + resultTime);

        return resultTime;
    }

    private void saveBacklightSwitch(final int state) {
        // Sends the switch state to the device, and shows the loading dialog only when
        // setBacklightSwitch returns true.
        if (DeviceRequests.setBacklightSwitch(deviceItem.physical_id,
                deviceItem.device_type, state, new ResultCallback() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ResultUtils.isSuccess(result)) {
                    Logger.debugTagged("andy", "---result-ok-" + result);
                    // On success the state is stored locally with type 0, so the page stays open.
                    deviceItem.backlight_switch = state;
                    saveToDatabase(deviceItem, 0);
                } else {
                    Logger.debugTagged("andy", "---result--fail-" + result);
                    AppUtil.showCenteredToast("set Low Brightness fail");
                    // On failure the opposite of the sent state goes back into both the item and
                    // the switch view, which undoes the change made in the listener.
                    deviceItem.backlight_switch = state == 0 ? 1 : 0;
                    switchItem.getLoadingSwitchView().setState(deviceItem.backlight_switch);
                }
            }
        })) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }

    }

    private void saveBacklightTime(final String time) {
        // An empty time is never sent.
        if (TextUtils.isEmpty(time)) {
            return;
        }
        if (DeviceRequests.setBacklightTime(deviceItem.physical_id,
                deviceItem.device_type, time, new ResultCallback() {
            @Override
            public void onResult(int result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ResultUtils.isSuccess(result)) {
                    Logger.debugTagged("andy", "---result-ok-" + result);
                    // The item takes the new time only after the device accepts it, and type 1
                    // makes saveToDatabase close the page.
                    deviceItem.backlight_time = time;
                    saveToDatabase(deviceItem, 1);
                } else {
                    // On failure the item keeps its previous time and the page stays open.
                    Logger.debugTagged("andy", "---result--fail-" + result);
                }
            }
        })) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }

    }

    /**
     * shows the selected from (0) or to (other) time in its item view
     */
    private void refreshItemValue(int which) {
        if (which == 0) {
            fromItemView.setValueText(hourList.get(fromHourWheel.getCurrentItem()) + ":"
                    + minuteList.get(fromMinuteWheel.getCurrentItem()) + amPmList.get(fromAmPmWheel.getCurrentItem()));
        } else {
            toItemView.setValueText(hourList.get(toHourWheel.getCurrentItem()) + ":"
                    + minuteList.get(toMinuteWheel.getCurrentItem()) + amPmList.get(toAmPmWheel.getCurrentItem()));
        }
    }

    /**
     * Writes the item through DeviceManager and, on success, posts event code 8 with the item; a
     * type of 0 keeps the page open, and any positive type finishes it.
     */
    private void saveToDatabase(final DeviceItem item, final int type) {
        DeviceManager.getInstance().updateDevice(item, new ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResultUtils.isSuccess(result)) {
                    Logger.debugTagged("andy", "---write-datebase-success-" + result);
                    EventBus.post(new EventMessage(8, item));
                    if (type > 0) {
                        finish();
                    }
                } else {
                    AppUtil.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }
}
