/*
 * Shows a device that was shared with the user: who shared it, its name, id and icon, and a grid
 * of the permissions granted, plus a menu action to remove it. initPermissions turns the device's
 * permission names into a bit mask and a count, which the adapter renders. Tapping a grid cell
 * opens the screen for the permission type the adapter reports for that position. The share source
 * is drawn first from from_email and redrawn with the contact's display name once ContactManager
 * answers. Confirming the delete removes the device or group through DeviceManager, posts event
 * 308 and returns to MainActivity.
 */
package com.cydedex.ui.devset.shared;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.ContactManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.bluetooth.BluetoothPivotFragment;
import com.cydedex.ui.devset.bluetooth.BluetoothSettingFragment;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

@SuppressLint("ValidFragment")
public class SharedDeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    protected DeviceItem deviceItem;

    private TextView deviceNameText;
    private TextView shareInfoText;
    private TextView deviceIdText;
    private SimpleDraweeView deviceIconView;

    private TextView permissionText;
    private GridView itemsGrid;
    private SharedPermissionAdapter permissionAdapter;

    private ContactManager shareManager;

    /**
     * Bits set by initPermissions, from 1 through 0x100, and how many are set. Each bit set adds
     * exactly one to the count, so the two are zero together.
     */
    private int permissionFlags = 0;
    private int permissionCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleBarVisibility(View.GONE);
        // Required for onCreateOptionsMenu to be called, which is where the delete item is added.
        setHasOptionsMenu(true);

        deviceItem = (DeviceItem)serializeFromArguments("device_item");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_shared_set, null);
    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        // Draws the email straight away; this needs shareInfoText to have been found already by
        // initViews.
        showShareSource(deviceItem.from_email);

        if (getShareManager() != null) {
            getShareManager().getContact(deviceItem.owner_id, new ContactManager.ContactListener() {
                @Override
                public void onResult(ContactInfo contact) {
                    if (!isActive()) return;

                    String from = deviceItem.from_email;
                    // A null contact keeps the email as the shown source.
                    if (contact != null)
                        from = contact.showName();

                    showShareSource(from);
                }
            });
        }
    }

    @Override
    protected void initViews() {
        findView(R.id.common_toolbar).setBackgroundResource(R.color.transparent);

        setTitle("");

        shareInfoText = (TextView)findView(R.id.tv_share_info);

        itemsGrid = (GridView)findView(R.id.items_conatiner);

        deviceNameText = (TextView)findView(R.id.tv_device_name);
        deviceIdText = (TextView)findView(R.id.tv_device_id);
        deviceIconView = (SimpleDraweeView)findView(R.id.iv_device_icon);

        permissionText = (TextView)findView(R.id.tv_share_info_permission);

        // Flags stay 0 for type 2 devices and for devices with none of the listed permissions.
        // That hides the grid, and because the count is then also 0, it hides the permission label
        // too.
        initPermissions();
        if (permissionFlags == 0) {
            itemsGrid.setVisibility(View.GONE);
        } else {
            permissionAdapter = new SharedPermissionAdapter(getContext(), permissionFlags, permissionCount);
            itemsGrid.setAdapter(permissionAdapter);
            itemsGrid.setOnItemClickListener(this);
            itemsGrid.setVisibility(View.VISIBLE);
        }

        bindDeviceInfo();

        if (permissionCount == 0) {
            permissionText.setVisibility(View.GONE);
        }
    }

    // Collects the shared permissions into a bit mask for the adapter
    protected void initPermissions() {
        // Type 2 devices skip every check. Each match ORs in its own bit and adds one to the
        // count; for example, lighting plus temperature gives 0x20 | 0x40 = 0x60 and a count of 2.
        // Nothing here resets the fields, so the values reflect a single call.
        if (deviceItem.type() != 2) {
            if (deviceItem.hasPermission("rb")) {
                permissionFlags |= 1;
                ++permissionCount;
            }

            if (deviceItem.hasPermission("rotation")) {
                permissionFlags |= 2;
                ++permissionCount;
            }

            if (deviceItem.hasPermission("pb")) {
                permissionFlags |= 4;
                ++permissionCount;
            }

            if (deviceItem.hasPermission("vdownload")) {
                permissionFlags |= 8;
                ++permissionCount;
            }

            if (deviceItem.hasPermission("answering")) {
                permissionFlags |= 0x10;
                ++permissionCount;
            }

            if (deviceItem.hasPermission("lighting")) {
                permissionFlags |= 0x20;
                ++permissionCount;
            }

            if (deviceItem.hasPermission("temperature")) {
                permissionFlags |= 0x40;
                ++permissionCount;
            }

            if (deviceItem.hasPermission("humidity")) {
                permissionFlags |= 0x80;
                ++permissionCount;
            }

            if (deviceItem.hasPermission("bluetooth")) {
                permissionFlags |= 0x100;
                ++permissionCount;
            }
        }
    }

    private void showShareSource(String source) {
        String format = String.format(activity.getString(R.string.txt_home_dev_item_share_from), source);
        Logger.info("format font = " + format);

        SpannableString ssb = new SpannableString(format);
        // lastIndexOf picks the last occurrence, so a matching piece of text earlier in the
        // template stays plain. A result of -1 sets no span.
        int index = format.lastIndexOf(source);
        if (index != -1) {
            ForegroundColorSpan span = new ForegroundColorSpan(activity.getResources().getColor(R.color.text_color_blue));
            ssb.setSpan(span, index, index + source.length(), 0);
        }

        shareInfoText.setText(ssb);
    }

    private void bindDeviceInfo() {
        String deviceName = deviceItem.device_name;
        // Names over 25 characters keep their first 22 and gain "...", so a 30-character name is
        // shown as 25 characters.
        if (deviceName.length() > 25)
            deviceName = deviceName.substring(0, 22) + "...";

        deviceNameText.setText(deviceName);
        deviceIdText.setText(String.format(activity.getString(R.string.device_setting_device_id), deviceItem.physical_id));

        // The icon URL comes from the device model, is passed through UrlUtil.buildImageUrl and is
        // loaded into the Fresco view.
        String url = UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(deviceItem.device_model));
        ImageLoader.setViewImage(url, deviceIconView);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 5 ties this entry to onOptionsItemSelected and onPrepareOptionsMenu. It always
        // sits in the app bar with the delete icon.
        menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general)).
                setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 5 is consumed here; every other item goes to the base class.
        if (item.getItemId() == 5) {
            showDeleteConfirm();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem(5) relies on onCreateOptionsMenu having added the item.
        menu.findItem(5).setVisible(true);
    }

    private void showDeleteConfirm() {
        // The device name fills the title format, and the listener captures the item so the delete
        // acts on it.
        DialogUtils.showMessageWithButtons(activity, String.format(getString(R.string.title_dlg_home_delete_device), deviceItem.device_name),
                R.string.cancel, R.string.ok, new DeleteDeviceListener(deviceItem));
    }

    // deletes the device once the user confirms
    class DeleteDeviceListener implements DialogInterface.OnClickListener
    {
        /**
         * The device to delete, fixed when the confirm dialog is built.
         */
        final DeviceItem deviceItem;

        public DeleteDeviceListener(DeviceItem item) {
            deviceItem = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts; any other button does nothing.
            if (which == Dialog.BUTTON_POSITIVE) {
                final Dialog dlg = DialogUtils.showDefaultLoadingDialog(activity);
                ApiCallbacks.ResultCallback cb = new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        // The loading dialog closes before the isActive check, so it is dismissed
                        // even when the fragment is no longer active.
                        dlg.dismiss();
                        if (!isActive()) return;

                        if (ResultUtils.isSuccess(result)) {
                            // Other EventBus subscribers receive the removed device's physical id
                            // before this screen is left.
                            EventBus.post(new EventMessage(308, deviceItem.physical_id));
                            openMainActivity();
                        } else {
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                        }
                    }
                };

                DeviceManager dm = DeviceManager.getInstance();
                // Groups go through deleteGroup; owned and shared devices both use removeDevice
                // with the physical id. An item that is none of these starts no request.
                if (deviceItem.isGroup())
                    dm.deleteGroup(deviceItem, cb);
                else if (deviceItem.isOwned())
                    dm.removeDevice(deviceItem.physical_id, cb);
                else if (deviceItem.isShared())
                    dm.removeDevice(deviceItem.physical_id, cb);
            }
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes the
        // activities above it instead of stacking a new one. finish is called afterwards.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private ContactManager getShareManager() {
        // Caches the ContactManager singleton on first use.
        if (shareManager == null)
            shareManager = ContactManager.getInstance();

        return shareManager;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is built from the same flags and maps each position to a type. Types 4 to 8
        // open screens; any other type does nothing.
        switch (permissionAdapter.getPermissionType(position)) {
        case 4: {
                Intent intent = new Intent(activity, ScheduleActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                intent.putExtra("schedule_type", 8);
                startActivity(intent);
            }
            break;

        case 5: {
                String deviceId = deviceItem.physical_id;
                // For type 8 devices with a bound lamp, the light screen receives the bound
                // device's id instead of this device's.
                if (deviceItem.type() == 8 && deviceItem.hasBindDLampDevice())
                    deviceId = deviceItem.getBindDeviceId();

                Intent intent = new Intent(activity, LightControlActivity.class);
                intent.putExtra("extra_device_id", deviceId);
                startActivity(intent);
            }
            break;

        case 6: {
                Intent intent = new Intent(activity, TemperatureActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
            }
            break;

        case 7: {
                Intent intent = new Intent(activity, HumidActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
            }
            break;

        case 8:
            // bluetooth
            if (deviceItem.type() == 7)
                startFragment(BluetoothPivotFragment.newInstance(deviceItem));
            else
                startFragment(BluetoothSettingFragment.newInstance(deviceItem));
            break;

        default:
            break;
        }
    }
}
