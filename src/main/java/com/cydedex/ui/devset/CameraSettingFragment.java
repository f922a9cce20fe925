/*
 * Shows the settings screen for one camera device. onCreate reads the device id and options from
 * the fragment arguments, and initViews binds the header views and two grids. initData asks
 * DeviceManager for the device; its callback stores the DeviceItem, fills a switch grid and an
 * item grid, and binds the header. Grid heights here are computed from a 48 value passed through
 * ScreenUtil.dp2px rather than from dimension resources. Switch toggles go to
 * DeviceActionHelper.applyDeviceSetting, item taps open screens by position, and menu item 5 opens
 * DeviceSettingsFragment.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.devicesetting.HomeSettingAdapter;
import com.cydedex.ui.devicesetting.SwitchSettingAdapter;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;
import com.cydedex.ui.fragment.WebNavigator;

/**
 * Holds the device header, a switch grid and a setting-entry grid, shown or hidden by the device
 * callback according to the device's capacity counts.
 */
@SuppressLint("ValidFragment")
public class CameraSettingFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, SwitchSettingAdapter.OnSwitchChangedListener {

    /**
     * Log tag for every Logger call here; its value is DeviceSettingFragment.
     */
    private final String TAG = "DeviceSettingFragment";
    protected GridView switchGrid;
    protected GridView itemGrid;
    protected HomeSettingAdapter itemAdapter;
    protected SwitchSettingAdapter switchAdapter;
    private DeviceManager deviceManager;
    protected DeviceItem deviceItem;
    private String physicalId;
    private boolean isNvrSubDevice = false;
    private boolean needSwipeBack = true;
    private View dividerLine;
    /**
     * Override from extra_hub_setting; only a positive value replaces the loaded
     * capacity_setting_item, and the default -1 leaves it alone.
     */
    long hubSetting = -1;
    private TextView deviceNameView, deviceIdView;
    private SimpleDraweeView deviceIconView;

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // Inflates the babymonitor settings layout, so every id looked up in initViews comes from
        // that layout.
        return inflater.inflate(R.layout.fragment_set_device_set_babymonitor, null);
    }

    @Override
    protected void initViews() {
        View toolbar = findView(R.id.common_toolbar);
        toolbar.setBackgroundResource(R.color.transparent);
        setTitle("");
        switchGrid = (GridView) findView(R.id.switch_conatiner);
        itemGrid = (GridView) findView(R.id.items_conatiner);
        dividerLine = findView(R.id.divider_line);
        // The divider starts hidden and loadDevice never makes it visible.
        dividerLine.setVisibility(View.GONE);
        deviceNameView = (TextView) findView(R.id.tv_device_name);
        deviceIdView = (TextView) findView(R.id.tv_device_id);
        deviceIconView = (SimpleDraweeView) findView(R.id.iv_device_icon);


    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The device callback writes to views bound in initViews, so those must exist before it
        // runs.
        loadDevice();
    }

    private void bindDeviceInfo(DeviceItem item) {
        String deviceName = item.device_name;
        // A 30-character name is shown as its first 22 characters plus "...", 25 in total; names
        // of up to 25 characters are unchanged.
        if (deviceName.length() > 25) {
            deviceName = deviceName.substring(0, 22) + "...";
        }
        deviceNameView.setText(deviceName);
        deviceIdView.setText(String.format(context.getString(R.string.device_setting_device_id), item.physical_id));
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(item.device_model)), deviceIconView);
    }

    private void loadDevice() {
        if (deviceManager == null) {
            // The manager is cached after the first lookup; a null instance means no request is
            // made.
            deviceManager = DeviceManager.getInstance();
        }

        if (deviceManager != null) {
            deviceManager.getDevice(physicalId, new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(final DeviceItem item) {
                    // A null result closes the screen with finish.
                    if (item != null) {
                        deviceItem = item;
                        // The override is applied before the counts below are read from the item.
                        if (hubSetting > 0) {
                            item.capacity_setting_item = hubSetting;
                        }
                        int capacitySettingItemCount = item.getCapacitySettingCount();
                        int capacitySettingSwitchCount = item.getCapacitySettingSwitchCount();
                        Logger.debugTagged(TAG, "capacity_setting_item_count:" + capacitySettingItemCount);
                        Logger.debugTagged(TAG, "capacity_setting_switch_count:" + capacitySettingSwitchCount);
                        Logger.debugTagged(TAG, "capacity_setting_switch:" + item.capacity_setting_switch);
                        Logger.debugTagged(TAG, "capacity_setting_switch_status:" + item.capacity_setting_switch_status);
                        // With no switches, the grid and divider are hidden and switchAdapter is
                        // not created.
                        if (capacitySettingSwitchCount == 0) {
                            switchGrid.setVisibility(View.GONE);
                            dividerLine.setVisibility(View.GONE);
                        } else {
                            // This fragment is registered as the switch listener, so toggles reach
                            // onSwitchChanged.
                            switchAdapter = new SwitchSettingAdapter(getContext(),
                                    item.capacity_setting_switch, capacitySettingSwitchCount, item.capacity_setting_switch_status);
                            switchAdapter.setOnSwitchListener(CameraSettingFragment.this);
                            switchGrid.setAdapter(switchAdapter);
                            switchGrid.setVisibility(View.VISIBLE);

                            if (needAdjustHeight()) {
                                try {
                                    ViewGroup.LayoutParams layoutParams = switchGrid.getLayoutParams();
                                    // Height grows per switch rather than per row: (count + 0.5)
                                    // times the dp2px value. For example, 3 switches and a value
                                    // of 96 give 3.5 * 96 = 336 after the int cast. An exception
                                    // is only printed and the grid keeps its height.
                                    layoutParams.height = (int) ((capacitySettingSwitchCount + 0.5f) * ScreenUtil.dp2px(getContext(), 48));
                                    switchGrid.setLayoutParams(layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (capacitySettingItemCount == 0) {
                            itemGrid.setVisibility(View.GONE);
                        } else {
                            // onItemClick maps positions to screens in the order of the entries
                            // this adapter builds from the item.
                            itemAdapter = new HomeSettingAdapter(getContext(), item);
                            itemAdapter.changed = isNvrSubDevice;
                            itemAdapter.lastPosition = item.type();
                            itemGrid.setAdapter(itemAdapter);
                            itemGrid.setOnItemClickListener(CameraSettingFragment.this);
                            itemGrid.setVisibility(View.VISIBLE);

                            if (needAdjustHeight()) {
                                try {
                                    ViewGroup.LayoutParams layoutParams = itemGrid.getLayoutParams();
                                    // Fixed at seven times the same dp2px value regardless of
                                    // capacitySettingItemCount; a value of 96 gives 672.
                                    layoutParams.height = 7 * ScreenUtil.dp2px(getContext(), 48);
                                    itemGrid.setLayoutParams(layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The header is bound only after a non-null item has filled the grids.
                        bindDeviceInfo(item);
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onEvent(EventMessage msg) {
        switch (msg.what) {
            case 8:
                // Code 8 replaces deviceItem with the DeviceItem in obj when the physical ids
                // match, and refreshes only the header, not the grids. It reads
                // deviceItem.physical_id, so a device must already be loaded.
                if (msg.obj != null && deviceItem.physical_id.equals(((DeviceItem) msg.obj).physical_id)) {
                    deviceItem = (DeviceItem) msg.obj;
                    bindDeviceInfo(deviceItem);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        physicalId = stringFromArguments("extra_physical_id");
        isNvrSubDevice = booleanFromArguments("extra_is_nvr_sub_dev", false);
        needSwipeBack = booleanFromArguments("extra_need_swipe_back", needSwipeBack);
        // physicalId and hubSetting must be set here before loadDevice reads them.
        hubSetting = longFromArguments("extra_hub_setting", -1);
        setSwipeBackEnable(needSwipeBack);

        // Required for the options-menu callbacks below to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu item id 5 is always shown as an action and is looked up by that id in the methods
        // below.
        menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general))
                .setIcon(R.drawable.menu_icon_device_setting_general)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {

            // Reads deviceItem directly, so this relies on the device having loaded; hub_type is
            // passed as the flag hubType == 1 and as the raw value.
            int hubType = deviceItem.hub_type;
            startFragment(DeviceSettingsFragment.newInstance(deviceItem, hubType == 1, hubType));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Forces item 5 visible on every menu preparation.
        menu.findItem(5).setVisible(true);
    }

    @Override
    public void onSwitchChanged(int what, int state) {
        Logger.debugTagged(TAG, "---onSwitchStateChange--pos:" + what + " state:" + state + "  hint: " + getUserVisibleHint() + "  " + deviceItem.isNvr());


        // Applied only while the fragment reports itself visible to the user; getRealPosition
        // turns the grid position into the setting's real index, and both are passed on.
        if (getUserVisibleHint()) {
            DeviceActionHelper.applyDeviceSetting(this, context, what, switchAdapter.getRealPosition(what), deviceItem, state);
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debugTagged(TAG, "---pos:" + position + " --id:" + id);
        // Only itemGrid clicks are handled; the switch grid has no item click listener here.
        if (parent.getId() == itemGrid.getId()) {
            Log.e("aaa", "点击   " + position);
            // Positions 0 to 6 follow HomeSettingAdapter's entry order, and higher positions do
            // nothing. Every case reads deviceItem, which is assigned before this listener is
            // attached.
            switch (position) {

                case 0:
                    Intent intent = new Intent(getContext(), ShareMgrActivity.class);
                    intent.putExtra("extra_device_id", deviceItem.physical_id);
                    startActivity(intent);
                    break;
                case 1:
                    startFragment(NightVisionFragment2.newInstance(deviceItem.physical_id, deviceItem.type(), deviceItem.channel_id));
                    break;
                case 2:
                    WebNavigator.openPackageUrl(getContext(), deviceItem.physical_id);
                    break;
                case 3:
                    startFragment(SdCardManageFragment.newInstance(deviceItem));
                    break;
                case 4:
                    startFragment(SpeakerVolumeFragment.newInstance(deviceItem));
                    break;
                case 5:
                    startFragment(LowPowerSettingFragment.newInstance(deviceItem.physical_id));
                    break;

                case 6:
                    ZoneDecPlayActivity.launch(getContext(), deviceItem);
                    break;
            }
        }
    }
}
