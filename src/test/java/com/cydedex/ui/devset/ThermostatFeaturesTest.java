/*
 * Robolectric tests for the thermostat pages reached from device settings, each checked against
 * the fields the in-process cloud stores. openFeature sets a single capability bit so the wanted
 * page is the only item row, then taps it. row and pickTimes act on the fragment that
 * DevsetRun.top reports on top, so they must run only once that page is showing. The first test
 * covers Z-Smart, temperature protection, backlight and usage data, reopening pages to read state
 * back from the cloud. The second test adds, moves and deletes a schedule point, and checks the
 * points both as the cloud's set-point string and as the text the TimePointView draws.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.support.widget.timeview.TimePointView;
import com.cydedex.ui.devset.thermostat.ThermostatBackLightFragment;
import com.cydedex.ui.devset.thermostat.ThermostatScheduleAddFragment;
import com.cydedex.ui.devset.thermostat.ThermostatScheduleFragment;
import com.cydedex.ui.devset.thermostat.ThermostatTemperatureProtectFragment;
import com.cydedex.ui.devset.thermostat.ThermostatUsageDataFragment;
import com.cydedex.ui.devset.thermostat.ThermostatZSmartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** The thermostat pages of the device settings (features 26 to 30). */
@RunWith(RobolectricTestRunner.class)
public class ThermostatFeaturesTest {

    /**
     * The long shift sets exactly one bit, so slot 27 gives 134217728. That page becomes the only
     * row, at index 0.
     */
    static Activity openFeature(MainActivity home, String id, int slot) {
        AppRunner.cloud().setDeviceField(id, "capacity_setting_item", 1L << slot);
        return DevsetRun.tapRow(DevsetRun.openSettings(home, id), R.id.items_conatiner, 0);
    }

    /**
     * The id must name a TextTextItemView in the top fragment's view, or the cast fails.
     */
    static TextTextItemView row(Activity screen, int id) {
        return (TextTextItemView) DevsetRun.top(screen).getView().findViewById(id);
    }

    /** On the time page now on top: sets the start (and, if given, the end) and saves. */
    static void pickTimes(Activity screen, int fromMinutes, int toMinutes) {
        TimePicker picker = DevsetRun.top(screen).getView().findViewById(R.id.time_picker);
        picker.setCurrentHour(fromMinutes / 60);
        picker.setCurrentMinute(fromMinutes % 60);
        if (toMinutes >= 0) {
            row(screen, R.id.item_to).performClick();
            picker.setCurrentHour(toMinutes / 60);
            picker.setCurrentMinute(toMinutes % 60);
        }
        DevsetRun.tapIn(screen, R.id.text_right);
    }

    @Test
    public void zSmartProtectionAndBacklightChangeTheThermostat() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("thermoset@example.com");
        cloud.bindDevice(cloud.userIdOf("thermoset@example.com"), "THERM1", 19, "Hall thermostat");
        // The sleep and backlight ranges differ, so later checks can tell which stored range an
        // editor started from. temp_bound_switch 0 starts with both bounds off.
        cloud.setDeviceField("THERM1", "sleep_time", "22:00-07:00");
        cloud.setDeviceField("THERM1", "backlight_time", "21:00-06:00");
        cloud.setDeviceField("THERM1", "high_bound_temp", 85);
        cloud.setDeviceField("THERM1", "temp_bound_switch", 0);

