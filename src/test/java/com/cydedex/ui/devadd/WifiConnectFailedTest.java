/*
 * Runs the smart-link flow with a password that differs from the router's, so the camera never
 * comes online. After the first search expires, a dialog offers a retry, and its positive button
 * returns to the Wi-Fi config page. A second search with the same wrong password expires onto the
 * failure page, and the cloud records no owner for the camera.
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** A camera that never gets onto the Wi-Fi: the search times out, a retry is offered once, then the failure page. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectFailedTest {

    @Test
    public void aWrongWifiPasswordTimesOutTwiceAndEndsOnTheFailurePage() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("wrongpass@example.com");
        PairingDevice.router("Garage", "garage-pass", "aa:bb:cc:dd:ee:04");
        PairingDevice camera = PairingDevice.powerUp("FAILCAM00000001", 0, "CAM-SL2", PairingDevice.SMART_LINK);

        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Garage", "aa:bb:cc:dd:ee:04");
        Phone.tap(add, R.id.item_smart_link);
        Phone.tap(add, R.id.item_smart_link_smart_kits);
        Phone.tap(add, R.id.btn_wifi_config);
        // garage-typo differs from the router's garage-pass, so the camera cannot join.
        Phone.type(add, R.id.tv_wifi_password, "garage-typo");
        Phone.tap(add, R.id.btn_submit);
        Phone.waitFor(101000);                              // the 100 s search ends empty: try again?
        Phone.tapDialog(add, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.page(add) instanceof WifiConfigFragment);

        Phone.type(add, R.id.tv_wifi_password, "garage-typo");
        Phone.tap(add, R.id.btn_submit);
        // Each wait is 1 s longer than the 100 s search, so the timeout has fired before the page
        // is checked.
        Phone.waitFor(101000);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof WifiConnectFailedFragment);
        assertFalse(camera.isOnline());
        assertNull(cloud.ownerOf("FAILCAM00000001"));
    }
}
