package com.cydedex.data.schedule;

import java.io.Serializable;

/**
 * An alert plan of a low-power camera: the part of the day ("H:M" to "H:M") on the weekdays of
 * repeat_day (bit 0 Sunday) during which it alerts, and whether the plan is on. Field names are
 * the JSON keys of a schedule_type 6 list entry.
 */
public class LowPowerPlan implements Serializable {
    private static final long serialVersionUID = 1L;

    String id;
    String start_time;
    String end_time;
    int repeat_day;
    int enable = 1;

    public LowPowerPlan() {
    }

    public LowPowerPlan(String id, String startTime, String endTime, int repeatMask, int enabled) {
        this.id = id;
        this.start_time = startTime;
        this.end_time = endTime;
        this.repeat_day = repeatMask;
        this.enable = enabled;
    }

    public String getScheduleId() {
        return id;
    }

    public String getStartTime() {
        return start_time;
    }

    public String getEndTime() {
        return end_time;
    }

    public int getRepeatMask() {
        return repeat_day;
    }

    public int getEnabled() {
        return enable;
    }

    public void toggleEnabled() {
        enable = enable == 1 ? 0 : 1;
    }
}
