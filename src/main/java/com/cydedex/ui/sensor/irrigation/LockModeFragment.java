/*
 * Shows and changes the lock mode of one irrigation accessory through a loading switch. initData
 * reads the current mode from DeviceManager's copy of the hub and sets the switch to match.
 * Toggling the switch shows a non-cancelable dialog and sends the new mode to the hub as a
 * one-element JSON array. On success it writes the mode into the accessory and into the hub's
 * accessory list, then hands the hub to DeviceManager. On failure it calls the switch's cancel;
 * the dialog is dismissed in both cases.
 */
package com.cydedex.ui.sensor.irrigation;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LockModeFragment extends BaseFragment {
    private TextTextItemView lockModeItem;
    private LoadingSwitch lockSwitch;
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    protected Dialog loadingDialog;
    /**
     * Stays 0, so the switch shows off, when the hub or the accessory is not found in
     * DeviceManager.
     */
    int lockMode = 0;

    public static LockModeFragment newInstance(DeviceItem item, AccessItem item1)
    {
        LockModeFragment fragment = new LockModeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putSerializable("access_item", item1);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.irrigation_fragment_lock_mode, null);
    }

    @Override
    protected void initViews() {
        lockModeItem = (TextTextItemView) findView(R.id.item_lock_mode);
        lockSwitch = lockModeItem.getLoadingSwitchView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");

        setHasOptionsMenu(true);
    }

    /**
     * Produces, for example, a one-element array holding physical_id and lock_mode 1. If building
     * the object throws, "[]" is returned.
     */
    private String buildLockModeJson(int mode) {
        JSONArray jsonArray = new JSONArray();
        try{
            JSONObject jsonObject =  new JSONObject();
            jsonObject.put("physical_id", accessItem.physical_id);
            jsonObject.put("lock_mode", mode);
            jsonArray.put(jsonObject);
        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Clearing the field makes repeated calls harmless no-ops.
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showLoading()
    {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        // Not cancelable, so only dismissLoading closes it once the result arrives.
        loadingDialog.setCancelable(false);
    }

    @Override
    protected void initData(Bundle paramBundle)
    {
        setTitle(R.string.txt_water_setting_lock_mode);

        DeviceManager deviceManager = DeviceManager.getInstance();
        // Read from DeviceManager rather than from the argument copy.
        DeviceItem hubDeviceItem = deviceManager.getDevice(deviceItem.physical_id);

        if(hubDeviceItem != null) {
            // The null check sits in the loop condition, so a hub with no passive_device list ends
            // the loop at once.
            for(int i=0; hubDeviceItem.passive_device!=null&&i<hubDeviceItem.passive_device.size(); i++) {
                AccessItem accessItemTemp = hubDeviceItem.passive_device.get(i);

                if(this.accessItem.physical_id.equals(accessItemTemp.physical_id)) {
                    lockMode = accessItemTemp.lock_mode;
                }
            }
        }

        // Any mode other than 1 is shown as off.
        lockSwitch.setState(lockMode == 1 ? 1 : 0);
        lockSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            // newMode is sent to the server unchanged and stored on success.
            public void onCheckedChanged(View paramAnonymousView, final int newMode)
            {
                showLoading();
                lockSwitch.setLoading(true);
                DeviceRequests.setHubRelations(deviceItem.physical_id,
                    deviceItem.device_type,
                    buildLockModeJson(newMode),
                    new ApiCallbacks.ResultCallback() {
                        public void onResult(int result) {
                            if (ResultUtils.isSuccess(result))
                            {
                                // Save lock mode
                                accessItem.lock_mode = newMode;

                                // Update the accessory in the device's list
                                for(int i=0; deviceItem.passive_device!=null&&i<deviceItem.passive_device.size(); i++) {
                                    AccessItem accessItemTemp = deviceItem.passive_device.get(i);

                                    if(accessItem.physical_id.equals(accessItemTemp.physical_id)) {
                                        deviceItem.passive_device.get(i).lock_mode = newMode;
                                        // Runs once for each entry whose physical id matches.
                                        DeviceManager.getInstance().updateDevice(deviceItem, null);
                                    }
                                }

                                lockSwitch.setLoading(false);

                                AppUtil.showShortToastRes(R.string.tip_success);

                            } else {
                                // setLoading(false) runs only on the success path; the failure
                                // path calls cancel instead.
                                lockSwitch.cancel();
                                AppUtil.showShortToastRes(R.string.operate_failed);
                            }

                            dismissLoading();
                        }
                    });
            }
        });
    }
}
