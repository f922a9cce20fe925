/*
 * Opens device selection for sharing. loadDevices builds deviceList from the launching intent, and
 * showDevices hands it to a DeviceSelectFragment. Extras are checked in a fixed order:
 * "extra_device_id", then "device_list", then "device_item". Only the first one present is used.
 * The id path goes through DeviceManager's callback, so the fragment appears only once the device
 * arrives, and the activity finishes if none is returned. With none of the three extras, nothing
 * is shown.
 */
package com.cydedex.ui.devset.shared;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceActivity extends StandardActivity {

    protected List<DeviceItem> deviceList;

    private void showDevices() {
        setFragmentHidden(new DeviceSelectFragment(deviceList), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadDevices runs after super.onCreate, so the activity's base setup is done before a
        // fragment is added.
        loadDevices();
    }

    /**
     *  从 Intent 中的设备 id、设备列表或单个设备取得要分享的设备
     */
    protected void loadDevices() {
        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("extra_device_id")) {
            String deviceId = intent.getStringExtra("extra_device_id");
            DeviceManager deviceManager = DeviceManager.getInstance();
            if (deviceManager != null) {
                deviceManager.getDevice(deviceId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            // A single device is wrapped in a one-element list, so the fragment
                            // always receives a list whichever extra supplied it.
                            deviceList = new ArrayList<DeviceItem>();
                            deviceList.add(deviceItem);
                            showDevices();
                        } else {
                            finish();
                        }
                    }
                });
            }
        } else if (intent != null && intent.hasExtra("device_list")) {
            deviceList = (List<DeviceItem>) intent.getSerializableExtra("device_list");
            Logger.debugTagged("ShareDeviceActivity","mDeviceList size:"+deviceList.size());
            showDevices();
        } else if (intent != null && intent.hasExtra("device_item")) {
            DeviceItem item = (DeviceItem) intent.getSerializableExtra("device_item");
            deviceList = new ArrayList<DeviceItem>();
            deviceList.add(item);
            showDevices();
        }
    }
}
