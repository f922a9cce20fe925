/*
 * Builds the accessory candidate list on a worker thread started by DeviceQueryCallback. Each
 * DeviceItem is converted to an AddDevInfo, items whose conversion returns null are skipped, and
 * ShowAddResultTask is then posted to the fragment's UI thread. That task reads the devices and
 * state this object carries.
 */
package com.cydedex.ui.devadd;

import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;

import java.util.ArrayList;
import java.util.List;

class BuildHubDevicesTask implements Runnable {
    final DeviceQueryCallback callback;
    /**
     * Raw type; run casts it to List<DeviceItem>, so every element must be a DeviceItem.
     */
    final List hubDevices;
    final ArrayList devices;
    final AddDevBaseFragment.AddDevState state;

    BuildHubDevicesTask(DeviceQueryCallback callback, List hubDevices, ArrayList devices, AddDevBaseFragment.AddDevState state) {
        this.callback = callback;
        this.hubDevices = hubDevices;
        this.devices = devices;
        this.state = state;
    }

    @Override
    public void run() {
        for (DeviceItem item : (List<DeviceItem>) this.hubDevices) {
            AddDevInfo addInfo = AddDevInfo.createHubDevInfoFromDeviceItem(item);
            if (addInfo != null) {
                this.devices.add(addInfo);
            }
        }
        // The switch to the UI thread is needed because ShowAddResultTask performs fragment
        // transactions, which Android requires on the main thread.
        this.callback.fragment.runOnUiThread(new ShowAddResultTask(this));
    }
}
