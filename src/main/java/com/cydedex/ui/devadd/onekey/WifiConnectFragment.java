/*
 * Waits for the picked devices to show up on the server by polling on timers, and ends either when
 * enough are found or when a one-shot timeout fires. queryNewPlatformDevices polls the adding
 * list. queryOldDevices also polls the device list, but only when addState.is_new_platform_dev is
 * false. Both feed found devices in and then check the running total. The first NVR or type-1
 * device seen while addState.devId is null becomes the hub, stored in addState and counted in
 * localFoundCount; other devices go into foundDevices keyed by id. Reaching
 * addState.totalDeviceCount, or timing out with something found, opens KitBindFragment; timing out
 * with nothing leads to a retry dialog or a failure screen.
 */
package com.cydedex.ui.devadd.onekey;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.common.CommonIcons;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.KitBindFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Polls for devices that joined during setup, until the picked total is reached or the search
 * times out. Goes to KitBindFragment, which also binds the NVR taken as addState.devId.
 */
@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDevBaseFragment {
    private TextView deviceFoundText;

    private AnimateImage loadingImage;

    /**
     * The three timers are cancelled when the search ends and again in onDestroy, so no query
     * keeps running after the screen is gone.
     */
    private CountdownTimer searchTimeoutTimer;
    private CountdownTimer newPlatformQueryTimer;
    private CountdownTimer deviceQueryTimer;
    /**
     * Rises only while addState.devId is null, and that field is set right after, so it stays 0 or
     * 1.
     */
    private int localFoundCount = 0;

    /**
     * Keyed by device id so repeated poll results count once; type-1 entries are never stored
     * here.
     */
    Hashtable<String, AddDevInfo> foundDevices = new Hashtable<String, AddDevInfo>();

    public static WifiConnectFragment newInstance(AddDevState info) {
        WifiConnectFragment fragment = new WifiConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    private CountdownTimer.TimerCallback newPlatformTimerCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerId) {
            queryNewPlatformDevices();
        }
    };

    private CountdownTimer.TimerCallback oldDeviceTimerCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerId) {
            queryOldDevices();
        }
    };

    /**
     * Stops both polls, then branches on whether anything at all was found, counting the hub.
     */
    private CountdownTimer.TimerCallback timeoutCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerId) {
            if (!isActive()) {
                return;
            }
            if (newPlatformQueryTimer != null) { newPlatformQueryTimer.cancel(); }
            if (deviceQueryTimer != null) { deviceQueryTimer.cancel(); }
            if (AppUtils.isMapEmpty(foundDevices) && localFoundCount == 0) {
                // wifiTryTimes lives in addState, so it survives the retry through
                // PowerUpFragment. On the first empty timeout it goes from 0 to 1 and a retry
                // dialog appears; on the second it goes from 1 to 2, is reset to 0, and the
                // failure screen opens.
                addState.wifiTryTimes += 1;
                if (addState.wifiTryTimes >= 2) {
                    addState.wifiTryTimes = 0;
                    replaceFragment(WifiConnectFailedFragment.newInstance(addState), true);
                } else {
                    // Choosing try again sends the user back to the power-up step.
                    DialogUtils.showResMessageWithListener(getActivity(), R.string.dlg_repeater_wifi_connect_again_detail, R.string.try_again, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            replaceFragment(PowerUpFragment.newInstance(addState), true);
                        }
                    });
                }
            } else {
                // Moves on to binding with whatever was found, even if it is short of the picked
                // total.
                List<AddDevInfo> list = toDeviceList(foundDevices);
                if (addState.devId != null) {
                    replaceFragment(KitBindFragment.newInstance(addState, (ArrayList<AddDevInfo>) list), true);
                } else {
                    replaceFragment(KitBindFragment.newInstance(addState, (ArrayList<AddDevInfo>) list), true);
                }
            }
        }
    };

    /**
     * Sorts one reported device. The first type-1 device seen while no hub is set becomes the hub:
     * it is recorded in addState, counted in localFoundCount, and the device-list poll stops.
     * Otherwise a non-type-1 device with a new id joins foundDevices. A type-1 device that arrives
     * after a hub is set is dropped. The label shows foundDevices.size() + localFoundCount.
     */
    private void addFoundDevice(AddDevInfo info) {
        boolean foundIt = foundDevices.containsKey(info.device_id);
        if (addState.devId == null && info.devType == 1) {//需要加的device不存在，而此device是nvr
            localFoundCount += 1;
            deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + localFoundCount));
            addState.addType = 1;
            addState.devId = info.device_id;
            addState.devType = 1;
            addState.hub_dev_pic_url = info.devPicUrl;
            if (deviceQueryTimer != null) { deviceQueryTimer.cancel(); }
        } else {
            if (!foundIt && info.devType != 1) {
                foundDevices.put(info.device_id, info);
                deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + localFoundCount));
            }
        }
    }

    private void queryNewPlatformDevices() {
        DeviceRequests.getAddingDevices(addState.is_new_platform_dev, new ApiCallbacks.AddingDeviceCallback<AddingDeviceItem>() {
            @Override
            public void onResult(int errorCode, List<AddingDeviceItem> itemList, int totalCount) {
                if (!isActive()) {
                    return;
                }
                // A failed status or a null or empty list changes nothing, and the search
                // continues.
                if (ResultUtils.isSuccess(errorCode) && itemList != null && itemList.size() != 0) {
                    for (AddingDeviceItem item : itemList) {
                        AddDevInfo info = new AddDevInfo(item.physical_id, item.device_type, item.pic_url);
                        addFoundDevice(info);
                        // Checked after each item, so the search ends on the item that reaches the
                        // total. For example, with a total of 3 and a hub already counted, the
                        // second new device gives 2 + 1 = 3 and triggers the move.
                        if (foundDevices.size() + localFoundCount >= addState.totalDeviceCount) {
                            // Cancelling all timers first means no further polls start once the
                            // screen is being replaced.
                            if (searchTimeoutTimer != null) { searchTimeoutTimer.cancel(); }
                            if (newPlatformQueryTimer != null) { newPlatformQueryTimer.cancel(); }
                            if (deviceQueryTimer != null) { deviceQueryTimer.cancel(); }
                            List<AddDevInfo> list = toDeviceList(foundDevices);
                            if (addState.devId != null) {
                                replaceFragment(KitBindFragment.newInstance(addState, (ArrayList<AddDevInfo>) list), true);
                            } else {
                                replaceFragment(KitBindFragment.newInstance(addState, (ArrayList<AddDevInfo>)list), true);
                            }
                            // Stops handling the rest of this response once navigation has begun.
                            break;
                        }
                    }
                }
            }
        });
    }

    private void queryOldDevices() {
        // Items are handled by type: a new-platform NVR can become the hub, other new-platform
        // devices go through addFoundDevice, and devices that are not new-platform are ignored.
        DeviceRequests.loadDevicePage(0, 300, 131059, new DeviceRequests.DeviceListListener() {
            @Override
            public void onDevicesLoaded(int status, List<DeviceItem> itemList, int totalCount) {
                if (!isActive()) {
                    return;
                }
                if (ResultUtils.isSuccess(status)) {
                    for (DeviceItem item : itemList) {
                        if (item.isNewPlatformDevice() && item.isNvr()) {
                            if (addState.devId == null) {
                                localFoundCount += 1;
                                deviceFoundText.setText(getString(R.string.txt_adddev_device_found_tip, foundDevices.size() + localFoundCount));
                                addState.addType = 1;
                                addState.devId = item.physical_id;
                                addState.devType = 1;
                                addState.hub_dev_pic_url = ApiEndpoints.iconUrl(item.device_model);
                                if (deviceQueryTimer != null) { deviceQueryTimer.cancel(); }
                            }
                        } else {
                            if (item.isNewPlatformDevice()) {
                                AddDevInfo info = new AddDevInfo(item.physical_id, item.type(), ApiEndpoints.iconUrl(item.device_model));
                                addFoundDevice(info);
                            }
                        }
                        // Same completion test as in queryNewPlatformDevices, run after every
                        // item, including ignored ones.
                        if (foundDevices.size() + localFoundCount >= addState.totalDeviceCount) {
                            if (searchTimeoutTimer != null) { searchTimeoutTimer.cancel(); }
                            if (newPlatformQueryTimer != null) { newPlatformQueryTimer.cancel(); }
                            if (deviceQueryTimer != null) { deviceQueryTimer.cancel(); }
                            List<AddDevInfo> list = toDeviceList(foundDevices);
                            if (addState.devId != null) {
                                replaceFragment(KitBindFragment.newInstance(addState, (ArrayList<AddDevInfo>) list), true);
                            } else {
                                replaceFragment(KitBindFragment.newInstance(addState, (ArrayList<AddDevInfo>)list), true);
                            }
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the map values into a new ArrayList and skips any entry equal to one already added;
     * returning an ArrayList keeps the casts at the call sites valid.
     */
    private List<AddDevInfo> toDeviceList(Hashtable<String, AddDevInfo> map) {
        List<AddDevInfo> list = new ArrayList<AddDevInfo>();

        Collection<AddDevInfo> values = map.values();
        Iterator<AddDevInfo> iter = values.iterator();
        while(iter.hasNext()) {
            AddDevInfo info = iter.next();
            if (!list.contains(info)) {
                list.add(info);
            }
        }

        return list;
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        // Only the adding-list poll and the timeout are always created; deviceQueryTimer stays
        // null for new-platform repeaters, which is why every cancel checks for null.
        newPlatformQueryTimer = new CountdownTimer();
        newPlatformQueryTimer.start(newPlatformTimerCallback, 1000, 3000);
        if (!addState.is_new_platform_dev) {
            deviceQueryTimer = new CountdownTimer();
            deviceQueryTimer.start(oldDeviceTimerCallback, 1000, 5000);
        }
        searchTimeoutTimer = new CountdownTimer();
        searchTimeoutTimer.startOnce(timeoutCallback, 300 * 1000);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }

    @Override
    protected void initView() {
        setTitle(R.string.title_add_device_mode_one_key);
        deviceFoundText = (TextView) findView(R.id.tv_device_found);

        loadingImage = (AnimateImage) findView(R.id.piv_content);
        loadingImage.setImageResources(CommonIcons.LOADING_FRAMES);
        loadingImage.startAnimation(750L);
        // The found-count label starts empty and is first filled when a device is found.
        deviceFoundText.setText("");
    }

    @Override
    public void onDestroy() {
        // Stops all polling; responses already in flight are still filtered by isActive() in each
        // callback.
        if (searchTimeoutTimer != null) { searchTimeoutTimer.cancel(); }
        if (newPlatformQueryTimer != null) { newPlatformQueryTimer.cancel(); }
        if (deviceQueryTimer != null) { deviceQueryTimer.cancel(); }
        loadingImage.stopAnimation();
        super.onDestroy();
    }
}
