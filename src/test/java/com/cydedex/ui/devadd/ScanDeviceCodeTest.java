/*
 * Checks two ways of entering a device id on the add page, both ending on the page chosen by the
 * product's add_mode in the simulated cloud. One test feeds the scanner page a synthetic camera
 * preview frame carrying the id as a QR code. The other types ids into the manual-input page:
 * first an unknown one that must leave the page in place with the cloud's error toast, then a
 * known one. frameShowing builds that preview frame.
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.ui.devadd.scan.FindTroubleFragment;
import com.cydedex.ui.devadd.scan.ManualInputFragment;
import com.cydedex.ui.devadd.scan.QrScanFragment;
import com.cydedex.ui.devadd.scan.SilentModeFragment;
import com.cydedex.ui.devadd.wifi.DeviceCountFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import standin.cloud.CloudServer;

/** Scanning the code on the device's label, or typing its id: the cloud's add_mode for the product picks the flow. */
@RunWith(RobolectricTestRunner.class)
public class ScanDeviceCodeTest {

    @Test
    public void theCameraReadsTheDeviceIdAndTheProductsAddModeOpensItsFlow() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        Phone.openHome("scan@example.com");
        cloud.addProduct("CAM-AP1", 1001);
        PairingDevice.powerUp("SCANCAM00000001", 0, "CAM-AP1", PairingDevice.SOFT_AP);

        // Builds that scan codes open the add page at the scanner.
        Activity add = Phone.openAddPage(QrScanFragment.class, new AddDevBaseFragment.AddDevState(4));
        SurfaceView preview = Phone.viewOf(add, R.id.scanner_view);
        // Robolectric's fake surface holder creates no surface by itself, so every registered
        // callback is told directly that the surface exists before the camera is read.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        // The Camera is read by reflection from a field named camera, and its preview size sets
        // the frame's dimensions so the buffer matches the preview parameters.
        Camera camera = ReflectionHelpers.getField(c.b.d.v.c_2.for_(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frameShowing("SCANCAM00000001", size.width, size.height));
        AppRunner.settle(3000);

        // add_mode 1001: the device's own access point (SoftAP)
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof DeviceCountFragment);
    }

    @Test
    public void aTypedIdGoesByItsAddModeAndAnUnknownIdShowsTheCloudsError() {
        CloudServer cloud = AppRunner.cloud();
        Phone.openHome("typed@example.com");
        cloud.addProduct("CAM-QR1", 1);
        PairingDevice.powerUp("TYPEDCAM0000001", 0, "CAM-QR1", PairingDevice.QR_CODE);

        Activity add = Phone.openAddPage(FindTroubleFragment.class, new AddDevBaseFragment.AddDevState(4));
        Phone.tap(add, R.id.item_scan_bar_code);
        Phone.tap(add, R.id.tv_manual_input_device_id);
        assertTrue(Phone.page(add) instanceof ManualInputFragment);

        // The unknown id leaves the page unchanged, and the toast must equal the app's message for
        // error code 20003.
        Phone.type(add, R.id.edit_device_id, "NOSUCHDEVICE001");
        Phone.tap(add, R.id.tv_next);
        assertTrue(Phone.page(add) instanceof ManualInputFragment);
        assertEquals(ResultUtils.getErrorMessage(20003), ShadowToast.getTextOfLatestToast());

        Phone.type(add, R.id.edit_device_id, "TYPEDCAM0000001");
        Phone.tap(add, R.id.tv_next);
        // add_mode 1: the phone shows a QR code to the camera
        assertTrue(Phone.page(add) instanceof SilentModeFragment);
    }

    /** A camera preview frame (NV21) of the label's QR code. */
    private static byte[] frameShowing(String text, int width, int height) throws Exception {
        // The QR matrix is square, sized to the shorter side and drawn from the top-left corner;
        // its dark modules set luma to 0 on a row stride of width.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        // NV21 holds a full-size Y plane followed by a half-size interleaved chroma plane: for a
        // 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma 255 makes the background white and chroma 128 leaves it colourless, so only the
        // black modules carry the code.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    frame[y * width + x] = 0;
                }
            }
        }
        return frame;
    }
}
