/*
 * Reconnect strategy for CydeDexJobService, kept as a singleton tied to the first service passed
 * in. Server events arrive through handleEvent, which resets counters, restarts the engine
 * directly or posts delayed MSG_RECONNECT messages. When such a message is handled, tryConnect
 * runs autoLogin, and the login result starts the engine, stops retrying or schedules another
 * attempt. onDestroy clears the handler and the singleton, after which late login responses are
 * ignored.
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
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;

/**
 * Same reconnect logic as ReconnectManager, driven by CydeDexJobService instead of CydedexService.
 */
public class JobReconnectManager implements CydeDexJobService.ServiceDelegate {
    /**
     * Later getInstance calls ignore their argument until onDestroy clears this field.
     */
    private static JobReconnectManager instance;
    private CydeDexJobService service;

    private final int MSG_RECONNECT = 1;
    private final int MSG_CLEAR_LOGINING = 2;
    private final int RECONNECT_DELAY_MS = 12000;
    private boolean isLogining = false;
    /**
     * The no-argument Handler binds to the looper of the thread that first builds the singleton,
     * so every message and callback below runs there.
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

    private JobReconnectManager(CydeDexJobService service) {
        this.service = service;
    }

    protected static JobReconnectManager getInstance(CydeDexJobService service) {
        synchronized (JobReconnectManager.class) {
            if (instance == null) {
                instance = new JobReconnectManager(service);
            }
        }
        return instance;
    }

    private void tryConnect() {
        // When checks are not allowed, the attempt is dropped without scheduling another.
        if (!DateUtil.isCheckAllowed()) {
            return;
        }
        Logger.info("mIsLogining = " + isLogining);
        if (!isLogining && AppUtils.isNetworkConnected(CydedexApp.getContext())) {
            // This message clears the flag after 30 seconds if no login response arrives, so a
            // lost response cannot block reconnects forever.
            handler.sendEmptyMessageDelayed(MSG_CLEAR_LOGINING, 30000L);
            // If autoLogin returns false, no request is in flight, the flag stays false and the
            // 30 s message is withdrawn.
            isLogining = LoginManager2.autoLogin(new LoginManager2.ResponseListener() {
                @Override
                public void onResponse(int result, JSONObject jsonObject) {
                    // The handler is null after onDestroy, so a response arriving after teardown
                    // is ignored.
                    if (handler == null) {
                        return;
                    }
                    handler.removeMessages(MSG_CLEAR_LOGINING);
                    isLogining = false;
                    // Success starts the engine; 1003 forces the user offline; 100000003 and 1002
                    // stop retrying; any other result retries after 12 seconds.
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

    // Reconnect base: retry window in seconds (base 4, 3 steps then reset to 1).
    private int backoffSeconds = 1;
    /**
     * Each failure multiplies the window by 4 and resets it past 64, so failed connects wait 1, 4,
     * 16, 64 seconds and then start again at 1.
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

    protected void scheduleReconnect(int delay) {
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
    }

    protected void scheduleRandomReconnect(long delayMs) {
        long random;
        // A non-negative delay is used as given. A negative one picks a random delay: 10–3000 ms
        // in debug builds, 60–80 s on low-end devices, otherwise 1–15 s, or a flat 10 ms when the
        // setting is off.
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

    @Override
    public void resetBackoff() {
        backoffSeconds = 1;
    }

    @Override
    public void handleBroadcast(Context context, Intent intent) {
        // A token-invalid broadcast retries login after 1 ms.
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
                // Schedules with the current window before growing it, so the first failure waits
                // 1000 ms and the next 4000 ms.
                scheduleReconnect(backoffSeconds * 1000);
                updateBackoff(false);
                break;
            case Z_CONN_ACC_SRV_BROKEN:
                int num = ApiEndpoints.hostCount(ApiEndpoints.HostType.HOST_TYPE_USER_CONNECTION);
                // With 4 hosts, the first four broken events restart the engine directly
                // (failCount 0 to 3), and the fifth falls back to a random delay; -1 is treated as
                // 4.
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
        // Pending messages are dropped, and the handler and singleton are cleared, so the next
        // getInstance builds a fresh manager.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        this.handler = null;
        instance = null;
    }

}
