package com.cydedex.ui.media.play;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;

/**
 * Host of the play screens. It reads the device ("device_item") before the subclass builds its
 * screen, shows one play fragment at a time in R.id.fragment_content, and switches between the
 * portrait layout (toolbar and status bar) and the landscape one (video only).
 */
public abstract class BaseMediaActivity extends BaseActivity {
    protected DeviceItem mDeviceItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null) {
            mDeviceItem = (DeviceItem) getIntent().getSerializableExtra("device_item");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the shown fragment.
     */
    protected void showFragment(Fragment fragment) {
        if (fragment == null || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, fragment)
                .commitAllowingStateLoss();
    }

    protected Fragment getFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /**
     * Portrait shows the toolbar and the status bar; landscape hides both for the video.
     */
    protected void setPortraitLayout(boolean portrait) {
        if (portrait) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (mToolbar != null) {
            mToolbar.setVisibility(portrait ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows (true) or hides the toolbar over the video while it plays in landscape, following the
     * play fragment's controls.
     */
    public void switchPlayMode(boolean show) {
        if (mToolbar != null && getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            mToolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The title of a channel: the channel device's name, or "channel N" (1-based) while the name
     * is not known.
     */
    protected String formatChannelName(String name, int channel) {
        if (TextUtils.isEmpty(name)) {
            return getString(R.string.txt_nvrmgr_item_channel, "" + (channel + 1));
        }
        return name;
    }

    /**
     * Starts the screen again with the same intent (e.g. after the session was renewed).
     */
    public void refresh() {
        recreate();
    }
}
