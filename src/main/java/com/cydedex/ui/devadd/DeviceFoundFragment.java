/*
 * Keeps two lists. devices is the scan result read from the arguments. selected holds the ticked
 * entries, and only devices for which notBindByAny is true ever get into it. Tapping a row toggles
 * its membership, and refresh redraws the count, the add button and the rows from these lists. The
 * time zone loads in the background and goes into every add request. The add button sends one JSON
 * array for all ticked devices and moves on to FinishFragment on success. Search again rescans and
 * replaces the list in place.
 */
package com.cydedex.ui.devadd;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.TimeZoneManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.devadd.scan.FinishFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The devices a LAN search found. Devices nobody has bound can be ticked and added to the account
 * in one request; devices bound already are shown but cannot be ticked.
 */
public class DeviceFoundFragment extends AddDevBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Replaced as a whole by searchAgain, which also hands the new list to the adapter, because
     * the adapter was built on the old one.
     */
    private ArrayList<AddDevInfo> devices = new ArrayList<>();
    /**
     * Ticked devices, kept in the order they were ticked, which is also the order they are sent
     * in.
     */
    private final List<AddDevInfo> selected = new ArrayList<>();
    private DeviceAdapter adapter;
    private TextView countText;
    private View addButton;
    /**
     * Stays empty until the lookup succeeds and finds a match, and is sent as it is if the user
     * adds before then.
     */
    private String timeZone = "";

    /**
     * @param selectAll tick every device that can be added
     */
    public static DeviceFoundFragment newInstance(AddDevState addState, ArrayList<AddDevInfo> devices, boolean selectAll) {
        DeviceFoundFragment fragment = new DeviceFoundFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        args.putParcelableArrayList("device_list", devices);
        args.putBoolean("select_all", selectAll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing list leaves devices empty, so the count shows zero and the add button stays
        // off.
        ArrayList<AddDevInfo> list = parcelableArrayListFromArguments("device_list");
        if (list != null) {
            devices = list;
        }
        // With select_all, every device nobody has bound starts out ticked.
        if (booleanFromArguments("select_all")) {
            for (AddDevInfo info : devices) {
                if (info.notBindByAny()) {
                    selected.add(info);
                }
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_devadd_device_found, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);
        countText = (TextView) findView(R.id.tv_found_count);
        ListView listView = (ListView) findView(R.id.lv_found_devices);
        addButton = findView(R.id.btn_add);
        addButton.setOnClickListener(this);
        findView(R.id.tv_search_again).setOnClickListener(this);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Called once here so the count and the button state match the preselection made in
        // onCreate before any tap.
        refresh();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        TimeZoneManager.getTimeZoneList(new TimeZoneManager.TimeZoneListener() {
            @Override
            public void onResult(int result, List<TimeZoneItem> zones) {
                if (ResultUtils.isSuccess(result) && zones != null) {
                    // Picks the entry that matches the phone's default TimeZone. With no match,
                    // the empty string stays.
                    TimeZoneItem item = TimeZoneManager.matchTimeZone(zones, TimeZone.getDefault());
                    if (item != null) {
                        timeZone = item.getTimezone();
                    }
                }
            }
        });
    }

    private void refresh() {
        countText.setText(getString(R.string.txt_adddev_found_count, devices.size()));
        // The add button is on only while at least one device is ticked.
        addButton.setEnabled(!selected.isEmpty());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AddDevInfo info = devices.get(position);
        // Taps on bound rows are ignored, which keeps those devices out of selected.
        if (!info.notBindByAny()) {
            return;
        }
        // Toggle: remove returns false when the device was not ticked, and then it is added. A
        // first tap on a row adds it, and a second tap removes it.
        if (!selected.remove(info)) {
            selected.add(info);
        }
        refresh();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add) {
            addSelectedDevices();
        } else if (v.getId() == R.id.tv_search_again) {
            searchAgain();
        }
    }

    private void searchAgain() {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        new BluetoothHelper().startScan(new BluetoothHelper.ScanResultCallback() {
            @Override
            public void onResult(List<AddDevInfo> list) {
                if (!isActive()) return;
                dialog.dismiss();
                if (AppUtils.isListEmpty(list)) {
                    // An empty rescan replaces this page with NoDeviceFoundFragment.
                    replaceFragment(NoDeviceFoundFragment.newInstance(addState, new ArrayList<AddDevInfo>()), false);
                    return;
                }
                devices = new ArrayList<>(list);
                adapter.setItems(devices);
                // Drops ticked entries the new scan no longer lists, as AddDevInfo.equals judges,
                // so only devices just found can be sent.
                selected.retainAll(devices);
                refresh();
            }
        });
    }

    private void addSelectedDevices() {
        JSONArray array = new JSONArray();
        try {
            for (AddDevInfo info : selected) {
                JSONObject json = new JSONObject();
                json.put("physical_id", info.device_id);
                // A device with an empty name is named after its id.
                json.put("device_name", !TextUtils.isEmpty(info.devName) ? info.devName : info.device_id);
                json.put("time_zone", timeZone);
                json.put("local_pwd", getLocalPassword());
                array.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Off while the request runs so a second tap cannot send the same devices again; it comes
        // back on only after a failure.
        addButton.setEnabled(false);
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceManager.getInstance().addDevice(addState.is_new_platform_dev, array.toString(), new DeviceManager.DeviceAddCallback() {
            @Override
            public void onResult(int result, List<DeviceManager.DeviceAddResult> results, JSONObject json) {
                // Dismissed before the isActive check, so the dialog is closed even when the page
                // has gone inactive.
                dialog.dismiss();
                if (!isActive()) return;
                if (ResultUtils.isSuccess(result)) {
                    EventBus.post(new EventMessage(308));
                    if (getActivity() instanceof AddDeviceActivity) {
                        ((AddDeviceActivity) getActivity()).addIgnoredDevices(new ArrayList<>(selected));
                    }
                    startFragment(FinishFragment.newInstance(addState));
                } else {
                    addButton.setEnabled(true);
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    private class DeviceAdapter extends BaseAdapter2<AddDevInfo> {

        DeviceAdapter() {
            super(getContext(), devices, R.layout.item_devadd_found_device);
        }

        @Override
        public void bindView(ViewHolder holder, AddDevInfo info, AddDevInfo before) {
            // Shows the model when the device has no name.
            String name = !TextUtils.isEmpty(info.devName) ? info.devName : info.devModel;
            holder.setText(R.id.tv_name, name);
            holder.setText(R.id.tv_device_id, info.device_id);
            TextView stateText = (TextView) holder.getView(R.id.tv_state);
            CheckBox checkBox = (CheckBox) holder.getView(R.id.cb_select);
            if (info.notBindByAny()) {
                stateText.setVisibility(View.GONE);
                checkBox.setVisibility(View.VISIBLE);
                // The tick is read from selected on each bind, so the adapter keeps no tick state
                // of its own.
                checkBox.setChecked(selected.contains(info));
            } else {
                stateText.setVisibility(View.VISIBLE);
                // STATUS_SELF_BIND shows the bound-to-this-account text, and any other status
                // shows the other text.
                stateText.setText(getString(info.bindStatus == AddDevInfo.STATUS_SELF_BIND
                        ? R.string.txt_adddev_bound_self : R.string.txt_adddev_bound_other));
                checkBox.setVisibility(View.GONE);
            }
        }
    }
}
