package com.cydedex.data;

import com.cydedex.data.base.JsonBean;
import com.cydedex.support.util.ScheduleSlices;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import org.json.JSONObject;

/**
 * One schedule entry of a device: the part of the day from off_at to on_at ("HH:MM"), on the
 * weekdays whose bits are set in day (bit 0 Sunday). Times are kept as seconds of the day in time.
 */
public class ScheduleData extends JsonBean {
    private static final long serialVersionUID = 1L;

    /** start = off seconds, end = on seconds. */
    public TimeSliceItem time;
    /** Weekday bits, from the JSON key repeat_day. */
    public int day;
    /** 0 for a plain schedule, other values for a limited (repeat) one. */
    public int is_limit;

    public static ScheduleData createFromJson(JSONObject json) {
        return JsonBean.createFromJson(ScheduleData.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            time = new TimeSliceItem(toSeconds(json.optString("off_at")), toSeconds(json.optString("on_at")));
            day = json.optInt("repeat_day");
            time.repeat_day = day;
            is_limit = json.optInt("is_limit");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** "H:M" to seconds of the day; 0 for an empty string. */
    private static long toSeconds(String text) {
        if (text == null || text.length() == 0) {
            return 0;
        }
        String[] parts = text.split(":");
        return Integer.parseInt(parts[0].trim()) * 3600L + Integer.parseInt(parts[1].trim()) * 60L;
    }

    private TimeSliceItem slice() {
        if (time == null) {
            time = new TimeSliceItem(0L, 0L);
        }
        return time;
    }

    public int getOffSeconds() {
        return time == null ? 0 : (int) time.start;
    }

    public int getOnSeconds() {
        return time == null ? 0 : (int) time.end;
    }

    public void setOffSeconds(int seconds) {
        slice().start = seconds;
    }

    public void setOnSeconds(int seconds) {
        slice().end = seconds;
    }

    public void setOffTime(int hour, int minute) {
        setOffSeconds(hour * 3600 + minute * 60);
    }

    public void setOnTime(int hour, int minute) {
        setOnSeconds(hour * 3600 + minute * 60);
    }

    public boolean isSelectedDay(int weekday) {
        return ((day >> weekday) & 1) != 0;
    }

    public void setSelectDay(int weekday, boolean selected) {
        if (selected) {
            day |= 1 << weekday;
        } else {
            day &= ~(1 << weekday);
        }
    }

    /**
     * The on (true) or off (false) time; with plain "HH:MM" (24-hour, as sent to the device),
     * otherwise as shown to the user ("h:mm AM").
     */
    public String timeToString(boolean on, boolean plain) {
        int seconds = on ? getOnSeconds() : getOffSeconds();
        if (plain) {
            return ScheduleSlices.formatTimeOfDay(seconds);
        }
        int hour = (seconds % 86400) / 3600;
        int minute = (seconds % 3600) / 60;
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        return String.format("%d:%02d %s", hour12, minute, hour < 12 ? "AM" : "PM");
    }
}
