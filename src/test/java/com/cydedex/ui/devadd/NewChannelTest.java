package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devadd.view.AddedDeviceFragment;
import com.cydedex.ui.devadd.view.DeviceConnectFragment;
import com.cydedex.ui.devadd.view.DeviceResultFragment;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** A new channel on a repeater or NVR the user has: the device is asked for one more, and the list of its devices grows. */
@RunWith(RobolectricTestRunner.class)
public class NewChannelTest {

    @Test
    public void aNewChannelJoinsTheDeviceAndItsListShowsIt() {
        addChannel("channel@example.com", "CHHUB000000001", 30, 1);
    }

    /** On an NVR (type 1) the camera becomes its channel too, not a device of the account's adding list. */
    @Test
    public void aCameraThatJoinsAnNvrBecomesItsChannel() {
        addChannel("nvrchannel@example.com", "CHNVR000000001", 1, 1);
    }

    /** An NVR the user has just added has no channel yet; its first camera is its first channel. */
    @Test
    public void anNvrWithNoChannelGetsItsFirst() {
        addChannel("firstchannel@example.com", "CHNVR000000002", 1, 0);
    }

    private static void addChannel(String email, String hubId, int hubType, int channels) {
        CloudServer cloud = AppRunner.cloud();
        Phone.openHome(email);
        String user = cloud.userIdOf(email);
        cloud.bindDevice(user, hubId, hubType, "Hub");
        cloud.setDeviceField(hubId, "is_new", 1);
        for (int i = 1; i <= channels; i++) {
            cloud.addAccessory(hubId, hubId + "C" + i, 31, "Porch");
        }

        // the device's connected-devices entry (settings action 31) opens this page with the device
        final DeviceItem[] hub = {null};
        DeviceManager.getInstance().getDevice(hubId, item -> hub[0] = item);
        AppRunner.settle(1500);
        Intent intent = new Intent();
        intent.putExtra("extra_fragment", AddedDeviceFragment.class);
        intent.putExtra("device_item", hub[0]);
        Activity list = AppRunner.start(StandardActivity2.class, intent);
        // with no channel yet the list shows its empty state, without a count
        String shown = AppRunner.visibleTexts(list).toString();
        assertEquals(shown, channels > 0, shown.contains("Count connected devices: " + channels));

        Activity describe = Phone.tap(list, R.id.btn_add);
        Phone.tap(describe, R.id.tv_next);
        assertEquals(1, cloud.deviceFields(hubId).get("device_count").getAsInt());
        assertTrue(String.valueOf(Phone.page(describe)), Phone.page(describe) instanceof DeviceConnectFragment);

        // the new camera is powered up near the hub in pairing mode
        PairingDevice.powerUp(hubId + "C" + (channels + 1), 31, "CAM-R1", PairingDevice.RADIO).near(hubId);
        Phone.waitForPage(describe, DeviceResultFragment.class);
        assertTrue(String.valueOf(Phone.page(describe)), Phone.page(describe) instanceof DeviceResultFragment);
        TextView count = list.findViewById(R.id.tv_count);
        assertEquals("Count connected devices: " + (channels + 1), count.getText().toString());
    }
}
