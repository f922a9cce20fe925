package com.libseetaface;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.io.File;

/**
 * Stand-in for SeetaFace, the native face detector (not served by a registry). init takes the
 * model file the native detector would load and only checks that it is there; the detection
 * itself is done by Android's android.media.FaceDetector. faceDetection answers one line per
 * face ("x,y,width,height"), or "" when none is found or init has not succeeded.
 */
public class SeetaFace {

    private static final int MAX_FACES = 8;

    private static boolean ready;

    public static boolean init(String modelPath) {
        ready = modelPath != null && new File(modelPath).isFile();
        return ready;
    }

    public static String faceDetection(Bitmap bitmap) {
        if (!ready || bitmap == null) {
            return "";
        }
        // FaceDetector wants an RGB_565 bitmap of even width.
        int width = bitmap.getWidth() & ~1;
        Bitmap rgb = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.getHeight()).copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, rgb.getHeight(), MAX_FACES).findFaces(rgb, faces);
        StringBuilder result = new StringBuilder();
        android.graphics.PointF mid = new android.graphics.PointF();
        for (int i = 0; i < count; i++) {
            faces[i].getMidPoint(mid);
            int eyes = (int) faces[i].eyesDistance();
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append((int) mid.x - eyes).append(',').append((int) mid.y - eyes).append(',')
                    .append(eyes * 2).append(',').append(eyes * 2);
        }
        return result.toString();
    }

    public static void unInit() {
        ready = false;
    }
}
