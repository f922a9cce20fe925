package com.cydedex.ui.media.multichannel;

import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.support.util.AppUtil;

/**
 * Package-private class. On success it dismisses the fragment's dialog and opens the update
 * screen; on failure it shows a toast and leaves the dialog up.
 */
class UpgradeResultCallback implements ApiCallbacks.ResultCallback{

    final ForceUpgradeClickListener listener;

    UpgradeResultCallback(ForceUpgradeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(int rb) {
        if (ResultUtils.isSuccess(rb)) {
            if (listener.fragment.dialog != null) {
                listener.fragment.dialog.dismiss();
                listener.fragment.dialog = null;
            }
            listener.fragment.openUpdateActivity(listener.item);
        } else {
            AppUtil.showShortToast(ResultUtils.getErrorMessage(rb));
        }
    }
}
