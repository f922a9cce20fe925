/*
 * Carries one thumbnail's saved file path and the video position it was taken from, and is passed
 * as a Handler message object.
 */
package com.cydedex.ui.media.thumbnail;

import java.io.Serializable;

public class VideoEditInfo implements Serializable {

    public String path;
    public long time;
    @Override
    public String toString() {
        return "VideoEditInfo{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
