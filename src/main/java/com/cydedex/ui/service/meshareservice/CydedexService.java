/*
 * Runs the long-lived connection to the server through ServerEngine and fans each server event out
 * to preferences, broadcasts and EventBus. onCreate registers the broadcast receiver and EventBus
 * and obtains the ReconnectManager delegate, and onStartCommand or the delegate then starts the
 * engine. Every engine event passes through dispatchEvent, which lets the delegate update its
 * reconnect state before the UI-facing handling. The nested InnerCydedexService runs a watchdog
 * thread that binds this service again when it is not running, and InnerService supports the
 * foreground notification.
 */
package com.cydedex.ui.service.meshareservice;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.config.AsyncTaskRunner;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.engine.ServerEngine;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.service.PushNotifier;
import com.cydedex.ui.service.remote.CoreService;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

import com.cydedex.library.event.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core service: server channel, reconnect, EventBus and broadcast handling.
 */
public class CydedexService extends Service {

    /**
     * One notification id shared by this service and both nested services whenever they call
     * startForeground.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 10000;

    /**
     * serverEngine and serverObserver are replaced together by startEngine and cleared together by
     * stopEngine, so the observer is always the one registered on the current engine.
     */
    private ServerEngine serverEngine;
    private GlobalObserver.OnServerObserver serverObserver;
    private NotificationManager notificationManager;
    /**
     * Created lazily by the first dispatched event on API 26 and above, and reused after that.
     */
    private NotificationChannel notificationChannel;
    /**
     * Assigned in onCreate; the broadcast receiver and dispatchEvent both call it, so they depend
     * on onCreate having run first.
     */
    private ServiceDelegate delegate;

