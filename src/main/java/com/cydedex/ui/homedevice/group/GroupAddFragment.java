/*
 * Lets the user name a new group and pick its member devices, then creates the group through
 * DeviceManager. bindViews wires the views and the adapter, initData loads the device list into
 * devices, and DeviceSelectAdapter draws each row and toggles selection when a row is tapped.
 * Selection is tracked twice: the selected flag on each SelectableDevice drives how the row looks,
 * while selectedNames holds the physical IDs sent to the server. The name field is changed only
 * when event 335 arrives; onRightClick joins the IDs and, on success, posts event 334 and leaves
 * the screen.
 */
package com.cydedex.ui.homedevice.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.module.access.AccessUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.homedevice.DeviceListLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * DESC: 添加分组界面
 */
public class GroupAddFragment extends TitleBarFragment implements View.OnClickListener {

    /**
     * One entry per device returned by the loader, in loader order, so list positions are the
     * adapter's positions.
     */
    protected List<SelectableDevice> devices = new ArrayList<SelectableDevice>();
    /**
     * Physical IDs of the devices currently checked. As a set, it cannot hold the same ID twice,
     * and its iteration order is not defined.
     */
    protected HashSet<String> selectedNames = new HashSet<String>();

    protected TextTextItemView nameItem;
    protected TextView countText;
    protected ListView listView;
    protected DeviceSelectAdapter adapter;

    protected Dialog loadingDialog;
    /**
     * Read only in the row click handler. When it is non-null, tapping a device that belongs to a
     * group with a different gid asks for confirmation instead of selecting the device directly.
     */
    protected DeviceItem groupDevice;

