/*
 * Shows one smart lock taken from the device_item extra: its name as title and label, its picture,
 * and two rows. One row opens the event records screen; the other opens the settings fragment
 * inside StandardActivity. Both are given the DeviceItem held at click time. Bus events keep that
 * item current or close the screen.
 */
package com.cydedex.smartlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.ui.activity.StandardActivity;

/**
 * First page of a smart lock ("device_item"): its name and picture, the lock's event records and
 * its settings.
 */
public class SmartLockEntryActivity extends BaseActivity implements View.OnClickListener {

    private DeviceItem deviceItem;
    private TextView nameView;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // The device_item extra is required, since it is dereferenced on the next line.
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        setTitle(deviceItem.getDeviceName());
        setContentView(R.layout.activity_smart_lock_entry);
        nameView = (TextView) findViewById(R.id.tv_smartlock_name);
        nameView.setText(deviceItem.getDeviceName());
        ImageLoader.setViewImage(deviceItem.getImageUrl(), (SimpleDraweeView) findViewById(R.id.iv_smartlock_icon));
        findViewById(R.id.item_smartlock_records).setOnClickListener(this);
        findViewById(R.id.item_smartlock_settings).setOnClickListener(this);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage msg) {
        // Event 415 with a DeviceItem replaces the held item, so later clicks pass the new one;
        // event 101 compares its object, as text, with this lock's physical id, ignoring case.
        if (msg.what == 415 && msg.obj instanceof DeviceItem) {
            deviceItem = (DeviceItem) msg.obj;
        } else if (msg.what == 101 && deviceItem.physical_id.equalsIgnoreCase(String.valueOf(msg.obj))) {
            // The lock was removed.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v.getId() == R.id.item_smartlock_records) {
            intent = new Intent(this, SmartLockAlertActivity.class);
        } else {
            intent = new Intent(this, StandardActivity.class);
            intent.putExtra("extra_fragment", SmartLockSettingFragment.class);
        }
        intent.putExtra("device_item", deviceItem);
        startActivity(intent);
    }
}
