/*
 * Shows a humidity device's readings in two tabs, the last 24 hours and the last 30 days.
 * initViewsAndEvents opens a loading dialog and fetches the device, then its time zone offset; on
 * success it requests both ranges of readings. Each listener parses its records into a list, sets
 * its flag and calls tryShowPages, which builds the pager only once the offset and both lists are
 * loaded. Any failure along the chain shows a toast and closes the screen. Hour labels built here
 * are read back by the day fragment through getHourLabels.
 */
package com.cydedex.ui.sensor.humid;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;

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

public class HumidActivity extends BaseActivity2 {
    /**
     * Null until the DeviceManager callback supplies it; requestData and setupViewPager both
     * dereference it.
     */
    private DeviceItem deviceItem = null;

    private ArrayList<PivotDataItem> dayData = new ArrayList<>();
    private ArrayList<PivotDataItem> monthData = new ArrayList<>();

    /**
     * Offset in seconds, derived from the millisecond offset returned by TimeZoneManager.
     */
    private int timeOffset = 0;

    /**
     * Each flag is set once by its callback, and the pages appear only when all three are true.
     */
    private boolean dayLoaded = false;
    private boolean monthLoaded = false;
    private boolean timeZoneLoaded = false;

    private Dialog loadingDialog;

    private Map<Integer, String> hourToLabel;
    private Map<String, Integer> timeLabelToHour;

    private ViewPager viewPager;
    private PagerSlidingTabStrip tab;

    /**
     * 24*60*60 = 86,400 seconds before now.
     */
    private int getYesterdayTime() {
        return getNowSeconds() - 24*60*60;
    }

