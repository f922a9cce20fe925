package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.cloud.CloudServer;

/** The temperature and humidity history of a device, opened from its settings. */
// real text widths, so that the chart's labels can be seen to stand apart
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SensorHistoryTest {

    /** The texts this view draws (dial value, chart values and labels). */
    static List<String> drawn(View v) {
        List<String> out = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }
        };
        v.draw(canvas);
        return out;
    }

    /** Whether the hour labels this view draws stand clear of each other. */
    static boolean labelsApart(View v) {
        List<float[]> spans = new ArrayList<>();
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.matches("\\d+:00 .*")) {
                    spans.add(new float[]{x - paint.measureText(text) / 2, x + paint.measureText(text) / 2});
                }
            }
        });
        spans.sort((a, b) -> Float.compare(a[0], b[0]));
        for (int i = 1; i < spans.size(); i++) {
            if (spans.get(i - 1)[1] > spans.get(i)[0]) {
                return false;
            }
        }
        return spans.size() > 1;
    }

    static Activity openFeature(MainActivity home, String id, int slot) {
        AppRunner.cloud().setDeviceField(id, "capacity_setting_item", 1L << slot);
        Activity screen = DevsetRun.tapRow(DevsetRun.openSettings(home, id), R.id.items_conatiner, 0);
        AppRunner.settle(1500);
        AppRunner.layout(screen);
        return screen;
    }

    static View page(Activity screen, int viewId) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            View v = f.getView() == null ? null : f.getView().findViewById(viewId);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no page shows " + screen.getResources().getResourceEntryName(viewId));
    }

    @Test
    public void dayDialChartAndMonthRangeShowTheReportedReadings() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("sensor@example.com");
        cloud.bindDevice(cloud.userIdOf("sensor@example.com"), "SENS1", 2, "Nursery");
        cloud.setDeviceField("SENS1", "time_zone", "UTC");
        cloud.setDeviceField("SENS1", "current_temp", 21.2);
        cloud.setDeviceField("SENS1", "current_hum", 48);
        long now = System.currentTimeMillis() / 1000;
        // Each pair falls within one day (UTC), whatever the time of the run: in the first three
        // hours of a day the recent pair goes to the end of the day before (still the last 24 hours).
        long recent = now % 86400 >= 3 * 3600 ? now : now - now % 86400;
        cloud.addReading("SENS1", 1, recent - 3 * 3600, 20.0);
        cloud.addReading("SENS1", 1, recent - 2 * 3600, 22.0);
        cloud.addReading("SENS1", 1, recent - 5 * 86400 - 3 * 3600, 12.0);
        cloud.addReading("SENS1", 1, recent - 5 * 86400 - 2 * 3600, 25.0);
        cloud.addReading("SENS1", 2, recent - 3 * 3600, 45);
        cloud.addReading("SENS1", 2, recent - 2 * 3600, 51);
        cloud.addReading("SENS1", 2, recent - 5 * 86400 - 3 * 3600, 30);
        cloud.addReading("SENS1", 2, recent - 5 * 86400 - 2 * 3600, 40);

        // Temperature: day tab in °F, as the app starts outside China; the switch turns it to °C.
        Activity temp = openFeature(home, "SENS1", 19);
        assertEquals(TemperatureActivity.class, temp.getClass());
        List<String> shown = AppRunner.visibleTexts(temp);
        assertTrue(shown.toString(), shown.contains(temp.getString(R.string.pivot_tday)) && shown.contains(temp.getString(R.string.pivot_tmonth)));
        assertTrue(drawn(page(temp, R.id.pivot_now_temp_layout)).contains("70"));
        List<String> chart = drawn(page(temp, R.id.line_race_bar));
        assertTrue(chart.toString(), chart.contains("68") && chart.contains("72"));
        // Each hour of the day's axis has its own 12-hour time.
        String am = temp.getString(R.string.am);
        String pm = temp.getString(R.string.pm);
        assertTrue(chart.toString(), chart.contains("0:00 " + am) && chart.contains("12:00 " + pm) && chart.contains("11:00 " + pm));
        assertTrue(labelsApart(page(temp, R.id.line_race_bar)));
        page(temp, R.id.item_change_switch).performClick();
        AppRunner.settle(500);
        assertTrue(drawn(page(temp, R.id.pivot_now_temp_layout)).contains("21"));
        chart = drawn(page(temp, R.id.line_race_bar));
        assertTrue(chart.toString(), chart.contains("20") && chart.contains("22"));
        assertEquals(2, AppSettings.getInt("SENS1+pivot_temp_unit", 0));
        // Month tab: the lowest and highest reading of the 30 days.
        ((ViewPager) temp.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppRunner.settle(500);
        assertEquals(temp.getString(R.string.txt_temp_month_range, "12\u2103", "25\u2103"),
                ((TextView) page(temp, R.id.tv_month_range)).getText().toString());

        // Humidity: the day's readings and the month's daily means.
        temp.onBackPressed();
        Activity humid = openFeature(home, "SENS1", 20);
        assertEquals(HumidActivity.class, humid.getClass());
        View today = page(humid, R.id.race_bar);
        chart = drawn(today);
        assertTrue(chart.toString(), chart.contains("45") && chart.contains("51"));
        // every third hour of the day is labelled
        assertEquals(chart.toString(), 8, chart.stream().filter(s -> s.matches("\\d+:00 (" + am + "|" + pm + ")")).distinct().count());
        assertTrue(drawn(page(humid, R.id.pivot_now_humid_layout)).contains("48"));
        ((ViewPager) humid.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppRunner.settle(500);
        AppRunner.layout(humid);
        View month = null;
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) humid).getSupportFragmentManager().getFragments()) {
            month = f instanceof com.cydedex.ui.sensor.humid.PivotHumidityFragment ? f.getView().findViewById(R.id.race_bar) : month;
        }
        chart = drawn(month);
        assertTrue(chart.toString(), chart.contains("35") && chart.contains("48"));
    }
}
