package com.cydedex.ui.devadd.thirdmode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.p.WifiConfigFragment;

/**
 * Add mode 3: the device takes the Wi-Fi details the Ezlink way, from a QR code the phone shows
 * and then a LAN listen. The user powers the one device up and goes on to the Wi-Fi details.
 */
public class ThirdModeFragment extends AddDevBaseFragment implements View.OnClickListener {

    public static ThirdModeFragment newInstance(AddDevState addState) {
        ThirdModeFragment fragment = new ThirdModeFragment();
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
        setTitle(R.string.title_ezlink);
        ((ImageView) findView(R.id.iv_power_up)).setImageResource(R.drawable.icon_ezlink_power_up_1);
        ((TextView) findView(R.id.tv_content)).setText(R.string.tips_ezlink_power_up_1);
        findView(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // As on EzlinkPowerUpFragment: the Wi-Fi details are read from the phone's network.
        if (AppUtils.isConnectedToWifi(context)) {
            startFragment(WifiConfigFragment.newInstance(addState, 1), true);
        } else {
            DialogUtils.showResMessage(context, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
        }
    }
}
