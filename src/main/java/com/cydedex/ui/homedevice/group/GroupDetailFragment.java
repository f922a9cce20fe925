/*
 * Shows one group passed in the arguments: its member count, its member devices resolved through
 * DeviceManager.queryDevices, and an empty tip when none resolve. Edit opens GroupMembersFragment,
 * and delete asks for confirmation, deletes through DeviceManager and posts event 332. Event 333
 * updates the cached name and members, then registers a group listener whose load posts event 338,
 * and 338 reloads the members. The loading dialog stays up across this chain and is dismissed by
 * the member query or on failure. Tapping a member opens a settings screen in StandardActivity3.
 */
package com.cydedex.ui.homedevice.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.module.access.AccessUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.activity.StandardActivity3;
import com.cydedex.ui.devset.CameraSettingFragment;
import com.cydedex.ui.devset.DeviceSettingFragment;
import com.cydedex.ui.devset.shared.SharedDeviceFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * DESC: 查看组设备详情
 */
public class GroupDetailFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Group read from the arguments. Event 333 overwrites its gname and members in place.
     */
    private DeviceItem groupInfo;
    /**
     * Resolved member devices shown by the list, cleared and refilled on each query that returns a
     * list.
     */
    private List<DeviceItem> devices = new ArrayList<DeviceItem>();

    private TextView countText;
    private TextView emptyTipsView;
    private LinearLayout contentLayout;
    private ListView listView;
    private View editButton;
    private View deleteButton;
    private DeviceInfoAdapter adapter;
    private Dialog loadingDialog;
    /**
     * Default for the argument read in initData, sent as arg1 of event 332.
     */
    private boolean fromDeviceManager = false;

    /**
     * Deletes the group while a loading dialog shows. On success it posts event 332 with arg1 set
     * to 1 when opened from the device manager screen and 0 otherwise, then leaves. On failure it
     * only shows a toast and stays.
     */
    private void deleteGroup() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceManager.getInstance().deleteGroup(groupInfo, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (ResultUtils.isSuccess(resultCode)) {
                    AppUtil.showShortToastRes(R.string.tip_operation_success);
                    EventMessage msg = new EventMessage(332);
                    msg.arg1 = fromDeviceManager ? 1 : 0;
                    EventBus.post(msg);
                    goBack();
                } else {
                    AppUtil.showShortToastRes(R.string.tip_operation_failed);
                }
            }
        });
    }

    /**
     * These argument keys must match the ones read in initData. The device is stored as a
     * Serializable.
     */
    public static GroupDetailFragment newInstance(DeviceItem deviceItem, boolean isFromDeviceManagerFragment) {
        GroupDetailFragment f = new GroupDetailFragment();

        Bundle b = new Bundle();
        b.putSerializable("device_item", deviceItem);
        b.putBoolean("extra_is_from_device_manager_fragment", isFromDeviceManagerFragment);

        f.setArguments(b);

        return f;
    }

    /**
     * Each call registers one more listener with DeviceManager. A load posts event 338 carrying
     * groupInfo, which this fragment handles by reloading members. On success the dialog shown
     * here stays open for loadMembers to reuse; it is dismissed here only on failure.
     */
    private void refreshGroupDevices() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceManager.getInstance().addGroupListener(new DeviceManager.DeviceGroupCallback() {
            @Override
            public void onGroupsLoaded(boolean byUser, List<DeviceItem> groups) {
                EventBus.post(new EventMessage(338, groupInfo));
            }

            @Override
            public void onLoadResult(int errCode, boolean byUser, List<DeviceItem> groups) {
                if (!ResultUtils.isSuccess(errCode) && loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    private void loadMembers() {
        // Reuses a dialog that is still showing, such as one left by refreshGroupDevices, so two
        // dialogs are not stacked.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        }
        // The count comes from groupInfo.members, not from how many devices the query returns;
        // null members count as 0.
        if (groupInfo.members != null) {
            countText.setText(getString(R.string.txt_added_device, groupInfo.members.size()));
        } else {
            countText.setText(getString(R.string.txt_added_device, 0));
        }
        DeviceManager.getInstance().queryDevices(groupInfo.members, new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> devices) {

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A null result keeps the previous rows; otherwise a new adapter is attached each
                // time. The empty view is updated in both cases.
                if (devices != null) {
                    GroupDetailFragment.this.devices.clear();
                    GroupDetailFragment.this.devices.addAll(devices);
                    adapter = new DeviceInfoAdapter();
                    listView.setAdapter(adapter);
                }
                updateEmptyView();
            }
        });
    }

    /**
     * The content shows only when there is at least one device; zero devices show the empty tip
     * instead.
     */
    private void updateEmptyView() {
        if (devices != null && devices.size() > 0) {
            contentLayout.setVisibility(View.VISIBLE);
            emptyTipsView.setVisibility(View.GONE);
        } else {
            contentLayout.setVisibility(View.GONE);
            emptyTipsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initData(Bundle savedInstance) {
        // Reads the arguments written by newInstance. loadMembers writes countText and the list,
        // so the views must already be bound.
        groupInfo = (DeviceItem) serializeFromArguments("device_item");
        fromDeviceManager = booleanFromArguments("extra_is_from_device_manager_fragment", fromDeviceManager);
        setTitle(groupInfo.gname);
        loadMembers();
    }

    @Override
    protected void bindViews() {
        contentLayout = (LinearLayout) findView(R.id.ll_content);
        emptyTipsView = (TextView) findView(R.id.tv_empty_tips);
        countText = (TextView) findView(R.id.tv_count_added_devs);
        listView = (ListView) findView(R.id.list_view);
        editButton = findView(R.id.item_edit_group);
        deleteButton = findView(R.id.item_delete_group);

        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_edit_group:
                startFragment(GroupMembersFragment.newInstance(groupInfo));
                break;

            case R.id.item_delete_group:
                // Deletion runs only on the positive button; cancel does nothing.
                DialogUtils.showResDialogNoTitle(activity, R.string.txt_group_dlg_delete, R.string.cancel, R.string.txt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteGroup();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes devices directly. Owned devices open CameraSettingFragment if
        // low-power, otherwise DeviceSettingFragment, and both get only physical_id. Devices that
        // are not owned open SharedDeviceFragment with the whole item.
        final DeviceItem device = devices.get(position);
        Intent intent = new Intent(activity, StandardActivity3.class);
        if (device.isOwned()) {
            if (device.isLowpowerDevice()) {
                intent.putExtra("extra_fragment", CameraSettingFragment.class);
                intent.putExtra("extra_physical_id", device.physical_id);
            } else {
                intent.putExtra("extra_fragment", DeviceSettingFragment.class);
                intent.putExtra("extra_physical_id", device.physical_id);
            }
        } else {
            intent.putExtra("extra_fragment", SharedDeviceFragment.class);
            intent.putExtra("device_item", device);
        }
        activity.startActivity(intent);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_fragment_dev_infos, null);
    }

    @Override
    protected void onEventMessage(EventMessage event) {
        super.onEventMessage(event);
        switch (event.what) {
            // Casts the payload to DeviceItem, copies its name and members into groupInfo and the
            // toolbar title, then refreshes the groups. The member list reloads later through
            // event 338.
            case 333:
                DeviceItem device = (DeviceItem) event.obj;
                groupInfo.gname = device.gname;
                groupInfo.members = device.members;
                getToolbar().setTitle(device.gname);
                refreshGroupDevices();
                break;
            case 338:
                loadMembers();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    /**
     * Read-only list over devices. Row views are reused through DeviceInfoHolder, so each bind
     * sets the text, description visibility, icon and divider again.
     */
    private class DeviceInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (AppUtils.isListEmpty(devices)) ? 0 : devices.size();
        }

        @Override
        public Object getItem(int arg0) {
            return (AppUtils.isListEmpty(devices)) ? null : devices.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DeviceInfoHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.group_item_device_info, null);
                holder = new DeviceInfoHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.descText = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.dividerView = convertView.findViewById(R.id.divider_line);
                convertView.setTag(holder);
            } else {

                holder = (DeviceInfoHolder) convertView.getTag();
            }

            final DeviceItem device = devices.get(position);
            holder.nameText.setText(device.device_name);
            // The description, formatted with from_email, shows only when from_email is non-empty
            // and is hidden otherwise, so a reused row never keeps an old value.
            if (!TextUtils.isEmpty(device.from_email)) {
                holder.descText.setVisibility(View.VISIBLE);
                String desc = String.format(getResources().getString(R.string.txt_item_device_mode_from), device.from_email);
                holder.descText.setText(desc);
            } else {
                holder.descText.setVisibility(View.GONE);
            }
            // Same icon rules as the add screen: fixed drawables for the listed type codes, the
            // AccessItem icon for access types without a model, and otherwise a default drawable
            // replaced by the model's icon loaded at 100x100.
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
            // Only the last row hides its divider.
            if (position == getCount() - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class DeviceInfoHolder {
            TextView nameText;
            TextView descText;
            SimpleDraweeView iconView;
            View dividerView;
        }
    }
}
