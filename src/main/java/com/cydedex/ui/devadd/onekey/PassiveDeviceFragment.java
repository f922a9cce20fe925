/*
 * Lets the user pick how many devices to add, from 1 to 255, and then prepares the repeater
 * binding step of one-key adding. On submit, the picked count becomes addState.totalDeviceCount.
 * When it is above 1, two requests run in parallel: one checks the device list for a new-platform
 * NVR, the other checks the devices being added for a type-1 entry. The first request to find one
 * takes one off count. Shared flags let the pair call proceedToBind at most once, and it runs
 * either on a find or once both requests have answered. proceedToBind stores count as
 * wirelessDeviceCount and asks each repeater for its device list before moving on to
 * WifiConnectFragment.
 */
package com.cydedex.ui.devadd.onekey;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class PassiveDeviceFragment extends AddDevBaseFragment implements View.OnClickListener {
    protected View submitButton;
    protected View minusButton;
    protected View plusButton;
    protected TextView countText;
    /**
     * Kept within 1..255 by the minus and plus buttons; it can drop by one more when an NVR is
     * found during the search.
     */
    private int count = 1;
    private Dialog loadingDialog = null;
    /**
     * Set when the device-list request has answered, whatever its status.
     */
    private boolean mIsCompleted = false;
    /**
     * Set when the device-list response held a new-platform NVR.
     */
    private boolean mNvrIsOk = false;
    /**
     * Set when the adding-list response held an entry with device_type 1.
     */
    private boolean mAddingIsOk = false;
    /**
     * Set when the adding-list request has answered, whatever its status; it pairs with
     * mIsCompleted.
     */
    private boolean mCountException = false;
    /**
     * Never reset, so whichever callback proceeds first blocks the other from calling
     * proceedToBind again.
     */
    private boolean mFinished = false;
    private boolean needNext = true;

    /**
     * Nulling the field makes a second call a no-op and frees the slot for the next dialog.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Puts the shared add-device state under "status_info", the argument key every fragment of
     * this flow uses.
     */
    public static PassiveDeviceFragment newInstance(AddDevState info) {
        Logger.logLocation();
        PassiveDeviceFragment fragment = new PassiveDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {}

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

    @Override
    protected void initView() {
        setTitle(R.string.title_add_device_mode_one_key);
        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countText = (TextView) findView(R.id.tv_count);
        countText.setText("" + count);

        submitButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_minus:
                if (1 < count) {
                    count -= 1;
                    countText.setText("" + count);
                }
                break;
            case R.id.iv_plus:
                if (count < 255) {
                    count += 1;
                    countText.setText("" + count);
                }
                break;
            case R.id.btn_submit:
                if (!isActive()) {
                    return;
                }
                // The total is saved before any NVR adjustment, so WifiConnectFragment waits for
                // the hub NVR as well as the other devices.
                addState.totalDeviceCount = count;
                // A single device skips the NVR search, so count 1 goes straight on with
                // wirelessDeviceCount 1.
                if (count > 1) {
                    searchNvrDevices();
                } else {
                    proceedToBind();
                }
                break;
        }
    }

    protected void searchNvrDevices() {
        // One dialog covers both requests; the callback that finishes the search dismisses it.
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);
        DeviceRequests.loadDevicePage(0, 300, 1, new DeviceRequests.DeviceListListener() {
            @Override
            public void onDevicesLoaded(int status, List<DeviceItem> itemList, int totalCount) {
                if (!isActive()) {
                    return;
                }

                if (ResultUtils.isSuccess(status)) {
                    if (!AppUtils.isListEmpty(itemList)) {
                        boolean isNvr = false;
                        for (DeviceItem item : itemList) {
                            if (item.isNewPlatformDevice() && item.isNvr()) {
                                isNvr = true;
                                break;
                            }
                        }
                        if (isNvr) {
                            // The other flag stops a second decrement, so count drops by one at
                            // most. For example, if 4 is picked and both requests find an NVR, the
                            // first to answer makes it 3 and the second leaves it at 3.
                            if (!mAddingIsOk && count > 1) {
                                count -= 1;
                            }
                            mNvrIsOk = true;
                        }
                    }
                }
                // Set even on a failed status or an empty list, so a failed request still counts
                // as answered.
                mIsCompleted = true;
                // Proceeds as soon as either request found an NVR, or once both have answered
                // without one.
                if (mNvrIsOk || mAddingIsOk || mIsCompleted&&mCountException) {
                    if (!mFinished) {
                        mFinished = true;
                        dismissLoadingDialog();
                        proceedToBind();
                    }
                }
            }
        });

        DeviceRequests.getAddingDevices(true, new ApiCallbacks.AddingDeviceCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int status, List<AddingDeviceItem> itemList, int totalCount) {
                if (!isActive()) {
                    return;
                }

                if (ResultUtils.isSuccess(status)) {
                    if (!AppUtils.isListEmpty(itemList)) {
                        boolean isNvr = false;
                        for (AddingDeviceItem item : itemList) {
                            // In this flow, device_type 1 is handled the same way as an NVR found
                            // in the device list.
                            if (item.device_type == 1) {
                                isNvr = true;
                                break;
                            }
                        }
                        if (isNvr) {
                            if (!mNvrIsOk && count > 1) {
                                count -= 1;
                            }
                            mAddingIsOk = true;
                        }
                    }
                }
                // Marks this request as answered; together with mIsCompleted it lets the search
                // finish when neither request found an NVR.
                mCountException = true;
                if (mNvrIsOk || mAddingIsOk || mIsCompleted && mCountException) {
                    if (!mFinished) {
                        mFinished = true;
                        dismissLoadingDialog();
                        proceedToBind();
                    }
                }
            }
        });
    }

    protected void proceedToBind() {
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(), true);
        addState.wirelessDeviceCount = count;
        // Sends one device-list request per entry in addState.repeaterList, each carrying the same
        // wirelessDeviceCount.
        for (int i = 0; i < addState.repeaterList.size(); i++) {
            DeviceItem item = addState.repeaterList.get(i);
            // Overwritten on each pass, so after the loop it holds the value for the last
            // repeater; WifiConnectFragment reads it to decide whether to poll the device list.
            addState.is_new_platform_dev = item.isNewPlatformDevice();
            DeviceRequests.getDeviceList(addState.is_new_platform_dev,
                    addState.wirelessDeviceCount, item.physical_id, new ApiCallbacks.ListCallback<JsonItem>() {
                        @Override
                        public void onResult(int status, List<JsonItem> list, String nexturl) {
                            if (!isActive()) {
                                return;
                            }
                            // Every response dismisses the dialog; after the first one the field
                            // is null and later calls do nothing.
                            dismissLoadingDialog();
                            if (ResultUtils.isSuccess(status)) {
                                // needNext lets only the first successful repeater response
                                // navigate, and later ones are ignored.
                                if (needNext) {
                                    needNext = false;
                                    replaceFragment(WifiConnectFragment.newInstance(addState), true);
                                }
                            } else {
                                // A failed response only shows an error toast and does not
                                // navigate.
                                AppUtil.showShortToastRes(R.string.errcode_100100107);
                            }
                        }
                    });
        }
    }
}
