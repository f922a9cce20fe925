package com.cydedex.support.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cydedex.storage.prefs.PreferenceHelper2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The home background: the chosen picture index is kept in the preferences and a custom picture
 * in the image cache directory.
 */
public class PictureHelper {

    private static final String KEY_SELECTED_INDEX = "key_home_picture_index";

    public static int getSelectedIndex() {
        return PreferenceHelper2.getInt(KEY_SELECTED_INDEX, 0);
    }

    public static void setSelectedIndex(int index) {
        PreferenceHelper2.putInt(KEY_SELECTED_INDEX, index);
    }

    /** Decodes the picture behind a content or file uri; throws when it can't be read. */
    public static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + uri);
            }
            return bitmap;
        }
    }

    /** Writes the custom home picture, replacing an earlier one. */
    public static boolean saveBitmap(Bitmap bitmap) {
        File file = new File(CacheFileUtil.getDirPath("/shoai/image/"), "home_picture.jpg");
        return AppUtils.saveBitmap(file, bitmap, Bitmap.CompressFormat.JPEG, 90);
    }
}
