package com.cydedex.ui.event.browser;

import android.graphics.Bitmap;

import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;

/**
 * Receives the reloaded picture of a failed snapshot and has it saved on the UI thread.
 */
class SnapshotImageListener extends SimpleImageLoadingListener {
    final SnapshotResultHandler owner;

    SnapshotImageListener(SnapshotResultHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        if (bitmap != null) {
            owner.outer.runOnUiThread(new SaveSnapshotRunnable(this, bitmap));
        }
    }
}
