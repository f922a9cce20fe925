/*
 * Shows the door chime triggers linked to one device and lets the user switch each one on or off.
 * The device comes in through the arguments set in newInstance and is read back in onCreate.
 * initView builds the list and its adapter, then calls initData, which loads the chimes into
 * chimeInfos, the list the adapter reads. Each row looks up its trigger device through
 * DeviceManager to show its name, id and icon. Toggling a row's switch sends the flipped value to
 * the server, and the stored entry changes only if the server accepts it.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.List;

/**
 * Door chime setting
 */

public class DoorChimeSettingFragment extends BaseFragment {
    ListView listView;
    TextView emptyView;
    DoorChimeAdapter chimeAdapter;
    /**
     * Set while the chime request runs; dismissDialog nulls it so a later dismissal is skipped.
     */
    private Dialog loadingDialog = null;
    DeviceItem deviceItem;
    /**
     * Only a successful, non-empty load in initData assigns this; otherwise it stays null and
     * getCount reports zero rows.
     */
    List<DoorChimeInfo> chimeInfos;
    /**
     * Fetched lazily in bindItem the first time any row is bound.
     */
    private DeviceManager deviceManager;

    /**
     * Stores the device under the same key that onCreate reads back.
     */
    public static DoorChimeSettingFragment newInstance(DeviceItem deviceItem) {
        DoorChimeSettingFragment fragment = new DoorChimeSettingFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_door_chime_setting, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData and bindItem use this device's physical_id and type in their requests.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {

    }

    /**
     * Shows a loading dialog, then requests the chimes of this device, and the callback dismisses
     * the dialog first. A failure code, a null list and an empty list all lead to the same result:
     * the list is hidden and the empty text is shown.
     */
    private void initData() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceRequests.getDoorChimes(deviceItem.physical_id, deviceItem.type(), new ApiCallbacks.ListListener<DoorChimeInfo>() {
            @Override
            public void onResult(int errcode, List<DoorChimeInfo> list) {
                dismissDialog();
                if (ResultUtils.isSuccess(errcode) && list != null && list.size() > 0) {
                    chimeInfos = list;
                    // chimeInfos is replaced as a whole, so the adapter must be told to re-read
                    // its count and rows.
                    chimeAdapter.notifyDataSetChanged();
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void initView() {
        setTitle(R.string.txt_setting_item_door_chime);
        listView = (ListView) findViewById(R.id.lv_door_bell);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        // The adapter is attached before initData runs, because the load callback calls
        // chimeAdapter.notifyDataSetChanged.
        chimeAdapter = new DoorChimeAdapter();
        listView.setAdapter(chimeAdapter);
        initData();
    }

    private void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    class DoorChimeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Returns 0 while chimeInfos is null, for example before the load finishes or after it
            // fails.
            return (chimeInfos != null && chimeInfos.size() > 0) ? chimeInfos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return chimeInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DoorChimeViewHolder viewHolder;
            // A recycled row already carries its holder in the tag, so child views are looked up
            // only when a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_devset_door_chime_trigger, null);
                viewHolder = new DoorChimeViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
                viewHolder.idView = (TextView) convertView.findViewById(R.id.tv_device_id);
                viewHolder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_icon);
                viewHolder.switchView = (LoadingSwitch) convertView.findViewById(R.id.ls_switch);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DoorChimeViewHolder) convertView.getTag();
            }
            bindItem(position, viewHolder);
            return convertView;
        }

        private void bindItem(final int position, final DoorChimeViewHolder viewHolder) {
            final DoorChimeInfo info = chimeInfos.get(position);
            // The switch state comes straight from trigger_on; the toggle handler below treats 1
            // as on and any other value as off.
            viewHolder.switchView.setState(info.trigger_on);
            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }
            // Name, id and icon arrive asynchronously. A null result leaves the row's text and
            // icon as they were.
            deviceManager.getDevice(info.trigger_device_id, new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceItem deviceItem) {
                    if (deviceItem != null) {
                        viewHolder.nameView.setText(deviceItem.getDeviceName());
                        viewHolder.idView.setText(String.format(context.getString(R.string.device_setting_device_id), deviceItem.physical_id));
                        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(deviceItem.device_model)), viewHolder.iconView);
                    }
                }
            });
            // The listener is replaced on every bind, so a recycled row acts on the entry at its
            // current position.
            viewHolder.switchView.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
                @Override
                public void onCheckedChanged(View view, int checked) {
                    viewHolder.switchView.setLoading(true);
                    // The new value is derived from the stored entry, not from the checked
                    // argument: trigger_on 1 sends 0, and any other value sends 1.
                    final int value = (info.trigger_on == 1) ? 0 : 1;
                    // Here deviceItem is the fragment's device, the one that owns the chime. The
                    // trigger device's id and type select which link to change.
                    DeviceRequests.setLinkageTrigger(deviceItem.physical_id, deviceItem.type(), info.trigger_device_id, info.trigger_device_type, value, new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int errcode) {
                            viewHolder.switchView.setLoading(false);
                            if (ResultUtils.isSuccess(errcode)) {
                                // The entry is updated only after the server accepts the change;
                                // redrawing then re-binds the switch from the new trigger_on.
                                info.trigger_on = value;
                                chimeInfos.set(position, info);
                                chimeAdapter.notifyDataSetChanged();
                            } else {
                                // On failure trigger_on keeps its old value, the switch's cancel
                                // is called and an error toast is shown.
                                viewHolder.switchView.cancel();
                                AppUtil.showShortToastRes(R.string.errcode_100100107);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Caches a row's child views and is stored as the row view's tag.
         */
        class DoorChimeViewHolder {
            TextView nameView;
            TextView idView;
            SimpleDraweeView iconView;
            LoadingSwitch switchView;
        }
    }

}
