package com.cydedex.ui.devadd.secondmode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.WifiConfigFragment;

/**
 * Add mode 2: the device takes the Wi-Fi details by smart link. The user powers it up, then
 * enters the Wi-Fi details (WifiConfigFragment) that smart link sends to it.
 */
public class SecondModeFragment extends AddDevBaseFragment implements View.OnClickListener {

    public static SecondModeFragment newInstance(AddDevState addState) {
        SecondModeFragment fragment = new SecondModeFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_power_up, null);
    }

    @Override
    protected void initView() {
        setTitle(R.string.txt_home_add_device);
        ((ImageView) findView(R.id.iv_power_up)).setImageResource(R.drawable.adddev_wireless_power);
        ((TextView) findView(R.id.tv_content)).setText(R.string.txt_adddev_wireless_power_up);
        findView(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Smart link sends the network the phone is on, so the phone must be on Wi-Fi.
        if (AppUtils.isConnectedToWifi(context)) {
            startFragment(WifiConfigFragment.newInstance(addState), true);
        } else {
            showWifiSwitchDialog(true);
        }
    }
}
