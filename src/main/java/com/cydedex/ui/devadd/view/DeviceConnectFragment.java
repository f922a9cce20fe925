/*
 * Waits for a new accessory to appear on a device after pairing starts, polling the device's
 * status on a timer while a loading animation plays. Each poll fetches the device by physical_id
 * and compares its channel count with that of the device passed in. A rise of one or more stops
 * both timers and reloads the device list through DeviceManager. After that reload, event 8
 * carries the new device to listeners and DeviceResultFragment replaces this page. If the
 * five-minute timer fires first, polling stops, RESULT_OK is set and the page goes back.
 */
package com.cydedex.ui.devadd.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.common.CommonIcons;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.widget.AnimateImage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConnectFragment extends BaseFragment {

    private CountdownTimer finishTimer;
    private CountdownTimer pollTimer;
    private AnimateImage animateImage;

    private final long animationDuration = 750L;

    private DeviceItem device;
    /**
     * Set on every successful poll. Once a new channel is seen, it also becomes device and is the
     * object sent with event 8.
     */
    private DeviceItem latestDevice;


    /**
     * Calls refreshDevice on each tick and ignores the tick index.
     */
    private CountdownTimer.TimerCallback pollCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int i) {
            refreshDevice();
        }
    };

    // Fires when polling timed out without a new channel showing up
    private CountdownTimer.TimerCallback finishCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int i) {
            if (!isActive()) return;
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            // The result carries an empty Intent. RESULT_OK alone signals the timeout to
            // DeviceDescribeFragment, which started this page with request code 1.
            Intent data = new Intent();
            setResult(Activity.RESULT_OK, data);
            goBack();
        }
    };
    @Override
    protected void initView() {
        setTitle(R.string.add_product);
        animateImage = (AnimateImage) findView(R.id.piv_content);
        animateImage.setImageResources(CommonIcons.LOADING_FRAMES);
        animateImage.startAnimation(animationDuration);

    }

    @Override
    protected void loadData(Bundle bundle) {
        // Poll the device every 3 seconds, give up after 5 minutes
        pollTimer = new CountdownTimer();
        pollTimer.start(pollCallback, 1000, 3 * 1000);
        finishTimer = new CountdownTimer();
        // 5 * 60 * 1000 is 300000 ms. This single shot ends the wait only if no poll has found a
        // new channel first, because that path cancels it.
        finishTimer.startOnce(finishCallback, 5 * 60 * 1000);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_add_device_connect, null);
    }

    public static Fragment newInstance(DeviceItem device){
        Fragment fragment = new DeviceConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroy() {
        if(finishTimer != null) {
            finishTimer.cancel();
        }
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        animateImage.stopAnimation();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so device is set before any later callback such as
        // refreshDevice dereferences it.
        device = (DeviceItem) serializeFromArguments("device_item");
        super.onCreate(savedInstanceState);
    }


    private void refreshDevice() {
        DeviceRequests.getDeviceStatusList(device.physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int ecode, JSONObject json) {
                if (ResultUtils.isSuccess(ecode)) {
                    try {
                        // Only the first element of the data array is used. A missing or empty
                        // array throws JSONException, which is logged while polling carries on.
                        JSONObject dev = json.getJSONArray("data").getJSONObject(0);
                        latestDevice = DeviceItem.createFromJson(dev);
                        // A new channel means the accessory has been added
                        if (latestDevice.channelCount() - device.channelCount() >= 1) {
                            if(finishTimer != null) {
                                finishTimer.cancel();
                            }
                            if(pollTimer != null) {
                                pollTimer.cancel();
                            }
                            device.passive_device.clear();
                            device = latestDevice;
                            checkDeviceAdded();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void checkDeviceAdded() {
        // Navigation waits for this reload. On failure nothing is posted and the page stays on the
        // loading screen, because both timers were already cancelled above.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {

            @Override
            public void onResult(int result, List<DeviceItem> results) { boolean bSort = ResultUtils.isSuccess(result);
                if (bSort) {
                    // Event 8: device list changed
                    EventBus.post(new EventMessage(8, latestDevice));
                    replaceFragment(DeviceResultFragment.newInstance());
                }
            }

            public void onSortResult(int sort, boolean bSort, List<DeviceItem> results) {
            }
        });
    }
}
