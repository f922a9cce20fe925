/*
 * Handles the reply to an upgrade request started by UpgradeDialogListener. On success it closes
 * and clears the fragment's shared dialog and opens the upgrade screen; otherwise it shows the
 * error as a toast.
 */
package com.cydedex.ui.media;

import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.support.util.AppUtil;

class UpgradeResultCallback implements ApiCallbacks.ResultCallback {

    final UpgradeDialogListener listener;

    UpgradeResultCallback(UpgradeDialogListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onResult(int error) {
        if (ResultUtils.isSuccess(error)) {
            if (listener.fragment.dialog != null) {
                listener.fragment.dialog.dismiss();
                // Clearing the field means showForceUpgradeDialog no longer finds a dialog
                // showing.
                listener.fragment.dialog = null;
            }
            listener.fragment.startUpdateActivity(listener.item);
        } else {
            AppUtil.showShortToast(ResultUtils.getErrorMessage(error));
        }
    }

}
