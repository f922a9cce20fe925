package com.cydedex.ui.media.thumbnail;

import android.os.Handler;

/**
 * Runs the whole extraction on this thread; results go back through the handler one message per
 * thumbnail.
 */
public class ThumbnailThread extends Thread{

    private ThumbnailExtractor extractor;

    private String videoPath;
    private String outputDir;
    private long startTime;
    private long endTime;
    private int count;


    public ThumbnailThread(int width, int height, Handler handler,
                           String videoPath, String outputDir, long startTime, long endTime, int count) {
        this.videoPath = videoPath;
        this.outputDir = outputDir;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        extractor = new ThumbnailExtractor(width, height, handler);
    }

    @Override
    public void run() {
        super.run();

        // Blocks until every frame is extracted, or until interrupt sets the extractor's stop flag.
        extractor.extractThumbnails(videoPath, outputDir, startTime, endTime, count);
    }

    /** The extractor does not check the thread's interrupt status, so its own stop flag is set. */
    @Override
    public void interrupt() {
        extractor.stop();
        super.interrupt();
    }
}
