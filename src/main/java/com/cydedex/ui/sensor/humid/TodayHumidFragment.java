/*
 * Shows a device's current humidity on a dial and its readings over the past 24 hours as a
 * scrollable bar chart. newInstance packs the arguments, onCreate reads them back, and
 * initViewsAndEvents fills the chart data, sets the dial and builds the chart in that order.
 * fillChartData walks back hour by hour from the start time, taking each label from the host
 * activity and matching each hour to a reading from the same day and hour. Touch drags scroll the
 * chart, clamped to its content size.
 */
package com.cydedex.ui.sensor.humid;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.Point;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PivotChartData;
import com.cydedex.data.device.PivotDataItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.PercentDialView;
import com.cydedex.support.widget.racebar.RaceBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class TodayHumidFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * startTime is in milliseconds and timeOffset in seconds; the offset is added to it, as
     * milliseconds, before hours are taken from it.
     */
    public static TodayHumidFragment newInstance(DeviceItem deviceItem, ArrayList<PivotDataItem> pivotValues, long startTime, int timeOffset) {
        // Values go through the arguments bundle so they survive fragment re-creation; the keys
        // must match those read in onCreate.
        TodayHumidFragment f = new TodayHumidFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putParcelableArrayList("device_list", pivotValues);
        args.putLong("start_query_time", startTime);
        args.putInt("time_off_set", timeOffset);
        f.setArguments(args);
        return f;
    }

    private View rootView;
    private PercentDialView humidDialView;
    private TextView hoursTagView;
    private RaceBarView raceBarView;

    private DeviceItem deviceItem;
    private List<PivotDataItem> pivotData;
    private long queryStartTime;
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    /**
     * Current scroll offset of the chart, shared by initChart, clampScroll and onTouch.
     */
    private Point scrollPoint = new Point();

    private int timeOffset = 0;

    /**
     * Collects the hourly slots, the matched readings keyed by slot time in milliseconds, and the
     * full reading list for the chart.
     */
    private PivotChartData chartData = new PivotChartData();

    // hourly time labels of the chart
    private List<Map<String, String>> dayValueList = new ArrayList<>();
    // all readings with their time and value
    private List<Map<String, Integer>> monthValueList = new ArrayList<>();

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    /**
     * Builds 24 hourly slots backward from the shifted start time: if it reads 14:37, slots are
     * labelled 14, 13 and so on down to 0, then 23, each slot time 3,600,000 ms earlier than the
     * one before. A slot gets a value only if some reading shares its day of month and hour.
     */
    private void fillChartData() {
        long nextHourTime = queryStartTime + timeOffset * 1000L;
        Date nextHourDate = new Date(nextHourTime);
        int nextHour = nextHourDate.getHours();
        for (int i = 23; i >= 0; i--) {
            Map<String, String> dayValueMap = new HashMap<>();
            // Requires the host to be a HumidActivity whose labels are already built.
            String label = ((HumidActivity)getActivity()).getHourLabels().get(nextHour);
            nextHour--;
            if (nextHour < 0) {
                nextHour = 23;
            }
            dayValueMap.put("TIME", String.valueOf(nextHourTime));
            dayValueMap.put("VALUE", label);

            // find the reading taken in the same day and hour
            Date nextHourTmpDate = new Date(nextHourTime);
            int nextHourTmpDateDay = nextHourTmpDate.getDate();
            int nextHourTmpDateHour = nextHourTmpDate.getHours();
            // The reading's own time is not shifted by the offset, and the first match wins, so
            // later readings in the same hour are ignored.
            for (int j=0; j< pivotData.size(); j++) {
                long humidTimeStamp = (long) pivotData.get(j).time * 1000;
                int humidity = pivotData.get(j).value;
                Date humidDate = new Date(humidTimeStamp);
                int humidDateDay = humidDate.getDate();
                int humidDateHour = humidDate.getHours();
                if (humidDateDay == nextHourTmpDateDay && humidDateHour == nextHourTmpDateHour){
                    chartData.getValueMap().put(nextHourTime, humidity);
                    break;
                }
            }

            dayValueList.add(dayValueMap);
            nextHourTime -= 1 * 60 * 60 * 1000;
        }
        // Reversed so index 0 is the oldest hour and the last entry is the current one.
        Collections.reverse(dayValueList);
        chartData.setDayRecords(dayValueList);

        // Every reading is copied with its time in seconds and its value, matched or not.
        for (int i = 0; i < pivotData.size(); i++) {
            Map<String, Integer> monthValueMap = new HashMap<>();
            monthValueMap.put("TIME", pivotData.get(i).time);
            monthValueMap.put("VALUE", pivotData.get(i).value);
            monthValueList.add(monthValueMap);
        }
        chartData.setDataRecords(monthValueList);
    }

    // set value to the view on the top
    private void updateCurrentHumidity() {
        // The same humidity value drives both the dial text and its percent fill.
        humidDialView.setTextUnit("%");
        humidDialView.setTextValue(deviceItem.getHumidity());
        humidDialView.setPercent(deviceItem.getHumidity());
    }

    private void initChart() {
        // Sized by the 24 hourly slots, so fillChartData must run first.
        raceBarView.initData(dayValueList.size(), chartData, 3);
        // Scrolls to the far end, where the newest hours sit, e.g. 2000 content width and 600
        // visible gives x = 1400.
        scrollPoint.x = (int)raceBarView.getViewWidth() - raceBarView.getLayoutWidth();
        scrollPoint.y = (int)raceBarView.getViewHeight() - raceBarView.getLayoutHeight();
        raceBarView.scrollTo(scrollPoint.x, scrollPoint.y);
        raceBarView.setOnTouchListener(this);
    }

    /**
     * Keeps the offset within 0 to content size minus visible size, e.g. width 2000 and visible
     * 600 turn x = 1500 into 1400 and x = -20 into 0. Content no larger than the view forces 0.
     */
    protected void clampScroll(float x, float y, int allWidth, int allHeight){
        int width = raceBarView.getLayoutWidth();
        int height = raceBarView.getLayoutHeight();

        if (x < 0)
            scrollPoint.x = 0;
        else if (x > allWidth-width)
            scrollPoint.x = allWidth-width;
        else
            scrollPoint.x = (int)x;

        if (y < 0)
            scrollPoint.y = 0;
        else if (y > allHeight-height)
            scrollPoint.y = allHeight-height;
        else
            scrollPoint.y = (int)y;

        if (allWidth <= width)
            scrollPoint.x = 0;
        if (allHeight <= height)
            scrollPoint.y = 0;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_humidity, container, false);
        return rootView;
    }

    @Override
    protected void initViewsAndEvents() {
        // Views must be found before the fill and chart steps that use them.
        humidDialView = rootView.findViewById(R.id.pivot_now_humid_layout);
        raceBarView = rootView.findViewById(R.id.race_bar);
        hoursTagView = rootView.findViewById(R.id.pivot_hours_tag);
        hoursTagView.setText(R.string.pivot_hours_tag);
        fillChartData();
        updateCurrentHumidity();
        initChart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing time values default to 0.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        pivotData = parcelableArrayListFromArguments("device_list");
        queryStartTime = longFromArguments("start_query_time", 0);
        timeOffset = intFromArguments("time_off_set", 0);
    }

    @Override
    public boolean isLazyLoad() {
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE ) {
            scrollPoint.x = (int) (scrollPoint.x + (lastTouchX - event.getX()));
            scrollPoint.y = (int) (scrollPoint.y + (lastTouchY - event.getY()));
            clampScroll(scrollPoint.x, scrollPoint.y, (int)raceBarView.getViewWidth(), (int)raceBarView.getViewHeight());
            raceBarView.scrollTo(scrollPoint.x, scrollPoint.y);
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        return true;
    }
}
