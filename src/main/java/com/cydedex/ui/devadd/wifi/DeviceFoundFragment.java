/*
 * Builds the step from addState and an optional home SSID, and shows that SSID in the hint only
 * when it is not empty. On Next it picks the Wi-Fi input screen by addState.is_support_5G. A value
 * of 1 leads to ZinkWifiInput5gFragment, and any other value leads to ZinkWifiInputFragment.
 */
package com.cydedex.ui.devadd.wifi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.ui.devadd.AddDevBaseFragment;

/**
 * The phone has joined the device's own access point: the device is found, and the next step
 * sends it the home Wi-Fi (the network the phone was on before, when known, is named).
 */
public class DeviceFoundFragment extends AddDevBaseFragment implements View.OnClickListener {

    /**
     * Passes a null SSID, so the hint keeps the text from its layout.
     */
    public static DeviceFoundFragment newInstance(AddDevState addState) {
        return newInstance(addState, null);
    }

    public static DeviceFoundFragment newInstance(AddDevState addState, String homeSsid) {
        DeviceFoundFragment fragment = new DeviceFoundFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        args.putString("extra_ssid", homeSsid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_devadd_ap_device_found, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        String ssid = stringFromArguments("extra_ssid");
        TextView hintText = (TextView) findView(R.id.tv_found_hint);
        if (!TextUtils.isEmpty(ssid)) {
            // Every double quote is removed before formatting, so an SSID stored with surrounding
            // quote marks, as Android reports it, shows as the bare name.
            hintText.setText(getString(R.string.txt_adddev_ap_found_ssid, ssid.replace("\"", "")));
        }
        findView(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (addState.is_support_5G == 1) {
            replaceFragment(ZinkWifiInput5gFragment.newInstance(addState, 1), true);
        } else {
            replaceFragment(ZinkWifiInputFragment.newInstance(addState), true);
        }
    }
}
