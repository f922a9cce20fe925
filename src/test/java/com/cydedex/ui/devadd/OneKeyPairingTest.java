package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.onekey.PassiveDeviceFragment;
import com.cydedex.ui.devadd.scan.FinishFragment;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** One-key pairing: the user's only base station is told how many cameras to take; the cameras it pairs are bound. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyPairingTest {

    @Test
    public void theBaseStationPairsTheCountedCamerasAndTheyAreBound() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("onekey@example.com");
        String user = cloud.userIdOf("onekey@example.com");
        cloud.bindDevice(user, "BASE0000000001", 15, "Base");
        cloud.setDeviceField("BASE0000000001", "is_new", 1);
        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Office", "aa:bb:cc:dd:ee:09");

        Phone.tap(add, R.id.item_automatic_new);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof PassiveDeviceFragment);
        Phone.tap(add, R.id.iv_plus);
        Phone.tap(add, R.id.btn_submit);       // two: the lists of both platforms are checked for an NVR first
        assertEquals(2, cloud.deviceFields("BASE0000000001").get("device_count").getAsInt());
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof com.cydedex.ui.devadd.onekey.WifiConnectFragment);

        // two cameras are powered up near it in pairing mode
        PairingDevice.powerUp("CAMW0000000011", 0, "CAM-W1", PairingDevice.RADIO).near("BASE0000000001");
        PairingDevice.powerUp("CAMW0000000012", 0, "CAM-W1", PairingDevice.RADIO).near("BASE0000000001");
        Phone.waitForPage(add, KitBindFragment.class);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof KitBindFragment);
        String shown = AppRunner.visibleTexts(add).toString();
        assertTrue(shown, shown.contains("CAMW0000000011") && shown.contains("CAMW0000000012"));

        Phone.tap(add, R.id.btn_submit);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof FinishFragment);
        assertEquals(user, cloud.ownerOf("CAMW0000000011"));
        assertEquals(user, cloud.ownerOf("CAMW0000000012"));
    }
}
