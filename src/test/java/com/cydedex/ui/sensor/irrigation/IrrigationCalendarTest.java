/*
 * Checks the irrigation calendar. Two water schedules are added to a hub's tap, and the calendar
 * is opened from the schedule screen's menu. Days are tapped by working out where they sit in the
 * current month's grid. The list under the calendar must show only the schedules for the tapped
 * day. Cancelling one schedule for one day must store just that date in the cloud and drop the
 * schedule from the list. Helpers from IrrigationScheduleTest and IrrigationSettingsTest read the
 * list, answer dialogs and find the top fragment.
 */
package com.cydedex.ui.sensor.irrigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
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

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class IrrigationCalendarTest {

    /** Taps the first day of this month that falls on this weekday (0 Sunday) on the calendar; returns it "yyyy-MM-dd". */
    static String tapFirst(Activity screen, MonthView cal, int weekDay) {
        IrrigationScheduleTest.shown(screen);
        // Uses the current month, so the tapped cell depends on the day the test runs.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        int first = c.get(java.util.Calendar.DAY_OF_WEEK) - 1;
        int rows = (first + c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) + 6) / 7;
        // Worked example: if the 1st is a Wednesday (first 3) and Monday is wanted (weekDay 1),
        // then day = 1 + 5 = 6 and index = 8, which is column 1 of row 1. A 31-day month then has
        // rows = 40 / 7 = 5.
        int day = 1 + (weekDay - first + 7) % 7;
        int index = first + day - 1;
        // The touch lands in the middle of the cell, half a column and half a row in from its
        // corner.
        HomeRows.touch(cal, (index % 7 + 0.5f) * cal.getWidth() / 7f, (index / 7 + 0.5f) * cal.getHeight() / rows);
        AppRunner.settle(500);
        return String.format(java.util.Locale.US, "%04d-%02d-%02d", c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, day);
    }

    @Test
    public void theCalendarListsADaysSchedulesAndOneDayIsCanceled() {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("calendar@example.com", user -> {
            cloud.bindDevice(user, "HUB7", 1, "Hub");
            cloud.addAccessory("HUB7", "TAP7", 25, "Terrace");
            // The repeat value 2 goes with Mondays and 127 with Daily; the day checks below rely
            // on this pairing.
            cloud.addWaterSchedule("TAP7", "Mondays", "7:0", 2, "{\"hole_0\":300}");
            cloud.addWaterSchedule("TAP7", "Daily", "19:0", 127, "{\"hole_2\":600}");
        });
        Activity screen = Home.tapRow(home, "Terrace");
        AppRunner.tap(screen, R.id.riv_schedule);
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.option_cal);
        AppRunner.settle(1500);
        View page = IrrigationSettingsTest.top(screen).getView();
        MonthView cal = page.findViewById(R.id.cal);

        tapFirst(screen, cal, 1);
        java.util.List<String> shown = IrrigationScheduleTest.shown(screen);
        assertTrue(shown.toString(), shown.contains("Mondays") && shown.contains("Daily"));
        String tuesday = tapFirst(screen, cal, 2);
        shown = IrrigationScheduleTest.shown(screen);
        assertTrue(shown.toString(), !shown.contains("Mondays") && shown.contains("Daily"));

        // Cancel "Daily" on that Tuesday only.
        IrrigationScheduleFragment.ScheduleAdapter adapter = (IrrigationScheduleFragment.ScheduleAdapter)
                ((android.widget.ExpandableListView) page.findViewById(R.id.expandableListView)).getExpandableListAdapter();
        // getGroupView is asked for a fresh view of group 0, with no view to reuse, to reach its
        // cancel button. On this Tuesday, group 0 is Daily.
        adapter.getGroupView(0, false, null, (ViewGroup) page.findViewById(R.id.expandableListView))
                .findViewById(R.id.mBt_calcel).performClick();
        IrrigationScheduleTest.answer(DialogInterface.BUTTON_POSITIVE);
        JsonObject daily = cloud.waterSchedules("TAP7").get(1);
        // Only the tapped Tuesday is stored, as a one-element JSON array holding its yyyy-MM-dd
        // date.
        assertEquals("[\"" + tuesday + "\"]", daily.getAsJsonArray("canceled_dates").toString());
        assertTrue(!IrrigationScheduleTest.shown(screen).contains("Daily"));
    }

}
