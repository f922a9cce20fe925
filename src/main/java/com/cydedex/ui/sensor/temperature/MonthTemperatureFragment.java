/*
 * Builds 30-day temperature charts of a device from the lists handed over in the arguments.
 * onCreate reads the device, start time, offset and both lists. initViews finds the views, fills
 * dayRecords and both chart maps through buildDays, then calls refresh, which draws both bars and
 * the period range in the current unit. The unit switch flips the unit, saves it for the device
 * and tells the listener. monthData feeds the daily bars, while allMonthData feeds only the range
 * text.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotChartData;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.racebar.LineRaceBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The last 30 days of a temperature sensor: a line of the daily highs and one of the daily lows,
 * and the highest and lowest reading of the whole period, in the unit chosen on the day tab.
 */
@SuppressLint("ValidFragment")
public class MonthTemperatureFragment extends BaseTemperatureFragment implements View.OnClickListener {

    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY_MS = 24 * 3600 * 1000L;

    private View rootView;
    private LineRaceBarView maxBarView;
    private LineRaceBarView minBarView;
    private TextView rangeText;

    private ArrayList<PivotDataItem> monthData = new ArrayList<>();
    private ArrayList<PivotDataItem> allMonthData = new ArrayList<>();
    private final PivotChartData maxChart = new PivotChartData();
    private final PivotChartData minChart = new PivotChartData();
    /**
     * Shared by both charts: one map per day slot, with "TIME" holding the slot time in
     * milliseconds and "VALUE" its MM/dd label.
     */
    private final List<Map<String, String>> dayRecords = new ArrayList<>();

    public static MonthTemperatureFragment newInstance(DeviceItem item, ArrayList<PivotDataItem> monthData,
            ArrayList<PivotDataItem> allMonthData, long queryStartTime, int timeOffset) {
        MonthTemperatureFragment fragment = new MonthTemperatureFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        args.putParcelableArrayList("device_list", monthData);
        args.putParcelableArrayList("all_device_list", allMonthData);
        args.putLong("start_query_time", queryStartTime);
        args.putInt("time_off_set", timeOffset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        startQueryTime = longFromArguments("start_query_time", 0);
        timeOffset = intFromArguments("time_off_set", 0);
        ArrayList<PivotDataItem> month = parcelableArrayListFromArguments("device_list");
        ArrayList<PivotDataItem> all = parcelableArrayListFromArguments("all_device_list");
        // A missing list leaves the empty default, so the later loops simply find no readings.
        if (month != null) monthData = month;
        if (all != null) allMonthData = all;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return rootView = inflater.inflate(R.layout.fragment_temp_month, container, false);
    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    @Override
    protected void initViews() {
        maxBarView = (LineRaceBarView) rootView.findViewById(R.id.line_race_bar_max);
        minBarView = (LineRaceBarView) rootView.findViewById(R.id.line_race_bar_min);
        rangeText = (TextView) rootView.findViewById(R.id.tv_month_range);
        switchImage = (ImageView) rootView.findViewById(R.id.item_change_switch);
        switchImage.setOnClickListener(this);
        buildDays();
        refresh();
    }

    /**
     * 30 day slots, oldest first; each takes the high and low of the reading of that day.
     * Readings are in seconds, the slots in the device's local time.
     */
    private void buildDays() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd", Locale.getDefault());
        // Slot times are in milliseconds, shifted by timeOffset seconds. The loop walks back a day
        // at a time from here, so for i = 29 the slot lies 29 days before this one.
        long day = startQueryTime + timeOffset * 1000L;
        Calendar slot = Calendar.getInstance();
        Calendar reading = Calendar.getInstance();
        for (int i = 0; i < 30; i++) {
            Map<String, String> record = new HashMap<>();
            record.put("TIME", String.valueOf(day));
            record.put("VALUE", format.format(day));
            dayRecords.add(record);
            slot.setTimeInMillis(day);
            // A linear search for each slot: the first reading whose shifted time falls on the
            // same year and day of year fills it. A slot with no such reading gets no entry in
            // either value map.
            for (PivotDataItem item : monthData) {
                reading.setTimeInMillis(item.time * 1000L + timeOffset * 1000L);
                if (reading.get(Calendar.YEAR) == slot.get(Calendar.YEAR)
                        && reading.get(Calendar.DAY_OF_YEAR) == slot.get(Calendar.DAY_OF_YEAR)) {
                    // Both maps are keyed by the slot time, the same value stored under "TIME".
                    maxChart.getValueMap().put(day, item.maxValue);
                    minChart.getValueMap().put(day, item.minValue);
                    break;
                }
            }
            day -= DAY_MS;
        }
        // The records are built newest first, so reversing them puts the oldest day at index 0 and
        // the start day at index 29.
        Collections.reverse(dayRecords);
        maxChart.setDayRecords(dayRecords);
        minChart.setDayRecords(dayRecords);
    }

    @Override
    public void refresh() {
        super.refresh();
        switchImage.setImageResource(unit == TemperatureUnit.FAHRENHEIT ? R.drawable.switch_f : R.drawable.switch_c);
        // Both bars are rebuilt in the current unit on every refresh, so this is how a unit change
        // reaches the charts.
        maxBarView.initValue(dayRecords.size(), maxChart, unit, 4);
        minBarView.initValue(dayRecords.size(), minChart, unit, 4);
        // Scrolls each bar by its view width less its layout width, which is its far right edge.
        maxBarView.scrollTo((int) maxBarView.getViewWidth() - maxBarView.getLayoutWidth(), 0);
        minBarView.scrollTo((int) minBarView.getViewWidth() - minBarView.getLayoutWidth(), 0);
        if (allMonthData.isEmpty()) {
            rangeText.setText("");
            return;
        }
        // Starting from the extreme int values lets the first item set both bounds. The range is
        // the lowest daily low and the highest daily high: lows 12 and 9 with highs 20 and 25 give
        // 9 to 25.
        int high = Integer.MIN_VALUE;
        int low = Integer.MAX_VALUE;
        for (PivotDataItem item : allMonthData) {
            high = Math.max(high, item.maxValue);
            low = Math.min(low, item.minValue);
        }
        // Any unit other than DEGREE gets the Fahrenheit sign.
        String sign = unit == TemperatureUnit.DEGREE ? "\u2103" : "\u2109";
        rangeText.setText(getString(R.string.txt_temp_month_range, shown(low) + sign, shown(high) + sign));
    }

    private int shown(int celsius) {
        // The conversion is only for display; the values in the lists and charts are left as they
        // came.
        return unit == TemperatureUnit.FAHRENHEIT ? AppUtils.celsiusToFahrenheitRounded(celsius) : celsius;
    }

    @Override
    public void onClick(View v) {
        // Toggles between DEGREE and FAHRENHEIT. The value saved under the device's physical_id
        // key is 1 for Fahrenheit and 2 for degrees.
        unit = unit == TemperatureUnit.DEGREE ? TemperatureUnit.FAHRENHEIT : TemperatureUnit.DEGREE;
        AppSettings.putInt(deviceItem.physical_id + "+pivot_temp_unit", unit == TemperatureUnit.FAHRENHEIT ? 1 : 2);
        // Nothing is redrawn here; the listener's onUnitChanged is the only follow-up.
        listener.onUnitChanged();
    }
}
