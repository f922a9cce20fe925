package c.b.d.z;

import android.graphics.Bitmap;

import com.qrcode.encoder.util.QrCodeEncoder;

/**
 * Stand-in for the zxing glue's QR encoding helper (no registry serves the glue; the code names it
 * a_2): if_(text, width, height, logo) draws the text as a QR code bitmap, the same drawing as
 * QrCodeEncoder.encodeAsBitmap.
 */
public final class a_2 {

    public static Bitmap if_(String text, int width, int height, Bitmap logo) {
        return QrCodeEncoder.encodeAsBitmap(text, width, height, logo);
    }
}
