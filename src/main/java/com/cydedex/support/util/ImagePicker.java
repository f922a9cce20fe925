package com.cydedex.support.util;

import androidx.fragment.app.Fragment;

import com.cydedex.support.widget.photopicker.PhotoPickerIntent;

/**
 * Opens the photo picker for a fragment. The picked paths come back to the fragment's
 * onActivityResult with request code 8888, as a list of paths under "result".
 */
public class ImagePicker {

    public static void start(Fragment fragment, int photoCount, boolean showCamera) {
        PhotoPickerIntent intent = new PhotoPickerIntent(fragment.getContext());
        intent.setPhotoCount(photoCount);
        intent.setShowCamera(showCamera);
        fragment.startActivityForResult(intent, 8888);
    }
}
