package com.cydedex.support.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class JsonUtil {

    /** The string under key in a JSON text, or null when the text or the key is missing. */
    public static String getString(String json, String key) {
        try {
            JSONObject obj = new JSONObject(json);
            return obj.has(key) ? obj.getString(key) : null;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** The int under key in a JSON text, or -1 when the text or the key is missing. */
    public static int getInt(String json, String key) {
        try {
            return new JSONObject(json).optInt(key, -1);
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
    }

    /** The given keys of a JSON object as strings; keys that are absent are left out. */
    public static HashMap<String, String> parseToMap(String json, String[] keys) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject obj = new JSONObject(json);
            for (String key : keys) {
                if (obj.has(key)) {
                    map.put(key, obj.getString(key));
                }
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return map;
    }

    /** A raw resource read as a JSON object, or null when it can't be read or parsed. */
    public static JSONObject readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
