package com.cydedex.ui.service.meshareservice;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.service.PushNotifier;

/**
 * The server channel run as a scheduled job where a long-lived service is not allowed: the same
 * engine, events and reconnect handling as CydedexService, with JobReconnectManager as the
 * delegate. The job runs until the system stops it and asks to be rescheduled then.
 */
public class CydeDexJobService extends JobService {

    private ServerEngine serverEngine;
    private GlobalObserver.OnServerObserver serverObserver;
    private ServiceDelegate delegate;
    private boolean receiverRegistered = false;

    /** Token-invalid and connectivity broadcasts, handled as in CydedexService. */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            delegate.handleBroadcast(context, intent);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (AppUtils.isNetworkConnected(CydeDexJobService.this)) {
                    if (LoginManager2.hasValidToken()) {
                        startEngine();
                    } else {
                        JobReconnectManager.getInstance(CydeDexJobService.this).scheduleRandomReconnect(200L);
                    }
                } else {
                    ServerEngine engine = ServerEngine.getInstance();
                    if (engine != null) engine.disconnect();
                }
            }
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        delegate = JobReconnectManager.getInstance(this);
        delegate.resetBackoff();
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppConfig.tokenInvalidAction);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
            receiverRegistered = true;
        }
        if (LoginManager2.hasValidToken()) {
            startEngine();
        } else {
            // No usable token: a login attempt is queued, and a success starts the engine.
            JobReconnectManager.getInstance(this).scheduleRandomReconnect(-1);
        }
        // The channel keeps working after this call returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopEngine();
        if (receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }
        if (delegate != null) {
            delegate.onDestroy();
            delegate = null;
        }
        // Reschedule, so the channel comes back when the system allows it.
        return true;
    }

    /**
     * Can run many times (receiver, delegate). The old observer is removed first, so each event is
     * dispatched once.
     */
    protected void startEngine() {
        if (serverEngine != null && serverObserver != null)
            serverEngine.removeObserver(serverObserver);
        serverObserver = new GlobalObserver.OnServerObserver() {
            @Override
            public void onEvent(ZEventCode event_code, String content) {
                dispatchEvent(event_code, content);
            }
        };
        serverEngine = ServerEngine.createInstance(LoginManager2.getOrLoadLoginInfo());
        serverEngine.addObserver(serverObserver);
    }

    private void stopEngine() {
        if (serverEngine != null) {
            serverEngine.removeObserver(serverObserver);
            ServerEngine.release();
            serverObserver = null;
            serverEngine = null;
        }
    }

    /** Server events to the delegate, then to EventBus, broadcasts and notifications. */
    private void dispatchEvent(ZEventCode event_code, String content) {
        Logger.info("code = " + event_code + " -- content = " + content);
        if (delegate != null) {
            delegate.handleEvent(event_code, content);
        }
        switch (event_code) {
            case Z_CHAT_NEW_MSG:
                PreferenceHelper2.putBoolean("has_unread_message", true);
                sendBroadcast(new Intent(AppConfig.chatNewMsgAction));
                EventBus.post(new EventMessage(214));
                break;
            case Z_REFRESH_DEVLIST:
                EventBus.post(new EventMessage(308));
                break;
            case Z_RECV_FORCE_OFFLINE:
                sendBroadcast(new Intent(AppConfig.tokenForceOfflineAction));
                break;
            case Z_RECV_PUSH_ALARM:
            case Z_RECV_PUSH_ALARM_BACK:
                if (LoginManager2.getToken() == null) break;
                if (PreferenceHelper2.getBoolean("key_is_ignore_evdavel_push_msg", false)) break;
                PushNotifier.getInstance().showNotification(this, PushAlarmInfo.createFromString(content));
                break;
            case Z_RECV_SHARE_OPERATE:
                EventBus.post(new EventMessage(212));
                break;
            case Z_RECV_FRIEND_ADD:
                PreferenceHelper2.putBoolean("has_new_friend", true);
                sendBroadcast(new Intent(AppConfig.friendsListChangedAction));
                EventBus.post(new EventMessage(309, Boolean.TRUE));
                break;
            default:
                break;
        }
    }

    /** Connection and reconnect handling, implemented by JobReconnectManager. */
    public interface ServiceDelegate {
        void resetBackoff();
        void handleBroadcast(Context context, Intent intent);
        void handleEvent(ZEventCode event_code, String content);
        void onDestroy();
    }
}
