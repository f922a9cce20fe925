package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.Splash;

import standin.cloud.CloudServer;

/** Drives the app under Robolectric as a user would: starts screens, lets them settle, reads them. */
public final class AppRunner {
    private AppRunner() {
    }

    public static CloudServer cloud() {
        return CloudServer.startShared();
    }

    /** Runs the main looper until the screen has been quiet for a while (HTTP replies arrive off it). */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // at least as long on the app's clock too, however slowly the machine runs the screens
        long clockEnd = android.os.SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end || android.os.SystemClock.uptimeMillis() < clockEnd);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        cloud();
        startProviders();
        // Frames come only as the clock moves, so endless animations can't keep the looper busy.
        ShadowChoreographer.setPaused(true);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        settle(1500);
        return c.get();
    }

    private static boolean providersStarted;

    /**
     * Android starts the content providers the app's manifest declares (the Facebook SDK's init
     * provider among them) as the app starts; Robolectric leaves that out.
     */
    private static void startProviders() {
        if (providersStarted) {
            return;
        }
        providersStarted = true;
        Context app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The intent that started the app's next service of this type, for a test to run it as the
     * system would; intents started before it (the SDKs' among them) are passed by. Null if none.
     */
    public static Intent startedService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, type);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null && !name.equals(started.getComponent())) {
            // passed by
        }
        return started;
    }

    /** Follows the screens an activity starts, one after the other, and returns the last one. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Activity current = from;
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = start(type, next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return current;
    }

    /**
     * Signs in to a new cloud account through the app's own login and opens the home the way the
     * launcher does (the guide, shown once after an update, is skipped by its own button).
     */
    public static MainActivity loginAndOpenHome(String email, String password) {
        signIn(email, password);
        return (MainActivity) openHome();
    }

    /** Signs in through the app's own login, to a new cloud account unless the email has one. */
    public static void signIn(String email, String password) {
        // The launcher loads the app's hosts before the first request; the start page it opens
        // is left behind.
        Activity first = start(Splash.class, new Intent());
        while (shadowOf(first).getNextStartedActivity() != null) {
            // drained
        }
        if (cloud().userIdOf(email) == null) {
            cloud().addAccount(email, password);
        }
        final int[] result = {-99};
        LoginManager2.loginWithEmailPassword(email, password, (code, json) -> result[0] = code);
        com.cydedex.ui.login.LoginSteps.until(() -> result[0] != -99);
        if (result[0] != 0) {
            throw new AssertionError("login failed: " + result[0]);
        }
        while (shadowOf(first).getNextStartedActivity() != null) {
            // screens the login itself opened are left behind too
        }
    }

    /** Opens the launcher with the stored login and returns the screen that shows, the guide skipped. */
    public static Activity openHome() {
        Activity shown = follow(start(Splash.class, new Intent()));
        if (shown instanceof IntroduceActivity) {
            shown = tap(shown, R.id.tv_skip);
        }
        return shown;
    }

    /** Taps the view with this id and follows the screen the tap opens, if any. */
    public static Activity tap(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity.getClass().getSimpleName());
        }
        v.performClick();
        settle(1500);
        return follow(activity);
    }

    /** Lays the screen out at a phone's size, so lists and grids hold their current rows. */
    public static void layout(Activity screen) {
        layout(screen, 1080, 1920);
    }

    /** Lays the screen out at that phone's size turned sideways, as the pages that ask for landscape show. */
    public static void layoutLandscape(Activity screen) {
        layout(screen, 1920, 1080);
    }

    private static void layout(Activity screen, int width, int height) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /** A finger put down at (x0, y0) of the view's own pixels and lifted at (x1, y1), given to the screen's window as a touch is. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, at[0] + x1, at[1] + y1, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
    }

    /** The texts a user can see on the screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Saves a picture of the screen as a PNG. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
