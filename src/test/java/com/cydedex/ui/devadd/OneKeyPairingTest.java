package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.onekey.PassiveDeviceFragment;
import com.cydedex.ui.devadd.scan.FinishFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** One-key pairing: the user's only base station is told how many cameras to take; the camera it pairs is bound. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyPairingTest {

    @Test
    public void theBaseStationPairsACameraAndItIsBound() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("onekey@example.com");
        String user = cloud.userIdOf("onekey@example.com");
        cloud.bindDevice(user, "BASE0000000001", 15, "Base");
        cloud.setDeviceField("BASE0000000001", "is_new", 1);
        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Office", "aa:bb:cc:dd:ee:09");

        Phone.tap(add, R.id.item_automatic_new);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof PassiveDeviceFragment);
        Phone.tap(add, R.id.btn_submit);
        assertEquals(1, cloud.deviceFields("BASE0000000001").get("device_count").getAsInt());
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof com.cydedex.ui.devadd.onekey.WifiConnectFragment);

        // the base station pairs the camera over its own radio and reports it as being added
        cloud.announceAdding(user, "CAMW0000000011", 0);
        Phone.waitForPage(add, KitBindFragment.class);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof KitBindFragment);
        String shown = AppRunner.visibleTexts(add).toString();
        assertTrue(shown, shown.contains("CAMW0000000011"));

        Phone.tap(add, R.id.btn_submit);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof FinishFragment);
        assertEquals(user, cloud.ownerOf("CAMW0000000011"));
    }
}
