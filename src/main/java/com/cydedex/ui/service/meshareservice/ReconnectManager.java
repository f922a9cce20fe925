/*
 * Reconnect strategy for CydedexService, shared as a singleton tied to the first service passed
 * in. The service forwards broadcasts and server events here. handleEvent either restarts the
 * engine at once or posts delayed MSG_RECONNECT messages, and those run tryConnect, which logs in
 * again through autoLogin and acts on the result. checkLoginAndStart handles a start without a
 * logged-in user by restoring saved login info. onDestroy drops pending messages and the singleton
 * so a recreated service gets a fresh manager.
 */
package com.cydedex.ui.service.meshareservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.libcore.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;

/**
 * 重连策略类
 * Manages auto-reconnect (invoked by CydedexService).
 */
public class ReconnectManager implements CydedexService.ServiceDelegate {
    /**
     * Until onDestroy clears it, every getInstance call returns this object and ignores its
     * service argument.
     */
    private static ReconnectManager instance;
    private CydedexService service;

    private final int MSG_RECONNECT = 1;
    private final int MSG_CLEAR_LOGINING = 2;
    private final int RECONNECT_DELAY_MS = 12000;
    private boolean isLogining = false;
    /**
     * Built with the looper of the thread that first creates the singleton; MSG_RECONNECT triggers
     * a login attempt and MSG_CLEAR_LOGINING clears the in-progress flag.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECONNECT:
                    tryConnect();
                    break;
                case MSG_CLEAR_LOGINING:
                    isLogining = false;
                    break;
            }
        }
    };

    private ReconnectManager(CydedexService service) {
        this.service = service;
    }

    protected static ReconnectManager getInstance(CydedexService service) {
        synchronized (ReconnectManager.class) {
            if (instance == null) {
                instance = new ReconnectManager(service);
            }
        }
        return instance;
    }

    protected void scheduleReconnect(int delay) {
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
    }

    private void tryConnect() {
        // If checks are not allowed, the attempt ends here and no retry is scheduled.
        if (!DateUtil.isCheckAllowed()) {
            return;
        }
        Logger.info("mIsLogining = " + isLogining);
        if (!isLogining && AppUtils.isNetworkConnected(CydedexApp.getContext())) {
            // Clears the flag after 30 seconds if the login callback never arrives, so later
            // attempts are not blocked.
            handler.sendEmptyMessageDelayed(MSG_CLEAR_LOGINING, 30000L);
            // Takes autoLogin's return value; if no request started, the flag stays false and
            // the 30 s message is withdrawn.
            isLogining = LoginManager2.autoLogin(new LoginManager2.ResponseListener() {
                @Override
                public void onResponse(int result, JSONObject jsonObject) {
                    // After onDestroy the handler is null and the response is dropped.
                    if (handler == null) {
                        return;
                    }
                    handler.removeMessages(MSG_CLEAR_LOGINING);
                    isLogining = false;
                    // Success starts the engine; 1003 broadcasts a forced offline; 100000003 and
                    // 1002 cancel pending retries; anything else retries after 12 seconds.
                    if (ResultUtils.isSuccess(result)) {
                        handler.removeMessages(MSG_RECONNECT);
                        service.startEngine();
                    } else if (ResultUtils.isCode1003(result)) {
                        handler.removeMessages(MSG_RECONNECT);
                        service.sendBroadcast(new Intent(AppConfig.tokenForceOfflineAction));
                    } else if (result == 100000003) {
                        handler.removeMessages(MSG_RECONNECT);
                    } else if (ResultUtils.isCode1002(result)) {
                        handler.removeMessages(MSG_RECONNECT);
                    } else {
                        scheduleRandomReconnect(RECONNECT_DELAY_MS);
                    }
                }
            });
            if (!isLogining) {
                handler.removeMessages(MSG_CLEAR_LOGINING);
            }
        }
    }

    protected void scheduleRandomReconnect(long delayMs) {
        long random;
        // Non-negative delays pass through unchanged. -1 draws 10–3000 ms in debug builds, 60–80 s
        // on low-end devices or 1–15 s otherwise, and 10 ms when random waiting is off.
        if (delayMs >= 0) {
            random = delayMs;
        } else if (AppSettings.getBoolean("key_wait_random_second", true)) {
            if (CydedexApp.isDebugBuild()) {
                random = (int) (Math.random() * 2990f + 10);
            } else {
                if (AppSettings.getBoolean("key_wait_random_second", true)
                        && !CydedexApp.isDebugBuild()
                        && CydedexApp.getInstance().isLowEndDevice()) {
                    random = (int) (Math.random() * 20f * 1000 + 60 * 1000);
                } else {
                    random = (int) (Math.random() * 14f * 1000 + 1000);
                }
            }
        } else {
            random = 10;
        }
        Logger.info("random = " + random);
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, random);
    }

    // Reconnect: backoff window in seconds (base 4, 3 steps then reset to 1).
    private int backoffSeconds = 1;
    /**
     * Grows the window by a factor of 4 per failure and wraps to 1 once it passes 64: 1, 4, 16,
     * 64, 1.
     */
    private void updateBackoff(boolean resetBackoff) {
        if (resetBackoff) {
            backoffSeconds = 1;
        } else {
            backoffSeconds *= 4;
            if (backoffSeconds > (int) (Math.pow(4, 3))) {
                backoffSeconds = 1;
            }
        }
    }

