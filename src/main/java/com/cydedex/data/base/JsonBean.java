package com.cydedex.data.base;

import com.nine.nson.Nson;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of the beans filled from server JSON. By default the fields are filled by name from the
 * JSON keys (Nson); subclasses override fromJsonObj/toJsonObj where they read or write more.
 */
public abstract class JsonBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Makes a new item of the class and fills it from json; null when the class can't be made or
     * the json doesn't fit.
     */
    public static <T extends JsonBean> T createFromJson(Class<T> cls, JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            T item = cls.newInstance();
            if (item.fromJsonObj(json)) {
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean fromJsonObj(JSONObject json) {
        try {
            Nson.fromJson(this, json);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public JSONObject toJsonObj() {
        return new JSONObject();
    }
}
