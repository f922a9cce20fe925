/*
 * Adds the playback fragment only on first creation; after a recreation the fragment the system
 * restores is kept. It copies the intent's extras into the arguments under the names the fragment
 * reads, and switches the layout whenever the orientation changes.
 */
package com.cydedex.ui.media;

import android.content.res.Configuration;
import android.os.Bundle;

import com.cydedex.R;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.media.play.BaseMediaActivity;

/**
 * Plays a cloud flash-back window ("start_time" to "end_time") of a device channel
 * ("device_channel") in a FlashBackFragment.
 */
public class CameraPlayCloudFlashActivity extends BaseMediaActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container);
        if (mDeviceItem != null) {
            setTitle(mDeviceItem.getDeviceName());
        }
        setPortraitLayout(AppUtil.isPortrait());
        if (savedInstanceState == null && mDeviceItem != null) {
            FlashBackFragment fragment = FlashBackFragment.newInstance(mDeviceItem);
            // The channel is renamed from device_channel to dev_channel; this needs the arguments
            // bundle that newInstance creates.
            fragment.getArguments().putInt("dev_channel", getIntent().getIntExtra("device_channel", 0));
            // Without start_time neither time key is put, not even end_time.
            if (getIntent().hasExtra("start_time")) {
                fragment.getArguments().putLong("start_time", getIntent().getLongExtra("start_time", 0L));
                fragment.getArguments().putLong("end_time", getIntent().getLongExtra("end_time", 0L));
            }
            showFragment(fragment);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every orientation other than landscape, including undefined, gets the portrait layout.
        setPortraitLayout(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
    }
}
