/*
 * Fetches the device's status list, reads mode_buzzer from its first entry, and shows that value
 * on a loading switch. Each toggle sends the new state straight away. The switch is set to that
 * state only when the device accepts it; otherwise its pending change is cancelled and the error
 * shown. Both callbacks drop replies that arrive after the fragment is no longer active.
 */
package com.cydedex.ui.devset.ircut;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The buzzer setting of the device (settings item 6): whether its buzzer sounds on an alarm
 * (mode_buzzer), read from the device status and written with device_mode_buzzer.
 */
public class IrCutFragment extends BaseFragment {

    private DeviceItem deviceItem;
    private TextTextItemView buzzerItem;

    public static IrCutFragment newInstance(DeviceItem item) {
        IrCutFragment fragment = new IrCutFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_buzzer_setting, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_setting_item_buzzer_setting_settings);
        buzzerItem = (TextTextItemView) findView(R.id.item_buzzer_switch);
        buzzerItem.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, final int state) {
                // One request is sent per toggle. The final state captures the value the switch
                // reported, so the reply applies exactly that value.
                DeviceRequests.setModeBuzzer(deviceItem, deviceItem.physical_id, state, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int code) {
                        if (!isActive()) {
                            return;
                        }
                        if (ResultUtils.isSuccess(code)) {
                            // Setting the state on success fixes the switch at the value the
                            // device accepted.
                            buzzerItem.setSwitchState(state);
                        } else {
                            // On refusal no state is set. Only the switch's pending change is
                            // cancelled, and the error toast is shown.
                            buzzerItem.getLoadingSwitchView().cancel();
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The loading view stays up until the reply; hideLoading runs only when the fragment is
        // still active.
        showLoading();
        DeviceRequests.getDeviceStatusList(deviceItem.physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (!isActive()) {
                    return;
                }
                hideLoading();
                // Any missing piece counts as failure: no response, no data array, or no first
                // object. For example, a reply with an empty data array shows the error toast even
                // with a success code.
                JSONArray data = response != null ? response.optJSONArray("data") : null;
                if (!ResultUtils.isSuccess(code) || data == null || data.optJSONObject(0) == null) {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    return;
                }
                // A first entry without mode_buzzer is shown as 0.
                buzzerItem.setSwitchState(data.optJSONObject(0).optInt("mode_buzzer", 0));
            }
        });
    }
}
