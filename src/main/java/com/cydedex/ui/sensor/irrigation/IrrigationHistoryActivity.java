/*
 * Shows the irrigation history for the access item named in a push alarm. The alarm from the
 * alarm_info extra gives a device id, which DeviceManager resolves to a device; its passive_device
 * list is searched for the alarm's device name, and the match is shown in a history fragment. A
 * missing extra, device, passive device list or match leaves the screen without a fragment.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity;

public class IrrigationHistoryActivity extends BaseActivity{



	private AccessItem  matchingAccess;
	private DeviceItem device;
	public String alarmInfoKey = "alarm_info";
	private PushAlarmInfo alarmInfo;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_irrigation_history);
		setTitle(getResources().getString(R.string.title_irrigation_history));
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(alarmInfoKey)) {

			alarmInfo = (PushAlarmInfo) intent.getSerializableExtra(alarmInfoKey);
		    device = DeviceManager.getInstance().getDevice(alarmInfo.dev_id);
			if(device != null)
			 {
				 if(device.passive_device == null)return;
				 if(device.passive_device.isEmpty())return;
				 // Matching is by device_name with no break, so the last match wins. If nothing
				 // matches, it returns without showing history.
				 for(AccessItem item : device.passive_device)
				 {
					if(item.device_name.contentEquals(alarmInfo.device_name))
						matchingAccess = item;
				 }
				 if(matchingAccess == null)return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showHistoryFragment(device, matchingAccess);
					}
				});
			 }

		}
	}

	public void showHistoryFragment(DeviceItem deviceItem,AccessItem accessItem)
		{
			androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The fragment is added into R.id.container on each call, so calling this twice stacks
			// two of them.
			transaction.add(R.id.container,IrrigationHistoryFragment.newInstance(deviceItem,accessItem));
			transaction.commit();
		}


}
