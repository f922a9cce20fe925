package com.cydedex.thermostat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;

import com.cydedex.support.widget.device_swipe.DeviceListView;
import com.cydedex.ui.MainActivity;

import standin.cloud.CloudServer;

/** Signs in to an account that already has devices and taps a row of the home's device list. */
public final class HomeRows {
    private HomeRows() {
    }

    /** Signs in through the app's own login (the account and its devices exist beforehand). */
    public static MainActivity signIn(String email, String password) {
        return AppRunner.loginAndOpenHome(email, password);
    }

    /** A new account with the device bound to it; returns its user id. */
    public static String accountWith(String email, String password, String physicalId, int type, String name) {
        CloudServer cloud = AppRunner.cloud();
        String userId = cloud.addAccount(email, password);
        cloud.bindDevice(userId, physicalId, type, name);
        return userId;
    }

    /** Taps the home list's row that shows this device name and follows the screen it opens. */
    public static Activity open(MainActivity home, String name) {
        // Screens the home opened on its own before (none are shown over it here) are passed by.
        while (org.robolectric.Shadows.shadowOf(home).getNextStartedActivity() != null) {
            continue;
        }
        ListView list = find(home.getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            android.widget.TextView rowName = row.findViewById(R.id.tv_device_name);
            if (rowName != null && name.equals(rowName.getText().toString())) {
                View target = row.findViewById(R.id.ll);
                (target != null ? target : row).performClick();
                AppRunner.settle(1500);
                return AppRunner.follow(home);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** A finger goes down and up at this point of the view. */
    public static void touch(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Taps the shown text as a finger would: the nearest clickable view holding it takes the tap. */
    public static Activity tapText(Activity screen, String text) {
        View v = com.cydedex.ui.sensor.Home.find(screen.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no " + text + " in " + AppRunner.visibleTexts(screen));
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppRunner.settle(1500);
        return AppRunner.follow(screen);
    }

    public static boolean shows(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static DeviceListView find(View v) {
        if (v instanceof DeviceListView) {
            return (DeviceListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DeviceListView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
