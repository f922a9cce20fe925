package com.cydedex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.guide.IntroduceActivity;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

/** Steps the account tests share: reaching the start page, typing, answering dialogs. */
public final class LoginSteps {
    private LoginSteps() {
    }

    /** Splash → the start page (the splash routes after half a second of its own clock). */
    public static Activity openStartPage() {
        Activity splash = AppRunner.start(Splash.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity start = AppRunner.follow(splash);
        assertEquals(StartActivity.class, start.getClass());
        return start;
    }

    /**
     * Taps the view and waits (up to 15 s, for the cloud's reply) until the screen opens another
     * one, then follows it; returns the same screen if none opened.
     */
    public static Activity tapThrough(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        }
        v.performClick();
        return waitForNext(activity);
    }

    /** Waits (up to 15 s) until the screen opens another one, then follows it. */
    public static Activity waitForNext(Activity activity) {
        long end = System.currentTimeMillis() + 15000;
        do {
            AppRunner.settle(300);
        } while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end);
        return AppRunner.follow(activity);
    }

    /** Lets the screens run until the condition holds (up to 15 s), for replies that open nothing. */
    public static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppRunner.settle(300);
        }
    }

    /** The code the cloud sent to this address, once it has (waits up to 15 s). */
    public static String codeSentTo(String address) {
        long end = System.currentTimeMillis() + 15000;
        String code;
        while ((code = AppRunner.cloud().codeSentTo(address)) == null && System.currentTimeMillis() < end) {
            AppRunner.settle(300);
        }
        return code;
    }

    /** Sets a build setting (the manifest's application meta-data the app reads through CydedexApp). */
    public static void setBuildSetting(String key, Object value) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new android.os.Bundle();
        }
        if (value instanceof Boolean) {
            info.metaData.putBoolean(key, (Boolean) value);
        } else {
            info.metaData.putString(key, String.valueOf(value));
        }
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The guide shows once after a login on a fresh install; its own button skips it. */
    public static Activity pastGuide(Activity shown) {
        return shown instanceof IntroduceActivity ? LoginSteps.tapThrough(shown, R.id.tv_skip) : shown;
    }

    /** Taps the button with this text in the dialog on top and lets the screen settle. */
    public static void tapInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = find(d.getWindow().getDecorView(), text);
        if (b == null) {
            throw new AssertionError("no button " + text);
        }
        b.performClick();
        AppRunner.settle(1500);
    }

    private static Button find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
