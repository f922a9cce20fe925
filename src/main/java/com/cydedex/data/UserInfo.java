/*
 * Holds the account profile and maps it to and from the server's JSON keys, several of which
 * differ from the field names (user_name, nick_name, show_device). fromJsonObj reads each key with
 * the field's current value as the fallback, so a reply that lacks a key leaves that field as it
 * was. toJsonObj writes the profile for an update, and the no-argument form wraps it in a fresh
 * object.
 */
package com.cydedex.data;

import com.cydedex.data.base.JsonBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's profile. The JSON keys are those the profile is sent with (modify profile) and
 * returned in the login reply. An int of -1 and an empty string mean "not set" in an update.
 */
public class UserInfo extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String username;
    public String email;
    public String password;
    public String nickname;
    public String photoid;
    public int gender = -1;
    public int showdevice = -1;
    public String location_level1;
    public String location_level2;
    public String location_level3;
    public String about;
    public String encrypt_key;
    public String encrypt_key_id;

    @Override
    public boolean fromJsonObj(JSONObject json) {
        username = json.optString("user_name", username);
        email = json.optString("email", email);
        password = json.optString("password", password);
        nickname = json.optString("nick_name", nickname);
        photoid = json.optString("photoid", photoid);
        gender = json.optInt("gender", gender);
        showdevice = json.optInt("show_device", showdevice);
        location_level1 = json.optString("location_level1", location_level1);
        location_level2 = json.optString("location_level2", location_level2);
        location_level3 = json.optString("location_level3", location_level3);
        about = json.optString("about", about);
        encrypt_key = json.optString("encrypt_key", encrypt_key);
        encrypt_key_id = json.optString("encrypt_key_id", encrypt_key_id);
        // Always true, because missing keys fall back rather than fail, so this parse never
        // rejects a profile.
        return true;
    }

    /** Adds the profile keys to json. */
    public JSONObject toJsonObj(JSONObject json) throws JSONException {
        // putOpt leaves out null fields, so an update carries only the strings that are set,
        // though an empty string is still written.
        json.putOpt("user_name", username);
        json.putOpt("email", email);
        json.putOpt("password", password);
        json.putOpt("nick_name", nickname);
        json.putOpt("photoid", photoid);
        // put rather than putOpt, so gender and show_device are always sent, with -1 when they are
        // unset.
        json.put("gender", gender);
        json.put("show_device", showdevice);
        json.putOpt("location_level1", location_level1);
        json.putOpt("location_level2", location_level2);
        json.putOpt("location_level3", location_level3);
        json.putOpt("about", about);
        json.putOpt("encrypt_key", encrypt_key);
        json.putOpt("encrypt_key_id", encrypt_key_id);
        return json;
    }

    @Override
    public JSONObject toJsonObj() {
        try {
            return toJsonObj(new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the two-argument toJsonObj throws, so the caller gets an empty object
        // rather than null.
        return new JSONObject();
    }
}
