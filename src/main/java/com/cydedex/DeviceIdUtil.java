package com.cydedex;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.cydedex.storage.prefs.AppSettings;

import java.util.UUID;

/**
 * <p>A stable id for this install, sent as "uuid" at login.</p>
 */
public class DeviceIdUtil {

    /**
     * The system's ANDROID_ID; where there is none, a random UUID made once and kept in the
     * settings.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = AppSettings.getString("key_device_uuid", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            AppSettings.putString("key_device_uuid", id);
        }
        return id;
    }
}
