/*
 * Loads the account's device list from DeviceManager and copies it into items with groups ahead of
 * devices. An adapter built on that same list shows it. Taps go by position into items: a group
 * opens GroupDetailFragment, an owned device a settings screen inside StandardActivity3, any other
 * device SharedDeviceFragment. Certain event-bus messages trigger a fresh load, and the add button
 * opens GroupAddFragment.
 */
package com.cydedex.ui.homedevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.activity.StandardActivity3;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.devset.CameraSettingFragment;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.shared.SharedDeviceFragment;
import com.cydedex.ui.homedevice.group.GroupAddFragment;
import com.cydedex.ui.homedevice.group.GroupDetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * All devices and device groups of the account in one list, groups first. A group opens its
 * detail page, a device its settings (a shared device the shared view); the button makes a new
 * group. The list reloads whenever devices or groups change.
 */
public class DeviceManagementFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared with ItemAdapter, which is built on this same list, so clearing and refilling it and
     * then calling notifyDataSetChanged is how the rows change.
     */
    private final List<DeviceItem> items = new ArrayList<>();
    private ItemAdapter adapter;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_device_management, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_device_management);
        ListView listView = (ListView) findView(R.id.lv_devices);
        findView(R.id.btn_add_group).setOnClickListener(this);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadDevices();
    }

    private void loadDevices() {
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> list) {
                // A result that arrives after the fragment stops being active is dropped, so
                // neither the list nor any view is touched.
                if (!isActive()) {
                    return;
                }
                // On failure the error is shown and the list already on screen is kept.
                if (!ResultUtils.isSuccess(result) || list == null) {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    return;
                }
                // Two passes keep DeviceManager's order within each kind: for device A, group G,
                // device B the rows become G, A, B.
                items.clear();
                for (DeviceItem item : list) {
                    if (item.isGroup()) {
                        items.add(item);
                    }
                }
                for (DeviceItem item : list) {
                    if (!item.isGroup()) {
                        items.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void onEvent(EventMessage msg) {
        // These event codes cause a reload; all other messages are ignored.
        switch (msg.what) {
            case 308:
            case 332:
            case 333:
            case 334:
            case 335:
                loadDevices();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        startFragment(GroupAddFragment.newInstance());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly, which matches the rows because the adapter uses the
        // same list.
        DeviceItem device = items.get(position);
        if (device.isGroup()) {
            startFragment(GroupDetailFragment.newInstance(device, true));
            return;
        }
        Intent intent = new Intent(getActivity(), StandardActivity3.class);
        // An owned device is passed by physical id, to CameraSettingFragment if it is low-power
        // and to DeviceSettingFragment otherwise. A device that isn't owned is passed whole as
        // device_item.
        if (device.isOwned()) {
            intent.putExtra("extra_fragment", device.isLowpowerDevice() ? CameraSettingFragment.class : DeviceSettingFragment.class);
            intent.putExtra("extra_physical_id", device.physical_id);
        } else {
            intent.putExtra("extra_fragment", SharedDeviceFragment.class);
            intent.putExtra("device_item", device);
        }
        startActivity(intent);
    }

    private class ItemAdapter extends BaseAdapter2<DeviceItem> {

        ItemAdapter() {
            super(getContext(), items, R.layout.item_device_management);
        }

        @Override
        public void bindView(ViewHolder holder, DeviceItem item, DeviceItem before) {
            SimpleDraweeView icon = (SimpleDraweeView) holder.getView(R.id.iv_device_icon);
            if (item.isGroup()) {
                icon.setImageResource(R.drawable.icon_device_group);
                holder.setText(R.id.tv_device_name, item.gname);
                // A group whose members list is null shows a count of 0.
                holder.setText(R.id.tv_device_info, getString(R.string.txt_group_member_count, item.members != null ? item.members.size() : 0));
            } else {
                ImageLoader.setViewImage(item.getImageUrl(), icon);
                holder.setText(R.id.tv_device_name, item.getDeviceName());
                // The second line is the physical id for an owned device and the sharer's email
                // otherwise.
                holder.setText(R.id.tv_device_info, item.isOwned() ? item.physical_id : getString(R.string.txt_home_dev_item_share_from, item.from_email));
            }
        }
    }
}
