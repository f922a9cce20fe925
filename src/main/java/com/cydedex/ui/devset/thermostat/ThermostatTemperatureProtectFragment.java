/*
 * Shows and changes a thermostat's temperature protection: a highest and a lowest bound, each with
 * an on/off switch and a value. Both switches write one device key, "temp_bound_switch", a mask
 * where bit 0 enables the highest bound and bit 1 the lowest. loadData decodes it into switch
 * states and shows each value row only while its bit is set. Tapping a value row opens a
 * TemperatureProtectPopupWnd and sends the chosen number as "high_bound_temp" or "low_bound_temp".
 * Each change goes through DeviceRequests.setDeviceValue, and deviceItem, the views and
 * DeviceManager are updated only on a successful reply.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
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
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.TemperatureProtectPopupWnd;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * the temperature protection fragment for thermostat.
 */
@SuppressLint("ValidFragment")
public class ThermostatTemperatureProtectFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem deviceItem;

    protected TextTextItemView highestTemperatureSwitchItem;
    protected LoadingSwitch highestTemperatureSwitch;
    protected TextTextItemView highestTemperatureSetItem;
    protected TextView highestTemperatureValue;

    protected TextTextItemView lowestTemperatureSwitchItem;
    protected LoadingSwitch lowestTemperatureSwitch;
    protected TextTextItemView lowestTemperatureSetItem;
    protected TextView lowestTemperatureValue;

    private LoadingSwitch currentSwitch = null;

    /**
     * The mask as last sent, counting requests whose reply has not come back; toggles build on it
     * rather than on deviceItem.temp_bound_switch, so a second toggle made before the first reply
     * keeps the first change.
     */
    private int requestedBoundSwitch;

    public static ThermostatTemperatureProtectFragment newInstance(DeviceItem item) {
        ThermostatTemperatureProtectFragment fragment = new ThermostatTemperatureProtectFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Rounds to the nearest whole number, so 21.5 shows as 22; when AppUtils.getLanguageType()
     * returns 2 the value first goes through AppUtils.fahrenheitToCelsius. Math.round on a double
     * gives a long, hence the int cast.
     */
    public int toDisplayTemperature(double celsius) {
        return (int) (AppUtils.getLanguageType() == 2 ? Math.round(AppUtils.fahrenheitToCelsius(celsius)) : Math.round(celsius));
    }

    @Override
    protected void loadData(Bundle bundle) {
        // The device's mask also seeds requestedBoundSwitch so later toggles start from it; for
        // example a mask of 2 leaves the highest switch off with its row hidden and the lowest
        // switch on with its row shown.
        final int tempBoundSwitch = deviceItem.temp_bound_switch;
        requestedBoundSwitch = tempBoundSwitch;

        // bit 0: highest bound enabled, bit 1: lowest bound enabled
        boolean highEnabled = (tempBoundSwitch & 1) != 0;
        boolean lowEnabled = (tempBoundSwitch & 2) != 0;

        highestTemperatureSwitch.setState(highEnabled ? 1 : 0);
        highestTemperatureSetItem.setVisibility(highEnabled ? View.VISIBLE : View.GONE);
        // Both values are written even when their row is hidden, so a row shows its value as soon
        // as it appears.
        highestTemperatureValue.setText(toDisplayTemperature(deviceItem.high_bound_temp) + "°");

        lowestTemperatureSwitch.setState(lowEnabled ? 1 : 0);
        lowestTemperatureSetItem.setVisibility(lowEnabled ? View.VISIBLE : View.GONE);
        lowestTemperatureValue.setText(toDisplayTemperature(deviceItem.low_bound_temp) + "°");
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_setting_item_temperature_protection);

        // Both switch items share switchListener, which tells them apart by view id; both value
        // rows use this fragment's onClick.
        highestTemperatureSwitchItem = (TextTextItemView) findView(R.id.highest_temperature_switch_view);
        highestTemperatureSwitchItem.setOnCheckedChangedListener(switchListener);
        highestTemperatureSwitch = highestTemperatureSwitchItem.getLoadingSwitchView();
        highestTemperatureSetItem = (TextTextItemView) findView(R.id.highest_temperature_set_view);
        highestTemperatureSetItem.setOnClickListener(this);
        highestTemperatureValue = highestTemperatureSetItem.getValueView();

        lowestTemperatureSwitchItem = (TextTextItemView) findView(R.id.lowest_temperature_switch_view);
        lowestTemperatureSwitchItem.setOnCheckedChangedListener(switchListener);
        lowestTemperatureSwitch = lowestTemperatureSwitchItem.getLoadingSwitchView();
        lowestTemperatureSetItem = (TextTextItemView) findView(R.id.lowest_temperature_set_view);
        lowestTemperatureSetItem.setOnClickListener(this);
        lowestTemperatureValue = lowestTemperatureSetItem.getValueView();
    }

    @Override
    public void onClick(final View v) {
        // 25 is the popup's starting value only for a view that matches neither row; for the two
        // rows it starts at the bound's current displayed value.
        int value = 25;
        final String item;
        switch (v.getId()) {
            case R.id.highest_temperature_set_view:
                value = toDisplayTemperature(deviceItem.high_bound_temp);
                item = "high_bound_temp";
                break;
            case R.id.lowest_temperature_set_view:
                value = toDisplayTemperature(deviceItem.low_bound_temp);
                item = "low_bound_temp";
                break;
            default:
                item = "";
                break;
        }

        TemperatureProtectPopupWnd wnd = new TemperatureProtectPopupWnd(context, v, value);
        final String savedKey = item;
        wnd.setOnValueChangeListener(new TemperatureProtectPopupWnd.OnValueChangeListener() {
            @Override
            public void onResult(final int which) {
                // The popup number is sent as is unless AppUtils.isChinese() is true, when it goes
                // through AppUtils.celsiusToFahrenheitRounded first; deviceItem stores the sent
                // number while the row shows the popup number with a degree sign.
                final int finalValue = AppUtils.isChinese() ? AppUtils.celsiusToFahrenheitRounded(which) : which;
                DeviceRequests.setDeviceValue(deviceItem, item, finalValue, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int errCode) {
                        if (ResultUtils.isSuccess(errCode)) {
                            // The view id is matched again in the callback so only the tapped
                            // bound's field and text change; on failure neither changes and a
                            // toast is shown.
                            switch (v.getId()) {
                                case R.id.highest_temperature_set_view:
                                    deviceItem.high_bound_temp = finalValue;
                                    highestTemperatureValue.setText(which + "°");
                                    break;
                                case R.id.lowest_temperature_set_view:
                                    deviceItem.low_bound_temp = finalValue;
                                    lowestTemperatureValue.setText(which + "°");
                                    break;
                            }
                            DeviceManager.getInstance().updateDevice(deviceItem, null);
                        } else {
                            AppUtil.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
        });
        wnd.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_temperature_protect, null);
    }

    private LoadingSwitch.OnCheckedChangedListener switchListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(final View view, final int value) {
            String item = null;

            // Stays 0 for a view that matches neither case; each case picks the switch and which
            // mask bit the new value flips.
            long switchValue = 0;
            switch (view.getId()) {
                case R.id.highest_temperature_switch_view:
                    currentSwitch = highestTemperatureSwitch;
                    item = "temp_bound_switch";
                    // Both switches write the same mask key, so the new value is derived from the
                    // last requested mask with AppUtils.invertBitAt, at bit 0 for
                    // the highest bound and bit 1 for the lowest.
                    switchValue = AppUtils.invertBitAt(requestedBoundSwitch, 0, 2);
                    break;
                case R.id.lowest_temperature_switch_view:
                    currentSwitch = lowestTemperatureSwitch;
                    item = "temp_bound_switch";
                    switchValue = AppUtils.invertBitAt(requestedBoundSwitch, 1, 2);
                    break;
            }
            final int newValue = (int) switchValue;

            currentSwitch.setLoading(true);
            // Captured so the callback clears loading on the switch that made this request, even
            // if another toggle reassigns currentSwitch before the reply.
            final LoadingSwitch requestSwitch = currentSwitch;
            if (!TextUtils.isEmpty(item)) {
                final String savedKey = item;
                // changedBits holds just the bits this request flips, and requestedBoundSwitch
                // takes the new mask before sending so a quick second toggle builds on it. For
                // example, from 3, turning the highest off sends 2 with changedBits 1, then
                // turning the lowest off sends 0 with changedBits 2; if the first reply fails, 0 ^
                // 1 gives 1, undoing only that request's bit.
                final int changedBits = newValue ^ requestedBoundSwitch;
                requestedBoundSwitch = newValue;
                DeviceRequests.setDeviceValue(deviceItem, item, newValue, new ApiCallbacks.ResultCallback() {
                    @Override public void onResult(int errCode) {
                        requestSwitch.setLoading(false);
                        if (ResultUtils.isSuccess(errCode)) {
                            switch (view.getId()) {
                                case R.id.highest_temperature_switch_view:
                                    // The whole new mask is stored, and only the row of the switch
                                    // that changed has its visibility reset, from its own bit.
                                    deviceItem.temp_bound_switch = newValue;
                                    final boolean hEnabled = (deviceItem.temp_bound_switch & 1) != 0;
                                    highestTemperatureSetItem.setVisibility(hEnabled ? View.VISIBLE : View.GONE);
                                    break;
                                case R.id.lowest_temperature_switch_view:
                                    deviceItem.temp_bound_switch = newValue;
                                    final boolean lEnabled = (deviceItem.temp_bound_switch & 2) != 0;
                                    lowestTemperatureSetItem.setVisibility(lEnabled ? View.VISIBLE : View.GONE);
                                    break;
                            }
                            DeviceManager.getInstance().updateDevice(deviceItem, null);
                        } else {
                            // Flips back only this request's bits so the next toggle for that
                            // bound starts from its value before this request; deviceItem is left
                            // unchanged.
                            requestedBoundSwitch ^= changedBits;
                            requestSwitch.cancel();
                            AppUtil.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
        }
    };

}
