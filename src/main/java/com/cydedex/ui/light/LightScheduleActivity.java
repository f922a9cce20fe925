/*
 * Shows a light's schedule switch and its sunrise and sunset times, and opens
 * LightScheduleSetActivity to edit them. Once the device is loaded by intent id, the views are
 * bound, the switch and the schedule item follow deviceItem.light_schedule, and the type 16
 * schedule list is fetched to fill the week slices and the two labels. Turning the switch sends a
 * light_schedule attribute change, and the screen state changes only when that succeeds. Each time
 * is kept both as hour:minute text and as seconds since midnight. The seconds are passed to the
 * editor, and the slices it saves come back in onActivityResult.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleSlices;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.List;

public class LightScheduleActivity extends BaseActivity2 implements View.OnClickListener {

    protected DeviceItem deviceItem;
    /**
     * Seconds since midnight, sent to the editor as turn_on_time and turn_off_time. turnOnTime is
     * parsed from the off-time text and turnOffTime from the on-time text.
     */
    private int turnOnTime, turnOffTime;
    private String turnOnTimeText;
    private String turnOffTimeText;
    protected TextView keyView;
    protected TextTextItemView switchItemView;
    protected LoadingSwitch lightSwitch;
    private View sunriseScheduleItem;
    private TextView sunriseTimeView;
    private TextView sunsetTimeView;
    /**
     * The week of slices from the last load or save; one inner list per day.
     */
    protected List<List<TimeSliceItem>> timeSlices = null;
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_light_schedule);
        setTitle(R.string.light_schedule);
        DeviceManager mgr = DeviceManager.getInstance();
        if (mgr != null) {
            mgr.getDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {

                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    if (deviceItem != null) {
                        LightScheduleActivity.this.deviceItem = deviceItem;
                        initView();
                        updateScheduleVisibility();
                        loadSchedule();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    protected void initView() {
        switchItemView = (TextTextItemView) findViewById(R.id.switch_content);
        keyView = switchItemView.getKeyView();
        lightSwitch = switchItemView.getLoadingSwitchView();
        // Starts off until updateScheduleVisibility applies the device's value.
        lightSwitch.setState(0);
        lightSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View switchView, int switchState) {
                // Stays in the loading state until SwitchResultCallback runs, which is the only
                // place the new state is confirmed.
                lightSwitch.setLoading(true);
                DeviceManager.getInstance().modifyDeviceAttr(deviceItem,
                        "light_schedule", switchState, new SwitchResultCallback(switchState));
            }
        });
        sunriseScheduleItem = findViewById(R.id.sunrise_schedule_item);
        sunriseTimeView = (TextView) findViewById(R.id.sunrise_time);
        sunsetTimeView = (TextView) findViewById(R.id.sunset_time);
        sunriseScheduleItem.setOnClickListener(this);
    }

    private void updateScheduleVisibility() {
        // The value 1 means on and shows the sunrise item; any other value shows off and hides it.
        if (deviceItem.light_schedule == 1) {
            lightSwitch.setState(1);
            sunriseScheduleItem.setVisibility(View.VISIBLE);
        } else {
            lightSwitch.setState(0);
            sunriseScheduleItem.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the requested state. On success it becomes deviceItem.light_schedule; on failure
     * cancel is called on the switch, an error toast is shown, and deviceItem is unchanged.
     */
    class SwitchResultCallback implements ApiCallbacks.ResultCallback {
        final int switchOn;
        public SwitchResultCallback(int switchOn) {
            this.switchOn = switchOn;
        }
        @Override
        public void onResult(int errType) {
            lightSwitch.setLoading(false);
            if (ResultUtils.isSuccess(errType)) {
                deviceItem.light_schedule = switchOn;
                updateScheduleVisibility();
            } else {
                lightSwitch.cancel();
                AppUtil.showShortToast(ResultUtils.getErrorMessage(errType));
            }
        }
    }

    private void loadSchedule() {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(LightScheduleActivity.this);
        // Type 16 matches LightScheduleSetActivity's scheduleType, so this loads what the editor
        // saves.
        DeviceRequests.getScheduleList(deviceItem, null, 16, new DeviceRequests.ScheduleListCallback() {
            @Override
            public void onDevicesLoaded(int result, List<ScheduleData> timeSchedule, List<ScheduleData> frequentSchedule) {
                dialog.dismiss();
                if (ResultUtils.isSuccess(result)) {
                    List<List<TimeSliceItem>> timeSlice = ScheduleSlices.buildWeekSlices(LightScheduleActivity.this,timeSchedule);
                    setTimeSlices(timeSlice);
                    // Only the first time schedule fills the labels. Its (true, true) string is
                    // passed as the off time and its (false, true) string as the on time.
                    if (timeSchedule != null && !timeSchedule.isEmpty() && timeSchedule.get(0) != null) {
                        applyTimes(timeSchedule.get(0).timeToString(true, true), timeSchedule.get(0).timeToString(false, true));//显示日出与日落时间
                    }
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "result" extra is the slice list the editor saved. The request code is not checked.
        if (resultCode == RESULT_OK && data != null) {
            try {
                @SuppressWarnings("unchecked")
                List<List<TimeSliceItem>> dataList = (List<List<TimeSliceItem>>) data.getSerializableExtra("result");
                // Replaced before parsing, so an empty list that throws below still leaves
                // timeSlices updated and the labels unchanged.
                this.timeSlices = dataList;
                ScheduleData scheduleData = new ScheduleData();
                if (dataList.get(0) != null && dataList.get(0).get(0) !=null) {
                    // The start of the first slice of the first day becomes the off seconds, and
                    // its end becomes the on seconds.
                    scheduleData.setOffSeconds((int) dataList.get(0).get(0).start);
                    scheduleData.setOnSeconds((int) dataList.get(0).get(0).end);
                }
                sunriseTimeView.setText( scheduleData.timeToString( true, false));//日出
                sunsetTimeView.setText(scheduleData.timeToString( false, false));//日落

                turnOffTimeText = ScheduleSlices.formatTimeOfDay(scheduleData.getOffSeconds());
                turnOnTimeText = ScheduleSlices.formatTimeOfDay(scheduleData.getOnSeconds());

                // For example, off text "06:30" gives turnOnTime = 6*3600 + 30*60 = 23400. Null or
                // empty text gives 0.
                if (turnOffTimeText == null || turnOffTimeText.equals("")) {
                    turnOnTime = 0;
                } else {
                    String[] splits = turnOffTimeText.split(":");
                    turnOnTime = Integer.valueOf(splits[0]) * 60 * 60 + Integer.valueOf(splits[1]) * 60;
                }
                if (turnOnTimeText == null || turnOnTimeText.equals("")) {
                    turnOffTime = 0;
                } else {
                    String[] splits = turnOnTimeText.split(":");
                    turnOffTime = Integer.valueOf(splits[0]) * 60 * 60 + Integer.valueOf(splits[1]) * 60;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sunrise_schedule_item:
                Intent intent = new Intent(this, LightScheduleSetActivity.class);
                intent.putExtra("device_item", this.deviceItem);
                intent.putExtra("turn_on_time", this.turnOnTime);
                intent.putExtra("turn_off_time", this.turnOffTime);
                // Request code 2; the saved slices come back in onActivityResult.
                startActivityForResult(intent, 2);
                break;
            default:
                break;
        }
    }

    public void setTimeSlices(List<List<TimeSliceItem>> timeSlices) {
        this.timeSlices = timeSlices;
    }

    /**
     * The off text is parsed into turnOnTime and the on text into turnOffTime. These are then
     * stored as the off and on seconds, and the labels are rebuilt from them. An empty string for
     * either time gives 0 seconds.
     */
    protected void applyTimes(String offTime, String onTime) {
        turnOffTimeText = offTime;
        turnOnTimeText = onTime;
        if (turnOffTimeText == null || turnOffTimeText.equals("")) {
            turnOnTime = 0;
        } else {
            String[] splits = turnOffTimeText.split(":");
            turnOnTime = Integer.valueOf(splits[0]) * 60 * 60 + Integer.valueOf(splits[1]) * 60;
        }
        if (turnOnTimeText == null || turnOnTimeText.equals("")) {
            turnOffTime = 0;
        } else {
            String[] splits = turnOnTimeText.split(":");
            turnOffTime = Integer.valueOf(splits[0]) * 60 * 60 + Integer.valueOf(splits[1]) * 60;
        }
        ScheduleData scheduleData = new ScheduleData();
        scheduleData.setOffSeconds(turnOffTime);
        scheduleData.setOnSeconds(turnOnTime);
        sunriseTimeView.setText(scheduleData.timeToString(false, false));
        sunsetTimeView.setText(scheduleData.timeToString(true, false));
    }

    /**
     * Only the persistable-state overload is overridden, with an empty body.
     */
    @Override
    public void onSaveInstanceState(Bundle outState,
                                    PersistableBundle outPersistentState) {
        // 不做任何操作
    }
}
