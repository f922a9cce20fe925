/*
 * Per-device switch settings for a scene mode, passed between Android components as a Parcel and
 * sent to the server as JSON. Only the switches the device has (not -1) go into the JSON, while
 * the Parcel carries every field.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;

/**
 * The switches of one device in one scene mode (what the device does while the mode is on). -1
 * marks a switch the device does not have.
 */
public class PushAlarmItem extends ParcelableItem {
    private static final long serialVersionUID = 1L;

    public String physical_id;
    public String device_name;
    public int device_type;
    public int is_owner;
    /** 1 for an accessory of a hub. */
    public int is_passive;
    /**
     * Defaults of -1 mean a new item reports no switches until they are set.
     */
    public int device_on = -1;
    public int use_on = -1;
    public int alarm_push = -1;
    public int motion_detection = -1;
    public int share_on = -1;
    public int light_switch = -1;

    public PushAlarmItem() {
    }

    /**
     * Field order must match writeToParcel exactly, eleven fields from physical_id to
     * light_switch; a mismatch shifts every later value.
     */
    protected PushAlarmItem(Parcel in) {
        physical_id = in.readString();
        device_name = in.readString();
        device_type = in.readInt();
        is_owner = in.readInt();
        is_passive = in.readInt();
        device_on = in.readInt();
        use_on = in.readInt();
        alarm_push = in.readInt();
        motion_detection = in.readInt();
        share_on = in.readInt();
        light_switch = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(physical_id);
        dest.writeString(device_name);
        dest.writeInt(device_type);
        dest.writeInt(is_owner);
        dest.writeInt(is_passive);
        dest.writeInt(device_on);
        dest.writeInt(use_on);
        dest.writeInt(alarm_push);
        dest.writeInt(motion_detection);
        dest.writeInt(share_on);
        dest.writeInt(light_switch);
    }

    /** The device and the switches it has (those not -1), as device_mode_sets takes them. */
    @Override
    public org.json.JSONObject toJsonObj() {
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            o.put("physical_id", physical_id);
            // keys and values pair up by index, so a new switch goes into both arrays at the same
            // place; name, type, owner and accessory flags are not sent.
            String[] keys = {"device_on", "use_on", "alarm_push", "motion_detection", "share_on", "light_switch"};
            int[] values = {device_on, use_on, alarm_push, motion_detection, share_on, light_switch};
            for (int i = 0; i < keys.length; i++) {
                // E.g. device_on 1, alarm_push 0 and the rest -1 give {"physical_id":id,
                // "device_on":1, "alarm_push":0}.
                if (values[i] != -1) {
                    o.put(keys[i], values[i]);
                }
            }
        } catch (org.json.JSONException e) {
            // On failure the keys put so far are returned.
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PushAlarmItem> CREATOR = new Parcelable.Creator<PushAlarmItem>() {
        @Override
        public PushAlarmItem createFromParcel(Parcel source) {
            return new PushAlarmItem(source);
        }

        @Override
        public PushAlarmItem[] newArray(int size) {
            return new PushAlarmItem[size];
        }
    };
}
