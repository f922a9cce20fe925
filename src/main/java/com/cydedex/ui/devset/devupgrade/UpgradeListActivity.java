/*
 * Shows the devices that still have a firmware upgrade available and shrinks that list as devices
 * stop being upgradable. The launching intent carries the list as a serialized extra, which the
 * DeviceManager singleton resolves to DeviceItem objects before the ListView adapter is created.
 * Tapping a row opens UpdateDeviceActivity. When that returns OK, and whenever DeviceManager
 * reports a device change, entries that no longer pass canUpgrade are removed and RESULT_OK is set
 * for the caller. The screen finishes itself once nothing is left to upgrade.
 */
package com.cydedex.ui.devset.devupgrade;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备升级列表Activity
 */
@SuppressWarnings("unused")
public class UpgradeListActivity extends BaseActivity2 {

    private ListView listView;
    private DeviceAdapter deviceAdapter;

    private DeviceManager deviceManager;

    /**
     * Null until the asynchronous device query returns; the adapter treats null and empty alike as
     * zero rows.
     */
    private List<DeviceItem> upgradeDevices = null;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(UpgradeListActivity.this, UpdateDeviceActivity.class);
            intent.putExtra("device_item", deviceAdapter.getItem(position));
            // Request code 6 is matched in onActivityResult, where every listed device is checked
            // again.
            startActivityForResult(intent, 6);
        }
    };

    DeviceManager.DeviceChangeListener upgradeListener = new DeviceManager.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(String id, int event, DeviceItem item) {
            // Because ~0 has every bit set, event & ~0 equals event, so any non-zero event passes;
            // the list must also be non-empty.
            if ((event & ~0) != 0 && !AppUtils.isListEmpty
                    (upgradeDevices)) {
                for (DeviceItem item1 : upgradeDevices) {
                    if (!item1.physical_id.equals(id)) {
                        continue;
                    }

                    // Copies the reported version into the listed item so canUpgrade is judged on
                    // the new value.
                    item1.versionFromString(item.versionToString());
                    if (!item1.canUpgrade()) {
                        // Setting the result to OK tells the caller that the set of upgradable
                        // devices changed.
                        upgradeDevices.remove(item1);
                        setResult(Activity.RESULT_OK);
                    }
                    // Leaving the for-each right after the removal is required, because going on
                    // over a list changed this way would, for standard lists, throw
                    // ConcurrentModificationException; only the first item with a matching
                    // physical_id is handled.
                    break;
                }
                deviceAdapter.notifyDataSetChanged();
                // An emptied list means every device is up to date, so the screen closes.
                if (AppUtils.isListEmpty(upgradeDevices)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upgrade_list);
        setTitle(R.string.title_home_device_list_upgrade);

        deviceManager = DeviceManager.getInstance();
        // Registered before the query so that changes arriving during loading are seen; onDestroy
        // unregisters it.
        deviceManager.addDeviceChangeListener(upgradeListener);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("upgrade_list")) {
            // The raw List from the extra is passed straight to queryDevices, and the callback
            // result replaces it as the screen's list.
            final List devs = (List) intent.getSerializableExtra("upgrade_list");
            if (deviceManager != null) {
                deviceManager.queryDevices(devs, new DeviceManager.DeviceListCallback2() {
                    @Override
                    public void onResult(List<DeviceItem> list) {
                        upgradeDevices = list;
                        // The adapter is created only after the result is stored, so getCount sees
                        // the queried devices from the first layout.
                        initView();
                    }
                });
            }
        } else {
            // Without the extra the list stays null and the adapter shows no rows.
            initView();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 6 && !AppUtils.isListEmpty(upgradeDevices)) {
            // Collects each listed device's physical_id so that all of them are queried again, not
            // only the one that was opened; three listed devices give three IDs.
            List<String> devices = null;
            for (int i = 0; i < upgradeDevices.size(); i++) {
                if (devices == null) {
                    devices = new ArrayList<>();
                }
                devices.add(upgradeDevices.get(i).physical_id);
            }

            if (deviceManager == null) {
                deviceManager = DeviceManager.getInstance();
            }
            if (deviceManager != null) {
                deviceManager.queryDevices(devices, new DeviceManager.DeviceListCallback2() {
                    @Override
                    public void onResult(List<DeviceItem> list1) {
                        List<DeviceItem> removes = new ArrayList<>();
                        // The null check in the loop condition means a null list1 removes nothing.
                        for (int j = 0; list1 != null && j < list1.size(); j++) {
                            DeviceItem item = list1.get(j);
                            if (!item.canUpgrade()) {
                                removes.add(item);
                                setResult(Activity.RESULT_OK);
                            }
                        }
                        if (!AppUtils.isListEmpty(removes)) {
                            for (DeviceItem item : removes) {
                                upgradeDevices.remove(item);
                            }
                        }
                        deviceAdapter.notifyDataSetChanged();
                        // As in the change listener, the screen closes once no device is left.
                        if (AppUtils.isListEmpty(upgradeDevices)) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.device_upgrade_list);
        deviceAdapter = new DeviceAdapter();
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener so the singleton no longer calls back into a destroyed
        // activity.
        deviceManager.removeDeviceChangeListener(upgradeListener);
        super.onDestroy();
    }

    protected void setDeviceIcon(SimpleDraweeView view, DeviceItem device) {

        // placeholder icon by device type, replaced by the model image once loaded
        switch (device.type()) {
            case 1:
                view.setActualImageResource(R.drawable.dev_icon_nvr);
                break;
            case 2:
                view.setActualImageResource(R.drawable.dev_icon_dvr);
                break;
            case 3:
            case 8:
                view.setActualImageResource(R.drawable.dev_icon_bell);
                break;
            case 0:
                view.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
            case 6:
            case 14:
                view.setActualImageResource(R.drawable.dev_icon_lamp);
                break;
            case 22:
            case 23:
                view.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
            case 7:
                view.setActualImageResource(R.drawable.dev_icon_pivot);
                break;
            // Any type without its own case gets dev_icon_ipc, the same drawable as types 0, 22
            // and 23.
            default:
                view.setActualImageResource(R.drawable.dev_icon_ipc);
                break;
        }

        // The remote icon key is the device model when it is present. Otherwise it is the numeric
        // type, so type 7 yields the key "7".
        if (AppUtils.isEmptyString(device.device_model)) {
            com.facebook.fresco.helper.ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(Integer.toString(device.type()))),view);
        } else {
            com.facebook.fresco.helper.ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(device.device_model)), view);
        }
    }

    class DeviceAdapter extends BaseAdapter {
        @Override
        public DeviceItem getItem(int position) {
            // Returns null instead of throwing when the list is empty or not yet loaded.
            if (!AppUtils.isListEmpty(upgradeDevices)) {
                return upgradeDevices.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return !AppUtils.isListEmpty(upgradeDevices) ? upgradeDevices.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getCount is 0 in this case, so the ListView has no rows to ask for.
            if (AppUtils.isListEmpty(upgradeDevices)) {
                return null;
            }

            DeviceItem item = getItem(position);
            // Recycled rows are reused as they come, so every field set below must be written on
            // each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(UpgradeListActivity.this).inflate(R
                                .layout.item_device_upgrade,
                        parent, false);
            }
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_device_name);
            TextView versionView = (TextView) convertView.findViewById(R.id.tv_device_version);

            nameView.setText(item.device_name);
            versionView.setText(item.last_version);

            SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_image);
            setDeviceIcon(imageView, item);

            View divider_line = convertView.findViewById(R.id.divider_line);
            if(divider_line != null){
                // The last row hides its divider; with 3 devices only position 2 gets GONE, and
                // the explicit VISIBLE restores dividers on recycled rows.
                divider_line.setVisibility(position == upgradeDevices.size()-1 ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }
    }
}
