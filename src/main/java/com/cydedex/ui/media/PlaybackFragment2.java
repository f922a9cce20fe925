/*
 * Plays recordings stored on a device, one day at a time, with timelines in portrait and
 * landscape. loadRecords queries a day's slices, draws them on both timelines and seeks to a start
 * point. onActivityResult reloads whichever day the date picker returns, and onFrameTime stretches
 * the last slice as playback passes its end. selectedRange, dateList, recordSlices and maxEndTime
 * carry state between these calls.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.common.TimeRange;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.widget.timeview.Convertor;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus;
import com.cydedex.ui.media.calendar.PlayBackDateSelectActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

@SuppressLint("ValidFragment")
public class PlaybackFragment2 extends CameraPlayBaseFragment {

    private TimeRange selectedRange;
    private List<TimeRange> dateList = null;
    List<LocalRecordSlice> recordSlices = new ArrayList<>();
    /**
     * Holds the end time of the last loaded slice. Until a non-empty load sets it, an int frame
     * time can reach it only at exactly Integer.MAX_VALUE.
     */
    long maxEndTime = Integer.MAX_VALUE;

    public static PlaybackFragment2 newInstance(DeviceItem deviceItem) {
        PlaybackFragment2 fragment = new PlaybackFragment2();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getPlayType() {
        return 1;
    }

    /**
     * Both timelines are cleared and given the new range before the query, so old slices are never
     * shown for the new day. A negative seekTime asks the callback to choose the start point
     * itself.
     */
    private void loadRecords(TimeRange timeRange, boolean handleEmpty, final long seekTime) {
        setStatus(PlayStatus.STATUS_START_PLAY);
        selectedRange = timeRange;

        final DevicePlayer player = (DevicePlayer) getPlayer();
        player.stopRecord();
        mPortTimeView.setSectionByOfftime(null);
        mLandTimeView.setSectionByOfftime(null);
        mPortTimeView.setTimeRange(selectedRange, selectedRange.getEndMillis(), selectedRange.getBeginMillis());
        mLandTimeView.setTimeRange(selectedRange, selectedRange.getEndMillis(), selectedRange.getBeginMillis());
        player.queryRecords(selectedRange, new DevicePlayer.PlaybackRecordCallback() {
            @Override
            public void onRecordsLoaded(TimeRange dateRange, List<LocalRecordSlice> records, long newTime, String errCode) {
                if (records != null && !records.isEmpty()){
                    maxEndTime=records.get(records.size()-1).end_time;
                    recordSlices = records;
                }
                long remote = seekTime;
                // A reply for a different range than the one currently selected, for example after
                // the user has already picked another day, is reported as a failure.
                if (!selectedRange.equals(dateRange) || records == null) {
                    setStatus(PlayStatus.STATUS_GET_RECORD_FAILED);
                } else if (records.isEmpty() || remote >= 0L) {
                    if (handleEmpty) {
                        setStatus(PlayStatus.STATUS_NO_RECORD);
                    }
                } else {
                    // pick the earliest start time among the slices
                    for (LocalRecordSlice slice : records) {
                        if (remote < 0 || slice.getStartTime() < remote) {
                            remote = Math.max(slice.getStartTime(), 0L);
                        } else {
                            continue;
                        }
                    }
                }

                List<List<TimeSliceItem>> times = Convertor.localToTime(records, 0L);
                mPortTimeView.setSectionByOfftime(times);
                mLandTimeView.setSectionByOfftime(times);

                // Slice start times are offsets from the axis begin; with begin B, remote 120
                // becomes B + 120 before both views scroll and the player seeks there.
                if (0L <= remote) {
                    remote += mPortTimeView.getTimeAxisView().getBeginTime();
                    mPortTimeView.scrollToTime(remote);
                    mLandTimeView.scrollToTime(remote);
                    seekTo(remote);
                    updateView();
                    mIsNeedRestart = false;
                }
            }
        });
    }

    /**
     * Current time shifted by the device's offset_seconds, used as "today" for loading and for the
     * picker.
     */
    protected long getDeviceTime() {
        return System.currentTimeMillis() + (getDeviceItem().offset_seconds * 1000L);
    }

    /**
     * Returns true when there is nothing to compare. Otherwise selectedRange must sort neither
     * before the first nor after the last entry of dateList by compareTo.
     */
    public boolean isInRange() {
        if (dateList == null || selectedRange == null || dateList.size() == 0) {
            return true;
        }

        TimeRange min = dateList.get(0);
        TimeRange max = dateList.get(dateList.size() - 1);
        TimeRange curr = selectedRange;

        int minResult = curr.compareTo(min);
        int maxResult = curr.compareTo(max);

        if (minResult < 0) {
            return false;
        }

        if (maxResult > 0) {
            return false;
        }

        return true;
    }

    /**
     * For groups or device_type 0 it uses an online member and channel when both are found, and
     * falls back to channel 0 otherwise. Request code 1 is the code onActivityResult handles.
     */
    protected void openDatePicker(TimeRange defaultRange) {
        DeviceItem deviceItem = this.deviceItem;
        int device_channel = channelIndex;
        if (deviceItem.isGroup() || this.deviceItem.device_type == 0) {
            deviceItem = getDeviceItem();
            DeviceItem item = findOnlineDevice(deviceItem);
            device_channel = findOnlineChannel(deviceItem);
            if (item != null && device_channel != -1) {
                deviceItem = item;
            } else {
                device_channel = 0;
            }
        }
        Intent intent = new Intent(context, PlayBackDateSelectActivity.class);
        intent.putExtra("device_item", deviceItem);
        intent.putExtra("extra_device_time", defaultRange);
        intent.putExtra("extra_date_list", (Serializable) dateList);
        TimeRange range = selectedRange;
        intent.putExtra("extra_curr_time", range != null ? range : defaultRange);
        intent.putExtra("extra_channel", device_channel);
        startActivityForResult(intent, 1);
    }

    protected void seekTo(long dt) {
        ((DevicePlayer) getPlayer()).seek(dt);
    }

    @Override
    public void onDateSelected(TimeRange date) {

    }

    @Override
    public void onMessage(int message, Message args) {
        super.onMessage(message, args);

        switch (message) {
            case 64:
                long today = getDeviceTime();
                openDatePicker(new TimeRange(today, new SimpleTimeZone(0, "GMT")));
                break;
        }
    }

    /**
     * Hides the items selected by this mask on both the portrait and landscape media views.
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        mPortMediaView.setItemsVisibility(134299648, View.GONE);
        mLandMediaView.setItemsVisibility(134299648, View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1) {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stopPlay();
                    updateView();
                }

                if (data.hasExtra("extra_date_list")) {
                    dateList = (List<TimeRange>) data.getSerializableExtra("extra_date_list");
                }

                if (data.hasExtra("extra_result_date")) {
                    TimeRange timeRange = (TimeRange) data.getSerializableExtra("extra_result_date");
                    loadRecords(timeRange, true, -1L);
                }
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.media_fragment_play_local, container, false);
    }

    @Override
    protected boolean loadDayData(boolean today) {

        DeviceItem deviceItem = this.deviceItem;
        if (deviceItem.isGroup() || this.deviceItem.device_type == 0) {
            deviceItem = getDeviceItem();
            DeviceItem item = findOnlineDevice(deviceItem);
            int channel = findOnlineChannel(deviceItem);
            if (item != null && channel != -1) {
                deviceItem = item;
            }
        }

        if (!deviceItem.isOwned() && !deviceItem.hasPermission("pb")) {
            setStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return false;
        }

        if (!deviceItem.isOnline()) {
            setStatus(PlayStatus.STATUS_OFFLINE);
            return false;
        }

        return true;
    }

    @Override
    protected boolean interceptStatus(PlayStatus status) {
        PlayStatus curStatus = playStatus;

        if ((status == PlayStatus.STATUS_PAUSE_PLAYING || status == PlayStatus.STATUS_RESUME_PLAYING)
                && (curStatus == PlayStatus.STATUS_NOT_SUB_CLOUD_SERVICE || curStatus == PlayStatus.STATUS_PERMISSION_LIMITED
                || curStatus == PlayStatus.STATUS_NO_RECORD_CLOUD || curStatus == PlayStatus.STATUS_NO_RECORD_CLOUD_NOW ||
                curStatus == PlayStatus.STATUS_OFFLINE)) {
            return true;
        }

        return false;
    }

    @Override
    protected void loadRecordDates() {
        long today = getDeviceTime();
        loadRecords(new TimeRange(today, new SimpleTimeZone(0, "GMT")), true, -1L);
    }

    @Override
    public void onFrameTime(int curTime) {
        if (recordSlices != null && !recordSlices.isEmpty()) {
            if (curTime >= maxEndTime) {
                Log.e("aaa","处理特殊情况========================A  ");
                try {

                    maxEndTime+=10;
                    recordSlices.get(recordSlices.size() - 1).end_time+=10;
                    List<List<TimeSliceItem>>  times = Convertor.localToTime(recordSlices, 0L);
                    mPortTimeView.setSectionByOfftime(times);
                    mLandTimeView.setSectionByOfftime(times);
                } catch (Exception e) {
                    Log.e("aaa","处理特殊情况========================B  ");
                }
            }
        }
    }
}
