/*
 * Ties this install to Firebase push. register asks FCM for the token asynchronously, hands a
 * non-empty token to LoginManager2.bindDeviceToken, and subscribes to a topic named by the given
 * user id. unregister unsubscribes from the topic of the user id LoginManager2 holds now. Both do
 * nothing when the app reports FCM unavailable.
 */
package com.cydedex.push;

import android.content.Context;
import android.text.TextUtils;

import com.cydedex.CydedexApp;
import com.cydedex.helper.LoginManager2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * <p>Registers this install for Firebase push: binds the FCM token to the account and subscribes
 * to the user's topic; unregistering drops the topic.</p>
 */
public final class PushRegistry {

    private PushRegistry() {
    }

    public static void register(Context context, final String userId) {
        if (!CydedexApp.getInstance().isFcmAvailable()) {
            return;
        }
        // The token arrives later on this listener, so register returns before any binding or
        // subscribing; a failed or empty result skips both.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful() && !TextUtils.isEmpty(task.getResult())) {
                    LoginManager2.bindDeviceToken(task.getResult(), null);
                    if (!TextUtils.isEmpty(userId)) {
                        FirebaseMessaging.getInstance().subscribeToTopic(userId);
                    }
                }
            }
        });
    }

    public static void unregister() {
        String userId = LoginManager2.getUserId();
        // With no stored user id, no topic is dropped.
        if (CydedexApp.getInstance().isFcmAvailable() && !TextUtils.isEmpty(userId)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(userId);
        }
    }
}
