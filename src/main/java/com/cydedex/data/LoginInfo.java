/*
 * Holds the signed-in account and turns it to and from JSON. fromJsonObj reads both a fresh login
 * reply and the stored copy, and toJsonObj writes the same keys back, so a string read with
 * createFromString gives the same values. The flat reply object is shared with the nested
 * UserInfo, which reads and writes its own keys in it. The social account travels under
 * social_info and is matched back to its platform by the platform's value as text.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.cydedex.data.base.JsonBean;
import com.cydedex.helper.LoginManager2;
import com.cydedex.social.SocialPlatform;
import com.cydedex.social.SocialUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account: the login reply (token, account ids, server flags, profile), the password
 * it signed in with and, for a social sign-in, the social account. It is stored as the string of
 * toString() and read back with createFromString().
 */
public class LoginInfo extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String mTokenID = "";
    public boolean mIsTokenValid;
    /**
     * Transient, so Java serialization drops it; the JSON string of toString keeps it under
     * social_info instead.
     */
    public transient SocialUser mSocialInfo;
    public UserInfo user = new UserInfo();

    public String user_id;
    public String phone_region;
    public String phone_number;
    public String contact_email;
    public int contact_status;
    public String mTimeZoneVersion;
    public String cloud_tag_batch;
    public boolean forceUpgrade;
    public String srv_maint;
    public long urgent_time;
    public int mode_schedule;
    public long propaganda_ver;
    public int sceneMode;
    public String sceneModeName;

    public LoginInfo() {
    }

    public LoginInfo(SocialUser socialUser) {
        mSocialInfo = socialUser;
    }

    /** null when the string is not a stored login. */
    public static LoginInfo createFromString(String str) {
        // fromJsonObj always returns true, so null comes only when the text is not a JSON object
        // or reading it throws.
        try {
            LoginInfo info = new LoginInfo();
            if (info.fromJsonObj(new JSONObject(str))) {
                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a login reply or a stored login. A reply carries no password: the one just signed in
     * with (LoginManager2.getStoredPassword) is kept.
     */
    @Override
    public boolean fromJsonObj(JSONObject json) {
        // Each key falls back to the current field value, so a reply missing a key leaves what was
        // already there. On a fresh LoginInfo that is the default: an empty token, null strings
        // and 0.
        mTokenID = json.optString("token", mTokenID);
        mIsTokenValid = json.optBoolean("token_valid", mIsTokenValid);
        user_id = json.optString("user_id", user_id);
        phone_region = json.optString("phone_region", phone_region);
        phone_number = json.optString("phone_number", phone_number);
        contact_email = json.optString("contact_email", contact_email);
        contact_status = json.optInt("contact_status", contact_status);
        mTimeZoneVersion = json.optString("time_zone_version", mTimeZoneVersion);
        cloud_tag_batch = json.optString("cloud_tag_batch", cloud_tag_batch);
        // Stored as 1 or 0; any other number read back gives false, e.g. 2.
        forceUpgrade = json.optInt("force_upgrade", forceUpgrade ? 1 : 0) == 1;
        srv_maint = json.optString("srv_maint", srv_maint);
        urgent_time = json.optLong("urgent_time", urgent_time);
        mode_schedule = json.optInt("mode_schedule", mode_schedule);
        propaganda_ver = json.optLong("propaganda_ver", propaganda_ver);
        sceneMode = json.optInt("scene_mode", sceneMode);
        sceneModeName = json.optString("scene_mode_name", sceneModeName);
        // The same flat object is handed on, so profile keys sit beside the account keys, not
        // under a nested one.
        user.fromJsonObj(json);
        JSONObject social = json.optJSONObject("social_info");
        // Replaces the social account only when the key is present, so one set by the constructor
        // survives a reply without it; an unknown login_type sets null.
        if (social != null) {
            mSocialInfo = socialFromJson(social);
        }
        // Runs after user and social are read, so a password already read or a social account
        // stops the fallback.
        if (TextUtils.isEmpty(user.password) && mSocialInfo == null) {
            user.password = LoginManager2.getStoredPassword();
        }
        return true;
    }

    @Override
    public JSONObject toJsonObj() {
        JSONObject json = new JSONObject();
        try {
            json.put("token", mTokenID);
            json.put("token_valid", mIsTokenValid);
            // putOpt skips null values, so unset strings are left out and read back as the
            // defaults of a new object.
            json.putOpt("user_id", user_id);
            json.putOpt("phone_region", phone_region);
            json.putOpt("phone_number", phone_number);
            json.putOpt("contact_email", contact_email);
            json.put("contact_status", contact_status);
            json.putOpt("time_zone_version", mTimeZoneVersion);
            json.putOpt("cloud_tag_batch", cloud_tag_batch);
            json.put("force_upgrade", forceUpgrade ? 1 : 0);
            json.putOpt("srv_maint", srv_maint);
            json.put("urgent_time", urgent_time);
            json.put("mode_schedule", mode_schedule);
            json.put("propaganda_ver", propaganda_ver);
            json.put("scene_mode", sceneMode);
            json.putOpt("scene_mode_name", sceneModeName);
            // Writes the profile keys into the same object, matching user.fromJsonObj above.
            user.toJsonObj(json);
            if (mSocialInfo != null) {
                JSONObject social = new JSONObject();
                // The platform value as text; socialFromJson compares it the same way, so the pair
                // round-trips.
                social.put("login_type", String.valueOf(mSocialInfo.getUserType().value()));
                social.putOpt("user_id", mSocialInfo.getUserId());
                social.putOpt("access_token", mSocialInfo.getAccessToken());
                social.putOpt("nick_name", mSocialInfo.getUserName());
                social.putOpt("photo_url", mSocialInfo.getUserIcon());
                json.put("social_info", social);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Walks the platforms for one whose value as text equals login_type, e.g. a stored "2" matches
     * the platform whose value() is 2; null when none does.
     */
    private static SocialUser socialFromJson(JSONObject json) {
        String type = json.optString("login_type");
        for (SocialPlatform platform : SocialPlatform.values()) {
            if (String.valueOf(platform.value()).equals(type)) {
                SocialUser socialUser = new SocialUser(platform);
                socialUser.setUserId(json.optString("user_id"));
                socialUser.setAccessToken(json.optString("access_token"));
                socialUser.setUserName(json.optString("nick_name"));
                socialUser.setUserIcon(json.optString("photo_url"));
                return socialUser;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The form the login is stored in; createFromString reads it back.
        return toJsonObj().toString();
    }

    public String userId() {
        return user_id;
    }

    public String email() {
        return user.email;
    }

    public String userName() {
        return user.username;
    }

    public String password() {
        return user.password;
    }

    public String phoneRegion() {
        return phone_region;
    }

    public String phoneNumber() {
        return phone_number;
    }

    /** "+region number", e.g. "+1 5551234". */
    public String formatPhoneNum() {
        return "+" + phone_region + " " + phone_number;
    }

    public String contactEmail() {
        return contact_email;
    }

    public int contactStatus() {
        return contact_status;
    }

    /** Signed in with an account of this service (email, user name or phone), not a social one. */
    public boolean isCydedexUser() {
        // A social sign-in returns false even when an email is set.
        return mSocialInfo == null && (!TextUtils.isEmpty(user.email) || !TextUtils.isEmpty(user.username)
                || !TextUtils.isEmpty(phone_number));
    }
}
