package com.cydedex.ui.discovery;

import android.view.View;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.support.util.AppUtil;
import com.facebook.fresco.helper.listener.OnSaveListener;

/**
 * Hears whether a discovery picture was downloaded to imagePath. A saved picture is handed to the
 * media scanner and its MediaItem synced (ScanBroadcastTask, posted on the tapped view); either
 * way a toast tells the result.
 */
class ImageSaveCallback implements OnSaveListener {
    final DiscoveryPlayFragment fragment;
    final View view;
    final String imagePath;
    final MediaItem mediaItem;

    ImageSaveCallback(DiscoveryPlayFragment fragment, View view, String imagePath, MediaItem mediaItem) {
        this.fragment = fragment;
        this.view = view;
        this.imagePath = imagePath;
        this.mediaItem = mediaItem;
    }

    @Override
    public void onResult(boolean success) {
        if (success) {
            view.post(new ScanBroadcastTask(this));
            AppUtil.showShortToastRes(R.string.tip_snapshot_save_success);
        } else {
            AppUtil.showShortToastRes(R.string.tip_snapshot_save_failed);
        }
    }
}
