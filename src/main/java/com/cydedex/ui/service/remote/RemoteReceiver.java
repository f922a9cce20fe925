package com.cydedex.ui.service.remote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydedex.AppConfig;
import com.cydedex.config.ResultUtils;
import com.cydedex.engine.oldplatform.OldPlatformBridge;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;

import java.lang.ref.WeakReference;

/**
 * The old-platform account of the home screen: when its token is rejected it signs in again with
 * the stored login, and when the network comes back it reconnects to the old access server.
 * Either way the device list is refreshed (308) once the old account is usable.
 */
public class RemoteReceiver extends BroadcastReceiver {

    private final WeakReference<Activity> activityRef;

    public RemoteReceiver(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String action = intent.getAction();
        OldPlatformBridge.ResultCallback refresh = new OldPlatformBridge.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResultUtils.isSuccess(result)) {
                    EventBus.post(new EventMessage(308));
                }
            }
        };
        if (AppConfig.oldTokenInvalidAction.equals(action)) {
            OldPlatformBridge.autoLogin(refresh);
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)
                && AppUtils.isNetworkConnected(context) && OldPlatformBridge.getInstance() != null) {
            OldPlatformBridge.connect(refresh);
        }
    }
}