    /** Handles token-invalid and connectivity broadcasts. */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The delegate sees every broadcast first, so a token-invalid intent schedules a
            // reconnect before the connectivity check below.
            CydedexService.this.delegate.handleBroadcast(context, intent);
            // Connected with a valid token starts the engine at once. Connected without one
            // schedules a reconnect after 200 ms, which goes through autoLogin. Losing the network
            // disconnects the engine.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (AppUtils.isNetworkConnected(CydedexService.this)) {
                    if (LoginManager2.hasValidToken()) {
                        startEngine();
                    } else {
                        ReconnectManager.getInstance(CydedexService.this).scheduleRandomReconnect(200L);
                    }
                } else {
                    // Network disconnected: stop connection proactively
                    ServerEngine engine = ServerEngine.getInstance();
                    if (engine != null) engine.disconnect();
                }
            }
        }
    };


    /**
     * Delivered on the main thread. The switch has no cases, so every message reaches default and
     * nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEventBus(EventMessage eventMessage) {
        if (eventMessage == null) return;
        switch (eventMessage.what) {
            default:
                break;
        }
    }

    /**
     * Lets clients in the same process reach this instance directly; InnerCydedexService uses it
     * to call startEngine after binding.
     */
    public class LocalBinder extends Binder {

        public CydedexService getService() {
            return CydedexService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Logger.logLocation();
        super.onCreate();
        // Only below API 18 does the service enter the foreground here, with an empty
        // Notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConfig.tokenInvalidAction);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver and the EventBus registration are undone in onDestroy, so each must stay
        // paired with its release there.
        registerReceiver(networkReceiver, intentFilter);
        EventBus.register(this);
        // The ReconnectManager singleton is bound to this service; resetBackoff puts the retry
        // window back to 1 second.
        delegate = ReconnectManager.getInstance(this);
        delegate.resetBackoff();
    }

    @Override
    public void onDestroy() {
        // The engine is stopped and the observer removed before the receiver is unregistered, so
        // no event is dispatched after teardown begins.
        stopEngine();
        unregisterReceiver(networkReceiver);
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
        EventBus.unregister(this);
        // The delegate drops its pending messages and its singleton, so the next onCreate gets a
        // fresh ReconnectManager tied to the new service instance.
        delegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a valid token and a null intent, as on a sticky restart, the engine is not started
        // here; only a user who is not logged in reaches checkLoginAndStart.
        if (LoginManager2.hasValidToken() && intent != null) {
            startEngine();
        } else if (!LoginManager2.isLoggedIn()) {
            // Restores the saved login and then either starts the engine or stops this service.
            ReconnectManager.getInstance(this).checkLoginAndStart();
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        // Only the first call creates the channel; later calls do nothing even when their
        // arguments differ.
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setShowBadge(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Removes the observer from the old engine before replacing it, so an engine never holds two
     * observers from this service. Called by the reconnect manager and by clients that bind
     * through LocalBinder.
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
        // A new engine is built from the current login info each time, so this must run after
        // login info exists.
        serverEngine = ServerEngine.createInstance(LoginManager2.getOrLoadLoginInfo());
        serverEngine.addObserver(serverObserver);
    }

    private void stopEngine() {
        if (serverEngine != null) {
            serverEngine.removeObserver(serverObserver);
            // The release is static on ServerEngine; both fields are then cleared, so a later
            // startEngine builds everything again.
            ServerEngine.release();
            serverObserver = null;
            serverEngine = null;
        }
    }

    /** Dispatch server events to EventBus and broadcasts. */
    private void dispatchEvent(ZEventCode event_code, String content) {
        Logger.info("code = " + event_code + " -- content = " + content);
        // The channel is ensured before any event below can post a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("11", "22", NotificationManager.IMPORTANCE_HIGH);
        }

        // The delegate runs before the switch, so backoff and failure counts are updated before
        // the UI-facing handling.
        delegate.handleEvent(event_code, content);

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
                // Alarm pushes are dropped when there is no token or when the user's ignore
                // preference is set.
                if (LoginManager2.getToken() == null) break;
                if (PreferenceHelper2.getBoolean("key_is_ignore_evdavel_push_msg", false)) break;
                Logger.info("----Z_RECV_PUSH_ALARM_BACK---- ");
                PushAlarmInfo push_info = PushAlarmInfo.createFromString(content);
                PushNotifier.getInstance().showNotification(this, push_info);
                break;
            case Z_RECV_COMMON_MSG:
                handleCommonMessage(content);
                break;
            case Z_RECV_SHARE_OPERATE:
                EventBus.post(new EventMessage(212));
                break;
            case Z_RECV_FRIEND_ADD:
                PreferenceHelper2.putBoolean("has_new_friend", true);
                sendBroadcast(new Intent(AppConfig.friendsListChangedAction));
                EventBus.post(new EventMessage(309, Boolean.TRUE));
                break;
            case Z_MODE_CHANGE:
                handleModeChange(content);
                break;
            default:
                break;
        }
    }

    /** Handle mode-change server notification. */
    private void handleModeChange(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("mode")) {
                PreferenceHelper2.putInt("key_current_scene_mode", json.getInt("mode"));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /** Handle common message types by msg_type dispatch. */
    private void handleCommonMessage(String content) {
        // The payload must hold an int msg_type and a string content that is itself JSON; if
        // either is missing or invalid, the exception is raised before any post, so nothing is
        // sent.
        try {
            JSONObject json = new JSONObject(content);
            int msg_type = json.getInt("msg_type");
            JSONObject jmsg = new JSONObject(json.getString("content"));
            // msg_type 3, 5 and 6 post an event carrying the inner JSON, 4 posts one without it,
            // and any other type is ignored.
            switch (msg_type) {
                case 3:
                    EventBus.post(new EventMessage(314, jmsg));
                    break;
                case 4:
                    EventBus.post(new EventMessage(315));
                    break;
                case 5:
                    EventBus.post(new EventMessage(330, jmsg));
                    break;
                case 6:
                    EventBus.post(new EventMessage(326, jmsg));
                    break;
                default:
                    break;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Helper service to keep FG service alive.
     */
    public static class InnerService extends Service {

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Every start posts the foreground notification through AppUtil; START_NOT_STICKY
            // keeps the system from recreating this helper after it is killed.
            AppUtil.startForegroundNotification(this);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // Below API 25 it enters the foreground with an empty Notification, then stopSelf ends
            // the service right after creation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
            }
            stopSelf();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

    /**
     * Companion service that binds CydedexService again when it is found not running and
     * run_after_exit is on.
     */
    public static class InnerCydedexService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Set once a bind succeeds; it holds the bound CydedexService instance.
         */
        private CydedexService service;
        /**
         * Set by the watchdog loop on each bind and cleared when the setting is off and the
         * connection is unbound.
         */
        private CydedexServiceConnection connection;
        private Thread innerServiceThread;

        public class CydedexServiceConnection implements ServiceConnection {

            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                try {
                    // A binder of any other type throws ClassCastException, which is caught and
                    // printed.
                    LocalBinder binder = (LocalBinder) iBinder;
                    if (binder != null) {
                        service = binder.getService();
                        service.startEngine();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // The foreground notification is posted first; older releases also call
            // startForeground with an empty Notification.
            AppUtil.startForegroundNotification(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
                }
                // On API 18 and above the helper InnerService is started as well.
                AppUtil.startServiceCompat(this, new Intent(this, InnerService.class));
            }
            // This thread lives until the service is destroyed. Every other exception loops back
            // after a 30 s pause.
            innerServiceThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        Socket socket = null;
                        try {
                            // Waits 10 seconds before each connection attempt, including retries
                            // after a failure.
                            Thread.sleep(10000);
                            // Opens a socket to a fixed loopback port; if nothing is listening,
                            // the exception leads to the retry path in the catch block.
                            socket = new Socket("127.0.0.1", 38459);
                            socket.setTrafficClass(0x7b);
                            OutputStream outputStream = socket.getOutputStream();
                            PrintWriter printWriter = new PrintWriter(outputStream);

                            while (true) {
                                boolean activityRunning = false;
                                // PrintWriter swallows write errors instead of throwing, so a
                                // broken socket does not end this inner loop.
                                printWriter.println("keep alive CydedexService$InnerCydedexService");
                                printWriter.flush();
                                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                                // Matches on the exact class name, so renaming or moving
                                // CydedexService would stop it from ever being detected.
                                List<ActivityManager.RunningServiceInfo> runningServiceInfoList = activityManager.getRunningServices(Integer.MAX_VALUE);
                                for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfoList) {
                                    if (runningServiceInfo.service.getClassName().equals("com.cydedex.ui.service.meshareservice.CydedexService")) {
                                        activityRunning = true;
                                        break;
                                    }
                                }
                                // Each pass that finds the service missing and the setting on
                                // binds again with a new connection object, replacing the field.
                                // With the setting off, a previous connection is unbound once.
                                if (activityRunning == false) {
                                    boolean run_after_exit = AppSettings.getBoolean("run_after_exit", false);
                                    if (run_after_exit) {
                                        connection = new CydedexServiceConnection();
                                        Intent intent = new Intent(InnerCydedexService.this, CydedexService.class);
                                        bindService(intent, connection, Context.BIND_AUTO_CREATE);
                                    } else {
                                        if (connection != null) {
                                            unbindService(connection);
                                            connection = null;
                                        }
                                    }
                                }
                                // This 30-second sleep is where an interrupt from onDestroy
                                // usually lands.
                                Thread.sleep(30000);
                            }
                        } catch (Exception e) {
                            // The socket is closed first. An interrupt ends the thread, while any
                            // other error restarts CoreService, waits 30 seconds and loops back to
                            // the 10-second wait.
                            AsyncTaskRunner.closeQuietly(socket);
                            if (e instanceof InterruptedException) {
                                return;
                            }
                            Intent intent = new Intent(InnerCydedexService.this, CoreService.class);
                            stopService(intent);
                            AppUtil.startServiceCompat(InnerCydedexService.this, intent);
                            e.printStackTrace();
                            try {
                                Thread.sleep(30000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                                return;
                            }
                        }
                    }
                }
            });
            innerServiceThread.start();
        }

        @Override
        public void onDestroy() {
            if (innerServiceThread != null) {
                // The interrupt ends the watchdog at its next sleep, and the field is cleared.
                innerServiceThread.interrupt();
                innerServiceThread = null;
            }
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // START_STICKY has the system recreate this service, which restarts the watchdog in
            // onCreate.
            AppUtil.startForegroundNotification(this);
            return START_STICKY;
        }
    }

    // Delegate for connection and reconnect handling
    public interface ServiceDelegate{
        /**
         * Implemented by ReconnectManager. CydedexService calls it from onCreate, the network
         * receiver, dispatchEvent and onDestroy.
         */
        void resetBackoff();
        /**
         * Receives each token-invalid or connectivity broadcast before the service's own
         * connectivity handling.
         */
        void handleBroadcast(Context context,Intent intent);
        /**
         * Receives every server event before dispatchEvent's own switch.
         */
        void handleEvent(ZEventCode event_code, String content);
        /**
         * Must drop pending work and the singleton so a later service instance gets a fresh
         * delegate.
         */
        void onDestroy();
    }

}
