/*
 * Drives the weekly schedule screen of a cool-mode thermostat through listing, adding, editing and
 * deleting entries. The cloud records an entry's mode, start minute, repeat-day bit mask, heat
 * temperature and cool temperature. The test taps days on the circular day picker and rows in the
 * list by simulated touches. The editor is a separate activity started for a result. The
 * openEditor, save and deliver helpers start it from the recorded intent, press its menu, and hand
 * its result back to the week screen. The steps run in order, and each relies on the entries the
 * previous one left in the cloud.
 */
package com.cydedex.thermostat.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.CircularView;
import com.cydedex.support.widget.timepick.PickerView;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.activity.StandardActivity3;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class WeeklyScheduleTest {
    private static final String ID = "TH0003";

    @Test
    public void listsTheDaysEntriesAndAddsEditsAndDeletesThem() {
        CloudServer cloud = AppRunner.cloud();
        HomeRows.accountWith("schedule@example.com", "secret12", ID, 19, "Hall thermostat");
        cloud.setDeviceField(ID, "location_zipcode", "94103");
        cloud.setDeviceField(ID, "work_mode", 1);
        cloud.setDeviceField(ID, "cool_temp", 76);
        // Cool to 74 at 8:30 on Mondays and Wednesdays; an entry of heat mode is not listed in cool.
        String monWed = cloud.addThermostatSchedule(ID, 1, 8 * 60 + 30, 0b1010, 66, 74);
        // A heat-mode entry on all seven bits; the cool view must not list it.
        cloud.addThermostatSchedule(ID, 2, 6 * 60, 0b1111111, 65, 0);

        Activity home = HomeRows.open(HomeRows.signIn("schedule@example.com", "secret12"), "Hall thermostat");
        // The phone's clock is on UTC, so start times show as stored.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Activity week = AppRunner.tap(home, R.id.mIv_schedule);
        assertEquals(TemperatureScheduleActivity.class, week.getClass());

        tapDay(week, 1);
        List<String> monday = AppRunner.visibleTexts(week);
        assertTrue(monday.toString(), monday.contains("08:30 Am") && monday.contains("74"));
        assertFalse(monday.contains("06:00 Am"));
        tapDay(week, 2);
        assertFalse(AppRunner.visibleTexts(week).contains("08:30 Am"));

        // Add on Tuesday: 7:15 PM, cool to 76, on Tuesdays and Thursdays.
        RecyclerView rows = week.findViewById(R.id.Rcv);
        // The list's last row holds the add button.
        rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1).itemView
                .findViewById(R.id.btn_add).performClick();
        Activity editor = openEditor(week);
        // The test relies on two minus taps leaving the new entry's cool set point at 76.
        AppRunner.tap(editor, R.id.img_minus);
        AppRunner.tap(editor, R.id.img_minus);
        // Hour 7, minute 15 and section 1 (PM) give 19 × 60 + 15 = 1155 minutes.
        pickTime(editor, 7, 15, 1);
        // Tuesday is already selected because the entry was added while Tuesday was shown, so the
        // mask becomes 0b10100: bits 2 and 4.
        AppRunner.tap(editor, R.id.tv_date_thu);
        save(week, editor);
        // New entries are appended, so the last one in the list is the entry just saved.
        JsonObject added = last(cloud.thermostatSchedules(ID));
        assertEquals(19 * 60 + 15, added.get("start_time").getAsInt());
        assertEquals(0b10100, added.get("repeat_day").getAsInt());
        assertEquals(76, added.get("cool_temp").getAsInt());
        List<String> tuesday = AppRunner.visibleTexts(week);
        assertTrue(tuesday.toString(), tuesday.contains("07:15 Pm") && tuesday.contains("76"));

        // Edit Monday's entry to 75: Monday gets an entry of its own, Wednesday keeps 74.
        tapDay(week, 1);
        // Row 0 on Monday is the shared Monday/Wednesday entry.
        tapRow(week, 0);
        editor = openEditor(week);
        AppRunner.tap(editor, R.id.img_add);
        save(week, editor);
        // The edit drops Monday's bit from the shared entry: 0b1010 becomes 0b1000, leaving only
        // Wednesday.
        assertEquals(0b1000, find(cloud.thermostatSchedules(ID), monWed).get("repeat_day").getAsInt());
        JsonObject monOnly = last(cloud.thermostatSchedules(ID));
        // Monday gets a new entry with bit 1 and the same 510-minute start time.
        assertEquals(0b10, monOnly.get("repeat_day").getAsInt());
        assertEquals(8 * 60 + 30, monOnly.get("start_time").getAsInt());
        assertTrue(AppRunner.visibleTexts(week).contains("75"));

        // Delete Wednesday's entry from its editor.
        tapDay(week, 3);
        assertTrue(AppRunner.visibleTexts(week).contains("74"));
        tapRow(week, 0);
        editor = openEditor(week);
        AppRunner.tap(editor, R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(2000);
        deliver(week, editor);
        // The entry's only remaining day was Wednesday, so deleting it removes the record itself.
        assertNull(find(cloud.thermostatSchedules(ID), monWed));
        assertFalse(AppRunner.visibleTexts(week).contains("08:30 Am"));
    }

    /**
     * The circular picker is split into seven equal slots across its width, and the touch lands in
     * the centre of slot day. For example, with a width of 700 and day 1, x = 100 × 1.5 = 150.
     */
    private static void tapDay(Activity week, int day) {
        CircularView days = week.findViewById(R.id.CV);
        float x = days.getWidth() / 7f * (day + 0.5f);
        HomeRows.touch(days, x, days.getHeight() / 2f);
        AppRunner.settle(300);
    }

    /**
     * The touch goes to the list itself, 5 pixels in from the row's left edge and at its vertical
     * middle, so the list's touch handling picks the row.
     */
    private static void tapRow(Activity week, int position) {
        RecyclerView rows = week.findViewById(R.id.Rcv);
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        HomeRows.touch(rows, row.getLeft() + 5, row.getTop() + row.getHeight() / 2f);
        AppRunner.settle(300);
    }

    /**
     * The request is only peeked here, so it stays queued for deliver to take later. The editor is
     * started with the same intent the week screen sent.
     */
    private static Activity openEditor(Activity week) {
        AppRunner.settle(300);
        ShadowActivity.IntentForResult next = shadowOf(week).peekNextStartedActivityForResult();
        assertEquals(StandardActivity3.class.getName(), next.intent.getComponent().getClassName());
        return AppRunner.start(StandardActivity3.class, next.intent);
    }

    /** The picker stops on hour (0-11), minute and AM/PM as a finger lets go of it. */
    private static void pickTime(Activity editor, int hour, int minute, int section) {
        RelativeLayout box = editor.findViewById(R.id.time_picker_contaner);
        android.view.ViewGroup row = (android.view.ViewGroup) box.getChildAt(0);
        ((PickerView) row.getChildAt(0)).setSelected(hour);
        ((PickerView) row.getChildAt(1)).setSelected(minute);
        PickerView sections = (PickerView) row.getChildAt(2);
        sections.setSelected(section);
        // Touching the AM/PM picker mimics a finger letting go, which makes the picker commit its
        // selection.
        HomeRows.touch(sections, 1, 1);
    }

    private static void save(Activity week, Activity editor) {
        // Menu item 12 is the editor's save action.
        shadowOf(editor).clickMenuItem(12);
        AppRunner.settle(2000);
        deliver(week, editor);
    }

    /** The editor's result goes back to the week screen that asked for it. */
    private static void deliver(Activity week, Activity editor) {
        // The editor must have finished itself before its result is read.
        assertTrue(editor.isFinishing());
        // This takes the request that openEditor only peeked, pairing the result with the week
        // screen's call.
        ShadowActivity.IntentForResult asked = shadowOf(week).getNextStartedActivityForResult();
        shadowOf(week).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppRunner.settle(2000);
    }

    /**
     * Fails with an exception on an empty list.
     */
    private static JsonObject last(List<JsonObject> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Returns null when no entry has the id; the deletion check relies on that.
     */
    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject o : list) {
            if (o.get("schedule_id").getAsString().equals(id)) {
                return o;
            }
        }
        return null;
    }
}
