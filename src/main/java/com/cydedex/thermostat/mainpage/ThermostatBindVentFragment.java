/*
 * Shows the vents attached to a thermostat, lets the user tick which ones bind to this thermostat
 * or accessory, and uploads the changes. In onCreate the arguments are read and loadVentItems
 * builds one VentItem per vent, recording its stored binding state and a ticked flag. The adapter
 * flips the ticked flags and refreshes the count label. The Done menu item runs saveBindings,
 * which diffs ticked flags against stored states into operations. It posts them with
 * setThermostatConfig, then reloads the device list and posts event 338 before finishing.
 * Receiving 338 makes reloadDeviceItem rebuild the rows from the refreshed device.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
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
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.accessory.AddAccessoryConnectFragment;
import com.cydedex.ui.activity.StandardActivity2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 风口列表页
 */
public class ThermostatBindVentFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

	private VentAdapter ventAdapter = null;
	private TextView bindVentCountView = null;
	private TextTextItemView bindVentItemView = null;
	private ListView ventListView = null;
	private ArrayList<VentItem> ventItems = null;
	private DeviceItem deviceItem = null;
	private AccessItem accessItem = null;

	/**
	 * Turns the difference between each row's ticked flag and its stored status into an operation.
	 * Ticked and free gives op_type 1, ticked and owned by another gives 2, and unticked but mine
	 * gives 3. Rows whose tick already matches their status add nothing. Example: vent A free and
	 * ticked, B mine and unticked, C another's and unticked gives [{op_type:1,A},{op_type:3,B}].
	 */
	private String buildOpsJson() {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		if (null != ventItems) {
			for (VentItem vent : ventItems) {
				JSONObject jsonOps = new JSONObject();
				if (vent.checked) {
					if (vent.status == 0) {
						try {
							jsonOps.put("op_type", 1);
							jsonOps.put("physical_id", vent.accessItem.physical_id);
							jsonArray.put(jsonOps);							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else if (vent.status == 2) {
						try {
							jsonOps.put("op_type", 2);
							jsonOps.put("physical_id", vent.accessItem.physical_id);
							jsonArray.put(jsonOps);							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					if (vent.status == 1) {
						try {
							jsonOps.put("op_type", 3);
							jsonOps.put("physical_id", vent.accessItem.physical_id);
							jsonArray.put(jsonOps);							
						} catch (JSONException e) {
							e.printStackTrace();
						}					
					}
				}
			}		
			// The array goes in as its text, so "list" holds a JSON string rather than a nested
			// array. With no operations it still holds "[]".
			String opList = jsonArray.toString();
			if (!TextUtils.isEmpty(opList)) {
				try {
					jsonObject.put("list", opList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonObject.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

    /**
     * The argument keys must match the ones onCreate reads back with serializeFromArguments.
     */
    public static ThermostatBindVentFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
		ThermostatBindVentFragment fragment = new ThermostatBindVentFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device_item", deviceItem);
		bundle.putSerializable("access_item", accessItem);
		fragment.setArguments(bundle);
		return fragment;
    }

	/**
	 * Counts every ticked row, including rows already bound here, so the label shows the total
	 * bound after saving, not just the changes.
	 */
	private int countCheckedVents() {
		int count = 0;
		if (null != ventItems) {
			for (VentItem vent : ventItems) {
				if (vent.checked) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The accessory's id takes precedence over the device's. This id is what loadVentItems treats
	 * as "mine" and what setThermostatConfig receives as the binding target.
	 */
	private String getPhysicalId() {
		String physicalId = null;
		if (null != accessItem) {
			physicalId = accessItem.physical_id;
		} else if (null != deviceItem) {
			physicalId = deviceItem.physical_id;
		}
		return physicalId;
	}

	/**
	 * Runs only after a successful save. Whatever result the list fetch reports, it broadcasts
	 * event 338 and closes the page; onUpdate is ignored.
	 */
	private void refreshDevices() {
		DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
			public void onUpdate(int code, boolean isCache, List<DeviceItem> listItem) {
			}
			@Override
			public void onResult(int result, List<DeviceItem> listItem) {
				EventBus.post(new EventMessage(338));
				finish();
			}
		});		
	}

	private void saveBindings() {
		String opsJson = buildOpsJson();
		if (TextUtils.isEmpty(opsJson)) {
			finish();
			return;
		}
		// The dialog is dismissed only in the callback, and only while the fragment is still
		// active.
		final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
		DeviceRequests.setThermostatConfig(deviceItem.physical_id, getPhysicalId(), opsJson, new ApiCallbacks.ResultCallback() {
			@Override
			public void onResult(int code) {
				// Once the fragment is inactive, the callback does no UI work at all, including
				// the dialog and the refresh.
				if (!isActive()) return;
				if (null != loadingDialog && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (ResultUtils.isSuccess(code)) {
					refreshDevices();
				} else {
					AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
				}
			}
		});		
	}

	/**
	 * Depends on bindVentCountView, so initViews must have run before any call.
	 */
	final void updateVentCountText() {
		int count = countCheckedVents();
		String tips = String.format(getString(R.string.txt_thermostat_room_set_bind_vent_count), count);
		bindVentCountView.setText(tips);
	}

	/**
	 * Rebuilds the rows in place from deviceItem, so deviceItem must be set first. Only passive
	 * devices of type 21 become rows. Any unsaved ticks are replaced by the stored binding state.
	 */
	private void loadVentItems() {		
		if (null != ventItems) {
			ventItems.clear();
		} else {
			ventItems = new ArrayList<VentItem>();			
		}
		if (deviceItem.passive_device != null) {
			for (AccessItem access : deviceItem.passive_device) {
				if (access.device_type == 21) {
						int status = 0;		// 0: free, 1: mine, 2: others
						boolean checked = false;
						if (TextUtils.isEmpty(access.bind_did)) {
							status = 0;
							checked = false;
						} else if (access.bind_did.equalsIgnoreCase(getPhysicalId())) {
							status = 1;
							checked = true;
						} else {
							status = 2;
							checked = false;
						}
						ventItems.add(new VentItem(access, status, checked));
				}
			}
		}		
	}

	/**
	 * Matches the refreshed device by physical_id, ignoring case. It swaps in that device and
	 * rebuilds rows, label and list, so pending ticks are discarded.
	 */
	private void reloadDeviceItem() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		if (null != deviceManager) {
			deviceManager.getDeviceList(new DeviceManager.DeviceListCallback2() {
				@Override
				public void onResult(List<DeviceItem> mlist) {
					if (!isActive()) return;
					if (!AppUtils.isListEmpty(mlist)) {
						for (DeviceItem device : mlist) {
							if (device.physical_id.equalsIgnoreCase(deviceItem.physical_id)) {
								deviceItem = device;
								loadVentItems();
								updateVentCountText();
								if (ventAdapter != null) {
									ventAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * status is the binding read at load time and never changes afterwards. checked is the user's
	 * pending choice; buildOpsJson compares the two.
	 */
	public class VentItem {
		AccessItem accessItem = null;
		int status = 0;		// 0: free, 1: mine, 2: others
		boolean checked = false;

		public VentItem(AccessItem access, int getStatus, boolean isChecked) {
			accessItem = access;
			status = getStatus;
			checked = isChecked;
		}
	};
	
	public class VentAdapter extends BaseAdapter {		
		
		@Override
		public int getCount() {
			return null != ventItems ? ventItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses recycled rows through the tag holder. The shown state is chosen in this order:
		 * ticked, then owned by another (showing that owner's bind_did), otherwise unassigned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){				
				convertView = View.inflate(getContext(), R.layout.item_thermostat_room_set_vent, null);
				VentViewHolder holder = new VentViewHolder();
				holder.itemLayout = convertView.findViewById(R.id.item_rll);
				holder.iconView = (SimpleDraweeView)convertView.findViewById(R.id.iv_device_icon);
				holder.nameText = (TextView)convertView.findViewById(R.id.tv_device_name);
				holder.descText = (TextView)convertView.findViewById(R.id.tv_desc);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);

				convertView.setTag(holder);
			}

			final VentViewHolder holder = (VentViewHolder)convertView.getTag();
			final VentItem item = ventItems.get(position);
			holder.nameText.setText(item.accessItem.device_name);
			if (item.checked) {
				holder.descText.setText(R.string.txt_checkbox_added);
				holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_checked);								
			} else if (item.status == 2) {
				holder.descText.setText(item.accessItem.bind_did);
				holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked_others);				
			} else {
				holder.descText.setText(R.string.txt_checkbox_unassigned);
				holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked);				
			}
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A ticked row unticks at once. An unticked row owned by another asks for
					// confirmation first. Any other row ticks directly.
					if (item.checked) {
						item.checked = false;
						updateVentCountText();					
					} else {
						if (item.status == 2) {
							showBindConfirm();
						} else {
							item.checked = true;
							updateVentCountText();					
						}						
					}
					// This redraw runs before the user answers the confirmation dialog. That is
					// why the positive branch below updates the holder views itself.
					notifyDataSetChanged();
				}

				private void showBindConfirm() {
					DialogUtils.showMessageWithButtons(hostActivity, 
					String.format(getString(R.string.txt_thermostat_room_set_bind_vent_bind_tip), item.accessItem.bind_did),
					R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								item.checked = true;
								updateVentCountText();
								// checked was just set to true, so both conditionals resolve to
								// the added text and the checked drawable.
								holder.descText.setText(item.checked ? R.string.txt_checkbox_added : R.string.txt_checkbox_unassigned);
								holder.checkBox.setButtonDrawable(item.checked ? R.drawable.icon_checkbox_checked : R.drawable.icon_checkbox_unchecked);				
							}
						}
					});
				}
			});
			return convertView;
		}

	}
	
	public class VentViewHolder {
		View itemLayout;
		SimpleDraweeView iconView;
		TextView nameText;
		TextView descText;
		CheckBox checkBox;
	}

	/**
	 * Runs after onCreate has built ventItems, so the first count and the adapter already see the
	 * rows.
	 */
	@Override
	protected void onInit(Bundle savedInstanceState) {
		setTitle(R.string.txt_thermostat_room_set_bind_vent);
		updateVentCountText();
		ventAdapter = new VentAdapter();
		ventListView.setAdapter(ventAdapter);
	}

	@Override
	protected void initViews() {
		bindVentCountView = (TextView) findView(R.id.tv_bind_vent_count);
		ventListView = (ListView) findView(R.id.lv_thermostat_vent);
		bindVentItemView = (TextTextItemView) findView(R.id.ttiv_thermostat_room_set_bind_vent);
		bindVentItemView.setOnClickListener(this);
	}

	/**
	 * Opens the accessory-connect flow in StandardActivity2 for this thermostat, passing access
	 * type 2.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ttiv_thermostat_room_set_bind_vent:
				Intent intent = new Intent(hostActivity, StandardActivity2.class);
				intent.putExtra("extra_fragment",AddAccessoryConnectFragment.class);
				intent.putExtra("device_item",deviceItem);
				intent.putExtra("extra_access_type", 2);
				hostActivity.startActivity(intent);
				break;
			default:
				break;
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_thermostat_room_set_bind_vent, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Both objects come from the bundle written by newInstance. loadVentItems needs deviceItem
		// to be non-null.
		deviceItem = (DeviceItem)serializeFromArguments("device_item");
		accessItem = (AccessItem)serializeFromArguments("access_item");
		loadVentItems();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 15 is the Done action that onOptionsItemSelected handles.
		menu.add(0, 15, 0, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 15:
				// Save Changes
				if (null != ventItems && ventItems.size() > 0) {
					saveBindings();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onEventMessage(EventMessage msg) {
		super.onEventMessage(msg);
		// 338 is the same code that refreshDevices posts after a successful save.
		if (msg.what == 338) {
			reloadDeviceItem();
		}
	}

	/**
	 * Returning true is what lets onEventMessage receive event 338.
	 */
	@Override
	protected boolean needEventBus() {
		return true;
	}

}
