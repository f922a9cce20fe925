package com.cydedex.data;

import java.io.Serializable;

/**
 * A stretch of recording on the device's own storage (times as the device reports them).
 */
public class LocalRecordSlice implements Serializable {
    private static final long serialVersionUID = 1L;

    public long start_time;
    public long end_time;

    public long getStartTime() {
        return start_time;
    }
}
