package com.cydedex;

import android.content.Context;

import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>The start-up parameters of the device SDK (ClientCore.Initialize): who this client is and
 * where it may keep its own files. The directories for logs, records and snapshots come separately
 * from ClientConfig.</p>
 */
public class PlayFragment {

    public static String getInitParams(Context context) {
        JSONObject params = new JSONObject();
        try {
            params.put("uuid", DeviceIdUtil.getDeviceId(context));
            params.put("app_dir", context.getFilesDir().getAbsolutePath());
            params.put("cache_dir", context.getCacheDir().getAbsolutePath());
            params.put("language", CydedexApp.getLanguage());
            params.put("app_version", CydedexApp.getVersionName());
            params.put("client_type", 3);
        } catch (JSONException e) {
            Logger.info("init params: " + e.getMessage());
        }
        return params.toString();
    }
}
