package com.cydedex.support.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Shrinks a photo before upload: the longer side is brought down to at most 1280 px and the
 * result is written as a JPEG at quality 80 in the image cache directory.
 */
public class ImageCompressor {

    private static final int MAX_SIDE = 1280;

    /** The compressed file's path, or the original path when it can't be decoded or written. */
    public static String compress(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return path;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (longer / (opts.inSampleSize * 2) >= MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return path;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > MAX_SIDE) {
            float scale = MAX_SIDE / (float) side;
            bitmap = AppUtils.scaleBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
        }
        File out = new File(CacheFileUtil.getDirPath("/shoai/image/"), FileNameUtil.toFileName(path) + ".jpg");
        if (AppUtils.saveBitmap(out, bitmap, Bitmap.CompressFormat.JPEG, 80)) {
            return out.getAbsolutePath();
        }
        return path;
    }
}
