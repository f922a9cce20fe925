package com.cydedex.ui.media.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CalendarView;

import com.cydedex.common.TimeRange;
import com.cydedex.library.base.BaseActivity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * Picks the day to play back. Days run from the first day with records ("extra_date_list", else
 * 30 days back) to the device's today ("extra_device_time"); "extra_curr_time" is preselected.
 * The chosen day goes back as "extra_result_date", with the date list.
 */
public class PlayBackDateSelectActivity extends BaseActivity {
    private static final int DAYS_BACK = 30;

    private List<TimeRange> dateList;

    @Override
    @SuppressWarnings("unchecked")
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        TimeRange today = (TimeRange) getIntent().getSerializableExtra("extra_device_time");
        TimeRange current = (TimeRange) getIntent().getSerializableExtra("extra_curr_time");
        dateList = (List<TimeRange>) getIntent().getSerializableExtra("extra_date_list");

        CalendarView calendar = new CalendarView(this);
        setContentView(calendar);
        if (today != null) {
            Calendar max = localDay(today);
            calendar.setMaxDate(max.getTimeInMillis());
            Calendar min;
            if (dateList != null && !dateList.isEmpty()) {
                min = localDay(dateList.get(0));
            } else {
                min = (Calendar) max.clone();
                min.add(Calendar.DAY_OF_MONTH, -DAYS_BACK);
            }
            calendar.setMinDate(min.getTimeInMillis());
        }
        if (current != null) {
            calendar.setDate(localDay(current).getTimeInMillis(), false, true);
        }
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                Intent data = new Intent();
                data.putExtra("extra_result_date", TimeRange.fromYMD(year, month + 1, dayOfMonth));
                if (dateList != null) {
                    data.putExtra("extra_date_list", (Serializable) dateList);
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /** Noon of the range's day in the phone's zone, as the calendar shows days in that zone. */
    private static Calendar localDay(TimeRange range) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(range.year(), range.month() - 1, range.day(), 12, 0);
        return c;
    }
}
