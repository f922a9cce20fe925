/*
 * Lists the channels of a multi-channel device and opens the chosen setting screen for a tapped
 * channel. onCreate reads the parent device and a setting type from the arguments, and initTitle
 * sets the title from that type. When the device has passive devices, initTitle also gathers their
 * physical ids and asks DeviceManager for the full device records. The callback builds ChannelItem
 * rows on a worker thread, sorts them by channel id, pads the list to a multiple of three and
 * posts it to the handler, which refills channelItems and refreshes the adapter. On a tap, the
 * same setting type decides which capability check runs and which screen or activity opens.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通道选择界面
 */
public class ChannelSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Parent device from the arguments; its passive_device list supplies both the physical ids to
     * query and the channel id of each matched record.
     */
    protected DeviceItem device;
    protected GridView gridView;
    protected ChannelAdapter adapter;
    /**
     * Backing list for the adapter and for onItemClick, indexed by grid position, so placeholder
     * rows take positions too; refreshChannelList clears it and the handler refills it.
     */
    protected List<ChannelItem> channelItems = new ArrayList<ChannelItem>();
    /**
     * Stays -2 until onCreate replaces it with the argument, or -1 when the argument is absent;
     * only 0 to 4 select a title and a tap action, and any other value leaves both as no-ops.
     */
    private int fragmentType = -2;

    /**
     * A Handler built with no looper is bound to the looper of the thread that constructs the
     * fragment, so the worker thread hands its finished list over here and the list and adapter
     * change on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10001:
                    channelItems.clear();
                    // The posted list's contents are copied into the existing list instead of
                    // swapping the reference, because the adapter reads channelItems directly.
                    channelItems.addAll((List<ChannelItem>) msg.obj);
                    notifyAdapterChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Cached cell views, kept on the recycled convertView's tag so a reused cell skips the
     * findViewById lookups.
     */
    private static class ChannelViewHolder {
        public View container;
        public SimpleDraweeView iconView = null;
        public TextView deviceNameView = null;
        public TextView channelTextView = null;
    }

    /**
     * 通道列表的拼装，因为通道和设备是分开的,就需要将两者拼装起来
     *
     * @param list
     *            设备列表（拼装通道内容）
     */
    private void loadChannelDevices(List<String> list) {
        // Returns without querying when there is no DeviceManager or the id list is null;
        // refreshChannelList passes null when there are no passive devices, so the grid stays
        // empty.
        DeviceManager instance = DeviceManager.getInstance();
        if (instance == null) {
            return;
        }
        if (list == null) {
            return;
        }
        final List<String> deviceIds = list;
        instance.queryDevices(deviceIds, new DeviceManager.DeviceListCallback2() {

            @Override
            public void onResult(final List<DeviceItem> list) {
                // Matching, sorting and padding run on a new thread; only the posted message
                // reaches the views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<ChannelItem> items = new ArrayList<ChannelItem>();
                        // A null record list yields an empty result, which is never posted, so the
                        // grid keeps the cleared list.
                        for (int i = 0; list != null && i < list.size(); i++) {
                            DeviceItem deviceItem = list.get(i);
                            if (deviceItem == null) {
                                continue;
                            }
                            if (channelItems == null) {
                                channelItems = new ArrayList<ChannelItem>();
                            }
                            // Each record takes the channel_id of the first passive entry with the
                            // same physical_id, and records with no match are dropped. Example:
                            // records A and B with passive entries (B, 0) and (A, 1) give A/1 and
                            // B/0.
                            int length = device.passive_device.size();
                            for (int j = 0; j < length; j++) {
                                AccessItem accessItem = device.passive_device.get(j);
                                if (deviceItem.physical_id.equals(accessItem.physical_id)) {
                                    ChannelItem channelItem = new ChannelItem(deviceItem, accessItem.channel_id);
                                    items.add(channelItem);
                                    break;
                                }
                            }
                        }
                        // Sorts ascending by channel id through compareTo; this happens before
                        // padding, so placeholders always end up last.
                        Collections.sort(items);
                        // An empty result posts nothing, so the handler never runs for it.
                        if (!AppUtils.isListEmpty(items)) {
                            // 补齐占位项，使每行三个
                            int addedItem = 3 - items.size() % 3;
                            if (addedItem != 3) {
                                for (int i = 0; i < addedItem; i++) {
                                    // A placeholder has no device; bindView and onItemClick check
                                    // the flag before they touch deviceItem.
                                    ChannelItem channelItem = new ChannelItem(null, 0);
                                    channelItem.placeholder = true;
                                    items.add(channelItem);
                                }
                            }
                            Message message = Message.obtain();
                            message.what = 10001;
                            message.obj = items;
                            handler.sendMessage(message);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * 加载频道设备列表
     */
    protected void refreshChannelList() {
        // Clears the rows first, then collects every passive device's physical id in list order,
        // duplicates included; channels stays null when there are none.
        channelItems.clear();
        List<String> channels = null;
        if (!AppUtils.isListEmpty(device.passive_device)) {
            for (int i = 0; i < device.passive_device.size(); i++) {
                AccessItem accessItem = device.passive_device.get(i);
                if (channels == null) {
                    channels = new ArrayList<>();
                }
                channels.add(accessItem.physical_id);
            }
        }
        loadChannelDevices(channels);
    }

    /**
     * The adapter is null until initViews runs, so an earlier refresh request is skipped.
     */
    protected void notifyAdapterChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 构造函数
     */
    public ChannelSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initTitle and onItemClick read both of these fields.
        device = (DeviceItem) serializeFromArguments("device_item");
        fragmentType = intFromArguments("extra_fragment_type", -1);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.fragment_nvr_pipe_select_device, null);
        return rootView;
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        // Each setting type from 0 to 4 has its own title string; other values keep the default
        // title.
        switch (fragmentType) {
            case 0:
                setTitleRes(R.string.txt_setting_item_night_vision);
                break;
            case 1:
                setTitleRes(R.string.txt_setting_item_zone_detection);
                break;
            case 2:
                setTitleRes(R.string.txt_setting_item_sound_detection);
                break;
            case 3:
                setTitleRes(R.string.dev_setting_volume_upper);
                break;
            case 4:
                setTitleRes(R.string.txt_setting_item_frame_rate);
                break;
            default:
                break;
        }
        // The channel load starts only when the device has a passive list at all.
        if (device.passive_device != null) {
            refreshChannelList();
        }
        // gridView is assigned in initViews, so it must already be set when this line runs.
        gridView.setOnItemClickListener(this);

    }

    @Override
    protected void initViews() {
        // The adapter is created and attached together with the grid and reads channelItems live,
        // so the handler only needs to notify it.
        adapter = new ChannelAdapter();
        gridView = (GridView) findView(R.id.item_conatiner);
        gridView.setAdapter(adapter);
    }

    class ChannelAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (channelItems == null) ? 0 : channelItems.size();
        }

        @Override
        public ChannelItem getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            if (channelItems == null || position >= channelItems.size()) {
                return null;
            }
            return channelItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelItem item = getItem(position);
            ChannelViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(hostActivity, R.layout.item_zone_detect_nvr_device_select, null);
                holder = new ChannelViewHolder();
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.deviceNameView = (TextView) convertView.findViewById(R.id.tv_room_name);
                holder.channelTextView = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.container = convertView.findViewById(R.id.rl_container);

                convertView.setTag(holder);
            }
            else {
                holder = (ChannelViewHolder) convertView.getTag();
            }
            bindView(holder, item);
            return convertView;
        }

        private void bindView(ChannelViewHolder holder, ChannelItem item) {
            // INVISIBLE keeps the placeholder's cell space, so the padded last row keeps the same
            // cell layout as full rows.
            if (item.placeholder) {
                holder.container.setVisibility(View.INVISIBLE);
            }
            else {
                holder.container.setVisibility(View.VISIBLE);
                // Channel ids are shown 1-based: channel 0 is labeled 1.
                holder.channelTextView.setText(getString(R.string.txt_nvrmgr_item_channel, "" + (item.channelId + 1)));
                holder.deviceNameView.setText(item.deviceItem.device_name);
                // A local icon is set first, and then the model icon URL built from device_model
                // is requested for the same view.
                holder.iconView.setActualImageResource(R.drawable.dev_icon_ipc);
                ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(item.deviceItem.device_model)), holder.iconView);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps on placeholder cells do nothing.
        ChannelItem channelItem = channelItems.get(position);
        if (channelItem == null || channelItem.placeholder) {
            return;
        }
        DeviceItem deviceItem = channelItem.deviceItem;
        // Each setting type first checks a capability through isExtendValid; when it fails, a
        // toast names the setting instead of opening a screen.
        switch (fragmentType) {
            case 0:
                if (deviceItem.isExtendValid(2, true)) {
                    // Type 31 devices are addressed by hub id and hub type, type 36 devices that
                    // list capacity "56" go to NightVisionFragment2, and the rest use the physical
                    // id and device type.
                    if (deviceItem.type() == 31) {
                        //通道设置夜视，跳管道夜视设置界面
                        startFragment(NightVisionFragment.newInstance(deviceItem.hub_id, deviceItem.hub_type, deviceItem.channel_id));
                    } else if(deviceItem.type() == 36 && deviceItem.device_capacities.contains("56")){
                        //具有低功耗夜视设置的
                        startFragment(NightVisionFragment2.newInstance(deviceItem.physical_id, deviceItem.device_type, deviceItem.channel_id));
                    } else {
                        startFragment(NightVisionFragment.newInstance(deviceItem.physical_id, deviceItem.device_type, deviceItem.channel_id));
                    }
                }
                else {
                    AppUtil.showShortToast(String
                            .format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                                    getResources().getString(R.string.txt_setting_item_night_vision)));
                }
                break;

            case 1:
                if (deviceItem.isExtendValid(1, true)) {
                    ZoneDecPlayActivity.launch(getContext(), deviceItem);
                }
                else {
                    AppUtil.showShortToast(String
                            .format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                                    getResources().getString(R.string.txt_setting_item_zone_detection)));
                }
                break;

            case 2:
                // Sound detection opens only when both capability checks pass.
                if (deviceItem.isExtendValid(2, false) && deviceItem.isExtendValid(11, false)) {
                    startFragment(SoundDetectionFragment.newInstance(deviceItem.physical_id, deviceItem.device_type));
                }
                else {
                    AppUtil.showShortToast(String
                            .format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                                    getResources().getString(R.string.txt_setting_item_sound_detection)));
                }
                break;

            case 3:
                if (deviceItem.isExtendValid(7, true)) {
                    startFragment(SpeakerVolumeFragment.newInstance(deviceItem));
                }
                else {
                    AppUtil.showShortToast(String
                            .format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                                    getResources().getString(R.string.dev_setting_volume_upper)));
                }
                break;
            case 4:
                if (deviceItem.isExtendValid(14, true)) {
                    startFragment(FrameRateFragment.newInstance(deviceItem));
                }
                else {
                    AppUtil.showShortToast(String
                            .format(getResources().getString(R.string.tip_this_device_dose_not_support_settings),
                                    getResources().getString(R.string.txt_setting_item_frame_rate)));
                }
                break;
            default:
                break;
        }
    }

    /**
     * One grid cell: a device with its channel index, or a placeholder. Items compare by channelId
     * only, so items with equal channels compare equal, and the stable Collections.sort keeps them
     * in their input order.
     */
    public class ChannelItem implements Comparable<ChannelItem> {
        DeviceItem deviceItem;
        int channelId;
        boolean placeholder = false;

        public ChannelItem(DeviceItem deviceItem, int channelId) {
            super();
            this.deviceItem = deviceItem;
            this.channelId = channelId;
        }

        @Override
        public int compareTo(ChannelItem o) {
            return Integer.valueOf(channelId).compareTo(Integer.valueOf(o.channelId));
        }

    }

}
