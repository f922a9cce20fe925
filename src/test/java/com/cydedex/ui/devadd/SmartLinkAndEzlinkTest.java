/*
 * Pairs a camera by each of two methods that hand over the router's password, find the camera on
 * the LAN and then bind it to the account. In the smart-link test the password is submitted from
 * the Wi-Fi config page, and the camera, once online, is listed by id. In the Ezlink test the
 * phone shows a QR code that the camera reads, and the next step finds it. Both end on the finish
 * page, with the simulated cloud recording the account as owner.
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.p.EzlinkQrCodeFragment;
import com.cydedex.ui.devadd.scan.FinishFragment;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** Wi-Fi handed to cameras by a smart-link broadcast, or by a QR code (Ezlink); found on the LAN, then bound. */
@RunWith(RobolectricTestRunner.class)
public class SmartLinkAndEzlinkTest {

    @Test
    public void aSmartLinkedCameraIsFoundAndBound() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("smartlink@example.com");
        // The router's SSID and BSSID match the phone's reported network, so the config page shows
        // Attic, as asserted below.
        PairingDevice.router("Attic", "attic-pass", "aa:bb:cc:dd:ee:02");
        PairingDevice camera = PairingDevice.powerUp("SMARTCAM0000001", 0, "CAM-SL1", PairingDevice.SMART_LINK);

        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Attic", "aa:bb:cc:dd:ee:02");
        Phone.tap(add, R.id.item_smart_link);
        Phone.tap(add, R.id.item_smart_link_smart_kits);    // nothing on the LAN yet
        Phone.tap(add, R.id.btn_wifi_config);
        assertTrue(AppRunner.visibleTexts(add).contains("Attic"));
        Phone.type(add, R.id.tv_wifi_password, "attic-pass");
        Phone.tap(add, R.id.btn_submit);                    // the broadcast; the camera joins and answers the listen
        assertTrue(camera.isOnline());
        // The whole visible text list is passed as the message, so a failing run prints what the
        // page showed.
        assertTrue(AppRunner.visibleTexts(add).toString(), AppRunner.visibleTexts(add).toString().contains("SMARTCAM0000001"));

        Phone.tap(add, R.id.btn_submit);                    // bind
        assertTrue(Phone.page(add) instanceof FinishFragment);
        assertEquals(cloud.userIdOf("smartlink@example.com"), cloud.ownerOf("SMARTCAM0000001"));
        Phone.tap(add, R.id.btn_done);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void anEzlinkCameraReadsTheQrCodeAndIsBound() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("ezlink@example.com");
        PairingDevice.router("Cellar", "cellar-pass", "aa:bb:cc:dd:ee:03");
        PairingDevice camera = PairingDevice.powerUp("EZLINKCAM000001", 0, "CAM-EZ1", PairingDevice.QR_CODE);

        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Cellar", "aa:bb:cc:dd:ee:03");
        Phone.tap(add, R.id.item_ezlink);
        ((ViewPager) Phone.viewOf(add, R.id.view_pager)).setCurrentItem(1);   // the second power-up tip shows Next
        Phone.tap(add, R.id.tv_next);
        Phone.tap(add, R.id.btn_submit);                    // one camera
        Phone.type(add, R.id.tv_wifi_password, "cellar-pass");
        Phone.tap(add, R.id.tv_next);
        assertTrue(Phone.page(add) instanceof EzlinkQrCodeFragment);

        Bitmap shown = ((BitmapDrawable) ((ImageView) Phone.viewOf(add, R.id.iv_qrcode)).getDrawable()).getBitmap();
        // The QR payload must equal exactly four newline-separated lines: the SSID, the password,
        // the account's cloud user id, then 1.
        assertEquals("Cellar\ncellar-pass\n" + cloud.userIdOf("ezlink@example.com") + "\n1", camera.lookAt(shown));
        Phone.tap(add, R.id.tv_next);                       // listens on the LAN: the camera is there
        assertTrue(AppRunner.visibleTexts(add).toString(), AppRunner.visibleTexts(add).toString().contains("EZLINKCAM000001"));

        // Binding is checked on the cloud side: the camera's owner must be the same user id that
        // the QR code carried.
        Phone.tap(add, R.id.btn_submit);
        assertTrue(Phone.page(add) instanceof FinishFragment);
        assertEquals(cloud.userIdOf("ezlink@example.com"), cloud.ownerOf("EZLINKCAM000001"));
    }
}
