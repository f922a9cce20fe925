/*
 * Reads a video file's duration in milliseconds from its metadata, opening the file at
 * construction and releasing the retriever after the first read.
 */
package com.cydedex.ui.media.thumbnail;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class VideoDurationReader {

    private long durationMs = 0;

    private MediaMetadataRetriever retriever;

    private String extractedDuration;

    /**
     * Rejects an empty path or a missing file with a RuntimeException. If setDataSource fails, the
     * retriever is released before the exception is rethrown.
     */
    public VideoDurationReader(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new RuntimeException("path must be not null !");
        }
        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("path file   not exists !");
        }
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
        } catch (RuntimeException e) {
            release();
            throw e;
        }
    }

    /**
     * The first call reads the metadata and releases the retriever; later calls find it null and
     * return the cached string. An empty result sets durationMs to 0.
     */
    public String extractDuration() {
        if (retriever != null) {
            try {
                extractedDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                release();
            }
        }
        String duration = extractedDuration;
        durationMs = TextUtils.isEmpty(duration) ? 0 : Long.valueOf(duration).longValue();

        return duration;
    }

    private void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        retriever = null;
    }


}
