package com.cydedex.ui.devset;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.media.play.CameraPlayLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices whose live video this user may watch; a tap opens the device's live view.
 */
public class VideoDeviceListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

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
                if (!isActive() || deviceList == null) {
                    return;
                }
                devices.clear();
                for (DeviceItem item : deviceList) {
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

    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_video_device, null);
            }
            DeviceItem item = devices.get(position);
            ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(item.getDeviceName());
            ImageLoader.setViewImage(item.getImageUrl(), (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon));
            return convertView;
        }
    }
}
