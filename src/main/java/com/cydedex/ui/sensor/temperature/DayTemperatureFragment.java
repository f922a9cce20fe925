/*
 * Shows a device's current temperature on a dial and its last 24 hourly readings on a scrollable
 * line chart. onCreate reads the arguments that newInstance built. initViews then finds the views,
 * loads the saved unit, builds 24 hour slots matched to readings, fills the dial and scrolls the
 * chart to its end. Dragging scrolls the chart within clamped bounds. Tapping the switch toggles
 * the shared unit and asks the host activity to refresh; that call comes back to refresh here,
 * which saves the unit and redraws.
 */
package com.cydedex.ui.sensor.temperature;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotChartData;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.LineRaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 环境温度设置
 */
@SuppressLint("ValidFragment")
public class DayTemperatureFragment extends BaseTemperatureFragment 
						implements View.OnTouchListener, View.OnClickListener {
	/** 环境温度显示布局 */
	private PercentDialView tempDialView;
	private LineRaceBarView raceBarView;

	private View rootView;

	private PivotChartData pivotAdapter = new PivotChartData();
	private List<PivotDataItem> pivotDataList = new ArrayList<PivotDataItem>();
	private List<Map<String, String>> hourValueMaps = new ArrayList<Map<String, String>>();
	private List<Map<String, Integer>> hourIntegerMaps = new ArrayList<Map<String, Integer>>();


	/**
	 * Saves the unit per device as 1 for Fahrenheit and 2 for Celsius, the codes
	 * loadUnitPreference reads back, then shows the matching switch icon.
	 */
	private void updateUnitSwitch() {
		String physicalId = deviceItem.physical_id;

		AppSettings.putInt(physicalId + "+pivot_temp_unit", unit == TemperatureUnit.FAHRENHEIT ? 1 : 2);

		if (unit == TemperatureUnit.FAHRENHEIT) {
			switchImage.setImageResource(R.drawable.switch_f);
		} else {
			switchImage.setImageResource(R.drawable.switch_c);
		}
	}

	/**
	 * These argument keys must match the ones onCreate reads; queryStartTime is in milliseconds
	 * and timeOffset in seconds.
	 */
	public static DayTemperatureFragment newInstance(DeviceItem item, 
			ArrayList<PivotDataItem> pivotDataItems, long queryStartTime, int timeOffset) {
		DayTemperatureFragment fragment = new DayTemperatureFragment();
		Bundle args = new Bundle();
		args.putSerializable("device_item", item);
		args.putParcelableArrayList("device_list", pivotDataItems);
		args.putLong("start_query_time", queryStartTime);
		args.putInt("time_off_set", timeOffset);
		fragment.setArguments(args);
		return fragment;
	}

	private void updateTemperature() {
		int temperature = deviceItem.getTemperature();
		int min = -45;
		int max = 85;
		// Maps the Celsius reading linearly onto 0 to 100 over -45..85. For example, 20 gives
		// (20+45)*100/130 = 50. Readings outside that range give a percent below 0 or above 100.
		int percent = (int) ((double)(temperature - min) * 100 / (max - min));
		tempDialView.setPercent(percent);
		tempDialView.setTextUnit(unit == TemperatureUnit.DEGREE ? "\u2103" : "\u2109");
		// The reading is treated as Celsius and is converted only for display in Fahrenheit.
		tempDialView.setTextValue(unit != TemperatureUnit.DEGREE ? AppUtils.celsiusToFahrenheitRounded(temperature) : temperature);
	}

	private void setupRaceBar() {
		raceBarView.initValue(hourValueMaps.size(), pivotAdapter, unit, 1);
        // The offset is content size minus visible size, so the chart opens at its far right and
        // bottom edge.
        scrollOffset.x = (int) raceBarView.getViewWidth() - raceBarView.getLayoutWidth();
        scrollOffset.y = (int) raceBarView.getViewHeight() - raceBarView.getLayoutHeight();
        raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);
		raceBarView.setOnTouchListener(this);
	}

	private void loadUnitPreference() {
		String physicalId = deviceItem.physical_id;

		// 0 means no saved choice, so the unit follows the locale: Celsius for Chinese, Fahrenheit
		// otherwise.
		int unitPreference = AppSettings.getInt(physicalId + "+pivot_temp_unit", 0);

		if (unitPreference == 0) {
			if (AppUtils.isChinese()) {
				unit = TemperatureUnit.DEGREE;
			} else {
				unit = TemperatureUnit.FAHRENHEIT;
			}
		} else if (unitPreference == 1) {
			unit = TemperatureUnit.FAHRENHEIT;
		} else {
			unit = TemperatureUnit.DEGREE;
		}

		// Writing the choice back here saves the locale default, so later loads read 1 or 2
		// instead of 0.
		updateUnitSwitch();
	}

	private void initData() {

		// startQueryTime is in milliseconds and timeOffset in seconds. The hours and days below
		// come from Date in the device's default time zone.
		long time = startQueryTime + timeOffset * 1000L;
		Date date = new Date(time);
		int hour = date.getHours();

		// Walks 24 hourly slots back from the current hour. For example, a start of 14:30 gives
		// slots 14:30, 13:30 and so on down to 15:30 the day before, labelled 14, 13, ... 0, 23,
		// ... 15.
		for (int j = 23; j >= 0; j--) {
			Map<String, String> hourValueMap = new HashMap<String, String>();
			// Relies on TemperatureActivity.hourLabels having been filled by initHourLabels.
			String value = TemperatureActivity.hourLabels.get(hour);

			// The decrement happens after the label is read, and it wraps 0 to 23 so the next slot
			// gets the previous hour.
			if (--hour < 0) {
				hour = 23;
			}
			
			hourValueMap.put("TIME", String.valueOf(time));
			hourValueMap.put("VALUE", value);

			Date date1 = new Date(time);
			int day = date1.getDate();
			int hour1 = date1.getHours();

			for (int i = 0; i < pivotDataList.size(); i++) {
				// Reading times are epoch seconds, so they are scaled to milliseconds before the
				// comparison.
				long time1 = pivotDataList.get(i).time * 1000L;
				int value1 = pivotDataList.get(i).value;

				Date date2 = new Date(time1);
				int day1 = date2.getDate();
				int hour2 = date2.getHours();

				// Matches on day of month and hour only. The first reading found for a slot is
				// stored under the slot's time, and later ones are skipped.
				if ((day == day1) && (hour1 == hour2)) {
					pivotAdapter.getValueMap().put(time, value1);
					break;
				}
			}

			hourValueMaps.add(hourValueMap);

			time -= 60 * 60 * 1000;
		}

		// The loop filled the slots newest first; reversing them puts the oldest first for the
		// chart.
		Collections.reverse(hourValueMaps);
		pivotAdapter.setDayRecords(hourValueMaps);

		// Every raw reading is also passed on, unfiltered, as TIME/VALUE integer maps.
		for (int i = 0; i < pivotDataList.size(); i++) {
			Map<String, Integer> hourIntegerMap = new HashMap<String, Integer>();
			hourIntegerMap.put("TIME", pivotDataList.get(i).time);
			hourIntegerMap.put("VALUE", pivotDataList.get(i).value);
			hourIntegerMaps.add(hourIntegerMap);
		}

		pivotAdapter.setDataRecords(hourIntegerMaps);
	}

	@Override
	public void refresh() {
		super.refresh();
		updateUnitSwitch();
		updateTemperature();
		// Re-initialises the chart with the new unit but keeps the current scroll offset.
		raceBarView.initValue(hourValueMaps.size(), pivotAdapter, unit, 1);
	}

	@Override
	public boolean isLazyLoadEnabled() {
		return false;
	}

	/**
	 * Clamps each axis to 0..(content size minus visible size), and forces 0 when the content
	 * fits. For example, width 1000 with layout 400 limits x to 0..600, so 700 becomes 600 and -20
	 * becomes 0.
	 */
	protected void clampScroll(float offsetX, float offsetY, int width, int height) {
		int layoutWidth = raceBarView.getLayoutWidth();
		int layoutHeight = raceBarView.getLayoutHeight();

		if (offsetX < 0) {
			scrollOffset.x = 0;
		} else if (offsetX > width - layoutWidth) {
			scrollOffset.x = width - layoutWidth;
		} else {
			scrollOffset.x = (int) offsetX;
		}

		if (offsetY < 0) {
			scrollOffset.y = 0;
		} else if (offsetY > height - layoutHeight) {
			scrollOffset.y = height - layoutHeight;
		} else {
			scrollOffset.y = (int) offsetY;
		}

		if (width <= layoutWidth) {
			scrollOffset.x = 0;
		}

		if (height <= layoutHeight) {
			scrollOffset.y = 0;
		}
	}

	@Override
	protected void initViews() {
        tempDialView = (PercentDialView) rootView.findViewById(R.id.pivot_now_temp_layout);
        raceBarView = (LineRaceBarView) rootView.findViewById(R.id.line_race_bar);
        switchImage = (ImageView) rootView.findViewById(R.id.item_change_switch);
        switchImage.setOnClickListener(this);
        // Order matters. The switch must be found before loadUnitPreference updates it, and
        // initData must fill hourValueMaps before setupRaceBar sizes the chart from them.
        loadUnitPreference();
        initData();
        updateTemperature();
		setupRaceBar();
	}

	@Override
	public void onClick(View v) {
		// Toggles the shared static unit. Saving and redrawing happen later, when the activity
		// calls refresh on each added fragment.
		unit = unit == TemperatureUnit.DEGREE ? TemperatureUnit.FAHRENHEIT : TemperatureUnit.DEGREE;
		listener.onUnitChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceItem = (DeviceItem) serializeFromArguments("device_item");
		
		startQueryTime = longFromArguments("start_query_time", 0);
		timeOffset = intFromArguments("time_off_set", 0);
		// Replaces the empty list created at field initialisation with the readings passed in.
		pivotDataList = parcelableArrayListFromArguments("device_list"); 
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			touchDownX = motionEvent.getX();
			touchDownY = motionEvent.getY();
		}

		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

			// Adds the finger's movement since the last event, reversed, so dragging left scrolls
			// the content right. The last position is updated afterwards, so each move applies
			// only its own delta.
			scrollOffset.x = (int) (scrollOffset.x + (touchDownX - motionEvent.getX()));
			scrollOffset.y = (int) (scrollOffset.y + (touchDownY - motionEvent.getY()));
			clampScroll(scrollOffset.x, scrollOffset.y, (int) raceBarView.getViewWidth(), (int) raceBarView.getViewHeight());
			raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);

			touchDownX = motionEvent.getX();
			touchDownY = motionEvent.getY();
		}

		// Returns true for every action so the chart keeps receiving the whole gesture.
		return true;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// rootView is kept so initViews can look up child views.
		return rootView = inflater.inflate(R.layout.fragment_temp_day, container, false);
	}
}
