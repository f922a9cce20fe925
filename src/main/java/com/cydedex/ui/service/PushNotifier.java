package com.cydedex.ui.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.ui.MainActivity;

/**
 * Shows the alarm pushes as system notifications, as the notification settings ask (on/off, and
 * the sound 0x01 / vibrate 0x02 / light 0x04 bits of "notification_alert_action"). A tap opens
 * the alarm in MainActivity; camera alarms get a "live" action handled by AlarmActionReceiver.
 */
public class PushNotifier {

    /** Set when the user changed the notification settings; the next alarm uses a new channel. */
    public static volatile boolean notificationChanged = false;

    private static PushNotifier instance;

    private Context appContext;
    private boolean stopped = false;
    private int channelVersion = 0;

    private PushNotifier() {
    }

    public static synchronized PushNotifier getInstance() {
        if (instance == null) {
            instance = new PushNotifier();
        }
        return instance;
    }

    /**
     * Called by the screen that lists the alarms: pushes are shown again (after stopPush), and the
     * ones already shown are cleared, since the user is looking at them now.
     */
    public void attach(Context context) {
        appContext = context.getApplicationContext();
        stopped = false;
        clearNotifications(context);
    }

    /**
     * No more alarm notifications until the next attach (the user signed out); the shown ones go.
     */
    public void stopPush(Context context) {
        stopped = true;
        if (context != null) {
            clearNotifications(context);
        } else if (appContext != null) {
            clearNotifications(appContext);
        }
    }

    public void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    public void showNotification(Context context, PushAlarmInfo info) {
        if (stopped || info == null || !PreferenceHelper2.getBoolean("dose_show_notification", true)) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        int config = PreferenceHelper2.getInt("notification_alert_action", -1);
        String channelId = ensureChannel(context, manager, config);
        int id = notificationId(info);

        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("alarm_info", info);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent content = PendingIntent.getActivity(context, id, open, pendingFlags());

        int defaults = 0;
        if ((config & 0x01) != 0) defaults |= NotificationCompat.DEFAULT_SOUND;
        if ((config & 0x02) != 0) defaults |= NotificationCompat.DEFAULT_VIBRATE;
        if ((config & 0x04) != 0) defaults |= NotificationCompat.DEFAULT_LIGHTS;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(info.getNotifyTitle())
                .setContentText(info.getNotifyDescribe())
                .setWhen(info.receive_time)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setPriority(info.isUrgent() || info.isCalling() ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(content);

        if (info.channel >= 0 && info.alarm_type != 37 && info.alarm_type != 40) {
            Intent live = new Intent(AppConfig.notificationLiveAction);
            live.setPackage(context.getPackageName());
            live.putExtra("alarm_id", id);
            live.putExtra("alarm_info", info);
            builder.addAction(0, context.getString(R.string.txt_notification_live), PendingIntent.getBroadcast(context, id, live, pendingFlags()));
        }
        manager.notify(id + "_push", id, builder.build());

        // Marks the alarm unread for the event tab and the device list.
        PreferenceHelper2.putString("key_alarm_info_new", info.toString());
        PreferenceHelper2.putString("key_alarm_info", info.toString());
    }

    /** One notification per device: a newer alarm of the device replaces the older one. */
    private int notificationId(PushAlarmInfo info) {
        String key = info.dev_id != null ? info.dev_id : String.valueOf(info.alarm_type);
        return key.hashCode() & 0x7fffffff;
    }

    private String ensureChannel(Context context, NotificationManager manager, int config) {
        if (notificationChanged) {
            notificationChanged = false;
            channelVersion++;
        }
        String channelId = "alarm_" + config + "_" + channelVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.setting_notification_manager), NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration((config & 0x02) != 0);
            channel.enableLights((config & 0x04) != 0);
            if ((config & 0x01) == 0) {
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
        }
        return channelId;
    }

    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
