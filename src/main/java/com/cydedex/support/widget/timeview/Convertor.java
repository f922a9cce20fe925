package com.cydedex.support.widget.timeview;

import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.RecordSlice;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns record slices into the axis sections of TimeAxisView: one list of TimeSliceItem in
 * seconds from the axis begin.
 */
public class Convertor {

    /**
     * Cloud slices carry absolute seconds. They are clipped to the axis range beginMillis..endMillis;
     * slices wholly outside it are dropped.
     */
    public static List<List<TimeSliceItem>> cloudToTime(List<RecordSlice> slices, long beginMillis, long endMillis) {
        List<List<TimeSliceItem>> result = new ArrayList<>();
        List<TimeSliceItem> items = new ArrayList<>();
        result.add(items);
        if (slices == null) {
            return result;
        }
        long begin = beginMillis / 1000;
        long length = (endMillis - beginMillis) / 1000;
        for (RecordSlice slice : slices) {
            long start = Math.max(slice.start_time - begin, 0L);
            long end = Math.min(slice.end_time - begin, length);
            if (end > start) {
                items.add(new TimeSliceItem(start, end));
            }
        }
        return result;
    }

    /**
     * Local (SD card) slices are already relative to the day; offset is subtracted from both ends.
     */
    public static List<List<TimeSliceItem>> localToTime(List<LocalRecordSlice> slices, long offset) {
        List<List<TimeSliceItem>> result = new ArrayList<>();
        List<TimeSliceItem> items = new ArrayList<>();
        result.add(items);
        if (slices == null) {
            return result;
        }
        for (LocalRecordSlice slice : slices) {
            long start = Math.max(slice.getStartTime() - offset, 0L);
            long end = slice.end_time - offset;
            if (end > start) {
                items.add(new TimeSliceItem(start, end));
            }
        }
        return result;
    }
}
