/*
 * Keeps the signed-in account as one static LoginInfo and sends account, login, profile,
 * scene-mode and schedule requests to the user, access and device servers, each built as an
 * ApiRequest and sent through HttpCallbacks. Many calls first check isLoggedIn or hasValidToken
 * and return false without sending when that fails; otherwise they return what HttpCallbacks.send
 * returns and report later through a listener. Email, phone and social logins share
 * LoginResponseHandler, registered in sessionCallbacks under a per-account key so that a repeat
 * login joins the pending request. A successful login rebuilds loginInfo, copies its settings into
 * preferences and persists it as a string under mLoginInfo in AppSettings, where loadLoginInfo
 * reads it back and logout clears it. Callbacks that change loginInfo call persistLoginInfo, which
 * writes on a background task.
 */
package com.cydedex.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cydedex.AppConfig;
import com.cydedex.DeviceIdUtil;
import com.cydedex.CydedexApp;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.AsyncTaskRunner;
import com.cydedex.config.DataCallback;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.UserInfo;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.engine.oldplatform.OldPlatformBridge;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.api.ApiCallbacks.ListListener;
import com.cydedex.api.ApiCallbacks.ClassedCallback;
import com.cydedex.social.SocialUser;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.service.PushNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager2 {
    /**
     * Account state read by most methods here. It is null until a login succeeds or
     * restoreLoginInfo or getOrLoadLoginInfo assigns it, and the logoutAndClear response sets it
     * back to null. While it is empty, most calls return false or null without contacting a
     * server.
     */
    private static LoginInfo loginInfo = null ;
    /**
     * Login handlers still waiting for a reply, keyed by a session key such as "email=" plus the
     * email, or "phone=" plus region, a dash and the number. A second login for the same key joins
     * the pending handler instead of sending again. The handler removes its own entry when the
     * reply arrives.
     */
    private final static HashMap<String, LoginResponseHandler> sessionCallbacks = new HashMap<>();
    /**
     * Password passed to the most recent loginWithEmailAndPassword or loginWithPhone call, in the
     * form those methods send. It is held only in memory, and getStoredPassword prefers it over
     * the copy in AppSettings.
     */
    private static String         lastPassword = "" ;
    /**
     * Last cloud_status received from the server. It starts at 1, and within this class only
     * fetchCloudStatus changes it, before calling its listener.
     */
    static int cloudStatus = 1;

    /**
     * 验证邮箱的监听者
     */
    public interface VerifyIdListener {
        /**
         * 验证邮箱的监听者
         * @param  result       情况码
         * @param  verifyId     验证码
         */
        void onVerifyId(int result, String verifyId);
    }

    /**
     * Receives a result code and a string. VerifyIdCallback uses it to deliver a verify id, and
     * PasswordUpdateCallback uses it to deliver the new_token returned after a password change.
     */
    public interface VerifyIdResponseListener {
        /**
         * 结果回调
         * @param resultCode     结果码
         * @param value          返回值
         */
        void onVerifyIdResponse(int resultCode, String value);
    }

    /**
     * Receives only the result code. ResultCallbackAdapter converts HTTP responses to this form by
     * dropping the JSON body.
     */
    public interface ResultCallback {
        /**
         * 结果回调
         * @param result     结果码
         */
        void onResult(int result);
    }

    /**
     * Receives login and registration outcomes. jsonObj is the raw login response, or null when a
     * registration ends without an automatic login.
     */
    public interface ResponseListener {
        /**
         * 正常回调
         * @param resultCode                结果码
         * @param jsonObj                   参数
         */
        void onResponse(int resultCode, JSONObject jsonObj);
    }

    /**
     * Used by checkPhoneStatus. status is -1 unless the call succeeded and the body had a status
     * field.
     */
    public interface StatusListener {
        /**
         * 状态信息监听器
         * @param resultCode            结果码
         * @param status                状态值
         */
        void onStatus(int resultCode, int status);
    }

    /**
     * Converts an HTTP response for VerifyIdResponseListener by reading data.verify_id from the
     * body. Unlike requestEmailVerifyId, it reads the id whatever the result code is, so a failed
     * call still delivers an id if the body carries one; otherwise the id is an empty string.
     */
    static class VerifyIdCallback implements HttpResultListener {

        VerifyIdResponseListener callback = null ;

        public VerifyIdCallback(VerifyIdResponseListener callback) {
            this.callback = callback ;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject jsonObj) {

            // With no listener, nothing is parsed or logged.
            if (callback != null) {

                Logger.debugTagged("", "jsonObj:" + jsonObj.toString());

                String verifyId = "" ;

                if (jsonObj.has("data")) {

                    try {
                        JSONObject obj = jsonObj.getJSONObject("data");

                        Logger.debugTagged("", "jsonObj:" + obj.toString());
                        if (obj.has("verify_id")) {
                            verifyId = obj.getString("verify_id");

                            Logger.debugTagged("", "jsonObj:" + verifyId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reached whenever a listener exists. A JSON error while reading the id is only
                // printed, and verifyId stays empty.
                callback.onVerifyIdResponse(resultCode, verifyId);
            }
        }
    }

    /**
     * Passes only the result code to a ResultCallback and discards the body; a null callback turns
     * the response into a no-op. The registration methods wrap their own ResultCallback in it so
     * they can chain an automatic login.
     */
    static class ResultCallbackAdapter implements HttpResultListener {

        ResultCallback callback = null ;

        public ResultCallbackAdapter(ResultCallback callback) {
            this.callback = callback ;

        }

        @Override
        public void onHttpResult(int resultCode, JSONObject jsonObj) {

            if (callback != null) {

                callback.onResult(resultCode);

            }
        }
    }

    /**
     * Applies a successful profile update to the in-memory user, persists it and posts an event.
     * It holds the same UserInfo that updateUserInfo sent, and copies exactly the fields that were
     * put into that request: non-empty strings, and showdevice or gender when 0 or more.
     */
    static class UserInfoUpdateCallback implements HttpResultListener {
        ResultCallback callback = null;
        UserInfo userInfo = null ;

        public UserInfoUpdateCallback(ResultCallback callback, UserInfo userInfo) {

            this.callback = callback;
            this.userInfo = userInfo ;
        }

        @Override
        public void onHttpResult(int resultCode, JSONObject jsonObj) {

            try {

                // The cached user changes only on success. On failure it keeps its old values, but
                // the callback still receives the code.
                if (ResultUtils.isSuccess(resultCode)) {

                    if (userInfo != null) {

                        // update user info
                        if (!TextUtils.isEmpty(userInfo.nickname)) {
                            loginInfo.user.nickname = userInfo.nickname;
                        }

                        if (!TextUtils.isEmpty(userInfo.photoid)) {

                            loginInfo.user.photoid  = userInfo.photoid ;
                        }

                        // A negative value means the field was not set. For example, gender -1
                        // leaves the cached gender as it was, while 0 overwrites it.
                        if (userInfo.showdevice >= 0) {

                            loginInfo.user.showdevice = userInfo.showdevice;
                        }

                        if (userInfo.gender >= 0) {

                            loginInfo.user.gender  = userInfo.gender ;
                        }

                        if (!TextUtils.isEmpty(userInfo.location_level1)) {

                            loginInfo.user.location_level1  = userInfo.location_level1 ;
                        }

                        if (!TextUtils.isEmpty(userInfo.location_level2)) {

                            loginInfo.user.location_level2  = userInfo.location_level2 ;
                        }

                        if (!TextUtils.isEmpty(userInfo.location_level3)) {

                            loginInfo.user.location_level3  = userInfo.location_level3 ;
                        }

                        if (!TextUtils.isEmpty(userInfo.about)) {

                            loginInfo.user.about  = userInfo.about ;
                        }

                        // persist login info
                        persistLoginInfo(null);

                        // Posted right after persistLoginInfo schedules its background write, so
                        // receivers of event 5 may see the new user before the stored copy is
                        // updated.
                        EventBus.post(new EventMessage(5, loginInfo.user));
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                // Runs in finally, so the caller gets the result code even if copying or
                // persisting throws; that exception is only printed.
                if (callback != null) {

                    callback.onResult(resultCode);

                }
            }
        }
    }


    /**
     * Asks the device server for the account's cloud status. Without a valid token nothing is sent
     * and the listener is not called. The listener is also skipped when the body lacks data or
     * cloud_status, because the JSONException is swallowed.
     */
    public static void fetchCloudStatus(final CloudStatusListener listener){
        if (hasValidToken()){
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, "/cloud/cloud_status");
            request.put("token", LoginManager2.getToken());
            HttpCallbacks.send(request, new HttpResultListener() {
                @Override
                public void onHttpResult(int resultCode, JSONObject jsonObj) {
                    try {
                        final JSONObject obj = jsonObj.getJSONObject("data");
                        // Stored before the listener runs, so getCloudStatus already returns the
                        // new value inside onRecv.
                        cloudStatus = obj.getInt("cloud_status");
                        Log.e("aaa", "当前用户状态   " + cloudStatus);
                        if (listener != null) {
                            listener.onRecv(cloudStatus);
                        }
                    } catch (JSONException e) {

                    }
                }
            });
        }

    }

    /**
     * Returns the value from the last successful fetchCloudStatus, or 1 if none has completed. It
     * does not contact the server.
     */
    public static int getCloudStatus() {
        return cloudStatus;
    }

    /**
     * Called only after a cloud_status was parsed, with the value just stored in cloudStatus.
     */
    public interface CloudStatusListener {
        void onRecv(int status);
    }

    /**
     * Asks the user server about a phone number's registration status. Empty region or number
     * returns false without sending. Otherwise the listener gets the result code with the status
     * field, or -1 when the call failed or the body had no status.
     */
    public static boolean checkPhoneStatus(String region, String phoneNum, final StatusListener listener) {
        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(phoneNum)) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.checkRegister);
            request.put("phone_region", region);
            request.put("phone_number", phoneNum);
            return HttpCallbacks.send(request, new HttpResultListener() {
                public void onHttpResult(int resultCode, JSONObject jsonObj) {
                    int status = -1;
                    if (ResultUtils.isSuccess(resultCode)) {
                        try {
                            if (jsonObj.has("status")) {
                                status = jsonObj.getInt("status");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (listener != null) {
                        listener.onStatus(resultCode, status);
                    }

                }
            });
        } else {
            return false;
        }
    }


    /**
     * Builds a resetPasswd request from its four strings, encoding the last one with
     * encodePassword, and reports only the result code. Returns false without sending when region,
     * phoneNum or verifyCode is empty; an empty verifyId is still sent.
     */
    public static boolean verifyPhoneCode(String region, String phoneNum, String verifyId, String verifyCode, final ResultCallback callback) {

        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(verifyCode)) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.resetPasswd);
            request.put("email", region);
            request.put("verify_code", phoneNum);
            request.put("verify_id", verifyId);
            request.put("password", FileNameUtil.encodePassword(verifyCode));
            return HttpCallbacks.send(request, new ResultCallbackAdapter(callback));
        } else {
            return false;
        }
    }

    /**
     * Registers a phone account and can then log in. The password is encoded once for this
     * request. On success with autoLogin set, the raw password goes to loginWithPhonePassword,
     * which encodes it again for the login, and the listener gets the login response. Otherwise
     * the listener gets the registration code and a null body.
     */
    public static boolean registerWithPhone(String region, String phoneNum, String code, String password, boolean autoLogin, final ResponseListener listener) {
        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(phoneNum)) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.addByPhone);
            request.put("appkey", CydedexApp.getConfigValue("key_sdk_sms_app"));
            request.put("phone_region", region);
            request.put("phone_num", phoneNum);
            request.put("verify_code", code);
            request.put("password", FileNameUtil.encodePassword(password));
            request.put("clienttype", "0");
            request.put("version", 2);
            return HttpCallbacks.send(request, new ResultCallbackAdapter(new ResultCallback() {
                public void onResult(int resultCode) {
                    if (ResultUtils.isSuccess(resultCode) && autoLogin) {
                        loginWithPhonePassword(region, phoneNum, password, listener);
                    } else {
                        if (listener != null) {
                            listener.onResponse(resultCode, null);
                        }
                    }

                }
            }));
        } else {
            return false;
        }
    }

    /**
     * Requests a verification code for the phone number. It checks neither the inputs nor the
     * login state, and the raw response goes straight to the listener.
     */
    public static boolean requestPhoneVerifyCode(String region, String phoneNum, int codeType, final HttpResultListener listener) {
        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.forgetPasswd);
        request.put("phone_region", region);
        request.put("phone_number", phoneNum);
        request.put("verify_type", codeType);
        request.put("language", CydedexApp.getLanguage());
        request.put("platform", AppConfig.productCategory);
        request.put("cid", AppConfig.productCode);
        return HttpCallbacks.send(request, listener);
    }

    /**
     * Starts verification of a new contact email for the account and passes data.verify_id to the
     * listener, or an empty string on failure. The token comes from getToken, so it is null
     * without a valid session; only an empty email stops the request.
     */
    public static boolean requestContactEmailVerify(String email, final VerifyIdListener listener) {
        if (TextUtils.isEmpty(email)) {
            return false;
        } else {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.modifyEmail);
            request.put("contact_email", email);
            request.put("token", getToken());
            return HttpCallbacks.send(request, new HttpResultListener() {

                public void onHttpResult(int resultCode, JSONObject jsonObj) {
                    String verifyId = "";
                    if (ResultUtils.isSuccess(resultCode)) {
                        try {
                            if (jsonObj.has("data")) {
                                JSONObject obj = jsonObj.getJSONObject("data");
                                if (obj.has("verify_id")) {
                                    verifyId = obj.getString("verify_id");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (listener != null) {
                        listener.onVerifyId(resultCode, verifyId);
                    }
                }
            });
        }
    }

    /**
     * Requests a verification code for an email. Only on success is verify_id read, and from the
     * top level of the body, not from data as in requestContactEmailVerify; otherwise the listener
     * gets an empty id.
     */
    public static boolean requestEmailVerifyId(String email, final VerifyIdListener listener) {
        if (TextUtils.isEmpty(email)) {
            return false;
        } else {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.sendVerification);
            request.put("email", email);
            request.put("platform", AppConfig.productCategory);
            request.put("language", CydedexApp.getLanguage());
            request.put("cid", AppConfig.productCode);
            return HttpCallbacks.send(request, new HttpResultListener() {

                public void onHttpResult(int resultCode, JSONObject jsonObj) {
                    String strVerifyId = "";
                    if (ResultUtils.isSuccess(resultCode)) {
                        try {
                            if (jsonObj.has("verify_id")) {
                                strVerifyId = jsonObj.getString("verify_id");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (listener != null) {
                        listener.onVerifyId(resultCode, strVerifyId);
                    }

                }
            });
        }
    }

    /**
     * Changes the account email and sends the current password, encoded, alongside it. Requires a
     * logged-in account and a non-empty email and password. Only the result code is reported, and
     * the cached loginInfo keeps its old email.
     */
    public static boolean changeEmail(final String email, String password, final ResultCallback callback) {
        if (isLoggedIn() && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.modifyAccount);
            // encode password
            password = FileNameUtil.encodePassword(password);

            // Reads mTokenID directly, so unlike getToken it sends the token even when the session
            // is marked invalid.
            request.put("token", loginInfo.mTokenID);
            request.put("email", email);
            request.put("password", password);

            return HttpCallbacks.send(request, new HttpResultListener() {

                public void onHttpResult(int resultCode, JSONObject jsonObj) {

                    if (callback != null) {

                        callback.onResult(resultCode);
                    }
                }
            });

        } else {
            return false;
        }
    }

    /**
     * Changes the password after encoding both the old and new values. The encoded new value is
     * handed to PasswordUpdateCallback, so the cached account stores the same form that was sent.
     */
    public static boolean changePassword(String oldPassword, String newPassword, final VerifyIdResponseListener listener) {
        if (isLoggedIn() && !TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.modifyPasswd);
            // encode password
            String encodedPassword = FileNameUtil.encodePassword(newPassword);

            request.put("token", loginInfo.mTokenID);
            request.put("password", encodedPassword);
            request.put("oldpassword", FileNameUtil.encodePassword(oldPassword));

            return HttpCallbacks.send(request, new PasswordUpdateCallback(listener, encodedPassword));
        }

        return false;
    }

    /**
     * On success, stores the encoded new password in loginInfo.user and persists it. Either way,
     * the listener then receives the result code and the response's new_token, or an empty string
     * when that field is missing.
     */
    static class PasswordUpdateCallback implements HttpResultListener {

        VerifyIdResponseListener callback      = null ;
        String        newPassword   = null ;

        public PasswordUpdateCallback(VerifyIdResponseListener callback, String newPassword) {
            this.callback = callback ;
            this.newPassword = newPassword ;

        }

        public void onHttpResult(int resultCode, JSONObject jsonObj) {

            String token = "" ;

            try {

                if (ResultUtils.isSuccess(resultCode)) {

                    // A null or empty password leaves the cached account untouched, even on
                    // success.
                    if (newPassword != null && newPassword.length() > 0) {

                        // update password
                        loginInfo.user.password = newPassword ;

                        // persist login info
                        persistLoginInfo(null);

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {

                if (callback != null) {

                    // Read in finally, so the token is reported even if updating the cached
                    // password threw.
                    if (jsonObj.has("new_token")) {
                        try {
                            token = jsonObj.getString("new_token");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    callback.onVerifyIdResponse(resultCode, token);
                }
            }
        }
    }
    /**
     * Email of the in-memory account, or null when nobody is logged in. Unlike getLoginEmail, it
     * never reads storage.
     */
    public static String getEmail() {

        // load login info if needed
        if (isLoggedIn()) {

            return loginInfo.email();
        }

        return null ;
    }
    /**
     * Reads the persisted account on each call, so it works before restoreLoginInfo has run.
     * Returns null when nothing is stored or isCydedexUser is false for the stored account.
     */
    public static String getLoginEmail() {
        LoginInfo loginInfo = loadLoginInfo();

        if (loginInfo != null && loginInfo.isCydedexUser()) {

            return loginInfo.email();
        }

        return null ;
    }

    /**
     * Asks the access server to resend the verification for the current account; returns false
     * without a valid token.
     */
    public static boolean resendVerification(final HttpResultListener listener) {
        if (hasValidToken()) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, ApiEndpoints.resendVerification);
            request.put("token", getToken());
            return HttpCallbacks.send(request, listener);
        } else {
            return false;
        }
    }

    /** Releases the account's emergency state (the urgent flag the login reports as urgent_time). */
    public static boolean clearUrgentFlag(final HttpResultListener listener) {
        if (hasValidToken()) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, ApiEndpoints.urgentFlagClear);
            request.put("token", getToken());
            return HttpCallbacks.send(request, listener);
        }
        return false;
    }

    /**
     * Sends deviceToken together with the session token to the unbindDeviceToken endpoint; returns
     * false without a valid session.
     */
    public static boolean updateDeviceToken(String deviceToken, final HttpResultListener listener) {

        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, ApiEndpoints.unbindDeviceToken);
            request.put("token", getToken());
            request.put("device_token", deviceToken);

            return HttpCallbacks.send(request, listener);
        }

        return false;
    }

    /**
     * Sends profile fields to modifyProfile, adding each optional field only when non-empty.
     * gender is added only when above 0, whereas updateUserInfo also sends 0. The cached loginInfo
     * is not changed, and the response goes to the listener as is.
     */
    public static boolean updateProfile(String firstName, String lastName, String birthday, int gender, String country, String location1, String location2, String location3, String zipCode, boolean showDevice, int informed, HttpResultListener listener) {

        if (!isLoggedIn()) {

            Log.e("aaa", "===================  IsLoginInfoValid");
            return false;
        }

        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.modifyProfile);

        request.put("token", getToken());

        if (!TextUtils.isEmpty(firstName)) {

            request.put("firstname", firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {

            request.put("lastname", lastName);
        }

        if (!TextUtils.isEmpty(birthday)) {

            request.put("birthday", birthday);
        }

        if (gender > 0) {

            request.put("gender", gender);
        }

        if (!TextUtils.isEmpty(country)) {

            request.put("country", country);
        }

        if (!TextUtils.isEmpty(location1)) {

            request.put("location_level1", location1);
        }

        if (!TextUtils.isEmpty(location2)) {

            request.put("location_level2", location2);
        }

        if (!TextUtils.isEmpty(location3)) {

            request.put("location_level3", location3);
        }

        if (!TextUtils.isEmpty(zipCode)) {

            request.put("zip_code", zipCode);
        }

        // These five fields are sent on every call, whatever the optional arguments hold.
        request.put("client", "0");

        request.put("platform", AppConfig.productCategory);

        request.put("account_type", 0);

        request.put("keep_informed", informed);

        request.put("language", CydedexApp.getLanguage());

        return HttpCallbacks.send(request, listener);

    }

    /**
     * Sends the changed fields of userInfo, and through UserInfoUpdateCallback copies the same
     * fields into the cached user on success. userInfo must be non-null. A field is sent only when
     * it is a non-empty string or, for showdevice and gender, 0 or more, so callers mark untouched
     * numbers with a negative value.
     */
    public static boolean updateUserInfo(final UserInfo userInfo, final ResultCallback callback) {

        if (!isLoggedIn()) {

            return false;
        }

        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.modifyProfile);
        // add http json parameters

        req.put("token", getToken());

        if (!TextUtils.isEmpty(userInfo.nickname)) {

            req.put("nick_name", userInfo.nickname);
        }

        if (!TextUtils.isEmpty(userInfo.photoid)) {

            req.put("photoid", userInfo.photoid);
        }

        // Sent as strings here, while updateProfile puts gender as an int.
        if (userInfo.showdevice >= 0) {

            req.put("show_device", String.valueOf(userInfo.showdevice));
        }

        if (userInfo.gender >= 0) {

            req.put("gender", String.valueOf(userInfo.gender));
        }

        if (!TextUtils.isEmpty(userInfo.location_level1)) {

            req.put("location_level1", userInfo.location_level1);
        }

        if (!TextUtils.isEmpty(userInfo.location_level2)) {

            req.put("location_level2", userInfo.location_level2);
        }

        if (!TextUtils.isEmpty(userInfo.location_level3)) {

            req.put("location_level3", userInfo.location_level3);
        }

        if (!TextUtils.isEmpty(userInfo.about)) {

            req.put("about", userInfo.about);
        }

        // request
        return HttpCallbacks.send(req, new UserInfoUpdateCallback(callback, userInfo));
    }

    /**
     * Fetches the user configuration. The raw response goes to the listener, and nothing is cached
     * here.
     */
    public static boolean fetchUserInfo(HttpCallbacks.HttpResultListener listener) {

        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userConfigGet);
            // add http json parameters

            request.put("token", getToken());
            // request
            return HttpCallbacks.send(request, listener);
        }

        return false;
    }

    /**
     * Sets ai_notification in the user configuration to the given string; returns false without a
     * valid token.
     */
    public static boolean setAiNotification(String keepInformed, final HttpCallbacks.HttpResultListener listener) {
        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userConfigSet);

            request.put("token", getToken());

            request.put("ai_notification", keepInformed);

            return HttpCallbacks.send(request, listener);

        }

        return false;
    }

    /**
     * Updates the active scene mode, its schedule, or both on the server; pass -1 for either to
     * leave it out. Only after a successful response are the sent values written to
     * key_current_scene_mode and key_scene_mode_schedule, so a failed call leaves the local copies
     * as they were.
     */
    public static boolean updateModeAndSchedule(final int mode, final int schedule, final ResultCallback callback) {
        if (!hasValidToken()) {
            return false;
        } else {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userConfigSet);
            request.put("token", getToken());
            if (mode != -1) {
                request.put("mode", mode);
            }

            if (schedule != -1) {
                request.put("mode_schedule", schedule);
            }

            return HttpCallbacks.send(request, new HttpResultListener() {
                public void onHttpResult(int resultCode, JSONObject jsonObj) {
                    if (ResultUtils.isSuccess(resultCode)) {
                        if (mode != -1) {
                            Logger.debugTagged("Modeinfo", "KEY_CURRENT_SCENE_MODE  mode :" + mode);
                            PreferenceHelper2.putInt("key_current_scene_mode", mode);
                        }

                        if (schedule != -1) {
                            PreferenceHelper2.putInt("key_scene_mode_schedule", schedule);
                        }
                    }

                    if (callback != null) {
                        callback.onResult(resultCode);
                    }

                }
            });
        }
    }


    /**
     * Confirms an email verification code using the current token. It sends even without a
     * session, in which case getToken returns null.
     */
    public static boolean verifyCode(String verifyId, String code, final ResultCallback callback) {
        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.verifyEmail);
        request.put("verify_id", verifyId);
        request.put("verify_code", code);
        request.put("token", getToken());
        return HttpCallbacks.send(request, new HttpResultListener() {
            public void onHttpResult(int resultCode, JSONObject jsonObj) {
                Logger.info("--verify--result:" + resultCode);
                if(callback != null){
                    callback.onResult(resultCode);
                }
            }
        });
    }

    /**
     * Sets user_role and own_home_type, each only when non-empty. If both are empty, the request
     * carries only the token.
     */
    public static boolean setUserRole(String role, String OwnHomeType, final HttpResultListener listener) {
        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.propertySet);
        request.put("token", getToken());
        if (!TextUtils.isEmpty(role)) {
            request.put("user_role", role);
        }

        if (!TextUtils.isEmpty(OwnHomeType)) {
            request.put("own_home_type", OwnHomeType);
        }
        Log.e("aaa", "设置角色   " + request.describe());
        return HttpCallbacks.send(request, listener);
    }

    /**
     * User id of the in-memory account, or null. isLoggedIn already requires this id to be
     * non-empty, so a non-null result is never empty.
     */
    public static String getUserId() {

        if (isLoggedIn()) {
            return loginInfo.userId();
        }

        return null;
    }

    /**
     * 获取用户密码
     *
     * @return 用户密码
     */
    public static String getPassword() {

        // Returns the password held in loginInfo.user. PasswordUpdateCallback sets it to the
        // encoded form after a password change, and logoutAndClear empties it.
        if (isLoggedIn()) {
            return loginInfo.user.password;
        }
        return null;
    }

    /**
     * Adds a scene mode with the given name. The reply goes to the listener, and the cached
     * key_scene_mode_list is not refreshed.
     */
    public static boolean addSceneMode(String name, HttpCallbacks.HttpResultListener listener) {
        if (LoginManager2.hasValidToken()) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userModeAdd);
            request.put("token", LoginManager2.getToken());
            request.put("mode_name", name);
            return HttpCallbacks.send(request, listener);

        } else {
            return false;

        }
    }

    /**
     * Deletes the scene mode with this mode_type; returns false without a valid token.
     */
    public static boolean removeSceneMode(int mode, HttpCallbacks.HttpResultListener listener) {
        if (LoginManager2.hasValidToken()) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userModeDel);
            request.put("token", LoginManager2.getToken());
            request.put("mode_type", mode);
            return HttpCallbacks.send(request, listener);

        } else {
            return false;

        }
    }

    /**
     * Fetches the scene mode list and, on success, caches the data array as a JSON string under
     * key_scene_mode_list before forwarding the response. A body without a data array is still
     * forwarded; only the cache write is skipped.
     */
    public static boolean getSceneModeList(final HttpCallbacks.HttpResultListener listener) {
        if (LoginManager2.hasValidToken()) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userModeGet);
            request.put("token", LoginManager2.getToken());
            return HttpCallbacks.send(request, new HttpResultListener() {
                public void onHttpResult(int resultCode, JSONObject jsonObj) {
                    if (ResultUtils.isSuccess(resultCode)) {
                        try {
                            JSONArray modeList = jsonObj.getJSONArray("data");
                            PreferenceHelper2.putString("key_scene_mode_list", modeList.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (listener != null) {
                        listener.onHttpResult(resultCode, jsonObj);
                    }

                }
            });
        } else {
            return false;
        }
    }

    /**
     * Calls the same endpoint as getSceneModeList, but lets ClassedCallback turn the response into
     * ModeInfo objects, and caches nothing.
     */
    public static boolean getModeList(final ListListener<ModeInfo> listener) {
        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userModeGet);
            // add http json parameters

            request.put("token", getToken());

            // request
            return HttpCallbacks.send(request, new ClassedCallback<>(ModeInfo.class, listener));
        }

        return false;
    }

    /**
     * Adds a schedule for a mode. end_time is dropped when empty, while start_time and repeat_day
     * are always sent.
     */
    public static boolean addSchedule(int mode, String start_time, String end_time, int repeat_day, HttpResultListener listener) {

        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userModeScheduleAdd);
            // add http json parameters

            request.put("token", getToken());

            request.put("mode", mode);

            request.put("start_time", start_time);

            if (!TextUtils.isEmpty(end_time)) {

                request.put("end_time", end_time);
            }

            request.put("repeat_day", repeat_day);

            // request
            return HttpCallbacks.send(request, listener);
        }

        return false;
    }

    /**
     * Deletes the schedules named in ids, which is passed through as one string.
     */
    public static boolean deleteSchedule(String ids, HttpResultListener listener) {

        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userModeScheduleDel);
            // add http json parameters

            request.put("token", getToken());

            request.put("ids", ids);

            // request
            return HttpCallbacks.send(request, listener);
        }

        return false;
    }


    /**
     * Lists schedules, parsed by ClassedCallback into ScheduleInfo objects for the listener.
     */
    public static boolean getScheduleList(int mode, final ListListener<ScheduleInfo> listener) {

        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userModeScheduleGet);
            // add http json parameters

            request.put("token", getToken());

            // -1 means all modes
            if (-1 != mode) {

                request.put("mode", mode);
            }

            // request
            return HttpCallbacks.send(request, new ClassedCallback<>(ScheduleInfo.class,listener));

        }

        return false;
    }

    /**
     * Updates schedule id. mode, repeat_day and id are always sent; each time is sent only when
     * non-empty, so an empty string leaves it out of the request.
     */
    public static boolean updateSchedule(final int mode, String start_time, String end_time, int repeat_day, final int id, HttpResultListener listener) {

        if (hasValidToken()) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.userModeScheduleSet);
            request.put("token", getToken());
            request.put("mode", mode);
            if (!TextUtils.isEmpty(start_time)) {
                request.put("start_time", start_time);
            }

            if (!TextUtils.isEmpty(end_time)) {
                request.put("end_time", end_time);
            }

            request.put("repeat_day", repeat_day);
            request.put("id", id);
            return HttpCallbacks.send(request, listener);
        } else {
            return false;
        }
    }

    /**
     * update device all mode information
     * @param mode                  device mode
     * @param modeName              device mode name
     * @param list                  device mode action list string
     * @param listener              callback function
     */
    public static boolean updateSceneMode(int mode, String modeName, String list, HttpResultListener listener) {

        // Returns false without a valid token. mode_type is always sent; the name and the list
        // only when non-empty.
        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.deviceModeSets);

            // add http json parameters
            request.put("token", getToken());



            // add device mode parameter
            request.put("mode_type", mode);

            // add mode name
            if (!TextUtils.isEmpty(modeName)) {
                request.put("mode_name", modeName);
            }

            if (!TextUtils.isEmpty(list)) {
                request.put("list", list);
            }

            // request
            return HttpCallbacks.send(request, listener);
        }

        return false;
    }

    /**
     * Contact email of the in-memory account, or null when nobody is logged in.
     */
    public static String getContactEmail() {

        // load login info if needed
        if (isLoggedIn()) {

            return loginInfo.contactEmail();
        }

        return null ;
    }

    /**
     * Picks an account label in this order: the login email, then the formatted phone number when
     * both region and number are set, then the social user id. Returns null if none applies or
     * nobody is logged in.
     */
    public static String getAccountName() {

        if (isLoggedIn()) {

            if (!TextUtils.isEmpty(getEmail())) {

                return getEmail();
            }

            if (!TextUtils.isEmpty(getLoginInfo().phoneRegion()) && !TextUtils.isEmpty(getLoginInfo().phoneNumber())) {

                return getLoginInfo().formatPhoneNum();
            }

            if (getLoginInfo().mSocialInfo != null && !TextUtils.isEmpty(getLoginInfo().mSocialInfo.getUserId())) {

                return getLoginInfo().mSocialInfo.getUserId();
            }
        }

        return null ;
    }

    /**
     * 激活邮箱
     *
     * @param verifyId    验证ID
     * @param verifyCode  验证码
     * @param callback    返回参数
     */
    public static boolean verifyEmailCode(String verifyId, String verifyCode, HttpResultListener callback) {

        // Sends only the verify id and code, with no token, so it needs no session.
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.activateEmail);

        req.put("verify_id", verifyId);
        req.put("verify_code", verifyCode);
        Log.e("aaa", "激活   " + req.describe());

        return HttpCallbacks.send(req, callback);
    }
    /**
     * 发送找回密码的邮箱验证码
     *
     * @param email     邮箱
     * @param callback  返回参数
     */
    public static boolean requestEmailVerifyCode(String email, final VerifyIdResponseListener callback) {

        // Requests a password-reset code by email; an empty email returns false. VerifyIdCallback
        // passes data.verify_id on to the listener.
        if (TextUtils.isEmpty(email)) {

            return false ;
        }

        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.forgetPasswd);

        req.put("email", email);
        req.put("language", CydedexApp.getLanguage());
        req.put("platform", AppConfig.productCategory);
        req.put("cid", AppConfig.productCode);

        return HttpCallbacks.send(req, new VerifyIdCallback(callback));
    }

    /**
     * Binds the push device token to the session and adds the uuid from DeviceIdUtil; returns
     * false without a valid session.
     */
    public static boolean bindDeviceToken(String deviceToken, final HttpResultListener listener) {

        if (hasValidToken()) {

            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, ApiEndpoints.bindDeviceToken);

            request.put("token", getToken());
            request.put("device_token", deviceToken);
            request.put("uuid", DeviceIdUtil.getDeviceId(CydedexApp.getContext()));

            return HttpCallbacks.send(request, listener);
        }

        return false;
    }

    /**
     * Deletes a device by id. There is no session check, so the token may be null.
     */
    public static boolean deleteDevice(String device_id, final HttpResultListener listener) {

        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, ApiEndpoints.deviceDel);

        request.put("token", getToken());
        request.put("id", device_id);

        return HttpCallbacks.send(request, listener);
    }

    /**
     * Returns false both when nobody is logged in and when the loaded account is not a Cydedex
     * user.
     */
    public static boolean isCydedexUser() {

        if (isLoggedIn()) {

            return loginInfo.isCydedexUser();
        }

        return false ;
    }

    /**
     * Logs in again with the in-memory account, passing false as rememberLogin. Returns false when
     * nobody is logged in or loginWithInfo refuses.
     */
    public static boolean autoLogin(ResponseListener listener) {

        if (isLoggedIn()) {

            return loginWithInfo(loginInfo, false, listener);
        }

        return false ;
    }

    /**
     * Logs in with the persisted account, which need not be loaded yet. For non-Cydedex builds the
     * old-platform auto login also starts, even when nothing is stored. Any exception from these
     * steps makes the method return false.
     */
    public static boolean autoLoginWithStoredInfo(ResponseListener listener) {
        try {
            LoginInfo info = loadLoginInfo();
            boolean result = info != null && loginWithInfo(info, true, listener);
            if (!AppConfig.isCydedexVariant()) {
                Logger.info("--COMPATIBLE_WITH_OLD_PLATFORMS--");
                OldPlatformBridge.autoLogin(null);
            }
            return result;
        } catch (Exception e) {
            Logger.info("Auto login platform error.");
            return false;
        }
    }

    /**
     * Encodes the password for the new login and passes the raw one to the old-platform bridge in
     * every build variant, unlike loginWithEmailPassword.
     */
    public static boolean loginWithPhonePassword(String region, String phoneNumb, String password, final ResponseListener listener) {
        boolean result = LoginManager2.loginWithPhone(region, phoneNumb, FileNameUtil.encodePassword(password), true, listener);
        OldPlatformBridge.loginWithPhonePassword(region, phoneNumb, password, null);
        return result;
    }


    /**
     * Sends email and password as given, without encodePassword, to the tryRegister endpoint.
     * Nothing in this class is updated from the reply.
     */
    public static boolean loginWithEmail(String email, String password, HttpResultListener listener) {
        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.tryRegister);
        request.put("email", email);
        request.put("password", password);
        request.put("cid", AppConfig.productCode);
        request.put("platform", AppConfig.productCategory);
        request.put("client", "0");
        return HttpCallbacks.send(request, listener);
    }


    /**
     * Sends its first two strings as verify_id and verify_code and reports only the result code;
     * returns false when either string is empty.
     */
    public static boolean verifyAccount(String email, String verifyId, final ResultCallback callback) {
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(verifyId)) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.checkVerification);
            request.put("verify_id", email);
            request.put("verify_code", verifyId);
            return HttpCallbacks.send(request, new HttpResultListener() {
                public void onHttpResult(int resultCode, JSONObject jsonObj) {
                    Logger.info("--verify--result:" + resultCode);
                    if (callback != null) {
                        callback.onResult(resultCode);
                    }

                }
            });
        } else {
            return false;
        }
    }


    /**
     * Email counterpart of loginWithPhonePassword, except that the old-platform login runs only
     * for non-Cydedex builds.
     */
    public static boolean loginWithEmailPassword(String email, String password, final ResponseListener listener) {
        boolean result = LoginManager2.loginWithEmailAndPassword(email, FileNameUtil.encodePassword(password), true, listener);
        if (!AppConfig.isCydedexVariant()) {
            OldPlatformBridge.loginWithPassword(email, password, null);
        }

        return result;
    }


    /**
     * Logs out locally at once and tells the server afterwards. Always returns true. The callback
     * runs only once the server has answered and the cleared copy has been written.
     */
    public static boolean logoutAndClear(final ResultCallback callback) {

        // Clears the stored entry and the cache file before the request, while the in-memory
        // loginInfo is still used for its token.
        LoginManager2.logout();
        LoginManager2.isCydedexUser();
        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, ApiEndpoints.logout);
        // Reads loginInfo directly, so loginInfo must be non-null when this method is called.
        request.put("token", loginInfo.mTokenID);
        HttpCallbacks.send(request, new HttpCallbacks.HttpResultListener() {
            public void onHttpResult(final int resultCode, JSONObject jsonObj) {
                // Clearing the token and password in memory first means the copy written by
                // persistLoginInfo holds them empty.
                loginInfo.mTokenID = "";
                loginInfo.mIsTokenValid = false;
                loginInfo.user.password = "";
                // The callback waits for the stored copy to be written, so a logout() it calls
                // is not undone by that write.
                persistLoginInfo(new CompleteListener() {
                    public void onComplete() {
                        if (callback != null) {
                            callback.onResult(resultCode);
                        }
                    }
                });
                // Sent before the background write completes, and before loginInfo is cleared.
                CydedexApp.getApplication().sendBroadcast(new Intent(AppConfig.logoutSuccessAction));
                // Set to null after persistLoginInfo has already taken the string, so the pending
                // write still has its content. From here on, isLoggedIn is false.
                loginInfo = null;

            }
        });
        // Runs as soon as the request is queued, without waiting for the server.
        OldPlatformBridge.logout(null);
        return true;
    }

    /**
     * Sends the token and platform to the startupInfo endpoint and forwards the reply. The
     * listener must be non-null, because it is called without a check.
     */
    public static boolean logoutRequest(final HttpResultListener listener) {
        if (!hasValidToken()) {
            return false;
        } else {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.startupInfo);
            request.put("token", getToken());
            request.put("platform", AppConfig.productCategory);
            return HttpCallbacks.send(request, new HttpResultListener() {
                public void onHttpResult(int resultCode, JSONObject jsonObj) {
                    listener.onHttpResult(resultCode, jsonObj);
                }
            });
        }
    }

    /**
     * Removes the persisted account from AppSettings, clears the old-platform bridge, and returns
     * the result of deleting the LOGIN_INFO2 cache file. The in-memory loginInfo and
     * sessionCallbacks are left as they are.
     */
    public static boolean logout() {

        // now remove login info
        AppSettings.putString("mLoginInfo", "");

        // clear contact
        OldPlatformBridge.clear();

        // delete login info cache
        return CacheFileUtil.deleteInternalFile("LOGIN_INFO2");
    }

    /**
     * Loads the persisted account on a background task when nobody is logged in, and assigns it on
     * completion. Returns false without calling the listener if an account is already in memory.
     * Otherwise returns true, and the listener runs after the load even when nothing was stored.
     */
    public static boolean restoreLoginInfo(final CompleteListener listener) {
        if (!isLoggedIn()) {
            AsyncTaskRunner.execute(0, null, new DataCallback() {
                @Override
                public LoginInfo doInBackground(int id, Object data) {
                    return LoginManager2.loadLoginInfo();
                }

                @Override
                public void onPostExecute(Object result) {
                    LoginInfo info = (LoginInfo) result;
                    if (info != null) {
                        LoginManager2.loginInfo = info;
                    }

                    if (listener != null) {
                        listener.onComplete();
                    }

                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Signals the end of a background step: the account load in restoreLoginInfo, or the storage
     * write in saveLoginInfo.
     */
    public interface CompleteListener {
        /**
         * 监听完成事件
         */
        void onComplete();
    }

    /**
     * Handles the reply to one login request. Every caller that asked for the same session key
     * while the request was pending is answered from this one handler.
     */
    static class LoginResponseHandler implements HttpResultListener {
        /**
         * Key under which this handler is registered in sessionCallbacks; it also uses the key to
         * remove itself.
         */
        final String sessionKey;
        final boolean rememberLogin;
        /**
         * Social account passed into the new LoginInfo; null for email and phone logins.
         */
        final SocialUser socialUser;
        ResponseListener listener = null;

        public LoginResponseHandler(String sessionKey, boolean rememberLogin, ResponseListener listener) {
            this(sessionKey, rememberLogin, null, listener);
        }

        public LoginResponseHandler(String sessionKey, boolean rememberLogin, SocialUser socialUser, ResponseListener listener) {
            this.sessionKey = sessionKey;
            this.rememberLogin = rememberLogin;
            this.socialUser = socialUser;
            this.listener = listener;
        }

        /**
         * Listeners that joined through tryCachedSession. The list is created lazily, and null
         * listeners are not added.
         */
        ArrayList<ResponseListener> pendingListeners = null;

        public void addPendingListener(ResponseListener listener) {
            if (listener != null) {
                if (pendingListeners == null) {
                    pendingListeners = new ArrayList<>();
                }
                pendingListeners.add(listener);
            }
        }

        /**
         * On success, builds a new loginInfo from the response, copies its settings into
         * preferences, persists it and broadcasts the login. On a failure code that
         * isCode100000003 accepts, it broadcasts an invalid-password intent with the error message
         * instead. The first listener, then each pending listener in order, gets the same code and
         * body.
         */
        public void onHttpResult(int resultCode, JSONObject jobj) {
            try {
                // Removed first, so a login for this key started from a listener below sends a
                // fresh request instead of joining this finished one.
                sessionCallbacks.remove(sessionKey);
                if (ResultUtils.isSuccess(resultCode)) {
                    try {
                        // Replaces the shared account before anything else. If fromJsonObj throws,
                        // the finally block still runs on this partly filled object.
                        loginInfo = new LoginInfo(socialUser);
                        loginInfo.fromJsonObj(jobj);
                        if (loginInfo != null) {

                            // Stores the raw response as the persisted account; persistLoginInfo
                            // below later writes loginInfo.toString() over it.
                            AppSettings.putString("mLoginInfo", jobj.toString());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs even after a parse error: it marks the session valid and copies the
                        // login's settings into preferences.
                        loginInfo.mIsTokenValid = true;
                        AppSettings.putBoolean("key_is_log_out", false);
                        AppSettings.putString("key_dev_upgrade_ignore", "");
                        AppSettings.putString("key_user_id", loginInfo.userId());

                        PreferenceHelper2.putInt("key_current_scene_mode", loginInfo.sceneMode);
                        PreferenceHelper2.putString("key_current_scene_mode_name", loginInfo.sceneModeName);

                        PreferenceHelper2.putBoolean("key_force_upgrade", loginInfo.forceUpgrade);
                        PreferenceHelper2.putString("key_srv_maint", loginInfo.srv_maint);
                        PreferenceHelper2.putLong("key_urgent_time", loginInfo.urgent_time);
                        PreferenceHelper2.putInt("key_scene_mode_schedule", loginInfo.mode_schedule);

                        // Raises key_new_activity only when propaganda_ver exceeds the stored
                        // key_new_activity_time. For example, stored 100 and received 120 stores
                        // 120 and sets the flag; receiving 100 again changes nothing.
                        if (loginInfo.propaganda_ver > PreferenceHelper2.getLong("key_new_activity_time", 0L)) {
                            PreferenceHelper2.putLong("key_new_activity_time", loginInfo.propaganda_ver);
                            PreferenceHelper2.putBoolean("key_new_activity", true);
                        }

                        persistLoginInfo(null);

                        CydedexApp.getApplication().sendBroadcast(new Intent(AppConfig.loginSuccessAction));
                    }

                } else {
                    // Only failure codes that isCode100000003 accepts trigger a broadcast; other
                    // failures reach the listeners only.
                    if (ResultUtils.isCode100000003(resultCode)) {
                        Intent intent1 = new Intent(AppConfig.invalidPasswordAction);
                        intent1.putExtra("extra_show_toast_info", ResultUtils.getErrorMessage(resultCode));
                        CydedexApp.getApplication().sendBroadcast(intent1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even if the code above threw, so every waiting caller still gets the
                // response.
                if (this.listener != null) {
                    this.listener.onResponse(resultCode, jobj);
                }

                if (this.pendingListeners != null) {
                    for (ResponseListener pending : this.pendingListeners) {
                        pending.onResponse(resultCode, jobj);
                    }
                }

            }

        }
    }

    /**
     * The key is "email=" followed by the email string as given, so the same email always maps to
     * the same pending login.
     */
    private static String emailSessionKey(String email) {
        return "email=" + email;
    }

    /**
     * For example, region 1 and number 5551234 give "phone=1-5551234".
     */
    private static String phoneSessionKey(String region, String phone) {
        return "phone=" + region + "-" + phone;
    }

    /**
     * socialUser must be non-null; two social accounts with the same user id share one key.
     */
    private static String socialSessionKey(SocialUser socialUser) {
        return "userid=" + socialUser.getUserId();
    }

    /**
     * Returns the mTokenID of the in-memory account, or of the stored account when none is loaded,
     * if that account yields the same session key as key; otherwise returns null. type 0 compares
     * email keys, 1 phone keys and 2 social keys, and any other type gives null.
     */
    private static String buildSessionKey(String key, int type) {

        LoginInfo tempInfo = null;
        if (isLoggedIn()) {
            tempInfo = loginInfo;
        } else {
            tempInfo = loadLoginInfo();
        }


        String session = null;

        if (tempInfo != null) {
            switch (type) {

                case 0:
                    if (emailSessionKey(tempInfo.email()).equals(key)) {
                        session = tempInfo.mTokenID;
                    }
                    break;

                case 1:
                    if (phoneSessionKey(tempInfo.phoneRegion(), tempInfo.phoneNumber()).equals(key)) {
                        session = tempInfo.mTokenID;
                    }
                    break;

                case 2:
                    if (tempInfo.mSocialInfo != null) {
                        if (socialSessionKey(tempInfo.mSocialInfo).equals(key)) {
                            session = tempInfo.mTokenID;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        return session;
    }

    /**
     * If a login for key is pending, attaches listener to it and returns true, so the caller skips
     * sending; the listener then receives that request's response.
     */
    private static boolean tryCachedSession(String key, ResponseListener listener) {
        if (sessionCallbacks.containsKey(key)) {
            sessionCallbacks.get(key).addPendingListener(listener);
            return true;
        }

        return false;
    }

    /**
     * Forgets all pending handlers, so the next login for any key sends again. Listeners already
     * attached are still called when their replies arrive.
     */
    public static void clearSessionCallbacks() {
        if (sessionCallbacks != null) {
            sessionCallbacks.clear();
        }
    }

    /**
     * Shared by the email logins; api chooses the endpoint. An empty email or password returns
     * false. If a login for the same email is pending, the call joins it and returns true without
     * sending.
     */
    protected static boolean loginWithEmailSession(String api, String email, String password, boolean rememberLogin, final ResponseListener listener) {
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            String session = emailSessionKey(email);
            if (!tryCachedSession(session, listener)) {
                // Saved before sending, so getStoredPassword can return it even if this login
                // fails.
                AppSettings.putString("key_user_pwd", password);
                ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, api);
                request.put("email", email);
                request.put("password", password);
                request.put("client", "0");
                request.put("language", CydedexApp.getLanguage());
                request.put("platform", AppConfig.productCategory);
                request.put("cid", AppConfig.productCode);
                // Raw offset of the default time zone in seconds, ignoring daylight saving. A
                // UTC+8 zone gives 28800000 ms and sends 28800.
                request.put("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
                // Gateway IP and MAC are added only below API level 28 and only on Wi-Fi;
                // otherwise the request carries neither field.
                if (Build.VERSION.SDK_INT < 28 && AppUtils.isConnectedToWifi(CydedexApp.getContext())) {
                    request.put("gateway_ip", AppUtils.getGatewayIp(CydedexApp.getContext()));
                    request.put("gateway_mac", AppUtils.getGatewayMac(CydedexApp.getContext()));
                }

                request.put("app_version", "5.0");
                request.put("app_info", buildAppInfoJson());
                LoginResponseHandler responseHandler = new LoginResponseHandler(session, rememberLogin, listener);
                // Registered before sending, so a second login for this email that arrives before
                // the reply joins this handler.
                sessionCallbacks.put(session, responseHandler);
                Log.e("aaa", request.getUrl());
                return HttpCallbacks.send(request, responseHandler);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Describes the app build and device as a JSON string. If a put fails, the fields added so far
     * are still returned.
     */
    private static String buildAppInfoJson() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("version_code", AppUtil.getPackageInfoSafe().versionCode);
            jsonObject.put("version_name", AppUtil.getPackageInfoSafe().versionName);
            jsonObject.put("MODEL", android.os.Build.MODEL);
            jsonObject.put("SYS_SDK", android.os.Build.VERSION.SDK);
            jsonObject.put("SYS_RELEASE", android.os.Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Records the password in lastPassword and sends it unchanged to the login endpoint, passing
     * rememberLogin through.
     */
    protected static boolean loginWithEmailAndPassword(String email, String password, boolean rememberLogin, final ResponseListener listener) {
        lastPassword = password;
        return loginWithEmailSession(ApiEndpoints.login, email, password, rememberLogin, listener);
    }

    /**
     * Phone counterpart of loginWithEmailSession, with the same joining of pending logins,
     * password saving and request fields, keyed by region and number. Region, number and password
     * must all be non-empty.
     */
    private static boolean loginWithPhone(String region, String phoneNumb, String password, boolean rememberLogin, final ResponseListener listener) {

        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(phoneNumb) && !TextUtils.isEmpty(password)) {

            String session = phoneSessionKey(region, phoneNumb);
            if (tryCachedSession(session, listener)) {
                return true;
            } else {
                lastPassword = password;
                AppSettings.putString("key_user_pwd", password);
                ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, ApiEndpoints.login);
                request.put("phone_region", region);
                request.put("phone_number", phoneNumb);
                request.put("password", password);
                request.put("client", "0");
                request.put("language", CydedexApp.getLanguage());
                request.put("platform", AppConfig.productCategory);
                request.put("cid", AppConfig.productCode);
                request.put("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
                if (Build.VERSION.SDK_INT < 28 && AppUtils.isConnectedToWifi(CydedexApp.getContext())) {
                    request.put("gateway_ip", AppUtils.getGatewayIp(CydedexApp.getContext()));
                    request.put("gateway_mac", AppUtils.getGatewayMac(CydedexApp.getContext()));
                }

                request.put("app_version", "5.0");
                request.put("app_info", buildAppInfoJson());
                LoginResponseHandler responseHandler = new LoginResponseHandler(session, rememberLogin, listener);
                sessionCallbacks.put(session, responseHandler);
                return HttpCallbacks.send(request, responseHandler);
            }
        } else {
            return false;
        }
    }

    /**
     * Social login with rememberLogin set to true.
     */
    public static boolean loginWithSocialUser(SocialUser socialUser, ResponseListener listener) {
        return loginWithSocial(socialUser, true, listener);
    }

    /**
     * A null user returns false. Otherwise the call joins a pending login for the same user id or
     * sends a new one. When the current or stored account has the same social user id, its earlier
     * token is sent as tokenid.
     */
    private static boolean loginWithSocial(SocialUser socialUser, boolean rememberLogin, ResponseListener listener) {
        if (socialUser == null) {
            return false;
        } else {
            String sessionKey = socialSessionKey(socialUser);
            if (tryCachedSession(sessionKey, listener)) {
                return true;
            } else {
                ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ACCESS, ApiEndpoints.otherLogin);
                request.put("login_type", socialUser.getUserType().value());
                request.put("access_token", socialUser.getAccessToken());
                request.put("user_id", socialUser.getUserId());
                request.put("nick_name", socialUser.getUserName());
                request.put("client_type", "0");
                request.put("photo_url", socialUser.getUserIcon());
                request.put("gender", socialUser.getUserGender());
                request.put("language", CydedexApp.getLanguage());
                request.put("platform", AppConfig.productCategory);
                request.put("offset_second", TimeZone.getDefault().getRawOffset() / 1000);
                if (Build.VERSION.SDK_INT < 28 && AppUtils.isConnectedToWifi(CydedexApp.getContext())) {
                    request.put("gateway_ip", AppUtils.getGatewayIp(CydedexApp.getContext()));
                    request.put("gateway_mac", AppUtils.getGatewayMac(CydedexApp.getContext()));
                }

                String token = buildSessionKey(sessionKey, 2);
                if (!TextUtils.isEmpty(token)) {
                    request.put("tokenid", token);
                }

                request.put("app_version", "5.0");
                request.put("app_info", buildAppInfoJson());
                LoginResponseHandler responseHandler = new LoginResponseHandler(sessionKey, rememberLogin, socialUser, listener);
                sessionCallbacks.put(sessionKey, responseHandler);
                return HttpCallbacks.send(request, responseHandler);
            }
        }
    }

    /**
     * When host checking is on, redirects to the start screen and returns false if the account
     * does not match the server settings. Otherwise it logs in as a Cydedex user by email, user
     * name or phone, or as the stored social user.
     */
    private static boolean loginWithInfo(LoginInfo info, boolean autologin, ResponseListener listener) {

        // check host address
        if (CydedexApp.hostCheckEnabled && info != null) {

            // comServer is true when the serialized account contains one host marker; cnServer is
            // true when the debug flag key_is_mode_debug is off.
            boolean comServer = info.toJsonObj().toString().contains("-app-mop.camvendor.example");
            boolean cnServer  = !AppSettings.getBoolean("key_is_mode_debug", false);

            // Passes only when both flags are true or both are false. For example, a stored
            // account containing the marker while the debug flag is on gives true and false, and
            // the method redirects.
            if (!((comServer && cnServer) || (!comServer && !cnServer))) {

                redirectToStart();
                return false;
            }

            // Also redirects when accessHost contains the marker that does not match cnServer: the
            // second marker while cnServer is true, or the first while it is false.
            if ((cnServer && ApiEndpoints.accessHost.contains("-app-mop.camvendor-cn.example"))
                    || (!cnServer && ApiEndpoints.accessHost.contains("-app-mop.camvendor.example"))) {

                redirectToStart();
                return false;
            }
        }
        // userName replaces an empty email; only when both are empty does the phone login run. The
        // stored password is passed on without encodePassword.
        if (info != null && info.isCydedexUser()) {
            String userId = info.email();
            if (TextUtils.isEmpty(userId)) {
                userId = info.userName();
            }
            return TextUtils.isEmpty(userId) ? loginWithPhone(info.phoneRegion(), info.phoneNumber(), info.password(), autologin, listener) : loginWithEmailAndPassword(userId, info.password(), autologin, listener);
        } else if (info != null && info.mSocialInfo != null) {
            // Returns true whatever loginWithSocial returned.
            loginWithSocial(info.mSocialInfo, autologin, listener);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registers an email account with optional profile fields; an empty email or password returns
     * false. The request gets the encoded password. On success, or on result code 100000012, with
     * autoLogin set, loginWithEmailPassword gets the raw password and the listener receives its
     * login response; otherwise the listener gets the code and null.
     */
    public static boolean registerWithEmail(String email, String password, String verifyId, String verifyCode, String firstName, String lastName, String birthday, int gender, String country, String location1, String location2, String location3, String zipCode, boolean autoLogin, int informed, final ResponseListener listener) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return false;
        }
        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.register);
        request.put("email", email);
        request.put("password", FileNameUtil.encodePassword(password));
        request.put("cid", AppConfig.productCode);
        request.put("verify_id", verifyId);
        request.put("verify_code", verifyCode);
        if (!TextUtils.isEmpty(firstName)) {
            request.put("firstname", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.put("lastname", lastName);
        }

        if (!TextUtils.isEmpty(birthday)) {
            request.put("birthday", birthday);
        }
        if (gender > 0) {
            request.put("gender", gender);
        }
        if (!TextUtils.isEmpty(country)) {
            request.put("country", country);
        }
        if (!TextUtils.isEmpty(location1)) {
            request.put("location_level1", location1);
        }
        if (!TextUtils.isEmpty(location2)) {
            request.put("location_level2", location2);
        }
        if (!TextUtils.isEmpty(location3)) {
            request.put("location_level3", location3);
        }
        if (!TextUtils.isEmpty(zipCode)) {
            request.put("zip_code", zipCode);
        }
        request.put("client", "0");
        request.put("platform", AppConfig.productCategory);
        request.put("keep_informed", informed);
        request.put("language", CydedexApp.getLanguage());
        return HttpCallbacks.send(request, new ResultCallbackAdapter(new ResultCallback() {
            public void onResult(final int resultCode) {
                // Result code 100000012 is handled like success here, so an automatic login
                // follows it too.
                if ((ResultUtils.isSuccess(resultCode) || resultCode == 100000012) && autoLogin) {
                    LoginManager2.loginWithEmailPassword(email, password, listener);
                } else {
                    if (listener != null) {
                        listener.onResponse(resultCode, null);
                    }
                }
            }
        }));
    }

    /**
     * Phone counterpart of registerWithEmail. gender and country are sent even when 0 or empty,
     * and only plain success triggers the automatic login through loginWithPhonePassword.
     */
    public static boolean registerWithPhoneVerify(String region, String phoneNum, String verifyId, String verifyCode, String password, String firstName, String lastName, String birthday, int gender, String country, String location1, String location2, String location3, String zipCode, boolean autoLogin, final ResponseListener listener) {
        if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(phoneNum)) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.register);
            request.put("phone_region", region);
            request.put("phone_number", phoneNum);
            request.put("verify_id", verifyId);
            request.put("verify_code", verifyCode);
            request.put("password", FileNameUtil.encodePassword(password));
            if (!TextUtils.isEmpty(firstName)) {
                request.put("firstname", firstName);
            }

            if (!TextUtils.isEmpty(lastName)) {
                request.put("lastname", lastName);
            }

            if (!TextUtils.isEmpty(birthday)) {
                request.put("birthday", birthday);
            }

            request.put("gender", gender);
            request.put("country", country);
            if (!TextUtils.isEmpty(location1)) {
                request.put("location_level1", location1);
            }

            if (!TextUtils.isEmpty(location2)) {
                request.put("location_level2", location2);
            }

            if (!TextUtils.isEmpty(location3)) {
                request.put("location_level3", location3);
            }

            if (!TextUtils.isEmpty(zipCode)) {
                request.put("zip_code", zipCode);
            }

            request.put("clienttype", "0");
            request.put("platform", AppConfig.productCategory);
            request.put("language", CydedexApp.getLanguage());
            request.put("version", 2);
            return HttpCallbacks.send(request, new ResultCallbackAdapter(new ResultCallback() {
                public void onResult(final int resultCode) {
                    if (ResultUtils.isSuccess(resultCode) && autoLogin) {
                        LoginManager2.loginWithPhonePassword(region, phoneNum, password, listener);
                    } else {
                        if (listener != null) {
                            listener.onResponse(resultCode, null);
                        }
                    }
                }
            }));
        } else {
            return false;
        }
    }

    /**
     * Resets a password from a verification id and code, and encodes the new password. region and
     * phoneNum must be non-empty, but they are not sent.
     */
    public static boolean resetPassword(String verifyId, String region, String phoneNum, String verifyCode, String password, final ResultCallback callback) {
        if (!TextUtils.isEmpty(verifyId) && !TextUtils.isEmpty(region) && !TextUtils.isEmpty(phoneNum)) {
            ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.resetPasswd);
            request.put("verify_id", verifyId);
            request.put("verify_code", verifyCode);
            request.put("password", FileNameUtil.encodePassword(password));
            return HttpCallbacks.send(request, new ResultCallbackAdapter(callback));
        } else {
            return false;
        }
    }

    /**
     * Logged in here means an account object with a non-empty user id; its token can still be
     * empty or marked invalid.
     */
    public static boolean isLoggedIn() {
        return loginInfo != null && !TextUtils.isEmpty(loginInfo.userId());
    }

    /**
     * Gate for most server calls: requires a logged-in account whose token is marked valid and is
     * non-empty. clearLoginInfo and the logoutAndClear response make it false.
     */
    public static boolean hasValidToken() {
        return isLoggedIn() && loginInfo.mIsTokenValid && !TextUtils.isEmpty(loginInfo.mTokenID);
    }

    /**
     * Returns null, not an empty string, without a valid session, so requests built with it carry
     * a null token.
     */
    public static String getToken() {
        return hasValidToken() ? loginInfo.mTokenID : null;
    }

    /**
     * This getter and the ones below return null, 0 or the in-memory object only while isLoggedIn
     * holds; they never read storage.
     */
    public static String getTimeZoneVersion() {
        return isLoggedIn() ? loginInfo.mTimeZoneVersion : null;
    }

    public static int getContactStatus() {
        return isLoggedIn() ? loginInfo.contactStatus() : 0;
    }

    public static LoginInfo getLoginInfo() {
        return isLoggedIn() ? loginInfo : null;
    }

    public static UserInfo getUserInfo() {
        return isLoggedIn() ? loginInfo.user : null;
    }

    /**
     * Stops push, clears the persisted login data and opens StartActivity from the current
     * activity, which must exist. The in-memory loginInfo is kept.
     */
    public static void redirectToStart() {
        PushNotifier.getInstance().stopPush(CydedexApp.getCurrentActivity());
        logout();
        CydedexApp.getCurrentActivity().startActivity(new Intent(CydedexApp.getCurrentActivity(), StartActivity.class));
    }

    /**
     * Marks the token of the in-memory account invalid and empties it, or does the same to the
     * stored account when none is loaded, then saves the result. With nothing stored and nothing
     * loaded, it does nothing.
     */
    public static void clearLoginInfo(Context context) {
        LoginInfo info = loginInfo == null ? loadLoginInfo() : loginInfo;
        if (info != null) {
            info.mIsTokenValid = false;
            info.mTokenID = "";
            saveLoginInfo("LOGIN_INFO2", info.toString(), null);
        }
    }

    /**
     * No-op when no account is loaded. The string is taken now, so later changes to loginInfo are
     * not part of this write.
     */
    public static void persistLoginInfo(CompleteListener listener) {
        if (loginInfo != null) {
            saveLoginInfo("LOGIN_INFO2", loginInfo.toString(), listener);
        }
    }

    /**
     * Returns the account saved under key_user_account, or an empty string when unset.
     */
    public static String getSavedAccount() {

        return PreferenceHelper2.getString("key_user_account", "");
    }

    /**
     * Prefers the password of the last login started in this process. After a restart it falls
     * back to key_user_pwd, which both login paths also write in the same form.
     */
    public static String getStoredPassword() {

        if (!TextUtils.isEmpty(lastPassword)) {
            return lastPassword ;

        } else {

            return AppSettings.getString("key_user_pwd", "");

        }
    }
    /**
     * Reads storage on each call; returns null when no account is stored or the stored one is not
     * a Cydedex user.
     */
    public static String getPhoneNumber() {
        LoginInfo info = loadLoginInfo();
        return info != null && info.isCydedexUser() ? info.phoneNumber() : null;
    }
    /**
     * Synchronous read of the persisted account; callers on the main thread pay for the parse.
     */
    private static LoginInfo loadLoginInfo() {
        return readStoredLoginInfo("LOGIN_INFO2");
    }
    /**
     * Loads the stored account on the calling thread the first time it is needed. It returns the
     * account even if its user id is empty, which isLoggedIn would reject.
     */
    public static LoginInfo getOrLoadLoginInfo() {
        if (loginInfo== null) {
            loginInfo = loadLoginInfo();
        }
        return loginInfo;
    }

    /**
     * Writes content to the mLoginInfo entry on a background task and calls the listener when
     * done. A null content schedules nothing, so the listener is not called; an empty content
     * skips the write but still completes.
     */
    private static void saveLoginInfo(final String fileName, final String content, final CompleteListener listener) {
        if (content != null) {
            AsyncTaskRunner.execute(0, content, new DataCallback() {
                @Override
                public Object doInBackground(int id, Object data) {
                    String content = (String) data;
                    if (!TextUtils.isEmpty(content)) {
                        AppSettings.putString("mLoginInfo", content);
                    }

                    return null;
                }

                @Override
                public void onPostExecute(Object result) {
                    if (listener != null) {
                        listener.onComplete();
                    }

                }
            });
        }
    }

    /**
     * Reads the mLoginInfo entry written by saveLoginInfo and LoginResponseHandler and parses it
     * with LoginInfo.createFromString. An empty entry, as left by logout, gives null.
     */
    private static LoginInfo readStoredLoginInfo(String fileName) {
        String logInfo=AppSettings.getString("mLoginInfo","");
        if (!TextUtils.isEmpty(logInfo)) {
            return LoginInfo.createFromString(logInfo);
        } else {
            return null;
        }

    }
}
