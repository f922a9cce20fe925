/*
 * Closes the add-device flow once devices are set up, and can first send the user to a
 * cloud-service web page. The activity's ignored-device map is the shared source. buildDeviceList
 * turns it into DeviceItem records that are handed back through returnAddedDevices, and
 * shareDeviceIds joins its keys into a cloud-service link. The done button drives everything: it
 * cancels the activity's pending messages, returns the devices, picks at most one cloud page from
 * finishType, free_cloud_service and the device types, then closes the page.
 */
package com.cydedex.ui.devadd.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.LanDevInfo;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDevBaseFragment.AddDevState;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.fragment.WebNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FinishFragment extends AddDevBaseFragment implements View.OnClickListener {

    private TextView finishTipView;
    private LoadingBtn doneButton;
    private int finishType;

    /**
     * Each map value is cast to LanDevInfo, so every entry must be a LanDevInfo. The order follows
     * the HashMap keys and is not fixed. The list is rebuilt from the activity's current map on
     * each call.
     */
    private List<DeviceItem> buildDeviceList() {
        Logger.logLocation();
        HashMap<String, AddDevInfo> devMap = ((AddDeviceActivity) getActivity()).getIgnoredDevices();
        List<DeviceItem> resultList = new ArrayList<>();
        for (String devId : devMap.keySet()) {
            AddDevInfo addInfo = devMap.get(devId);
            LanDevInfo lanInfo = (LanDevInfo) addInfo;
            DeviceItem item = new DeviceItem(devId, addInfo.devType);
            item.device_model = lanInfo.devModel;
            item.device_channel = lanInfo.channel_count;
            resultList.add(item);
        }
        return resultList;
    }

    public static FinishFragment newInstance(AddDevState info) {
        Logger.logLocation();
        FinishFragment fragment = new FinishFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * finish_type is stored as a boxed Integer and read back with getInt in onCreateContentView.
     * Instances made by newInstance have no such key, so their finishType is 0.
     */
    public static FinishFragment newInstanceWithFinishType(AddDevState info, int type) {
        Logger.logLocation();
        FinishFragment fragment = new FinishFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        bundle.putSerializable("finish_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * When the cloud service is inside the app, the plain cloud page opens instead and no ids are
     * sent.
     */
    private void shareDeviceIds() {
        if (AppConfig.isCloudServiceInApp()) {
            showCloudSetupDialog();
            return;
        }

        StringBuilder builder = new StringBuilder();
        HashMap<String, AddDevInfo> devMap = ((AddDeviceActivity) getActivity()).getIgnoredDevices();
        if (devMap != null) {
            for (String devId : devMap.keySet()) {
                builder.append(devId).append("-");
            }
        }
        // Drops the trailing separator, e.g. ids "A" and "B" give "A-B", in HashMap order. With a
        // null or empty map nothing is opened.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
            WebNavigator.openFormattedCloudService(getContext(), builder.toString());
        }
    }

    private void showCloudSetupDialog() {
        WebNavigator.openCloudService(getContext());
    }

    // True when the list is empty or holds any device whose type is not 30, 15, 16 or 19
    private boolean isAllSupportedDevices() {
        List<DeviceItem> deviceList = buildDeviceList();
        if (AppUtils.isListEmpty(deviceList)) {
            return true;
        }
        for (DeviceItem device : deviceList) {
            if (device.type() != 30
                    && device.type() != 15
                    && device.type() != 16
                    && device.type() != 19) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        finishTipView = (TextView) findView(R.id.tv_add_finish_tip);
        doneButton = (LoadingBtn) findView(R.id.btn_done);
        doneButton.setOnClickListener(this);
        // With free cloud service, the tip and button present this screen as a step toward the
        // cloud page rather than the end.
        if (addState.free_cloud_service) {
            finishTipView.setText(R.string.dev_add_setup_done_tips_next);
            doneButton.setText(R.string.next);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {}

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // A missing key gives 0, which is not 6, so the cloud pages stay enabled for instances
        // from newInstance.
        finishType = getArguments().getInt("finish_type");
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_finish, null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_done) {
            // This variant closes at once and skips cancelPendingMessages, returnAddedDevices and
            // every cloud page.
            if (AppConfig.isProductVariantSix()) {
                closePage();
                return;
            }

            ((AddDeviceActivity) getActivity()).cancelPendingMessages();
            returnAddedDevices(buildDeviceList());
            // Finish type 6 skips every cloud page (DeviceNameFragment opened one already), but
            // still closes the flow below.
            if (finishType != 6) {
                // Free cloud service takes precedence over sharing ids. Sharing runs only when
                // isAllSupportedDevices is true, e.g. for an empty list or for one device of type
                // 12.
                if (addState.free_cloud_service) {
                    showCloudSetupDialog();
                } else if (isAllSupportedDevices()) {
                    shareDeviceIds();
                }
            }

            closePage();
        }
    }
}
