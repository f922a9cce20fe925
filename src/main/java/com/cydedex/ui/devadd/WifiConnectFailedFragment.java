/*
 * Shows the page that ends a failed Wi-Fi setup attempt, with a cancel button that closes the page
 * and a support button that opens help. The detailed failure text appears only when
 * addState.errorCode is 1, the value WifiConnectFragment sets after its last retry.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.WebNavigator;

@SuppressLint("ValidFragment")
public class WifiConnectFailedFragment extends AddDevBaseFragment {

    protected View failedContent;
    protected TextView cancelButton;
    protected TextView supportButton;

    public static WifiConnectFailedFragment newInstance(AddDevState state) {
        Logger.logLocation();

        WifiConnectFailedFragment fragment = new WifiConnectFailedFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", state);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_failed, null);
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        // Reads failedContent, which setupViews looks up, so the views must be set up before this
        // runs.
        if (addState.errorCode == 1) {
            failedContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupViews() {
        if (addState.isWireless()) {
            setTitle(R.string.title_adddev_add_wireless);
        } else if (addState.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else if (addState.isAccessory()) {
            setTitle(R.string.title_adddev_add_accessory);
        }

        failedContent = findView(R.id.ll_failed_content);
        cancelButton = findView(R.id.btn_cancel);
        supportButton = findView(R.id.btn_support);

        cancelButton.setOnClickListener(clickListener);
        supportButton.setOnClickListener(clickListener);
    }

    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    closePage();
                    break;
                case R.id.btn_support:
                    // One product variant gets live chat and every other variant gets the help and
                    // support page. Either way finish() follows, unlike cancel, which calls only
                    // closePage.
                    if(AppConfig.isProductVariantSix()){
                        WebNavigator.openLiveChatWithUrl(activity);
                    }else {
                        WebNavigator.openHelpAndSupport(activity);
                    }
                    finish();
                    break;
            }
        }
    };
}
