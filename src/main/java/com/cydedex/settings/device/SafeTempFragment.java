/*
 * Edits a thermostat's low and high safety temperature bounds with wheel pickers. onCreate reads
 * the DeviceItem from the arguments. initViews fills the value lists for the device's display
 * unit, places each wheel from the stored bounds and the enable bits in temp_bound_switch, and
 * shows the chosen values in two summary rows. Tapping a summary row switches which wheel group is
 * visible. The save button turns the wheel positions into an enable mask and two temperature
 * strings; once the server accepts them, they are written back into the device, persisted through
 * DeviceManager and posted on the EventBus, and the page closes.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 功能说明：温控器安全温度设置界面
 */

public class SafeTempFragment extends BaseFragment implements View.OnClickListener {
    private TextView toolbarTitle, saveButton;
    private WheelView minValueWheel, maxValueWheel, minLeftWheel, minRightWheel, minUnitWheel;
    private WheelView maxUnitWheel, maxLeftWheel, maxRightWheel;
    private TextTextItemView minItemView, maxItemView;
    private LinearLayout minLayout, maxLayout;

    /**
     * initData builds these lists for the wheels: minValues and maxValues copy the Fahrenheit or
     * Celsius arrays, unitLabels holds one unit label, and decimalBlanks holds twelve single
     * spaces.
     */
    private List<String> minValues, maxValues, unitLabels, decimalBlanks;

    /**
     * initData sets this from temp_show_type: 0 picks the Fahrenheit arrays, and any other value
     * picks the Celsius ones.
     */
    private int selectedUnitType = 0;   //fahrenheit=0;celsius=1

    /**
     * Each of the four arrays has twelve entries. Both minimum arrays put OFF at index 0 and both
     * maximum arrays put it at index 11, so a given wheel position means OFF in either unit.
     */
    private String[] minCelsiusValues = {"OFF", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0", "5.5", "6.0", "6.5", "7.0"};
    private String[] maxCelsiusValues = {"35.0", "35.5", "36.0", "36.5", "37.0", "37.5", "38.0", "38.5", "39.0", "39.5", "40.0", "OFF"};
    private String[] minFahrenheitValues = {"OFF", "35", "36", "37", "38", "39", "40", "41", "42", "43", "44", "45"};
    private String[] maxFahrenheitValues = {"95", "96", "97", "98", "99", "100", "101", "102", "103", "104", "105", "OFF"};

    /**
     * Starting wheel positions, computed in initViews from the stored bounds.
     */
    private int minIndex = 0, maxIndex = 0;
    private DeviceItem deviceItem;

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle("Safety Temperatures");
    }

