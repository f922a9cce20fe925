/*
 * Loads the device named by the launching intent's id through the DeviceManager singleton and,
 * once the callback delivers it, builds a schedule fragment for the intent's schedule type and
 * shows it. Sharing info is passed to the fragment only when the intent carries it. The activity
 * finishes when there is no manager or the device loads as null.
 */
package com.cydedex.ui.devset.schedule;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.ui.activity.StandardActivity;

public class ScheduleActivity extends StandardActivity {

    private DeviceItem deviceItem;
    private SharingInfo sharingInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceManager deviceManager = DeviceManager.getInstance();
        if (deviceManager != null) {
            deviceManager.getDevice(getIntentExtraId(), new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem item) {
                    if (item != null) {
                        deviceItem = item;
                        Intent intent = getIntent();
                        // A missing extra yields -1, which is still passed to the fragment
                        // factory.
                        int schedule_type = intent.getIntExtra("schedule_type", -1);
                        ScheduleBaseFragment scheduleFragment = ScheduleBaseFragment.newInstance(schedule_type, deviceItem);
                        // Without this extra, sharingInfo stays null and the fragment keeps
                        // whatever it had.
                        if (intent.hasExtra("share_info")) {
                            sharingInfo = (SharingInfo) intent.getSerializableExtra("share_info");
                            scheduleFragment.setSharingInfo(sharingInfo);
                        }
                        setFragmentHidden(scheduleFragment, true);
                    } else {
                        finish();
                    }
                }
            });
        } else {
            finish();
        }

    }
}
