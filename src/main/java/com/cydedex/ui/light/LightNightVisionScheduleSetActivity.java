/*
 * Edits the two night vision schedule times in a ScheduleFragment and saves them to the device. It
 * reads the device and two second counts from the intent extras, builds the fragment from them,
 * and on save formats the fragment's times and sends them with setLightColor. On success the
 * ScheduleData is returned under "result" with RESULT_OK, which LightNightVisionScheduleActivity
 * reads in onActivityResult.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseSaveCancelActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleSlices;

public class LightNightVisionScheduleSetActivity extends BaseSaveCancelActivity {

    protected DeviceItem device;
    protected Fragment contentFragment;

    protected int scheduleMode;
    private int sunriseSeconds;
    private int sunsetSeconds;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

        setContentView(R.layout.activity_container_save_cancel);
        setRightText(R.string.save);

        Intent intent = getIntent();
        // getExtras() must be non-null; the caller puts all three extras, and a missing int reads
        // as 0.
        device = (DeviceItem) intent.getExtras().get("extra_device_id");
        sunriseSeconds = intent.getExtras().getInt("sunrise_time");
        sunsetSeconds = intent.getExtras().getInt("sunset_time");
        // The fragment is built from the fields read above, so they must be set first.
        showContentFragment();
        initTitleBar();
    }

    @Override
    protected void onCancelClick() {
        finish();
    }

    @Override
    protected void onSaveClick() {
        // contentFragment is always the ScheduleFragment created in showContentFragment.
        ScheduleData schedule = ((ScheduleFragment) contentFragment).getSchedule();
        saveSchedule(schedule);
    }

    private void saveSchedule(final ScheduleData schedule) {
        // Equal on and off times are rejected before any request, e.g. both 21600.
        if (schedule.getOnSeconds() == schedule.getOffSeconds()) {
            AppUtil.showShortToast(getString(R.string.tip_device_set_notify_schedule_valid_unequal_tip));
            return;
        }

        String sunsetTime = ScheduleSlices.formatTimeOfDay(schedule.getOffSeconds());
        String sunriseTime = ScheduleSlices.formatTimeOfDay(schedule.getOnSeconds());

        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(this);
        ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int err) {
                // The dialog closes on every result; on failure the screen stays open so saving
                // can be retried.
                dialog.dismiss();
                if (ResultUtils.isSuccess(err)) {
                    Intent intent = new Intent();
                    intent.putExtra("result", schedule);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(err));
                }
            }
        };
        // Only the two time strings are set; the switch and rgb arguments are null and the numeric
        // ones -1.
        DeviceRequests.setLightColor(device.physical_id, null, null, null, null, -1, -1, sunriseTime, sunsetTime, -1, -1, callback);

    }

    private void showContentFragment() {
        contentFragment = ScheduleFragment.newInstance(scheduleMode,device,sunriseSeconds,sunsetSeconds);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Replaces whatever is in the container, so only one schedule fragment is held.
        transaction.replace(R.id.fragment_content, contentFragment);
        transaction.commit();
    }
}
