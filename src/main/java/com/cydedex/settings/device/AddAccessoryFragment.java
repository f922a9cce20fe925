/*
 * Shows three accessory choices as tappable rows. Tapping any of them opens StandardActivity2
 * hosting AddAccessoryConnectFragment and passes along the device item. It also passes the type
 * code 1, 2 or 3 for the tapped row, then leaves this screen. onCreate reads the device item from
 * the fragment arguments before initViews wires up the rows.
 */
package com.cydedex.settings.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.accessory.AddAccessoryConnectFragment;
import com.cydedex.ui.activity.StandardActivity2;

public class AddAccessoryFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleView;
    private TextTextItemView roomSensorItem;
    private TextTextItemView ventItem;
    private TextTextItemView otherItem;

    /**
     * Read in onCreate from the "device_item" argument and forwarded unchanged to the connect
     * screen. It may be null if the argument is absent.
     */
    private DeviceItem deviceItem;

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setTitle("Add Accessory");
    }

    @Override
    protected void initViews() {

        /*自定义标题栏*/
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Add Accessory");
        roomSensorItem = (TextTextItemView) findView(R.id.tti_Accessory_add_roomsensor);
        ventItem = (TextTextItemView) findView(R.id.tti_Accessory_add_vent);
        otherItem = (TextTextItemView) findView(R.id.tti_Accessory_add_other);
        /*增加点击事件*/
        roomSensorItem.setOnClickListener(this);
        ventItem.setOnClickListener(this);
        otherItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The intent is built before the view id is checked. A click from any view not listed
        // below builds it but starts nothing.
        Intent intent = new Intent(activity, StandardActivity2.class);
        intent.putExtra("extra_fragment", AddAccessoryConnectFragment.class);
        intent.putExtra("device_item", deviceItem);

        switch (view.getId()) {
            case R.id.tti_Accessory_add_roomsensor:
                // Row choice reaches the next screen only as this integer under
                // "extra_access_type": 1, 2 or 3.
                intent.putExtra("extra_access_type", 1);
                activity.startActivity(intent);
                // goBack runs after the next screen is started, so this chooser is left once a
                // type is picked.
                goBack();
                break;
            case R.id.tti_Accessory_add_vent:
                intent.putExtra("extra_access_type", 2);
                activity.startActivity(intent);
                goBack();
                break;
            case R.id.tti_Accessory_add_other:
                intent.putExtra("extra_access_type", 3);
                activity.startActivity(intent);
                goBack();
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_accessory_add, container, false);
    }
}