    @Override
    public void resetBackoff() {
        backoffSeconds = 1;
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        // Token-invalid broadcasts lead to a login retry after 1 ms.
        if (intent.getAction().equals(AppConfig.tokenInvalidAction)) {
            scheduleRandomReconnect(1);
        }
    }

    private int failCount = 0;
    @Override
    public void handleEvent(ZEventCode event_code, String content) {
        switch (event_code) {
            case Z_CONN_ACC_SRV_OK:
                failCount = 0;
                updateBackoff(true);
                break;
            case Z_DISCONN_ACC_SRV_OK:
                failCount = 0;
                break;
            case Z_CONN_ACC_SRV_FAILED:
                failCount = 0;
                // Waits the current window before growing it, so consecutive failures wait 1 s, 4
                // s, 16 s, 64 s, then 1 s again.
                scheduleReconnect(backoffSeconds * 1000);
                updateBackoff(false);
                break;
            case Z_CONN_ACC_SRV_BROKEN:
                int num = ApiEndpoints.hostCount(ApiEndpoints.HostType.HOST_TYPE_USER_CONNECTION);
                // The limit is the number of user-connection hosts, or 4 when that count is -1;
                // the post-increment lets exactly that many broken events restart the engine
                // before a random delay is used.
                int maxClount = num != -1 ? num : 4;
                if (failCount++ < maxClount && LoginManager2.hasValidToken()) {
                    service.startEngine();
                } else {
                    scheduleRandomReconnect(-1);
                }
                break;
            case Z_CONN_ACC_TOKEN_INVALID:
                failCount = 0;
                scheduleRandomReconnect(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Drops every pending reconnect and flag-clearing message before the handler and singleton
        // are cleared.
        handler.removeCallbacksAndMessages(null);
        this.handler = null;
        instance = null;
    }

    protected void checkLoginAndStart() {
        // Login info is restored asynchronously. A valid token then starts the engine and requests
        // the device list with no callback; otherwise the service stops itself.
        LoginManager2.restoreLoginInfo(new LoginManager2.CompleteListener() {
            @Override
            public void onComplete() {
                if (LoginManager2.hasValidToken()) {
                    service.startEngine();
                    DeviceManager deviceManager = DeviceManager.getInstance();
                    if (deviceManager != null) {
                        deviceManager.getDeviceList((DeviceManager.DeviceListCallback) null);
                    }
                } else {
                    service.stopSelf();
                }
            }
        });
    }

}
