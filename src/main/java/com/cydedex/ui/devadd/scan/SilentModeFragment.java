/*
 * Shows a turn-off-silent-mode page whose next button moves on to QrWifiSsidFragment only while
 * the phone is on Wi-Fi, and otherwise shows a dialog asking to connect to a wireless network.
 */
package com.cydedex.ui.devadd.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.devadd.AddDevBaseFragment;

public class SilentModeFragment extends AddDevBaseFragment implements View.OnClickListener {
    private View nextButton;

    /**
     * Stores the add-device state under "status_info", the same key the other scan pages use.
     */
    public static SilentModeFragment newInstance(AddDevState addState) {
        SilentModeFragment fragment = new SilentModeFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initImmersionBar(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_turn_off_silent, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                // The Wi-Fi check runs on each tap, so after connecting the user can tap again
                // without leaving the page.
                if (AppUtils.isConnectedToWifi(activity)) {
                    addFragment(QrWifiSsidFragment.newInstance(addState), true);
                } else {
                    DialogUtils.showResMessage(activity, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
                }
                break;
            default:
                break;
        }
    }
}
