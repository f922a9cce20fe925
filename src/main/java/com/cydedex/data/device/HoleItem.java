package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.JsonBean;
import com.cydedex.support.util.AppUtil;
import com.nine.nson.Nson;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One zone (valve outlet) of an irrigation controller. Times are in seconds.
 */
public class HoleItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public int hole_id;
    public String name;
    /** 1 when the zone is in use. */
    public int enabled;
    public String image_url;
    /** Watering time of a manual start. */
    public int default_time;
    /** 0 idle, 1 watering, 2 starting, 3 stopping. */
    public int watering;
    /** What started the watering: below 100 by hand, 100 and up by a schedule. */
    public int from;
    public int water_time;
    public int run_time;
    public NextWaterSchedule next_water_schedule;

    /** Seconds of the running watering shown so far (not from the server). */
    public int currentProgress;
    /** Minutes picked for this zone in a schedule being edited; -1 for none (not from the server). */
    public int run_time_setting;

    public static HoleItem createFromJson(JSONObject json) {
        return JsonBean.createFromJson(HoleItem.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            JSONObject next = json.optJSONObject("next_water_schedule");
            if (next != null) {
                next_water_schedule = new NextWaterSchedule();
                next_water_schedule.next_water_time = next.optLong("next_water_time");
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getHoleName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return AppUtil.getStringRes(R.string.txt_water_setting_zone) + " " + (hole_id + 1);
    }

    public boolean isWatering() {
        return watering == 1;
    }

    public static class NextWaterSchedule implements Serializable {
        private static final long serialVersionUID = 1L;
        /** Seconds since 1970. */
        public long next_water_time;
    }
}
