/*
 * Shows a device's current humidity on a dial and a scrollable bar chart of daily humidity over 30
 * days. onCreate reads the device, the time/value list, the query start time and a time offset
 * from the arguments that newInstance stores. initViews then builds the chart data, fills the dial
 * and sets up the bar. populateData turns the list into raw records plus a map from each day's
 * timestamp to that day's humidity, and setupRaceBar hands these to the RaceBarView and scrolls it
 * to the end of its content. Drags on the bar move a shared scroll offset, which clampScroll keeps
 * inside the content.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class PivotHumidityFragment extends BaseFragment implements View.OnTouchListener {
    /**
     * Inflated layout, kept so initViews can look up child views after createView has run.
     */
    private View rootView;

    /** device item信息 */
    private DeviceItem deviceItem;

    /** 查询开始时间 */
    private long startTime;

    /** 时间和数值列表 */
    private List<PivotDataItem> pivotDataList;

    /** 记录条 */
    private RaceBarView raceBarView;

    /** 记录条滚动位置 */
    private Point scrollOffset = new Point();

    /** 触屏x坐标值 */
    private float touchDownX = 0;

    /** 触屏y坐标值 */
    private float touchDownY = 0;

    /** 时间差 */
    private int timeOffset = 0;

    /**
     * Chart model filled by populateData with the raw records, the 30 day labels and a map from a
     * day's timestamp to that day's humidity; a day with no matching reading gets no map entry.
     */
    private PivotChartData chartData = new PivotChartData();

    /** 天数列表 */
    private List<Map<String, String>> dayRecords = new ArrayList<Map<String, String>>();

    /** 数据列表 */
    private List<Map<String, Integer>> pivotRecords = new ArrayList<Map<String, Integer>>();

    private TextView hoursTagView;

    private PercentDialView humidDialView;

    /**
     * create Fragment instance
     * @param deviceItem device item
     * @param devicelist pivotDataList
     * @param startTime 查询开始时间
     * @param timeOffset 时间差
     * @return PivotHumidityFragment
     */
    public static PivotHumidityFragment newInstance(DeviceItem deviceItem, ArrayList<PivotDataItem> devicelist, long startTime, int timeOffset) {
        // The keys written here are the ones onCreate reads back, so renaming one on either side
        // breaks the hand-off; the list goes in as parcelables and the device item as a
        // serializable.
        PivotHumidityFragment fragment = new PivotHumidityFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        args.putParcelableArrayList("device_list", devicelist);
        args.putLong("start_query_time", startTime);
        args.putInt("time_off_set", timeOffset);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_humidity, container, false);
        return rootView;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are filled in onCreate, before the view is built, so they are ready when
        // initViews calls populateData.
        deviceItem = (DeviceItem)serializeFromArguments("device_item");
        pivotDataList = parcelableArrayListFromArguments("device_list");
        startTime = longFromArguments("start_query_time", 0);
        timeOffset = intFromArguments("time_off_set", 0);
    }

    @Override
    protected void initViews() {
        humidDialView = (PercentDialView)rootView.findViewById(R.id.pivot_now_humid_layout);
        raceBarView = (RaceBarView)rootView.findViewById(R.id.race_bar);
        hoursTagView = (TextView)rootView.findViewById(R.id.pivot_hours_tag);
        hoursTagView.setText(R.string.pivot_days_tag);

        // Order matters: populateData must fill dayRecords and chartData before setupRaceBar
        // passes them to the bar.
        populateData();
        bindHumidity();
        setupRaceBar();


    }

    /**
     * 处理时间和湿度的key-value列表数据
     */
    private void populateData() {
        // Copy each reading into a TIME/VALUE map; these raw records go to the chart unchanged.
        for (int i = 0; i < pivotDataList.size(); i++) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("TIME", pivotDataList.get(i).time);
            map.put("VALUE", pivotDataList.get(i).value);
            pivotRecords.add(map);
        }
        // Times here are epoch milliseconds. The walk starts at startTime plus timeOffset (seconds) and
        // steps back one day at a time, so records are built newest first.
        long nowTime = startTime + timeOffset * 1000L;
        for (int i = 0; i < 30; i++) {
            // Each day map holds the day's timestamp as a string under TIME and its MM/dd label
            // under VALUE.
            Map<String, String> map = new HashMap<String, String>();
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
            String time = sdf.format(new Date(nowTime));
            map.put("TIME", String.valueOf(nowTime));
            map.put("VALUE", time);
            Date date = new Date(nowTime);
            int day = date.getDate();
            int month = date.getMonth();
            // Take the first reading whose day of month and month equal the current day's; its
            // value becomes that day's entry. The reading's time is scaled by 1000 from seconds to
            // milliseconds before it is compared.
            for(int j = 0; j < pivotDataList.size(); j++){
                long timeL = pivotDataList.get(j).time;
                int humidity = pivotDataList.get(j).value;
                Date date1 = new Date(timeL * 1000);
                int day1 = date1.getDate();
                int month1 = date1.getMonth();
                if(day1 == day && month1 == month){
                    chartData.getValueMap().put(nowTime, humidity);
                    break;
                }
            }

            // Step back exactly 24 hours; with 30 passes the records cover the start day and the
            // 29 days before it.
            nowTime -= 24 * 3600 * 1000;
            dayRecords.add(map);
        }
        // Reverse so the list runs oldest to newest: index 0 is 29 days before the start and index
        // 29 is the start day.
        Collections.reverse(dayRecords);
        chartData.setDataRecords(pivotRecords);
        chartData.setDayRecords(dayRecords);
    }

    private void bindHumidity(){
        humidDialView.setTextUnit("%");
        // The same humidity reading is used as the dial's text and as its fill percent.
        humidDialView.setTextValue(deviceItem.getHumidity());
        humidDialView.setPercent(deviceItem.getHumidity());
    }

    /**
     * setup record Rect
     */
    private void setupRaceBar() {
        raceBarView.initData(dayRecords.size(), chartData, 4);
        // Start scrolled to the end of the content: the offset is content size minus visible size,
        // so a 1200 px wide content in a 400 px wide view starts at x = 800.
        scrollOffset.x = (int)raceBarView.getViewWidth() - raceBarView.getLayoutWidth();
        scrollOffset.y = (int)raceBarView.getViewHeight() - raceBarView.getLayoutHeight();
        raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);
        raceBarView.setOnTouchListener(this);
    }

    /** 限制滚动位置在记录条范围内 */
    protected void clampScroll(float x, float y, int maxX, int maxY) {
        int viewPageWidth = raceBarView.getLayoutWidth();
        int viewPageHeight = raceBarView.getLayoutHeight();

        if (x < 0) {
            scrollOffset.x = 0;
        } else if (x > maxX - viewPageWidth) {
            scrollOffset.x = maxX - viewPageWidth;
        } else {
            scrollOffset.x = (int)x;
        }

        if (y < 0) {
            scrollOffset.y = 0;
        } else if (y > maxY - viewPageHeight) {
            scrollOffset.y = maxY - viewPageHeight;
        } else {
            scrollOffset.y = (int)y;
        }

        if (maxX <= viewPageWidth) {
            scrollOffset.x = 0;
        }
        if (maxY <= viewPageHeight) {
            scrollOffset.y = 0;
        }
    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int maxX;
        int maxY;
        // On ACTION_DOWN only the finger position is stored; it is the reference point for the
        // first move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            maxX = (int)raceBarView.getViewWidth();
            maxY = (int)raceBarView.getViewHeight();
            // The scroll moves opposite to the finger: dragging left by 30 px raises x by 30. The
            // compound assignment truncates the float delta into the int offset.
            scrollOffset.x += (touchDownX - event.getX());
            scrollOffset.y += (touchDownY - event.getY());
            clampScroll(scrollOffset.x, scrollOffset.y, maxX, maxY);

            raceBarView.scrollTo(scrollOffset.x, scrollOffset.y);

            // Reset the reference to the current point so the next move applies only its own
            // delta.
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        // Returning true claims the whole gesture, so move events keep arriving at this listener.
        return true;
    }
}
