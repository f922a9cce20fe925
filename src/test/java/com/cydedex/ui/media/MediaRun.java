package com.cydedex.ui.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.Splash;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

/** Opens the home with a camera bound to a new account and opens the camera's screens from its row. */
public final class MediaRun {
    private MediaRun() {
    }

    /** A camera as it reports itself: new platform, live (bit 0), SD card (bit 1) and cloud (bit 2) capable. */
    public static void bindCamera(String email, String physicalId, int type, String name) {
        CloudServer cloud = AppRunner.cloud();
        String userId = cloud.userIdOf(email);
        cloud.bindDevice(userId, physicalId, type, name);
        cloud.setDeviceField(physicalId, "is_new", 1);
        cloud.setDeviceField(physicalId, "device_capacity_func", 7);
    }

    /** Signs up, binds the camera to the account, signs in and opens the home, as a user would. */
    public static MainActivity homeWithCamera(String email, String physicalId, int type, String name) {
        CloudServer cloud = AppRunner.cloud();
        cloud.addAccount(email, "secret12");
        bindCamera(email, physicalId, type, name);
        return AppRunner.loginAndOpenHome(email, "secret12");
    }

    /** Taps a button (ll_play_live, ll_play_back) of the device row showing this name and follows the screen it opens. */
    public static Activity tapRow(Activity home, String name, int buttonId) {
        List<View> lists = new ArrayList<>();
        find(home.getWindow().getDecorView(), R.id.dev_list, lists);
        ListView list = (ListView) lists.get(0);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            List<View> names = new ArrayList<>();
            findText(row, name, names);
            if (!names.isEmpty()) {
                row.findViewById(buttonId).performClick();
                AppRunner.settle(1500);
                return AppRunner.follow(home);
            }
        }
        throw new AssertionError("no device row " + name + " among " + adapter.getCount());
    }

    static void findText(View v, String text, List<View> out) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                findText(g.getChildAt(i), text, out);
            }
        }
    }

    static void find(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                find(g.getChildAt(i), id, out);
            }
        }
    }

    /** A control that a media view builds in code and keeps in a field, as the user sees and taps it. */
    public static View control(Object view, String field) {
        try {
            java.lang.reflect.Field f = view.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (View) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of a class or its parents (the player a play screen holds). */
    public static Object field(Object owner, String field) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the parent
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + field);
    }

    /** What the app's gallery holds now. */
    public static List<com.cydedex.data.MediaItem> gallery() {
        final List<com.cydedex.data.MediaItem> out = new ArrayList<>();
        final boolean[] done = {false};
        com.cydedex.helper.MediaSaver.getInstance().queryMedia(data -> {
            out.addAll(data);
            done[0] = true;
        });
        for (int i = 0; i < 50 && !done[0]; i++) {
            AppRunner.settle(100);
        }
        return out;
    }

    /** Records a few seconds of the live view with the media bar's record button (start, stop) and waits for it in the gallery. */
    public static void recordClip(Activity play) {
        Object bar = play.findViewById(R.id.camera_media_view_port);
        control(bar, "mRecordButton").performClick();
        AppRunner.settle(2000);
        control(bar, "mRecordButton").performClick();
        com.cydedex.ui.login.LoginSteps.until(() -> !gallery().isEmpty());
    }

    /** Opens the home again from the launcher (with the stored login), reading the account's devices anew. */
    public static MainActivity reopenHome() {
        return (MainActivity) AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
    }

    /** The view lies over the picture's very pixels, all of it on the sideways screen. */
    public static void overThePicture(Activity page, View v) {
        View picture = page.findViewById(R.id.yuv_player_view);
        int[] at = new int[2];
        int[] pictureAt = new int[2];
        v.getLocationInWindow(at);
        picture.getLocationInWindow(pictureAt);
        assertArrayEquals(pictureAt, at);
        assertEquals(picture.getWidth(), v.getWidth());
        assertEquals(picture.getHeight(), v.getHeight());
        assertTrue(pictureAt[1] + " " + v.getWidth() + "x" + v.getHeight(), v.getHeight() > 0 && pictureAt[1] + v.getHeight() <= 1080);
    }
}
