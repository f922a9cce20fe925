/*
 * Hosts a ScheduleFragment for editing the type 16 schedule, with save and cancel actions. The
 * device and the two times come in as intent extras and are handed to the fragment. Save checks
 * the fragment's validity, turns its week slices into JSON and sends them. Only when that succeeds
 * does it return the same slice list as the "result" extra with RESULT_OK.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseSaveCancelActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleSlices;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.io.Serializable;
import java.util.List;

public class LightScheduleSetActivity extends BaseSaveCancelActivity {

    protected DeviceItem deviceItem;

    protected Fragment contentFragment;

    /**
     * Used both for the fragment and for the save request. It is the same type 16 that
     * LightScheduleActivity loads.
     */
    protected int scheduleType = 16;

    private int turnOnTime;

    private int turnOffTime;

    @Override
    protected void initViewsAndEvents(Bundle saveInstance) {
        setContentView(R.layout.activity_container_save_cancel);
        setRightText(R.string.save);
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        // Both times default to 0 seconds when the extra is missing.
        turnOnTime = getIntFromExtra("turn_on_time", 0);
        turnOffTime = getIntFromExtra("turn_off_time", 0);
        showScheduleFragment();
        initTitleBar();
    }

    private void showScheduleFragment() {
        contentFragment = ScheduleFragment.newInstance(scheduleType, deviceItem, turnOnTime, turnOffTime);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(4097);
        transaction.replace(R.id.fragment_content, contentFragment);
        transaction.commit();
    }

    @Override
    protected void onCancelClick() {
        finish();
    }

    @Override
    protected void onSaveClick() {
        // The cast holds because showScheduleFragment sets contentFragment only to a
        // ScheduleFragment. An invalid schedule shows a toast, and nothing is sent.
        ScheduleFragment scheduleFragment = (ScheduleFragment) contentFragment;
        if (!scheduleFragment.isValid()) {
            AppUtil.showShortToastRes(R.string.tip_device_set_notify_schedule_valid_unequal_tip);
        } else {
            final List<List<TimeSliceItem>> dataList = scheduleFragment.getTimeSlices();
            saveSchedule(dataList);
        }
    }

    private void saveSchedule(final List<List<TimeSliceItem>> dataList) {
        final Dialog dlg = DialogUtils.showDefaultLoadingDialog(LightScheduleSetActivity.this);
        String scheduleJson = ScheduleSlices.toJson(dataList);
        DeviceRequests.setScheduleWithList(deviceItem, null, scheduleType, scheduleJson, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int errType) {
                // The dialog closes on either outcome. After a failure the screen stays open, so
                // saving can be tried again.
                dlg.dismiss();
                if (ResultUtils.isSuccess(errType)) {
                    Intent intent = new Intent();
                    // The list is passed as Serializable, and the schedule screen reads it back as
                    // a list of day lists.
                    intent.putExtra("result", (Serializable) dataList);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(errType));
                }
            }
        });
    }
}
