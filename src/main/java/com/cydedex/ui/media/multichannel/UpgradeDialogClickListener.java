/*
 * Second click listener of the two-button upgrade dialog that showUpgradeDialog opens: it keeps
 * the fragment and device and, when the fragment has a DeviceManager, starts the upgrade with an
 * UpgradeResultCallback built around itself.
 */
package com.cydedex.ui.media.multichannel;

import android.content.DialogInterface;

import com.cydedex.data.device.DeviceItem;

class UpgradeDialogClickListener implements DialogInterface.OnClickListener {

    final MultiChannelPlayFragment fragment;
    final DeviceItem device;

    UpgradeDialogClickListener(final MultiChannelPlayFragment fragment, DeviceItem item) {
        this.fragment = fragment;
        device = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(fragment.deviceEngine != null) {
            fragment.deviceEngine.upgradeDevice(device, new UpgradeResultCallback(this));
        }
    }
}
