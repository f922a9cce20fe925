package com.cydedex.ui.media.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.AlarmListManager;
import com.cydedex.support.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list of the device's alarms of one day, newest first, shown by their time of day in
 * the device's time zone. In time mode (0) a tap reports the alarm's time on the playback axis;
 * in item mode (1) it reports the alarm itself, and the alarm given to init is highlighted.
 */
public class CameraPlaybackAlertView extends RecyclerView {
    private static final long DAY_MILLIS = 86400000L;

    public interface AlertTimeListener {
        void onTimeSelected(long time);
    }

    public interface OnItemClickListener {
        void onItemClick(AlarmItem alarm);
    }

    private final List<AlarmItem> alarms = new ArrayList<>();
    private final AlertAdapter adapter = new AlertAdapter();
    private DeviceItem device;
    private AlarmItem selected;
    private int mode = 0;
    private long dayBegin = 0;
    private String aiType = "";
    /** changes on every load, so an answer to an older load is dropped */
    private int loadSeq = 0;
    /** show each alarm's date with its time */
    private boolean needOsd = false;
    private AlertTimeListener timeListener;
    private OnItemClickListener itemClickListener;

    public CameraPlaybackAlertView(Context context) {
        this(context, null);
    }

    public CameraPlaybackAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setAdapter(adapter);
    }

    /**
     * @param autoHide unused by the list itself; the time bar hides the list with itself
     * @param mode     0 reports times, 1 reports alarms
     * @param alarm    the alarm being played, highlighted
     */
    public void init(DeviceItem device, boolean autoHide, int mode, AlarmItem alarm) {
        this.device = device;
        this.mode = mode;
        this.selected = alarm;
        adapter.notifyDataSetChanged();
    }

    /** true shows the date with the time of each alarm. */
    public void setNeedOsd(boolean needOsd) {
        this.needOsd = needOsd;
        adapter.notifyDataSetChanged();
    }

    public void setUpdateDeviceItem(DeviceItem device) {
        this.device = device;
    }

    public void setOnItemClickListener(AlertTimeListener listener) {
        timeListener = listener;
    }

    public void setNewOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /** Loads the alarms of the day that starts at dayBeginMillis (axis time). */
    public void loadAlerts(long dayBeginMillis) {
        dayBegin = dayBeginMillis;
        load();
    }

    /**
     * Loads the current day again, keeping only alarms of the type ("" for all).
     */
    public void loadAlertsByType(boolean reload, String type) {
        aiType = type == null ? "" : type;
        if (reload || alarms.isEmpty()) {
            load();
        }
    }

    private void load() {
        if (device == null) {
            return;
        }
        final int seq = ++loadSeq;
        long offset = device.offset_seconds * 1000L;
        // the server pages backwards from a start time in seconds: start at the day's end
        long startSeconds = (dayBegin + DAY_MILLIS - offset) / 1000;
        AlarmListManager.getInstance().loadDeviceAlarms(device.physical_id, null, aiType, null, startSeconds,
                new AlarmListManager.AlarmListCallback() {
                    @Override
                    public void onResult(int result, List<AlarmItem> list, int count) {
                        if (seq != loadSeq) {
                            return;
                        }
                        List<AlarmItem> day = new ArrayList<>();
                        if (list != null) {
                            for (AlarmItem alarm : list) {
                                long time = axisTime(alarm);
                                if (time >= dayBegin && time < dayBegin + DAY_MILLIS) {
                                    day.add(alarm);
                                }
                            }
                        }
                        setData(day);
                    }
                });
    }

    public void setData(List<AlarmItem> list) {
        alarms.clear();
        if (list != null) {
            alarms.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    public void clearAlerts() {
        loadSeq++;
        setData(null);
    }

    /** Back to an empty list at the start. */
    public void setInitView() {
        clearAlerts();
        scrollToPosition(0);
    }

    /** Drops pending loads and the listeners. */
    public void release() {
        loadSeq++;
        timeListener = null;
        itemClickListener = null;
    }

    private long axisTime(AlarmItem alarm) {
        return alarm.create_time + (device != null ? device.offset_seconds * 1000L : 0L);
    }

    private class AlertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView text = new TextView(parent.getContext());
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            text.setPadding(pad, pad, pad, pad);
            text.setGravity(Gravity.CENTER);
            return new RecyclerView.ViewHolder(text) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AlarmItem alarm = alarms.get(position);
            TextView text = (TextView) holder.itemView;
            text.setText(DateUtil.formatMillisGmt(needOsd ? "MM-dd HH:mm:ss" : "HH:mm:ss", axisTime(alarm)));
            boolean isSelected = selected != null && selected.id != null && selected.id.equals(alarm.id);
            text.setTextColor(isSelected ? 0xFFFF5722 : Color.DKGRAY);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode == 1) {
                        selected = alarm;
                        notifyDataSetChanged();
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(alarm);
                        }
                    } else if (timeListener != null) {
                        timeListener.onTimeSelected(axisTime(alarm));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return alarms.size();
        }
    }
}
