/*
 * Shows the last screen of the accessory flow. Its done button refreshes the shared device list
 * through DeviceManager and then leaves the screen. The device and accessory type come from the
 * arguments that newInstance writes and onCreate reads back. The accessory list is handed in
 * through the chained setAccessInfos call instead of the arguments.
 */
package com.cydedex.thermostat.accessory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;

import java.util.List;

public class AccessoryAddedFragment extends BaseFragment implements View.OnClickListener {

    /** 设备信息对象 */
    private DeviceItem deviceItem;
    /** 添加配件类型 */
    private int accessType;
    /** 全局传递的配件信息列表 */
    private List<NewAccessInfo> accessInfos;
    /** 完成按钮 */
    private View doneButton;

    /**
     * The keys written here must match the ones onCreate reads. Arguments survive fragment
     * re-creation, while fields set after construction do not.
     */
    public static AccessoryAddedFragment newInstance(DeviceItem deviceItem, int accessType) {
        AccessoryAddedFragment fragment = new AccessoryAddedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putInt("extra_access_type", accessType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 刷新全局设备列表 */
    private void fetchDevicesAndFinish() {
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> list) { if (!com.cydedex.config.ResultUtils.isSuccess(result)) return;
                EventBus.post(new EventMessage(338));
                goBack();
            }

            public void onFailure(int error, boolean more, List<DeviceItem> list) {
            }
        });
    }

    /**
     * Returns this so the call can be chained onto newInstance. The list is kept only in this
     * field, not in the arguments bundle.
     */
    public AccessoryAddedFragment setAccessInfos(List<NewAccessInfo> accessInfos) {
        this.accessInfos = accessInfos;
        return this;
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_thermostat_add_accessory_vent_3);
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.fragment_thermostat_add_accessory_vent_finished, null);
        return view;
    }

    @Override
    protected void initViews() {
        doneButton = findView(R.id.tv_done);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_done: {
                fetchDevicesAndFinish();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // A missing type falls back to 1.
        accessType = intFromArguments("extra_access_type", 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
