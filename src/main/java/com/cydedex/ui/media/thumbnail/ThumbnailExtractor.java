/*
 * Pulls evenly spaced frames from a video file, saves each one as a JPEG and posts its path and
 * time position to a Handler, one message per frame. extractThumbnails runs the loop on the
 * caller's thread. extractFrame grabs and saves one frame through saveBitmap, and sendThumbnail
 * wraps the result in a VideoEditInfo. The volatile stopped flag is the only state shared between
 * threads: stop sets it, and the loop checks it before each frame, so a frame already in progress
 * still finishes.
 */
package com.cydedex.ui.media.thumbnail;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailExtractor {

    private int width;
    private int height;
    private Handler handler;
    private volatile boolean stopped = false;

    /** Makes the running extraction stop before its next frame. */
    void stop() {
        stopped = true;
    }

    public ThumbnailExtractor(int width, int height, Handler h) {
        this.handler = h;
        this.width = width;
        this.height = height;
    }


    private String extractFrame(MediaMetadataRetriever retriever, long posMs, String outputDir) {
        // Positions are in milliseconds while getFrameAtTime takes microseconds, hence the factor
        // of 1000. OPTION_CLOSEST asks for the exact frame rather than the nearest key frame.
        Bitmap bmp = retriever.getFrameAtTime(posMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
        if (bmp != null) {
            // The file name combines the current time and the position, so repeated runs over the
            // same video write new files.
            String path = saveBitmap(bmp, outputDir, System.currentTimeMillis() + "_" + posMs + ".jpeg");

            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
            return path;
        }
        return null;
    }

    /**
     * 保存到本地
     *
     * @param bitmap   bitmap
     * @param filepath 保存的文件路径
     * @param filename 保存文件名
     * @return 文件的绝对路径
     */
    public static String saveBitmap(Bitmap bitmap, String filepath, String filename) {
        if (bitmap == null) {
            return "";
        }
        File file = new File(filepath);
        if (!file.exists()) {
            // mkdir creates only the last directory level of the path.
            file.mkdir();
        }
        File f = new File(file, filename);
        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The path is returned only when writing completed without an IOException.
        return f.getAbsolutePath();
    }

    private void sendThumbnail(String path, long posUs) {
        VideoEditInfo videoEditInfo = new VideoEditInfo();
        videoEditInfo.path = path;
        videoEditInfo.time = posUs;

        // The message's what is 0, and the path is null when no frame could be decoded.
        Message message = handler.obtainMessage(0);
        message.obj = videoEditInfo;
        handler.sendMessage(message);
    }

    public void extractThumbnails(String videoPath, String outputDir, long startTime, long endTime, int thumbnailsCount) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        retriever.setDataSource(videoPath);

        // Example: start 0, end 10000 and count 6 give an interval of 2000. Frames are taken at 0,
        // 2000, 4000, 6000 and 8000, and the last one at 9200 because the interval exceeds 1000.
        long interval = (endTime - startTime) / (thumbnailsCount - 1);
        Log.d("VideoEditActivity", "-------thumbnailsCount:" + thumbnailsCount + " interval:" + interval);

        for (int i = 0; i < thumbnailsCount; ++i) {
            if (stopped) {

                Log.d("VideoEditActivity", "-------ok-stop-stop-->>>>>>>>>");

                try {
                    retriever.release();
                } catch (Exception ex) {
                }
                break;
            }
            long frameTime = startTime + interval * i;
            // last thumbnail is taken near the end time
            if (i == thumbnailsCount - 1) {
                // The last frame is pulled 800 ms before the end when the gap allows it. With
                // start 0, end 3000 and count 5 the interval is 750, so the last frame is taken at
                // exactly 3000.
                if (interval > 1000) {
                    String thumbnail = extractFrame(retriever, endTime - 800, outputDir);
                    sendThumbnail(thumbnail, endTime - 800);
                } else {
                    String thumbnail = extractFrame(retriever, endTime, outputDir);
                    sendThumbnail(thumbnail, endTime);
                }
            } else {

                String thumbnail = extractFrame(retriever, frameTime, outputDir);
                sendThumbnail(thumbnail, frameTime);
            }
        }

        } finally {
        try {
            retriever.release();
        } catch (Exception ex) {
        }
        }
    }


}
