/*
 * Shows the settings screen for one device. onCreate reads the device id and options from the
 * fragment arguments, and initViews binds the header views and two grids. initData then asks
 * DeviceManager for the device; its callback stores the DeviceItem, fills a switch grid and an
 * item grid from the device's capacity counts, and binds the name, id and icon header. Switch
 * toggles go to DeviceActionHelper.applyDeviceSetting, taps on the item grid open a screen chosen
 * by position, and menu item 5 opens DeviceSettingsFragment. An event-bus message with code 8 can
 * replace the stored DeviceItem and refresh the header.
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
import com.cydedex.babymonitor.PacifyMusicActivity;
import com.cydedex.babymonitor.PacifySettingActivity;
import com.cydedex.babymonitor.PhotoListActivity;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.devicesetting.HomeSettingAdapter;
import com.cydedex.ui.devicesetting.SwitchSettingAdapter;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivityTest;
import com.cydedex.ui.fragment.WebNavigator;

/**
 * Holds the device header, a grid of on/off switches and a grid of setting entries; the device
 * callback decides which grids are shown from the device's capacity counts.
 */
@SuppressLint("ValidFragment")
public class BabyMonitorSettingFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, SwitchSettingAdapter.OnSwitchChangedListener {

    /**
     * Log tag for every Logger call here; its value is DeviceSettingFragment, so this screen's
     * output shares that tag.
     */
    private final String TAG = "DeviceSettingFragment";
    protected GridView switchGrid;
    protected GridView itemGrid;
    protected HomeSettingAdapter itemAdapter;
    protected SwitchSettingAdapter switchAdapter;
    private DeviceManager deviceManager;
    protected DeviceItem deviceItem;
    private String physicalId;
    /**
     * Set from extra_is_nvr_sub_dev and copied into HomeSettingAdapter.changed when the item grid
     * is built.
     */
    private boolean isNvrSubDevice = false;
    /**
     * Stays true unless extra_need_swipe_back is present in the arguments.
     */
    private boolean needSwipeBack = true;
    private View dividerLine;
    /**
     * Capacity override from extra_hub_setting; the default -1 or zero leaves the loaded value
     * alone, while any positive value replaces capacity_setting_item.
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
        // Passing null instead of container inflates the root without a parent to resolve its
        // layout_ attributes against.
        return inflater.inflate(R.layout.fragment_set_device_set_babymonitor, null);
    }

    @Override
    protected void initViews() {
        View toolbar = findView(R.id.common_toolbar);
        // The title is blanked; the header fields filled in bindDeviceInfo show the device
        // instead.
        toolbar.setBackgroundResource(R.color.transparent);
        setTitle("");
        switchGrid = (GridView) findView(R.id.switch_conatiner);
        itemGrid = (GridView) findView(R.id.items_conatiner);
        dividerLine = findView(R.id.divider_line);
        // The divider starts hidden; loadDevice hides it again when there are no switches and
        // never shows it.
        dividerLine.setVisibility(View.GONE);
        deviceNameView = (TextView) findView(R.id.tv_device_name);
        deviceIdView = (TextView) findView(R.id.tv_device_id);
        deviceIconView = (SimpleDraweeView) findView(R.id.iv_device_icon);


    }

    /**
     * 计算GridView的高度
     *
     * @param itemCount 项数
     * @param column    列数
     * @return grid高度
     */
    private int calcGridHeight(int itemCount, int column) {
        // A non-positive column count, such as GridView's AUTO_FIT value before layout, falls back
        // to two columns so the division below is never by zero.
        if (column <= 0) {
            column = 2;
        }

        // 计算行数
        int rowCount = (itemCount + column - 1) / column;

        // 计算高度
        float height = getDimen(R.dimen.setting_item_height) * rowCount;

        Logger.debugTagged(TAG, "deviceset:" + (height + getDimen(R.dimen.one_dip) * rowCount));
        // Each row adds one setting_item_height plus one one_dip; for 3 rows the result is 3 *
        // item height + 3 * one_dip, truncated to int.
        return (int) (height + (getDimen(R.dimen.one_dip)) * rowCount);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // loadDevice writes to the grids and header views, so initViews must already have bound
        // them by the time the callback runs.
        loadDevice();
    }

