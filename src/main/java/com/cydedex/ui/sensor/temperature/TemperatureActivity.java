/*
 * Hosts the day and month temperature pages for one device. Loading runs as a chain: the device is
 * fetched by the intent's id, its time zone offset is resolved, and then day and month readings
 * are requested. Each of the three results sets a flag, and the pager is built only once all three
 * flags are set. A failed time zone lookup or data request shows a toast and finishes through
 * finishWithCancel; a parse exception finishes the same way without a toast. The activity also
 * builds the static hour-label maps the day page reads, and refreshes the added pages when the
 * shared unit changes.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.TimeZoneManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.FragmentAdapter;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemperatureActivity extends BaseActivity2 implements BaseTemperatureFragment.OnUnitChangeListener {

	private DeviceItem deviceItem = null;

	/**
	 * These flags are set by the time zone callback and the two data callbacks; checkAllDataLoaded
	 * needs all three.
	 */
	private boolean dayDataLoaded = false;
	private boolean monthDataLoaded = false;
	private boolean timeZoneLoaded = false;

	private ArrayList<PivotDataItem> dayPivotData = new ArrayList<>();
	private ArrayList<PivotDataItem> monthPivotData = new ArrayList<>();
	/**
	 * monthPivotData and allMonthPivotData receive the same items in MonthDataCallback.
	 */
	private ArrayList<PivotDataItem> allMonthPivotData = new ArrayList<>();

	private DayTemperatureFragment dayFragment;
	private MonthTemperatureFragment monthFragment;

	private ViewPager viewPager;
	private PagerSlidingTabStrip tabStrip;
	private Fragment[] fragments;

	/**
	 * Static maps shared with the fragments, from hour 0..23 to its display label and back;
	 * initHourLabels fills them.
	 */
	public static Map<Integer, String> hourLabels;
	public static Map<String, Integer> labelToHour;

	private int timeOffset = 0;

	private Dialog loadingDialog;

	/**
	 * Returns epoch seconds truncated to int, the unit the record requests are given.
	 */
	private int currentTimeSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private int thirtyDaysAgoSeconds() {
		// Thirty days is 2,592,000 seconds before now; the month request uses this as its start.
		return (int) (System.currentTimeMillis() / 1000) - 30 * 24 * 60 * 60;
	}

	private int yesterdaySeconds() {
		// One day (86,400 seconds) before now, the start of the day request's window.
		return (int) (System.currentTimeMillis() / 1000) - 24 * 60 * 60;
	}

	/**
	 * 显示 
	 */
	private void setupViewPager() {
		viewPager = findViewById(R.id.view_pager);
		tabStrip = findViewById(R.id.tabs);

		// Both pages get the same start time, converted from seconds to milliseconds, along with
		// the resolved offset in seconds.
		dayFragment = DayTemperatureFragment.newInstance(deviceItem, dayPivotData, currentTimeSeconds() * 1000L, timeOffset);
		monthFragment = MonthTemperatureFragment.newInstance(deviceItem, monthPivotData, allMonthPivotData,
				currentTimeSeconds() * 1000L, timeOffset);

		// This order must match getTitles: day first, then month.
		fragments = new Fragment[] { dayFragment, monthFragment };
		
		viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment[] getFragments() {
				return fragments;
			}

			@Override
			public CharSequence[] getTitles() {
				return new CharSequence[] { 
						getResources().getString(R.string.pivot_tday), 
						getResources().getString(R.string.pivot_tmonth)
				};
			}
		});
		
		tabStrip.setViewPager(viewPager);
	}


	private void requestTemperatureData() {
        // Issues two asynchronous requests that differ in the second argument and the time window:
        // the last day and the last 30 days. Each callback sets its own flag and calls
        // checkAllDataLoaded, so the pager is built after whichever finishes last.
        DeviceRequests.getVideoRecords(deviceItem.physical_id, 2, 0, 50, 1, 0, 
        								yesterdaySeconds(), currentTimeSeconds(), new DayDataCallback());
        DeviceRequests.getVideoRecords(deviceItem.physical_id, 4, 0, 50, 1, 0, 
        								thirtyDaysAgoSeconds(), currentTimeSeconds(), new MonthDataCallback());
	}

	private void finishWithCancel() {
		if (null != loadingDialog) {
			loadingDialog.cancel();
		}

		// Returns RESULT_OK with an empty intent on this exit path too. The dialog is cancelled
		// before finishing.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void checkAllDataLoaded() {
		if (dayDataLoaded && monthDataLoaded && timeZoneLoaded) {
			// Runs only after all three loads, so the fragments receive fully filled lists.
			setupViewPager();

			if (null != loadingDialog) {
				loadingDialog.cancel();
			}
		}
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setTitle(R.string.txt_setting_item_temper);
		setContentView(R.layout.activity_temp_option);

		String deviceId = getIntentExtraId();

		loadingDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_please);
		// Touching outside the dialog does not dismiss it while loading is in progress.
		loadingDialog.setCanceledOnTouchOutside(false);

		DeviceManager deviceManager = DeviceManager.getInstance();

		if (deviceManager != null) {
        	deviceManager.getDevice(deviceId,  new DeviceManager.DeviceCallback() {
           		@Override
           		public void onDeviceLoaded(DeviceItem deviceItem) {
           			if (null != deviceItem) {
           				TemperatureActivity.this.deviceItem = deviceItem;
           				TimeZoneManager.getTimeOffset(TemperatureActivity.this.deviceItem.time_zone, new TimeZoneManager.TimeZoneCallback() {
        					@Override
        					public void onResult(int result, long offset) {
        						if (ResultUtils.isSuccess(result)) {
        							// The cast applies to offset before the division, turning
        							// milliseconds into seconds. For example, 28,800,000 ms
        							// becomes 28800.
        							timeOffset = (int) offset / 1000;
        							timeZoneLoaded = true;
        							// Readings are requested only after the offset is known,
        							// because the pages are built with it.
        							requestTemperatureData();
        						} else {
        							AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
        							finishWithCancel();
        						}
        					}
           				});
           				// Called right after the offset request is issued, whatever its outcome;
           				// the day page reads these labels when it builds its slots.
           				initHourLabels();
					} else {
						// Closes the loading dialog and finishes without setting a result.
						if (null != loadingDialog) {
							loadingDialog.cancel();
						}
						finish();
					}
           		}
           	}); 
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through finishWithCancel, so the loading dialog is closed and a result is set.
		this.finishWithCancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onUnitChanged() {
		// Only fragments already added are refreshed, and each entry is cast to
		// BaseTemperatureFragment.
		for (Fragment item : fragments) {
			if (item.isAdded()) {
				((BaseTemperatureFragment) item).refresh();
			}
		}
	}

	class DayDataCallback implements HttpCallbacks.HttpResultListener {

		@Override
		public void onHttpResult(int errCode, JSONObject response) {
	        try {
	            if (ResultUtils.isSuccess(errCode)) {
	            	JSONObject dataBase = response;
	            	JSONArray array = null;

	            	// A missing data array or a malformed entry throws and lands in the catch,
	            	// which finishes the activity.
	            	array = dataBase.getJSONArray("data");

	            	for (int i = 0; i < array.length(); i++) {
            			PivotDataItem item = new PivotDataItem();
            			JSONObject object = (JSONObject) array.get(i);

            			item.physicalId = object.getString("physical_id");
            			item.channelId = object.getInt("channel_id");
            			// time is in epoch seconds. value is rounded to the nearest integer, so
            			// 21.5 becomes 22.
            			item.time = object.getInt("time");
            			item.value = (int) Math.round(object.getDouble("value"));
            			item.type = object.getInt("type");

            			dayPivotData.add(item);
	            	}

	            	dayDataLoaded = true;
	            	checkAllDataLoaded();
	            } else {
        			AppUtil.showShortToast(ResultUtils.getErrorMessage(errCode));
        			finishWithCancel();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
				finishWithCancel();
	        }
		}
	}

    class MonthDataCallback implements HttpCallbacks.HttpResultListener {

		@Override
		public void onHttpResult(int errCode, JSONObject response) {
	        try {
	            if (ResultUtils.isSuccess(errCode)) {
	            	JSONObject dataBase = response;
	            	JSONArray array = null;
	
	            	array = dataBase.getJSONArray("data");
	
	            	for (int i = 0; i < array.length(); i++) {
	            			PivotDataItem item = new PivotDataItem();
	            			JSONObject object = (JSONObject) array.get(i);
	
	            			item.physicalId = object.getString("physical_id");
	            			item.channelId = object.getInt("channel_id");
	            			item.time = object.getInt("time");
	            			// Monthly entries carry a max and a min instead of a single value,
	            			// each rounded to the nearest integer.
	            			item.maxValue = (int) Math.round(object.getDouble("max_value"));
	            			item.minValue = (int) Math.round(object.getDouble("min_value"));
	            			item.type = object.getInt("type");
	
	            			// The same item objects go into both month lists.
	            			monthPivotData.add(item);
	            			allMonthPivotData.add(item);
	            	}
	
	            	monthDataLoaded = true;
	            	checkAllDataLoaded();
	            } else {
        			AppUtil.showShortToast(ResultUtils.getErrorMessage(errCode));
        			finishWithCancel();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
				finishWithCancel();
	        }
		}
    }

	public void initHourLabels() {
		String stringPm = getString(R.string.pm);
		String stringAm = getString(R.string.am);
		hourLabels = new HashMap<Integer, String>();
		labelToHour = new HashMap<String, Integer>();

		String format = getString(R.string.txt_date_key_ampm_time);

		// Builds 12-hour labels in which only hours above 12 subtract 12. So hour 0 stays 0 with
		// the AM string, 12 stays 12 with PM, and 13 becomes 1 with PM. The format resource
		// receives the h:00 text and the AM/PM string.
		for (int i = 0; i < 24; i++) {
			int hour = 0;

			String ampmString = i >= 12 ? stringPm : stringAm;

			if (i > 12) {
				hour = i - 12;
			} else {
				hour = i;
			}

			hourLabels.put(i, String.format(format, hour + ":00", ampmString));
			// Reverse lookup from a label back to its 0..23 hour.
			labelToHour.put(String.format(format, hour + ":00", ampmString), i);
		}
	}
}
