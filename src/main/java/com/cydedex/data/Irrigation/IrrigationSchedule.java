package com.cydedex.data.Irrigation;

import com.cydedex.data.base.JsonBean;
import com.cydedex.data.device.HoleItem;
import com.nine.nson.Nson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One watering schedule of an irrigation controller. start_time is "H:M" in GMT; water_times holds
 * the seconds of each zone under "hole_&lt;id&gt;"; canceled_dates are "yyyy-MM-dd" days skipped.
 */
public class IrrigationSchedule extends JsonBean {
    private static final long serialVersionUID = 1L;

    public int schedule_id;
    public String schedule_name = "";
    public String start_time = "0:0";
    public int repeat_day;
    public String water_times = "{}";
    public ArrayList<String> canceled_dates = new ArrayList<String>();

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            Object times = json.opt("water_times");
            if (times != null) {
                water_times = times.toString();
            }
            JSONArray dates = json.optJSONArray("canceled_dates");
            canceled_dates = new ArrayList<String>();
            if (dates != null) {
                for (int i = 0; i < dates.length(); i++) {
                    canceled_dates.add(dates.getString(i));
                }
            }
            if (schedule_name == null) {
                schedule_name = "";
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Minutes the zone waters in this schedule; 0 when it is not in it. */
    public int getHoleMinById(int holeId) {
        try {
            return new JSONObject(water_times).optInt("hole_" + holeId) / 60;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Ids of the zones with a watering time, in ascending order. */
    private ArrayList<Integer> getSettedHoleIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            JSONObject times = new JSONObject(water_times);
            Iterator<String> keys = times.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("hole_") && times.optInt(key) > 0) {
                    ids.add(Integer.parseInt(key.substring(5)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(ids);
        return ids;
    }

    /** The zones with a watering time; known zones come from the loaded zone list. */
    public ArrayList<HoleItem> getSettedHole() {
        ArrayList<HoleItem> holes = new ArrayList<HoleItem>();
        for (int id : getSettedHoleIds()) {
            HoleItem hole = HoleManager.findHole(id);
            if (hole == null) {
                hole = new HoleItem();
                hole.hole_id = id;
            }
            holes.add(hole);
        }
        return holes;
    }

    /** The zones with a watering time that are in use. */
    public ArrayList<HoleItem> getWorkingHole() {
        ArrayList<HoleItem> holes = new ArrayList<HoleItem>();
        for (HoleItem hole : getSettedHole()) {
            if (hole.enabled == 1) {
                holes.add(hole);
            }
        }
        return holes;
    }

    /** Minutes of the position-th zone of getSettedHole(). */
    public int getHoleMin(int position) {
        ArrayList<Integer> ids = getSettedHoleIds();
        if (position < 0 || position >= ids.size()) {
            return 0;
        }
        return getHoleMinById(ids.get(position));
    }

    /** start_time moved to local time by the current offset, as "H:M". */
    public String getFormatTime() {
        int[] time = localTime();
        return time[0] + ":" + time[1];
    }

    /** The local start time as "HH:MM". */
    public String getSectionTime() {
        int[] time = localTime();
        return String.format("%02d:%02d", time[0], time[1]);
    }

    private int[] localTime() {
        int h = 0;
        int m = 0;
        try {
            String[] parts = start_time.split(":");
            h = Integer.parseInt(parts[0].trim());
            m = Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            e.printStackTrace();
        }
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
        int total = ((h * 60 + m + offsetMinutes) % 1440 + 1440) % 1440;
        return new int[] {total / 60, total % 60};
    }
}
