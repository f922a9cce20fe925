/*
 * Tests the order and the schedules of scene modes. The first test moves the first mode down on
 * the order screen, then checks the modes list and the stored order. The second adds, edits and
 * deletes a mode schedule under two non-UTC default time zones. It checks that the cloud keeps
 * times and weekdays shifted to UTC. Schedule pages are ScheduleAddFragment instances on the modes
 * screen, reached through HomeRun.shown, and each tap is followed by a settle before the cloud is
 * read.
 */
package com.cydedex.ui.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.sensor.Home;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SceneOrderAndScheduleTest {

    static Activity openModes(String email, String[] user) {
        // Opens the home with no devices bound; the setup only keeps the user id in user[0] for
        // the caller.
        Activity home = Home.open(email, u -> user[0] = u);
        return AppRunner.tap(home, R.id.container_scene_mode);
    }

    /** Taps a view of the schedule page shown on top. */
    static void tapOnSchedulePage(Activity modes, int id) {
        HomeRun.shown((FragmentActivity) modes, ScheduleAddFragment.class).getView().findViewById(id).performClick();
        AppRunner.settle(1500);
    }

    @Test
    public void theModesAreReorderedAndTheListFollowsTheSavedOrder() {
        Activity modes = openModes("order@example.com", new String[1]);
        List<String> before = AppRunner.visibleTexts(modes);
        assertTrue(before.toString(), before.indexOf("Away") < before.indexOf("Home"));

        shadowOf(modes).clickMenuItem(12);
        Activity order = AppRunner.follow(modes);
        assertEquals(SceneModeOrderEditActivity.class, order.getClass());
        ListView rows = order.findViewById(R.id.lv_mode_order);
        // the first row can't move up: its Up word hides with its picture; a tap on Down moves it
        AppRunner.layout(order);
        AppRunner.settle(300);
        assertNull(com.cydedex.ui.sensor.Home.find(rows.getChildAt(0), "Up"));
        com.cydedex.ui.sensor.Home.find(rows.getChildAt(0), "Down").performClick();
        AppRunner.tap(order, R.id.text_right);
        assertTrue(order.isFinishing());

        List<String> after = AppRunner.visibleTexts(modes);
        assertTrue(after.toString(), after.indexOf("Home") < after.indexOf("Away"));
        // Before the move, Away was at index 0 and Home at index 1. Moving Away down stores the
        // index order "1,0".
        assertEquals("1,0", AppSettings.getString(SceneModeStore.KEY_MODE_ORDER, ""));
    }

    @Test
    public void aModeScheduleIsAddedInLocalTimeChangedAndDeleted() {
        // Five hours behind UTC: Sunday 21:00 here is Monday 02:00 for the cloud.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        CloudServer cloud = AppRunner.cloud();
        String[] user = new String[1];
        Activity modes = openModes("schedules@example.com", user);
        SceneModeSetTest.clickRow(modes, "Away");
        modes.findViewById(R.id.item_add_schedule).performClick();
        AppRunner.settle(1500);

        tapOnSchedulePage(modes, R.id.tv_date_sun);
        TimePicker picker = HomeRun.shown((FragmentActivity) modes, ScheduleAddFragment.class).getView().findViewById(R.id.time_picker);
        picker.setCurrentHour(21);
        picker.setCurrentMinute(0);
        tapOnSchedulePage(modes, R.id.text_right);
        JsonObject s = cloud.modeSchedules(user[0]).get(0);
        assertEquals(0, s.get("mode").getAsInt());
        // Sunday 21:00 at GMT-05:00 is stored as Monday 02:00. The expected text has no zero
        // padding, hence "2:0".
        assertEquals("2:0", s.get("start_time").getAsString());
        // repeat_day is a bit mask with Monday as bit 1, so the shifted Sunday becomes 2.
        assertEquals(1 << 1, s.get("repeat_day").getAsInt());

        // Opened again, the schedule shows in local time; Saturday is added.
        SceneModeSetTest.clickRow(modes, "2:0");
        assertTrue(HomeRun.shown((FragmentActivity) modes, ScheduleAddFragment.class).getView().findViewById(R.id.tv_date_sun).isSelected());
        tapOnSchedulePage(modes, R.id.tv_date_sat);
        tapOnSchedulePage(modes, R.id.text_right);
        // Saturday 21:00 local is Sunday 02:00 in UTC, which is bit 0, so the mask becomes 2 | 1 =
        // 3.
        assertEquals((1 << 1) | 1, cloud.modeSchedules(user[0]).get(0).get("repeat_day").getAsInt());

        SceneModeSetTest.clickRow(modes, "2:0");
        tapOnSchedulePage(modes, R.id.button_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(1500);
        assertTrue(cloud.modeSchedules(user[0]).isEmpty());
        assertTrue(AppRunner.visibleTexts(modes).toString(), !AppRunner.visibleTexts(modes).contains("2:0"));

        // Five and a half hours ahead: Monday 08:00 here is Monday 02:30 for the cloud.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        modes.findViewById(R.id.item_add_schedule).performClick();
        AppRunner.settle(1500);
        tapOnSchedulePage(modes, R.id.tv_date_mon);
        picker = HomeRun.shown((FragmentActivity) modes, ScheduleAddFragment.class).getView().findViewById(R.id.time_picker);
        picker.setCurrentHour(8);
        picker.setCurrentMinute(0);
        tapOnSchedulePage(modes, R.id.text_right);
        // The shift stays within Monday, so the mask is still 2 while the time gains its half
        // hour.
        assertEquals("2:30", cloud.modeSchedules(user[0]).get(0).get("start_time").getAsString());
        assertEquals(1 << 1, cloud.modeSchedules(user[0]).get(0).get("repeat_day").getAsInt());
    }
}
