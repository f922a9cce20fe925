package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
        pairTwo("onekey@example.com", "BASE0000000001", 1);
    }

    /** A base station listed on the old platform (is_new 0) is asked through the old platform's server. */
    @Test
    public void anOldPlatformBaseStationPairsTheCountedCameras() {
        pairTwo("onekeyold@example.com", "BASE0000000002", 0);
    }

    private static void pairTwo(String email, String base, int isNew) {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome(email);
        String user = cloud.userIdOf(email);
        cloud.bindDevice(user, base, 15, "Base");
        cloud.setDeviceField(base, "is_new", isNew);
        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Office", "aa:bb:cc:dd:ee:09");

        Phone.tap(add, R.id.item_automatic_new);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof PassiveDeviceFragment);
        Phone.tap(add, R.id.iv_plus);
        Phone.tap(add, R.id.btn_submit);       // two: the lists of both platforms are checked for an NVR first
        assertEquals(2, cloud.deviceFields(base).get("device_count").getAsInt());
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof com.cydedex.ui.devadd.onekey.WifiConnectFragment);

        // two cameras are powered up near it in pairing mode
        PairingDevice.powerUp(base + "1", 0, "CAM-W1", PairingDevice.RADIO).near(base);
        PairingDevice.powerUp(base + "2", 0, "CAM-W1", PairingDevice.RADIO).near(base);
        Phone.waitForPage(add, KitBindFragment.class);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof KitBindFragment);
        String shown = AppRunner.visibleTexts(add).toString();
        assertTrue(shown, shown.contains(base + "1") && shown.contains(base + "2"));

        Phone.tap(add, R.id.btn_submit);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof FinishFragment);
        assertEquals(user, cloud.ownerOf(base + "1"));
        assertEquals(user, cloud.ownerOf(base + "2"));
        // No password was typed: the device's own is not the account's email.
        assertNotEquals(email, cloud.deviceFields(base + "1").get("local_pwd").getAsString());
    }
}
