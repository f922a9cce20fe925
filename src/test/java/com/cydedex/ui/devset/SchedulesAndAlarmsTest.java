/*
 * Checks weekly schedules, per-mode alarm switches and the emergency alarm screen; each test seeds
 * the cloud server first, then asserts both the stored data and what the screens show. The
 * schedule tests open ScheduleActivity from the settings grid and ScheduleEditActivity from it.
 * The edit screen's result must be handed back with DevsetRun.returnResult before the schedule
 * screen updates. The mode test starts DeviceModeSettingActivity directly with the device item
 * from DeviceManager and finds each mode's page by its mode_type argument. The emergency test sets
 * an urgent time on the login record so that an alarm push opens EmergencyFragment.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.CustomTimePicker;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.InformationActivity;
import com.cydedex.ui.devset.modesetting.DeviceModeSettingActivity;
import com.cydedex.ui.devset.modesetting.ModeSettingFragment;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.devset.schedule.ScheduleBaseFragment;
import com.cydedex.ui.devset.schedule.ScheduleEditActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.cloud.CloudServer;

/** Weekly schedules, the alarm modes of a device, and the emergency alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesAndAlarmsTest {

    @Test
    public void aWeeklyAnswerScheduleIsAddedShownAndSwitchedOff() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("schedule@example.com");
        cloud.bindDevice(cloud.userIdOf("schedule@example.com"), "BELL01", 3, "Front bell");
        // Only bit 10 is set, so the schedule item is grid row 0.
        cloud.setDeviceField("BELL01", "capacity_setting_item", 1L << 10);

        Activity settings = DevsetRun.openSettings(home, "BELL01");
        Activity schedule = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertEquals(ScheduleActivity.class, schedule.getClass());
        TextTextItemView enable = (TextTextItemView) schedule.findViewById(R.id.item_schedule_switch);
        // Switch state 0 means off and 1 means on in these checks; a device with no schedule
        // starts off.
        assertEquals(0, enable.getLoadingSwitchView().getSwitchState());

        // Add: Monday, 08:00 to 18:30.
        Activity edit = AppRunner.tap(schedule, R.id.item_schedule_add);
        assertEquals(ScheduleEditActivity.class, edit.getClass());
        AppRunner.tap(edit, R.id.tv_date_mon);
        CustomTimePicker picker = (CustomTimePicker) edit.findViewById(R.id.time_picker);
        // The picker edits one row at a time, at first the turn-off row, so 8:00 lands there;
        // tapping item_turn_on moves it to that row for 18:30.
        picker.setCurrentTime(8, 0);
        AppRunner.tap(edit, R.id.item_turn_on);
        picker.setCurrentTime(18, 30);
        // each row shows its own time
        assertEquals("8:00 AM", ((TextTextItemView) edit.findViewById(R.id.item_turn_off)).getValueView().getText().toString());
        assertEquals("6:30 PM", ((TextTextItemView) edit.findViewById(R.id.item_turn_on)).getValueView().getText().toString());
        AppRunner.tap(edit, R.id.text_right);
        assertTrue(edit.isFinishing());
        JsonArray stored = cloud.deviceSchedule("BELL01", 8);
        assertEquals(1, stored.size());
        JsonObject slice = stored.get(0).getAsJsonObject();
        assertEquals("08:00", slice.get("off_at").getAsString());
        assertEquals("18:30", slice.get("on_at").getAsString());
        // Monday alone is stored as bit 1 of repeat_day, value 2.
        assertEquals(1 << 1, slice.get("repeat_day").getAsInt());
        // The schedule screen turns its switch on only once the edit screen's result is handed
        // back.
        DevsetRun.returnResult(schedule, edit);
        assertEquals(1, enable.getLoadingSwitchView().getSwitchState());

        // Reopened, the schedule shows one day; switching it off clears it in the cloud.
        Activity again = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        TextTextItemView enable2 = (TextTextItemView) again.findViewById(R.id.item_schedule_switch);
        assertEquals(1, enable2.getLoadingSwitchView().getSwitchState());
        // The summary row reads the days-count string formatted with 1.
        assertTrue(AppRunner.visibleTexts(again).contains(again.getString(R.string.txt_schedule_days_count, 1)));
        enable2.getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        // Switching off empties the stored schedule rather than keeping it as disabled.
        assertEquals(0, cloud.deviceSchedule("BELL01", 8).size());
        assertEquals(0, enable2.getLoadingSwitchView().getSwitchState());
    }

    @Test
    public void aScheduleWithoutADayIsNotSaved() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("noday@example.com");
        cloud.bindDevice(cloud.userIdOf("noday@example.com"), "BELL02", 3, "Back bell");
        cloud.setDeviceField("BELL02", "capacity_setting_item", 1L << 10);

        Activity schedule = DevsetRun.tapRow(DevsetRun.openSettings(home, "BELL02"), R.id.items_conatiner, 0);
        Activity edit = AppRunner.tap(schedule, R.id.item_schedule_add);
        AppRunner.tap(edit, R.id.text_right);
        // Without a day the edit screen stays open, shows the pick-a-day toast and sends nothing
        // to the cloud.
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.tip_device_set_notify_schedule_seldate_tip),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(0, cloud.deviceSchedule("BELL02", 8).size());
    }

    /**
     * Finds a mode page among all fragments by its mode_type argument, 0 for Away and 1 for Home;
     * both pages exist at once, so the top fragment would not do.
     */
    private static ModeSettingFragment page(Activity modes, int modeType) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) modes).getSupportFragmentManager().getFragments()) {
            if (f instanceof ModeSettingFragment && f.getArguments().getInt("mode_type") == modeType) {
                return (ModeSettingFragment) f;
            }
        }
        throw new AssertionError("no page for mode " + modeType);
    }

    /**
     * The row with this id on the page of that mode.
     */
    private static TextTextItemView row(Activity modes, int modeType, int id) {
        return (TextTextItemView) page(modes, modeType).getView().findViewById(id);
    }

    @Test
    public void eachAlarmModeKeepsItsOwnSwitchesForTheDevice() {
        CloudServer cloud = AppRunner.cloud();
        // The account and device are made before sign-in, so the device list loaded at login
        // already holds the device.
        String user = cloud.addAccount("modes@example.com", "secret12");
        cloud.bindDevice(user, "CAMM01", 2, "Garage");
        // device_on 1 and alarm_push 0 are the device's own fields, kept apart from the per-mode
        // values checked below.
        cloud.setDeviceField("CAMM01", "device_on", 1);
        cloud.setDeviceField("CAMM01", "alarm_push", 0);
        MainActivity home = AppRunner.loginAndOpenHome("modes@example.com", "secret12");
        com.cydedex.data.device.DeviceItem item = com.cydedex.helper.DeviceManager.getInstance().getDevice("CAMM01");

        Intent intent = new Intent(home, DeviceModeSettingActivity.class).putExtra("extra_device_item", item);
        Activity modes = AppRunner.start(DeviceModeSettingActivity.class, intent);
        AppRunner.layout(modes);
        // Away (0) and Home (1) pages; a switch the device lacks is hidden.
        assertEquals(android.view.View.GONE, row(modes, 0, R.id.item_mode_light_switch).getVisibility());
        assertEquals(0, row(modes, 0, R.id.item_mode_alarm_push).getLoadingSwitchView().getSwitchState());
        row(modes, 0, R.id.item_mode_alarm_push).getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        // The tap stores the Away value in the cloud's mode settings for this user and device.
        assertEquals(1, cloud.modeSettings(user, 0, "CAMM01").get("alarm_push").getAsInt());
        // Home is in force, so the device itself keeps notifications off.
        assertEquals(0, cloud.deviceFields("CAMM01").get("alarm_push").getAsInt());

        // A fresh screen with the same intent reads the values back: Away keeps 1 while Home still
        // has 0.
        Activity again = AppRunner.start(DeviceModeSettingActivity.class, intent);
        AppRunner.layout(again);
        assertEquals(1, row(again, 0, R.id.item_mode_alarm_push).getLoadingSwitchView().getSwitchState());
        assertEquals(0, row(again, 1, R.id.item_mode_alarm_push).getLoadingSwitchView().getSwitchState());
    }

    @Test
    public void anEmergencyAlarmSoundsUntilItIsReleased() {
        CloudServer cloud = AppRunner.cloud();
        // Every media source the shadow player sees reports a 500 ms duration and no preparation
        // delay, so the alarm sound can be prepared in the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        String user = cloud.addAccount("urgent@example.com", "secret12");
        long now = System.currentTimeMillis() / 1000;
        // An urgent_time on the login record puts the account in an emergency; login copies it
        // into key_urgent_time.
        cloud.setLoginField(user, "urgent_time", now);
        cloud.bindDevice(user, "HUBE01", 4, "Alarm hub");
        MainActivity home = AppRunner.loginAndOpenHome("urgent@example.com", "secret12");
        assertEquals(now, PreferenceHelper2.getLong("key_urgent_time", 0));

        // The push (a panic button, type 19) while the account is in an emergency opens the alarm screen.
        PushAlarmInfo push = new PushAlarmInfo();
        push.alarm_type = 19;
        push.dev_id = "HUBE01";
        // now / 86400 * 86400 drops to the start of the current GMT day; adding (23 * 60 + 8) * 60
        // + 15 = 83295 seconds gives 23:08:15, shown as 11:08:15 PM.
        push.create_time = now / 86400 * 86400 + (23 * 60 + 8) * 60 + 15; // 23:08:15 GMT, in seconds
        Activity alarm = AppRunner.follow(AppRunner.start(InformationActivity.class,
                new Intent(home, InformationActivity.class).putExtra("alarm_info", push)));
        assertTrue(DevsetRun.top(alarm) instanceof EmergencyFragment);
        assertTrue(AppRunner.visibleTexts(alarm).contains("Alarm hub"));
        assertTrue(AppRunner.visibleTexts(alarm).contains("11:08:15 PM"));
        // The alarm also runs the vibrator, checked through its shadow.
        android.os.Vibrator vibrator = (android.os.Vibrator) alarm.getSystemService(android.content.Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Back does not close it; releasing clears the emergency in the cloud and stops the alarm.
        alarm.onBackPressed();
        assertFalse(alarm.isFinishing());
        AppRunner.tap(alarm, R.id.release_emergency_state);
        assertTrue(alarm.isFinishing());
        // Both copies of the emergency are cleared: urgent_time leaves the cloud profile, and the
        // local key reads 0, its default when unset.
        assertFalse(cloud.profile(user).has("urgent_time"));
        assertEquals(0, PreferenceHelper2.getLong("key_urgent_time", 0));
    }
}