    private void bindDeviceInfo(DeviceItem item) {
        String deviceName = item.device_name;
        // Names over 25 characters are cut to 22 plus "...", so a 30-character name is shown as 22
        // + 3 = 25 characters.
        if (deviceName.length() > 25) {
            deviceName = deviceName.substring(0, 22) + "...";
        }
        deviceNameView.setText(deviceName);
        // The device-id string resource is a format pattern that receives physical_id.
        deviceIdView.setText(String.format(context.getString(R.string.device_setting_device_id), item.physical_id));
        ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(item.device_model)), deviceIconView);
    }

    private void loadDevice() {
        // The manager is looked up once and cached; if getInstance returns null, nothing is
        // requested and the grids are never filled.
        if (deviceManager == null) {
            deviceManager = DeviceManager.getInstance();
        }

        if (deviceManager != null) {
            deviceManager.getDevice(physicalId, new DeviceManager.DeviceCallback() {
                @Override
                public void onDeviceLoaded(final DeviceItem item) {
                    // A null result closes the screen through finish instead of showing empty
                    // grids.
                    if (item != null) {
                        deviceItem = item;
                        // The override is written into the loaded item before its counts are read
                        // below.
                        if (hubSetting > 0) {
                            item.capacity_setting_item = hubSetting;
                        }
                        int capacitySettingItemCount = item.getCapacitySettingCount();
                        int capacitySettingSwitchCount = item.getCapacitySettingSwitchCount();
                        Logger.debugTagged(TAG, "capacity_setting_item_count:" + capacitySettingItemCount);
                        Logger.debugTagged(TAG, "capacity_setting_switch_count:" + capacitySettingSwitchCount);
                        Logger.debugTagged(TAG, "capacity_setting_switch:" + item.capacity_setting_switch);
                        Logger.debugTagged(TAG, "capacity_setting_switch_status:" + item.capacity_setting_switch_status);
                        // With no switches, the switch grid and divider are hidden and no
                        // switchAdapter is created.
                        if (capacitySettingSwitchCount == 0) {
                            switchGrid.setVisibility(View.GONE);
                            dividerLine.setVisibility(View.GONE);
                        } else {
                            // The adapter receives the switch field, its count and the status
                            // field; this fragment is its listener, so toggles arrive in
                            // onSwitchChanged.
                            switchAdapter = new SwitchSettingAdapter(getContext(),
                                    item.capacity_setting_switch, capacitySettingSwitchCount, item.capacity_setting_switch_status);
                            switchAdapter.setOnSwitchListener(BabyMonitorSettingFragment.this);
                            switchGrid.setAdapter(switchAdapter);
                            switchGrid.setVisibility(View.VISIBLE);

                            // When needAdjustHeight is true, the grid is given an explicit height
                            // from calcGridHeight; an exception here is only printed and the grid
                            // keeps its layout height.
                            if (needAdjustHeight()) {
                                try {
                                    ViewGroup.LayoutParams layoutParams = switchGrid.getLayoutParams();
                                    layoutParams.height = calcGridHeight(capacitySettingSwitchCount, switchGrid.getNumColumns());
                                    switchGrid.setLayoutParams(layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (capacitySettingItemCount == 0) {
                            itemGrid.setVisibility(View.GONE);
                        } else {
                            // HomeSettingAdapter builds its entries from the item, and onItemClick
                            // maps positions in that entry order to screens.
                            itemAdapter = new HomeSettingAdapter(getContext(), item);
                            itemAdapter.changed = isNvrSubDevice;
                            itemAdapter.lastPosition = item.type();
                            itemGrid.setAdapter(itemAdapter);
                            itemGrid.setOnItemClickListener(BabyMonitorSettingFragment.this);
                            itemGrid.setVisibility(View.VISIBLE);

                            if (needAdjustHeight()) {
                                try {
                                    ViewGroup.LayoutParams layoutParams = itemGrid.getLayoutParams();
                                    // The item grid is sized for a fixed ten entries, not
                                    // capacitySettingItemCount; with two columns that is five
                                    // rows, so 5 item heights plus 5 one_dip.
                                    layoutParams.height = calcGridHeight(10, itemGrid.getNumColumns());
                                    itemGrid.setLayoutParams(layoutParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The header is bound last, after both grids, and only for a non-null
                        // item.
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
                // Code 8 carries a DeviceItem in obj, which is adopted only when a device is
                // already loaded and the physical ids match. Only the header is rebound; the grids
                // keep the adapters built from the earlier item.
                if (msg.obj != null && deviceItem != null && deviceItem.physical_id.equals(((DeviceItem) msg.obj).physical_id)) {
                    deviceItem = (DeviceItem) msg.obj;
                    bindDeviceInfo(deviceItem);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadDevice reads physicalId and hubSetting, so these fields must be set from the
        // arguments before it runs.
        physicalId = stringFromArguments("extra_physical_id");
        isNvrSubDevice = booleanFromArguments("extra_is_nvr_sub_dev", false);
        needSwipeBack = booleanFromArguments("extra_need_swipe_back", needSwipeBack);
        hubSetting = longFromArguments("extra_hub_setting", -1);
        setSwipeBackEnable(needSwipeBack);

        // Without this call, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds menu item id 5, always shown as an action; onOptionsItemSelected and
        // onPrepareOptionsMenu find it by the same id.
        menu.add(0, 5, 0, getString(R.string.txt_title_device_setting_general))
                .setIcon(R.drawable.menu_icon_device_setting_general)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 5) {

            // Before the device has loaded there is nothing to pass, so the tap is consumed and
            // ignored.
            if (deviceItem == null) {
                return true;
            }
            int hubType = deviceItem.hub_type;
            // hub_type is passed twice: as the flag hubType == 1 and as the raw value.
            startFragment(DeviceSettingsFragment.newInstance(deviceItem, hubType == 1, hubType));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Forces item 5 visible each time the menu is prepared.
        menu.findItem(5).setVisible(true);
    }

    @Override
    public void onSwitchChanged(int what, int state) {
        Logger.debugTagged(TAG, "---onSwitchStateChange--pos:" + what + " state:" + state + "  hint: " + getUserVisibleHint() + "  " + deviceItem.isNvr());


        // The setting is applied only while the fragment reports itself visible to the user;
        // otherwise the toggle is just logged. getRealPosition maps the grid position to the
        // setting's real index, and both values are passed on.
        if (getUserVisibleHint()) {
            DeviceActionHelper.applyDeviceSetting(this, context, what, switchAdapter.getRealPosition(what), deviceItem, state);
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debugTagged(TAG, "---pos:" + position + " --id:" + id);
        // Only clicks from itemGrid are handled; no item click listener is set on the switch grid
        // here.
        if (parent.getId() == itemGrid.getId()) {
            Log.e("aaa", "点击   " + position);
            // Positions follow HomeSettingAdapter's entry order, and a position above 8 does
            // nothing. Every case except 0 and 6 reads deviceItem, which is assigned before
            // itemGrid gets this listener.
            switch (position) {

                case 0:
                    Intent intent = new Intent(getContext(), PhotoListActivity.class);
                    startActivity(intent);
                    break;
                case 1:
                    Intent intent2 = new Intent(getContext(), PacifyMusicActivity.class);
                    // The whole DeviceItem travels as the device_item extra; PhotoListActivity and
                    // PacifySettingActivity are started with no extras.
                    intent2.putExtra("device_item", deviceItem);
                    startActivity(intent2);
                    break;
                case 2:
                    Intent intent3 = new Intent(getContext(), ShareMgrActivity.class);
                    intent3.putExtra("extra_device_id", deviceItem.physical_id);
                    startActivity(intent3);
                    break;
                case 3:
                    startFragment(NightVisionFragment.newInstance(deviceItem.physical_id, deviceItem.type(), deviceItem.channel_id));
                    break;
                case 4:
                    WebNavigator.openPackageUrl(getContext(), deviceItem.physical_id);
                    break;
                case 5:
                    startFragment(SdCardManageFragment.newInstance(deviceItem));
                    break;
                case 6:
                    startActivity(new Intent(getContext(), PacifySettingActivity.class));
                    break;
                case 7:
                    ZoneDecPlayActivityTest.launch(getContext(), deviceItem);
                    break;
                case 8:
                    ZoneDecPlayActivity.launch(getContext(), deviceItem);
                    break;
            }
        }
    }
}
