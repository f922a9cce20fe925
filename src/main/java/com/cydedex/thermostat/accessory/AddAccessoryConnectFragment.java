/*
 * Runs the connecting step of adding accessories to a hub. It sends getHubDevices for the hub, and
 * only if that succeeds does it poll getNewAccess every 3 seconds, until usable accessories turn
 * up or 60 seconds pass. The polls and the timeout both run as pollHandler messages. The flags
 * accessoriesFound and searchStopped, shared by the handler and the network callbacks, stop
 * further polls once accessories are handed on or the search gives up. Each candidate is checked
 * against the hub's existing accessory list and filtered by accessType. The survivors are passed
 * to AddAccessoryNameFragment, which replaces this one. A failed start request or the timeout
 * shows the failed layout, with Cancel and Retry.
 */
package com.cydedex.thermostat.accessory;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads the hub DeviceItem and accessType from its arguments in onCreate, so both must be set by
 * whoever creates it.
 */
public class AddAccessoryConnectFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem deviceItem;
    /**
     * Defaults to 1 when the argument is missing. In filterAccessories, 1 keeps device_type 10, 2
     * keeps device_type 21, 3 keeps any type other than 21, and any other value keeps nothing.
     * initViews treats every value but 1 and 2 like 3.
     */
    private int accessType;

    private View connectingLayout;
    private ImageView backgroundImage;
    private TextView tipText;
    private TextView descriptionText;

    private View failedLayout;
    private View cancelButton;
    private View retryButton;

    /**
     * Set once a non-empty filtered list has been handed on; searchAccessories then ignores later
     * non-empty results, so the name step is not launched a second time.
     */
    private boolean accessoriesFound = false;
    /**
     * Set by the timeout message; scheduleSearch checks it so a poll response arriving after the
     * timeout queues no new poll. Retry clears it.
     */
    private boolean searchStopped = false;

    // what 1: poll for new accessories, what 2: give up after the timeout
    private Handler pollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A poll only sends one request. The next poll is queued from that request's callback
            // through scheduleSearch, so polls are spaced 3 seconds after each response rather
            // than on a fixed clock.
            switch (msg.what) {
                case 1: {
                    searchAccessories();
                    break;
                }
                case 2: {
                    // The flag is set before pending polls are removed, so a request already in
                    // flight cannot queue another poll when its response comes back.
                    searchStopped = true;
                    pollHandler.removeMessages(1);
                    showConnecting(false);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Fetches the hub's current accessory list and keeps the candidates whose physical_id is not
     * on it and whose device_type fits accessType. For example, with accessType 2 and candidates
     * of types 10 and 21, where the type-21 one is not on the hub yet, the filter holds only that
     * one. If the list request fails, the filter stays empty and polling just continues.
     */
    private void filterAccessories(final List<NewAccessInfo> newAccessInfos) {
        DeviceRequests.getHubAccessList(deviceItem.physical_id, deviceItem.type(), new ApiCallbacks.ListListener<AccessItem>() {
            @Override
            public void onResult(int result, List<AccessItem> data) {
                // Responses can arrive after the fragment has gone; this check keeps the callback
                // away from views and from pollHandler, which onDestroy sets to null.
                if (!isActive()) {
                    return;
                }

                List<NewAccessInfo> filter = new ArrayList<>();
                if (ResultUtils.isSuccess(result)) {
                    if (!AppUtils.isListEmpty(data)) {
                        for (NewAccessInfo accessInfo : newAccessInfos) {
                            //过滤已添加
                            boolean exist = false;
                            for (AccessItem accessItem : data) {
                                if (accessItem.physical_id.equals(accessInfo.physical_id)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                if (accessType == 1 && accessInfo.device_type == 10) {
                                    filter.add(accessInfo);
                                } else if (accessType == 2 && accessInfo.device_type == 21) {
                                    filter.add(accessInfo);
                                } else if (accessType == 3 && (accessInfo.device_type != 21)
                                        && (accessInfo.device_type != 21)) {
                                    filter.add(accessInfo);
                                }
                            }
                        }
                    } else {
                        // When the hub's list is empty there is nothing to exclude as already
                        // added, so only the accessType check applies.
                        for (NewAccessInfo accessInfo : newAccessInfos) {
                            if (accessType == 1 && accessInfo.device_type == 10) {
                                filter.add(accessInfo);
                            } else if (accessType == 2 && accessInfo.device_type == 21) {
                                filter.add(accessInfo);
                            } else if (accessType == 3 && (accessInfo.device_type != 21)
                                    && (accessInfo.device_type != 21)) {
                                filter.add(accessInfo);
                            }
                        }
                    }
                }

                // No usable accessory yet: keep polling, unless the timeout has already stopped
                // the search.
                if (AppUtils.isListEmpty(filter)) {
                    scheduleSearch();
                } else {
                    // Marked before the fragment switch, so any poll response still in flight is
                    // dropped in searchAccessories.
                    accessoriesFound = true;
                    if (isActive()) {
                        // Both queued messages are removed, so neither a poll nor the timeout
                        // fires for the replaced fragment.
                        pollHandler.removeMessages(1);
                        pollHandler.removeMessages(2);
                        replaceFragment(AddAccessoryNameFragment.newInstance(deviceItem, accessType).setAccessories(filter), false);
                    }
                }
            }
        });

    }

    /**
     * Asks for accessories the hub has newly found. An empty list or a failed request just queues
     * the next poll; a non-empty list goes to filterAccessories unless accessories were already
     * found.
     */
    private void searchAccessories() {
        DeviceRequests.getNewAccess(deviceItem.isNewPlatformDevice(), deviceItem.physical_id, deviceItem.type(), new ApiCallbacks.AddingDeviceCallback<NewAccessInfo>() {

            @Override
            public void onResult(int result, List<NewAccessInfo> data, int state) {
                if (!isActive()) {
                    return;
                }

                if (ResultUtils.isSuccess(result)) {
                    if (AppUtils.isListEmpty(data)) {
                        scheduleSearch();
                    } else {
                        if (!accessoriesFound) {
                            filterAccessories(data);
                        }
                    }
                } else {
                    scheduleSearch();
                }
            }
        });
    }

    /**
     * Queues the next poll 3 seconds out, except when the timeout has set searchStopped.
     */
    private void scheduleSearch() {
        if (!searchStopped) {
            pollHandler.sendEmptyMessageDelayed(1, 3000);
        }
    }

    /**
     * Called from onInit and from Retry. On success it starts the first poll and the timeout; on
     * failure the failed layout shows at once, with no polling.
     */
    private void startConnecting() {
        DeviceRequests.getHubDevices(deviceItem.isNewPlatformDevice(), deviceItem.physical_id, deviceItem.type(), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject responses) {
                if (!isActive()) {
                    return;
                }

                if (ResultUtils.isSuccess(result)) {
                    scheduleTimeout();
                } else {
                    showConnecting(false);
                }
            }
        });

    }

    /**
     * Both are queued at the same moment, so the 60-second limit counts from the start request's
     * success, and the first poll runs 3 seconds in.
     */
    private void scheduleTimeout() {
        pollHandler.sendEmptyMessageDelayed(1, 3000);
        pollHandler.sendEmptyMessageDelayed(2, 60000);
    }

    /**
     * Exactly one of the connecting and failed layouts is visible after each call.
     */
    private void showConnecting(boolean show) {
        connectingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        failedLayout.setVisibility(show ? View.GONE : View.VISIBLE);
    }


    @Override
    protected void onInit(Bundle savedInstanceState) {
        setTitle(R.string.thermostat_setting_accessory_add);
        startConnecting();
    }

    @Override
    protected void initViews() {
        connectingLayout = findView(R.id.ll_connecting);
        backgroundImage = (ImageView) findView(R.id.iv_thermostat_add_accessory_bg);
        tipText = (TextView) findView(R.id.tv_thermostat_add_accessory_tip);
        descriptionText = (TextView) findView(R.id.tv_thermostat_add_accessory_des);

        // The picture and both texts follow accessType: 1 for sensors, 2 for vents, and any other
        // value for the remaining accessories.
        if (accessType == 1) {
            backgroundImage.setImageResource(R.drawable.icon_thermostat_add_sensor_bg);
            tipText.setText(R.string.txt_thermostat_add_accessory_sensor);
            descriptionText.setText(R.string.txt_thermostat_add_accessory_tip);
        } else if (accessType == 2) {
            backgroundImage.setImageResource(R.drawable.icon_thermostat_add_vent_bg);
            tipText.setText(R.string.txt_thermostat_add_accessory_vent);
            descriptionText.setText(R.string.txt_thermostat_add_accessory_vent_tip);
        } else {
            backgroundImage.setImageResource(R.drawable.icon_thermostat_add_other);
            tipText.setText(R.string.txt_thermostat_add_accessory_other);
            descriptionText.setText(R.string.txt_thermostat_add_accessory_other_tip);
        }

        failedLayout = findView(R.id.rl_failed);
        cancelButton = findView(R.id.btn_cancel);
        retryButton = findView(R.id.btn_retry);

        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel closes the screen. Retry restarts the whole flow from the start request.
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_retry: {
                // Must be cleared, or scheduleSearch would drop every poll after the restart.
                searchStopped = false;
                showConnecting(true);
                startConnecting();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_thermostat_add_accessory_connect, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessType = intFromArguments("extra_access_type", 1);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes every queued poll and timeout message, so none fires on a destroyed fragment.
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
    }

}
