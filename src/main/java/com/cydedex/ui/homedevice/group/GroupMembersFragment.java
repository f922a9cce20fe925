/*
 * Edits an existing group: it loads the device list, pre-selects the devices whose physical_id is
 * already among the group's members, and on confirm sends the name and the current selection
 * through DeviceManager.updateGroup. The selection state, adapter, nameItem and loadingDialog come
 * from GroupAddFragment. A rename made on the name screen arrives as event 335 and updates
 * groupDevice.gname and the title. A successful update posts event 333 carrying the updated group
 * and then goes back.
 */
package com.cydedex.ui.homedevice.group;

import android.os.Bundle;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.homedevice.DeviceListLoader;

import java.util.List;

public class GroupMembersFragment extends GroupAddFragment {

    /**
     * The group travels as a Serializable under "device_item", and initData reads it back with the
     * same key, so the two must stay in step.
     */
    public static GroupMembersFragment newInstance(DeviceItem group) {
        GroupMembersFragment fragment = new GroupMembersFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onRightClick() {
        // The name sent is whatever nameItem currently shows. An empty value stops here with a
        // toast and starts no request.
        String name = nameItem.getValueView().getText().toString();
        if (!TextUtils.isEmpty(name)) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
            // If updateGroup returns false, the branch below closes the dialog and shows the
            // failure toast at once.
            if (!DeviceManager.getInstance().updateGroup(groupDevice.gid, name, joinSelectedNames(), new ApiCallbacks.ResultCallback2<DeviceItem>() {
                @Override
                public void onResult(int resultCode, DeviceItem params) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (ResultUtils.isSuccess(resultCode)) {
                        AppUtil.showShortToastRes(R.string.tip_operation_success);
                        // The local copy takes the selected list as its members before it is
                        // posted as event 333, so listeners receive the new membership.
                        groupDevice.members = getSelectedList();
                        EventBus.post(new EventMessage(333, groupDevice));
                        goBack();
                    } else {
                        AppUtil.showShortToastRes(R.string.tip_operation_failed);
                    }
                }
            })) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                AppUtil.showShortToastRes(R.string.tip_operation_failed);
            }
        } else {
            AppUtil.showShortToastRes(R.string.txt_group_name_cannot_be_null);
        }
    }

    @Override
    protected void initData(Bundle savedInstance) {
        // groupDevice must be present in the arguments, because gname is read from it right away.
        groupDevice = (DeviceItem) serializeFromArguments("device_item");
        setTitle(groupDevice.gname);
        nameItem.setValueText(groupDevice.gname);
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        // The list arrives in a callback, and the loading dialog opened just above is dismissed
        // there whatever the result code is.
        DeviceListLoader.getInstance().requestList(3, new DeviceListLoader.DeviceListListener() {
            @Override
            public void onResult(int resultCode, List<DeviceItem> devices, String userToken) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A null list adds no rows, but the marking loop below still runs over any entries
                // already held in devices.
                if (devices != null) {
                    for (DeviceItem item : devices) {
                        GroupMembersFragment.this.devices.add(new SelectableDevice(item, false));
                    }
                }

                for (SelectableDevice selectableDevice : GroupMembersFragment.this.devices) {
                    String physicalId = selectableDevice.device.physical_id;
                    // Membership is matched by physical id. Each match is flagged on its row and
                    // also added to selectedNames, so the list and the name set agree before the
                    // adapter redraws.
                    if (groupDevice.members.contains(physicalId)) {
                        selectableDevice.selected = true;
                        selectedNames.add(physicalId);
                    }
                }
                adapter.notifyDataSetChanged();
                updateSelection(null, false);
            }
        });
    }

    @Override
    protected void onEvent(EventMessage event) {
        // The parent's handling runs first. Event 335 is the rename posted by GroupNameFragment,
        // and its obj is the new name as a String.
        super.onEvent(event);
        switch (event.what) {
            case 335: {
                String name = (String) event.obj;
                groupDevice.gname = name;
                setTitle(name);
                break;
            }
        }
    }
}
