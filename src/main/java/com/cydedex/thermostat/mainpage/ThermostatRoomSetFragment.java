/*
 * Shows and edits the room settings of a thermostat or one of its passive accessories: location
 * name, vent control mode, temperature offset, control mode and vent opening. Each value is read
 * from accessItem when present and from deviceItem otherwise, through small getter and setter
 * pairs. updateView builds the two wheels and shows the vent sections only when hasBoundVent finds
 * a vent bound to this room. Edits are sent one field at a time as a JSON body to
 * setThermostatConfig, with a loading dialog that the callback dismisses. Name, control mode and
 * vent binding open child fragments, and when events 8 or 338 arrive the device list is fetched
 * again and the view redrawn.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.settings.device.ItemListAdapter;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.SeekBarTextView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatRoomSetFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Eleven whole-degree rows; index 5 is 0, so a wheel index maps to the same offset position in
	 * either array.
	 */
	private static final String[] tempOffsets = new String[]{"-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5"};
	/**
	 * Half-step labels with the same length and zero position as tempOffsets, so one wheel index
	 * fits both.
	 */
	private static final String[] halfTempOffsets = new String[]{"-2.5", "-2", "-1.5", "-1", "-0.5", "0", "0.5", "1", "1.5", "2", "2.5"};
	private ScrollView scrollView;
	private TextTextItemView locationItem;
	private View ventControlModeLayout;
	private View autoModeButton;
	private View manualModeButton;
	private View autoModeLayout;
	private TextTextItemView tempOffsetItem;
	private WheelView tempOffsetWheel;
	private WheelView unitWheel;
	private TextTextItemView controlModeItem;
	private View manualModeLayout;
	private SeekBarTextView ventOpeningSeekBar;
	private TextTextItemView bindVentItem;

	/**
	 * These back the wheel adapters and are filled once in initViews from the arrays above.
	 */
	private List<String> offsetItems = new ArrayList<String>();
	private List<String> halfOffsetItems = new ArrayList<String>();
	/**
	 * Holds a single unit string for the current temp_show_type, shown alone on the unit wheel.
	 */
	private List<String> unitLabels = new ArrayList<String>();

	private DeviceItem deviceItem;
	private AccessItem accessItem;

	@Override
	protected boolean receiveEvents() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		accessItem = (AccessItem) serializeFromArguments("access_item");
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_thermostat_room_set, null);
		return view;
	}

	@Override
	protected void initViews() {
		scrollView = (ScrollView) findView(R.id.scroll_view);
		locationItem = (TextTextItemView) findView(R.id.ttiv_thermostat_room_set_location);
		ventControlModeLayout = findView(R.id.ll_vent_control_mode);
		autoModeButton = findView(R.id.tv_vent_control_mode_auto);
		manualModeButton = findView(R.id.tv_vent_control_mode_manual);
		autoModeLayout = findView(R.id.ll_vent_control_mode_auto);
		tempOffsetItem = (TextTextItemView) findView(R.id.ttiv_vent_control_mode_auto_temperature_offset);
		tempOffsetWheel = (WheelView) findView(R.id.wv_temp_offset);
		unitWheel = (WheelView) findView(R.id.wv_temp_offset_unit);
		controlModeItem = (TextTextItemView) findView(R.id.ttiv_vent_control_mode_auto_control_mode);
		manualModeLayout = findView(R.id.ll_vent_control_mode_manual);
		ventOpeningSeekBar = (SeekBarTextView) findView(R.id.seekbar_vent_control_mode_manual_vent_opening);
		bindVentItem = (TextTextItemView) findView(R.id.ttiv_thermostat_room_set_bind_vent);

		locationItem.setOnClickListener(this);
		autoModeButton.setOnClickListener(this);
		tempOffsetWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(int i) {
				// Reads the wheel's current item rather than the parameter. temp_show_type 0
				// selects whole-degree labels and one unit string; any other value selects
				// half-step labels and the other. The value sent is parsed from tempOffsets at the
				// same index, so index 7 sends 2.0.
				int selectIndex = tempOffsetWheel.getCurrentItem();
				String temp = "";
				String unit = "";
				if (deviceItem.temp_show_type == 0) {
					temp = tempOffsets[selectIndex];
					unit = getString(R.string.thermostat_setting_tempunit_value);
				} else {
					temp = halfTempOffsets[selectIndex];
					unit = getString(R.string.thermostat_setting_tempunit_valuec);
				}

				tempOffsetItem.setValueText(temp + unit);
				sendTempOffset(Double.valueOf(tempOffsets[selectIndex]));
			}
		});
		tempOffsetWheel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Keep the parent scroll view from taking the touch while the wheel is being dragged
				if (action == MotionEvent.ACTION_UP) {
					// Lifting the finger hands touch interception back to the ScrollView so the
					// page scrolls again.
					scrollView.requestDisallowInterceptTouchEvent(false);
				} else {
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
				// Returning false leaves the event for the wheel's own drag handling.
				return false;
			}
		});
		controlModeItem.setOnClickListener(this);
		manualModeButton.setOnClickListener(this);
		ventOpeningSeekBar.setOnValueChangedListener(new SeekBarTextView.OnValueChangedListener() {
			@Override
			public void onValueChanged(int value) {
				sendVentOpenPercent(value);
			}
		});
		bindVentItem.setOnClickListener(this);

		// Copied into lists because ItemListAdapter takes a List rather than an array.
		for (int i = 0; i < tempOffsets.length; i++) {
			offsetItems.add(tempOffsets[i]);
		}
		for (int i = 0; i < halfTempOffsets.length; i++) {
			halfOffsetItems.add(halfTempOffsets[i]);
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.txt_thermostat_room_set);

		updateView();
	}

	private void updateView() {
		String nickName = getNickName();
		locationItem.setValueText(nickName);
		// Cleared first so repeated updateView calls, such as those from refreshDevice, keep a
		// single unit label.
		unitLabels.clear();
		if (deviceItem.temp_show_type == 0) {
			tempOffsetWheel.setAdapter(new ItemListAdapter<String>(offsetItems));
			unitLabels.add(getString(R.string.thermostat_setting_tempunit_value));
		} else {
			tempOffsetWheel.setAdapter(new ItemListAdapter<String>(halfOffsetItems));
			unitLabels.add(getString(R.string.thermostat_setting_tempunit_valuec));
		}
		tempOffsetWheel.setCyclic(false);
		unitWheel.setAdapter(new ItemListAdapter<String>(unitLabels));
		unitWheel.setCyclic(false);

		// All values are read up front, each from accessItem if present, else from deviceItem.
		boolean hasVent = hasBoundVent();
		int ctrlMode = getVentCtrlMode();
		double offsetValue = getTempOffsetValue();
		int controlMode = getControlMode();
		int openPercent = getVentOpenPercent();
		// Without a bound vent, all three vent sections are hidden and the offset, mode and
		// opening controls are not filled.
		if (hasVent) {
			ventControlModeLayout.setVisibility(View.VISIBLE);
			updateVentControlModeView(ctrlMode);
			// No match falls back to index 0; in whole-degree mode a stored -3.0 gives index 2 and
			// the label "-3" plus the unit.
			int index = findTempOffsetIndex(offsetValue);
			String offsetUnit = deviceItem.temp_show_type == 0 ? getString(R.string.thermostat_setting_tempunit_value) : getString(R.string.thermostat_setting_tempunit_valuec);
			String offset = (deviceItem.temp_show_type == 0 ? offsetItems : halfOffsetItems).get(index) + offsetUnit;
			tempOffsetItem.setValueText(offset);
			tempOffsetWheel.setCurrentItem(index);
			// control_mode 0 shows the eco label; any other value shows the comfortable label.
			controlModeItem.setValueText(controlMode == 0 ? R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_eco : R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_comfortable);
			ventOpeningSeekBar.setValue(openPercent);
			if (ctrlMode == CtrlMode.AUTO) {
				autoModeLayout.setVisibility(View.VISIBLE);
				manualModeLayout.setVisibility(View.GONE);
			} else {
				autoModeLayout.setVisibility(View.GONE);
				manualModeLayout.setVisibility(View.VISIBLE);
			}
		} else {
			ventControlModeLayout.setVisibility(View.GONE);
			autoModeLayout.setVisibility(View.GONE);
			manualModeLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.ttiv_thermostat_room_set_location:
			// Each child fragment gets the same item pair, and their changes come back through the
			// events handled in onEvent.
			startFragment(RoomNameFragment.newInstance(deviceItem, accessItem));
			break;
		case R.id.tv_vent_control_mode_auto:
			// The mode buttons change nothing on screen until the server confirms in
			// sendVentCtrlMode's callback.
			sendVentCtrlMode(CtrlMode.AUTO);
			break;
		case R.id.ttiv_vent_control_mode_auto_control_mode:
			startFragment(ThermostatControlModeFragment.newInstance(deviceItem, accessItem));
			break;
		case R.id.tv_vent_control_mode_manual:
			sendVentCtrlMode(CtrlMode.MANUAL);
			break;
		case R.id.ttiv_thermostat_room_set_bind_vent:
			startFragment(ThermostatBindVentFragment.newInstance(deviceItem, accessItem));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onEvent(EventMessage message) {
		super.onEvent(message);
		switch (message.what) {
		// refreshDevice is asynchronous, so the loop below still reads the current deviceItem; it
		// copies control_mode into accessItem by matching physical_id, while the thermostat case
		// sets the label directly.
		case 8:
			refreshDevice();
			if (accessItem != null) {
				for (AccessItem access : deviceItem.passive_device) {
					if (access.physical_id.contentEquals(accessItem.physical_id)) {
						accessItem.control_mode = access.control_mode;
					}
				}
			} else {
				controlModeItem.setValueText(deviceItem.control_mode == 0 ? R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_eco : R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_comfortable);
			}
			break;
		// Handled the same way as event 8.
		case 338:
			refreshDevice();
			if (accessItem != null) {
				for (AccessItem access : deviceItem.passive_device) {
					if (access.physical_id.contentEquals(accessItem.physical_id)) {
						accessItem.control_mode = access.control_mode;
					}
				}
			} else {
				controlModeItem.setValueText(deviceItem.control_mode == 0 ? R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_eco : R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_comfortable);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The loading dialog is shown before the request and dismissed in the callback; on failure
	 * only a toast appears and the wheel keeps its new position.
	 */
	private void sendTempOffset(final double offset) {
		final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
		JSONObject body = new JSONObject();
		try {
			body.put("temp_offset_value", offset);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// getAccessPhysicalId is null when the thermostat itself is being edited, so the request
		// then names only the device.
		DeviceRequests.setThermostatConfig(deviceItem.physical_id, getAccessPhysicalId(), body.toString(), new ApiCallbacks.ResultCallback() {
			@Override
			public void onResult(int result) {
				if (!isActive()) {
					return;
				}
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (!ResultUtils.isSuccess(result)) {
					AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
				}
			}
		});
	}

	private void sendVentOpenPercent(final int openPercent) {
		final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
		JSONObject body = new JSONObject();
		try {
			body.put("vent_open_percent", openPercent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DeviceRequests.setThermostatConfig(deviceItem.physical_id, getAccessPhysicalId(), body.toString(), new ApiCallbacks.ResultCallback() {
			@Override
			public void onResult(int result) {
				if (!isActive()) {
					return;
				}
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The local field is updated only after success, so a later updateView shows the
				// confirmed opening.
				if (ResultUtils.isSuccess(result)) {
					setVentOpenPercent(openPercent);
				} else {
					AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
				}
			}
		});
	}

	private void sendVentCtrlMode(final int ctrlMode) {
		final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
		JSONObject body = new JSONObject();
		try {
			body.put("vent_ctrl_mode", ctrlMode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DeviceRequests.setThermostatConfig(deviceItem.physical_id, getAccessPhysicalId(), body.toString(), new ApiCallbacks.ResultCallback() {
			@Override
			public void onResult(int result) {
				if (!isActive()) {
					return;
				}
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				// The buttons and the stored mode change only after success; on failure the
				// previous mode stays selected.
				if (ResultUtils.isSuccess(result)) {
					updateVentControlModeView(ctrlMode);
					setVentCtrlMode(ctrlMode);
				} else {
					AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
				}
			}
		});
	}

	/**
	 * Linear search over the parsed offsets with exact equality; in whole-degree mode an offset of
	 * 1.0 returns 6, and no match returns row 0.
	 */
	private int findTempOffsetIndex(double offset) {
		if (deviceItem.temp_show_type == 0) {
			for (int i = 0; i < tempOffsets.length; i++) {
				if (offset == Double.valueOf(tempOffsets[i])) {
					return i;
				}
			}

			return 0;
		} else {
			for (int i = 0; i < halfTempOffsets.length; i++) {
				if (offset == Double.valueOf(tempOffsets[i])) {
					return i;
				}
			}

			return 0;
		}
	}

	private void updateVentControlModeView(int ctrlMode) {
		// AUTO is 2; any other value, including MANUAL, shows the manual section.
		if (ctrlMode == CtrlMode.AUTO) {
			autoModeButton.setSelected(true);
			manualModeButton.setSelected(false);
			autoModeLayout.setVisibility(View.VISIBLE);
			manualModeLayout.setVisibility(View.GONE);
		} else {
			autoModeButton.setSelected(false);
			manualModeButton.setSelected(true);
			autoModeLayout.setVisibility(View.GONE);
			manualModeLayout.setVisibility(View.VISIBLE);
		}
	}

	private String getNickName() {
		if (accessItem != null) {
			return accessItem.nick_name;
		} else if (deviceItem != null) {
			return deviceItem.nick_name;
		}
		return null;
	}

	/**
	 * This and the getters and setters below use accessItem when present and otherwise need a
	 * non-null deviceItem.
	 */
	public int getControlMode() {
		if (accessItem != null) {
			return accessItem.control_mode;
		} else {
			return deviceItem.control_mode;
		}
	}

	public double getTempOffsetValue() {
		if (accessItem != null) {
			return accessItem.temp_offset_value;
		} else {
			return deviceItem.temp_offset_value;
		}
	}

	/**
	 * Returns its argument unchanged, and the caller here ignores the return value.
	 */
	public int setVentOpenPercent(int openPercent) {
		if (accessItem != null) {
			accessItem.vent_open_percent = openPercent;
			return openPercent;
		} else {
			deviceItem.vent_open_percent = openPercent;
			return openPercent;
		}
	}

	public int getVentOpenPercent() {
		if (accessItem != null) {
			return accessItem.vent_open_percent;
		} else {
			return deviceItem.vent_open_percent;
		}
	}

	private int getVentCtrlMode() {
		if (accessItem != null) {
			return accessItem.vent_ctrl_mode;
		} else {
			return deviceItem.vent_ctrl_mode;
		}
	}

	private void setVentCtrlMode(int ctrlMode) {
		if (accessItem != null) {
			accessItem.vent_ctrl_mode = ctrlMode;
		} else {
			deviceItem.vent_ctrl_mode =  ctrlMode;
		}
	}

	/**
	 * A vent counts as bound when any passive device of type 21 has a bind_did equal, ignoring
	 * case, to this room's id, which is the accessory's id or else the thermostat's own.
	 */
	private boolean hasBoundVent() {
		String physicalId = getPhysicalId();
		if (deviceItem != null && deviceItem.passive_device != null) {
			for (AccessItem access : deviceItem.passive_device) {
				if (access.device_type == 21 && !TextUtils.isEmpty(access.bind_did) && access.bind_did.equalsIgnoreCase(physicalId)) {
					return true;
				}
			}
		}
		return false;
	}

	private String getPhysicalId() {
		if (accessItem != null) {
			return accessItem.physical_id;
		} else if (deviceItem != null) {
			return deviceItem.physical_id;
		}
		return null;
	}

	/**
	 * Unlike getPhysicalId, there is no fallback to the thermostat's id; the result is null when
	 * no accessory is being edited.
	 */
	private String getAccessPhysicalId() {
		if (accessItem != null) {
			return accessItem.physical_id;
		}
		return null;
	}

	/**
	 * Fetches the device list asynchronously, swaps in the fresh DeviceItem whose physical_id
	 * matches ignoring case, copies control_mode into accessItem, and redraws.
	 */
	private void refreshDevice() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		if (deviceManager != null) {
			deviceManager.getDeviceList(new DeviceManager.DeviceListCallback2() {
				@Override
				public void onResult(List<DeviceItem> deviceItems) {
					if (!isActive()) {
						return;
					}
					if (!AppUtils.isListEmpty(deviceItems)) {
						for (DeviceItem deviceItem : deviceItems) {
							if (deviceItem.physical_id.equalsIgnoreCase(ThermostatRoomSetFragment.this.deviceItem.physical_id)) {
								// The deviceItem field is replaced, but accessItem stays the same
								// object and only its control_mode is refreshed.
								ThermostatRoomSetFragment.this.deviceItem = deviceItem;
								if (accessItem != null) {
									for (AccessItem access : deviceItem.passive_device) {
										if (access.physical_id.contentEquals(accessItem.physical_id)) {
											accessItem.control_mode = access.control_mode;
										}
									}
								}
								updateView();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Values sent as vent_ctrl_mode and compared with the stored mode; only 0 and 2 are defined
	 * here.
	 */
	private static class CtrlMode {
		public static final int MANUAL = 0;
		/** 自动模式 */
		public static final int AUTO = 2;
	}
}
