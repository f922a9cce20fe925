/*
 * Keeps one shared helper tied to the activity last given to getInstance. The activity is held
 * weakly, so the helper never keeps a finished activity alive on its own.
 */
package com.cydedex.support.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

/** Per-activity chores; onPause closes the soft keyboard the activity left open. */
public class ActivityHelper {

    private static ActivityHelper instance;
    private final WeakReference<Activity> activityRef;

    private ActivityHelper(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public static synchronized ActivityHelper getInstance(Activity activity) {
        // A new helper replaces the old one when a different activity is passed or the old
        // activity was collected, since get() then returns null, which differs from any passed
        // activity.
        if (instance == null || instance.activityRef.get() != activity) {
            instance = new ActivityHelper(activity);
        }
        return instance;
    }

    public void onPause() {
        Activity activity = activityRef.get();
        // The activity may already be collected; then there is nothing to hide.
        if (activity == null) {
            return;
        }
        // The keyboard is hidden through the focused view's window token; with no focused view
        // there is no token to use.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }
}
