/*
 * Walks one camera through QR-code pairing from start to finish. The phone is on the home Wi-Fi
 * and the user enters that network's name and password. The app shows them as a QR code, and the
 * simulated camera reads that bitmap and comes online. The test then names the device and checks
 * the result intent handed back to the home screen. Finally it checks in the simulated cloud that
 * the account owns the camera and that its stored local password differs from the account's email.
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.scan.DeviceNameFragment;
import com.cydedex.ui.devadd.scan.FinishFragment;
import com.cydedex.ui.devadd.scan.GenerateQrCodeFragment;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class QrCodeToCameraTest {

    @Test
    public void theCameraReadsTheQrCodeJoinsTheWifiAndIsAddedUnderItsName() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("qr@example.com");
        // The router and the network that onWifi reports below share the SSID and BSSID, so the
        // Wi-Fi name page can show Home, as asserted further down.
        PairingDevice.router("Home", "homepass1", "aa:bb:cc:dd:ee:01");
        PairingDevice camera = PairingDevice.powerUp("QRCAM0000000001", 0, "CAM-Q1", PairingDevice.QR_CODE);

        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Home", "aa:bb:cc:dd:ee:01");
        Phone.tap(add, R.id.item_qr_code);
        Phone.tap(add, R.id.tv_next);          // power up -> silent mode
        Phone.tap(add, R.id.tv_next);          // silent mode -> Wi-Fi name
        assertTrue(AppRunner.visibleTexts(add).contains("Home"));
        Phone.tap(add, R.id.btn_next);         // -> Wi-Fi password
        Phone.type(add, R.id.input_password, "homepass1");
        Phone.tap(add, R.id.btn_next);         // -> QR code on the screen
        assertTrue(Phone.page(add) instanceof GenerateQrCodeFragment);

        // The bitmap is taken from the ImageView's BitmapDrawable and decoded by the camera. The
        // decoded text is passed as the assert message so a mismatch prints it, and only its first
        // three lines are pinned.
        Bitmap shown = ((BitmapDrawable) ((ImageView) Phone.viewOf(add, R.id.iv_qrcode)).getDrawable()).getBitmap();
        String read = camera.lookAt(shown);
        assertTrue(read, read.startsWith("1\nHome\nhomepass1\n"));
        AppRunner.settle(6000);                // the app polls the cloud for the device, then plays "scan ok"
        assertTrue(Phone.page(add) instanceof DeviceNameFragment);
        assertTrue(AppRunner.visibleTexts(add).toString().contains("QRCAM0000000001"));

        Phone.type(add, R.id.et_device_name, "Porch");
        Phone.tap(add, R.id.btn_next);
        assertTrue(Phone.page(add) instanceof FinishFragment);
        Phone.tap(add, R.id.btn_done);

        // Finishing hands back RESULT_OK with a serialized list under devices whose first entry is
        // the paired camera. returnResult then feeds that result to the home screen, which must
        // list the new name.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        List<DeviceItem> added = (List<DeviceItem>) result.getSerializableExtra("devices");
        assertEquals("QRCAM0000000001", added.get(0).physical_id);
        assertTrue(add.isFinishing());
        Phone.returnResult(add, home);
        assertTrue(AppRunner.visibleTexts(home).contains("Porch"));
        assertEquals(cloud.userIdOf("qr@example.com"), cloud.ownerOf("QRCAM0000000001"));
        // The password field was left empty: the device's password is not the account's email.
        assertNotEquals("qr@example.com", cloud.deviceFields("QRCAM0000000001").get("local_pwd").getAsString());
    }
}
