/*
 * Dialog click handler that asks the fragment's shared DeviceManager to upgrade the given device;
 * UpgradeResultCallback then dismisses the fragment's dialog and opens the update screen on
 * success, or shows a toast on failure.
 */
package com.cydedex.ui.media.multichannel;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

class ForceUpgradeClickListener implements DialogInterface.OnClickListener{

    final SimpleCameraPlayLiveFragment fragment;
    final DeviceItem item;

    ForceUpgradeClickListener(SimpleCameraPlayLiveFragment fragment, DeviceItem item) {
        this.fragment = fragment;
        this.item = item;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.deviceEngine != null) {
            fragment.deviceEngine.upgradeDevice(item, new UpgradeResultCallback(this));
        }
    }
}
