/*
 * Second click listener of the optional upgrade dialog: it asks the fragment's DeviceManager to
 * upgrade the item and passes the reply to UpgradeResultCallback.
 */
package com.cydedex.ui.media;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

class UpgradeDialogListener implements DialogInterface.OnClickListener {

    final LivePlayFragment fragment;
    final DeviceItem item;

    UpgradeDialogListener(LivePlayFragment fragment, DeviceItem item) {
        super();
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no manager, the click does nothing.
        if (fragment.deviceManager != null) {
            fragment.deviceManager.upgradeDevice(item, new UpgradeResultCallback(this));
        }
    }

}
