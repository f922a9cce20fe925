package com.cydedex.ui.media.multichannel;

import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.support.util.AppUtil;

/**
 * Package-private class. On success it dismisses the fragment's dialog and opens the update
 * screen; on failure it shows a toast and leaves the dialog up. It serves the forced upgrade of
 * SimpleCameraPlayLiveFragment (listener) and the optional one of MultiChannelPlayFragment (owner).
 */
class UpgradeResultCallback implements ApiCallbacks.ResultCallback{

    final ForceUpgradeClickListener listener;
    final UpgradeDialogClickListener owner;

    UpgradeResultCallback(ForceUpgradeClickListener listener) {
        this.listener = listener;
        this.owner = null;
    }

    UpgradeResultCallback(UpgradeDialogClickListener owner) {
        this.listener = null;
        this.owner = owner;
    }

    @Override
    public void onResult(int rb) {
        if (ResultUtils.isSuccess(rb)) {
            if (listener != null) {
                if (listener.fragment.dialog != null) {
                    listener.fragment.dialog.dismiss();
                    listener.fragment.dialog = null;
                }
                listener.fragment.openUpdateActivity(listener.item);
            } else {
                if(owner.fragment.dialog != null) {
                    owner.fragment.dialog.dismiss();
                    owner.fragment.dialog = null;
                }
                owner.fragment.startUpgradeActivity(owner.device);
            }
        } else {
            AppUtil.showShortToast(ResultUtils.getErrorMessage(rb));
        }
    }
}
