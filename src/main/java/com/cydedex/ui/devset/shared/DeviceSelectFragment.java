/*
 * Shares a given set of devices with one email address, letting the user untick some first. The
 * list and the ticked set start equal in the constructor; taps toggle membership in selected, and
 * the adapter draws each checkbox from it. The share button checks the email and that something is
 * ticked, then sends the ticked ids comma-joined together with the login token. On success the
 * fragment sets RESULT_OK and finishes; on failure it stays open and shows a toast.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the ticked devices with the account whose email is typed in (/device/share_add).
 * Every device is ticked at first.
 */
@SuppressLint("ValidFragment")
public class DeviceSelectFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The rows shown; filled only in the constructor.
     */
    private final List<DeviceItem> deviceList = new ArrayList<>();
    /**
     * Ticked devices in tick order; List.remove and contains match devices by equals.
     */
    private final List<DeviceItem> selected = new ArrayList<>();
    private DeviceAdapter adapter;
    private EditText emailEdit;

    /**
     * Fragments need a public no-argument constructor to be recreated; one built this way lists no
     * devices, so sharing stops at the nothing-ticked check.
     */
    public DeviceSelectFragment() {
    }

    /**
     * A null list leaves both lists empty.
     */
    public DeviceSelectFragment(List<DeviceItem> devices) {
        if (devices != null) {
            deviceList.addAll(devices);
            selected.addAll(devices);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_share_device_select, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_share_device);
        ListView listView = (ListView) findView(R.id.lv_devices);
        emailEdit = (EditText) findView(R.id.et_share_email);
        findView(R.id.btn_share).setOnClickListener(this);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceItem item = deviceList.get(position);
        // remove returns false when the device was not ticked, so one call both unticks and tells
        // when to tick instead.
        if (!selected.remove(item)) {
            selected.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        String email = emailEdit.getText().toString().trim();
        // The email is checked first, so an invalid address shows its toast even when nothing is
        // ticked.
        if (!AppUtils.isValidEmail(email)) {
            AppUtil.showShortToastRes(R.string.txt_start_account_error_email_addr);
            return;
        }
        if (selected.isEmpty()) {
            AppUtil.showShortToastRes(R.string.txt_share_select_device);
            return;
        }
        // Example: ticked devices with ids A then B give "A,B"; a device unticked and ticked again
        // moves to the end.
        StringBuilder ids = new StringBuilder();
        for (DeviceItem item : selected) {
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(item.physical_id);
        }
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.shareAdd);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("physical_ids", ids.toString());
        req.addParam("to_email", email);
        final Dialog loading = DialogUtils.showDefaultLoadingDialog(getContext());
        HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject json) {
                // Dismissed before the isActive check so the dialog closes even when the fragment
                // is gone.
                loading.dismiss();
                if (!isActive()) {
                    return;
                }
                if (ResultUtils.isSuccess(resultCode)) {
                    // The caller learns the share succeeded before this screen closes.
                    setActivityResult(Activity.RESULT_OK);
                    finish();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    private class DeviceAdapter extends BaseAdapter2<DeviceItem> {

        DeviceAdapter() {
            super(getContext(), deviceList, R.layout.item_sharing);
        }

        @Override
        public void bindView(ViewHolder holder, DeviceItem item, DeviceItem before) {
            holder.setText(R.id.tv_name, item.getDeviceName());
            holder.setText(R.id.tv_account, item.physical_id);
            CheckBox checkBox = (CheckBox) holder.getView(R.id.cb_select);
            // Every bind reads the tick from selected, so notifyDataSetChanged after a tap is
            // enough to redraw the checkbox.
            checkBox.setChecked(selected.contains(item));
        }
    }
}
