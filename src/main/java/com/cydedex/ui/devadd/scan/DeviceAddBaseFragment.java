/*
 * Turns scanned text into the next step of the add-device flow. catch_ strips spaces and passes
 * the text to handleQrContent. That method reads JSON codes by their sku, cm or meqr key, sends
 * 15-character codes to the server, and rejects anything else with a dialog. Server replies in
 * requestAddDevice fill the shared addState and go to dispatchAddMode, which maps add_mode to a
 * mode fragment, a Bluetooth scan, a filtered device-list flow or an update prompt. Each dialog
 * helper wraps its dialog in onPause and onResume, and loadingDialog is shared by the three
 * asynchronous flows and cleared by whichever callback finishes.
 */
package com.cydedex.ui.devadd.scan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.Result;

import com.cydedex.R;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.api.DeviceRequests;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.repeater.IpcCountFragment;
import com.cydedex.ui.devadd.repeater.RepeaterListFragment;
import com.cydedex.ui.devadd.onekey.PassiveDeviceFragment;
import com.cydedex.ui.devadd.wifi.DeviceCountFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceAddBaseFragment extends AddDevBaseFragment {

    /**
     * Created fresh by startPlatformDevAdd, then stopped and cleared in onDestroyView so a scan
     * does not outlive the view.
     */
    protected BluetoothHelper staticSearch = null;

    /**
     * Each asynchronous callback dismisses and nulls it, and onDestroyView does the same if the
     * view goes first.
     */
    private Dialog loadingDialog;
    private Dialog invalidCodeDialog;
    private Dialog beamDialog;
    private Dialog updateDialog;
    /**
     * Filled by fetchDeviceList and handed on as repeaterList by the navigation helpers.
     */
    private java.util.List<DeviceItem> deviceList = null;

    /**
     * Routes on the filtered list. An empty list goes to the beam dialog. Exactly one type 30 item
     * goes to channel selection with its passive device count: 3 passive devices gives
     * goToChannelSelect(3), and a null passive list gives 0. One item of type 15 or 16 goes to the
     * single-device screen, and two or more items go to type selection.
     */
    private void handleDeviceList(){
        if(!AppUtils.isListEmpty(deviceList)){
            if(deviceList.size() == 1){
                DeviceItem deviceITem = deviceList.get(0);
                if(deviceITem.type() == 30) {
                    int channelNumb = deviceITem.passive_device != null ? deviceITem.passive_device.size() : 0;
                    goToChannelSelect(channelNumb);
                }else
                    goToSingleDevice();
            }else{
                goToDeviceTypeSelect();
            }
        }else{
            showBeamRequiredDialog();
        }
    }

    /**
     * onPause and onResume bracket the dialog, with a 500 millisecond sleep on the calling thread
     * in between; in BarcodeScanFragment those overrides drop and rebuild the capture handler. A
     * new dialog is created only when none exists or the old one is no longer showing, so repeated
     * scans do not stack dialogs. Only the positive button opens the store page.
     */
    private void showUpdateAppDialog() {
        onPause();
        if (updateDialog == null || updateDialog.isShowing() == false) {
            updateDialog = DialogUtils.showResAlertDialog(activity,
                    /*title*/R.string.txt_update_app_title,
                    /*message*/R.string.txt_update_app_content,
                    /*btn string*/R.string.cancel, R.string.txt_update_now, true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                openMarket();
                            }
                        }
                    });
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    /**
     * Keeps only owned items of type 15, 16 or 30. handleDeviceList is posted to the UI thread
     * because it replaces fragments and shows dialogs.
     */
    private void fetchDeviceList(){
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this.activity);
        DeviceManager mgr = DeviceManager.getInstance();
        if(mgr != null){
            mgr.getDeviceList(new DeviceManager.DeviceListCallback2() {
                @Override
                public void onResult(java.util.List<DeviceItem> list) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A new list is made every time, so items from an earlier lookup never leak
                    // in; an empty or missing result leaves it empty and leads to the beam dialog.
                    deviceList = new java.util.ArrayList<>();
                    if(!AppUtils.isListEmpty(list)){
                        for (DeviceItem item : list) {
                            if (item.isOwned() == true &&
                                    (item.type() == 15 || item.type() == 16 || item.type() == 30))
                                deviceList.add(item);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleDeviceList();
                        }
                    });
                }
            });
        }
    }

    /**
     * The store link is built from this app's own package name, and the new-task flag lets the
     * store open as its own task.
     */
    private void openMarket(){
        // market://details?id=<appid>
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent it = new Intent(Intent.ACTION_VIEW, uri);

        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
    }

    private void handleEmptyAction() {

    }

    private void startDeviceListFlow(){
        fetchDeviceList();
    }

    /**
     * The callback skips navigation when the fragment is no longer active. The next fragment gets
     * a fresh AddDevState(0) marked is_new_platform_dev, plus an empty list when nothing was
     * found.
     */
    private void startPlatformDevAdd(){
        staticSearch = new BluetoothHelper();

        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        staticSearch.startScan(new BluetoothHelper.ScanResultCallback() {
            @Override
            public void onResult(List<AddDevInfo> list) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if(!isActive())
                    return;

                AddDevBaseFragment.AddDevState addState = new AddDevBaseFragment.AddDevState(0);
                addState.is_new_platform_dev = true;
                if(AppUtils.isListEmpty(list))
                    replaceFragment(com.cydedex.ui.devadd.NoDeviceFoundFragment.newInstance(addState, new ArrayList<AddDevInfo>()), true);
                else
                    replaceFragment(com.cydedex.ui.devadd.DeviceFoundFragment.newInstance(addState, (ArrayList<AddDevInfo>)list, true), true);
            }
        });
    }

    /**
     * Any value below 1 is invalid. 1, 2 and 3 open their mode fragments and 4 does nothing. 1001
     * starts the Zink count flow, 1002 the Bluetooth scan and 1003 the device-list flow. Any other
     * value, such as 5 or 1004, gets the update prompt.
     */
    private void dispatchAddMode(AddDevBaseFragment.AddDevState addState) {
        if (addState.add_mode < 1) {
            showInvalidCodeDialog();
            return;
        }
        switch (addState.add_mode) {
            case 1:
                replaceFragment(SilentModeFragment.newInstance(addState), true);
                break;
            case 2:
                replaceFragment(com.cydedex.ui.devadd.secondmode.SecondModeFragment.newInstance(addState), true);
                break;
            case 3:
                replaceFragment(com.cydedex.ui.devadd.thirdmode.ThirdModeFragment.newInstance(addState), true);
                break;
            case 4:
                handleEmptyAction();
                break;
            case 1001:
                goToZinkAdd();
                break;
            case 1002:
                startPlatformDevAdd();
                break;
            case 1003:
                startDeviceListFlow();
                break;
            default:
                showUpdateAppDialog();
                break;
        }
    }

    /**
     * Each navigation helper builds a new AddDevState(0) rather than reusing addState, so values
     * from the scan, such as adding_token, are not passed along.
     */
    private void goToSingleDevice(){
        AddDevBaseFragment.AddDevState addState = new AddDevBaseFragment.AddDevState(0);
        addState.repeaterList = deviceList;
        replaceFragment(PassiveDeviceFragment.newInstance(addState), true);
    }

    private void goToChannelSelect(int oldDeviceChannel) {
        AddDevBaseFragment.AddDevState addState = new AddDevBaseFragment.AddDevState(0);
        addState.repeaterList = deviceList;
        addState.oldDeviceChannel = oldDeviceChannel;
        replaceFragment(IpcCountFragment.newInstance(addState), true);
    }

    private void goToDeviceTypeSelect() {
        AddDevBaseFragment.AddDevState addState = new AddDevBaseFragment.AddDevState(0);
        addState.repeaterList = deviceList;
        replaceFragment(RepeaterListFragment.newInstance(addState), true);
    }

    private void goToZinkAdd() {
        AddDevBaseFragment.AddDevState addState = new AddDevBaseFragment.AddDevState(0);
        addState.isZink = true;
        replaceFragment(DeviceCountFragment.newInstance(addState), true);
    }

    /**
     * Follows the same pause, show-once, sleep and resume pattern as showUpdateAppDialog; it is
     * protected so subclasses can reject codes the same way.
     */
    protected void showInvalidCodeDialog() {
        onPause();
        if (invalidCodeDialog == null || invalidCodeDialog.isShowing() == false) {
            invalidCodeDialog = DialogUtils.showResMessage(activity,
                    /*resId*/ R.string.invalid_code,
                    /*btn string*/R.string.ok);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    /**
     * Shown by handleDeviceList when no owned device of type 15, 16 or 30 was found.
     */
    protected void showBeamRequiredDialog() {
        onPause();
        if (beamDialog == null || beamDialog.isShowing() == false) {
            beamDialog = DialogUtils.showResMessage(activity,
                    /*resId*/ R.string.txt_adddev_type_automatic_need_beam,
                    /*btn string*/R.string.ok);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onResume();
    }

    public void catch_(Result result, Bitmap barcode) {
        // Every space is removed before the empty check, so "ABC 123" becomes "ABC123" and text
        // made only of spaces counts as empty.
        String code = result.getText().replace(" ", "");

        if (TextUtils.isEmpty(code)) {
            showInvalidCodeDialog();
        } else {
            Logger.info(code);
            handleQrContent(code);
        }
    }

    protected void handleQrContent(String code) {
        // The brace test runs first, so any text containing "{" takes the JSON path whatever its
        // length. Keys are tried in the order sku, cm, meqr, so an object with both sku and cm is
        // looked up by sku. A cm value that is not a number raises JSONException and shows the
        // invalid-code dialog.
        if (code.contains("{")) {
            try {
                JSONObject json = new JSONObject(code);
                if (json.has("sku")) {
                    requestAddDevice(json.getString("sku"), null);
                } else if (json.has("cm")) {
                    // Written straight onto the shared addState, so the value stays there for
                    // later lookups that do not return add_mode.
                    addState.add_mode = json.getInt("cm");
                    dispatchAddMode(addState);
                } else if (json.has("meqr")) {
                    showUpdateAppDialog();
                } else {
                    showInvalidCodeDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showInvalidCodeDialog();
            }
        } else if (code.length() == 15) {
            requestAddDevice(null, code);
        } else {
            showInvalidCodeDialog();
        }
    }

    /*
	 * 发送二维码给服务器,查询设备
	 */
    protected void requestAddDevice(String sku, String code) {

        // handleQrContent passes exactly one of sku and code, with the other null.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceRequests.searchDevice(sku, code, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject json) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                Logger.info("resultCode = " + resultCode);

                if (ResultUtils.isSuccess(resultCode)) {
                    // 获取成功
                    try {
                        // A success without data only dismisses the loading dialog. Each field is
                        // copied only when present, so absent fields keep the values addState
                        // already had. For example, a reply with add_mode 1002 and no token leaves
                        // adding_token unchanged and starts the Bluetooth scan.
                        if (json.has("data")) {

                            JSONObject data = json.getJSONObject("data");
                            if(data != null){
                                if(data.has("adding_token"))
                                    addState.adding_token = data.getString("adding_token");

                                if (data.has("add_mode"))
                                    addState.add_mode = data.getInt("add_mode");

                                if (data.has("is_support_5G"))
                                    addState.is_support_5G = data.getInt("is_support_5G");

                                if(data.has("product_url"))
                                    addState.product_url = data.getString("product_url");

                                if(data.has("brightness"))
                                    addState.brightness = data.getInt("brightness");

                                if(data.has("distance"))
                                    addState.distance = data.getInt("distance");
                            }

                            dispatchAddMode(addState);
                        }
                    } catch (JSONException e) {
                        // A malformed field stops the copy and skips dispatch; the error is only
                        // printed.
                        e.printStackTrace();
                    }
                } else {
                    // Any non-success code shows the error message that ResultUtils maps from it.
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stops a running Bluetooth scan and dismisses a pending loading dialog, so neither
        // outlives the view.
        super.onDestroyView();

        if(staticSearch != null){
            staticSearch.stopScan();
            staticSearch = null;
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
