/*
 * Two timers drive the page: pollTimer asks the server for new accessories every 3 s, and
 * timeoutTimer fires once after 60 s. The found flag decides between them. The first successful
 * poll with a non-empty list sets it and stops both timers, and every poll and timeout callback
 * returns at once while it is set. That poll sends all new accessories to the hub in one request.
 * Success ends on FinishFragment, while failure clears found and starts both timers again from
 * zero.
 */
package com.cydedex.ui.devadd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.common.CommonIcons;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.scan.FinishFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub (addState.devId) is pairing, as SelectDeviceFragment asked it to: the user sets the
 * accessory to pair, and the accessories the hub reports as new are added to it. Polls every 3 s;
 * after 60 s without one, the flow ends on the failed page with ERR_ACC_EMPTY. A failed add
 * starts the wait again.
 */
public class RemoteSettingFragment extends AddDevBaseFragment {

    private AnimateImage loadingImage;
    private CountdownTimer pollTimer;
    private CountdownTimer timeoutTimer;
    /**
     * Set by the first poll that returns accessories. It blocks further polls and the timeout
     * until an add fails.
     */
    private boolean found = false;

    public static RemoteSettingFragment newInstance(AddDevState addState) {
        RemoteSettingFragment fragment = new RemoteSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        fragment.setArguments(args);
        return fragment;
    }

    private final CountdownTimer.TimerCallback pollCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerId) {
            pollNewAccessories();
        }
    };

    private final CountdownTimer.TimerCallback timeoutCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerId) {
            // A poll that found accessories just before the timeout keeps the page open while its
            // add request runs.
            if (!isActive() || found) {
                return;
            }
            stopTimers();
            // The error code travels to AddDevFailedFragment inside addState, so it is set before
            // the state is handed over.
            addState.errorCode = AddDevState.ERR_ACC_EMPTY;
            replaceFragment(AddDevFailedFragment.newInstance(addState), true);
        }
    };

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }

    @Override
    protected void initView() {
        setTitle(R.string.title_adddev_add_accessory);
        ((TextView) findView(R.id.tv_device_found)).setText(R.string.txt_adddev_remote_pair_tip);
        loadingImage = (AnimateImage) findView(R.id.piv_content);
        loadingImage.setImageResources(CommonIcons.LOADING_FRAMES);
        loadingImage.startAnimation(750L);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        pollTimer = new CountdownTimer();
        // The first poll comes after 3 s and then one every 3 s, which gives about 20 polls (at 3,
        // 6, … 60 s) before the timeout.
        pollTimer.start(pollCallback, 3000, 3000);
        timeoutTimer = new CountdownTimer();
        timeoutTimer.startOnce(timeoutCallback, 60 * 1000);
    }

    private void pollNewAccessories() {
        DeviceRequests.getNewAccess(addState.is_new_platform_dev, addState.devId, addState.devType,
                new ApiCallbacks.AddingDeviceCallback<NewAccessInfo>() {
            @Override
            public void onResult(int result, List<NewAccessInfo> list, int total) {
                // Replies to polls still in flight when found was set are dropped here, so
                // addAccessories runs once per round.
                if (!isActive() || found) {
                    return;
                }
                if (ResultUtils.isSuccess(result) && !AppUtils.isListEmpty(list)) {
                    found = true;
                    stopTimers();
                    addAccessories(list);
                }
            }
        });
    }

    /**
     * Adds every new accessory to the hub, named after its id, e.g.
     * [{"physical_id":"X","device_name":"X","device_type":21}].
     */
    private void addAccessories(List<NewAccessInfo> list) {
        final ArrayList<AddDevInfo> added = new ArrayList<>();
        JSONArray array = new JSONArray();
        try {
            for (NewAccessInfo info : list) {
                JSONObject json = new JSONObject();
                json.put("physical_id", info.physical_id);
                json.put("device_name", info.physical_id);
                json.put("device_type", info.device_type);
                array.put(json);
                // Each accessory is also kept as an AddDevInfo, to hand to the activity after a
                // successful add.
                added.add(new AddDevInfo(info.physical_id, info.device_type, info.pic_url));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DeviceRequests.addHubDevices(addState.is_new_platform_dev, addState.devId, addState.devType,
                array.toString(), new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (!isActive()) {
                    return;
                }
                if (ResultUtils.isSuccess(result)) {
                    EventBus.post(new EventMessage(308));
                    if (getActivity() instanceof AddDeviceActivity) {
                        ((AddDeviceActivity) getActivity()).addIgnoredDevices(added);
                    }
                    replaceFragment(FinishFragment.newInstance(addState), true);
                } else {
                    // The accessories stay new on the hub, so the next poll offers them again.
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    found = false;
                    // initData builds fresh timers, so the user gets a new full 60 s and polling
                    // at 3 s.
                    initData(null);
                }
            }
        });
    }

    private void stopTimers() {
        if (pollTimer != null) { pollTimer.cancel(); }
        if (timeoutTimer != null) { timeoutTimer.cancel(); }
    }

    @Override
    public void onDestroy() {
        // Stopping the timers here ends the polling of the server once the page is gone.
        stopTimers();
        if (loadingImage != null) {
            loadingImage.stopAnimation();
        }
        super.onDestroy();
    }
}
