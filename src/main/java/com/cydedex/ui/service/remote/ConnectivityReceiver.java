package com.cydedex.ui.service.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;

import org.json.JSONObject;

/**
 * Keeps the home screens in step with the network and the session: losing the network is told
 * once, getting it back refreshes the device list (308), and an invalid token signs in again
 * (or sends the user to the forced-offline prompt when the account was signed in elsewhere).
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private Boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            boolean now = AppUtils.isNetworkConnected(context);
            // The sticky broadcast on registration only records the state.
            if (connected != null && now != connected) {
                if (now) {
                    if (LoginManager2.hasValidToken()) {
                        EventBus.post(new EventMessage(308));
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.tip_network_unavailable);
                }
            }
            connected = now;
        } else if (AppConfig.tokenInvalidAction.equals(action)) {
            final Context appContext = context.getApplicationContext();
            LoginManager2.autoLogin(new LoginManager2.ResponseListener() {
                @Override
                public void onResponse(int resultCode, JSONObject jsonObj) {
                    if (ResultUtils.isSuccess(resultCode)) {
                        EventBus.post(new EventMessage(308));
                    } else if (ResultUtils.isCode1003(resultCode)) {
                        appContext.sendBroadcast(new Intent(AppConfig.tokenForceOfflineAction));
                    }
                }
            });
        }
    }
}
