package com.cydedex.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The weekly schedule of a thermostat (schedules_get_v2 reply): entries under "data".
 */
public class ScheduleListResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ScheduleItem> data;

    public List<ScheduleItem> getData() {
        if (data == null) {
            data = new ArrayList<ScheduleItem>();
        }
        return data;
    }

    /**
     * One set point: from start_time (minutes of the day, UTC) on the weekdays of repeat_day
     * (bit 0 Sunday), heat to heat_temp and cool to cool_temp (Fahrenheit). Ordered by the local
     * time it is shown at.
     */
    public static class ScheduleItem implements Serializable, Comparable<ScheduleItem> {
        private static final long serialVersionUID = 1L;

        private String schedule_id;
        private int start_time;
        private int repeat_day;
        private double heat_temp;
        private double cool_temp;
        /** Local "HH:mm" of start_time, filled for display (not from the server). */
        private String showTime;

        public String getSchedule_id() {
            return schedule_id;
        }

        public int getStart_time() {
            return start_time;
        }

        public void setStart_time(int start_time) {
            this.start_time = start_time;
        }

        public int getRepeat_day() {
            return repeat_day;
        }

        public void setRepeat_day(int repeat_day) {
            this.repeat_day = repeat_day;
        }

        public double getHeat_temp() {
            return heat_temp;
        }

        public void setHeat_temp(double heat_temp) {
            this.heat_temp = heat_temp;
        }

        public double getCool_temp() {
            return cool_temp;
        }

        public void setCool_temp(double cool_temp) {
            this.cool_temp = cool_temp;
        }

        public String getShowTime() {
            return showTime;
        }

        public void setShowTime(String showTime) {
            this.showTime = showTime;
        }

        @Override
        public int compareTo(ScheduleItem other) {
            if (showTime != null && other.showTime != null) {
                return showTime.compareTo(other.showTime);
            }
            return start_time - other.start_time;
        }
    }
}
