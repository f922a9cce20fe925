package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.scan.DeviceNameFragment;
import com.cydedex.ui.devadd.scan.FinishFragment;
import com.cydedex.ui.devadd.wifi.ApConnectFragment;
import com.cydedex.ui.devadd.wifi.DeviceFoundFragment;
import com.cydedex.ui.devadd.wifi.SoftApConnectingFragment;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** SoftAP: the phone joins the device's own access point and hands it the home Wi-Fi over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class SoftApPairingTest {

    /** Home → add → Zink → count (two) → the device's access point → the home Wi-Fi handed over → back on the home Wi-Fi. */
    private static Activity handOverWifi(MainActivity home, PairingDevice camera, String password) {
        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Home", "aa:bb:cc:dd:ee:05");
        Phone.tap(add, R.id.item_zink);
        Phone.tap(add, R.id.iv_plus);
        Phone.tap(add, R.id.btn_submit);       // two: the lists of both platforms are checked for an NVR first
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof SoftApConnectingFragment);
        Phone.tap(add, R.id.btn_submit);       // the Wi-Fi panel opens; the user picks the device's network
        Phone.onAccessPoint(add, camera);
        Phone.waitForPage(add, DeviceFoundFragment.class);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof DeviceFoundFragment);
        Phone.tap(add, R.id.btn_next);
        Phone.type(add, R.id.edit_ssid, "Home");
        Phone.type(add, R.id.edit_password, password);
        Phone.tap(add, R.id.btn_submit);       // wifi_config to the device at the gateway
        // the device left its access point: the phone is back on the home Wi-Fi
        Phone.onWifi(add, "Home", "aa:bb:cc:dd:ee:05");
        AppRunner.settle(5500);                // 5 s later the app checks the network, then polls the cloud
        return add;
    }

    @Test
    public void theDeviceTakesTheHomeWifiOnItsAccessPointAndIsAdded() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("softap@example.com");
        PairingDevice.router("Home", "homepass1", "aa:bb:cc:dd:ee:05");
        PairingDevice camera = PairingDevice.powerUp("APCAM0000000001", 0, "CAM-AP1", PairingDevice.SOFT_AP);

        Activity add = handOverWifi(home, camera, "homepass1");
        assertEquals("Home", camera.joinedSsid());
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof DeviceNameFragment);

        Phone.type(add, R.id.et_device_name, "Hall");
        Phone.tap(add, R.id.btn_next);
        assertTrue(Phone.page(add) instanceof FinishFragment);
        Phone.tap(add, R.id.btn_done);
        Phone.returnResult(add, home);
        assertTrue(AppRunner.visibleTexts(home).contains("Hall"));
        assertEquals(cloud.userIdOf("softap@example.com"), cloud.ownerOf("APCAM0000000001"));
    }

    @Test
    public void aDeviceThatNeverGetsOnTheWifiEndsOnTheFailurePage() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("softapfail@example.com");
        PairingDevice.router("Home", "homepass1", "aa:bb:cc:dd:ee:05");
        PairingDevice camera = PairingDevice.powerUp("APCAM0000000002", 0, "CAM-AP1", PairingDevice.SOFT_AP);

        Activity add = handOverWifi(home, camera, "homepass9");
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof ApConnectFragment);
        Phone.waitFor(91000);                  // 90 s without the device
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof WifiConnectFailedFragment);
        assertFalse(camera.isOnline());
        assertNull(cloud.ownerOf("APCAM0000000002"));
    }
}
