/*
 * Reads the device list from the arguments and may put the kit hub at its head. Every entry is
 * shown in a list with nothing to pick: the submit button sends them all. The request body is a
 * JSON array with one object per device, holding its id, its name, the matched time zone and the
 * local password. On success, event 308 is posted, the list goes to the activity and the flow
 * moves to FinishFragment. On failure, the button comes back on and the error is shown.
 */
package com.cydedex.ui.devadd;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.TimeZoneManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.devadd.scan.FinishFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Binds the devices a search found (a smart kit, or the devices that joined through smart link,
 * Ezlink or a hub) to the account in one request. A kit hub found on the way (addState.devId) is
 * bound with them unless the account has it already. Each device is named after its id.
 */
public class KitBindFragment extends AddDevBaseFragment implements View.OnClickListener {

    /**
     * Filled with a copy of the arguments' list in onCreate, so adding the hub leaves the caller's
     * list as it was.
     */
    private ArrayList<AddDevInfo> devices = new ArrayList<>();
    private View bindButton;
    private String timeZone = "";

    public static KitBindFragment newInstance(AddDevState addState, ArrayList<AddDevInfo> devices) {
        KitBindFragment fragment = new KitBindFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        args.putParcelableArrayList("device_list", devices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<AddDevInfo> list = parcelableArrayListFromArguments("device_list");
        if (list != null) {
            devices = new ArrayList<>(list);
        }
        // Example: devId "H", the list [A, B] and H unknown to DeviceManager give [H, A, B]. A
        // list of [H, A], or an H that DeviceManager already knows, leaves the list as it is.
        if (addState.devId != null && !contains(addState.devId)
                && DeviceManager.getInstance().getDevice(addState.devId) == null) {
            // Index 0 makes the hub the first row and the first object in the request.
            devices.add(0, new AddDevInfo(addState.devId, addState.devType, addState.hub_dev_pic_url));
        }
    }

    /**
     * Linear search by device_id. id cannot be null here because the only caller checks it first.
     */
    private boolean contains(String id) {
        for (AddDevInfo info : devices) {
            if (id.equals(info.device_id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_devadd_kit_bind, container, false);
    }

    @Override
    protected void initViews() {
        if (addState.isWireless()) {
            setTitle(R.string.title_adddev_add_wireless);
        } else if (addState.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else {
            setTitle(R.string.txt_home_add_device);
        }
        ((TextView) findView(R.id.tv_found_count)).setText(getString(R.string.txt_adddev_device_found_tip, devices.size()));
        ((ListView) findView(R.id.lv_found_devices)).setAdapter(new DeviceAdapter());
        bindButton = findView(R.id.btn_submit);
        // With an empty list there is nothing to bind, so the button stays off.
        bindButton.setEnabled(!devices.isEmpty());
        bindButton.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        TimeZoneManager.getTimeZoneList(new TimeZoneManager.TimeZoneListener() {
            @Override
            public void onResult(int result, List<TimeZoneItem> zones) {
                if (ResultUtils.isSuccess(result) && zones != null) {
                    TimeZoneItem item = TimeZoneManager.matchTimeZone(zones, TimeZone.getDefault());
                    if (item != null) {
                        // Until this runs, requests carry the empty string as the time zone.
                        timeZone = item.getTimezone();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            bindDevices();
        }
    }

    private void bindDevices() {
        JSONArray array = new JSONArray();
        try {
            for (AddDevInfo info : devices) {
                JSONObject json = new JSONObject();
                json.put("physical_id", info.device_id);
                // The id is used as the name when the name is empty.
                json.put("device_name", !TextUtils.isEmpty(info.devName) ? info.devName : info.device_id);
                json.put("time_zone", timeZone);
                json.put("local_pwd", getLocalPassword());
                array.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Off while the request runs, and back on only after a failure.
        bindButton.setEnabled(false);
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceManager.getInstance().addDevice(addState.is_new_platform_dev, array.toString(), new DeviceManager.DeviceAddCallback() {
            @Override
            public void onResult(int result, List<DeviceManager.DeviceAddResult> results, JSONObject json) {
                dialog.dismiss();
                if (!isActive()) return;
                if (ResultUtils.isSuccess(result)) {
                    EventBus.post(new EventMessage(308));
                    if (getActivity() instanceof AddDeviceActivity) {
                        ((AddDeviceActivity) getActivity()).addIgnoredDevices(devices);
                    }
                    startFragment(FinishFragment.newInstance(addState), true);
                } else {
                    bindButton.setEnabled(true);
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    private class DeviceAdapter extends BaseAdapter2<AddDevInfo> {

        DeviceAdapter() {
            super(getContext(), devices, R.layout.devadd_item_nvr);
        }

        @Override
        public void bindView(ViewHolder holder, AddDevInfo info, AddDevInfo before) {
            // The select mark is hidden only when the adapter passes no previous item; other rows
            // keep the layout's setting.
            if (before == null) {
                holder.setVisibility(R.id.iv_select, View.GONE);
            }
            SimpleDraweeView icon = (SimpleDraweeView) holder.getView(R.id.iv_dev_icon);
            // The type icon is set first and is replaced by the device picture when devPicUrl is
            // set.
            if (info.isNvr()) {
                icon.setActualImageResource(R.drawable.dev_icon_nvr);
            } else if (info.isDvr()) {
                icon.setActualImageResource(R.drawable.dev_icon_dvr);
            } else {
                icon.setActualImageResource(R.drawable.dev_icon_ipc);
            }
            if (!TextUtils.isEmpty(info.devPicUrl)) {
                ImageLoader.setViewImage(UrlUtil.buildImageUrl(info.devPicUrl), icon);
            }
            holder.setText(R.id.tv_dev_id, getString(R.string.txt_adddev_devid_prefix, info.device_id));
        }
    }
}
