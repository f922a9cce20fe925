/*
 * Shows and edits the general settings of one device, which the fragment receives as a serialized
 * DeviceItem argument. The rows show the device's id, name, firmware state, time zone and battery,
 * and the page offers rename, password, time-zone, upgrade, reset, reconfigure and removal
 * actions. onCreate must read the arguments first, because initViews, initData and every handler
 * dereference deviceItem. upgradablePhysicalIds is shared state: updateUpgradeState fills it after
 * an upgrade check, onUpgradeClick chooses its route from its size, and onActivityResult prunes
 * it. deviceItem is replaced whenever a server reply carries a fresher entry with the same
 * physical id. Edits return through request code 2 for the name, 4 for the time zone and 1 for any
 * upgrade screen.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.helper.CloudDeviceManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.TimeZoneManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.SelectTimeZone;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.scan.QrScanFragment;
import com.cydedex.ui.devadd.wifi.DeviceCountFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivityLowPower;
import com.cydedex.ui.devset.devupgrade.UpgradeListActivity;
import com.cydedex.ui.fragment.WebNavigator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 设备通用设置页面
@SuppressLint("ValidFragment")
public class DeviceSettingsFragment extends AddDevBaseFragment implements View.OnClickListener {

	/** 跳转新页面: 修改名称 */
	private TextTextItemView	nameItem;
	/** 跳转新页面: 修改密码 */
	private TextTextItemView	passwordItem;
	/** 重新配置按钮 */
	private TextTextItemView	reconfigureItem;
	/**清除配置按钮 */
	private TextView			resetButton;
	/** 跳转新页面: 固件升级 */
	private TextTextItemView	versionItem;
	/** 电池电量 */
	private TextTextItemView	batteryItem;
	/** 跳转新页面: 时区设置 */
	private TextTextItemView	timezoneItem;
	/** 设备id */
	private TextTextItemView	deviceIdItem;
	/** 删除按钮 */
	private TextView			removeButton;
	/** 可升级设备物理id列表 */
	private List<String>		upgradablePhysicalIds = new ArrayList<String>();

	/** 时区信息 */
	private TimeZoneItem		timeZone = null;
	/** 设备信息 */
	private DeviceItem			deviceItem;

	/** 是否子设备 */
	private boolean				isPassiveDevice		= false;

	/** 所属hub设备类型 */
	private int					hubDeviceType		= -1;


	/**
	 * Created only by initBatteryListener, which onCreate calls for low-power devices, and
	 * destroyed and set to null in onDestroy.
	 */
	private DeviceAccSetEngine accSetEngine;

	/**
	 * Listener registered on accSetEngine; it copies battery_percent replies into batteryPercent.
	 */
	private DeviceAccSetEngine.ResponseListener accSetCallback;
	/**
	 * Overwritten from the "add_mode" field of the searchDevice reply. If the reply lacks that
	 * field, the value stays as it was, so on a first call 0 routes openAddModePage to the
	 * device-count flow.
	 */
	private int addMode = 0;		//添加方式：1 扫描二维码


	/**
	 * A value of 1 opens the QR-scan flow. Any other value, including the default 0, opens the
	 * device-count flow, so an unexpected add_mode still lands on a page.
	 */
	public void openAddModePage(int mstatus) {
		{
			Log.d("devset","gotopages");
			Log.d("devset","mstatus is "+mstatus);
			if (mstatus == 1)
				startFragment(QrScanFragment.newInstance(new AddDevState(4)), true);
		else
			startFragment(DeviceCountFragment.newInstance(new AddDevState(0)), true);

		}
	}

	/**
	 * A value of -1 means no battery reply has arrived yet. onUpgradeClick treats any negative
	 * value as unknown and a value of 10 or less as too low to upgrade.
	 */
	private int batteryPercent = -1;

	private void queryDeviceInfo()
	{
		// The loading dialog is shown before the request and closed in the callback, so the
		// callback must run on the thread that owns the dialog.
		Dialog kLoadingDialog = DialogUtils.showDefaultLoadingDialog(context);
		// Sends op type 1 for this device. The callback only closes the dialog and logs the reply.
		// Both the reset confirmation and a successful queryAddMode call this method.
		DeviceRequests.setDeviceOpType(deviceItem.physical_id,deviceItem.device_type,1,new HttpCallbacks.HttpResultListener() {
			@Override
			public void onHttpResult(int resultCode, JSONObject response) {

				if (kLoadingDialog != null && kLoadingDialog.isShowing()) {
					kLoadingDialog.dismiss();
				}
				Logger.info("---jsonObj:"+response.toString());

				ResultUtils.isSuccess(resultCode);
			}
		});
	}
	private void queryAddMode() {
		// Each call shows its own loading dialog, so this method and queryDeviceInfo can each show
		// one in turn.
		Dialog kLoadingDialog = DialogUtils.showDefaultLoadingDialog(context);
		Log.d("devset","passing device model "+deviceItem.device_model.toString() +" device physical id "+deviceItem.physical_id.toString());
		// The model and physical id are trimmed before the search, so stray whitespace in stored
		// values does not change the lookup.
		DeviceRequests.searchDevice(deviceItem.device_model.trim().toString(), deviceItem.physical_id.trim().toString(), new HttpCallbacks.HttpResultListener() {
			@Override
			public void onHttpResult(int resultCode, JSONObject response) {

				if (kLoadingDialog != null && kLoadingDialog.isShowing()) {
					kLoadingDialog.dismiss();
				}

				Logger.info("---jsonObj:"+response.toString());

				if (ResultUtils.isSuccess(resultCode))
				{
					Log.d("devset","here ");

					Log.d("devset","here "+addMode);
					try {

						// If "data" or "add_mode" is missing, addMode keeps its previous value
						// instead of failing.
						if (response.has("data")){

							JSONObject mobj = response.getJSONObject("data");
							if (mobj != null) {

								if (mobj.has("add_mode"))
									addMode = mobj.getInt("add_mode");
							}
							Log.d("devset","here");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.d("devset","add mode is (in json)  "+addMode);
					Log.d("devset","going to gotpages"+resultCode);
					// queryDeviceInfo starts its own request, and the add page opens at once
					// without waiting for that request. A failed search does neither.
					queryDeviceInfo();
					openAddModePage(addMode);
				}

			}
		});
	}

	/** 设置电池电量 */
	private void setBatteryLevel(BatteryLevel batteryLevel) {
		// Each of FULL, HIGH_80, HIGH_75 and HIGH_50 has its own icon, and the three HIGH levels
		// share one text. Any other level, including null, falls to the low icon and text, because
		// the checks use == and never dereference the value.
		int iconId = -1;
		int stringId = -1;
		if (batteryLevel == BatteryLevel.FULL) {
			iconId = R.drawable.icon_battery_level_full;
			stringId = R.string.txt_battery_level_full;
		} else if (batteryLevel == BatteryLevel.HIGH_80) {
			iconId = R.drawable.icon_battery_level_high_80;
			stringId = R.string.txt_battery_level_high;
		} else if (batteryLevel == BatteryLevel.HIGH_75) {
			iconId = R.drawable.icon_battery_level_high_75;
			stringId = R.string.txt_battery_level_high;
		} else if (batteryLevel == BatteryLevel.HIGH_50) {
			iconId = R.drawable.icon_battery_level_high_50;
			stringId = R.string.txt_battery_level_high;
		} else {
			iconId = R.drawable.icon_battery_level_low;
			stringId = R.string.txt_battery_level_low;
		}
		Drawable drawable = getResources().getDrawable(iconId);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so the intrinsic size
		// is applied first.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		batteryItem.getValueView().setCompoundDrawables(drawable, null, null, null);
		batteryItem.getValueView().setText(stringId);
	}

	private void setValueText(TextTextItemView item, String value) {
		item.getValueView().setText(value);
	}

	/**
	 * The view is cast to TextTextItemView, so callers must pass one. Only the version row is
	 * passed here: red when an update is pending, gray otherwise.
	 */
	private void setValueTextColor(View view, String value, int color) {
		TextTextItemView item = (TextTextItemView) view;
		item.getValueView().setTextColor(color);
		item.getValueView().setText(value);
	}

	/**
	 * Confirms removal of the device it was built with. Ownership and type decide whether the hub
	 * removal endpoint or DeviceManager handles the request.
	 */
	private class DeleteClickListener implements android.content.DialogInterface.OnClickListener {

		final DeviceItem item;

		public DeleteClickListener(DeviceItem item) {
			this.item = item;
		}

		/**
		 * Sends a one-element array such as [{"physical_id":"X"}] with the hub id and hub type. On
		 * success it posts event 101 and returns to the main page; on failure it shows the error
		 * text.
		 */
		private void deleteDevice(final Dialog dialog) {

			JSONArray array = new JSONArray();
			JSONObject object = new JSONObject();
			try {
				object.put("physical_id", deviceItem.physical_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(object);
			DeviceRequests.removeHubDevice(deviceItem.hub_id, deviceItem.hub_type, array.toString(), new ApiCallbacks.ResultCallback() {
				@Override
				public void onResult(int resultCode) {
					dialog.dismiss();

					if (ResultUtils.isSuccess(resultCode)) {
						EventBus.post(new EventMessage(101, deviceItem.physical_id));
						closePage();

					} else {
						AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
					}
				}
			});
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts; cancel and dismiss do nothing.
			if (which != DialogInterface.BUTTON_POSITIVE)
				return;
			final Dialog kLoadingDialog = DialogUtils.showDefaultLoadingDialog(context);
			// Shared callback for the DeviceManager route. The isActive check skips the events and
			// page close if the fragment is gone by the time the reply arrives.
			ApiCallbacks.ResultCallback kCallback = new ApiCallbacks.ResultCallback() {

				@Override
				public void onResult(int resultCode) {
					kLoadingDialog.dismiss();
					if (!isActive()) {
						return;
					}
					if (ResultUtils.isSuccess(resultCode)) {
						EventBus.post(new EventMessage(100, item.physical_id));
						EventBus.post(new EventMessage(308, item.physical_id));
						closePage();
					} else {
						AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
					}
				}
			};

			// Routing example: an owned device of type 31 or 29 and a shared device of type 31 go
			// through deleteDevice; other owned or shared devices go through DeviceManager. An
			// item that is neither owned nor shared sends no request.
			if (item.isOwned()) {
				if (deviceItem.type() == 31 || deviceItem.type() == 29) {
					deleteDevice(kLoadingDialog);
				} else {
					DeviceManager.getInstance().removeDevice(item.physical_id, kCallback);
				}
			} else if (item.isShared()) {
				if (deviceItem.type() == 31) {
					deleteDevice(kLoadingDialog);
				} else {
					DeviceManager.getInstance().removeDevice(item.physical_id, kCallback);
				}
			}
		}
	}

	/**
	 * The positive button runs queryDeviceInfo; the stored item is not read.
	 */
	private class ResetClickListener implements android.content.DialogInterface.OnClickListener {

		final DeviceItem item;

		public ResetClickListener(DeviceItem item) {
			this.item = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE)
				return;

			queryDeviceInfo();
		}
	};

	/**
	 * The positive button starts queryAddMode, which looks up the add mode and then opens the
	 * matching add flow.
	 */
	private class ReconfigureClickListener implements android.content.DialogInterface.OnClickListener {

		final DeviceItem item;

		public ReconfigureClickListener(DeviceItem item) {
			this.item = item;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE)
				return;

			queryAddMode();
		}
	}

	private void showDeleteDialog() {
		// The device name is formatted into the message text, and the confirm button is the
		// positive one that DeleteClickListener checks for.
		DialogUtils.showMessageWithButtons(context, String.format(getString(R.string.title_dlg_home_delete_device), deviceItem.device_name), R.string.cancel,R.string.ok,
				new DeleteClickListener(deviceItem));
	}

	private void showResetDialog() {
		// Both titled dialogs put the confirm action on the positive button, which the listeners
		// check for.
		DialogUtils.showTitledDialog(context,"Are you sure?",getString(R.string.title_dlg_home_reset_device), R.string.neverminder,R.string.resetdevice,
				new ResetClickListener(deviceItem));
	}
	private void showReconfigureDialog() {
		DialogUtils.showTitledDialog(context,"Are you sure?",getString(R.string.title_dlg_home_reconfigure_device), R.string.neverminder,R.string.reconfiguredevice,
				new ReconfigureClickListener(deviceItem));
	}

	/** 检查是否可升级 **/
	private void updateUpgradeState(List<DeviceItem> allDevices) {
		if (deviceItem.canUpgrade()) {
			upgradablePhysicalIds.add(deviceItem.physical_id);
		}

		if (deviceItem.passive_device != null) {
			for (AccessItem item : deviceItem.passive_device) {
				for (int i = 0; i < allDevices.size(); i++) {
					DeviceItem item2 = allDevices.get(i);
					if (item2.physical_id.equals(item.physical_id)) {
						if (item2.canUpgrade()) {
							upgradablePhysicalIds.add(item2.physical_id);
						}
					}
				}
			}
		}
		if(upgradablePhysicalIds.size() > 0) {
			setValueTextColor(versionItem, getString(R.string.txt_home_device_set_new_update_available), Color.RED);
		} else {
			setValueTextColor(versionItem, deviceItem.version(), Color.GRAY);
		}

	}

	/**
	 * The unsubscribe prompt appears only for an owned device with support_cvr and if_cvr both 1
	 * whose cloud record has status 4. Any other case, including a missing cloud record, goes
	 * straight to the delete dialog.
	 */
	private void confirmRemoveDevice() {
		boolean needUnsubscribe = false;
		if (deviceItem.isOwned() && deviceItem.support_cvr == 1 && deviceItem.if_cvr == 1) {
			CloudDeviceItem cloudDeviceItem = CloudDeviceManager.getInstance().getCloudDevice(deviceItem.physical_id);
			if (cloudDeviceItem != null && cloudDeviceItem.status == 4) {
				needUnsubscribe = true;
			}
		}

		if (!needUnsubscribe) {
			showDeleteDialog();
		} else {
			// The positive button opens the package page and does not delete. Any other button
			// falls through to the normal delete confirmation.
			DialogInterface.OnClickListener onUnsubscribe = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						WebNavigator.openPackageUrl(context, deviceItem.physical_id);
					} else {
						showDeleteDialog();
					}
				}
			};
			DialogUtils.showMessageWithButtons(context, String.format(getString(R.string.txt_delete_subscribe_cloud_device), deviceItem.device_name), R.string.no,
					R.string.txt_delete_subscribe_cloud_device_unsubscribe, onUnsubscribe);
		}
	}

	/**
	 * The argument keys must match the ones onCreate reads, or deviceItem stays null and the flags
	 * keep their defaults.
	 */
	public static DeviceSettingsFragment newInstance(DeviceItem item, boolean isPassiveDevice, int hubDeviceType) {
		DeviceSettingsFragment f = new DeviceSettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		bundle.putBoolean("extra_is_passive_device", isPassiveDevice);
		bundle.putInt("extra_hub_device_type", hubDeviceType);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void closePage() {
		// 回到主页面
		if (getActivity() != null) {
			// CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front and
			// clears the screens above it, instead of starting a second one.
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		goBack();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.txt_setting_set_general);

		setValueText(deviceIdItem, deviceItem.physical_id);
		setValueText(nameItem, deviceItem.device_name);

		final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
		// The two branches differ only in the flag passed to checkUpgrade. It is true only for an
		// NVR that has passive devices.
		if (deviceItem.isNvr() && !AppUtils.isListEmpty(deviceItem.passive_device)) {
			DeviceManager.getInstance().checkUpgrade(deviceItem, true, new DeviceManager.DeviceListCallback() {
				@Override
				public void onResult(int resultCode, List<DeviceItem> items) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					if (!isActive()) {
						return;
					}
					// The first reply entry whose physical id matches replaces deviceItem, so the
					// version and upgrade flags come from fresh data.
					if (ResultUtils.isSuccess(resultCode) && !AppUtils.isListEmpty(items)) {
						for (DeviceItem item : items) {
							if (item.physical_id.equals(deviceItem.physical_id)) {
								deviceItem = item;
								break;
							}
						}
					}
					// Runs after a failed reply as well, so the argument item's own canUpgrade
					// still decides the row.
					updateUpgradeState(items);
				}
			});
		} else {
			DeviceManager.getInstance().checkUpgrade(deviceItem, false, new DeviceManager.DeviceListCallback() {
				@Override
				public void onResult(int resultCode, List<DeviceItem> items) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					if (!isActive()) {
						return;
					}
					if (ResultUtils.isSuccess(resultCode) && !AppUtils.isListEmpty(items)) {
						for (DeviceItem item : items) {
							if (item.physical_id.equals(deviceItem.physical_id)) {
								deviceItem = item;
								break;
							}
						}
					}
					updateUpgradeState(items);
				}
			});
		}
		// 时区
		if (deviceItem.type() != 31) {
			TimeZoneManager.getTimeZoneList(new TimeZoneManager.TimeZoneListener() {

				@Override
				public void onResult(int code, List<TimeZoneItem> list) {
					if (!ResultUtils.isSuccess(code) || list == null) {
						return;
					}

					if (TextUtils.isEmpty(deviceItem.time_zone)) {
						return;
					}
					for (int i = 0; i < list.size(); i++) {
						TimeZoneItem item = list.get(i);
						if (deviceItem.time_zone.equals(item.getTimezone())) {
							setTimeZone(item);
							break;
						}
					}
				}
			});
		}
		// 版本
		versionItem.setClickable(true);

		// 扩展项有效时才显示电池

		if (deviceItem.isExtendValid(3, true)) {
			// Uses only the first element of the "data" array. A missing array, an empty array or
			// a missing field throws JSONException, which is caught, and the battery row keeps its
			// default.
			DeviceRequests.getDeviceStatusList(deviceItem.physical_id, new HttpCallbacks.HttpResultListener() {
				@Override
				public void onHttpResult(int resultCode, JSONObject response) {
					if (!isActive()) {
						return;
					}
					if (ResultUtils.isSuccess(resultCode)) {
						try {
							JSONObject object = response.getJSONArray("data").getJSONObject(0);
							if (object.has("battery_level")) {
								BatteryLevel level = BatteryLevel.valueOf(object.getInt("battery_level"));
								setBatteryLevel(level);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

	}

	@Override
	protected void initViews() {

		// findView results are cast to the widget types the layout must declare for these ids.
		deviceIdItem = (TextTextItemView) findView(R.id.item_device_id);
		nameItem = (TextTextItemView) findView(R.id.item_device_name);
		versionItem = (TextTextItemView) findView(R.id.item_device_version);
		batteryItem = (TextTextItemView) findView(R.id.item_device_battery);
		resetButton = (TextView) findView(R.id.btn_reset_device);
		reconfigureItem = (TextTextItemView) findView(R.id.btn_reconfigure_device);
		timezoneItem = (TextTextItemView) findView(R.id.item_device_timezone);
		passwordItem = (TextTextItemView) findView(R.id.item_device_password);
		removeButton = (TextView) findView(R.id.btn_remove_device);
		// Passive devices hide the remove button unless their type is 31, so a type-31 child stays
		// removable. Type 19 always hides it.
		removeButton.setVisibility(isPassiveDevice && deviceItem.type() != 31 ? View.GONE : View.VISIBLE);

		if( deviceItem.type() == 19)
		{
			removeButton.setVisibility(View.GONE);
		}

		// Offline devices get a gray reset button with white text. refreshOnlineStatus repeats
		// this styling once the live status arrives.
		if(deviceItem.device_online == 0) {
			resetButton.setBackgroundColor(Color.GRAY);
			resetButton.setTextColor(Color.WHITE);
			resetButton.setSelected(true);
		} else {
			resetButton.setSelected(true);
		}

		if (AppConfig.isCustomBrand()) {
			// ARGB colour with alpha 0x80, so the button is drawn about half transparent over its
			// background.
			removeButton.setBackgroundColor(0x8000759E);
		}

		nameItem.setOnClickListener(this);
		removeButton.setOnClickListener(this);
		timezoneItem.setOnClickListener(this);
		passwordItem.setOnClickListener(this);
		versionItem.setOnClickListener(this);
		reconfigureItem.setOnClickListener(this);
		resetButton.setOnClickListener(this);

		// Type 31 hides the time-zone and password rows. The battery row uses the same extension
		// check as the battery request in initData.
		timezoneItem.setVisibility(deviceItem.type() != 31 ? View.VISIBLE : View.GONE);
		passwordItem.setVisibility(deviceItem.type() != 31 ? View.VISIBLE : View.GONE);
		batteryItem.setVisibility(deviceItem.isExtendValid(3, true) ? View.VISIBLE : View.GONE);

		// hub设备类型为1时禁用时区选择
		timezoneItem.setEnabled(hubDeviceType != 1);
	}

	/**
	 * Only RESULT_OK replies are handled, so cancelled screens leave the rows unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 2) {
				// Code 2 comes from the name editor; the row re-reads deviceItem.device_name.
				setValueText(nameItem, deviceItem.device_name);
			} else if (requestCode == 1) {
				// Code 1 comes from the upgrade screens. The ids are queried again, and those that
				// can no longer upgrade are dropped. Example: with [A, B] where A is now current,
				// only B remains and the row stays red. When the list empties, the row shows the
				// new version in gray.
				final List<String> upToDateIds = new ArrayList<String>();
				DeviceManager.getInstance().queryDevices(upgradablePhysicalIds, new DeviceManager.DeviceListCallback2() {
					@Override
					public void onResult(List<DeviceItem> list) {
						for (int i = 0; list != null && i < list.size(); i++) {
							DeviceItem item = list.get(i);
							if (!item.canUpgrade()) {
								upToDateIds.add(item.physical_id);
							}
							for (String id : upToDateIds) {
								upgradablePhysicalIds.remove(id);
							}
							// The match ignores case, unlike the matches in initData, so
							// differently cased ids still refresh deviceItem.
							if (item.physical_id.equalsIgnoreCase(deviceItem.physical_id)) {
								deviceItem = item;
							}
							if (upgradablePhysicalIds.size() <= 0) {
								setValueTextColor(versionItem, deviceItem.version(), Color.GRAY);
							}
						}
					}
				});
			} else if (requestCode == 4) {
				// Code 4 comes from SelectTimeZone. The chosen zone is written into deviceItem so
				// the next picker launch starts from it.
				if (data != null) {
					TimeZoneItem item = (TimeZoneItem) data.getSerializableExtra("time_zone_item");
					deviceItem.time_zone = item.getTimezone();
					setTimeZone(item);
				}
			}
		}
	}

	protected void setTimeZone(TimeZoneItem item) {
		// The check compares references, so only a different TimeZoneItem object refreshes the
		// row. The row shows the offset, not the zone name.
		if (item != null && timeZone != item) {
			timeZone = item;
			String strTimeZone = String.format("%s", timeZone.getOffset());
			setValueText(timezoneItem, strTimeZone);
		}
	}

	/**
	 * Shown when a device_type 36 device reports 10 percent battery or less.
	 */
	public void showLowBatteryDialog() {
		DialogUtils.showMessage(context, "The battery level is too low for upgrading.\nPlease charge the battery to more than 10% before upgrading.", R.string.ok);
	}

	/**
	 * Routing depends on upgradablePhysicalIds. An empty list shows an up-to-date toast. Type 31
	 * checks its hub first. More than one id opens the list screen. A single id opens an update
	 * screen, and device_type 36 first passes a battery check. Every route uses request code 1, so
	 * onActivityResult re-checks the list afterwards.
	 */
	public void onUpgradeClick() {
		if (upgradablePhysicalIds.size() > 0) {
			if (deviceItem.type() == 31) {
				// For type 31, a battery_percent of 20 or less stops the upgrade before any
				// request is sent.
				if (deviceItem.battery_percent <= 20) {
					DialogUtils.showResMessage(context, R.string.txt_snap_battery_is_low, R.string.ok);
					return;
				}

				DeviceManager.getInstance().getDevice(deviceItem.hub_id, new DeviceManager.DeviceCallback() {

					@Override
					public void onDeviceLoaded(DeviceItem hubDevice) {
						if (hubDevice != null) {
							final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
							DeviceManager.getInstance().checkUpgrade(hubDevice, false, new DeviceManager.DeviceListCallback() {
								@Override
								public void onResult(int resultCode, List<DeviceItem> items) {
									if (!isActive()) {
										return;
									}
									if (loadingDialog != null && loadingDialog.isShowing()) {
										loadingDialog.dismiss();
									}

									boolean hasRepeaterUpgrading = false;
									if (ResultUtils.isSuccess(resultCode) && !AppUtils.isListEmpty(items)) {
										for (DeviceItem item : items) {
											// If the hub's own id appears among the upgradable
											// results, the user is asked to upgrade the repeater
											// first.
											if (item.physical_id.equals(deviceItem.hub_id)) {
												hasRepeaterUpgrading = true;
												break;
											}
										}
									}
									if (hasRepeaterUpgrading) {
										DialogUtils.showResMessage(context, R.string.txt_please_upgrade_repeater_before_snap_ipc, R.string.ok);
									} else {
										if(deviceItem.device_type == 36){
											Log.e("aaa", "进入升级界面   ================  000");
											Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
											intent.putExtra("device_item", deviceItem);
											startActivityForResult(intent, 1);
										}else{
											Intent intent = new Intent(context, UpdateDeviceActivity.class);
											intent.putExtra("device_item", deviceItem);
											startActivityForResult(intent, 1);
										}
									}
								}
							});
						} else {
							// If the hub cannot be loaded, the check is skipped and the update
							// screen opens directly.
							if(deviceItem.device_type == 36){
								Log.e("aaa", "进入升级界面   ================  111");
								Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
								intent.putExtra("device_item", deviceItem);
								startActivityForResult(intent, 1);
							}else {
								Intent intent = new Intent(context, UpdateDeviceActivity.class);
								intent.putExtra("device_item", deviceItem);
								startActivityForResult(intent, 1);
							}
						}
					}
				});
			} else if (upgradablePhysicalIds.size() > 1) {
				Intent intent = new Intent(context, UpgradeListActivity.class);
				// The list is cast to Serializable so it can travel as an extra.
				intent.putExtra("upgrade_list", (Serializable) upgradablePhysicalIds);
				startActivityForResult(intent, 1);
			} else {
				if(deviceItem.device_type == 36){
					Log.e("aaa", "进入升级界面   ================  222");
					// With no battery reply yet, this only sends the query, so the user must tap
					// again after batteryPercent arrives. At 10 or less the query is refreshed and
					// the low-battery dialog is shown. Example: 11 opens the low-power update
					// screen.
					if(batteryPercent < 0){
						Log.e("aaa", "正在查询电量");
						sendOpTypeRequest();
					}else{
						if(batteryPercent <= 10){
							sendOpTypeRequest();
							Log.e("aaa", "电量太低");
							showLowBatteryDialog();
						}else{
							Intent intent = new Intent(context, UpdateDeviceActivityLowPower.class);
							intent.putExtra("device_item", deviceItem);
							startActivityForResult(intent, 1);
						}
					}
				}else{
					Intent intent = new Intent(context, UpdateDeviceActivity.class);
					intent.putExtra("device_item", deviceItem);
					startActivityForResult(intent, 1);
				}
			}
		} else if (upgradablePhysicalIds.size() == 0) {
			AppUtil.showCenteredToastRes(R.string.tips_latest_firmware);
		}
	}

	@Override
	public void onClick(View v) {
		// Reset and reconfigure check device_online first and show a toast while it is 0. The
		// password editor expects no result. The time-zone picker starts from the zone chosen on
		// this page if there is one, else from the device's stored zone.
		switch (v.getId()) {
		case R.id.btn_reconfigure_device:
			if (deviceItem.device_online == 0) {
				Toast.makeText(context,"Device cannot be reconfigured while offline",Toast.LENGTH_LONG).show();
			}
			else{
				Logger.logLocation();
				showReconfigureDialog();
			}
			break;
		case R.id.btn_reset_device:
			Logger.logLocation();
			if(deviceItem.device_online  == 0){
				Toast.makeText(context,"Device cannot be reset while offline",Toast.LENGTH_LONG).show();
			}
			else
			{
				showResetDialog();
			}
			break;
		case R.id.item_device_name:
			startFragmentForResult(ModifyInfoFragment.newInstance(0, deviceItem, null), 2);
			break;
		case R.id.item_device_timezone:
			Intent intent = new Intent(context, SelectTimeZone.class);
			intent.putExtra("is_callback", false);
			intent.putExtra("extra_device_id", deviceItem.physical_id);
			if (timeZone != null) {
				intent.putExtra("time_zone", timeZone.getTimezone());
			} else {
				intent.putExtra("time_zone", deviceItem.time_zone);
			}
			startActivityForResult(intent, 4);
			break;
		case R.id.item_device_password:
			startFragment(ModifyInfoFragment.newInstance(1, deviceItem, null));
			break;
		case R.id.item_device_version:
			onUpgradeClick();
			break;

		case R.id.btn_remove_device:
			confirmRemoveDevice();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设备对象
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		if (deviceItem == null) {
			goBack();
		}
		isPassiveDevice = booleanFromArguments("extra_is_passive_device", false);
		hubDeviceType = intFromArguments("extra_hub_device_type", -1);

		// 低功耗设备需要通过接口查询电量
		if(deviceItem.isLowpowerDevice()){
			initBatteryListener();
			sendOpTypeRequest();
		}

		//刷新设备状态
		refreshOnlineStatus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the command engine. Setting it to null keeps a second onDestroy from destroying
		// it twice.
		if(accSetEngine != null) {
			accSetEngine.destroy();
			accSetEngine = null;
		}
	}

	@Override
	public boolean handleBack() {
		// 返回时直接结束Activity
		getActivity().finish();
		return true;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// Inflated without a parent, so the view is not attached here and the caller adds it.
		return inflater.inflate(R.layout.fragment_set_general, null);
	}

	public void initBatteryListener(){

		// The engine is bound to this device's physical id.
		accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);

		accSetCallback = new DeviceAccSetEngine.ResponseListener() {
			@Override
			public void onResponse(int code, boolean set, String result) {
				if (!isActive()) {
					return;
				}
				try {
					// Only replies containing "battery_percent" are parsed; other replies are
					// ignored, and a parse failure leaves batteryPercent unchanged.
					if (result.contains("battery_percent")) {
						JSONObject root = new JSONObject(result);
						int up = root.getInt("battery_percent");
						Message message = new Message();
						message.what = up;
						batteryPercent = up;
						Log.e("aaa","查询电量   " + up);
					}
				} catch (Exception e) {

				}
			}
		};
		accSetEngine.setResponseListener(accSetCallback);
	}

	public void sendOpTypeRequest(){

		// Builds {"op_type":6,"physical_id":...}. The reply arrives later through accSetCallback,
		// so batteryPercent is not updated by the time this method returns.
		JSONObject root = new JSONObject();
		try {
			root.put("op_type", 6);
			root.put("physical_id", deviceItem.physical_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		accSetEngine.sendCommand(root.toString());
	}

	public void refreshOnlineStatus(){

		if(deviceItem.isLowpowerDevice()){
			return;
		}

		// Reads device_online from the first data entry and writes it into deviceItem, so later
		// reset and reconfigure taps check the live status.
		DeviceRequests.getDeviceStatusList(deviceItem.physical_id, new HttpCallbacks.HttpResultListener() {
			@Override
			public void onHttpResult(int resultCode, JSONObject response) {
				if(!isActive()){
					return;
				}
				if(ResultUtils.isSuccess(resultCode)){
					try {

						JSONObject object = response.getJSONArray("data").getJSONObject(0);
						int online = object.getInt("device_online");
						deviceItem.device_online = online;

						if(deviceItem.device_online == 0) {
							resetButton.setBackgroundColor(Color.GRAY);
							resetButton.setTextColor(Color.WHITE);
							resetButton.setSelected(true);
						} else {
							resetButton.setSelected(true);
						}

					}catch (Exception e){

					}
				}
			}
		});
	}


}
