/*
 * Lets the user pick a temperature differential from four choices and saves it to the device.
 * Labels are shown in Fahrenheit or Celsius form depending on temp_show_type. initViews fills the
 * picker and selects the entry matching the device's current temp_differential. Save sends the
 * diffValues entry at the picked index. On success the value is written into the device item,
 * persisted through DeviceManager, event 8 is posted, and the screen closes. The three arrays are
 * parallel by index.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.PickerView;

import java.util.ArrayList;
import java.util.List;

public class TemperatureDiffFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleView;

    private TextTextItemView diffItem;
    private DeviceItem deviceItem;
    private List<String> diffLabels = new ArrayList<String>();
    private PickerView diffPicker;
    /**
     * Index i in each array forms one choice. For example, index 1 shows "±2" or "±1.0" and sends
     * "2.0".
     */
    final String[] fahrenheitDiffs = {"±1", "±2", "±3", "±4"};
    final String[] celsiusDiffs    = {"±0.5", "±1.0", "±1.5", "±2.0"};
    final String[] diffValues      = {"1.0", "2.0", "3.0", "4.0"};
    private TextView unitView;

    private TextView saveView;
    Dialog progressDialog = null;

    /**
     * Matches String.valueOf(diff) against diffValues, so 2.0 gives "2.0" and index 1. Any value
     * not listed, such as 2.5 or 5.0, falls back to index 0.
     */
    private int indexOfDiff(double diff) {
        String target = String.valueOf(diff);
        for (int idx = 0; idx < diffValues.length; idx += 1) {
            if (target.equals(diffValues[idx])) {
                return idx;
            }
        }
        return 0;
    }


    /**
     * temp_show_type 0 selects the Fahrenheit labels and any other value the Celsius ones. Labels
     * are appended, never cleared, so this is meant to run once.
     */
    private void buildDiffLabels() {
        if (deviceItem.temp_show_type == 0) {
            for (int idx = 0; idx < fahrenheitDiffs.length; idx += 1) {
                diffLabels.add(fahrenheitDiffs[idx]);
            }
        } else {
            for (int idx = 0; idx < celsiusDiffs.length; idx += 1) {
                diffLabels.add(celsiusDiffs[idx]);
            }
        }
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setTitle("Temperature Differential");
    }

    @Override
    protected void initViews() {
        /*自定义标题栏*/
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Temperature Differential");
        /*自定义 PickView*/
        diffPicker = (PickerView) findView(R.id.pv_ther_diff);
        diffItem = (TextTextItemView) findView(R.id.tti_diff);
        unitView = (TextView) findView(R.id.txt_unit);
        saveView = (TextView) findView(R.id.text_save);
        saveView.setOnClickListener(this);
        diffPicker.setRecycle(false);
        // Without a device item the screen stops here, leaving the picker without data and no
        // select listener attached.
        if (this.deviceItem == null) {
            return;
        }
        buildDiffLabels();
        diffPicker.setData(diffLabels);
        int select = indexOfDiff(this.deviceItem.temp_differential);
        diffPicker.setSelected(select);
        if (this.deviceItem.temp_show_type == 0) {
            // Value text is the selected label followed by the unit string. The unit view shows
            // the same unit.
            diffItem.setValueText(diffLabels.get(select) + " " + getString(R.string.thermostat_setting_tempunit_value));
            unitView.setText(getString(R.string.thermostat_setting_tempunit_value));
        } else {
            diffItem.setValueText(diffLabels.get(select) + " " + getString(R.string.thermostat_setting_tempunit_valuec));
            unitView.setText(getString(R.string.thermostat_setting_tempunit_valuec));
        }
        diffPicker.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(View view, String text) {
                // Reads the index from the picker rather than the passed text, then takes the
                // label from the array for the current unit.
                int position = diffPicker.getSelected();
                if (deviceItem.temp_show_type == 0) {
                    diffItem.setValueText(fahrenheitDiffs[position] + " " + getString(R.string.thermostat_setting_tempunit_value));
                } else {
                    diffItem.setValueText(celsiusDiffs[position] + " " + getString(R.string.thermostat_setting_tempunit_valuec));
                }
            }
        });
    }

    /**
     * 保存设置
     */
    private void saveTempDiff() {
        // The picker index maps straight into diffValues. For example, index 2 sends "3.0".
        int position = diffPicker.getSelected();
        final String diff = diffValues[position];
        Log.d("thermo", "---result-Temp-" + diff);
        // The loading dialog is shown only when the request call returns true and no dialog exists
        // yet. The callback dismisses and clears it.
        if (DeviceRequests.setTempDifferential(this.deviceItem.physical_id, this.deviceItem.device_type, diff, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                if (ResultUtils.isSuccess(result)) {
                    // Storing 3.0 parsed from "3.0" lets indexOfDiff find the same index on the
                    // next visit.
                    deviceItem.temp_differential = Double.parseDouble(diff);
                    saveDevice(deviceItem);
                } else {
                    AppUtil.showShortToast("set tempdiff fail");
                }

            }
        }) && progressDialog == null) {
            /*添加等待操作*/
            progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        }
    }

    /**
     * Persists the already-updated device. Only on success does it post event 8 with the device
     * and leave the screen; a failure does nothing visible.
     */
    private void saveDevice(final DeviceItem device) {
        DeviceManager.getInstance().updateDevice(device, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResultUtils.isSuccess(result)) {
                    Log.d("thermo", "---write-datebase-success-" + result);
                    EventBus.post(new EventMessage(8, device));
                    goBack();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_save:
                saveTempDiff();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_temperature_diff, container, false);
    }
}
