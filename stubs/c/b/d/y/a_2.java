package c.b.d.y;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import c.b.d.v.c_2;

/**
 * Stand-in for the zxing camera glue's CaptureActivityHandler (no registry serves the glue; the
 * code names it a_2): decodes camera preview frames with zxing's MultiFormatReader on a worker
 * thread until one holds a code, then hands it to the host on the main thread. do_() stops.
 */
public final class a_2 extends Handler {

    private static final int DECODE = 1;

    private final b_2 host;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decoder;
    private boolean running = true;

    public a_2(b_2 host, Vector<BarcodeFormat> formats, String characterSet) {
        super(Looper.getMainLooper());
        this.host = host;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (formats != null && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        decoder = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            }
        };
        requestFrame();
        host.else_();
    }

    private void requestFrame() {
        if (running && c_2.for_() != null) {
            c_2.for_().requestPreviewFrame(decoder, DECODE);
        }
    }

    private void decode(byte[] data, int width, int height) {
        // This stub decodes the whole preview frame, while zxing's own capture code builds the
        // luminance source cropped to the camera manager's scan frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestFrame();
                }
            });
            return;
        }
        final Result found = result;
        int[] pixels = source.renderThumbnail();
        final Bitmap thumbnail = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(),
                Bitmap.Config.ARGB_8888);
        post(new Runnable() {
            @Override
            public void run() {
                if (running) {
                    running = false;
                    host.catch_(found, thumbnail);
                }
            }
        });
    }

    public void do_() {
        running = false;
        decodeThread.quit();
        removeCallbacksAndMessages(null);
    }
}
