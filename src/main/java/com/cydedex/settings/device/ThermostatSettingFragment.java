/*
 * Shows the settings screen for one thermostat, held in a DeviceItem read from the fragment
 * arguments. updateViews fills the rows from that item. onClick sends each row tap either to a
 * sub-screen hosted by StandardActivity2 or to a fragment started in place. The DeviceItem is
 * shared by every method here and is replaced whole when an event with what 8 arrives, after which
 * the rows are redrawn. Removing the device goes through a confirm dialog whose listener picks
 * between a hub request and DeviceManager by device type, then posts events and returns to
 * MainActivity on success.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.helper.DeviceManager;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.DeviceSettingsFragment;
import com.cydedex.ui.devset.shared.SharingFragment;

import com.cydedex.library.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatSettingFragment extends BaseFragment implements View.OnClickListener {
    private TextTextItemView sharingItem;
    private TextTextItemView tempUnitItem;
    private TextTextItemView safeTempItem;
    private TextTextItemView locationItem;
    private TextTextItemView accessoriesItem;
    private TextTextItemView ventCalibrationItem;
    private TextTextItemView priorityLocationItem;
    private TextTextItemView tempDiffItem;
    private TextTextItemView scheduleLearningItem;
    private TextTextItemView backlightAdjustItem;
    private TextView removeDeviceButton;
    private DeviceItem deviceItem;
    private LinearLayout thermostatLayout;
    private TextView thermostatNameText;
    private TextView devIdText;
    private SimpleDraweeView thermostatPicture;
    private TextView shareFromText;
    /**
     * Parallel arrays: the stored differential, as its Double.toString text, is looked up in
     * diffKeys and the label at the same index is shown, so each label is half its key. For
     * example 3.0 becomes "3.0", which is index 2, shown as "1.5".
     */
    final String[] diffKeys = {"1.0", "2.0", "3.0", "4.0"};
    final String[] diffLabels = {"0.5", "1.0", "1.5", "2.0"};

    @Override
    protected void initTitle(Bundle saved) {
        setTitle("Device Setting");
    }

    @Override
    protected void initViews() {
        thermostatLayout = (LinearLayout) findViewById(R.id.ll_thermostat);
        thermostatNameText = (TextView) findViewById(R.id.tv_thermostat_name);
        devIdText = (TextView) findViewById(R.id.tv_dev_id);
        shareFromText = (TextView) findViewById(R.id.tv_share_from);
        priorityLocationItem = (TextTextItemView) findViewById(R.id.item_thermostat_proritylocation);
        tempDiffItem = (TextTextItemView) findViewById(R.id.item_thermostat_tempdiff);
        scheduleLearningItem = (TextTextItemView) findViewById(R.id.item_thermostat_schedulelearning);
        backlightAdjustItem = (TextTextItemView) findViewById(R.id.item_thermostat_backlightAdjust);
        tempUnitItem = (TextTextItemView) findViewById(R.id.item_thermostat_tempunit);
        safeTempItem = (TextTextItemView) findViewById(R.id.item_thermostat_safetemp);
        locationItem = (TextTextItemView) findViewById(R.id.item_thermostat_location);
        accessoriesItem = (TextTextItemView) findViewById(R.id.item_thermostat_Accessories);
        ventCalibrationItem = (TextTextItemView) findViewById(R.id.item_thermostat_ventcalibration);
        sharingItem = (TextTextItemView) findViewById(R.id.item_thermostat_sharingmana);
        removeDeviceButton = (TextView) findViewById(R.id.btn_remove_device);
        thermostatPicture = (SimpleDraweeView) findViewById(R.id.iv_thermostat_pic);
        // The picture is first set from the item's own image URL and then handed to ImageLoader
        // with the icon URL built from device_model.
        thermostatPicture.setImageURI(deviceItem.getImageUrl());
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(deviceItem.device_model)), thermostatPicture);
        // updateViews dereferences deviceItem, so onCreate must already have read it from the
        // arguments; listeners are attached only after this first fill.
        updateViews(deviceItem);
        thermostatLayout.setOnClickListener(this);
        priorityLocationItem.setOnClickListener(this);
        tempDiffItem.setOnClickListener(this);
        tempUnitItem.setOnClickListener(this);
        scheduleLearningItem.setOnClickListener(this);
        backlightAdjustItem.setOnClickListener(this);
        tempUnitItem.setOnClickListener(this);
        safeTempItem.setOnClickListener(this);
        locationItem.setOnClickListener(this);
        accessoriesItem.setOnClickListener(this);
        ventCalibrationItem.setOnClickListener(this);
        sharingItem.setOnClickListener(this);
        removeDeviceButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One intent is built per tap. Each sub-screen row sets "extra_fragment" to the fragment
        // class StandardActivity2 should host and passes the whole DeviceItem as "device_item";
        // the other cases leave the intent unused.
        Intent intent = new Intent(context, StandardActivity2.class);
        switch (v.getId()) {
            case R.id.ll_thermostat:
                // Only the owner (is_owner 1) can open the general device settings; for anyone
                // else this tap does nothing.
                if (deviceItem.is_owner == 1) {
                    startFragment(DeviceSettingsFragment.newInstance(deviceItem, false, deviceItem.hub_type));
                }
                break;
            case R.id.item_thermostat_proritylocation:
                intent.putExtra("extra_fragment", PriorityRoomFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;

            case R.id.item_thermostat_sharingmana:
                // Sharing management runs as a fragment in the current host rather than through
                // StandardActivity2; its row is hidden for non-owners in updateViews.
                startFragment(SharingFragment.newInstance(deviceItem, false));
                break;
            case R.id.item_thermostat_tempdiff:
                intent.putExtra("extra_fragment", TemperatureDiffFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;
            case R.id.item_thermostat_schedulelearning:
                intent.putExtra("extra_fragment", ScheduleLearningFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;
            case R.id.item_thermostat_backlightAdjust:
                intent.putExtra("extra_fragment", LowBrightnessTimeFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;
            case R.id.item_thermostat_tempunit:
                intent.putExtra("extra_fragment", TemperatureUnitFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;
            case R.id.item_thermostat_safetemp:
                intent.putExtra("extra_fragment", SafeTempFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;
            case R.id.item_thermostat_location:
                intent.putExtra("extra_fragment", ThermostatLocationFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;
            case R.id.item_thermostat_Accessories:
                intent.putExtra("extra_fragment", ConnectedAccessoriesFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;
            case R.id.item_thermostat_ventcalibration:
                intent.putExtra("extra_fragment", VentManagementFragment.class);
                intent.putExtra("device_item", deviceItem);
                context.startActivity(intent);
                break;
            case R.id.btn_remove_device:
                showDeleteConfirm();
                break;
        }
    }


    /**
     * The dialog title formats device_name into the string resource; the cancel/OK choice is
     * handled by DeleteDeviceListener.
     */
    private void showDeleteConfirm() {
        DialogUtils.showMessageWithButtons(context, String.format(getString(R.string.title_dlg_home_delete_device),
                deviceItem.device_name), R.string.cancel, R.string.ok, new DeleteDeviceListener(deviceItem));
    }


    /**
     * Compares the double's string form, not the number, so it matches only keys written exactly
     * like Double.toString output, such as "2.0". With no match, or an empty array, it returns 0,
     * which selects the first label.
     */
    private int indexOfTempDiff(double diff, String[] keys) {
        int position = 0;
        String target = diff + "";
        for (int i = 0; i < keys.length; i++) {
            if (target.equals(keys[i])) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because initViews needs deviceItem to draw the header and rows.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_setting, container, false);
    }

    /**
     * Handles the remove-confirm dialog and keeps the item given at construction. Only the
     * positive button (-1, DialogInterface.BUTTON_POSITIVE) starts a removal.
     */
    private class DeleteDeviceListener implements DialogInterface.OnClickListener {
        final DeviceItem deviceItem;

        public DeleteDeviceListener(DeviceItem item) {
            this.deviceItem = item;
        }

        /**
         * Sends a hub removal request whose body is a JSON array holding one object with
         * physical_id. The passed dialog is the loading dialog and is dismissed on any result. A
         * JSONException from put is printed, and the object is then sent without the id.
         */
        private void deleteDevice(final Dialog dialog) {
            JSONArray devices = new JSONArray();
            JSONObject device = new JSONObject();
            try {
                device.put("physical_id", ThermostatSettingFragment.this.deviceItem.physical_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            devices.put(device);
            DeviceRequests.removeHubDevice(ThermostatSettingFragment.this.deviceItem.hub_id,
                    ThermostatSettingFragment.this.deviceItem.hub_type, devices.toString(), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    dialog.dismiss();
                    if (ResultUtils.isSuccess(result)) {
                        // Success posts event 101 with the physical_id before leaving for
                        // MainActivity; a failure keeps the screen open and shows the mapped error
                        // message.
                        EventBus.post(new EventMessage(101, ThermostatSettingFragment.this.deviceItem.physical_id));
                        returnToMain();
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                }
            });
        }

        @Override
        public void onClick(final DialogInterface dialog, int type) {
            if (type == -1) {
                //ok
                final Dialog loading = DialogUtils.showDefaultLoadingDialog(context);
                ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        // The dialog is dismissed first so it closes in every case; the isActive
                        // check then keeps the rest from running on a fragment that is no longer
                        // active.
                        loading.dismiss();
                        if (!isActive()) {
                            return;
                        }
                        if (ResultUtils.isSuccess(result)) {
                            // Two events, 100 and 308, both carrying the physical_id, are posted
                            // before navigating away.
                            EventBus.post(new EventMessage(100, deviceItem.physical_id));
                            EventBus.post(new EventMessage(308, deviceItem.physical_id));
                            returnToMain();
                        } else {
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                        }
                    }
                };

                // Owned and shared items take the same route: device type 31 uses the hub request
                // in deleteDevice, and any other type uses DeviceManager with the callback above.
                // For an item that is neither owned nor shared, no request is sent.
                if (deviceItem.isOwned()) {
                    if (ThermostatSettingFragment.this.deviceItem.type() == 31) {
                        deleteDevice(loading);
                    } else {
                        DeviceManager.getInstance().removeDevice(deviceItem.physical_id, callback);
                    }
                } else if (deviceItem.isShared()) {
                    if (ThermostatSettingFragment.this.deviceItem.type() == 31) {
                        deleteDevice(loading);
                    } else {
                        DeviceManager.getInstance().removeDevice(deviceItem.physical_id, callback);
                    }
                }
            }
        }
    }


    /**
     * Resolves an id to a nickname by checking the thermostat itself, then each passive_device
     * entry in order, and returns the first match. An unmatched or null id yields a single space.
     * deviceItem.physical_id must be non-null, because equals is called on it.
     */
    private String findDeviceName(String physical_id) {
        if (deviceItem.physical_id.equals(physical_id)) {
            return deviceItem.nick_name;
        } else {
            for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                if (deviceItem.passive_device.get(i).physical_id.equals(physical_id)) {
                    return deviceItem.passive_device.get(i).nick_name;
                }
            }
        }
        return " ";
    }

    /**
     * To return to Main activity
     */
    private void returnToMain() {
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front. It
        // closes the activities above it and hands the intent to that instance instead of creating
        // a new one. finish still runs when the fragment has no activity.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * update UI
     */
    private void updateViews(DeviceItem deviceItem) {
        thermostatNameText.setText(deviceItem.device_name);
        // Owners see the sharing row and the device id. Others lose the sharing row and see the
        // share-from label, with the sharer's email in the id field.
        if (this.deviceItem.is_owner == 1) {
            sharingItem.setVisibility(View.VISIBLE);
            devIdText.setText(deviceItem.physical_id);
        } else {
            sharingItem.setVisibility(View.GONE);
            shareFromText.setText(R.string.thermostat_setting_tvshare);
            devIdText.setText(deviceItem.from_email);
        }
        // priority_did is resolved against the thermostat and its accessories; see findDeviceName
        // for the no-match case.
        priorityLocationItem.setValueText(findDeviceName(deviceItem.priority_did));
        if (deviceItem.schedule_learning == 1) {
            scheduleLearningItem.setValueText(R.string.thermostat_setting_schedulelearning_value);
        } else {
            scheduleLearningItem.setValueText(R.string.thermostat_setting_schedulelearning_off);
        }
        // With temp_show_type 0 the raw differential is shown with the first unit string. Any
        // other value shows the second unit and maps the differential through diffKeys/diffLabels,
        // so 4.0 is shown as "2.0".
        if (deviceItem.temp_show_type == 0) {
            tempUnitItem.setValueText(R.string.thermostat_setting_tempunit_value);
            tempDiffItem.setValueText(this.deviceItem.temp_differential + getString(R.string.thermostat_setting_tempunit_value));
        } else {
            tempUnitItem.setValueText(R.string.thermostat_setting_tempunit_valuec);
            int position = indexOfTempDiff(this.deviceItem.temp_differential, diffKeys);
            Log.d("morgan", "---pos= " + position + "  diff=" + this.deviceItem.temp_differential);
            tempDiffItem.setValueText(diffLabels[position] + getString(R.string.thermostat_setting_tempunit_valuec));
        }
        locationItem.setValueText(deviceItem.location_zipcode);
    }


    @Override
    protected boolean isEventEnabled() {
        return true;
    }

    @Override
    protected void onEventComing(EventMessage event) {
        super.onEventComing(event);
        Log.d("morgan", "---onEventComming---");
        // Only what 8 is handled. Its obj must be a DeviceItem, which replaces the current one, so
        // later taps pass the updated item on to sub-screens.
        switch (event.what) {
            case 8:
                deviceItem = (DeviceItem) event.obj;
                updateViews(deviceItem);
                break;
        }
    }
}
