/*
 * Shows a thermostat's Z Smart settings: two on/off switches sending "auto_power" and
 * "schedule_learning", and a sleep time row shown only while auto_power is 1. loadData fills the
 * views from the device item passed in the arguments. A switch change goes through
 * DeviceRequests.setDeviceValue and reaches deviceItem and DeviceManager only after a successful
 * reply. The sleep time is picked in ThermostatSleepTimeFragment and comes back through
 * onActivityResult.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class ThermostatZSmartFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem deviceItem;

    protected View temperatureTimeContainer;
    protected TextTextItemView temperatureTimeItem;
    protected TextView temperatureTimeValue;

    protected View autoAwayContainer;
    protected TextTextItemView autoAwayItem;
    protected TextView autoAwayValue;
    protected LoadingSwitch autoAwaySwitch;

    protected View sleepTimeContainer;
    protected TextTextItemView sleepTimeItem;
    protected TextView sleepTimeValue;

    protected View scheduleLearningContainer;
    protected TextTextItemView scheduleLearningItem;
    protected TextView scheduleLearningValue;
    protected LoadingSwitch scheduleLearningSwitch;

    private LoadingSwitch currentSwitch = null;

    public static ThermostatZSmartFragment newInstance(DeviceItem item) {
        ThermostatZSmartFragment fragment = new ThermostatZSmartFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void loadData(Bundle bundle) {
        // The temperature time row always shows the same joined working and learning text; nothing
        // else in this fragment changes it.
        String text = getString(R.string.txt_thermostat_working) + " & " + getString(R.string.txt_thermostat_learning);
        temperatureTimeValue.setText(text);

        autoAwaySwitch.setState(deviceItem.auto_power);

        // The sleep time text is set only when non-empty, so an empty or null value leaves the
        // row's existing text; the blue color is applied either way.
        sleepTimeContainer.setVisibility(deviceItem.auto_power == 1 ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(deviceItem.sleep_time))
            sleepTimeValue.setText(deviceItem.sleep_time);
        sleepTimeValue.setTextColor(context.getResources().getColor(R.color.blue));

        scheduleLearningSwitch.setState(deviceItem.schedule_learning);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_setting_item_z_smart);

        temperatureTimeContainer = findView(R.id.temperature_time_container);
        temperatureTimeItem = (TextTextItemView) findView(R.id.temperature_time_view);
        temperatureTimeValue = temperatureTimeItem.getValueView();

        autoAwayContainer = findView(R.id.auto_away_container);
        autoAwayItem = (TextTextItemView) findView(R.id.auto_away_view);
        autoAwayValue = autoAwayItem.getValueView();
        autoAwaySwitch = autoAwayItem.getLoadingSwitchView();
        autoAwayItem.setOnCheckedChangedListener(switchListener);

        sleepTimeContainer = findView(R.id.sleep_time_container);
        sleepTimeItem = (TextTextItemView) findView(R.id.sleep_time_view);
        sleepTimeItem.setOnClickListener(this);
        sleepTimeValue = sleepTimeItem.getValueView();

        scheduleLearningContainer = findView(R.id.schedule_learning_container);
        scheduleLearningItem = (TextTextItemView) findView(R.id.schedule_learning_view);
        scheduleLearningValue = scheduleLearningItem.getValueView();
        scheduleLearningSwitch = scheduleLearningItem.getLoadingSwitchView();
        scheduleLearningItem.setOnCheckedChangedListener(switchListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 matches the request code used by onClick; the returned "result_time" string is
        // stored on deviceItem and shown, with no device request or DeviceManager update here.
        if (requestCode == 10001 && data != null) {
            if (data.hasExtra("result_time")) {
                deviceItem.sleep_time = data.getStringExtra("result_time");
                sleepTimeValue.setText(deviceItem.sleep_time);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sleep_time_view:
                // Opened for a result under 10001, which onActivityResult checks before reading
                // the chosen time.
                startFragmentForResult(ThermostatSleepTimeFragment.newSleepTimeInstance(deviceItem, 1), 10001);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_z_smart, null);
    }

    private LoadingSwitch.OnCheckedChangedListener switchListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(final View view, final int value) {
            String item = null;

            // Each switch item maps to its own device key, and the switch value is sent unchanged
            // as that key's new value.
            switch (view.getId()) {
                case R.id.auto_away_view:
                    currentSwitch = autoAwaySwitch;
                    item = "auto_power";
                    break;
                case R.id.schedule_learning_view:
                    currentSwitch = scheduleLearningSwitch;
                    item = "schedule_learning";
                    break;
            }

            currentSwitch.setLoading(true);
            if (!TextUtils.isEmpty(item)) {
                final String savedKey = item;
                // Captured so the reply clears loading on the switch that sent it, even if another
                // toggle reassigns currentSwitch first.
                final LoadingSwitch requestSwitch = currentSwitch;
                DeviceRequests.setDeviceValue(deviceItem, item, value, new ApiCallbacks.ResultCallback() {
                    @Override public void onResult(int errCode) {
                        requestSwitch.setLoading(false);
                        if (ResultUtils.isSuccess(errCode)) {
                            switch (view.getId()) {
                                case R.id.auto_away_view:
                                    // Only after the device accepts does auto_power 1 show the
                                    // sleep time row and 0 hide it; schedule_learning just updates
                                    // its field.
                                    deviceItem.auto_power = value;
                                    sleepTimeContainer.setVisibility(deviceItem.auto_power == 1 ? View.VISIBLE : View.GONE);
                                    break;
                                case R.id.schedule_learning_view:
                                    deviceItem.schedule_learning = value;
                                    break;
                            }
                            DeviceManager.getInstance().updateDevice(deviceItem, null);
                        } else {
                            // On failure deviceItem keeps its values, the switch's cancel() is
                            // called and a failure toast is shown.
                            requestSwitch.cancel();
                            AppUtil.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
        }
    };

}
