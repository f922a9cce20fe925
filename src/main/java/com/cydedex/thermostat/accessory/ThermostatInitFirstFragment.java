/*
 * Opens the thermostat setup flow with a tip that names the device. It then replaces itself with
 * the zip code step for the same device, or goes back when the user postpones setup.
 */
package com.cydedex.thermostat.accessory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

public class ThermostatInitFirstFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem deviceItem;
    private TextView tipView;
    private View setupButton;
    private View laterButton;

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        // The device comes from the "device_item" argument, and the tip is filled with its
        // device_name. tipView must already have been found by initViews before this runs.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        String name = deviceItem.device_name;
        String tip = String.format(getString(R.string.txt_thermostat_init_tip), name);
        tipView.setText(tip);
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.fragment_thermostat_init_first, null);
        return view;
    }

    @Override
    protected void initViews() {
        tipView = (TextView) findView(R.id.tv_thermostat_init_first_tip);
        setupButton = findView(R.id.tv_setup);
        laterButton = findView(R.id.tv_later);
        setupButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_setup: {
                // Hands on the same device item, which each later step reads from its own
                // arguments.
                replaceFragment(ThermostatInitZipCodeFragment.newInstance(deviceItem));
                break;
            }
            case R.id.tv_later: {
                goBack();
                break;
            }
        }
    }
}
