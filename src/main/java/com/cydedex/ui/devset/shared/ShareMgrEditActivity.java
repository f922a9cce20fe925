/*
 * Edit screen for a device's shared members, with save and cancel actions. initViewsAndEvents
 * reads the device and the shared list from the intent, and places a SharingFragment created with
 * true into R.id.fragment_content. onSave sends the ids of the entries from
 * getSelectedSharing(true) to DeviceRequests.removeDevices. On success it returns the list from
 * getSelectedSharing(false) as the "result" extra. Cancel just closes the screen.
 */
package com.cydedex.ui.devset.shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseSaveCancelActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;

import java.io.Serializable;
import java.util.List;

public class ShareMgrEditActivity extends BaseSaveCancelActivity {

    protected SharingFragment shareFragment;
    private DeviceItem device;

    private void showSharingFragment(List<SharingInfo> sharedList) {
        // device must already be set, since newInstance receives it here.
        shareFragment = SharingFragment.newInstance(device, true);
        shareFragment.setSharedList(sharedList);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        transaction.replace( R.id.fragment_content, shareFragment);
        transaction.commit();
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.activity_container_save_cancel);
        setTitle(R.string.title_devset_share_manager);

        // device is read before showSharingFragment, which needs it to build the fragment.
        device = (DeviceItem) getSerializeFromExtra("device_item");
        List<SharingInfo> sharedList = (List<SharingInfo>) getIntent().getSerializableExtra("shared_list");
        showSharingFragment(sharedList);
        initTitleBar();
    }

    @Override
    protected void onCancel() {
        finish();
    }

    @Override
    protected void onSave() {
        List<SharingInfo> sharingList = shareFragment.getSelectedSharing(true);
        // With nothing selected the screen closes without a request and without setting a result.
        if (!AppUtils.isListEmpty(sharingList)){
            StringBuilder builder = new StringBuilder();
            for(SharingInfo info : sharingList) {
                // Ids are joined with "-" and the trailing dash is removed below. Example: ids 12
                // and 15 give "12-" then "12-15-", sent as "12-15".
                builder.append((info.id)+ "-");
            }
            builder.deleteCharAt(builder.length() - 1);
            final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
            DeviceRequests.removeDevices(builder.toString(), new ApiCallbacks.ResultCallback() {

                @Override
                public void onResult(int result) {
                    // The dialog is dismissed before the result is checked, so it closes on both
                    // success and failure.
                    loadingDialog.dismiss();
                    if (ResultUtils.isSuccess(result)) {
                        Intent intent = new Intent();
                        intent.putExtra("result", (Serializable) shareFragment.getSelectedSharing(false));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        // On failure the screen stays open with the selection intact, so saving
                        // can be tried again.
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onPanelResult(boolean confirm) {
        super.onPanelResult(confirm);
    }

}
