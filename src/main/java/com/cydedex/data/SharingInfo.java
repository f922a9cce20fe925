/*
 * Holds one device share and keeps its permissions as JSON text, read and edited one key at a
 * time.
 */
package com.cydedex.data;

import com.cydedex.data.base.JsonBean;

import org.json.JSONObject;

/**
 * One share of a device with another user, with the permissions granted, a JSON object such as
 * {"rb":1,"pb":0}.
 */
public class SharingInfo extends JsonBean {
    private static final long serialVersionUID = 1L;

    /** Id of the share record. */
    public int id;
    public String user_id;
    public String friend_name;
    public String to_email;
    public String to_phone;
    public String permission = "{}";

    @Override
    public boolean fromJsonObj(JSONObject json) {
        if (!super.fromJsonObj(json)) {
            return false;
        }
        // Absent or JSON null permissions keep the current text, "{}" on a new object.
        Object perms = json.opt("permission");
        if (perms != null && perms != JSONObject.NULL) {
            permission = perms.toString();
        }
        return true;
    }

    public boolean isPermOpen(String key) {
        try {
            // Only the value 1 counts as open; a missing key or unparsable text gives false.
            return new JSONObject(permission).optInt(key) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    public void setPermission(String key, int value) {
        try {
            // Rewrites the whole text, e.g. {"rb":1} with ("pb",0) becomes {"rb":1,"pb":0};
            // unparsable text is left unchanged.
            JSONObject perms = permission == null ? new JSONObject() : new JSONObject(permission);
            perms.put(key, value);
            permission = perms.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
