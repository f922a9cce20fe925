package com.cydedex.support.util;

import com.cydedex.data.Irrigation.IrrigationSchedule;

import java.util.List;

/**
 * Irrigation schedules water their holes one after another, so a schedule occupies its start
 * time plus the sum of its hole minutes. Two schedules conflict when they share a weekday and
 * those spans overlap.
 */
public class ScheduleConflictChecker {

    public static boolean hasConflict(List<IrrigationSchedule> schedules, int repeatDays, String startTime,
                                      int hole1Min, int hole2Min, int hole3Min) {
        if (schedules == null) {
            return false;
        }
        int start = toMinutes(startTime);
        int end = start + Math.max(hole1Min, 0) + Math.max(hole2Min, 0) + Math.max(hole3Min, 0);
        for (IrrigationSchedule schedule : schedules) {
            if ((schedule.repeat_day & repeatDays) == 0) {
                continue;
            }
            int otherStart = toMinutes(schedule.getFormatTime());
            int otherEnd = otherStart;
            for (int hole = 0; hole < 3; hole++) {
                otherEnd += Math.max(schedule.getHoleMinById(hole), 0);
            }
            if (start < otherEnd && otherStart < end) {
                return true;
            }
        }
        return false;
    }

    /** "H:m" to minutes of the day. */
    private static int toMinutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }
}
