/*
 * Shows a repeater's MAC and IP address, opens its connected-devices list and sends it a reboot
 * command. The device record arrives in the arguments from newInstance. A reboot tap shows a
 * loading dialog, replaces any earlier DeviceAccSetEngine with a new one for the physical id,
 * registers accSetCallback and sends command (2, 0). The callback acts only on responses of type
 * 23: it closes the dialog, then on success shows a toast and a confirm dialog whose OK finishes
 * the host activity, and on failure shows a failure toast. onDestroyView destroys the engine and
 * closes the dialog.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

@SuppressLint("ValidFragment")
public class RepeaterFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem deviceItem;

    private TextTextItemView macAddressView;
    private TextTextItemView ipAddressView;
    private View connectedDevicesView;
    private View rebootButton;

    private Dialog loadingDialog = null;
    private DeviceAccSetEngine accSetEngine = null;

    final DeviceAccSetEngine.ResponseListener accSetCallback = new DeviceAccSetEngine.ResponseListener() {
        @Override
        public void onResponse(int type, boolean result, String msg) {
            // Responses that arrive after isActive() turns false are dropped without touching the
            // UI.
            if (!isActive())
                return;

            // Other response types are ignored and leave the loading dialog open.
            if (type == 23) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (result) {
                    // 操作成功
                    AppUtil.showShortToastRes(R.string.tip_operation_success);

                    // The confirm dialog's OK button closes the whole host activity, not just this
                    // fragment.
                    DialogUtils.showResMessageConfirm(hostActivity, R.string.dlg_txt_repeater_reboot_hint,
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    hostActivity.finish();
                                }
                            });
                } else {
                    AppUtil.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        }
    };

    public RepeaterFragment() {

    }

    public static RepeaterFragment newInstance(DeviceItem deviceItem) {
        final RepeaterFragment fragment = new RepeaterFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.fragment_repeater, null);
        return rootView;
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_setting_item_repeater);
    }

    @Override
    protected void initViews() {
        macAddressView = (TextTextItemView) findView(R.id.tv_repeater_mac_address);
        ipAddressView = (TextTextItemView) findView(R.id.tv_repeater_ip_address);
        connectedDevicesView = findView(R.id.rl_connected_devices);
        rebootButton = findView(R.id.btn_reboot_repeater);

        //绑定信息
        if (!TextUtils.isEmpty(deviceItem.device_mac)) {
            macAddressView.setValueText(deviceItem.device_mac);
        }
        if (!TextUtils.isEmpty(deviceItem.upnp_ip)) {
            ipAddressView.setValueText(deviceItem.upnp_ip);
        }

        connectedDevicesView.setOnClickListener(this);
        rebootButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_connected_devices:
                startFragment(ConnectedDevicesFragment.newInstance(deviceItem));
                break;
            case R.id.btn_reboot_repeater:
                loadingDialog = DialogUtils.showLoadingDialogRes(hostActivity, R.string.txt_wait_loading);
                // An engine from an earlier tap is destroyed before the new one is made, so this
                // fragment holds at most one engine.
                if (accSetEngine != null) {
                    accSetEngine.destroy();
                }
                accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
                accSetEngine.setResponseListener(accSetCallback);
                // The reply to this command arrives in accSetCallback as response type 23.
                accSetEngine.sendCommand(2, 0);
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroyView() {
        // Tearing down here stops later callbacks from working on a destroyed view and closes a
        // dialog that is still showing.
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroyView();
    }
}
