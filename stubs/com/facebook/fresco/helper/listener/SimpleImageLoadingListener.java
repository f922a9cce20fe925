package com.facebook.fresco.helper.listener;

import android.graphics.Bitmap;

/** Stand-in for fresco-helper's SimpleImageLoadingListener: an ImageLoadingListener that ignores every outcome it is not given an override for. */
public class SimpleImageLoadingListener implements ImageLoadingListener {
    @Override
    public void onSuccess(Bitmap bitmap) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onCancelation() {
    }

    @Override
    public void onFailure(String failureReason) {
    }
}
