/*
 * Loads the zone list through TimeZoneManager behind a loading dialog and shows it as a
 * single-choice list. A tap either returns the zone at once, or fetches the device from
 * DeviceManager, writes the zone with DeviceRequests, updates the cached device and only then
 * returns. The one loadingDialog field is shown before each asynchronous step and dismissed in
 * that step's callback, so the two steps use it one after the other.
 */
package com.cydedex.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.TimeZoneManager;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.DialogUtils;

import java.util.List;

/**
 * <p>Lists the time zones a device can be set to, the current one ("time_zone" extra) checked.
 * The zone tapped is returned as "time_zone_item". With "is_callback" false the zone is first
 * written to the device "extra_device_id" in the cloud, and the screen returns only once that
 * succeeded; with "is_callback" true the pick is only returned.</p>
 */
public class SelectTimeZone extends BaseActivity {

    private ListView listView;
    /**
     * Holds the dialog of the step in progress: the list load first, then the device write, which
     * assigns a new dialog.
     */
    private Dialog loadingDialog;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The list is the whole content view, built in code, with no layout resource.
        setContentView(listView);

        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        TimeZoneManager.getTimeZoneList(new TimeZoneManager.TimeZoneListener() {
            @Override
            public void onResult(int result, List<TimeZoneItem> zones) {
                // The dialog is dismissed before the isFinishing check, so it is closed even when
                // the screen is already going away.
                loadingDialog.dismiss();
                if (isFinishing()) {
                    return;
                }
                // A null list counts as a failure even when the result code says success; the
                // toast text comes from ResultUtils for that code.
                if (!ResultUtils.isSuccess(result) || zones == null) {
                    showToast(ResultUtils.getErrorMessage(result));
                    return;
                }
                showZones(zones);
            }
        });
    }

    private void showZones(final List<TimeZoneItem> zones) {
        listView.setAdapter(new ArrayAdapter<TimeZoneItem>(this, android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, zones) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The text is set again here because ArrayAdapter would otherwise show the item's
                // toString().
                View view = super.getView(position, convertView, parent);
                TimeZoneItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getOffset() + "  " + item.getTimezone());
                return view;
            }
        });
        // The current zone is found by exact string match, and only the first match is checked; if
        // the extra is absent or nothing matches, no row is checked.
        String current = getStringFromExtra("time_zone");
        for (int i = 0; i < zones.size(); i++) {
            if (zones.get(i).getTimezone() != null && zones.get(i).getTimezone().equals(current)) {
                listView.setItemChecked(i, true);
                // This scrolls the list so that the checked row is in view.
                listView.setSelection(i);
                break;
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onZoneSelected(zones.get(position));
            }
        });
    }

    private void onZoneSelected(final TimeZoneItem item) {
        // The default is true, so a caller that sends no "is_callback" extra only gets the pick
        // back and nothing is written.
        if (getIntent().getBooleanExtra("is_callback", true)) {
            returnZone(item);
            return;
        }
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        DeviceManager.getInstance().getDevice(getStringFromExtra("extra_device_id"), new DeviceManager.DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem device) {
                if (device == null) {
                    loadingDialog.dismiss();
                    // A device that could not be found is reported with the fixed code -3.
                    showToast(ResultUtils.getErrorMessage(-3));
                    return;
                }
                // The dialog stays up here; writeZone dismisses it when the write answers.
                writeZone(device, item);
            }
        });
    }

    private void writeZone(final DeviceItem device, final TimeZoneItem item) {
        DeviceRequests.setDeviceStringValue(device, "time_zone", item.getTimezone(), new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(result)) {
                    // The cached device is changed only after the cloud write succeeded, so a
                    // failed write leaves it as it was.
                    device.time_zone = item.getTimezone();
                    DeviceManager.getInstance().updateDevice(device, -1, null);
                    returnZone(item);
                } else {
                    // After a failed write the screen stays open, so the user can tap a zone
                    // again.
                    showToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    private void returnZone(TimeZoneItem item) {
        Intent data = new Intent();
        data.putExtra("time_zone_item", item);
        // The result is set before finish() so the caller receives it with RESULT_OK.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
