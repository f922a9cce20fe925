/*
 * Looks up the device whose id comes from getIntentExtraId and, once DeviceManager returns it,
 * shows a SharingFragment created with false, where ShareMgrEditActivity passes true.
 */
package com.cydedex.ui.devset.shared;

import android.os.Bundle;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.ui.activity.StandardActivity;

public class ShareMgrActivity extends StandardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceManager deviceManager = DeviceManager.getInstance();
        if(deviceManager != null) {
            deviceManager.getDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    // If no device is returned, no fragment is added.
                    if(deviceItem != null) {
                        setFragmentHidden(SharingFragment.newInstance(deviceItem, false), true);
                    }
                }
            });
        }
    }

}
