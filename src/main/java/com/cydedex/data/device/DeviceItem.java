package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.base.JsonBean;
import com.cydedex.helper.DeviceManager;
import com.cydedex.support.util.UrlUtil;
import com.nine.nson.Nson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the device list: a camera, NVR, hub, thermostat, lock, light, an accessory expanded
 * from a hub (type 31), or a group of devices (type 65535). Field names are the server's JSON keys.
 */
public class DeviceItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    /** type() of an NVR; its channels are in passive_device. */
    public static final int TYPE_NVR = 1;
    /** type() of a hub whose accessories are expanded into their own items. */
    public static final int TYPE_HUB = 30;
    /** device_type of an accessory expanded from a hub. */
    public static final int TYPE_HUB_ACCESSORY = 31;
    /** type() of a group of devices; its member ids are in members. */
    public static final int TYPE_GROUP = 65535;

    /** device_extend_capacity bit: video in H.265. */
    public static final int EXTEND_H265 = 24;
    /** device_extend_capacity bit: wide-screen camera picture. */
    public static final int EXTEND_WIDE_SCREEN = 26;
    /** device_extend_capacity bit: wide-screen doorbell picture. */
    public static final int EXTEND_DOORBELL_WIDE_SCREEN = 27;
    /** device_extend_capacity bit: 180-degree camera (angle indicator). */
    public static final int EXTEND_180_CAMERA = 28;
    /** device_extend_capacity bit: full-screen play in portrait. */
    public static final int EXTEND_FULL_SCREEN_PLAY = 30;
    /** device_extend_capacity bit: 9:16 picture. */
    public static final int EXTEND_9VS16 = 31;
    /** device_extend_capacity bit: 4:3 picture. */
    public static final int EXTEND_4VS3 = 32;

    // identity
    public String physical_id;
    public int device_type;
    public String device_name;
    public String nick_name;
    public String real_name;
    public String device_model;
    public String device_version;
    public String device_mac;
    public String aes_key;
    public String image_url;
    public String owner_id;
    /** 1 for the owner; shared devices have 0. */
    public int is_owner;
    public String from_email;
    /** Permissions of a shared device, a JSON object such as {"rb":1,"pb":0,"vdownload":1}. */
    public String permission;
    public String share_desc;
    /** Id of the share record of a device shared with this account. */
    public int share_id;
    /** 1 for a device of the new platform, 0 for one of the old platform. */
    public int is_new = 1;
    public long create_time;

    // state
    public int device_online;
    public int device_on = 1;
    /** 1 while the camera is switched on and streaming. */
    public int device_status = 1;
    public int power_mode;
    public int battery_level;
    public int battery_percent;
    public int charging;
    public int no_read_num;
    public int signal_intensity;
    public int locked;

    // topology
    public String hub_id;
    public int hub_type;
    public int channel_id;
    public int device_channel;
    public String bind_did;
    public ArrayList<AccessItem> passive_device;
    public String gid;
    public String gname;
    public List<String> members;
    /** Member devices of a group, filled by fillDevices. */
    public List<DeviceItem> devices;

    // capability
    public long device_extend_capacity;
    public long device_supply_capacity;
    /** bit 0 live video, bit 1 playback from the device's storage, bit 2 cloud recording. */
    public long device_capacity_func;
    /** Comma separated capability codes. */
    public String device_capacities = "";
    public String feature_list;
    public long capacity_setting_item;
    public long capacity_setting_switch;
    public long capacity_setting_switch_status;

    // upgrade
    public String last_version;
    public String update_url;
    public String update_description;
    /** 0 up to date, 1 upgrading, 2 failed, 3 new version available. */
    public int update_state;
    /** 1 when the upgrade is forced. */
    public int silence_upgrade;

    // cloud / media
    public int support_cvr;
    public int if_cvr;
    public String cvr_addr;
    public String time_zone;
    public int offset_seconds;
    public String upnp_ip;
    public int upnp_port;

    // camera settings
    public int mute;
    public int imageflip;
    public int nightvision;
    public int night_level;
    public int light_off_after;
    public int frame_rate;
    public int device_backlight;
    public int device_volume;
    public int device_pilot;
    public int chime;
    public int microwave_switch = -1;
    public int motion_sensitivity;
    public int motion_trace;
    public int sound_detection;
    public int sound_sensitivity;
    public int alarm_interval;
    public int alarm_duration;
    public int alarm_record_duration;
    public int auto_cruise;
    public int cruise_mode;
    public int cruise_plan;

    // lights
    public int light_switch;
    public int white_switch;
    public int breathe_switch;
    public String rgb;
    public int color_id;
    public int color_template_id;
    public String color_template_list;
    public int theme_id;
    public int light_brightness;
    public int light_color;
    public int light_mode;
    public String light_from;
    public String light_to;
    public int light_schedule;
    public String sunrise;
    public String sunset;

    // thermostat and sensors
    public int work_mode;
    public int temp_show_type;
    public float current_temp;
    public float current_hum;
    public float cool_temp;
    public float heat_temp;
    public String auto_temp;
    public String priority_did;
    public String location_zipcode;
    public int schedule_learning;
    public int schedule_on;
    public double temp_differential;
    public int temp_bound_switch;
    public double low_bound_temp;
    public double high_bound_temp;
    public int backlight_switch;
    public String backlight_time;
    public int auto_power;
    public String sleep_time;
    public int control_mode;
    public int vent_ctrl_mode;
    public int vent_open_percent;
    public double temp_offset_value;

    // lock and irrigation
    public int lock_duration;
    public int auto_lock;
    public long next_water_time;

    public DeviceItem() {
    }

    public DeviceItem(String physicalId, int type) {
        physical_id = physicalId;
        device_type = type;
    }

    public static DeviceItem newInstance(String physicalId, int type) {
        return new DeviceItem(physicalId, type);
    }

    public static DeviceItem createFromJson(JSONObject json) {
        return JsonBean.createFromJson(DeviceItem.class, json);
    }

    /**
     * Fills the plain fields by key, then the lists. An entry of the "group" list carries gid,
     * gname and members but no physical_id: it becomes a group item addressed by its gid.
     */
    @Override
    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            JSONArray passives = json.optJSONArray("passive_device");
            if (passives != null) {
                passive_device = new ArrayList<AccessItem>();
                for (int i = 0; i < passives.length(); i++) {
                    AccessItem access = AccessItem.createFromJson(passives.getJSONObject(i));
                    if (access != null) {
                        passive_device.add(access);
                    }
                }
            }
            Object perms = json.opt("permission");
            if (perms != null && perms != JSONObject.NULL) {
                permission = perms.toString();
            }
            JSONArray ids = json.optJSONArray("members");
            if (ids != null) {
                members = new ArrayList<String>();
                for (int i = 0; i < ids.length(); i++) {
                    members.add(ids.getString(i));
                }
            }
            if (TextUtils.isEmpty(physical_id) && !TextUtils.isEmpty(gid)) {
                physical_id = gid;
                device_type = TYPE_GROUP;
                if (TextUtils.isEmpty(device_name)) {
                    device_name = gname;
                }
            }
            return !TextUtils.isEmpty(physical_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public int type() {
        return device_type;
    }

    public boolean isOwned() {
        return is_owner == 1;
    }

    public boolean isShared() {
        return is_owner == 0;
    }

    public boolean hasPermission(String name) {
        if (TextUtils.isEmpty(permission) || TextUtils.isEmpty(name)) {
            return false;
        }
        try {
            return new JSONObject(permission).optInt(name) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /** A shared device whose live video the owner has not granted. */
    public boolean isSharedVideoOff() {
        return isShared() && !hasPermission("rb");
    }

    public boolean isOnline() {
        return device_online != 0;
    }

    public boolean isDeviceon() {
        return device_on != 0;
    }

    public boolean isMuteon() {
        return mute == 1;
    }

    public boolean isCharging() {
        return charging == 1;
    }

    public BatteryLevel getBatteryLevel() {
        return BatteryLevel.valueOf(battery_level);
    }

    public boolean isNvr() {
        return type() == TYPE_NVR;
    }

    public boolean isGroup() {
        return type() == TYPE_GROUP;
    }

    public boolean isGroupMember() {
        return !isGroup() && !TextUtils.isEmpty(gid);
    }

    /** The battery camera (36); the baby monitor (38) has a settings page of its own. */
    public boolean isLowpowerDevice() {
        return type() == 36;
    }

    public boolean isNewPlatformDevice() {
        return is_new == 1;
    }

    /**
     * supply selects the mask: device_supply_capacity when true, device_extend_capacity when false.
     */
    public boolean isExtendValid(int bit, boolean supply) {
        long mask = supply ? device_supply_capacity : device_extend_capacity;
        return bit >= 0 && bit < 64 && ((mask >> bit) & 1L) != 0;
    }

    public boolean isFuncCapacityValid(int bit) {
        return bit >= 0 && bit < 64 && ((device_capacity_func >> bit) & 1L) != 0;
    }

    /** The device has no playback from its own storage. */
    public boolean isPlayBlack() {
        return !isFuncCapacityValid(1);
    }

    /** A doorbell (types 3 and 8) with the narrow, not wide-screen, picture. */
    public boolean isNarrowScreenDevice() {
        return (type() == 3 || type() == 8) && !isDoorbellWideScreen();
    }

    public boolean isSupportH265() {
        return isExtendValid(EXTEND_H265, false);
    }

    public boolean isWideScreen() {
        return isExtendValid(EXTEND_WIDE_SCREEN, false);
    }

    public boolean isDoorbellWideScreen() {
        return isExtendValid(EXTEND_DOORBELL_WIDE_SCREEN, false);
    }

    public boolean is180IpcCam() {
        return isExtendValid(EXTEND_180_CAMERA, false);
    }

    public boolean isSupportFullScreenPlay() {
        return isExtendValid(EXTEND_FULL_SCREEN_PLAY, false);
    }

    public boolean is_9vs16_Device() {
        return isExtendValid(EXTEND_9VS16, false);
    }

    public boolean is_4vs3_Device() {
        return isExtendValid(EXTEND_4VS3, false);
    }

    public int getCapacitySettingCount() {
        return Long.bitCount(capacity_setting_item);
    }

    public int getCapacitySettingSwitchCount() {
        return Long.bitCount(capacity_setting_switch);
    }

    /**
     * Members of a group and channels (passive devices) of an NVR or hub (none on an NVR just
     * added); any other device has its own count.
     */
    public int channelCount() {
        if (isGroup()) {
            return members != null ? members.size() : 0;
        }
        if (passive_device != null && (!passive_device.isEmpty() || isNvr())) {
            return passive_device.size();
        }
        return Math.max(device_channel, 1);
    }

    public String version() {
        return device_version;
    }

    public String versionToString() {
        return device_version;
    }

    public void versionFromString(String version) {
        device_version = version;
    }

    public boolean canUpgrade() {
        return update_state == 3 || update_state == 2;
    }

    public boolean isForceUpgrade() {
        return canUpgrade() && silence_upgrade == 1;
    }

    /** The device now runs last_version and has nothing left to upgrade. */
    public void setUpgradeOk() {
        if (!TextUtils.isEmpty(last_version)) {
            device_version = last_version;
        }
        update_state = 0;
    }

    public void setDetect(int value) {
        microwave_switch = value;
    }

    public String getDeviceName() {
        if (!TextUtils.isEmpty(device_name)) {
            return device_name;
        }
        if (!TextUtils.isEmpty(nick_name)) {
            return nick_name;
        }
        return physical_id;
    }

    public String getImageUrl() {
        if (!TextUtils.isEmpty(image_url)) {
            return UrlUtil.buildImageUrl(image_url);
        }
        return UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(device_model));
    }

    public int getHumidity() {
        return Math.round(current_hum);
    }

    public int getTemperature() {
        return Math.round(current_temp);
    }

    public AccessItem getAccessItem(String id) {
        if (passive_device == null || id == null) {
            return null;
        }
        for (AccessItem access : passive_device) {
            if (id.equals(access.physical_id)) {
                return access;
            }
        }
        return null;
    }

    public boolean hasBindDLampDevice() {
        return !TextUtils.isEmpty(bind_did);
    }

    public String getBindDeviceId() {
        return bind_did;
    }

    /** The device bound on a channel of a hub (its passive device there), or null. */
    public String getBindDeviceId(int channel) {
        if (passive_device == null || channel < 0 || channel >= passive_device.size()) {
            return null;
        }
        return passive_device.get(channel).physical_id;
    }

    public DeviceItem getBindDevice() {
        if (!hasBindDLampDevice()) {
            return null;
        }
        return DeviceManager.getInstance().getDevice(bind_did);
    }

    /** The member device of a group at index (after fillDevices), or null. */
    public DeviceItem getDevice(int index) {
        if (devices == null || index < 0 || index >= devices.size()) {
            return null;
        }
        return devices.get(index);
    }

    public void setDevice(int index, DeviceItem device) {
        if (devices != null && index >= 0 && index < devices.size()) {
            devices.set(index, device);
        }
    }

    /** Puts the items of all whose ids are in members into devices, in member order. */
    public void fillDevices(List<DeviceItem> all) {
        devices = new ArrayList<DeviceItem>();
        if (members == null || all == null) {
            return;
        }
        for (String id : members) {
            for (DeviceItem item : all) {
                if (item != null && id.equals(item.physical_id)) {
                    devices.add(item);
                    break;
                }
            }
        }
    }

    /** A deep copy, lists included. */
    public Object copy() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceItem)) {
            return false;
        }
        DeviceItem other = (DeviceItem) o;
        return physical_id != null && physical_id.equals(other.physical_id);
    }

    @Override
    public int hashCode() {
        return physical_id == null ? 0 : physical_id.hashCode();
    }
}
