/*
 * Lets the user choose how many devices to add, from 1 to 255, and sends the add flow to the next
 * screen with that count stored in the shared addState. When the fragment's data is first set up,
 * searchDevice fills addState with the adding token and device settings, and a loading dialog
 * shows until it answers. On submit, a count above 1 can be lowered by one: the pending-adding
 * list and, for builds not excluded, the user's device list are checked in a chain of callbacks
 * that share the found and loaded flags. goToNextStep then picks DeviceFoundFragment or
 * SoftApConnectingFragment by whether the phone is on the hub's Wi-Fi. A broadcast receiver closes
 * the loading dialog when the invalid-token action arrives.
 */
package com.cydedex.ui.devadd.wifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DeviceCountFragment extends AddDevBaseFragment implements View.OnClickListener {

    protected View submitButton;

    protected View plusButton;

    protected View minusButton;

    protected TextView countView;

    /**
     * Starts at 1 and is kept within 1..255 by the plus and minus buttons. loadAddingDevices may
     * lower it by one before it becomes addState.wirelessDeviceCount.
     */
    private int deviceCount = 1;

    private Dialog progressDialog = null;

    /**
     * Set when the device-list check finds a new-platform NVR. The adding-devices check reads it
     * to avoid a second decrement of deviceCount. These four flags are not reset, so they stay set
     * for the fragment's life.
     */
    private boolean deviceListFound = false;

    /**
     * Set when the pending-adding list holds an item with device_type 1. The device-list check
     * reads it so the count is lowered at most once per pass.
     */
    private boolean addingDeviceFound = false;

    private boolean deviceListLoaded = false;

    private boolean addingDevicesLoaded = false;

    /**
     * Guards the navigation in the device-list callback so goToNextStep runs from there only once.
     */
    private boolean navigated = false;

    /**
     * Registered in initViews and unregistered in onDestroy. It only dismisses the dialog, leaving
     * the progressDialog reference set.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppConfig.oldTokenInvalidAction)) {
                // Broadcasts arrive on the main thread, but the dismiss is still posted through
                // runOnUiThread before the dialog is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    };

    /**
     * Clears the reference after dismissing, so a later call does nothing and never dismisses an
     * old dialog twice.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 获取实例
     */
    public static DeviceCountFragment newInstance(AddDevState state) {

        Logger.logLocation();

        DeviceCountFragment fragment = new DeviceCountFragment();
        Bundle args = new Bundle();
        // The state goes in under "status_info", the same key the other add-device fragments use
        // for their newInstance arguments.
        args.putSerializable("status_info", state);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstance) {
        // An empty token is sent together with the device id taken from addState. The result fills
        // addState before the user submits.
        requestAddingToken("", addState.devId);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_type_zink_connection);

        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countView = (TextView) findView(R.id.tv_count);

        countView.setText(deviceCount + "");
        countView.setTextColor(getColor(R.color.color_accent));
        submitButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        IntentFilter counterActionFilter = new IntentFilter();
        // The high priority lets this receiver hear the invalid-token broadcast early among the
        // app's receivers.
        counterActionFilter.setPriority(1000000);
        counterActionFilter.addAction(AppConfig.oldTokenInvalidAction);
        getActivity().registerReceiver(dismissReceiver, counterActionFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // totalDeviceCount keeps the number the user picked. Only wirelessDeviceCount, set
                // in goToNextStep, sees the decrement made in loadAddingDevices.
                addState.totalDeviceCount = deviceCount;
                // Beam adds and single-device adds skip the server checks and navigate at once.
                // Only counts above 1 go through loadAddingDevices.
                if (addState.isAddBeam) {
                    goToNextStep();
                } else {
                if (addState.totalDeviceCount > 1) {
                    loadAddingDevices();
                } else {
                    goToNextStep();
                }
                }
                break;
            case R.id.iv_plus:
                // The upper bound is 255, and the minus branch below stops at 1, so the count
                // never leaves 1..255.
                if (deviceCount < 255) {
                    deviceCount++;
                    countView.setText(deviceCount + "");
                }
                break;
            case R.id.iv_minus:
                if (1 < deviceCount) {
                    deviceCount--;
                    countView.setText(deviceCount + "");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dismissReceiver != null) {
            getActivity().unregisterReceiver(dismissReceiver);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    protected void requestAddingToken(String token, String devid) {

        // The callback dismisses this dialog and sets it to null, so dismissDialog later finds
        // nothing to close.
        progressDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceRequests.searchDevice(token, devid, new HttpCallbacks.HttpResultListener() {

            @Override
            public void onHttpResult(int resultCode, JSONObject json) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                Logger.info("result = " + resultCode);
                if (ResultUtils.isSuccess(resultCode)) {
                    try {
                        // Each key is copied into addState only when present, so fields the server
                        // leaves out keep their earlier values. A JSON error is only printed,
                        // leaving any fields already copied in place.
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                if (data.has("adding_token")) {
                                    addState.adding_token = data.getString("adding_token");
                                }

                                if (data.has("add_mode")) {
                                    addState.add_mode = data.getInt("add_mode");
                                }

                                if (data.has("is_support_5G")) {
                                    addState.is_support_5G = data.getInt("is_support_5G");
                                }

                                if (data.has("product_url")) {
                                    addState.product_url = data.getString("product_url");
                                }

                                if (data.has("brightness")) {
                                    addState.brightness = data.getInt("brightness");
                                }

                                if (data.has("distance")) {
                                    addState.distance = data.getInt("distance");
                                }

                                if (data.has("adding_token")) {
                                    addState.adding_token = data.getString("adding_token");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    protected void loadAddingDevices() {
        // This cancelable dialog stays up until goToNextStep calls dismissDialog.
        progressDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);

        DeviceRequests.getAddingDevices(true, new ApiCallbacks.AddingDeviceCallback<AddingDeviceItem>() {

            @Override
            public void onResult(int result, List<AddingDeviceItem> list, int deletedCount) {
                // Callbacks can arrive after the fragment is no longer active. Returning then
                // keeps it from touching views or navigating.
                if (!isActive()) {
                    return;
                }

                if (ResultUtils.isSuccess(result) && !AppUtils.isListEmpty(list)) {
                    for (Object device : list) {
                        // Only the first item with device_type 1 counts, and the loop breaks
                        // there. For example, a chosen count of 3 becomes 2 if no NVR was found
                        // earlier.
                        if (((AddingDeviceItem) device).device_type == 1) {

                            if (!deviceListFound) {
                                if (deviceCount > 1) {
                                    deviceCount--;
                                }
                            }

                            addingDeviceFound = true;
                            break;
                        }
                    }
                }

                // This is set before the device-list request starts, so both loaded flags are
                // already true when that callback reaches its check below.
                addingDevicesLoaded = true;

                // Some builds skip the old-platform NVR check
                if (AppConfig.isProductVariantSix() || AppConfig.isPackageVariant()
                        || AppConfig.isOemBrand() || AppConfig.isPrimaryBrand()
                        || AppConfig.isAppBrand() || AppConfig.isServiceBuild()
                        || AppConfig.isPartnerBrand()) {
                    // For these build variants the count is final after the adding-devices check.
                    // Navigation happens here without setting navigated.
                    goToNextStep();
                    return;
                }

                DeviceRequests.loadDevicePage(0, 300, 1, new DeviceRequests.DeviceListListener() {
                    @Override
                    public void onDevicesLoaded(int result, List<DeviceItem> list, int deletedCount) {
                        if (!isActive()) {
                            return;
                        }

                        Logger.info("------getOldPlatformDeviceList----result:" + result);
                        if (ResultUtils.isSuccess(result) && !AppUtils.isListEmpty(list)) {
                            for (Object device : list) {
                                // Only a device that is both new-platform and an NVR matches. The
                                // decrement is skipped when the adding-devices check already
                                // lowered the count, so choosing 3 with both matches still gives
                                // 2.
                                if (((DeviceItem) device).isNewPlatformDevice()
                                        && ((DeviceItem) device).isNvr()) {

                                    if (!addingDeviceFound) {
                                        if (deviceCount > 1) {
                                            deviceCount--;
                                        }
                                    }

                                    deviceListFound = true;
                                    break;
                                }
                            }
                        }

                        deviceListLoaded = true;

                        Logger.info("------getAddingDevices--------");

                        // By this point both loaded flags are true in this flow, so the early
                        // return is not taken. Control reaches the navigated guard.
                        if (deviceListFound == false && addingDeviceFound == false) {
                            if (!(deviceListLoaded && addingDevicesLoaded)) {
                                return;
                            }
                        }

                        if (navigated == false) {
                            navigated = true;
                            goToNextStep();
                        }
                    }
                });
            }
        });
    }

    protected void goToNextStep() {

        dismissDialog();

        // The possibly lowered count is handed forward here. totalDeviceCount still holds the
        // value the user picked.
        addState.wirelessDeviceCount = deviceCount;
        if (isConnectedToHubWifi()) {
            replaceFragment(DeviceFoundFragment.newInstance(addState), true);
        } else {
            replaceFragment(SoftApConnectingFragment.newInstance(addState), true);
        }
    }
}
