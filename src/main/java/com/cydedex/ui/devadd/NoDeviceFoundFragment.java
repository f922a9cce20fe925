/*
 * Offers two actions. Quit calls closePage, and any other click starts a new scan under a loading
 * dialog. A non-empty result replaces this page with DeviceFoundFragment, with every addable
 * device ticked. An empty result only closes the dialog and leaves the user here to try again.
 */
package com.cydedex.ui.devadd;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Told when a LAN search found no device that can be added: the user checks the device's power
 * and cable and searches again.
 */
public class NoDeviceFoundFragment extends AddDevBaseFragment implements View.OnClickListener {

    public static NoDeviceFoundFragment newInstance(AddDevState addState, ArrayList<AddDevInfo> devices) {
        NoDeviceFoundFragment fragment = new NoDeviceFoundFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        args.putParcelableArrayList("device_list", devices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_devadd_no_device_found, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        findView(R.id.btn_search_again).setOnClickListener(this);
        findView(R.id.tv_quit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the quit and search-again views get this listener, so any click that is not quit is
        // a search.
        if (v.getId() == R.id.tv_quit) {
            closePage();
            return;
        }
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        new BluetoothHelper().startScan(new BluetoothHelper.ScanResultCallback() {
            @Override
            public void onResult(List<AddDevInfo> list) {
                if (!isActive()) return;
                dialog.dismiss();
                // On an empty result nothing changes, and the same button can be pressed again.
                if (!AppUtils.isListEmpty(list)) {
                    replaceFragment(DeviceFoundFragment.newInstance(addState, new ArrayList<>(list), true), false);
                }
            }
        });
    }
}
