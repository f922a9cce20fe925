package com.cydedex.ui.devset.thermostat;

import java.io.Serializable;

/**
 * One change point of a thermostat week schedule: from day week (0 Sunday) at timePosition:minute
 * the set temperature becomes temp in work mode mode. allMinute is the minute of the week it is
 * stored at.
 */
public class ThermoSchedulePoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public int week;
    public int timePosition;
    public int minute;
    public int allMinute;
    public int mode;
    public int temp;

    public ThermoSchedulePoint(int week, int timePosition, int minute, int allMinute, int mode, int temp) {
        this.week = week;
        this.timePosition = timePosition;
        this.minute = minute;
        this.allMinute = allMinute;
        this.mode = mode;
        this.temp = temp;
    }

    /** The hour slot of the week the point is in (week * 24 + hour). */
    public int getTrangleIndex() {
        return week * 24 + timePosition;
    }
}
