package com.cydedex.support.util;

import org.json.JSONException;
import org.json.JSONObject;

/** The device SDK's start-up configuration: where it may keep its files. */
public class ClientConfig {

    public static String getConfig() {
        JSONObject config = new JSONObject();
        try {
            config.put("log_dir", CacheFileUtil.getDirPath("/shoai/log/"));
            config.put("record_dir", CacheFileUtil.getDirPath("/shoai/video/"));
            config.put("snapshot_dir", CacheFileUtil.getDirPath("/shoai/snapshot/"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config.toString();
    }
}
