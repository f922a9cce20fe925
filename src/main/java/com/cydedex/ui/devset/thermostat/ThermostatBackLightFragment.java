/*
 * Shows a thermostat's backlight time and lets the user change it through a separate picker
 * screen. onCreate pulls the DeviceItem out of the arguments that newInstance wrote, so it must
 * run before setupViews reads deviceItem.backlight_time. Tapping the row starts
 * ThermostatSleepTimeFragment with request code 10001, and onActivityResult copies the returned
 * "result_time" string into the same DeviceItem and into the label.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class ThermostatBackLightFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem deviceItem;
    private TextTextItemView backlightItem;
    private TextView backlightValueView;

    /**
     * Stores the item as a Serializable under "device_item", the key that onCreate reads back.
     */
    public static ThermostatBackLightFragment newInstance(DeviceItem item) {
        ThermostatBackLightFragment fragment = new ThermostatBackLightFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.txt_setting_item_back_light_adjust);
        backlightItem = (TextTextItemView) findView(R.id.item_low_bright_time);
        backlightValueView = backlightItem.getKeyView();
        backlightValueView.setText(deviceItem.backlight_time);
        backlightValueView.setTextColor(context.getResources().getColor(R.color.blue));
        backlightItem.setOnClickListener(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request 10001 that carries "result_time" counts; any other result, or
        // a missing extra, leaves the shown value unchanged. The new value is kept only in the
        // in-memory DeviceItem, and nothing is sent to the device from here.
        if (requestCode == 10001 && data != null && data.hasExtra("result_time")) {
            deviceItem.backlight_time = data.getStringExtra("result_time");
            backlightValueView.setText(deviceItem.backlight_time);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.item_low_bright_time) {
            // 10001 must equal the code checked in onActivityResult, or the chosen time is dropped
            // when the picker returns.
            startFragmentForResult(ThermostatSleepTimeFragment.newSleepTimeInstance(deviceItem, 2), 10001);
        }
    }

    @Override
    protected void onViewCreated(Bundle bundle) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_back_lighr_adjust, null);
    }
}