    @Override
    protected void initViews() {
        toolbarTitle = (TextView) findView(R.id.common_toolbar_title);
        toolbarTitle.setText("Safety Temperatures");

        maxItemView = (TextTextItemView) findView(R.id.tti_safety_Maximum);
        minItemView = (TextTextItemView) findView(R.id.tti_safety_Minimum);

        maxItemView.setOnClickListener(this);
        minItemView.setOnClickListener(this);

        maxLayout = (LinearLayout) findView(R.id.ll_max);
        minLayout = (LinearLayout) findView(R.id.ll_min);

        minValueWheel = (WheelView) findView(R.id.wheelview_value_min);
        maxValueWheel = (WheelView) findView(R.id.wheelview_value_max);
        minLeftWheel = (WheelView) findView(R.id.wheelview_value_left);
        minRightWheel = (WheelView) findView(R.id.wheelview_value_right);
        minUnitWheel = (WheelView) findView(R.id.wheelview_unit_min);
        maxUnitWheel = (WheelView) findView(R.id.wheelview_unit_max);
        maxLeftWheel = (WheelView) findView(R.id.wheelview_value_left_max);
        maxRightWheel = (WheelView) findView(R.id.wheelview_value_right_max);

        saveButton = (TextView) findView(R.id.text_save);
        saveButton.setOnClickListener(this);

        // initData must run before the adapters below, which wrap the lists it builds.
        initData();

        minValueWheel.setAdapter(new ItemListAdapter<>(minValues));
        minValueWheel.setCyclic(false);
        minValueWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateValueText(0);
            }
        });
        // 1 << 1 binds tighter than &, so this tests the value-2 bit, which enables the low bound;
        // when that bit is clear the minimum wheel starts on OFF.
        if ((deviceItem.temp_bound_switch & 1 << 1) > 0) {
            minIndex = indexOf(deviceItem.low_bound_temp, minFahrenheitValues);
        } else {
            minIndex =0;
        }
        minValueWheel.setCurrentItem(minIndex);

        minUnitWheel.setAdapter(new ItemListAdapter<>(unitLabels));
        minUnitWheel.setCyclic(false);

        minLeftWheel.setAdapter(new ItemListAdapter<>(decimalBlanks));
        minLeftWheel.setCyclic(false);

        minRightWheel.setAdapter(new ItemListAdapter<>(decimalBlanks));
        minRightWheel.setCyclic(false);

        maxValueWheel.setAdapter(new ItemListAdapter<>(maxValues));
        maxValueWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateValueText(1);
            }
        });
        // The value-1 bit enables the high bound; when it is clear the maximum wheel starts on its
        // last entry, OFF.
        if ((deviceItem.temp_bound_switch & 1) > 0) {
            maxIndex = indexOf(deviceItem.high_bound_temp, maxFahrenheitValues);
        } else {
            maxIndex = maxValues.size()-1;
        }
        maxValueWheel.setCurrentItem(maxIndex);
        maxValueWheel.setCyclic(false);

        maxUnitWheel.setAdapter(new ItemListAdapter<>(unitLabels));
        maxUnitWheel.setCyclic(false);

        maxLeftWheel.setAdapter(new ItemListAdapter<>(decimalBlanks));
        maxLeftWheel.setCyclic(false);

        maxRightWheel.setAdapter(new ItemListAdapter<>(decimalBlanks));
        maxRightWheel.setCyclic(false);

        // Fills both summary rows from the starting wheel positions and highlights the minimum
        // row, the same colours onClick sets when the minimum row is tapped.
        updateValueText(0);
        updateValueText(1);
        minItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
        maxItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));

    }

    /**
     * Finds a stored temperature in a value array by truncating it to an int and comparing text:
     * 40.7 becomes "40", found at index 6 of minFahrenheitValues. A value that is not present,
     * such as 50 in minFahrenheitValues, returns 0, which is OFF in the minimum list and 95 in the
     * maximum list.
     */
    private int indexOf(double temp, String[] array) {
        String str = "" + (int)temp;
        for (int i = 0; i < array.length; i++) {
            if (str.equals(array[i])) {
                return i;
            }
        }
        return 0;
    }

    private void initData() {
        minValues = new ArrayList<>();
        maxValues = new ArrayList<>();
        unitLabels = new ArrayList<>();
        decimalBlanks = new ArrayList<>();

        // Both branches add the same twelve blanks; they differ only in the value arrays and the
        // unit label.
        selectedUnitType = deviceItem.temp_show_type;
        if (selectedUnitType == 0) {
            for (int i = 0; i < 12; i++) {
                decimalBlanks.add(" ");
            }
            Collections.addAll(minValues,minFahrenheitValues);
            Collections.addAll(maxValues,maxFahrenheitValues);
            unitLabels.add(getString(R.string.thermostat_setting_tempunit_value));

        } else {
            for (int i = 0; i < 12; i++) {
                decimalBlanks.add(" ");
            }
            Collections.addAll(minValues,minCelsiusValues);
            Collections.addAll(maxValues,maxCelsiusValues);
            unitLabels.add(getString(R.string.thermostat_setting_tempunit_valuec));
        }
    }


    /**
     * Argument 0 refreshes the minimum summary row and 1 the maximum; any other value does
     * nothing. An OFF entry is shown alone, and any other entry gets the unit label appended. The
     * unit wheel only ever has index 0.
     */
    private void updateValueText(int selectedLowerValueWheel) {
        if (selectedLowerValueWheel == 0) {

            // Index 0 is OFF in the minimum list.
            if (minValueWheel.getCurrentItem() == 0) {
                minItemView.setValueText(minValues.get(minValueWheel.getCurrentItem()));
            } else {
                minItemView.setValueText(minValues.get(minValueWheel.getCurrentItem()) + unitLabels.get(minUnitWheel.getCurrentItem()));
            }


        } else if (selectedLowerValueWheel == 1) {

            // The last index is OFF in the maximum list.
            if (maxValueWheel.getCurrentItem() == maxValues.size()-1) {
                maxItemView.setValueText(maxValues.get(maxValueWheel.getCurrentItem()));
            } else {
                maxItemView.setValueText(maxValues.get(maxValueWheel.getCurrentItem()) + unitLabels.get(maxUnitWheel.getCurrentItem()));
            }

        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping a summary row shows its own wheel group, hides the other group and
            // highlights its value text.
            case R.id.tti_safety_Maximum:
                minLayout.setVisibility(View.GONE);
                maxLayout.setVisibility(View.VISIBLE);
                maxItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                minItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
                break;
            case R.id.tti_safety_Minimum:
                minLayout.setVisibility(View.VISIBLE);
                maxLayout.setVisibility(View.GONE);
                minItemView.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                maxItemView.getValueView().setTextColor(getResources().getColor(R.color.gray));
                break;
            case R.id.text_save:
                // bit 2: low bound enabled, bit 1: high bound enabled
                int switchValue = 3;
                // The wheel position is read from the Fahrenheit array whatever the display unit;
                // because OFF sits at the same index in both units, the OFF test holds either way.
                // An OFF low bound clears the value-2 bit and is sent as "0".
                String tempLow = minFahrenheitValues[minValueWheel.getCurrentItem()];
                if ("OFF".equals(tempLow)) {
                    switchValue = switchValue & 1;
                    tempLow = "0";
                }

                // An OFF high bound clears the value-1 bit. For example, low OFF with high 100
                // gives 3 & 1 = 1 and sends "0" and "100", and both OFF gives 1 & 2 = 0.
                String tempHigh = maxFahrenheitValues[maxValueWheel.getCurrentItem()];
                if ("OFF".equals(tempHigh)) {
                    switchValue = switchValue & 2;
                    tempHigh = "0";
                }

                saveSafeTemp(switchValue, tempLow, tempHigh);

                break;
            default:
                break;
        }

    }


    /**
     * Shown only when setTempBound returns true, and dismissed in the callback before the result
     * is checked.
     */
    Dialog loadingDialog = null;
    public void saveSafeTemp(int switchValue, String tempLow, String tempHigh) {

        Log.d("andy", "Switch:" + switchValue + "---TempLow:" + tempLow + "---TempHigh:" + tempHigh);
        if (DeviceRequests.setTempBound(deviceItem.physical_id, deviceItem.device_type, switchValue, tempLow, tempHigh, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultValue) {

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // Only an accepted request changes deviceItem: the mask and both strings, parsed
                // as doubles, replace the stored values, so an OFF bound is stored as 0.0.
                if (ResultUtils.isSuccess(resultValue)) {
                    Log.d("andy", "---result-ok-" + resultValue);
                    deviceItem.temp_bound_switch = switchValue;
                    deviceItem.low_bound_temp = Double.parseDouble(tempLow);
                    deviceItem.high_bound_temp = Double.parseDouble(tempHigh);
                    saveDevice(deviceItem);

                } else {

                    // A rejected request leaves deviceItem untouched and keeps the page open.
                    Log.d("andy", "---result--fail-" + resultValue);
                    AppUtil.showCenteredToast("Save failed");
                }

            }
        })) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_safe_temp, null);
    }


    /**
     * Persists the updated record. On success it posts an EventMessage with code 8 carrying the
     * device and closes the page; otherwise it shows a toast and the page stays open.
     */
    private void saveDevice(DeviceItem deviceItem) {
        DeviceManager.getInstance().updateDevice(deviceItem, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultValue) {
                if (ResultUtils.isSuccess(resultValue)) {
                    Log.d("andy", "---write-datebase-success-" + resultValue);
                    EventBus.post(new EventMessage(8, deviceItem));
                    goBack();
                } else {
                    AppUtil.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }


}
