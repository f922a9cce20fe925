/*
 * Keeps its own copy of the alarm rows, a set of rows picked for deleting and one highlighted row
 * index, and builds each row's views in code instead of inflating a layout. getView looks up each
 * alarm's device through DeviceManager for the name and description, and formats create_time with
 * one shared formatter. replaceData and removeAlarms trim the selection to rows still present and
 * clear the highlight, while appendData leaves both as they are. Edit mode is fixed when the
 * adapter is built and only decides whether check boxes show.
 */
package com.cydedex.ui.event.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * List of alarm messages: time, device and description, unread ones in bold. In edit mode every
 * row has a check box and taps select rows for deleting.
 */
public class AlarmListAdapter extends BaseAdapter {
    private final Context context;
    private final List<AlarmItem> alarms = new ArrayList<>();
    /**
     * A HashSet, so whether an alarm counts as selected follows AlarmItem's equals and hashCode.
     */
    private final Set<AlarmItem> selected = new HashSet<>();
    private final boolean editMode;
    /**
     * Index into alarms of the row the user opened; -1 matches no position, so no row is tinted.
     */
    private int highlighted = -1;
    /**
     * Shared by every row and formats in the default locale and time zone of the device.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public AlarmListAdapter(Context context) {
        // Starts with no rows and edit mode off.
        this(context, null, false);
    }

    public AlarmListAdapter(Context context, List<AlarmItem> alarms, boolean editMode) {
        this.context = context;
        this.editMode = editMode;
        if (alarms != null) {
            // Only the elements are copied, so later changes to the caller's list do not change
            // the rows.
            this.alarms.addAll(alarms);
        }
    }

    /**
     * The live internal list: changing it changes the rows without any refresh being sent.
     */
    public List<AlarmItem> getData() {
        return alarms;
    }

    public void replaceData(List<AlarmItem> data) {
        // The copy is taken before clearing, so passing getData() itself still works; clearing
        // first would empty the very list about to be re-added.
        List<AlarmItem> copy = data == null ? new ArrayList<AlarmItem>() : new ArrayList<>(data);
        alarms.clear();
        alarms.addAll(copy);
        // Selected alarms no longer in the list are dropped, and the highlight is cleared because
        // its old index may now point to a different alarm.
        selected.retainAll(alarms);
        highlighted = -1;
    }

    public void appendData(List<AlarmItem> data) {
        if (data != null) {
            alarms.addAll(data);
        }
    }

    /** Drops the alarms with these ids (they were deleted) and refreshes. */
    public void removeAlarms(List<String> ids) {
        if (ids == null) {
            return;
        }
        // Walks backwards so each removal shifts only rows already visited; alarms.remove returns
        // the removed alarm, which is then taken out of the selection too.
        for (int i = alarms.size() - 1; i >= 0; i--) {
            if (ids.contains(alarms.get(i).id)) {
                selected.remove(alarms.remove(i));
            }
        }
        highlighted = -1;
        notifyDataSetChanged();
    }

    public AlarmItem getAlarm(int index) {
        // Returns null outside 0..size-1, e.g. for -1 or for size itself.
        return index >= 0 && index < alarms.size() ? alarms.get(index) : null;
    }

    public Set<AlarmItem> getSelectedItems() {
        return selected;
    }

    /** Selects or unselects the row for deleting. */
    public void toggleItem(View view, int index) {
        AlarmItem alarm = getAlarm(index);
        if (alarm == null) {
            return;
        }
        // remove returns false when the alarm was not selected, so one call flips the state either
        // way.
        if (!selected.remove(alarm)) {
            selected.add(alarm);
        }
        notifyDataSetChanged();
    }

    public void resetSelection() {
        selected.clear();
    }

    /** Marks the row the user opened. */
    public void onItemSelected(View view, int index) {
        highlighted = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViews row;
        if (convertView == null) {
            row = new RowViews(context);
            convertView = row.root;
            convertView.setTag(row);
        } else {
            row = (RowViews) convertView.getTag();
        }
        AlarmItem alarm = alarms.get(position);
        DeviceItem device = DeviceManager.getInstance().getDevice(alarm.from_id);
        row.time.setText(timeFormat.format(new Date(alarm.create_time)));
        row.name.setText(alarm.getAccessoryName(device));
        row.describe.setText(alarm.getDescribe(device));
        // An if_read of 0 counts as unread and shows the name in bold.
        row.name.setTypeface(null, alarm.if_read == 0 ? Typeface.BOLD : Typeface.NORMAL);
        row.check.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Set on every bind because a recycled row still carries the checked state of the alarm it
        // showed before.
        row.check.setChecked(selected.contains(alarm));
        row.root.setBackgroundColor(position == highlighted ? 0x11000000 : Color.TRANSPARENT);
        return convertView;
    }

    private static class RowViews {
        final LinearLayout root;
        final CheckBox check;
        final TextView name;
        final TextView describe;
        final TextView time;

        RowViews(Context context) {
            // Twelve density-independent pixels in real pixels: at density 2.0 this is 24.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setPadding(pad, pad, pad, pad);
            check = new CheckBox(context);
            // The box only shows state; with it neither clickable nor focusable, a tap reaches the
            // list row, whose handler calls toggleItem.
            check.setClickable(false);
            check.setFocusable(false);
            root.addView(check);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            name = new TextView(context);
            describe = new TextView(context);
            time = new TextView(context);
            time.setTextColor(Color.GRAY);
            texts.addView(name);
            texts.addView(describe);
            texts.addView(time);
            // Width 0 with weight 1 gives the text column all the width left after the check box.
            root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
