/*
 * Tests three lamp screens reached from the device settings: the light schedule and its time
 * editor, the sunrise and sunset times, and the night light with its colour and timer. openFeature
 * seeds LAMP3 with a capacity mask and stored times, opens its settings and follows the feature at
 * a grid position. returnResult hands an editor's result back to the page that opened it, and
 * pickTime sets a time through a row and the time picker. Each test uses its own account, and
 * saved values are read back from CloudServer.
 */
package com.cydedex.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.ui.sensor.Home;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LightSchedulesTest {

    /** A lamp whose settings list the night light (0), the light schedule (1) and the sunrise/sunset times (2). */
    static Activity openFeature(String email, int position) {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open(email, user -> {
            cloud.bindDevice(user, "LAMP3", 15, "Garden lamp");
            // The capacity mask has three bits set; the times seeded below are what the screens
            // show before any edit, and the night light test relies on light_to staying 06:00.
            cloud.setDeviceField("LAMP3", "capacity_setting_item", (1 << 5) | (1 << 9) | (1 << 22));
            cloud.setDeviceField("LAMP3", "light_schedule", 0);
            cloud.setDeviceField("LAMP3", "light_from", "22:00");
            cloud.setDeviceField("LAMP3", "light_to", "06:00");
            cloud.setDeviceField("LAMP3", "sunrise", "06:30");
            cloud.setDeviceField("LAMP3", "sunset", "19:00");
        });
        Activity settings = Home.tapRow(home, "Garden lamp");
        GridView features = settings.findViewById(R.id.items_conatiner);
        LightControlTest.clickItem(features, position);
        return AppRunner.follow(settings);
    }

    static void returnResult(Activity caller, Activity callee) {
        assertTrue(callee.isFinishing());
        // The result is delivered by hand through the shadow from the callee's result code and
        // intent, since the caller only sees it once it is received.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        AppRunner.settle(1000);
    }

    /** Taps a time row, then turns the picker to this time. */
    static void pickTime(Activity screen, int row, int hour, int minute) {
        screen.findViewById(row).performClick();
        ((CustomTimePicker) screen.findViewById(R.id.time_picker)).setCurrentTime(hour, minute);
        AppRunner.settle(300);
    }

    @Test
    public void theLightScheduleIsSwitchedOnAndItsTimesSaved() {
        CloudServer cloud = AppRunner.cloud();
        Activity schedule = openFeature("lamps@example.com", 1);
        assertEquals(LightScheduleActivity.class, schedule.getClass());
        // With light_schedule seeded 0 the editor row starts GONE; it is tapped only after the
        // switch has set the field to 1.
        assertEquals(View.GONE, schedule.findViewById(R.id.sunrise_schedule_item).getVisibility());
        // The title and the switch's label name the page; the switch shows.
        assertEquals(2, java.util.Collections.frequency(AppRunner.visibleTexts(schedule), schedule.getString(R.string.light_schedule)));
        View lightSwitch = ((TextTextItemView) schedule.findViewById(R.id.switch_content)).getLoadingSwitchView();
        assertEquals(View.VISIBLE, lightSwitch.getVisibility());
        lightSwitch.performClick();
        AppRunner.settle(1500);
        assertEquals(1, cloud.deviceFields("LAMP3").get("light_schedule").getAsInt());

        Activity edit = AppRunner.tap(schedule, R.id.sunrise_schedule_item);
        assertEquals(LightScheduleSetActivity.class, edit.getClass());
        pickTime(edit, R.id.item_turn_on, 18, 30);
        pickTime(edit, R.id.item_turn_off, 6, 15);
        AppRunner.tap(edit, R.id.text_right);
        returnResult(schedule, edit);
        // The first entry of the cloud's schedule list under 16 holds the saved pair.
        JsonObject saved = cloud.deviceSchedule("LAMP3", 16).get(0).getAsJsonObject();
        assertEquals("18:30", saved.get("on_at").getAsString());
        assertEquals("06:15", saved.get("off_at").getAsString());
        List<String> shown = AppRunner.visibleTexts(schedule);
        // Saved as 18:30 and 06:15, the times are shown in twelve-hour form as 6:30 PM and 6:15
        // AM.
        assertTrue(shown.toString(), shown.contains("6:15 AM") && shown.contains("6:30 PM"));

        // Opened again, the screen shows the saved times and hands them to the editor.
        Activity again = AppRunner.start(LightScheduleActivity.class, schedule.getIntent());
        // Started again from the same intent, the new screen's visible texts must equal the old
        // ones entry for entry, order included.
        assertEquals(shown.toString(), AppRunner.visibleTexts(again).toString());
        AppRunner.tap(again, R.id.text_left);
        assertTrue(again.isFinishing());
    }

    @Test
    public void equalOnAndOffTimesAreRefused() {
        Activity schedule = openFeature("equal@example.com", 1);
        ((TextTextItemView) schedule.findViewById(R.id.switch_content)).getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        // The schedule is captured as a string after the switch is on, so any write from the
        // refused save would change it.
        String before = AppRunner.cloud().deviceSchedule("LAMP3", 16).toString();
        Activity edit = AppRunner.tap(schedule, R.id.sunrise_schedule_item);
        pickTime(edit, R.id.item_turn_on, 7, 0);
        pickTime(edit, R.id.item_turn_off, 7, 0);
        AppRunner.tap(edit, R.id.text_right);
        // Equal times keep the editor open instead of finishing it, and the unequal-times tip is
        // shown as a toast.
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.tip_device_set_notify_schedule_valid_unequal_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(before, AppRunner.cloud().deviceSchedule("LAMP3", 16).toString());
    }

    @Test
    public void theNightVisionLightsTimesAreShownAndSaved() {
        CloudServer cloud = AppRunner.cloud();
        Activity times = openFeature("sunset@example.com", 2);
        assertEquals(LightNightVisionScheduleActivity.class, times.getClass());
        List<String> shown = AppRunner.visibleTexts(times);
        // The seeded 06:30 and 19:00 show as 6:30 AM and 7:00 PM.
        assertTrue(shown.toString(), shown.contains("6:30 AM") && shown.contains("7:00 PM"));

        Activity edit = AppRunner.tap(times, R.id.sunrise_schedule_item);
        // The editor's "on" row holds the sunrise, its "off" row the sunset.
        pickTime(edit, R.id.item_turn_off, 19, 45);
        AppRunner.tap(edit, R.id.text_right);
        returnResult(times, edit);
        JsonObject d = cloud.deviceFields("LAMP3");
        assertEquals(d.toString(), "06:30", d.get("sunrise").getAsString());
        assertEquals("19:45", d.get("sunset").getAsString());
        shown = AppRunner.visibleTexts(times);
        assertTrue(shown.toString(), shown.contains("6:30 AM") && shown.contains("7:45 PM"));
        // the page's title and its way back
        assertTrue(shown.contains(times.getString(R.string.light_night_vision_schedule)));
        AppRunner.tap(times, R.id.text_left);
        assertTrue(times.isFinishing());
    }

    @Test
    public void theNightLightTakesAColourAndATimer() {
        CloudServer cloud = AppRunner.cloud();
        Activity night = openFeature("nightlight@example.com", 0);
        AppRunner.tap(night, R.id.ll_light_color_green);
        // Green is expected to be light_color 1 and to mark its own view as selected.
        assertEquals(1, cloud.deviceFields("LAMP3").get("light_color").getAsInt());
        assertTrue(night.findViewById(R.id.ll_light_color_green).isSelected());

        // The timer panel puts the light in timer mode with its stored times at once.
        AppRunner.tap(night, R.id.tv_light_mode_timer);
        assertEquals(1, cloud.deviceFields("LAMP3").get("light_mode").getAsInt());
        // The night light screen has its own rows and picker, so no editor opens; only the on time
        // changes, and light_to keeps the seeded 06:00.
        pickTime(night, R.id.item_turn_on, 21, 30);
        AppRunner.tap(night, R.id.btn_confirm);
        JsonObject d = cloud.deviceFields("LAMP3");
        assertEquals("21:30", d.get("light_from").getAsString());
        assertEquals("06:00", d.get("light_to").getAsString());
    }
}
