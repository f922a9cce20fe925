/*
 * Waits for the devices chosen on IpcCountFragment to join the repeater by polling the server for
 * the repeater's status, with a one-shot timer as the limit. onViewCreated starts both timers.
 * Each poll tick calls queryDevice, which cancels both timers and moves to RepeaterResultFragment
 * once enough new channels are reported. If the timeout fires first, polling stops, and
 * addState.wifiTryTimes decides between a retry dialog that returns to IpcCountFragment and
 * WifiConnectFailedFragment. onDestroy cancels both timers so no timer callback outlives the page.
 */
package com.cydedex.ui.devadd.repeater;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.CommonIcons;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.api.DeviceRequests;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDevBaseFragment {
    private TextView foundText;
    private AnimateImage loadingImage;

    private DeviceItem foundDevice;
    private CountdownTimer timeoutTimer;
    private CountdownTimer pollTimer;

    /**
     * Runs on each tick of pollTimer. Each tick sends one status query.
     */
    private CountdownTimer.TimerCallback pollCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int nSecond) {
            queryDevice();
        }
    };
    /**
     * 自动设置等待时间超时后的动作
     **/
    private CountdownTimer.TimerCallback timeoutCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerId) {
            // Returns without counting a try when the page is no longer active.
            if (!isActive()) return;

            if (pollTimer != null) {
                // Stops polling.
                pollTimer.cancel();
            }

            // Two timeouts in a row end in failure. The first raises wifiTryTimes from 0 to 1 and
            // offers a retry. The second raises it to 2, resets it to 0 and opens the failure
            // page. The counter lives in addState, so it survives the trip back through
            // IpcCountFragment.
            ++addState.wifiTryTimes;
            // 失败页面
            if (2 <= addState.wifiTryTimes) {
                addState.wifiTryTimes = 0;
                startFragment(WifiConnectFailedFragment.newInstance(addState),true);
            } else {
                // The dialog is created with false, and its only button starts a new
                // IpcCountFragment that shares the same addState.
                DialogUtils.showResMessageWithListener(getActivity(),
                        R.string.dlg_repeater_wifi_connect_again_detail, R.string.try_again, false, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startFragment(IpcCountFragment.newInstance(addState),true);
                            }
                        });
            }
        }
    };

    private void queryDevice() {
        DeviceRequests.getDeviceStatusList(addState.repeaterList.get(0).physical_id,
                new HttpCallbacks.HttpResultListener() {
                    @Override
                    public void onHttpResult(int rcode, JSONObject result) {
                        // Ignores a response that arrives after the page is gone.
                        if (!isActive()) return;

                        if (ResultUtils.isSuccess(rcode)) {
                            try {
                                // Reads only the first element of the data array, as the status of
                                // the one repeater that was queried.
                                final JSONObject data = result.getJSONArray("data").getJSONObject(0);
                                foundDevice = DeviceItem.createFromJson(data);
                                foundText.setText(getString(R.string.txt_adddev_device_found_tip,
                                        foundDevice.device_channel - addState.oldDeviceChannel));
                                // Succeeds when the number of new channels reaches the requested
                                // count. Example: with oldDeviceChannel 4 and totalDeviceCount 2,
                                // a device_channel of 5 gives 1, so polling continues, while 6
                                // gives 2 and the flow moves on.
                                if (foundDevice.device_channel - addState.oldDeviceChannel >= addState.totalDeviceCount) {
                                    if (timeoutTimer != null) {
                                        timeoutTimer.cancel();
                                    }

                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                    }

                                    // Replaces the stored repeater with the queried one so that
                                    // RepeaterResultFragment reads the updated device_channel.
                                    addState.repeaterList.set(0,foundDevice);
                                    startFragment(RepeaterResultFragment.newInstance(addState),true);
                                }
                            } catch (JSONException e) {
                                // A malformed response is only logged; the timers are left
                                // running, so a later tick can still succeed.
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    public static WifiConnectFragment newInstance(AddDevBaseFragment.AddDevState state) {
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        pollTimer = new CountdownTimer();
        // Polling starts as soon as the page is set up. The isActive check in queryDevice covers
        // ticks that land after the page has gone.
        pollTimer.start(pollCallback, 1000, 3000);

        timeoutTimer = new CountdownTimer();
        // One-shot timeout of 5 * 60 * 1000 (300000). If it fires before queryDevice has cancelled
        // it, timeoutCallback stops polling and counts a failed try.
        timeoutTimer.startOnce(timeoutCallback,5 * 60 * 1000);
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.title_add_device_mode_one_key);

        foundText = (TextView) findView(R.id.tv_device_found);
        loadingImage = (AnimateImage) findView(R.id.piv_content);
        loadingImage.setImageResources(CommonIcons.LOADING_FRAMES);
        loadingImage.startAnimation(750);
        foundText.setText("");
    }

    @Override
    public void onDestroy() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // stopAnimation relies on initViews having already set loadingImage.
        loadingImage.stopAnimation();
        super.onDestroy();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }
}
