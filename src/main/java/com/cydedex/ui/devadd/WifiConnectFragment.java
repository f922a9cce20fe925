/*
 * Sends the Wi-Fi name and password to nearby devices through SmartLink and waits for them to
 * report back. onViewCreated starts a countdown and the SmartLink broadcast together. SmartLink
 * results and the countdown both feed handleSearchResult, which moves on to KitBindFragment once
 * enough devices are found or time runs out. When nothing is found it stops searching and either
 * offers a retry back to WifiConfigFragment or, after the second failed attempt, opens
 * WifiConnectFailedFragment.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.CommonIcons;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.config.ResultUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;
import com.evdavel.wifi.SmartLink;

import java.util.ArrayList;
import java.util.List;

/**
 * @class WifiConnectFragment
 * @brief This is use to let device connect to wifi
 */
@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDevBaseFragment {

    private AnimateImage animateImage;
    private TextView foundTipView;

    private String password;
    private String ssid;
    private CountdownTimer timer;
    private ArrayList<AddDevInfo> foundDevices;

    public static WifiConnectFragment newInstance(AddDevState state, String ssid, String password) {
        Logger.logLocation();

        WifiConnectFragment fragment = new WifiConnectFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", state);
        args.putString("ssid", ssid);
        args.putString("pwd", password);
        fragment.setArguments(args);

        return fragment;
    }

    protected void retryConfig() {
        // wifiTryTimes lives in addState and so carries across fragments. Example starting from 0:
        // the first failure makes it 1 and shows the try-again dialog; the second makes it 2, sets
        // errorCode to 1 and opens the failed page, which shows its detailed text for that code.
        if (++addState.wifiTryTimes >= 2) {
            addState.errorCode = 1;
            startFragment(WifiConnectFailedFragment.newInstance(addState), true);
        } else {
            DialogUtils.showResMessageWithListener(activity,
                    R.string.dlg_adddev_wifi_config_failed, R.string.try_again, false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startFragment(WifiConfigFragment.newInstance(addState), true);
                            }
                        }
                    });
        }
    }

    protected void handleSearchResult(boolean timeout) {
        // timeout is true both for the countdown and for a SmartLink error. An empty result
        // without a timeout keeps waiting.
        if (AppUtils.isListEmpty(foundDevices)) {
            if (timeout) {
                SmartLink.stop();
                timer.cancel(timerCallback);
                retryConfig();
            }
        } else {
            String tipText = getString(R.string.txt_adddev_device_found_tip, foundDevices.size());

            if (foundDevices.size() <= 1) {
                // Switches the plural wording to singular when at most one device is found; it
                // takes effect only when the text contains exactly devices are.
                tipText = tipText.replace("devices are", "device is");
            }
            foundTipView.setText(tipText);

            // Moves on early once the count reaches addState.totalDeviceCount. For example, when 2
            // devices are expected, a result with 2 proceeds at once, while a result with 1 waits
            // for more devices or for the timeout.
            if (timeout || addState.totalDeviceCount <= foundDevices.size()) {
                SmartLink.stop();
                timer.cancel(timerCallback);
                startFragment(KitBindFragment.newInstance(addState, foundDevices), true);
            }
        }
    }

    final CountdownTimer.TimerCallback timerCallback = new CountdownTimer.TimerCallback() {

        @Override
        public void onTimer(int duration) {
            // The countdown may fire after the fragment has gone; it is ignored then.
            if (!isActive())
                return;

            handleSearchResult(true);
        }
    };

    final SmartLink.OnRespondListener smartLinkListener = new SmartLink.OnRespondListener() {

        @Override
        public void onResult(int result, List<AddDevInfo> list) {
            if (!isActive())
                return;

            if (ResultUtils.isSuccess(result)) {
                // Expects SmartLink to hand over an ArrayList, otherwise the cast throws. Each
                // successful report replaces the earlier list.
                foundDevices = (ArrayList<AddDevInfo>) (list);
                handleSearchResult(false);

            } else {
                // A failed report is handled like a timeout and ends the search.
                handleSearchResult(true);
            }
        }

    };

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {

        timer = new CountdownTimer();
        // The timer and SmartLink start together, so the countdown bounds the whole search.
        timer.start(timerCallback, 100000L);
        SmartLink.start(ssid, password, smartLinkListener);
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

        foundTipView = findView(R.id.tv_device_found);
        animateImage = (AnimateImage) findView(R.id.piv_content);

        animateImage.setImageResources(CommonIcons.LOADING_FRAMES);
        animateImage.startAnimation(750);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in onCreate, which comes before view creation, so both values are set before
        // onViewCreated starts SmartLink.
        ssid = stringFromArguments("ssid");
        password = stringFromArguments("pwd");
    }

    @Override
    public void onDestroy() {
        // Stops everything that onViewCreated and setupViews started, so no timer callback,
        // broadcast or animation outlives the fragment.
        timer.cancel(timerCallback);
        timer = null;
        SmartLink.stop();
        animateImage.stopAnimation();

        super.onDestroy();
    }
}
