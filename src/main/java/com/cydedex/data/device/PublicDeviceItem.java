/*
 * Represents a publicly listed device parsed from JSON by Nson, carrying names, location, counters
 * and three picture URLs. getImageUrl picks one picture according to a stored preference.
 * toJsonUrl packs all three pictures under keys that match the IMG_TYPE_ constants, and equality
 * is by physical_id.
 */
package com.cydedex.data.device;

import android.text.TextUtils;

import com.cydedex.data.base.JsonBean;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.nine.nson.Nson;

import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicDeviceItem extends JsonBean implements Comparator {

    public static final int TYPE_SCENE_FEATURED = 1;
    public static final int TYPE_SCENE_BUSINESS = 2;
    public static final int TYPE_SCENE_ATTRACTION = 3;
    public static final int TYPE_SCENE_DESTINATION = 4;

    /**
     * These are the keys toJsonUrl uses: "1" for pic, "2" for pic_big and "3" for pic_small.
     * getImageUrl's preference uses the same numbers as ints.
     */
    public static final String IMG_TYPE_BIG = "2";
    public static final String IMG_TYPE_SMALL = "3";
    public static final String IMG_TYPE_DEF	= "1";

    private static final long serialVersionUID = 1L;
    public String physical_id;
    public String device_name = null;
    public int type;
    public String description = null;
    public String device_scene = null;
    public String device_location = null;
    public String time_zone = null;
    public String offset_seconds = null;
    public String aes_key = null;
    public String pic_small = null;
    public String pic_big = null;
    public int like;
    public int click;
    public int device_extend_capacity = 0;
    public long device_supply_capacity = 0;
    public int is_like;
    public String own_idc = null;

    public String pic = null;
    public String typeName;

    public static PublicDeviceItem createFromJson(JSONObject json) {
        return JsonBean.createFromJson(PublicDeviceItem.class, json);
    }

    @Override
    public int compare(Object o, Object o1) {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Casts without a type check and compares only physical_id.
        PublicDeviceItem tmp = (PublicDeviceItem) o;
        return this.physical_id.equals(tmp.physical_id);
    }

    public void setTypeValue(int type, String typeName) {
        this.type = type;
        this.typeName = typeName;
    }

    public String getImageUrl() {
        // The preference defaults to 3. With 2 or 3, a non-empty pic_big wins, and otherwise pic
        // is returned even if it is empty. With 1, pic is used when non-empty, and every other
        // case falls back to pic_small.
        int type = PreferenceHelper2.getInt("default_image_load_type", 3);
        if ((type == 2 || type == 3) && !TextUtils.isEmpty(pic_big)) {
            return pic_big;
        }
        // For example, preference 1 with an empty pic skips both branches and returns pic_small.
        if (type == 3 && TextUtils.isEmpty(pic_big) || type == 2 && TextUtils.isEmpty(pic_big)
                || type == 1 && !TextUtils.isEmpty(pic)) {
            return pic;
        }
        return pic_small;
    }

    public String toJsonUrl() {
        JSONArray result = new JSONArray();
        JSONObject tmp = null;
        try {
            tmp = new JSONObject();
            // In org.json, putting a null value removes the key, so a missing picture is left out
            // of the output rather than stored as null.
            tmp.put("1", pic);
            tmp.put("2", pic_big);
            tmp.put("3", pic_small);
            result.put(tmp);
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building the JSON threw.
        return null;
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        boolean ishandled = true;
        try {
            // Returns false when Nson throws, and some fields may already be filled by then.
            Nson.fromJson(this,json);
        } catch (Exception e) {
            ishandled = false;
            e.printStackTrace();
        }

        return ishandled;
    }
}
