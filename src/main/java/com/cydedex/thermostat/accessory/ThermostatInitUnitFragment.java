/*
 * Finishes thermostat setup: the user chooses Fahrenheit or Celsius, and the zip code, name and
 * unit gathered in earlier steps are submitted. Done shows a loading dialog and calls
 * DeviceRequests.setDeviceLocation. Success refreshes the shared device list, posts event 338 and
 * opens ThermostatHomeActivity for this thermostat. A failure along the way dismisses the dialog
 * and shows the error as a toast while the fragment is active. The progressDialog field is shared
 * between these callbacks so each path can close it.
 */
package com.cydedex.thermostat.accessory;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.mainpage.ThermostatHomeActivity;

import java.util.List;

public class ThermostatInitUnitFragment extends BaseFragment implements View.OnClickListener {

    private DeviceItem deviceItem;
    private TextTextItemView fahrenheitItem;
    private TextTextItemView celsiusItem;
    private View doneButton;
    private Dialog progressDialog;
    /**
     * Starts at 0 and changes only through selectUnit, so the field and the two check marks stay
     * in step.
     */
    private int unit = 0;
    private String zipCode;
    private String name;

    public static ThermostatInitUnitFragment newInstance(DeviceItem deviceItem, String zipCode, String name) {
        ThermostatInitUnitFragment fragment = new ThermostatInitUnitFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putString("extra_zip_code", zipCode);
        bundle.putString("extra_name", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 刷新全局设备列表 */
    private void fetchDevicesAndFinish() {
        // On failure the loading dialog is dismissed and an error message is shown.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> list) {
                // A failure touches the UI only while isActive() holds. An inactive fragment just
                // returns.
                if (!com.cydedex.config.ResultUtils.isSuccess(result)) {
                    if (isActive()) {
                        dismissProgressDialog();
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                    return;
                }
                // On success the dialog is closed before the event is posted and the home screen
                // is looked up.
                dismissProgressDialog();
                EventBus.post(new EventMessage(338));
                goToHome();
            }

            public void onFailure(int error, boolean more, List<DeviceItem> list) {
                if (isActive()) {
                    dismissProgressDialog();
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(error));
                }
            }
        });
    }

    /**
     * Does nothing when no dialog has been created yet or it is no longer showing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** 提交配置信息 */
    private void submitSetup() {
        // The dialog stays open across both requests. It is closed here only on a failed submit,
        // or later by fetchDevicesAndFinish.
        progressDialog = DialogUtils.showDefaultLoadingDialog(activity);
        // name and zipCode come from the arguments written by the earlier steps, and unit is
        // whichever option was last selected.
        DeviceRequests.setDeviceLocation(deviceItem.physical_id, deviceItem.type(), zipCode, name, unit, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                // A callback that arrives after the fragment is no longer active is ignored
                // entirely.
                if (isActive()) {
                    if (ResultUtils.isSuccess(errCode)) {
                        fetchDevicesAndFinish();
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(errCode));
                    }
                }
            }
        });
    }

    /**
     * 选择温度单位
     * @param unit 0：华氏度；1：摄氏度
     */
    private void selectUnit(int unit) {
        this.unit = unit;
        if (unit == 0) {
            fahrenheitItem.setSelect(true);
            celsiusItem.setSelect(false);
        } else {
            fahrenheitItem.setSelect(false);
            celsiusItem.setSelect(true);
        }
    }

    /** 跳转到温控器首页 */
    private void goToHome() {
        // This opens the home screen with this thermostat's item from the fetched list and then
        // leaves this screen. Nothing happens when the list is empty or the fragment is detached.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> deviceItems) {
                if (isActive()) {
                    if (!AppUtils.isListEmpty(deviceItems)) {
                        for (DeviceItem deviceItem : deviceItems) {
                            // Matches by physical_id, ignoring case. The loop variable shadows the
                            // field, so the fragment's own device is reached through
                            // ThermostatInitUnitFragment.this.
                            if (!deviceItem.physical_id.equalsIgnoreCase(ThermostatInitUnitFragment.this.deviceItem.physical_id)) continue;
                            // 启动页面
                            Intent intent = new Intent(activity, ThermostatHomeActivity.class);
                            // The freshly fetched item is passed, not the one from the arguments,
                            // so the home screen gets the refreshed state.
                            intent.putExtra("device_item", deviceItem);
                            activity.startActivity(intent);
                            goBack();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_thermostat_init_3);
        // Draws the default Fahrenheit selection. This needs the two item views that initViews
        // finds.
        selectUnit(0);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        zipCode = stringFromArguments("extra_zip_code");
        name = stringFromArguments("extra_name");
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.fragment_thermostat_init_unit, null);
        return view;
    }

    @Override
    protected void initViews() {
        fahrenheitItem = (TextTextItemView) findView(R.id.item_unit_fahrenheit);
        celsiusItem = (TextTextItemView) findView(R.id.item_unit_celsius);
        doneButton = findView(R.id.tv_done);

        fahrenheitItem.setOnClickListener(this);
        celsiusItem.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping either row only changes the selection; nothing is sent until done.
            case R.id.item_unit_fahrenheit: {
                selectUnit(0);
                break;
            }
            case R.id.item_unit_celsius: {
                selectUnit(1);
                break;
            }
            case R.id.tv_done: {
                submitSetup();
                break;
            }
        }
    }

}
