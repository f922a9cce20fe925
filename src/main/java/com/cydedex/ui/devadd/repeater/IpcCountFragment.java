/*
 * Lets the user choose how many devices, from 1 to 255, to add behind the repeater picked earlier.
 * It then calls DeviceRequests.getDeviceList and, on success, moves on to WifiConnectFragment. The
 * chosen number lives in the count field and is copied into the shared addState only when submit
 * is pressed, so the plus and minus buttons change nothing outside this page. initViews wires all
 * three buttons to one listener that branches on the view id. requestAddDevices reads the first
 * entry of addState.repeaterList, which RepeaterListFragment has already narrowed to the single
 * selected repeater.
 */
package com.cydedex.ui.devadd.repeater;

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
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.List;

@SuppressLint("ValidFragment")
public class IpcCountFragment extends AddDevBaseFragment {
    protected View submitButton;
    protected View plusButton;
    protected View minusButton;
    protected TextView countText;

    private int count = 1;
    private Dialog loadingDialog;

    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_minus:
                    // Keeps the lower bound: at count 1 the minus button does nothing, so a zero
                    // or negative count never reaches addState.
                    if (1 < count) {
                        --count;
                        countText.setText("" + count);
                    }
                    break;
                case R.id.iv_plus:
                    // Keeps the upper bound at 255: pressing plus at 255 leaves the value
                    // unchanged.
                    if (count < 255) {
                        ++count;
                        countText.setText("" + count);
                    }
                    break;
                case R.id.btn_submit:
                    addState.totalDeviceCount = count;
                    requestAddDevices();
                    break;
            }
        }
    };

    /**
     * Nulls the field after dismissing, so a second call, or a call made when no dialog is
     * showing, does nothing.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public static IpcCountFragment newInstance(AddDevState state) {
        Logger.logLocation();
        IpcCountFragment fragment = new IpcCountFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void requestAddDevices() {
        // Shows a loading dialog, passing false. The request callback dismisses it before it
        // handles either result.
        loadingDialog = DialogUtils.showLoadingDialogCancelable(getActivity(),false);

        DeviceItem deviceItem = addState.repeaterList.get(0);
        addState.is_new_platform_dev = deviceItem.isNewPlatformDevice();
        // Counts the repeater's existing channels from its passive_device list, or 0 when the list
        // is null. WifiConnectFragment subtracts this from the reported device_channel so that
        // only newly added devices are counted.
        addState.oldDeviceChannel = (deviceItem.passive_device != null) ? deviceItem.passive_device.size() : 0;
        DeviceRequests.getDeviceList(
                addState.is_new_platform_dev,
                addState.totalDeviceCount,
                deviceItem.physical_id, new ApiCallbacks.ListCallback<JsonItem>() {
                    @Override
                    public void onResult(int rcode, List<JsonItem> result, String strResult) {
                        dismissLoading();
                        // Any non-success code shows one fixed error toast and leaves the user on
                        // this page, where pressing submit sends the request again.
                        if (ResultUtils.isSuccess(rcode)) {
                            startFragment(WifiConnectFragment.newInstance(addState),true);
                        } else {
                            AppUtil.showShortToastRes(R.string.errcode_100100107);
                        }
                    }
                });
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        submitButton = findView(R.id.btn_submit);
        plusButton = findView(R.id.iv_plus);
        minusButton = findView(R.id.iv_minus);
        countText = (TextView) findView(R.id.tv_count);

        // Shows the starting value of 1. A new instance, such as the one the retry dialog in
        // WifiConnectFragment opens, starts again at 1.
        countText.setText("" + count);

        submitButton.setOnClickListener(clickListener);
        plusButton.setOnClickListener(clickListener);
        minusButton.setOnClickListener(clickListener);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_ipc_count, null);
    }

}
