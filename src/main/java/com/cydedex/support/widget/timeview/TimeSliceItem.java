package com.cydedex.support.widget.timeview;

import java.io.Serializable;

/**
 * One time section, start to end in seconds (within a day for schedules, from the axis begin for
 * the playback axis). repeat_day is a day bit mask and color the colour it is drawn in.
 */
public class TimeSliceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public long start;
    public long end;
    public int color;
    public int repeat_day;

    public TimeSliceItem(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
