/*
 * Sends a media-scanner broadcast for the image path held by an ImageSaveCallback, then refreshes
 * that callback's media item through the fragment; any exception during either step is swallowed.
 */
package com.cydedex.ui.discovery;

import android.content.Intent;
import android.net.Uri;

class ScanBroadcastTask implements Runnable {
    final ImageSaveCallback saveCallback;
    
    ScanBroadcastTask(ImageSaveCallback callback) {
        saveCallback = callback;
    } // end ScanBroadcastTask
    
    @Override
    public void run() {
        try {
            Uri uri = Uri.parse("file://" + saveCallback.imagePath);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            saveCallback.fragment.getContext().sendBroadcast(intent);
            saveCallback.fragment.syncMediaItem(saveCallback.mediaItem);
        } catch (Exception e) {
        } // end try
    }
}
