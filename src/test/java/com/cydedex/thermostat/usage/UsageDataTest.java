/*
 * Seeds two days of usage for a thermostat, opens its usage screen from the home page, and checks
 * one list row per reported day. Each row shows saved and total hours, the month, the day of the
 * month with its weekday, and a progress bar for the share saved.
 */
package com.cydedex.thermostat.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.thermostat.HomeRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class UsageDataTest {

    @Test
    public void theDaysTheThermostatReportedAreShownWithTheirSavings() {
        CloudServer cloud = AppRunner.cloud();
        HomeRows.accountWith("usage@example.com", "secret12", "TH0040", 19, "Hall thermostat");
        cloud.setDeviceField("TH0040", "location_zipcode", "94103");
        // Cooled 6 h on 31 March (1.5 h saved), heated 2 h on 1 April (0.5 h saved).
        cloud.addThermostatUsage("TH0040", 2026, 3, 31, 360, 0, 90, 0);
        cloud.addThermostatUsage("TH0040", 2026, 4, 1, 0, 120, 0, 30);

        Activity home = HomeRows.open(HomeRows.signIn("usage@example.com", "secret12"), "Hall thermostat");
        Activity usage = AppRunner.tap(home, R.id.mIv_usage);
        assertEquals(TemperatureUsageDataActivity.class, usage.getClass());
        ListView days = usage.findViewById(R.id.list_view);
        assertEquals(2, days.getAdapter().getCount());
        String[] months = usage.getResources().getStringArray(R.array.twelve_month);
        String[] dates = usage.getResources().getStringArray(R.array.day_of_month);
        List<String> texts = AppRunner.visibleTexts(usage);
        String hr = usage.getString(R.string.txt_hr);
        // The text is saved hours over total hours: 90 / 60 = 1.5 and 360 / 60 = 6.0, followed by
        // the hour unit.
        assertTrue(texts.toString(), texts.contains(String.format("%.1f/%.1f", 1.5f, 6.0f) + hr));
        assertTrue(texts.contains(String.format("%.1f/%.1f", 0.5f, 2.0f) + hr));
        assertTrue(texts.contains(months[2]) && texts.contains(months[3]));
        // Both arrays are zero-based, so dates[30] is day 31 and months[2] is the third month.
        assertTrue(texts.contains(dates[30] + " " + usage.getString(R.string.tue)));
        View first = days.getAdapter().getView(0, null, days);
        // 90 saved out of 360 minutes is 25%. The first row is therefore the earlier of the two
        // days.
        assertEquals(25, ((ProgressBar) first.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(months[2], ((TextView) first.findViewById(R.id.tv_month)).getText().toString());
    }
}
