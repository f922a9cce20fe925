/*
 * Save/cancel screen that edits a device schedule. The device is loaded asynchronously, and only
 * then does setupFragment choose the content page. When the edit flag is set, it picks an add
 * page; otherwise it picks a slice page that shows the existing slices with a limit. onSave reads
 * slices back from that page. A null from the add page means no day is picked, so a toast is
 * shown. A null from the slice page means nothing changed, so the screen just closes. Other slices
 * are merged to JSON and sent, and on success they are returned as the activity result. onSave
 * casts contentFragment by isEdit, so it relies on setupFragment having run with the same flag.
 */
package com.cydedex.ui.devset.schedule;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.ActivityConfig;
import com.cydedex.library.base.BaseSaveCancelActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScheduleSlices;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

public class ScheduleEditActivity extends BaseSaveCancelActivity {
    protected int scheduleType;
    protected DeviceItem deviceItem;
    protected Fragment contentFragment;

    protected boolean isEdit;


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        scheduleType = getIntent().getIntExtra("schedule_type", -1);
        // A missing extra defaults to true, so the add page is shown unless the caller asks
        // otherwise.
        isEdit = getIntent().getBooleanExtra("edit_isedit", true);
        DeviceManager deviceManager = DeviceManager.getInstance();
        // With no manager there is no else branch: no device is loaded and no fragment is set up.
        if (deviceManager != null) {
            deviceManager.getDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    if (item != null) {
                        deviceItem = item;
                        setupFragment();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected ActivityConfig.TransitionMode getOverridePendingTransitionMode() {
        return ActivityConfig.TransitionMode.FADE;
    }

    /**
     * Creates the add or the slice fragment depending on the edit flag and puts it into the container.
     */
    private void setupFragment() {
        // Unchecked casts; an absent extra gives null, which is handed to the fragments as is.
        List<List<TimeSliceItem>> slices = (List<List<TimeSliceItem>>) getIntent().getSerializableExtra("schedule_data");
        SharingInfo sharingInfo = (SharingInfo) getIntent().getSerializableExtra("share_info");
        if (isEdit) {
            ScheduleAddFragment addFragment = ScheduleAddFragment.newInstance(scheduleType, deviceItem);
            addFragment.setSlices(slices);
            addFragment.setSharingInfo(sharingInfo);
            contentFragment = addFragment;
        } else {
            // The limit list is read only for the slice page.
            List scheduleData = (List) getIntent().getSerializableExtra("schedule_limit");
            ScheduleSliceFragment sliceFragment = ScheduleSliceFragment.newInstance(scheduleType, deviceItem);
            sliceFragment.setSlicesAndLimit(slices, scheduleData);
            sliceFragment.setSharingInfo(sharingInfo);
            contentFragment = sliceFragment;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 4097: fragment open transition
        transaction.setTransition(4097);
        transaction.replace(R.id.fragment_content, contentFragment);
        transaction.commit();
    }

    @Override
    protected void onSave() {
        // Both values are filled from whichever page setupFragment installed, chosen by the same
        // isEdit flag.
        List<List<TimeSliceItem>> slices = null;
        SharingInfo sharingInfo = null;
        if (isEdit) {
            ScheduleAddFragment addFragment = (ScheduleAddFragment) contentFragment;
            slices = addFragment.getSlices();
            sharingInfo = addFragment.getSharingInfo();
            if (slices == null) {
                // Day should be selected first
                AppUtil.showShortToastRes(R.string.tip_device_set_notify_schedule_seldate_tip);
                return;
            }
        } else {
            ScheduleSliceFragment sliceFragment = (ScheduleSliceFragment) contentFragment;
            slices = sliceFragment.getChangedSlices();
            sharingInfo = sliceFragment.getSharingInfo();
        }
        // Only the slice branch can reach here with null, since the add branch already returned on
        // null; nothing was deleted, so the screen closes without a request.
        if (slices == null) {
            finish();
        } else {
            saveSchedule(sharingInfo, slices);
        }
    }

    @Override
    protected void onCancel() {
        finish();
    }

    /**
     * Shows a loading dialog and merges the per-day slices into one JSON string. It sends the
     * string with the sharing user's id, or null when no sharing info is given. It then waits for
     * the result callback to close the dialog.
     */
    private void saveSchedule(final SharingInfo sharingInfo, final List<List<TimeSliceItem>> slices) {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(this);
        String strList = ScheduleSlices.mergeToJson(this, slices);
        Logger.info("strList:" + strList);
        DeviceRequests.setScheduleWithList(deviceItem, sharingInfo != null ? sharingInfo.user_id : null, scheduleType, strList, new ApiCallbacks.ResultCallback() {

            @Override
            public void onResult(int result) {
                dialog.dismiss();
                // On failure the dialog closes but the activity stays open, showing only a toast
                // with the error message.
                if (ResultUtils.isSuccess(result)) {
                    Intent intent = new Intent();
                    // The cast needs the list's runtime class to be Serializable, or putting the
                    // extra fails.
                    intent.putExtra("result", (Serializable) slices);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }
}
