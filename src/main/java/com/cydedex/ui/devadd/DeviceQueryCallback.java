/*
 * Receives the device list for the accessory path. If the fragment is no longer active, it stops
 * at once. Otherwise it dismisses the loading dialog and creates a state of type 2. An empty list
 * opens the failure page directly, and a non-empty one is converted off the UI thread by
 * BuildHubDevicesTask.
 */
package com.cydedex.ui.devadd;

import android.app.Dialog;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.support.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

class DeviceQueryCallback implements DeviceManager.DeviceListCallback2 {
    final AddDevMainFragment fragment;
    final Dialog dialog;

    DeviceQueryCallback(AddDevMainFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onResult(List<DeviceItem> devItems) {
        if (!this.fragment.isActive()) {
            return;
        }
        this.dialog.dismiss();
        // 2 equals ADD_TYPE_ACCESSORY, so isAccessory() is true on the pages that follow.
        AddDevBaseFragment.AddDevState s = new AddDevBaseFragment.AddDevState(2);
        if (AppUtils.isListEmpty(devItems)) {
            // 2 equals ERR_DEV_EMPTY, which the failure page shows as the no-available-device
            // title with a single OK button.
            s.errorCode = 2;
            this.fragment.addFragment(AddDevFailedFragment.newInstance(s), true);
            return;
        }
        new Thread(new BuildHubDevicesTask(this, devItems, new ArrayList(), s)).start();
    }
}
