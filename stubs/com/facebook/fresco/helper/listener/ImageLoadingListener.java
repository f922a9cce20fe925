package com.facebook.fresco.helper.listener;

import android.graphics.Bitmap;

/** Stand-in for fresco-helper's ImageLoadingListener: the outcome of loading one image. */
public interface ImageLoadingListener {
    void onSuccess(Bitmap bitmap);

    void onProgress(int progress);

    void onCancelation();

    void onFailure(String failureReason);
}
