/*
 * On first creation only, and unless "extra_fragment" names another page, it shows the usage
 * fragment for the passed device. After recreation, the fragment is left to be restored.
 */
package com.cydedex.thermostat.usage;

import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.thermostat.ThermostatUsageDataFragment;

/**
 * Shows the daily usage of the thermostat passed in "device_item".
 */
public class TemperatureUsageDataActivity extends StandardActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        super.initViewsAndEvents(savedInstanceState);
        if (savedInstanceState == null && !getIntent().hasExtra("extra_fragment")) {
            DeviceItem deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
            setFragmentHidden(ThermostatUsageDataFragment.newUsageDataInstance(deviceItem), false);
        }
    }
}
