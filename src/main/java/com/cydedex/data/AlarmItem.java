package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.data.base.JsonBean;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;

import org.json.JSONObject;

/**
 * One alarm message of a device. Field names are the server's JSON keys; create_time is in
 * milliseconds.
 */
public class AlarmItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String id;
    /** Device that sent the alarm. */
    public String from_id;
    /** Accessory of that device that triggered it, if any. */
    public String passive_id;
    public String from_username;
    public int channel;
    public int type;
    public int view_type;
    public long create_time;
    public int if_read;
    /** Comma separated picture urls. */
    public String image_url;
    public String video_url;
    public String video_file_url;
    public String locale_video_file_path;
    /** Length of the recorded clip in seconds. */
    public int video_last;
    /** 1 or 2 when the clip is in the cloud. */
    public int cloud_playback;
    public String aes_key;
    public String finger_id;
    public int water_level;

    public static AlarmItem createFromJson(JSONObject json) {
        return JsonBean.createFromJson(AlarmItem.class, json);
    }

    public int imageCount() {
        if (TextUtils.isEmpty(image_url)) {
            return 0;
        }
        int count = 0;
        for (String url : image_url.split(",")) {
            if (!TextUtils.isEmpty(url.trim())) {
                count++;
            }
        }
        return count;
    }

    public String getDeviceName(DeviceItem device) {
        return device != null ? device.getDeviceName() : from_id;
    }

    /** Name of the accessory that triggered the alarm, else of the device. */
    public String getAccessoryName(DeviceItem device) {
        if (device == null) {
            return from_id;
        }
        AccessItem access = device.getAccessItem(passive_id);
        if (access != null && !TextUtils.isEmpty(access.device_name)) {
            return access.device_name;
        }
        return device.getDeviceName();
    }

    /** The same text as the push notification of this alarm. */
    public String getDescribe(DeviceItem device) {
        PushAlarmInfo info = new PushAlarmInfo();
        info.alarm_type = type;
        info.dev_id = from_id;
        info.channel = channel;
        info.device_name = getAccessoryName(device);
        info.create_time = create_time / 1000;
        return info.getNotifyDescribe();
    }
}
