package com.cydedex.cruise;

import android.text.TextUtils;

import com.cydedex.ui.media.CameraPlayActivity;

/**
 * Live view of a camera on which the user aims it and saves the view as a cruise position
 * (CruiseEditFragment). With "extra_preset_id" it edits that saved position instead (rename or
 * delete, "extra_preset_name" prefilled). Extras as for CameraPlayActivity: "device_item",
 * "device_channel", "play_type".
 */
public class CruiseAddActivity extends CameraPlayActivity {

    /**
     * Every play type shows the edit page: it holds its own live view.
     */
    @Override
    public void switchPlayType(int playType) {
        this.playType = playType;
        String presetId = getIntent().getStringExtra("extra_preset_id");
        CruiseEditFragment fragment;
        if (TextUtils.isEmpty(presetId)) {
            fragment = CruiseEditFragment.createAddInstance(mDeviceItem);
        } else {
            fragment = CruiseEditFragment.createEditInstance(mDeviceItem, presetId, null,
                    getIntent().getStringExtra("extra_preset_name"), null);
        }
        fragment.getArguments().putInt("play_type", 0);
        fragment.getArguments().putInt("dev_channel", channelIndex);
        showFragment(fragment);
    }

    /**
     * There is no other play page to go back to.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
