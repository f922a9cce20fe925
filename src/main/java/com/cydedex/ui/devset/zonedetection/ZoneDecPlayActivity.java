/*
 * A landscape live-play screen built on CameraPlayActivity for zone detection. It is started
 * through launch with a device, and switchPlayType hosts one of two zone detection fragments,
 * chosen by whether the device type is 38. It shows no options-menu items of its own.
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
public class ZoneDecPlayActivity extends CameraPlayActivity {
    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. play_type is always 0
     * here.
     */
    public static void launch(Context context, DeviceItem deviceItem) {
        Intent intent = new Intent(context, ZoneDecPlayActivity.class);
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
        // Returns true without adding items or calling super, so this screen contributes no menu
        // entries.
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
        // The type argument updates playType, but each fragment always receives play_type 0.
        // call_state defaults to 0 when the intent lacks it.
        playType = type;
        if (mDeviceItem.type() == 38) {
            Fragment fragment = ZoneDetectionLiveSafeFragment.newInstance(mDeviceItem);
            fragment.getArguments().putInt("play_type", 0);
            fragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
            fragment.getArguments().putInt("dev_channel", channelIndex);
            showFragment(fragment);
        } else {
            Fragment fragment = ZoneDetectionFragment.newInstance(mDeviceItem);
            fragment.getArguments().putInt("play_type", 0);
            fragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
            fragment.getArguments().putInt("dev_channel", channelIndex);
            showFragment(fragment);
        }
    }
}
