/*
 * Shows one cloud introduction page chosen by the "type" string extra. "clip" picks
 * CloudLeadOpenOneFragment and "flashback" picks CloudLeadOpenTwoFragment, each with its own title
 * and the device from the "device_item" extra. The page goes into fragment_content of the layout
 * set in onCreate.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;

public class CloudLeadOpenActivityNew extends BaseActivity {

    private DeviceItem deviceItem;
    private Fragment fragment;

    @Override
    protected void initViewsAndEvents(Bundle args) {
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        String type=getIntent().getStringExtra("type");
        // Only these two values assign a fragment; any other value leaves fragment null when it
        // reaches replace.
        switch (type){
            case "clip":
                fragment = CloudLeadOpenOneFragment.newInstance(deviceItem);
                setTitle("Edit and Share Your Clips");
                break;
            case "flashback":
                fragment= CloudLeadOpenTwoFragment.newInstance(deviceItem);
                setTitle("Watch Time-lapse Videos");
                break;

        }
        FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_content,fragment);
        fragmentTransaction.setTransition(4099);
        // Commits even if the activity state has already been saved, accepting that the change may
        // be lost when the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_not_available);
    }

}
