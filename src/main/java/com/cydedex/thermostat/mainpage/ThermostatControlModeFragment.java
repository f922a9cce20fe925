/*
 * Lets the user pick comfortable (1) or eco (0) control mode for a thermostat, or for one of its
 * access items, and submits the choice. onCreate reads both items from the arguments and seeds
 * controlMode from the access item when there is one, otherwise from the device; initData then
 * marks the matching option. Tapping an option only changes the local selection. The done view
 * sends {"control_mode": n} through DeviceRequests, and on success the value is written back,
 * saved via DeviceManager, posted as a what-8 event, and the screen closes.
 */
package com.cydedex.thermostat.mainpage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks.ResultCallback;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatControlModeFragment extends BaseFragment implements View.OnClickListener{

    private DeviceItem deviceItem;
    private AccessItem accessItem;

    private TextTextItemView comfortableOption;
    private TextTextItemView ecoOption;

    private View doneView;

    // 1 = comfortable, 0 = eco
    private int controlMode = 1;

    /**
     * Null when the device itself is being configured; setThermostatConfig receives it as is.
     */
    private String getAccessPhysicalId() {
        return accessItem != null ? accessItem.physical_id : null;
    }

    /**
     * The device item must be non-null, because submitting and saving both read it; a null
     * accessItem makes the device itself the target.
     */
    public static ThermostatControlModeFragment newInstance(DeviceItem item, AccessItem accessItem) {
        ThermostatControlModeFragment fragment = new ThermostatControlModeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        args.putSerializable("access_item", accessItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.fragment_thermostat_room_set_auto_control_mode, null);
    }

    @Override
    protected void initViews() {
        comfortableOption = (TextTextItemView) findView(R.id.item_mode_comfortable);
        ecoOption = (TextTextItemView) findView(R.id.item_mode_eco);
        doneView = findView(R.id.tv_done);
        comfortableOption.setOnClickListener(this);
        ecoOption.setOnClickListener(this);
        doneView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle arg0) {
        setTitle(R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode);
        // setControlMode touches the option views, so those views must already be found by
        // initViews when this runs.
        setControlMode(controlMode);
    }

    private void submitControlMode() {
        JSONObject mv = new JSONObject();
        try {
            mv.put("control_mode", controlMode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // saveControlMode reads controlMode when the reply arrives, not when the request is built.
        DeviceRequests.setThermostatConfig(deviceItem.physical_id, getAccessPhysicalId(), mv.toString(), new ResultCallback() {
            @Override
            public void onResult(int code) {
                // Ignores the reply once the fragment is inactive, so no toast is shown and finish
                // is not called.
                if (!isActive())
                    return;
                if (ResultUtils.isSuccess(code)) {
                    // Only a success code changes local data; any other code shows its error
                    // message and leaves the screen open.
                    saveControlMode(controlMode);
                    finish();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                }
            }
        });
    }

    private void setControlMode(int controlMode) {
        this.controlMode = controlMode;
        // Any value other than 1 selects eco, for example 0, or an unexpected 2.
        if (this.controlMode == 1) {
            comfortableOption.setSelect(true);
            ecoOption.setSelect(false);
        } else {
            comfortableOption.setSelect(false);
            ecoOption.setSelect(true);
        }
    }

    /**
     * Returns the stored mode, not the on-screen selection; when an access item is present, its
     * value wins.
     */
    public int getControlMode() {
        if (accessItem != null) {
            return accessItem.control_mode;
        } else {
            return deviceItem.control_mode;
        }
    }

    void saveControlMode(int controlMode) {
        if (accessItem != null) {
            // Every entry in deviceItem.passive_device with the same physical_id gets the new
            // mode. The device, with that list inside it, is then what updateDevice saves.
            for (AccessItem itemTemp : deviceItem.passive_device) {
                if (itemTemp.physical_id.contentEquals(accessItem.physical_id)) {
                    itemTemp.control_mode = controlMode;
                }
            }
            DeviceManager.getInstance().updateDevice(deviceItem, null);
            // The home activity ignores what-8 messages whose payload is not a DeviceItem, while
            // the room list reloads on any what-8 message.
            EventBus.post(new EventMessage(8, accessItem));
        } else {
            deviceItem.control_mode = controlMode;
            DeviceManager.getInstance().updateDevice(deviceItem, null);
            EventBus.post(new EventMessage(8, deviceItem));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
        // Loads the stored mode before the views exist; initData applies it to the options later.
        this.controlMode = getControlMode();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_mode_comfortable:
                setControlMode(1);
                break;
            case R.id.item_mode_eco:
                setControlMode(0);
                break;
            case R.id.tv_done:
                submitControlMode();
                break;
            default:
                break;
        }
    }
}
