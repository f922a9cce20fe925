/*
 * Manages a sub-device's power mode, where each of three modes carries a fixed alarm duration
 * (1→10, 2→20, 3→30). The device arrives serialized in the arguments. bindViews finds the three
 * option rows and check icons, then initData draws the stored mode and asks the hub for the
 * current one. A tap on a different mode writes powerMode and alarmDuration, then savePowerMode
 * serializes those fields into the hub request. A successful save copies the fields into the
 * device. A failed save redraws from the device, which still holds the last confirmed mode.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Power management page
 */
public class PowerManagementFragment extends BaseFragment implements View.OnClickListener {

    // Battery standby mode selection box
    private RelativeLayout batteryOption;
    // Balanced mode selection box
    private RelativeLayout balancedOption;
    // Priority mode selection box
    private RelativeLayout prioritizeOption;
    // Battery mode image control
    private ImageView iconOne;
    // Balanced mode image control
    private ImageView iconTwo;
    // Priority mode image control
    private ImageView iconThree;
    // Loading dialog box
    private Dialog loadingDialog = null;
    private DeviceItem device;
    /**
     * Together with powerMode, holds the selected mode and its duration. onClick writes them
     * before a save, and updatePowerModeView keeps them paired.
     */
    private int alarmDuration = 10;
    private int powerMode = 1;

    /**
     * Clearing the field after dismissing makes repeated calls harmless.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The device is stored under "device_item", the key onCreate reads back.
     */
    public static PowerManagementFragment newInstance(DeviceItem deviceItem) {
        PowerManagementFragment fragment = new PowerManagementFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initEngine(Bundle bundle) {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false, so the fragment machinery adds the view itself.
        return inflater.inflate(R.layout.fragment_power_management, container, false);
    }

    private void setupPowerViews() {
        setTitle(R.string.txt_setting_item_power_management);
        batteryOption = (RelativeLayout) findView(R.id.rlt_battery);
        balancedOption = (RelativeLayout) findView(R.id.rlt_balanced);
        prioritizeOption = (RelativeLayout) findView(R.id.rlt_prioritize);
        batteryOption.setOnClickListener(this);
        balancedOption.setOnClickListener(this);
        prioritizeOption.setOnClickListener(this);
        iconOne = (ImageView) findView(R.id.img1);
        iconTwo = (ImageView) findView(R.id.img2);
        iconThree = (ImageView) findView(R.id.img3);
    }

    /* sets the status of the views*/
    private void updatePowerModeView(int powerMode) {
        // Hiding all three icons first leaves exactly one check for modes 1–3. Any other value
        // leaves every icon hidden and keeps the fields as they were.
        iconOne.setVisibility(View.INVISIBLE);
        iconTwo.setVisibility(View.INVISIBLE);
        iconThree.setVisibility(View.INVISIBLE);
        // For example, mode 2 shows the second icon and sets the fields to 2 and 20.
        if (powerMode == 1) {
            iconOne.setVisibility(View.VISIBLE);
            this.powerMode = 1;
            alarmDuration = 10;
        } else if (powerMode == 2) {
            iconTwo.setVisibility(View.VISIBLE);
            this.powerMode = 2;
            alarmDuration = 20;
        } else if (powerMode == 3) {
            iconThree.setVisibility(View.VISIBLE);
            this.powerMode = 3;
            alarmDuration = 30;
        }
    }

    /* builds the JSON body of the power mode request */
    private String buildPowerModeJson() {
        // The body is an array with one object, of the form
        // [{"physical_id":…,"channel_id":…,"alarm_duration":20,"power_mode":2}] for balanced mode.
        JSONArray contentArray = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            object.put("physical_id", device.physical_id);
            object.put("channel_id", device.channel_id);
            object.put("alarm_duration", this.alarmDuration);
            object.put("power_mode", this.powerMode);
            contentArray.put(object);
        } catch (Exception e) {
            // If building the object throws, the array is returned without it.
            e.printStackTrace();
        }
        return contentArray.toString();
    }

    /* gets status from the hub*/
    private void initData() {
        // Draws the passed-in mode right away, so the screen has a selection before the hub
        // replies.
        updatePowerModeView(device.power_mode);
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        // Queries by the hub's id. The hub's entry lists its sub-devices in passive_device, and
        // this device is found there.
        DeviceRequests.getDeviceStatusList(device.hub_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject result) {
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(resultCode)) {
                    try {
                        JSONArray array = result.getJSONArray("data");
                        DeviceItem item = DeviceItem.createFromJson(array.getJSONObject(0));
                        // The loop stops at the first sub-device with the same physical_id. If
                        // none matches or the list is null, the device keeps its passed-in values.
                        for (int i = 0; item.passive_device != null && i < item.passive_device.size(); i++) {
                            // Array of information about the hub and its sub-devices
                            if (item.passive_device.get(i).physical_id.equals(device.physical_id)) {
                                device.alarm_duration = item.passive_device.get(i).alarm_duration;
                                device.power_mode = item.passive_device.get(i).power_mode;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // set power management
                    updatePowerModeView(device.power_mode);
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /*Saves power management settings to the hub*/
    public void savePowerMode() {
        // Sends the powerMode and alarmDuration fields as they are, so callers must set both
        // first.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceRequests.setHubRelations(device.hub_id, device.hub_type, buildPowerModeJson(), new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                dismissLoadingDialog();
                if (ResultUtils.isSuccess(resultCode)) {
                    updatePowerModeView(powerMode);
                    // Updating the device makes this the mode that a later failed save falls back
                    // to.
                    device.power_mode = powerMode;
                    device.alarm_duration = alarmDuration;
                    AppUtil.showShortToastRes(R.string.errcode_100100074);
                } else {
                    // Only the success path writes device.power_mode, so this restores both the
                    // view and the fields to the last confirmed mode.
                    updatePowerModeView(device.power_mode);
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        });
    }


    @Override
    protected void bindViews() {
        setupPowerViews();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlt_battery:
                // Tapping the current mode sends nothing. For example, with mode 2 active, tapping
                // the battery row sets 1 and 10 and saves.
                if (powerMode != 1) {
                    powerMode = 1;
                    alarmDuration = 10;
                    savePowerMode();
                }
                break;
            case R.id.rlt_balanced:
                if (powerMode != 2) {
                    powerMode = 2;
                    alarmDuration = 20;
                    savePowerMode();
                }
                break;
            case R.id.rlt_prioritize:
                if (powerMode != 3) {
                    powerMode = 3;
                    alarmDuration = 30;
                    savePowerMode();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method dereferences this device, so the fragment must be created through
        // newInstance.
        device = (DeviceItem) serializeFromArguments("device_item");
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // setHasOptionsMenu(true) makes this callback run. It hides the item with id
            // Menu.FIRST + 4 when the menu contains one.
            MenuItem item = menu.findItem(Menu.FIRST + 4);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }
}
