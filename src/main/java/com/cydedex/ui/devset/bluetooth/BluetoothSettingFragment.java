/*
 * Lets the user switch on Bluetooth on a device from a single button. A press runs a LAN-presence
 * check, then a Bluetooth start request, and on success opens the system Bluetooth settings. The
 * scanning flag blocks a second check while one is pending. The loading dialog opened at the start
 * is reused for both steps, and it is closed when either step fails or when the settings screen
 * opens.
 */
package com.cydedex.ui.devset.bluetooth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BluetoothSettingFragment extends BaseFragment {
    private DeviceItem device = null;

    private BluetoothHelper bluetoothHelper = null;

    private LoadingBtn bluetoothButton;
    private Dialog dialog;

    private boolean scanning = false;

    public static BluetoothSettingFragment newInstance(DeviceItem device) {
        BluetoothSettingFragment fragment = new BluetoothSettingFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // device is set in onCreate, which runs before view creation. Type 7 gets the ipc layout
        // and every other type gets the pt layout.
        if (device.type() != 7)
            return inflater.inflate(R.layout.fragment_set_bluetooth_pt, null);
        else
            return inflater.inflate(R.layout.fragment_set_bluetooth_ipc, null);
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        setTitle(R.string.title_devset_povit_bluetooth);
    }

    @Override
    protected void initViews() {
        // Whichever layout was inflated must contain a LoadingBtn with this id for the cast and
        // listener.
        bluetoothButton = (LoadingBtn)findView(R.id.config_bluetooth_setting);
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });
    }

    /**
     * Guarded by scanning so repeated presses don't overlap. An inactive fragment ignores the
     * result and leaves scanning set. Otherwise the flag clears first; an online device then moves
     * on to connectDevice, and any other result closes the dialog and shows the not-in-LAN
     * message.
     */
    protected void startScan() {
        if (scanning == false) {
            scanning = true;
            dialog = DialogUtils.showLoadingDialogRes(getContext(), R.string.txt_bluetooth_finding_device);
            bluetoothHelper = new BluetoothHelper();
            bluetoothHelper.checkLanOnline(device.physical_id, new BluetoothHelper.DeviceStateListener() {
                @Override
                public void onDeviceState(int result, boolean isLanOnline) {
                    if (!isActive()) return;

                    scanning = false;

                    if (ResultUtils.isSuccess(result) && isLanOnline) {
                        connectDevice();
                    } else {
                        if (dialog != null)
                            dialog.cancel();

                        DialogUtils.showResMessage(getContext(), R.string.txt_not_in_lan, R.string.ok);
                    }
                }
            });
        }
    }

    /**
     * Switches the open dialog to the starting message, then requests the Bluetooth start. Success
     * goes to the settings screen; failure closes the dialog and shows a toast with the device
     * name.
     */
    private void connectDevice() {
        if (dialog != null) {
            TextView tvMessage = (TextView)dialog.findViewById(R.id.tv_message);
            tvMessage.setText(R.string.txt_bluetooth_starting_device);
        }

        bluetoothHelper = new BluetoothHelper();
        bluetoothHelper.startBluetooth(device.physical_id, new BluetoothHelper.ConnectCallback() {
            @Override
            public void onConnectResult(int result, JSONObject data) {
                if (!isActive()) return;

                if (ResultUtils.isSuccess(result)) {
                    openBluetoothSettings();
                } else {
                    if (dialog != null)
                        dialog.cancel();

                    AppUtil.showShortToast(getString(R.string.txt_start_pivot_bluetooth_failed, device.device_name));
                }
            }
        });
    }

    private void openBluetoothSettings() {
        if (dialog != null)
            dialog.cancel();
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key matches newInstance. device must be set here before onCreateContentView reads
        // device.type().
        device = (DeviceItem)serializeFromArguments("device_item");
    }

}
