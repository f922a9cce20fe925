/*
 * Intent aimed at PhotoPickerActivity whose setters store the two extras that activity reads: the
 * maximum photo count (1 when unset) and whether to offer the camera (true when unset).
 */
package com.cydedex.support.widget.photopicker;

import android.content.Context;
import android.content.Intent;

/** Starts PhotoPickerActivity; the picked paths come back under "result". */
public class PhotoPickerIntent extends Intent {

    static final String EXTRA_PHOTO_COUNT = "photo_count";
    static final String EXTRA_SHOW_CAMERA = "show_camera";

    public PhotoPickerIntent(Context context) {
        super(context, PhotoPickerActivity.class);
    }

    public void setPhotoCount(int photoCount) {
        putExtra(EXTRA_PHOTO_COUNT, photoCount);
    }

    public void setShowCamera(boolean showCamera) {
        putExtra(EXTRA_SHOW_CAMERA, showCamera);
    }
}
