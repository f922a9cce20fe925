/*
 * Lets the user rename either a passive accessory or the hub device itself, by typing a name or
 * picking one from a preset list of room names. Both items arrive through the fragment arguments,
 * and initData fills the edit field with the current nick name. Tapping a preset row copies its
 * text into the field and records the row in selectedIndex, which the adapter reads to place the
 * check icon; a delete key press clears that mark. The Save menu item calls saveName, which sends
 * the name through a hub-relations request when an accessory is present and through DeviceManager
 * otherwise. On success it updates the local objects, posts events and goes back.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomNameFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private EditText nameEdit;
	private ListView nameList;

	private RoomNameAdapter adapter;

	private DeviceItem deviceItem;
	private AccessItem accessItem;
	private String[] roomNames;
	/**
	 * Mirrors the edit field; saveName re-reads it before sending, and the success callbacks copy
	 * it into nick_name.
	 */
	private String nameText;

	/**
	 * -1 means no preset row is marked; otherwise it is an index into roomNames, and only that row
	 * shows the check icon.
	 */
	private int selectedIndex = -1;

	public static RoomNameFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
		RoomNameFragment fragment = new RoomNameFragment();
		Bundle args = new Bundle();
		// These keys are read back in onCreate; ThermostatRoomSetFragment passes the same pair,
		// and accessItem may be null there.
		args.putSerializable("device_item", deviceItem);
		args.putSerializable("access_item", accessItem);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the Save item never appears.
		setHasOptionsMenu(true);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		accessItem = (AccessItem) serializeFromArguments("access_item");
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_thermostat_room_set_name, null);
		return view;
	}

	@Override
	protected void initViews() {
		nameEdit = (EditText) findView(R.id.et_name);
		nameList = (ListView) findView(R.id.lv_name);

		nameEdit.addTextChangedListener(nameWatcher);
		nameEdit.setOnKeyListener(keyListener);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.txt_thermostat_room_set);
		String nickName = getNickName();
		// A null or empty nick name leaves the field blank for the user to fill in.
		if (!TextUtils.isEmpty(nickName)) {
			nameEdit.setText(nickName);
		}
		roomNames = getResources().getStringArray(R.array.thermostat_sensor_room_name);
		// The adapter and row clicks are set up only when the array has entries, so onItemClick
		// and the delete-key handler only run with a list present.
		if (!AppUtils.isArrayEmpty(roomNames)) {
			adapter = new RoomNameAdapter(context);
			nameList.setAdapter(adapter);
			nameList.setOnItemClickListener(this);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Id Menu.FIRST + 16 must match the case in onOptionsItemSelected that triggers saveName.
		MenuItem menuItem = menu.add(Menu.NONE, Menu.FIRST + 16, Menu.NONE, R.string.save);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case Menu.FIRST + 16:
			saveName();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= 0) {
			// Rows and roomNames share indices because the adapter reads the same array by
			// position.
			nameEdit.setText(roomNames[position]);
			selectedIndex = position;
			adapter.notifyDataSetChanged();
		}
	}

	class RoomNameAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public RoomNameAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return roomNames != null ? roomNames.length : 0;
		}

		@Override
		public Object getItem(int position) {
			if (roomNames != null && position < roomNames.length) {
				return roomNames[position];
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// All rows report id 0; clicks are resolved by position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New row views get a ViewHolder stored as their tag, and recycled views reuse it
			// instead of repeating findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_thermostat_sensor_house_name, parent, false);

				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.checkView = (ImageView) convertView.findViewById(R.id.iv_select);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(roomNames[position]);
			// After tapping row 2, only row 2 shows the check icon, because every other row hides
			// it here.
			holder.checkView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);

			return convertView;
		}
	}



	public class ViewHolder {
		public TextView nameView;
		public ImageView checkView;
	}

	private String getNickName() {
		if (accessItem != null) {
			// The accessory's name takes priority over the hub's name when both items are present.
			return accessItem.nick_name;
		} else if (deviceItem != null) {
			return deviceItem.nick_name;
		}
		return null;
	}

	private TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Keeps nameText in step with every edit, whether typed or set from a preset row.
			nameText = nameEdit.getText().toString();
		}
	};

	private View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Any delete key press while a preset is marked removes the mark; returning false lets
			// the EditText still perform the deletion.
			if (keyCode == KeyEvent.KEYCODE_DEL && selectedIndex != -1) {
				selectedIndex = -1;
				adapter.notifyDataSetChanged();
			}
			return false;
		}
	};

	private void saveName() {
		nameText = nameEdit.getText().toString();

		// An empty name sends nothing and gives no feedback; the fragment stays open.
		if (TextUtils.isEmpty(nameText)) {
			return;
		}
		if (accessItem != null) {
			// The body is a JSON array holding one object that pairs the accessory's physical_id
			// with its new nick name, sent to the hub identified by deviceItem.
			JSONArray array = new JSONArray();
			try {
				JSONObject object = new JSONObject();
				object.put("physical_id", accessItem.physical_id);
				object.put("nick_name", nameText);
				array.put(object);
			} catch (Exception e) {
				e.printStackTrace();
			}

			final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
			DeviceRequests.setHubRelations(deviceItem.physical_id, deviceItem.type(), array.toString(), new ApiCallbacks.ResultCallback() {
				@Override
				public void onResult(int result) {
					// If the fragment is no longer active, the callback returns before touching
					// the dialog or any view.
					if (!isActive()) {
						return;
					}
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					if (ResultUtils.isSuccess(result)) {
						// On success the name is copied to accessItem and to the matching entry in
						// deviceItem.passive_device, and the updated device is handed to
						// DeviceManager; the loop stops at the first match.
						accessItem.nick_name = nameText;
						for (int i = 0; deviceItem.passive_device != null && i < deviceItem.passive_device.size(); i++) {
							AccessItem temp = deviceItem.passive_device.get(i);
							if (temp.physical_id.contentEquals(accessItem.physical_id)) {
								temp.nick_name = accessItem.nick_name;
								DeviceManager.getInstance().updateDevice(deviceItem, null);
								break;
							}
						}
						// Event 338 and then event 8 carrying deviceItem are posted;
						// ThermostatRoomSetFragment handles both by refreshing its device.
						EventBus.post(new EventMessage(338));
						EventBus.post(new EventMessage(8, deviceItem));
						goBack();
					} else {
						AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
					}
				}
			});
		} else {
			// With no accessory, the hub itself is renamed through DeviceManager, and only event
			// 338 is posted on success.
			final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
			DeviceManager.getInstance().setDeviceName(deviceItem, nameText, new ApiCallbacks.ResultCallback() {
				@Override
				public void onResult(int result) {
					if (!isActive()) {
						return;
					}
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					if (ResultUtils.isSuccess(result)) {
						deviceItem.nick_name = nameText;
						EventBus.post(new EventMessage(338));
						goBack();
					} else {
						AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
					}
				}
			});
		}
	}

}
