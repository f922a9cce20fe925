package com.cydedex.ui.media.multichannel;

import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.support.util.AppUtil;

/**
 * Result of an optional upgrade request. Success closes the dialog, if still open, and opens
 * UpdateDeviceActivity. Failure only shows a toast.
 */
class UpgradeResultCallback implements ApiCallbacks.ResultCallback {
    final UpgradeDialogClickListener owner;

    UpgradeResultCallback(UpgradeDialogClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(int result) {
        if (ResultUtils.isSuccess(result)) {
            if(owner.fragment.dialog != null) {
                owner.fragment.dialog.dismiss();
                owner.fragment.dialog = null;
            }
            owner.fragment.startUpgradeActivity(owner.device);
        } else {
            AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
        }
    }
}
