/*
 * Shows a smart lock's settings page and sends each row to the screen that handles it. onCreate
 * reads the DeviceItem from the arguments, and bindDevice shows it differently for the owner and
 * for a user the lock was shared with. The page keeps its copy current through the event bus:
 * event 415 replaces the DeviceItem, event 8 updates the shown name, and event 101 for this lock's
 * physical_id closes the page.
 */
package com.cydedex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.accessory.AccessoryDetailFragment;
import com.cydedex.ui.devset.shared.SharingFragment;

public class SmartLockSettingFragment extends BaseFragment implements View.OnClickListener {

	private LinearLayout smartLockLayout;
    private SimpleDraweeView pictureView;

    private TextView nameView;
    private TextView deviceIdView;
    private TextView shareFromView;

    private TextTextItemView fingerprintItem;
    private TextTextItemView alertItem;
    private TextTextItemView autoLockItem;
    private TextTextItemView sharingItem;
    
    private DeviceItem deviceItem;
    

    /**
     * Owners see the sharing row and the lock's physical_id. Other users lose the sharing row and
     * see a shared-from label, with the sender's from_email in the same text view.
     */
    private void bindDevice(DeviceItem _deviceItem) {
        nameView.setText(_deviceItem.device_name);

		if (deviceItem.is_owner == 1) {
			sharingItem.setVisibility(View.VISIBLE);
			deviceIdView.setText(_deviceItem.physical_id);
		} else {
			sharingItem.setVisibility(View.GONE);
			shareFromView.setText(R.string.thermostat_setting_tvshare);
			deviceIdView.setText(_deviceItem.from_email);
		}
    }

	@Override
	protected void loadData(Bundle savedInstanceState) {
		setTitle(R.string.txt_device_set);
	}

	@Override
	protected void initViews() {
		smartLockLayout = (LinearLayout) findView(R.id.ll_smartlock);
        nameView = (TextView) findView(R.id.tv_smartlock_name);
		deviceIdView = (TextView) findView(R.id.tv_dev_id);
		shareFromView = (TextView) findView(R.id.tv_share_from);

        fingerprintItem = (TextTextItemView) findView(R.id.item_smartlock_fingerprintmana);
        alertItem = (TextTextItemView) findView(R.id.item_smartlock_alert);
        autoLockItem = (TextTextItemView) findView(R.id.item_smartlock_autolock);
        sharingItem = (TextTextItemView) findView(R.id.item_smartlock_sharingmana);
        
        pictureView = (SimpleDraweeView) findView(R.id.iv_smartlock_pic);
        // Relies on onCreate having already read deviceItem, since both the picture and bindDevice
        // use it.
        pictureView.setImageURI(deviceItem.getImageUrl());
        
        bindDevice(deviceItem);
        
        smartLockLayout.setOnClickListener(this);
        fingerprintItem.setOnClickListener(this);
        alertItem.setOnClickListener(this);
        autoLockItem.setOnClickListener(this);
        sharingItem.setOnClickListener(this);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_smarklock_setting, container,false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
	}

	@Override
	protected boolean useEventBus() {
		return true;
	}

	@Override
	protected void onEvent(EventMessage msg) {
		super.onEvent(msg);
		// Events without an object are ignored, because every handled event reads msg.obj.
		if (msg.obj == null) {
			return;
		}

		if (msg.what == 415) {
			// Only the field is replaced and the views are not rebound; the new object is what
			// later navigation passes on.
			deviceItem = (DeviceItem) msg.obj;
		}
		else if (msg.what == 8) {
			AccessItem item = (AccessItem) msg.obj;
			nameView.setText(item.device_name);
		} else if (msg.what == 101) {
			String physical_id = (String) msg.obj;
			// The comparison ignores case, so a physical_id posted in different letter case still
			// closes this page.
			if (deviceItem.physical_id.equalsIgnoreCase(physical_id)) {
				goBack();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Built on every click but used only by the auto-lock row.
		Intent intent = new Intent(activity, StandardActivity2.class);
		switch (v.getId()) {
		case R.id.ll_smartlock:
			// Only the owner can open the accessory detail. The hub's DeviceItem is loaded by
			// hub_id and the accessory inside it is found by this lock's physical_id; nothing
			// opens if the hub comes back null.
			if (deviceItem.is_owner == 1) {
				DeviceManager.getInstance().getDevice(deviceItem.hub_id, new DeviceManager.DeviceCallback() {
					@Override
					public void onDeviceLoaded(DeviceItem item) {
						if (item != null) {
							AccessItem ac = item.getAccessItem(deviceItem.physical_id);
							startFragment(AccessoryDetailFragment.newInstance(item, ac));
						}
					}
				});
			}
			break;
		case R.id.item_smartlock_fingerprintmana:
			// 指纹管理
			Intent intentFingerPrint = new Intent(activity, FingerPrintMgrActivity.class);
			intentFingerPrint.putExtra("device_item", deviceItem);
			activity.startActivity(intentFingerPrint);
			break;
		case R.id.item_smartlock_alert:
			// 报警记录
			Intent intentAlert = new Intent(activity, SmartLockAlertActivity.class);
			intentAlert.putExtra("device_item", deviceItem);
			activity.startActivity(intentAlert);
			break;
		case R.id.item_smartlock_autolock:
			// 锁定之后
			intent.putExtra("extra_fragment", AutoLockFragment.class);
			intent.putExtra("device_item", deviceItem);
			activity.startActivity(intent);
			break;
		case R.id.item_smartlock_sharingmana:
			// 共享管理
			startFragment(SharingFragment.newInstance(deviceItem, false));
			break;
		}

	}

}
