/*
 * Activity that shows an alarm's recorded video. initViewsAndEvents sets the layout and calls
 * loadData, which takes the alarm and device from the intent extras; when no device is passed, it
 * looks one up by id through DeviceManager and finishes if none is found. loadDetail then copies
 * the device's aes_key onto the alarm, falls back to video_file_url when video_url is empty, and
 * shows AlarmPlayFragment for .mp4 URLs or AlarmDetailPlayFragment otherwise. Orientation changes
 * switch fullscreen and the action bar.
 */
package com.cydedex.ui.event.detail.alarm;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.ui.event.alarmplay.AlarmPlayFragment;

public class AlarmDetailPlayActivity extends BaseActivity
{
    private AlarmItem alarmItem;
    private DeviceItem deviceItem;

    private void showFragment(Fragment fragment)
    {
        // Replaces whatever is in fragment_content, so only the latest fragment chosen stays
        // shown.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    private void loadDetail()
    {
        // load alarm detail
        setTitle(deviceItem.device_name);

        // Copied so the alarm item handed to either fragment carries the device's aes_key.
        alarmItem.aes_key = deviceItem.aes_key;
        String videoUrl = alarmItem.video_url;
        // An empty or null video_url is replaced by video_file_url, which is also written back
        // into the item.
        if(TextUtils.isEmpty(videoUrl)){
            videoUrl = alarmItem.video_url = alarmItem.video_file_url;
        }

        // With neither URL set, no fragment is shown.
        if( videoUrl != null )
        {
            if( videoUrl.endsWith(".mp4") )
            {
                // play as mp4
                showFragment(AlarmPlayFragment.newInstance(alarmItem));
            }
            else
            {
                // Not an mp4: the device is fetched again by the alarm's from_id to choose the
                // layout type.
                DeviceManager.getInstance().getDevice(alarmItem.from_id,new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        // Default type 1; is_9vs16_Device gives 2 and is_4vs3_Device gives 3; a
                        // null device keeps 1 and is still passed on as null.
                        int type = 1;
                        if(deviceItem != null){
                            if(deviceItem.is_9vs16_Device()) {
                                type = 2;
                            }else if(deviceItem.is_4vs3_Device()) {
                                type = 3;
                            }
                            showFragment(AlarmDetailPlayFragment.newInstance(alarmItem, type, deviceItem));
                        }else{
                            showFragment(AlarmDetailPlayFragment.newInstance(alarmItem, type, deviceItem));
                        }
                    }
                });
            }
        }
    }

    private void loadData()
    {
        // get alarm item
        alarmItem = (AlarmItem)getSerializeFromExtra("extra_alarm_item");

        // get device item
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");

        if( deviceItem == null )
        {
            // get device info
            String deviceId = getStringFromExtra("extra_device_id");
            // The id comes from the extra, or from the alarm's from_id when that extra is empty.
            if( TextUtils.isEmpty(deviceId) && alarmItem != null )
            {
                deviceId = alarmItem.from_id;
            }

            DeviceManager deviceManager = DeviceManager.getInstance();
            if( deviceManager != null )
            {
                deviceManager.getDevice(deviceId, new DeviceManager.DeviceCallback()
                {
                    @Override
                    public void onDeviceLoaded(DeviceItem device)
                    {
                        // Without a device nothing can be shown, so the activity closes.
                        if( device != null )
                        {
                            deviceItem = device;
                            loadDetail();
                        }
                        else
                        {
                            finish();
                        }
                    }
                });
            }
            else
            {
                finish();
            }
        }
        else
        {
            loadDetail();
        }

    }

    public void setFullScreen(boolean isLand) {
        if (isLand) {
            getSupportActionBar().show();
            // The mask is FLAG_FULLSCREEN, so this call only clears the fullscreen flag; the
            // FORCE_NOT_FULLSCREEN value falls outside the mask.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_alarm_detail_play);
        setTitle(R.string.title_events_alert_detail);

        loadData();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape calls setFullScreen(false), which hides the action bar and goes fullscreen;
        // portrait calls setFullScreen(true), which brings it back.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: //如果是横屏
                    setFullScreen(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT://如果是竖屏
                setFullScreen(true);
                break;
        }
    }
}
