/*
 * A landscape live-play screen built on CameraPlayActivity that always hosts
 * ZoneDetectionLiveTestFragment. It is started through launch with a device and shows no
 * options-menu items of its own.
 */
package com.cydedex.ui.devset.zonedetection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;

/**
 * 区域侦测实时播放页面
 */
public class ZoneDecPlayActivityTest extends CameraPlayActivity {
    /**
     * Starts in a new task so any Context can call it, passing the device with play_type 0.
     */
    public static void launch(Context context, DeviceItem deviceItem) {
        Intent intent = new Intent(context, ZoneDecPlayActivityTest.class);
        intent.putExtra("device_item", deviceItem);
        intent.putExtra("play_type", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The orientation is requested before super.onCreate, so the first layout is already
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(bundle);
    }

    @Override
    public void switchPlayType(int type) {
        playType = type;
        // Unlike ZoneDecPlayActivity, there is no type check. The type argument only updates
        // playType, and the fragment always gets play_type 0, call_state from the intent (default
        // 0) and channelIndex.
        Fragment fragment = ZoneDetectionLiveTestFragment.newInstance(mDeviceItem);
        fragment.getArguments().putInt("play_type", 0);
        fragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
        fragment.getArguments().putInt("dev_channel", channelIndex);
        showFragment(fragment);
    }
}
