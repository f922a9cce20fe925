/*
 * Lets the user choose between two display units, stored as 0 or 1 in temp_show_type, by tapping
 * one of two rows. The check icon follows selectedUnit. Save sends a request only when the choice
 * differs from the device's current value. On success the unit is stored in the device item,
 * persisted through DeviceManager, event 8 is posted, and the screen closes. If the choice is
 * unchanged, a toast names the current unit instead.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class TemperatureUnitFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem deviceItem;
    /**
     * Always 0 or 1 here, set by initViews or a row tap. It also indexes unitNames.
     */
    private int selectedUnit = 0;

    private ImageView fahrenheitCheck;
    private ImageView celsiusCheck;

    private TextView titleView;

    private TextView saveView;

    /**
     * For 0 or 1 exactly one check icon is visible; any other value would hide both.
     */
    private void updateCheckIcons(int unit) {
        fahrenheitCheck.setVisibility(unit == 0 ? View.VISIBLE : View.INVISIBLE);
        celsiusCheck.setVisibility(unit == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    final String[] diffLabels = {"1.0", "2.0", "3.0", "4.0"};
    final String[] diffValues = {"0.5", "1.0", "1.5", "2.0"};
    
    /**
     * On success it posts event 8 carrying the device and goes back. On failure it shows a
     * centered toast and stays on this screen.
     */
    private void saveDevice(final DeviceItem device) {
        DeviceManager.getInstance().updateDevice(device, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResultUtils.isSuccess(result)) {
                    Log.d("thermo", "---write-datebase-success-" + result);
                    EventBus.post(new EventMessage(8, device));
                    goBack();
                } else {
                    AppUtil.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }

    Dialog progressDialog = null;

    /**
     * In this file it is reached only from the save click, and only when unit differs from the
     * stored temp_show_type.
     */
    public void setUnit(final int unit) {
        Log.d("thermo", "---physical_id-" + deviceItem.physical_id);
        // The loading dialog appears only if the request call returns true and none exists yet.
        // The callback dismisses and clears it, so a later request shows a new one.
        if (DeviceRequests.setTempShowType(deviceItem.physical_id, deviceItem.device_type, unit, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
                if (ResultUtils.isSuccess(result)) {
                    Log.d("thermo", "---result-ok-" + result);
                    // temp_show_type changes only after the server accepts, so later save clicks
                    // compare against the accepted value.
                    deviceItem.temp_show_type = unit;
                    saveDevice(deviceItem);
                } else {
                    // A rejected request is only logged. No toast is shown and the selection stays
                    // as picked.
                    Log.d("thermo", "---result--fail-" + result);
                }
            }
        }) && progressDialog == null) {
            /*添加等待操作*/
            progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        }
    }

    /**
     * Indexed by selectedUnit: 0 gives degrees Fahrenheit and 1 gives degrees Celsius.
     */
    final String[] unitNames = {"\u00B0F", "\u00B0C"};

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setTitle("Temperature units");
    }

    @Override
    protected void initViews() {
        /*自定义标题栏*/
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Temperature units");
        unitFahrenheitLayout = (RelativeLayout) findView(R.id.rl_tempunit_f);
        unitCelsiusLayout = (RelativeLayout) findView(R.id.rl_tempunit_c);
        fahrenheitCheck = (ImageView) findView(R.id.img_tempunit_f);
        celsiusCheck = (ImageView) findView(R.id.img_tempunit_c);
        saveView = (TextView) findView(R.id.text_save);
        saveView.setOnClickListener(this);
        unitFahrenheitLayout.setOnClickListener(this);
        unitCelsiusLayout.setOnClickListener(this);
        // Any stored value other than 1 is treated as unit 0.
        if (deviceItem.temp_show_type != 1) {
            selectedUnit = 0;
        } else {
            selectedUnit = 1;
        }
        updateCheckIcons(selectedUnit);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_tempunit_f:
                selectedUnit = 0;
                updateCheckIcons(selectedUnit);
                break;
            case R.id.rl_tempunit_c:
                selectedUnit = 1;
                updateCheckIcons(selectedUnit);
                break;
            case R.id.text_save:
                // Comparing with the stored unit avoids a request when nothing changed. For
                // example, stored 1 with selection 1 shows "Current unit is °C".
                if (this.deviceItem.temp_show_type != selectedUnit) {
                    setUnit(selectedUnit);
                } else {
                    AppUtil.showCenteredToast("Current unit is " + unitNames[selectedUnit]);
                }
                break;
        }
    }

    /**
     * Declared here but assigned in initViews before any click listener can use them.
     */
    private RelativeLayout unitFahrenheitLayout;
    private RelativeLayout unitCelsiusLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_temperature_unit, container, false);
    }
}
