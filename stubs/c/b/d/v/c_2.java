package c.b.d.v;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for the zxing camera glue's CameraManager (no registry serves the glue; the code names
 * it by these obfuscated names): case_(context) makes the one instance, for_() returns it,
 * else_(holder, left, top) opens the camera into the preview surface with the scan frame at
 * (left, top), if_() closes it.
 */
public final class c_2 {

    private static c_2 instance;

    private final Context context;
    private Camera camera;
    private Rect framingRect;

    private c_2(Context context) {
        this.context = context;
    }

    public static void case_(Context context) {
        if (instance == null) {
            instance = new c_2(context.getApplicationContext());
        }
    }

    public static c_2 for_() {
        return instance;
    }

    /** Opens the camera and starts the preview; the scan frame is 11/16 by 8/16 of the screen width. */
    public void else_(SurfaceHolder holder, int left, int top) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
        }
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        framingRect = new Rect(left, top, left + screenWidth * 11 / 16, top + screenWidth * 8 / 16);
        camera.startPreview();
    }

    public void if_() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    /** Hands the next preview frame to the handler as (what, width, height, data). */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera == null) {
            return;
        }
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Camera.Size size = cam.getParameters().getPreviewSize();
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
            }
        });
    }
}
