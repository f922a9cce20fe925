package com.cydedex.library.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Keeps the app's open activities, oldest first, and the one in front.</p>
 */
public class AppLifecycleHelper {

    private static final List<Activity> activities = new ArrayList<>();
    private static WeakReference<Activity> current = new WeakReference<>(null);

    /**
     * Starts tracking every activity of the application. Called once from the Application.
     */
    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (activities) {
                    activities.add(activity);
                }
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                current = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                AppLifecycleHelper.onActivityDestroyed(activity);
            }
        });
    }

    /**
     * Called as the main screen opens: the screens that led to it (splash, start, login) are
     * closed, so back from the main screen leaves the app.
     */
    public static void init() {
        finishAll();
    }

    /**
     * Called as the start page opens (first run, logout, forced offline): every other screen is
     * closed.
     */
    public static void prepareStart() {
        finishAll();
    }

    public static void onActivityDestroyed(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    /**
     * The activity in front, or the newest one still open when none is resumed.
     */
    public static Activity getCurrentActivity() {
        Activity activity = current.get();
        if (activity == null) {
            synchronized (activities) {
                if (!activities.isEmpty()) {
                    activity = activities.get(activities.size() - 1);
                }
            }
        }
        return activity;
    }

    private static void finishAll() {
        List<Activity> open;
        synchronized (activities) {
            open = new ArrayList<>(activities);
            activities.clear();
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Closes every screen and ends the process.
     */
    public static void exitApp(Context context) {
        finishAll();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
