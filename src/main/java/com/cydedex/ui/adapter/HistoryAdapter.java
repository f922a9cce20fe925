/*
 * setData sorts the HistoryList items into two parallel lists, day labels and each day's items,
 * keyed by the local calendar date of the start time. The ExpandableListView then reads group and
 * child counts and rows from those lists. Both kinds of row are plain TextViews made by row(),
 * which differ only in text size, colour and indent. setData does not notify the list view itself.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.cydedex.data.HistoryList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The watering history grouped by day in the order received (newest first): a group row per date,
 * and under it a row per watering with its start time, zone, run time (m:ss) and, when a schedule
 * started it, the schedule's name.
 */
public class HistoryAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * days.get(i) is the label of group i, and dayItems.get(i) holds that group's items; both
     * lists always have the same length.
     */
    private final List<String> days = new ArrayList<>();
    private final List<List<HistoryList.HistoryItem>> dayItems = new ArrayList<>();

    public HistoryAdapter(Context context, HistoryList history) {
        this.context = context;
        setData(history);
    }

    public void setData(HistoryList history) {
        days.clear();
        dayItems.clear();
        // A null history leaves the adapter empty.
        if (history == null) {
            return;
        }
        // The format uses the default time zone, so the day a watering falls on depends on the
        // phone's zone setting.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        for (HistoryList.HistoryItem item : history.getData()) {
            // start_time is in seconds. The 1000L makes the product a long, so it cannot overflow
            // an int: 1,700,000,000 s times 1000 is far above 2,147,483,647.
            String day = dayFormat.format(new Date(item.getStart_time() * 1000L));
            // Groups are ordered by the first time each day appears. An item whose day already has
            // a group joins it, even when other days came in between.
            int index = days.indexOf(day);
            if (index < 0) {
                days.add(day);
                dayItems.add(new ArrayList<HistoryList.HistoryItem>());
                index = days.size() - 1;
            }
            dayItems.get(index).add(item);
        }
    }

    @Override
    public int getGroupCount() {
        return days.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return dayItems.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return days.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return dayItems.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change whenever setData regroups the items.
        return false;
    }

    private TextView row(View convertView, float textSp, int color, int leftDp) {
        // Any TextView is reused. Size, colour and padding are set again each time because a
        // recycled view keeps its old settings.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        view.setTextColor(color);
        // Children are indented 32 dp against 16 dp for day rows. Every row has 10 dp above and
        // below and 16 dp on the right.
        view.setPadding((int) (leftDp * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = row(convertView, 15, Color.DKGRAY, 16);
        view.setText(days.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = row(convertView, 14, Color.GRAY, 32);
        HistoryList.HistoryItem item = dayItems.get(groupPosition).get(childPosition);
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(item.getStart_time() * 1000L));
        StringBuilder text = new StringBuilder(time);
        if (!TextUtils.isEmpty(item.getHole_name())) {
            text.append("  ").append(item.getHole_name());
        }
        // run_time is in seconds, so 125 becomes "2:05". Locale.US keeps the digits ASCII whatever
        // the phone's language.
        text.append("  ").append(String.format(Locale.US, "%d:%02d", item.getRun_time() / 60, item.getRun_time() % 60));
        // Sources of 100 and up are schedules; lower ones were started by hand.
        if (item.getFrom() >= 100 && !TextUtils.isEmpty(item.getSchedule_name())) {
            text.append("  ").append(item.getSchedule_name());
        }
        view.setText(text);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children cannot be selected, so tapping a watering row does nothing.
        return false;
    }
}