    /**
     * Both fragments receive the same list objects the listeners filled, plus the current time in
     * milliseconds, so their start time is the moment the pager is built rather than the moment
     * data was requested.
     */
    private void setupViewPager(){
        viewPager = findViewById(R.id.view_pager);
        tab = findViewById(R.id.tabs);
        viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment[] getFragments() {
                return new Fragment[]{TodayHumidFragment.newInstance(deviceItem, dayData, getNowSeconds() * 1000L, timeOffset),
                            PivotHumidityFragment.newInstance(deviceItem, monthData, getNowSeconds() * 1000L, timeOffset)};
            }

            @Override
            public CharSequence[] getPageTitles() {
                return new CharSequence[]{getResources().getString(R.string.pivot_tday), getResources().getString(R.string.pivot_tmonth)};
            }
        });
        tab.setViewPager(viewPager);
    }

    /**
     * The two requests differ only in their second argument and start time; their replies can
     * arrive in either order, which is why each listener calls tryShowPages.
     */
    private void requestData() {
        //request today's data
        DeviceRequests.getVideoRecords(deviceItem.physical_id, 2, 0, 50, 2, 0, getYesterdayTime(), getNowSeconds(), new DayDataListener());

        //request this month's data
        DeviceRequests.getVideoRecords(deviceItem.physical_id, 1, 0, 50, 2, 0, getMonthAgoTime(), getNowSeconds(), new MonthDataListener());
    }

    /**
     * The dialog is cancelled before finish so it does not outlive the activity; this is the exit
     * path for every error.
     */
    private void dismissAndExit(){
        if (loadingDialog != null)
            loadingDialog.cancel();
        finish();
    }

    /**
     * 30*24*60*60 = 2,592,000 seconds, a fixed 30-day window rather than a calendar month.
     */
    private int getMonthAgoTime() {
        return getNowSeconds() - 30*24*60*60;
    }

    /**
     * timeZoneLoaded is already true before requestData runs, so in practice whichever data
     * listener replies second builds the pages.
     */
    private void tryShowPages() {
        if (dayLoaded && monthLoaded && timeZoneLoaded) {
            setupViewPager();
            if (loadingDialog != null)
                loadingDialog.cancel();
        }
    }

    private int getNowSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_humidity);
        setContentView(R.layout.activity_temp_option);
        String deviceId = getIntentExtraId();

        // Shown before the asynchronous chain starts; either tryShowPages or dismissAndExit
        // cancels it.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        DeviceManager.getInstance().getDevice(deviceId, new DeviceManager.DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem device) {
                if (device != null) {
                    deviceItem = device;
                    TimeZoneManager.getTimeOffset(deviceItem.time_zone, new TimeZoneManager.TimeZoneCallback() {
                        @Override
                        public void onResult(int result, long offset) {
                            if (ResultUtils.isSuccess(result)) {
                                // The cast applies to offset before the division, e.g. 28,800,000
                                // ms becomes 28,800 s.
                                timeOffset = (int) offset/1000;
                                timeZoneLoaded = true;
                                requestData();
                            } else {
                                AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                                dismissAndExit();
                            }
                        }
                    });

                    // Runs right after the offset request is sent, so the labels exist before the
                    // pager, created only after both data replies, creates the day fragment that
                    // reads them.
                    buildHourLabels();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Appends one PivotDataItem per element of the reply's "data" array to monthData; a missing
     * key or a non-object element throws, and the catch closes the screen.
     */
    class MonthDataListener implements HttpCallbacks.HttpResultListener{
        @Override
        public void onHttpResult(int result, JSONObject resultObj) {
            try {
                if (ResultUtils.isSuccess(result)) {
                    JSONArray ja = resultObj.getJSONArray("data");
                    for (int i = 0; i < ja.length(); i++) {
                        PivotDataItem dataItem = new PivotDataItem();
                        JSONObject jo = (JSONObject) ja.get(i);
                        dataItem.physicalId = jo.getString("physical_id");
                        dataItem.channelId = jo.getInt("channel_id");
                        dataItem.time = jo.getInt("time");
                        dataItem.value = jo.getInt("value");
                        dataItem.type = jo.getInt("type");

                        monthData.add(dataItem);
                    }

                    monthLoaded = true;
                    tryShowPages();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    dismissAndExit();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dismissAndExit();
            }
        }
    }

    /**
     * Same parsing as MonthDataListener, but it fills dayData and sets dayLoaded.
     */
    class DayDataListener implements HttpCallbacks.HttpResultListener {
        @Override
        public void onHttpResult(int result, JSONObject resultObj) {
            try {
                if (ResultUtils.isSuccess(result)) {
                    JSONArray ja = resultObj.getJSONArray("data");
                    for (int i = 0; i < ja.length(); i++) {
                        PivotDataItem dataItem = new PivotDataItem();
                        JSONObject jo = (JSONObject) ja.get(i);
                        dataItem.physicalId = jo.getString("physical_id");
                        dataItem.channelId = jo.getInt("channel_id");
                        dataItem.time = jo.getInt("time");
                        dataItem.value = jo.getInt("value");
                        dataItem.type = jo.getInt("type");

                        dayData.add(dataItem);
                    }

                    dayLoaded = true;
                    tryShowPages();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    dismissAndExit();
                }
            } catch (Exception e){
                e.printStackTrace();
                dismissAndExit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        dismissAndExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && loadingDialog.isShowing()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Null until buildHourLabels has run.
     */
    public Map<Integer, String> getHourLabels() {
        return this.hourToLabel;
    }

    /**
     * Builds 24 labels keyed by hour 0 to 23 plus the reverse map: hours above 12 drop by 12 and
     * hours from 12 on take the pm text, so 0 gives "0:00" with am, 12 gives "12:00" with pm and
     * 15 gives "3:00" with pm, each formatted through the txt_date_key_ampm_time pattern.
     */
    public void buildHourLabels() {
        String pm = this.getString(R.string.pm);
        String am = this.getString(R.string.am);
        this.hourToLabel = new HashMap<Integer, String>();
        this.timeLabelToHour = new HashMap<String, Integer>();
        String timeFormat = this.getString(R.string.txt_date_key_ampm_time);
        for (int i=0; i<24; i++) {
            String ampm = am;
            if (i >= 12) {
                ampm = pm;
            }
            int hour = i;
            if (i > 12) {
                hour = i - 12;
            }

            String timeLabel = String.format(timeFormat, hour + ":00", ampm);
            this.hourToLabel.put(i, timeLabel);
            this.timeLabelToHour.put(timeLabel, i);
        }
    }
}
