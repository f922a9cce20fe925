/*
 * Hosts the cloud pages for one device and lets the user switch between cloud and SD-card playback
 * through the options menu. initViewsAndEvents reads the device from the serialized "device_item"
 * extra, shows the cloud lead page and starts a cloud status query. If that query reports status 2
 * or 7, the page is swapped for the reopen page on the UI thread. playMode records the current
 * menu mode, and onPrepareOptionsMenu reads it together with canShowPlayMenu so that only the
 * entry for the other mode is shown. Every page change goes through switchPlayType, which replaces
 * currentFragment and shows it.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.api.CloudUrlBuilder;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.PlaybackFragment2;

import java.util.List;

/**
 * 云存储引导页
 */

public class CloudLeadOpenActivity extends CameraPlayActivity {

    private DeviceItem deviceItem;
    /**
     * Starts at 2 to match the lead page shown on open. Only the menu handler changes it, so a
     * switch to the reopen page (type 3) leaves it at 2 and the menu keeps offering SD-card
     * playback.
     */
    protected int playMode = 2;
    private Fragment currentFragment;

    private boolean checkDeviceCloudStatus(DeviceItem device){
        // Queries the cloud records for this device's physical_id and looks only at the first item
        // returned; a null or empty list leaves the current page in place. The callback may arrive
        // off the main thread, so the page swap is posted with runOnUiThread.
        return CloudUrlBuilder.queryCloudDevices(device.physical_id, new CloudUrlBuilder.CloudDeviceCallback() {
            @Override
            public void onResult(int error, List<CloudDeviceItem> items, String etag) {
                if(items!=null && items.size()>0){
                    CloudDeviceItem device = items.get(0);
                    // statuses 2 and 7 switch to the reopen page
                    if(device.status == 2 ||device.status == 7 ){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switchPlayType(3);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void initViewsAndEvents(Bundle args) {
        // Needs the "device_item" extra, since the calls that follow use this device without a
        // null check.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        // The query starts before the lead page is shown, so a status reply can replace the page
        // right after it appears.
        checkDeviceCloudStatus(deviceItem);
        currentFragment = CloudLeadOpenFragment.newInstance(deviceItem);
        showFragment(currentFragment);
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_not_available);
        setTitle(R.string.txt_play_cloud);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Choosing the mode already shown does nothing. Choosing the other mode swaps the fragment,
        // records the new mode, and refreshes the title and the menu, which then offers the mode
        // left.
        switch (item.getItemId())
        {

            case R.id.menu_item_play_cloud:
            {
                if (playMode != 2) {
                    switchPlayType(2);
                    playMode = 2;
                    setTitle(R.string.txt_play_cloud);
                    invalidateOptionsMenu();
                }
            }
            return true;
            case R.id.menu_item_play_local: {
                if (playMode != 1) {
                    switchPlayType(1);
                    playMode = 1;
                    setTitle(R.string.txt_play_sdcard);
                    invalidateOptionsMenu();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether the playback menu entries appear. For a non-group device the argument is
     * replaced by the activity's own device: type 3 or 8 hides the menu, type 1 or 2 shows it, and
     * any other type defers to isExtendValid(17, false). For a group the passed item is tested the
     * same way but without the 3/8 check, and a null item hides the menu. Example: a non-group
     * device of type 2 returns true.
     */
    private boolean canShowPlayMenu(DeviceItem item){
        if (!deviceItem.isGroup()) {
            if (deviceItem.type() == 3 || deviceItem.type()==8) {
                return false;
            }
            item = deviceItem;
        }

        if (item != null) {
            int type = item.type();
            if (type == 1 || type == 2) {
                return true;
            }
            return item.isExtendValid(17, false);
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playSdcard = menu.findItem(R.id.menu_item_play_local);
        MenuItem playCloud = menu.findItem(R.id.menu_item_play_cloud);
        MenuItem setting = menu.findItem(R.id.item_menu_setting);
        // When the menu is allowed, playMode 1 shows only the cloud entry and playMode 2 only the
        // SD-card entry; any other mode leaves both entries as inflated.
        if (canShowPlayMenu(deviceItem)) {
            if (playMode == 1) {
                playSdcard.setVisible(false);
                playCloud.setVisible(true);
            }else if (playMode == 2) {
                playSdcard.setVisible(true);
                playCloud.setVisible(false);
            }
        }else {
            playSdcard.setVisible(false);
            playCloud.setVisible(false);
        }
        // The settings entry from menu_camera_play is hidden on every prepare.
        setting.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    // 1: sdcard playback, 2: cloud lead page, 3: cloud reopen page
    @Override
    public void switchPlayType(int type) {

        // An unknown type leaves currentFragment unchanged and shows it again. Example: a cloud
        // status of 7 leads to a call with 3, which builds a CloudReopenFragment for the same
        // device.
        switch (type) {
            case 1:{
                PlaybackFragment2 fragment = PlaybackFragment2.newInstance(deviceItem);
                // Adds play_type 1 to the arguments that newInstance created, so the playback
                // fragment reads it alongside the device.
                fragment.getArguments().putInt("play_type", 1);
                currentFragment = fragment;
            }break;
            case 2:
                currentFragment = CloudLeadOpenFragment.newInstance(deviceItem);
                break;
            case 3:{
                currentFragment = CloudReopenFragment.newInstance(deviceItem);
            }break;
        }
        showFragment(currentFragment);
    }
}