    public static GroupAddFragment newInstance() {
        return new GroupAddFragment();
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // Reads the name shown in the name item. An empty name stops here with a toast and sends
        // no request.
        String name = nameItem.getValueView().getText().toString();
        if (!TextUtils.isEmpty(name)) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
            // Sends the name plus the selected IDs joined by '-'. The loading dialog is dismissed
            // in the callback whatever the result.
            DeviceManager.getInstance().createGroup(name, joinSelectedNames(), new ApiCallbacks.ResultCallback2<DeviceItem>() {
                @Override
                public void onResult(int resultCode, DeviceItem object) {

                    if (loadingDialog != null) loadingDialog.dismiss();

                    if (ResultUtils.isSuccess(resultCode)) {
                        AppUtil.showShortToastRes(R.string.tip_operation_success);
                        // Event 334 is posted only on success, before leaving the screen.
                        EventBus.post(new EventMessage(334));
                        goBack();
                    } else {
                        AppUtil.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            });
        } else {
            AppUtil.showShortToastRes(R.string.txt_group_name_cannot_be_null);
        }
    }

    /**
     * Copies selectedNames into a new list in the set's iteration order, so later changes to the
     * list do not touch the selection.
     */
    protected List<String> getSelectedList() {
        List<String> names = new ArrayList<String>();
        Iterator<String> it = selectedNames.iterator();
        while (it.hasNext()) {
            names.add(it.next());
        }
        return names;
    }

    /**
     * Joins the selected IDs with '-' separators. For example {A, B} builds "A-B-", and cutting
     * the last character gives "A-B"; the order may differ because the set has none. An empty
     * selection returns "" instead, since cutting one character from an empty string would throw.
     */
    protected String joinSelectedNames() {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = this.selectedNames.iterator();
        while (it.hasNext()) {
            String name = it.next();
            sb.append(name).append("-");
        }
        if (selectedNames.size() > 0) {
            String result = sb.toString();
            return result.substring(0, result.length() - 1);
        }
        return "";
    }

    /**
     * Adds or removes deviceName from the selection, then always refreshes the count text. A null
     * or empty name changes nothing, which is how callers refresh only the count. Removing a name
     * that is not in the set does nothing.
     */
    protected void updateSelection(String deviceName, boolean checked) {
        if (!TextUtils.isEmpty(deviceName)) {
            if (checked) {
                selectedNames.add(deviceName);
            } else {
                if (selectedNames.contains(deviceName)) {
                    selectedNames.remove(deviceName);
                }
            }

        }
        // Needs countText to be bound already, which is why bindViews finds it before calling this
        // method.
        countText.setText(getString(R.string.txt_added_device, selectedNames.size()));
    }

    @Override
    protected void initData(Bundle savedInstance) {
        setTitle(R.string.txt_add_group);
        // Shows a loading dialog and requests the device list with argument 3. Rows are built only
        // when the result arrives.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceListLoader.getInstance().requestList(3, new DeviceListLoader.DeviceListListener() {

            @Override
            public void onResult(int errCode, List<DeviceItem> devices, String tip) {
                if (loadingDialog != null) loadingDialog.dismiss();
                // Appends every returned device as unselected; a null list leaves devices
                // unchanged. The adapter created in bindViews is then notified, and the count is
                // redrawn.
                if (devices != null) {
                    for (DeviceItem dItem : devices) {
                        GroupAddFragment.this.devices.add(new SelectableDevice(dItem, false));
                    }
                }
                adapter.notifyDataSetChanged();
                updateSelection(null, false);
            }
        });
    }

    @Override
    protected void bindViews() {
        // The order of these steps matters. countText must be found before updateSelection runs,
        // and the adapter is attached while devices may still be empty, to be filled later by the
        // initData callback.
        nameItem = (TextTextItemView) findView(R.id.item_group_name);
        nameItem.setOnClickListener(this);
        countText = (TextView) findView(R.id.tv_count_added_devs);
        listView = (ListView) findView(R.id.list_view);
        updateSelection(null, false);
        adapter = new DeviceSelectAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_group_name: {
                String name = nameItem.getValueView().getText().toString();
                // Opens the name editor with the current value. The value shown here changes only
                // when event 335 arrives.
                startFragment(GroupNameFragment.newInstance(name));
                break;
            }
        }
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_fragment_add, null);
    }

    @Override
    protected void onEventMessage(EventMessage event) {
        super.onEventMessage(event);
        switch (event.what) {
            // The payload of event 335 is cast to String and shown as the group name. Other events
            // are only passed to the base class.
            case 335:
                String name = (String) event.obj;
                nameItem.setValueText(name);
                break;
        }
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    /**
     * Pairs a device with its row's checked state. The row click handler changes the flag in
     * place.
     */
    protected class SelectableDevice {
        DeviceItem device;
        boolean selected = false;

        public SelectableDevice(DeviceItem device, boolean selected) {
            this.device = device;
            this.selected = selected;
        }
    }

    /**
     * Backs the list with devices. Row views are reused through RowHolder, so each getView call
     * sets again the background, texts, checkbox, click listener and divider for the row's
     * position.
     */
    protected class DeviceSelectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (devices == null) {
                return 0;
            } else {
                return devices.size();
            }
        }

        @Override
        public Object getItem(int arg0) {
            if (devices != null) {
                return devices.get(arg0);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final RowHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.group_item_device_edit, null);
                holder = new RowHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.descText = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                holder.dividerView = convertView.findViewById(R.id.divider_line);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.item_rll);
                convertView.setTag(holder);
            } else {
                holder = (RowHolder) convertView.getTag();
            }
            // Picks the first, last or middle background by position. With 3 rows, row 0 gets the
            // first background, row 2 the last and row 1 the middle. A single row gets the first
            // background, because position 0 is tested first.
            if (position == 0) {
                holder.rootLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if (position == getCount() - 1) {
                holder.rootLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
                holder.rootLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }
            final SelectableDevice item = devices.get(position);
            final DeviceItem device = item.device;
            holder.nameText.setText(device.getDeviceName());
            // Only three kinds of device can be selected: type 0 devices that pass
            // isNewPlatformDevice, any low-power device, and type 35 when AppConfig enables
            // gateway groups. All others get the unsupported text and no checkbox, and a hidden
            // checkbox also makes the row tap do nothing.
            if ((device.type() == 0 && device.isNewPlatformDevice())
                    || device.isLowpowerDevice() || (device.type() == 35 && AppConfig.isGatewayGroupEnabled())) {
                // 可添加分组
                holder.checkBox.setVisibility(View.VISIBLE);
                // Description priority: added if selected here, then the name of the group the
                // device already belongs to, then unassigned.
                if (item.selected) {
                    holder.descText.setText(R.string.txt_checkbox_added);
                    holder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                } else if(device.isGroupMember()){
                    holder.descText.setText(device.gname);
                    holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked_others);
                } else {
                    holder.descText.setText(R.string.txt_checkbox_unassigned);
                    holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked);
                }
            } else {
                // 不可添加分组
                holder.descText.setText(R.string.txt_checkbox_unsupport);
                holder.checkBox.setVisibility(View.GONE);
            }
            // A new listener is set on every bind, so the item and holder it captures match this
            // position even when the row view is reused.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.checkBox.getVisibility() == View.VISIBLE) {
                        // Deselecting needs no confirmation. Selecting a device that is already in
                        // a group asks first, both when groupDevice is set with a different gid
                        // and when groupDevice is null. In every other case the device is selected
                        // directly by its physical_id.
                        if (item.selected) {
                            holder.descText.setText(R.string.txt_checkbox_unassigned);
                            holder.checkBox.setButtonDrawable(R.drawable.icon_checkbox_unchecked);
                            updateSelection(device.physical_id, false);
                            item.selected = false;
                        } else {
                            if (device.isGroupMember() && groupDevice != null && !device.gid.equals(groupDevice.gid)) {
                                // Returns after showing the dialog so the direct select below is
                                // skipped; if confirmed, the dialog does the selecting.
                                showAddConfirm();
                                return;
                            }
                            if (device.isGroupMember() && groupDevice == null) {
                                showAddConfirm();
                            } else {
                                holder.descText.setText(R.string.txt_checkbox_added);
                                updateSelection(device.physical_id, true);
                                item.selected = true;
                                holder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                            }
                        }
                    }
                }

                // Shows a cancel/OK message naming the device's current group. Only the positive
                // button selects, using the same steps as a direct select; cancel leaves the row
                // as it was.
                private void showAddConfirm() {
                    DialogUtils.showMessageWithButtons(activity, String.format(getString(R.string.txt_group_device_add_tips), device.gname), R.string.cancel, R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                holder.descText.setText(R.string.txt_checkbox_added);
                                updateSelection(device.physical_id, true);
                                item.selected = true;
                                holder.checkBox.setButtonDrawable(R.drawable.icon_selected);
                            }
                        }
                    });
                }
            });

            // Icon choice: fixed drawables for type codes 65535, 32, 33, 29 and 25, and the
            // AccessItem icon for an access-type device with no model. Any other device shows the
            // default drawable while the model's icon is loaded from a URL at 100x100.
            if (device.type() == 65535) {
                holder.iconView.setImageResource(R.drawable.dev_icon_group);
            } else if (device.type() == 32) {
                holder.iconView.setImageResource(R.drawable.dev_icon_ceiling_lamp);
            } else if (device.type() == 33) {
                // 窗帘
                holder.iconView.setImageResource(R.drawable.dev_icon_curtain_third);
            } else if (device.type() == 29) {
                // 锁
                holder.iconView.setImageResource(R.drawable.product_icon_lock);
            } else if (device.type() == 25) {
                // 浇灌
                holder.iconView.setImageResource(R.drawable.product_icon_irrigator);
            } else if (TextUtils.isEmpty(device.device_model) && AccessUtil.isAccessType(device.type())) {
                holder.iconView.setImageResource(AccessItem.getAccIcon(device.type()));
            } else {
                holder.iconView.setImageResource(R.drawable.dev_icon_ipc);
                // 通过device_model获取
                String iconUrl = UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(device.device_model));
                ImageLoader.setViewImage(iconUrl, holder.iconView, 100, 100);
            }
            // The last row hides its divider and every other row shows it. This is set on every
            // bind because row views are reused.
            if (position == getCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class RowHolder {
            TextView nameText;
            TextView descText;
            SimpleDraweeView iconView;
            CheckBox checkBox;
            View dividerView;
            RelativeLayout rootLayout;
        }
    }
}
