package com.cydedex.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A page of the watering history of an irrigation zone (water_history reply), newest first, under
 * "data".
 */
public class HistoryList implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<HistoryItem> data = new ArrayList<HistoryItem>();

    public List<HistoryItem> getData() {
        if (data == null) {
            data = new ArrayList<HistoryItem>();
        }
        return data;
    }

    /**
     * One watering: when it started (seconds since 1970), how long it ran (seconds), which zone,
     * and what started it (below 100 by hand, 100 and up the named schedule).
     */
    public static class HistoryItem implements Serializable {
        private static final long serialVersionUID = 1L;

        private long start_time;
        private int run_time;
        private int hole_id;
        private String hole_name;
        private int from;
        private String schedule_name;

        public long getStart_time() {
            return start_time;
        }

        public int getRun_time() {
            return run_time;
        }

        public int getHole_id() {
            return hole_id;
        }

        public String getHole_name() {
            return hole_name;
        }

        public int getFrom() {
            return from;
        }

        public String getSchedule_name() {
            return schedule_name;
        }
    }
}
