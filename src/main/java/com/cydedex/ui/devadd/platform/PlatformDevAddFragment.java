/*
 * Gives two ways on from the kit's add step. Skip goes straight to FinishFragment. Search shows a
 * loading dialog, starts a scan, and then replaces this screen with NoDeviceFoundFragment or
 * DeviceFoundFragment, depending on what the scan returns. The scanner is kept in a field so that
 * onDestroyView can stop it, and a result that arrives after the fragment is no longer active is
 * dropped. Both next screens get the same addState this fragment was built with.
 */
package com.cydedex.ui.devadd.platform;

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
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.DeviceFoundFragment;
import com.cydedex.ui.devadd.NoDeviceFoundFragment;
import com.cydedex.ui.devadd.scan.FinishFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The kit's own device is added (addState.kit_type_bit tells a kit): the kit's other devices are
 * found by a LAN search and added from the found list, or the user finishes here.
 */
public class PlatformDevAddFragment extends AddDevBaseFragment implements View.OnClickListener {

    /**
     * Null until search is tapped. It is set again on each search and cleared in onDestroyView
     * once the scan is stopped.
     */
    private BluetoothHelper scanner;

    /**
     * Puts addState into the arguments under "status_info", the key that every add-flow fragment
     * in this document uses.
     */
    public static PlatformDevAddFragment newInstance(AddDevState addState) {
        PlatformDevAddFragment fragment = new PlatformDevAddFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_devadd_platform_add, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        findView(R.id.btn_search_devices).setOnClickListener(this);
        findView(R.id.tv_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the skip view and the search button get this listener, so any other click is taken
        // as a search.
        if (v.getId() == R.id.tv_skip) {
            startFragment(FinishFragment.newInstance(addState), true);
            return;
        }
        // The dialog is dismissed first in the callback, before the isActive check, so it closes
        // even when the result comes too late to use.
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        scanner = new BluetoothHelper();
        scanner.startScan(new BluetoothHelper.ScanResultCallback() {
            @Override
            public void onResult(List<AddDevInfo> list) {
                dialog.dismiss();
                if (!isActive()) return;
                // When nothing is found, NoDeviceFoundFragment gets a fresh empty list rather than
                // the scan's own list.
                if (AppUtils.isListEmpty(list)) {
                    replaceFragment(NoDeviceFoundFragment.newInstance(addState, new ArrayList<AddDevInfo>()), true);
                } else {
                    // The found list is copied into a new ArrayList before it is handed on, so the
                    // next screen does not hold the scanner's list.
                    replaceFragment(DeviceFoundFragment.newInstance(addState, new ArrayList<>(list), true), true);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The null check covers leaving the screen without ever tapping search.
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
        super.onDestroyView();
    }
}
