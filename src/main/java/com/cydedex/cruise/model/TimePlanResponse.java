package com.cydedex.cruise.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The cruise time plans of a camera (schedule_get, schedule_type 7), under "data".
 */
public class TimePlanResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<TimePlan> data;

    public ArrayList<TimePlan> getData() {
        return data;
    }

    /** Cruise from on_at to off_at ("HH:MM") on the weekdays of repeat_day, every interval seconds. */
    public static class TimePlan implements Serializable {
        private static final long serialVersionUID = 1L;

        public String on_at;
        public String off_at;
        public int repeat_day;
        public int interval;
    }
}
