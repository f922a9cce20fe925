/*
 * loadData fetches the device list from DeviceManager and filters it into the devices field, then
 * tells the adapter to redraw. The adapter was built on that same field in initViews. A tap looks
 * up the device at that position in the same list and starts its live view through
 * CameraPlayLauncher.
 */
package com.cydedex.ui.devset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.media.play.CameraPlayLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices whose live video this user may watch; a tap opens the device's live view.
 */
public class VideoDeviceListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Handed to the adapter when the adapter is built, and afterwards only cleared and refilled in
     * place, never replaced by a new list.
     */
    private final List<DeviceItem> devices = new ArrayList<>();
    private DeviceAdapter adapter;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_video_device_list, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_select_device);
        ListView listView = (ListView) findView(R.id.lv_devices);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void loadData(android.os.Bundle savedInstanceState) {
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> deviceList) {
                // A null list, or a reply after the fragment is gone, leaves the rows already
                // shown unchanged.
                if (!isActive() || deviceList == null) {
                    return;
                }
                devices.clear();
                for (DeviceItem item : deviceList) {
                    // A device is kept only when function capacity 0 is valid and the user either
                    // owns it or the share has video on. A shared device with its video turned off
                    // is left out, even when that capacity is valid.
                    if (item.isFuncCapacityValid(0) && (item.isOwned() || !item.isSharedVideoOff())) {
                        devices.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CameraPlayLauncher.startPlay(getContext(), devices.get(position), 0, 0, 0L);
    }

    private class DeviceAdapter extends BaseAdapter2<DeviceItem> {

        DeviceAdapter() {
            super(getContext(), devices, R.layout.item_video_device);
        }

        @Override
        public void bindView(ViewHolder holder, DeviceItem item, DeviceItem before) {
            holder.setText(R.id.tv_device_name, item.getDeviceName());
            ImageLoader.setViewImage(item.getImageUrl(), (SimpleDraweeView) holder.getView(R.id.iv_device_icon));
        }
    }
}
