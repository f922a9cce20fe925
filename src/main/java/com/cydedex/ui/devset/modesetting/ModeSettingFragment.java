/*
 * Shows one switch row per option of a scene mode, reads each row's current value from the
 * PushAlarmItem passed in the arguments, and sends every toggle to the server at once. initViews
 * walks KEYS and ROW_IDS together and reads each value through getValue; any value other than 0 or
 * 1 hides the row. Each row's listener calls DeviceRequests.setModeOption with the device,
 * modeType and that row's key. On success setValue writes the new state into alarmItem and the
 * switch is set; on failure the switch's loading is cancelled and an error toast appears.
 * newInstance must be used so that onCreate finds its three arguments.
 */
package com.cydedex.ui.devset.modesetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * One page of DeviceModeSettingActivity: what the device does while one scene mode is on (camera
 * on, notifications, motion detection, light, use, sharing). A switch the device lacks (-1) is
 * hidden; each change is sent at once with device_mode_set and kept when the server accepts it.
 */
public class ModeSettingFragment extends BaseFragment {

    /** The switch keys, in the order of the rows. */
    private static final String[] KEYS = {
            "device_on", "alarm_push", "motion_detection", "light_switch", "use_on", "share_on"
    };
    /**
     * Row view ids matched by index to KEYS: ROW_IDS[i] is the row for KEYS[i], so both arrays
     * must keep the same length and order.
     */
    private static final int[] ROW_IDS = {
            R.id.item_mode_device_on, R.id.item_mode_alarm_push, R.id.item_mode_motion_detection,
            R.id.item_mode_light_switch, R.id.item_mode_use_on, R.id.item_mode_share_on
    };

    /**
     * Read from the arguments in onCreate; its physical_id and type() address every setModeOption
     * request.
     */
    private DeviceItem deviceItem;
    /**
     * The scene mode this page edits, passed unchanged to every setModeOption call.
     */
    private int modeType;
    /**
     * Holds the current value of each switch; getValue reads it when rows are built and setValue
     * changes it only after the server accepts a change.
     */
    private PushAlarmItem alarmItem;

    /**
     * Stores the values under "device_item", "mode_type" and "extra_push_alarm_item", the keys
     * onCreate reads back, so the names must stay in step.
     */
    public static ModeSettingFragment newInstance(DeviceItem device, int modeType, PushAlarmItem alarmItem) {
        ModeSettingFragment fragment = new ModeSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        args.putInt("mode_type", modeType);
        args.putParcelable("extra_push_alarm_item", alarmItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean hasToolbar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        modeType = intFromArguments("mode_type");
        alarmItem = parcelableFromArguments("extra_push_alarm_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_device_mode_setting, container, false);
    }

    @Override
    protected void initViews() {
        // Example: if alarmItem.light_switch is -1, the light row is hidden and gets no listener;
        // a row whose value is 1 starts with its switch on.
        for (int i = 0; i < KEYS.length; i++) {
            // key and row are final so that the callbacks, which run later, capture this
            // iteration's values rather than the last row's.
            final String key = KEYS[i];
            final TextTextItemView row = (TextTextItemView) findView(ROW_IDS[i]);
            int value = getValue(key);
            if (value != 0 && value != 1) {
                row.setVisibility(View.GONE);
                continue;
            }
            row.setSwitchState(value);
            row.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, final int state) {
                    // The switch state is set only in the result callback, so the row follows the
                    // server's answer rather than the tap.
                    DeviceRequests.setModeOption(deviceItem.physical_id, deviceItem.type(), modeType, key, state,
                            new ApiCallbacks.ResultCallback() {
                                @Override
                                public void onResult(int code) {
                                    // The reply may arrive after the fragment is gone; views and
                                    // alarmItem are then left alone.
                                    if (!isActive()) {
                                        return;
                                    }
                                    if (ResultUtils.isSuccess(code)) {
                                        setValue(key, state);
                                        row.setSwitchState(state);
                                    } else {
                                        // On failure alarmItem keeps its old value and only the
                                        // switch's loading is cancelled.
                                        row.getLoadingSwitchView().cancel();
                                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Maps a key to its field of alarmItem; any key that matches no case falls to share_on, which
     * among KEYS is only "share_on", so a new key needs its own case here and in setValue.
     */
    private int getValue(String key) {
        switch (key) {
            case "device_on":
                return alarmItem.device_on;
            case "alarm_push":
                return alarmItem.alarm_push;
            case "motion_detection":
                return alarmItem.motion_detection;
            case "light_switch":
                return alarmItem.light_switch;
            case "use_on":
                return alarmItem.use_on;
            default:
                return alarmItem.share_on;
        }
    }

    /**
     * Write counterpart of getValue, with the same fall-through to share_on; called only after a
     * successful request.
     */
    private void setValue(String key, int value) {
        switch (key) {
            case "device_on":
                alarmItem.device_on = value;
                break;
            case "alarm_push":
                alarmItem.alarm_push = value;
                break;
            case "motion_detection":
                alarmItem.motion_detection = value;
                break;
            case "light_switch":
                alarmItem.light_switch = value;
                break;
            case "use_on":
                alarmItem.use_on = value;
                break;
            default:
                alarmItem.share_on = value;
                break;
        }
    }
}
