package com.cydedex.ui.media.thumbnail;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;

/**
 * Opens the retriever at construction, so a bad path fails there rather than in extractDuration.
 */
public class VideoDurationReader {

    private long durationMs = 0;

    private MediaMetadataRetriever retriever;

    public VideoDurationReader(String path) {
        // Null or empty paths and missing files throw a RuntimeException instead of returning a
        // zero duration.
        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("path must be not null !");
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("path file   not exists !");
        }
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file.getAbsolutePath());
    }

    public String extractDuration() {
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A missing duration gives 0; a non-numeric value throws NumberFormatException.
        durationMs = TextUtils.isEmpty(duration) ? 0 : Long.valueOf(duration).longValue();

        return duration;
    }


}
