package com.cydedex.ui.devset.thermostat;

import java.util.HashMap;
import java.util.List;

/**
 * Holds the thermostat schedule last read from the server: one list of encoded points per work
 * mode (0 cool, 1 heat). The screens read and edit the lists in place and store them back.
 */
public class ScheduleManager {

    private static ScheduleManager instance;

    private HashMap<Integer, List<Integer>> scheduleMap = new HashMap<>();

    private ScheduleManager() {
    }

    public static synchronized ScheduleManager getInstance() {
        if (instance == null) {
            instance = new ScheduleManager();
        }
        return instance;
    }

    /**
     * Drops the held schedule, so the next screen starts from a fresh load.
     */
    public static synchronized void release() {
        instance = null;
    }

    public void setScheduleMap(HashMap<Integer, List<Integer>> map) {
        scheduleMap = map != null ? map : new HashMap<Integer, List<Integer>>();
    }

    /**
     * The points of one mode, or null while none were loaded for it.
     */
    public List<Integer> getScheduleList(int mode) {
        return scheduleMap.get(mode);
    }

    public void updateSchedule(int mode, List<Integer> points) {
        scheduleMap.put(mode, points);
    }
}
