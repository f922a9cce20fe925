/*
 * Lists the thermostat at row 0 and its sensors (passive_device entries of device_type 10) in the
 * rows after it, showing temperature and humidity and tagging the priority device. priority_did
 * names that device, and an empty value stands for the thermostat itself. Tapping a row opens
 * ThermostatRoomSetFragment for that device. Long-pressing a row offers to make it the priority,
 * which is sent through DeviceRequests and then saved via DeviceManager. accessItems is derived
 * from deviceItem by refreshAccessItems and has to be rebuilt whenever deviceItem is replaced;
 * what-8 and what-338 events reload the device list for that.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks.ResultCallback;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.photo.QuickActionDialog;

import java.util.ArrayList;
import java.util.List;

public class ThermostatRoomFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	private ListView sensorList;
	private LinearLayout quickActionLayout;

	private DeviceItem deviceItem;
	/**
	 * Stays null until a type-10 sensor is first found; after that it is cleared but kept as a
	 * list. Row i, for i of 1 or more, is accessItems.get(i - 1).
	 */
	private ArrayList<AccessItem> accessItems = null;
	private SensorAdapter sensorAdapter;

	/**
	 * Shared across setPriority calls, so a repeat request does not open a second loading dialog
	 * while one is showing.
	 */
	Dialog loadingDialog = null;

	public static ThermostatRoomFragment newInstance(DeviceItem item) {
		ThermostatRoomFragment roomFragment = new ThermostatRoomFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", item);
		roomFragment.setArguments(bundle);
		return roomFragment;
	}

	// Clears the priority device when it is no longer among the sensors
	private void resetMissingPriority() {
		// An empty priority_did falls back to the thermostat's own physical_id.
		String phyId = TextUtils.isEmpty(deviceItem.priority_did) ? deviceItem.physical_id
				: deviceItem.priority_did;
		// With priority "A" and sensors [A, B], the loop breaks on A and keeps the priority. With
		// sensors [B], or no list, the flag stays true and priority_did becomes "". The
		// thermostat's own id is never in accessItems, so a priority equal to it is also cleared,
		// which by the fallback above means the same device.
		boolean isMainUseAsPrimary = true;
		// accessItems stays null while the thermostat has no sensor at all.
		if (accessItems != null) for (AccessItem item : accessItems) {
			if (phyId.equalsIgnoreCase(item.physical_id)) {
				isMainUseAsPrimary = false;
				break;
			} else
				isMainUseAsPrimary = true;
		}
		if (isMainUseAsPrimary) {
			deviceItem.priority_did = "";
		}
	}

	private void setPriority(final String physical_id) {
		if (TextUtils.isEmpty(physical_id))
			return;
		// The loading dialog opens only when setPriorityDevice returns true; the callback
		// dismisses it.
		if (DeviceRequests.setPriorityDevice(deviceItem.physical_id, deviceItem.device_type,
				physical_id, new ResultCallback() {
					@Override
					public void onResult(int result) {
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}

						if (ResultUtils.isSuccess(result)) {
							// Only on success is the new id stored and saved; a failure just
							// closes the dialog.
							deviceItem.priority_did = physical_id;
							saveDevice(deviceItem);
						}
					}
				}))
			if (loadingDialog == null || !loadingDialog.isShowing())
				loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
	}

	private void showQuickActionDialog() {
		QuickActionDialog dialog = new QuickActionDialog(getContext());
		dialog.show();
	}

	/**
	 * After a successful save, posts what 8 with the device, rebuilds the sensor list and redraws
	 * the rows.
	 */
	private void saveDevice(final DeviceItem deviceItem) {
		DeviceManager.getInstance().updateDevice(deviceItem, new ResultCallback() {
			@Override
			public void onResult(int result) {
				if (ResultUtils.isSuccess(result)) {
					EventBus.post(new EventMessage(8, deviceItem));
					refreshAccessItems();
					sensorAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Rebuilds in place so the adapter, which reads this field directly, sees the new contents.
	 * Only type-10 entries count: passive types [10, 5, 10] give two sensor rows.
	 */
	private void refreshAccessItems() {
		if (accessItems != null) {
			accessItems.clear();
		}

		if (!AppUtils.isListEmpty(deviceItem.passive_device)) {
			for (int i = 0; i < deviceItem.passive_device.size(); i++) {
				AccessItem accessItem = deviceItem.passive_device.get(i);
				if (accessItem.device_type == 10) {
					if (accessItems == null) {
						accessItems = new ArrayList<AccessItem>();
					}
					accessItems.add(accessItem);
				}
			}
		}
	}

	/**
	 * Finds the fetched device whose physical_id matches case-insensitively, then replaces
	 * deviceItem and rebuilds the sensors. The priority reset and redraw are skipped until
	 * initViews has created the adapter.
	 */
	private void loadDevices() {
		DeviceManager manager = DeviceManager.getInstance();
		manager.getDeviceList(new DeviceManager.DeviceListCallback2() {
			@Override
			public void onResult(List<DeviceItem> items) {
				if (!isActive())
					return;
				if (!AppUtils.isListEmpty(items)) {
					for (DeviceItem item : items) {
						if (item.physical_id
								.equalsIgnoreCase(ThermostatRoomFragment.this.deviceItem.physical_id)) {
							ThermostatRoomFragment.this.deviceItem = item;
							refreshAccessItems();
							if (ThermostatRoomFragment.this.sensorAdapter != null) {
								resetMissingPriority();
								ThermostatRoomFragment.this.sensorAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * If priority_did matches neither a sensor nor the thermostat, it is set to the thermostat's
	 * id, and the device is saved either way. With no sensors (accessItems null), the check is
	 * skipped and the priority always becomes the thermostat's id.
	 */
	public void ensurePriorityAndSave() {
		boolean isHaveAccessPriority = false;
		if (accessItems != null) {
			for (AccessItem accessItem : accessItems) {
				// contentEquals is case-sensitive, unlike the equalsIgnoreCase used by
				// resetMissingPriority and the adapter.
				if (deviceItem.priority_did.contentEquals(accessItem.physical_id))
					isHaveAccessPriority = true;
			}
			if (deviceItem.priority_did.contentEquals(deviceItem.physical_id))
				isHaveAccessPriority = true;
		}
		if (!isHaveAccessPriority) {
			deviceItem.priority_did = deviceItem.physical_id;
		}
		DeviceManager.getInstance().updateDevice(deviceItem, null);
	}

        /**
         * Row 0 maps to the thermostat and row n to accessItems.get(n - 1), matching the adapter's
         * layout.
         */
        protected void showPriorityDialog(int position) {
		String alertMessage = null;
		final String name;
		final String physicalId;
		if (position == 0) {
			name = deviceItem.nick_name;
			physicalId = deviceItem.physical_id;
		} else {
			name = accessItems.get(position - 1).nick_name;
			physicalId = accessItems.get(position - 1).physical_id;
		}
		alertMessage = String.format(AppUtil.getStringRes(R.string.dlg_thermostat_content), name);
		DialogUtils.showTextDialog(getContext(), alertMessage,
				AppUtil.getStringRes(R.string.cancel),
				AppUtil.getStringRes(R.string.ok), true,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface anInterface, int i) {
						if (i == DialogInterface.BUTTON_POSITIVE) {
							anInterface.dismiss();
							// If the chosen device is already the effective priority, a toast is
							// shown and no request is sent.
							if ((TextUtils.isEmpty(deviceItem.priority_did) ? deviceItem.physical_id
									: deviceItem.priority_did).contentEquals(physicalId)) {
								AppUtil.showCenteredToast(String
										.format(AppUtil.getStringRes(R.string.dlg_thermostat_priority),name));
							} else {
								setPriority(physicalId);
							}

						} else {
							anInterface.dismiss();
						}
					}
				});
        }

	@Override
	protected void initViews() {
		sensorList = (ListView) findView(R.id.lv_thermostat_sensor);
		quickActionLayout=(LinearLayout)findView(R.id.mLL_QA);
		sensorAdapter = new SensorAdapter();
		sensorList.setAdapter(sensorAdapter);
		sensorList.setOnItemClickListener(this);
		sensorList.setOnItemLongClickListener(this);
		quickActionLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		 // Only quickActionLayout registers this listener, so any click here opens the quick
		 // action dialog.
		 showQuickActionDialog();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		// accessItems must be built before ensurePriorityAndSave checks the priority against it.
		refreshAccessItems();
		ensurePriorityAndSave();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long l) {
		Intent intent = new Intent(mContext, StandardActivity.class);
		intent.putExtra("extra_fragment", ThermostatRoomSetFragment.class);
        intent.putExtra("device_item", deviceItem);
		// Row 0 is the thermostat, so no access_item extra is added and the next screen works on
		// the device itself.
		if (position > 0)
			intent.putExtra("access_item", accessItems.get(position - 1));
		mContext.startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long l) {
		showPriorityDialog(position);
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	@Override
	protected View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup) {
		return layoutInflater.inflate(R.layout.fragment_thermostat_room, null);
	}

	@Override
	protected void onEventReceived(EventMessage msg) {
		super.onEventReceived(msg);
		// Both what 8 and what 338 reload the device list from DeviceManager.
		switch (msg.what) {
		case 8:
			loadDevices();
            break;
        case 338:
        	loadDevices();
            break;
		}
	}

	@Override
	protected boolean isBindEventBusHere() {
		return true;
	}

	/**
	 * The row count is the sensor count plus one for the thermostat. getItem and getItemId return
	 * null and 0; rows are resolved by position in getView.
	 */
	class SensorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (accessItems != null) {
				count = accessItems.size();
			}
			return count + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View converView, ViewGroup viewGroup) {
			SensorViewHolder holder;
			if (converView == null) {
				converView = View.inflate(getContext(),
						R.layout.item_thermostat_roomsenser, null);
				holder = new SensorViewHolder();
				holder.icon = (SimpleDraweeView) converView
						.findViewById(R.id.iv_device_icon);
				holder.nameText = (TextView) converView
						.findViewById(R.id.tv_device_name);
				holder.temperatureText = (TextView) converView
						.findViewById(R.id.tv_temperature);
				holder.masterTag = (TextView) converView
						.findViewById(R.id.tv_master);
				converView.setTag(holder);
			} else {
				holder = (SensorViewHolder) converView.getTag();
			}
			// Resets the icon before the URL load, so a recycled row does not keep the previous
			// row's picture.
			holder.icon.setImageResource(R.drawable.dev_icon_ipc);
			String phyId = TextUtils.isEmpty(deviceItem.priority_did) ? deviceItem.physical_id
					: deviceItem.priority_did;
			if (position == 0) {
				String thumbUrl = ApiEndpoints.iconUrl(deviceItem.device_model);
				if (phyId.equalsIgnoreCase(deviceItem.physical_id)) {
					holder.masterTag.setVisibility(View.VISIBLE);
				} else {
					holder.masterTag.setVisibility(View.GONE);
				}
				ImageLoader.setViewImage(UrlUtil.buildImageUrl(thumbUrl),
						holder.icon);
				holder.nameText.setText(deviceItem.nick_name);
				// temp_show_type 0 shows current_temp as is; otherwise the value goes through
				// fahrenheitToCelsius. The (int) cast drops the fraction, so 22.8 shows as 22.
				int temperature = (int) (deviceItem.temp_show_type == 0 ? deviceItem.current_temp
						: AppUtils
								.fahrenheitToCelsius(deviceItem.current_temp));
				holder.temperatureText
						.setText(String
								.format(AppUtil
										.getStringRes(R.string.txt_thermostat_temp_humi),
										temperature, (int) deviceItem.current_hum));
			} else {
				AccessItem access = accessItems.get(position - 1);
				if (access != null) {
					if (phyId.equalsIgnoreCase(access.physical_id)) {
						holder.masterTag.setVisibility(View.VISIBLE);
					} else {
						holder.masterTag.setVisibility(View.GONE);
					}
					ImageLoader.setViewImage(
							UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(access.device_model)),
							holder.icon);
					holder.nameText.setText(access.nick_name);
					// Sensors follow the thermostat's temp_show_type rather than a setting of
					// their own.
					int temperature = (int) (deviceItem.temp_show_type == 0 ? access.current_temp
							: AppUtils.fahrenheitToCelsius(access.current_temp));
					holder.temperatureText
							.setText(String.format(
									AppUtil.getStringRes(R.string.txt_thermostat_temp_humi),
									temperature, (int) access.current_hum));
				}
			}

			return converView;
		}

	}

	/**
	 * Filled once when a row is inflated and reused through the view's tag.
	 */
	public class SensorViewHolder {
		public SimpleDraweeView icon;
		public TextView nameText;
		public TextView temperatureText;
		public TextView masterTag;
	}

}
