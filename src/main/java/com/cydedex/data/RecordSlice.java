package com.cydedex.data;

import java.io.Serializable;

/**
 * A stretch of cloud recording of a device, in seconds since 1970.
 */
public class RecordSlice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String physical_id;
    public long start_time;
    public long end_time;
    public int type;

    public RecordSlice(String physicalId, long startTime, long endTime, int type) {
        this.physical_id = physicalId;
        this.start_time = startTime;
        this.end_time = endTime;
        this.type = type;
    }
}