        // Z-Smart: schedule learning on; auto away on shows the sleep time, set to 23:30–07:00.
        Activity screen = openFeature(home, "THERM1", 27);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatZSmartFragment);
        row(screen, R.id.schedule_learning_view).getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        assertEquals(1, cloud.deviceFields("THERM1").get("schedule_learning").getAsInt());
        // The sleep-time row stays hidden until auto away is turned on.
        assertEquals(View.GONE, DevsetRun.top(screen).getView().findViewById(R.id.sleep_time_container).getVisibility());
        row(screen, R.id.auto_away_view).getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        assertEquals(1, cloud.deviceFields("THERM1").get("auto_power").getAsInt());
        assertEquals(View.VISIBLE, DevsetRun.top(screen).getView().findViewById(R.id.sleep_time_container).getVisibility());
        DevsetRun.tapIn(screen, R.id.sleep_time_view);
        // The start moves to 23:30, and -1 keeps the stored end, so the cloud then holds
        // "23:30-07:00".
        pickTimes(screen, 23 * 60 + 30, -1);
        assertEquals("23:30-07:00", cloud.deviceFields("THERM1").get("sleep_time").getAsString());
        assertTrue(DevsetRun.top(screen) instanceof ThermostatZSmartFragment);
        assertEquals("23:30-07:00", row(screen, R.id.sleep_time_view).getValueView().getText().toString());

        // Temperature protection: the highest bound on shows its row with the stored bound.
        screen = openFeature(home, "THERM1", 28);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatTemperatureProtectFragment);
        assertEquals(View.GONE, row(screen, R.id.highest_temperature_set_view).getVisibility());
        row(screen, R.id.highest_temperature_switch_view).getLoadingSwitchView().performClick();
        // The lowest is tapped on too once the cloud holds the first change, before its reply is
        // shown (replies run only when the screen settles): both bounds end on.
        long end = System.currentTimeMillis() + 15000;
        while (cloud.deviceFields("THERM1").get("temp_bound_switch").getAsInt() != 1 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // The set row is still hidden because the first reply has not been shown yet.
        assertEquals(View.GONE, row(screen, R.id.highest_temperature_set_view).getVisibility());
        row(screen, R.id.lowest_temperature_switch_view).getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        assertEquals(3, cloud.deviceFields("THERM1").get("temp_bound_switch").getAsInt());
        assertEquals(View.VISIBLE, row(screen, R.id.highest_temperature_set_view).getVisibility());
        assertEquals(View.VISIBLE, row(screen, R.id.lowest_temperature_set_view).getVisibility());
        // The stored high_bound_temp of 85 is shown as "85°".
        assertEquals("85°", row(screen, R.id.highest_temperature_set_view).getValueView().getText().toString());
        // Reopening the page reads both bounds back from the cloud, and each switch shows 1.
        screen = openFeature(home, "THERM1", 28);
        assertEquals(1, row(screen, R.id.highest_temperature_switch_view).getLoadingSwitchView().getSwitchState());
        assertEquals(1, row(screen, R.id.lowest_temperature_switch_view).getLoadingSwitchView().getSwitchState());

        // Backlight: low brightness 20:00–06:30.
        screen = openFeature(home, "THERM1", 30);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatBackLightFragment);
        // The backlight row shows the stored backlight range, 21:00-06:00, not the sleep time.
        assertEquals("21:00-06:00", row(screen, R.id.item_low_bright_time).getKeyView().getText().toString());
        DevsetRun.tapIn(screen, R.id.item_low_bright_time);
        // the editor starts on the stored backlight range, not the sleep time
        assertEquals(21, (int) ((TimePicker) DevsetRun.top(screen).getView().findViewById(R.id.time_picker)).getCurrentHour());
        // 20*60 = 1200 gives 20:00, and 6*60+30 = 390 gives 06:30.
        pickTimes(screen, 20 * 60, 6 * 60 + 30);
        assertEquals("20:00-06:30", cloud.deviceFields("THERM1").get("backlight_time").getAsString());
        assertEquals("20:00-06:30", row(screen, R.id.item_low_bright_time).getKeyView().getText().toString());
        // The app's own copy keeps the sleep time and takes the new backlight time.
        com.cydedex.data.device.DeviceItem kept = com.cydedex.helper.DeviceManager.getInstance().getDevice("THERM1");
        assertEquals("23:30-07:00", kept.sleep_time);
        assertEquals("20:00-06:30", kept.backlight_time);

        // Usage data: the days the thermostat reported.
        cloud.addThermostatUsage("THERM1", 2026, 12, 1, 240, 0, 60, 0);
        screen = openFeature(home, "THERM1", 29);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatUsageDataFragment);
        assertEquals(1, ((ListView) DevsetRun.top(screen).getView().findViewById(R.id.list_view)).getAdapter().getCount());
    }
    @Test
    public void theDaySchedulePointsAreAddedDeletedAndSwitchedOff() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("thermopoints@example.com");
        cloud.bindDevice(cloud.userIdOf("thermopoints@example.com"), "THERM2", 19, "Den thermostat");
        // Scheduling starts on, so the point view is visible until the switch at the end turns it
        // off.
        cloud.setDeviceField("THERM2", "schedule_on", 1);

        Activity screen = openFeature(home, "THERM2", 26);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatScheduleFragment);
        TimePointView points = DevsetRun.top(screen).getView().findViewById(R.id.time_point_view);
        // No point has been added yet, so the view draws no text.
        assertTrue(SensorHistoryTest.drawn(points).isEmpty());

        // Add: Wednesday 07:30, cool to 71 °F.
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(1);
        AppRunner.settle(1000);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatScheduleAddFragment);
        DevsetRun.tapIn(screen, R.id.tv_wed);
        TimePicker picker = DevsetRun.top(screen).getView().findViewById(R.id.time_picker);
        picker.setCurrentHour(7);
        picker.setCurrentMinute(30);
        DevsetRun.tapIn(screen, R.id.iv_add);
        // The two taps on iv_add bring the set temperature to the 71 that the cloud then holds.
        DevsetRun.tapIn(screen, R.id.iv_add);
        DevsetRun.tapIn(screen, R.id.text_right);
        // 4770 is 3*1440 + 7*60 + 30, which is the Wednesday tap and 07:30 counted in minutes of
        // the week, paired with 71.
        assertEquals("[4770,71]", cloud.thermostatSetPoints("THERM2", 0));
        assertTrue(DevsetRun.top(screen) instanceof ThermostatScheduleFragment);
        AppRunner.layout(screen);
        assertEquals(java.util.Collections.singletonList("71"), SensorHistoryTest.drawn(points));
        // The edit button opens the points editor; back returns to the schedule.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        DevsetRun.top(screen).onCreateOptionsMenu(menu, screen.getMenuInflater());
        DevsetRun.top(screen).onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(2) != null && menu.findItem(2).isVisible());
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(2);
        AppRunner.settle(1000);
        assertTrue(DevsetRun.top(screen) instanceof com.cydedex.ui.devset.thermostat.ThermostatScheduleEditFragment);
        screen.onBackPressed();
        AppRunner.settle(1000);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatScheduleFragment);

        // Tap the point → move it to 08:00; only the moved point stays.
        com.cydedex.thermostat.HomeRows.touch(points, (7 * 60 + 30) / 1440f * points.getWidth() * 2, 3.5f * points.getHeight() / 7);
        AppRunner.settle(1000);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatScheduleAddFragment);
        picker = DevsetRun.top(screen).getView().findViewById(R.id.time_picker);
        picker.setCurrentHour(8);
        picker.setCurrentMinute(0);
        DevsetRun.tapIn(screen, R.id.text_right);
        // 4800 is 3*1440 + 480, so the point moved to 08:00 and no second point was added.
        assertEquals("[4800,71]", cloud.thermostatSetPoints("THERM2", 0));

        // Tap the point → delete it.
        com.cydedex.thermostat.HomeRows.touch(points, 8 * 60 / 1440f * points.getWidth() * 2, 3.5f * points.getHeight() / 7);
        AppRunner.settle(1000);
        assertTrue(DevsetRun.top(screen) instanceof ThermostatScheduleAddFragment);
        DevsetRun.tapIn(screen, R.id.button_delete);
        DevsetRun.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // Deleting needs the confirm dialog's positive button, and the set-point list is then
        // empty.
        assertEquals("[]", cloud.thermostatSetPoints("THERM2", 0));
        AppRunner.layout(screen);
        assertTrue(SensorHistoryTest.drawn(points).isEmpty());

        // Scheduling off hides the points.
        row(screen, R.id.item_schedule).getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        assertEquals(0, cloud.deviceFields("THERM2").get("schedule_on").getAsInt());
        assertEquals(View.GONE, points.getVisibility());
    }
}
