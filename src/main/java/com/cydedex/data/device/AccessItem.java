/*
 * Holds one passive device attached to a hub, NVR or thermostat, filled by key from server JSON.
 * fromJsonObj fills the plain fields through Nson and then builds hole_list itself from the
 * "hole_list" array. getAccIcon maps an accessory type to a built-in drawable.
 */
package com.cydedex.data.device;

import com.cydedex.R;
import com.cydedex.data.base.JsonBean;
import com.nine.nson.Nson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A device attached to a hub, NVR or thermostat (a passive_device entry): sensor, vent, lock,
 * irrigation valve, channel camera. Field names are the server's JSON keys.
 */
public class AccessItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String physical_id;
    public int device_type;
    public String device_name;
    public String nick_name;
    public String device_model;
    public String device_version;
    public long create_time;
    public int channel_id;
    public int no_read_num;

    /** bit 0: mute and flip supported, bit 1: flip supported. */
    public int device_capacity;
    public int battery_level;
    public int battery_percent;
    public int power_mode;
    public int use_on;

    // camera channel settings
    public int mute;
    public int imageflip;
    public int nightvision;
    public int night_level;
    public int frame_rate;
    public int device_backlight;
    public int device_volume;
    public int alarm_duration;

    // thermostat rooms and vents
    public String bind_did;
    public int control_mode;
    public float current_temp;
    public float current_hum;
    public double temp_offset_value;
    public int vent_ctrl_mode;
    public int vent_open_percent;

    // lights, curtains, locks, irrigation
    public int light_switch;
    public int curtain_mode;
    public int lock_mode;
    public int max_run_time;
    public ArrayList<HoleItem> hole_list;

    /**
     * Returns null for null json or when fromJsonObj fails. Unlike DeviceItem, no physical_id is
     * required.
     */
    public static AccessItem createFromJson(JSONObject json) {
        return JsonBean.createFromJson(AccessItem.class, json);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            // Without an array here, hole_list keeps whatever Nson set; with one it is rebuilt, so
            // an empty array gives an empty list, not null.
            JSONArray holes = json.optJSONArray("hole_list");
            if (holes != null) {
                hole_list = new ArrayList<HoleItem>();
                for (int i = 0; i < holes.length(); i++) {
                    // A null from HoleItem.createFromJson drops only that entry, so indices may
                    // differ from the JSON array's. A non-object entry makes getJSONObject throw
                    // instead.
                    HoleItem hole = HoleItem.createFromJson(holes.getJSONObject(i));
                    if (hole != null) {
                        hole_list.add(hole);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Returning false makes createFromJson return null, so one bad hole entry drops the
            // whole accessory.
            e.printStackTrace();
        }
        return false;
    }

    /** The built-in icon of an accessory type without a model picture. */
    public static int getAccIcon(int type) {
        // Types 12 and 13 share the door icon. Any unlisted type, including 0 from an unset field,
        // gets dev_icon_ipc.
        switch (type) {
            case 12:
            case 13:
                return R.drawable.icon_emer_door_closed;
            case 17:
                return R.drawable.icon_emer_smoke;
            case 18:
                return R.drawable.icon_emer_gas;
            case 19:
                return R.drawable.icon_emer_emergency_button;
            case 24:
                return R.drawable.icon_emer_sound_light;
            case 25:
                return R.drawable.product_icon_irrigator;
            case 26:
                return R.drawable.icon_emer_pir;
            case 27:
                return R.drawable.icon_emer_remoter;
            case 29:
                return R.drawable.product_icon_lock;
            case 32:
                return R.drawable.dev_icon_ceiling_lamp;
            case 33:
                return R.drawable.dev_icon_curtain_third;
            default:
                return R.drawable.dev_icon_ipc;
        }
    }
}
