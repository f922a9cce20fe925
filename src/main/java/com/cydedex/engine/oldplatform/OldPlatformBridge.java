package com.cydedex.engine.oldplatform;

import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.LoginInfo;
import com.cydedex.storage.prefs.AppSettings;

import org.json.JSONObject;

/**
 * The account on the old platform (its own host, HOST_TYPE_OLD_APP), signed in beside this
 * platform's account with the same email or phone and password. Its login is kept in the settings
 * so that it can be renewed; while it is signed in, getInstance() is not null and its access
 * server connection (OldPlatformServerEngine) exists.
 */
public class OldPlatformBridge {

    public interface ResultCallback {
        void onResult(int result);
    }

    /** result reported when there is no stored old platform login to use */
    public static final int ERROR_NOT_LOGGED_IN = -1;

    private static final String KEY_LOGIN = "key_old_platform_login";

    private static OldPlatformBridge instance;
    private static LoginInfo loginInfo;

    /** null while the old platform account is not signed in */
    public static OldPlatformBridge getInstance() {
        return instance;
    }

    public static LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public static boolean isLoggedIn() {
        return loginInfo != null && loginInfo.mIsTokenValid && !TextUtils.isEmpty(loginInfo.mTokenID);
    }

    public static String getToken() {
        return loginInfo != null ? loginInfo.mTokenID : "";
    }

    public static boolean loginWithPassword(String email, String password, ResultCallback callback) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return false;
        }
        ApiRequest request = newLoginRequest();
        request.put("email", email);
        request.put("password", password);
        LoginInfo info = new LoginInfo();
        info.user.email = email;
        return send(request, info, password, callback);
    }

    public static boolean loginWithPhonePassword(String region, String phoneNumber, String password, ResultCallback callback) {
        if (TextUtils.isEmpty(region) || TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(password)) {
            return false;
        }
        ApiRequest request = newLoginRequest();
        request.put("phone_region", region);
        request.put("phone_number", phoneNumber);
        request.put("password", password);
        LoginInfo info = new LoginInfo();
        info.phone_region = region;
        info.phone_number = phoneNumber;
        return send(request, info, password, callback);
    }

    /** Signs in again with the stored login; false when there is none. */
    public static boolean autoLogin(ResultCallback callback) {
        LoginInfo stored = LoginInfo.createFromString(AppSettings.getString(KEY_LOGIN, ""));
        if (stored == null) {
            return false;
        }
        if (!TextUtils.isEmpty(stored.email())) {
            return loginWithPassword(stored.email(), stored.password(), callback);
        }
        return loginWithPhonePassword(stored.phoneRegion(), stored.phoneNumber(), stored.password(), callback);
    }

    /**
     * Makes sure the access server connection is being made: with a login it connects and reports
     * 0 at once, otherwise it signs in again first. false when there is no login to use.
     */
    public static boolean connect(ResultCallback callback) {
        if (isLoggedIn()) {
            OldPlatformServerEngine.createInstance(loginInfo);
            if (callback != null) {
                callback.onResult(0);
            }
            return true;
        }
        return autoLogin(callback);
    }

    /** Reports 0 when the account is signed in, after signing in again if needed. */
    public static void requestCheck(ResultCallback callback) {
        if (instance != null) {
            if (callback != null) {
                callback.onResult(0);
            }
        } else if (!autoLogin(callback) && callback != null) {
            callback.onResult(ERROR_NOT_LOGGED_IN);
        }
    }

    /** Ends the session on the old platform and forgets the login. */
    public static void logout(final ResultCallback callback) {
        if (!isLoggedIn()) {
            clear();
            return;
        }
        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_OLD_APP, ApiEndpoints.logout);
        request.put("token", getToken());
        clear();
        HttpCallbacks.send(request, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject resp) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /** Forgets the login and drops the server connection, without telling the old platform. */
    public static void clear() {
        OldPlatformServerEngine engine = OldPlatformServerEngine.getInstance();
        if (engine != null) {
            engine.release();
        }
        loginInfo = null;
        instance = null;
        AppSettings.putString(KEY_LOGIN, "");
    }

    private static ApiRequest newLoginRequest() {
        ApiRequest request = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_OLD_APP, ApiEndpoints.login);
        request.put("client", "0");
        request.put("language", CydedexApp.getLanguage());
        request.put("app_version", "5.0");
        return request;
    }

    private static boolean send(ApiRequest request, final LoginInfo info, final String password, final ResultCallback callback) {
        return HttpCallbacks.send(request, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject resp) {
                if (ResultUtils.isSuccess(result) && resp != null) {
                    info.fromJsonObj(resp);
                    info.user.password = password;
                    info.mIsTokenValid = true;
                    loginInfo = info;
                    instance = new OldPlatformBridge();
                    AppSettings.putString(KEY_LOGIN, info.toJsonObj().toString());
                    OldPlatformServerEngine.createInstance(info);
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
}
