/*
 * Timer panel for the night light: it shows a turn-on and a turn-off time, lets the user pick
 * either with a time picker, and saves the pair to the device as mode 1. Each time is kept twice:
 * as a string in startTime/endTime for the request, and as seconds of the day in
 * turnOnSeconds/turnOffSeconds for the equal-time check. Which time the picker edits follows the
 * selected state of turnOnValueView. A successful save writes the mode and times into deviceItem
 * and reports it through the inherited listener; opening the picker asks the host to scroll down
 * through scrollListener.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NightLightTimerFragment extends DeviceArgsFragment implements View.OnClickListener{
	/**
	 * Set in onCreateView and used as the context for the loading dialog in saveSchedule.
	 */
	private Context mContext = null;
    private  TextTextItemView turnOnItem;
    private TextTextItemView turnOffItem;
    private  TextView turnOnValueView;
    private  TextView turnOffValueView;
    private TextView timerTipView;
    private CustomTimePicker timePicker;
    private  View confirmButton;
    /**
     * Seconds since midnight for each time, for example 07:30 gives 27000; saveSchedule compares
     * the two to refuse equal times.
     */
    private long turnOnSeconds;
    private long turnOffSeconds;
    /**
     * Times sent in the schedule request; filled from the device in onCreate and from the picker
     * through updateTimeText.
     */
    private String startTime;
    private String endTime;
    private DeviceItem deviceItem;
    public static NightLightTimerFragment newInstance(DeviceItem deviceItem) {
        NightLightTimerFragment fragment = new NightLightTimerFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Splits on the colon and counts hours and minutes, for example " 22:05 " gives 22*3600 + 5*60
     * = 79500; a blank string gives 0. Non-digit parts throw NumberFormatException, and a string
     * without a colon throws on temp[1].
     */
    private long parseTimeToSeconds(final String timeString) {
        if(!TextUtils.isEmpty(timeString.trim())) {
            String[] temp = timeString.trim().split(":");
            int hourInt = Integer.parseInt(temp[0].trim());
            int minuteInt = Integer.parseInt(temp[1].trim());
            return hourInt * 3600 + minuteInt * 60;
        }
        return 0;
    }

    /**
     * Request body with mode, start and end. On JSONException the stack trace is printed and
     * whatever was put so far is still returned.
     */
    private String buildScheduleJson(int mode, String startTime, String endTime) {
        JSONObject object = new JSONObject();
        try {
            object.put("light_mode", mode);
            object.put("light_from", startTime);
            object.put("light_to", endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Pads both parts to two digits, for example (7, 5) gives 07:05 and (13, 45) gives 13:45.
     */
    private String formatTime(int hour, int minute) {
        String hourStr = hour + "";
        String minuteStr = minute + "";
        if (hour < 10) {
            hourStr = "0" + hourStr;
        }
        if (minute < 10) {
            minuteStr = "0" + minuteStr;
        }
        return hourStr + ":" + minuteStr;
    }

    private void setTimeRange(String startTime, String endTime) {
        turnOnSeconds = parseTimeToSeconds(startTime);
        turnOffSeconds = parseTimeToSeconds(endTime);
    }

    /**
     * Called with true from bindViews: shows light_from as the turn-on time and light_to as the
     * turn-off time, sets both strings and both second counts from the device, and selects the
     * turn-on side.
     */
    private void applyScheduleState(boolean turnOn) {
        updateTimeText(deviceItem.light_from, turnOn);
        updateTimeText(deviceItem.light_to, !turnOn);
        setTimeRange(deviceItem.light_from, deviceItem.light_to);
        selectOnOff(turnOn);
    }

    /**
     * Runs on every onCreateView, even when the view is reused. It starts with the picker hidden
     * and the turn-on side selected. If the device is not already in mode 1, it saves the stored
     * times at once, so opening this tab switches the device to timer mode; when both stored times
     * are equal, saveSchedule only shows a toast.
     */
    private void bindViews(View view) {
        turnOnItem = (TextTextItemView) view.findViewById(R.id.item_turn_on);
        turnOffItem = (TextTextItemView) view.findViewById(R.id.item_turn_off);
        turnOnValueView = turnOnItem.getValueView();
        turnOffValueView = turnOffItem.getValueView();
        turnOnValueView.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));
        turnOffValueView.setTextColor(getResources().getColorStateList(R.color.color_selector_black_accent));
        timerTipView = (TextView) view.findViewById(R.id.tv_light_mode_timer_tip);
        timePicker = (CustomTimePicker) view.findViewById(R.id.time_picker);
        confirmButton = view.findViewById(R.id.btn_confirm);
        timePicker.setOnTimePickerChangedListener(timePickerListener);
        setTimerVisible(false);
        applyScheduleState(true);
        if(1 != deviceItem.light_mode) {
            saveSchedule();
        }
        turnOnItem.setOnClickListener(this);
        turnOffItem.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Shows timeText on the turn-on or turn-off value and stores it as the matching start or end
     * string, keeping the other string as it was.
     */
    private void updateTimeText(String timeText, boolean turnOn) {
        if(turnOn) {
            setTimeStrings(timeText, endTime);
            turnOnValueView.setText(timeText);
            Logger.info("time:"+timeText);
        } else {
            setTimeStrings(startTime, timeText);
            turnOffValueView.setText(timeText);
        }
    }

    private void setTimeStrings(String startTime, String endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Moves the picker only while it is shown, so selecting a side while the picker is hidden
     * leaves it untouched.
     */
    private void setPickerTime(int hour, int minute) {

        if(timePicker.getVisibility() == View.VISIBLE) {
            timePicker.setCurrentTime(hour, minute);
        }
    }

    /**
     * true shows the picker and the confirm button and hides the tip; false does the reverse.
     */
    private void setTimerVisible(boolean setTime) {
        timerTipView.setVisibility(setTime ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(setTime ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(setTime ? View.VISIBLE : View.GONE);
    }

    /**
     * The selected flag decides which side the picker listener edits. The picker is set to the
     * current clock time, not to the stored time of the chosen side.
     */
    private void selectOnOff(boolean turnOn) {
        Calendar calendar = Calendar.getInstance();
        turnOnValueView.setSelected(turnOn);
        turnOffValueView.setSelected(!turnOn);
        setPickerTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Updates the seconds and the shown string of whichever side is selected, for example 6:30 on
     * the turn-off side gives turnOffSeconds 23400 and the text 06:30.
     */
    CustomTimePicker.OnTimePickerChangedListener timePickerListener = new CustomTimePicker.OnTimePickerChangedListener() {

        @Override
        public void onTimeChanged(CustomTimePicker view, int hourOfDay,
                int minute) {
            if(turnOnValueView.isSelected()) {
                turnOnSeconds = hourOfDay*3600 + minute * 60;
            } else {
                turnOffSeconds = hourOfDay * 3600 +minute * 60;
            }
            updateTimeText(formatTime(hourOfDay, minute), turnOnValueView.isSelected());			
        }
    };

    /**
     * Refuses equal on and off times with a toast. Otherwise it hides the picker and sends mode 1
     * with the current strings. The strings are captured before the call, so the callback stores
     * what was sent even if the fields change meanwhile. Only success updates deviceItem and
     * notifies the listener.
     */
    private void saveSchedule() {
        if(turnOffSeconds == turnOnSeconds) {
            AppUtil.showShortToastRes(R.string.tip_device_set_notify_schedule_valid_unequal_tip);
        } else {
            setTimerVisible(false);
            final Dialog loadingDialog =
                                        DialogUtils.showLoadingDialogRes(mContext, R.string.txt_wait_loading);
                                final String from = startTime;
                                final String to = endTime;
            DeviceRequests.setLightSettings(deviceItem, buildScheduleJson(1, startTime, endTime), new ApiCallbacks.ResultCallback() {

                        @Override
                        public void onResult(int error) {
                                        if (loadingDialog != null && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        if (ResultUtils.isSuccess(error)) {
                                            deviceItem.light_mode = 1;
                                            deviceItem.light_from = from;
                                            deviceItem.light_to = to;
                                            listener.onDeviceChanged(deviceItem);
                                        } else {
                                            AppUtil.showShortToast(ResultUtils.getErrorMessage(error));
                                        }
                                    }
            });
        }
    }

    /**
     * Implemented by the host screen to scroll its outer view down when the picker opens.
     */
    public interface OnScrollToBottomListener {
        public void onScrollToBottom();
    }

    private OnScrollToBottomListener scrollListener;

    public void setScrollListener(OnScrollToBottomListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Tapping either time opens the picker on that side and asks the host to scroll;
     * scrollListener is used without a check, so it has to be set before these clicks.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.item_turn_on:
        	setTimerVisible(true);
        	selectOnOff(true);
        	scrollListener.onScrollToBottom();
			break;
        case R.id.item_turn_off:
        	setTimerVisible(true);
        	selectOnOff(false);
        	scrollListener.onScrollToBottom();
			break;
        case R.id.btn_confirm:
        	saveSchedule();
			break;
		default:
			break;
		}		
	}

    /**
     * Seeds the strings and seconds from the argument device before any view exists; the arguments
     * must hold a device, since its fields are read directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        setTimeStrings(deviceItem.light_from, deviceItem.light_to);
        setTimeRange(deviceItem.light_from, deviceItem.light_to);
    }
    /**
     * Kept across view recreation: the layout is inflated once and reused, while bindViews wires
     * it again each time.
     */
    private View rootView = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_night_light_set_timer, null);
        }
        bindViews(rootView);
        return rootView;
    }

    /**
     * Detaches the picker listener before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        timePicker.setOnTimePickerChangedListener(null);
        super.onDestroyView();
    }
}
