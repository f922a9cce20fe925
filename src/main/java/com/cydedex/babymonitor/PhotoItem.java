/*
 * Holds one row of the photo grid: either a date header built with a seconds timestamp, or a media
 * entry built with a file path. Each item also carries a selection flag that starts false, which
 * PhotoAdapter reads and flips on tap.
 */
package com.cydedex.babymonitor;

import java.io.Serializable;

public class PhotoItem implements Serializable {
    private int dataType = 0;//0表时间 ， 1表图片或视频
    private long time;
    private String path;
    private boolean isSelect = false;

    public PhotoItem(int dataType, long time) {
        this.dataType = dataType;
        this.time = time;
    }

    public PhotoItem(int dataType, String path) {
        this.dataType = dataType;
        this.path = path;
    }

    public int getDataType() {
        return dataType;
    }


    public String getPath() {
        return path;
    }


    public long getTime() {
        return time;
    }


    public boolean isSelect() {
        return isSelect;
    }

    /**
     * Flips the flag, so two taps bring it back to false.
     */
    public void revertSelect() {
        this.isSelect = !this.isSelect;
    }
}
