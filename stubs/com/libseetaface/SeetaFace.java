package com.libseetaface;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SeetaFace, the native face detector (not served by a registry). It works without a
 * model: init takes the model path as the native call does but does not read it. faceDetection
 * looks at the pixels for the largest skin-toned region that is shaped like an upright face and
 * holds two darker features side by side in its upper part (the eyes). It answers that face's box
 * as "x,y,width,height", or "" when there is none or init has not been called.
 */
public class SeetaFace {

    private static boolean ready;

    public static boolean init(String modelPath) {
        ready = true;
        return true;
    }

    public static String faceDetection(Bitmap bitmap) {
        if (!ready || bitmap == null) {
            return "";
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] skin = new boolean[px.length];
        for (int i = 0; i < px.length; i++) {
            skin[i] = isSkin(px[i]);
        }
        long[] face = null;
        for (long[] r : regions(skin, w, 0, 0, w, h)) {
            if (face == null || r[0] > face[0]) {
                face = r;
            }
        }
        // A face is a sizeable upright oval that fills most of its box.
        if (face == null || face[0] < px.length / 50) {
            return "";
        }
        int x = (int) face[1], y = (int) face[2];
        int bw = (int) face[3] - x + 1, bh = (int) face[4] - y + 1;
        if (bh < bw * 0.8 || bh > bw * 2 || face[0] < (long) bw * bh / 2 || !hasEyes(px, skin, w, x, y, bw, bh)) {
            return "";
        }
        return x + "," + y + "," + bw + "," + bh;
    }

    public static void unInit() {
        ready = false;
    }

    /** Two dark blobs inside the face, in its upper part, at one height, left and right of its middle. */
    private static boolean hasEyes(int[] px, boolean[] skin, int w, int x, int y, int bw, int bh) {
        int top = y + bh / 8, bottom = y + bh * 3 / 5;
        boolean[] dark = new boolean[px.length];
        for (int j = top; j < bottom; j++) {
            for (int i = x; i < x + bw; i++) {
                int c = px[j * w + i];
                int luma = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
                dark[j * w + i] = !skin[j * w + i] && luma < 80;
            }
        }
        long area = (long) bw * bh;
        int middle = x + bw / 2;
        List<long[]> left = new ArrayList<>();
        List<long[]> right = new ArrayList<>();
        for (long[] r : regions(dark, w, x, top, x + bw, bottom)) {
            // not noise, not background in the box's corners (those touch its edge)
            if (r[0] < area / 1000 || r[0] > area / 20 || r[1] == x || r[3] == x + bw - 1 || r[2] == top || r[4] == bottom - 1) {
                continue;
            }
            (r[5] / r[0] < middle ? left : right).add(r);
        }
        for (long[] l : left) {
            for (long[] r : right) {
                if (Math.abs(l[6] / l[0] - r[6] / r[0]) < bh / 8 && r[5] / r[0] - l[5] / l[0] >= bw / 5) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The commonly used RGB skin rule. */
    private static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    /**
     * The 4-connected regions of the mask within [x0,x1) x [y0,y1), each as
     * {pixels, minX, minY, maxX, maxY, sumX, sumY}.
     */
    private static List<long[]> regions(boolean[] mask, int w, int x0, int y0, int x1, int y1) {
        List<long[]> out = new ArrayList<>();
        boolean[] seen = new boolean[mask.length];
        int[] stack = new int[mask.length];
        for (int j = y0; j < y1; j++) {
            for (int i = x0; i < x1; i++) {
                if (!mask[j * w + i] || seen[j * w + i]) {
                    continue;
                }
                long[] r = {0, i, j, i, j, 0, 0};
                int n = 0;
                stack[n++] = j * w + i;
                seen[j * w + i] = true;
                while (n > 0) {
                    int p = stack[--n];
                    int px = p % w, py = p / w;
                    r[0]++;
                    r[1] = Math.min(r[1], px);
                    r[2] = Math.min(r[2], py);
                    r[3] = Math.max(r[3], px);
                    r[4] = Math.max(r[4], py);
                    r[5] += px;
                    r[6] += py;
                    int[] next = {px > x0 ? p - 1 : -1, px < x1 - 1 ? p + 1 : -1, py > y0 ? p - w : -1, py < y1 - 1 ? p + w : -1};
                    for (int q : next) {
                        if (q >= 0 && mask[q] && !seen[q]) {
                            seen[q] = true;
                            stack[n++] = q;
                        }
                    }
                }
                out.add(r);
            }
        }
        return out;
    }
}
