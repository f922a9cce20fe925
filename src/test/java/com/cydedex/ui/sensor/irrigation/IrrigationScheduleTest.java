/*
 * Walks the add-schedule chain of the irrigation screen and checks what reaches the cloud. The
 * first test goes from the schedule tab's footer row through the zone-minutes screen, the
 * start-time and weekday screen and the naming step. It then renames and deletes the stored
 * schedule, reloading the tab each time. The second test checks that the chain refuses a step with
 * no zone time, no weekday, or a time that overlaps a seeded schedule. The static helpers find the
 * schedule list on the top fragment, reload the tab by switching away and back, and answer the
 * latest alert dialog.
 */
package com.cydedex.ui.sensor.irrigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.timepick.PickerView;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.sensor.Home;

import com.google.gson.JsonObject;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class IrrigationScheduleTest {

    /**
     * Reads the list from whichever fragment is last in the manager, so it follows the screen the
     * chain has reached.
     */
    static ListView scheduleList(Activity screen) {
        return (ListView) IrrigationSettingsTest.top(screen).getView().findViewById(R.id.list_view);
    }

    /** Leaves the schedule tab and comes back, which reloads the schedule list. */
    static void showScheduleTab(Activity screen) {
        AppRunner.tap(screen, R.id.riv_water);
        AppRunner.tap(screen, R.id.riv_schedule);
    }

    /** Lays the screen out at a phone's size, so lists show their current rows. */
    static java.util.List<String> shown(Activity screen) {
        AppRunner.layout(screen);
        return AppRunner.visibleTexts(screen);
    }

    @Test
    public void aScheduleIsAddedFromZonesTimeAndNameThenEditedAndDeleted() {
        // Five and a half hours ahead of UTC: 06:30 here is 01:00 for the cloud.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("schedules@example.com", user -> {
            cloud.bindDevice(user, "HUB6", 1, "Hub");
            cloud.addAccessory("HUB6", "TAP6", 25, "Meadow");
        });
        Activity screen = Home.tapRow(home, "Meadow");
        AppRunner.tap(screen, R.id.riv_schedule);
        // Keeps the list of the last IrrigationScheduleFragment2 found. If none is found, list
        // stays null and the first click below fails.
        ListView list = null;
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            list = f instanceof IrrigationScheduleFragment2 ? (ListView) f.getView().findViewById(R.id.list_view) : list;
        }

        // Add: the footer row → zones and minutes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRunner.settle(1500);
        Activity zones = AppRunner.follow(screen);
        // Row 1 is the second zone, which the cloud stores as hole_1.
        scheduleList(zones).performItemClick(null, 1, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((PickerView) ((RelativeLayout) picker.findViewById(R.id.time)).getChildAt(0)).setSelected(9);
        picker.findViewById(R.id.mTv_confirm).performClick();
        AppRunner.settle(500);
        assertTrue(AppRunner.visibleTexts(zones).contains(zones.getString(R.string.txt_schedule_mins, 10)));

        // → start time 6:30 AM on Monday and Wednesday → name.
        Activity time = AppRunner.tap(zones, R.id.mBt_submit);
        ViewGroup pickers = (ViewGroup) ((ViewGroup) time.findViewById(R.id.time_picker_contaner)).getChildAt(0);
        ((PickerView) pickers.getChildAt(0)).setSelected(6);
        ((PickerView) pickers.getChildAt(1)).setSelected(30);
        ((PickerView) pickers.getChildAt(2)).setSelected(0);
        HomeRows.touch(pickers.getChildAt(2), 10, 10);
        AppRunner.tap(time, R.id.tv_date_mon);
        AppRunner.tap(time, R.id.tv_date_wed);
        AppRunner.tap(time, R.id.text_right);
        ((EditText) IrrigationSettingsTest.top(time).getView().findViewById(R.id.mEt_rename)).setText("Morning");
        IrrigationSettingsTest.top(time).getView().findViewById(R.id.mBt_submit).performClick();
        AppRunner.settle(1500);

        JsonObject added = cloud.waterSchedules("TAP6").get(0);
        assertEquals("Morning", added.get("schedule_name").getAsString());
        // 06:30 at GMT+05:30 is 01:00 UTC, which the cloud stores unpadded as 1:0.
        assertEquals("1:0", added.get("start_time").getAsString());
        // Monday and Wednesday add up as day bits 2 and 8.
        assertEquals(2 + 8, added.get("repeat_day").getAsInt());
        assertEquals(600, added.getAsJsonObject("water_times").get("hole_1").getAsInt());
        showScheduleTab(screen);
        assertTrue(AppRunner.visibleTexts(screen).contains("Morning"));
        assertTrue(AppRunner.visibleTexts(screen).contains(screen.getString(R.string.mon) + ", "
                + screen.getString(R.string.wed) + " at 06:30"));

        // Edit its name.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRunner.settle(1500);
        Activity edit = AppRunner.follow(screen);
        ((EditText) edit.findViewById(R.id.mEt_name)).setText("Dawn");
        AppRunner.tap(edit, R.id.text_right);
        assertEquals("Dawn", cloud.waterSchedules("TAP6").get(0).get("schedule_name").getAsString());
        // Renaming must leave the start time and the zone minutes as they were.
        assertEquals("1:0", cloud.waterSchedules("TAP6").get(0).get("start_time").getAsString());
        assertEquals(600, cloud.waterSchedules("TAP6").get(0).getAsJsonObject("water_times").get("hole_1").getAsInt());
        assertTrue(edit.isFinishing());
        showScheduleTab(screen);
        assertTrue(AppRunner.visibleTexts(screen).contains("Dawn"));

        // Delete it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRunner.settle(1500);
        edit = AppRunner.follow(screen);
        AppRunner.tap(edit, R.id.mBt_submit);
        // Confirms the delete dialog, which the submit tap opened.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, cloud.waterSchedules("TAP6").size());
        showScheduleTab(screen);
        // Counts rows without the footer, so zero means no schedule rows remain.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Puts back the default zone saved at the start, so later tests see the usual offset.
        TimeZone.setDefault(saved);
    }

    @Test
    public void theAddChainRefusesNoZoneTimeNoDayAndAnOverlapWithASchedule() {
        CloudServer cloud = AppRunner.cloud();
        // Whole hours by which the default zone is ahead of UTC, used to seed a schedule at 06:00
        // local time.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
        Activity home = Home.open("overlap@example.com", user -> {
            cloud.bindDevice(user, "HUB8", 1, "Hub");
            cloud.addAccessory("HUB8", "TAP8", 25, "Hedge");
            // Mondays 06:00 local for 30 minutes.
            cloud.addWaterSchedule("TAP8", "Early", ((6 - offset) % 24 + 24) % 24 + ":0", 2, "{\"hole_0\":1800}");
        });
        Activity screen = Home.tapRow(home, "Hedge");
        AppRunner.tap(screen, R.id.riv_schedule);
        ListView list = (ListView) IrrigationSettingsTest.top(screen).getView().findViewById(R.id.list_view);
        // Position 1, because the seeded schedule is row 0 and the footer has moved to row 1.
        list.performItemClick(null, 1, 0);
        AppRunner.settle(1500);
        Activity zones = AppRunner.follow(screen);

        // No zone has a time yet.
        assertEquals(zones, AppRunner.tap(zones, R.id.mBt_submit));
        assertEquals(zones.getString(R.string.txt_schedule_toast), ShadowToast.getTextOfLatestToast());
        // Confirming the picker at its first value gives zone 1 a time, which is enough to pass
        // the no-zone check.
        scheduleList(zones).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.mTv_confirm).performClick();
        Activity time = AppRunner.tap(zones, R.id.mBt_submit);

        // No day chosen.
        AppRunner.tap(time, R.id.text_right);
        assertEquals(time.getString(R.string.txt_schedule_no_day), ShadowToast.getTextOfLatestToast());

        // 06:15 on Monday overlaps "Early": refused, nothing stored.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) time.findViewById(R.id.time_picker_contaner)).getChildAt(0);
        ((PickerView) pickers.getChildAt(0)).setSelected(6);
        ((PickerView) pickers.getChildAt(1)).setSelected(15);
        ((PickerView) pickers.getChildAt(2)).setSelected(0);
        HomeRows.touch(pickers.getChildAt(2), 10, 10);
        AppRunner.tap(time, R.id.tv_date_mon);
        AppRunner.tap(time, R.id.text_right);
        // The refusal is a dialog holding the conflict text, found by searching its views.
        assertTrue(Home.find(ShadowDialog.getLatestDialog(), time.getString(R.string.txt_schedule_conflict)) != null);
        // The time step stays on top, and the cloud still holds only the seeded schedule.
        assertTrue(IrrigationSettingsTest.top(time) instanceof IrrigationScheduleTimeFragment);
        assertEquals(1, cloud.waterSchedules("TAP8").size());
    }

    static void answer(int which) {
        // Handles either AlertDialog class, then lets replies settle so the cloud sees the result.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        AppRunner.settle(1500);
    }
}
