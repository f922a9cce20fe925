/*
 * Turns weekly schedules into seven per-day lists of TimeSliceItem, at indexes 0 to 6, and turns
 * such lists back into JSON arrays of on_at, off_at and repeat_day. Days with no slots stay null
 * rather than holding empty lists. The same TimeSliceItem object is added to every day its
 * schedule selects, so changing it on one day changes it on all of them. mergeToJson folds slots
 * with equal start and end into one entry whose repeat_day has bit i set for each day i.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.cydedex.R;
import com.cydedex.data.ScheduleData;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 周计划时间工具类
 */
@SuppressLint("UseSparseArrays")
public class ScheduleSlices {
    public static List<List<TimeSliceItem>> buildWeekSlices(Context context, List<ScheduleData> schedules) {
        // With no schedules this returns null, not seven empty days.
        if(AppUtils.isListEmpty(schedules)) return null;
        List<List<TimeSliceItem>> slices = new ArrayList<>();
        for(int i = 0; i < 7; i ++)
            slices.add(null);

        for(ScheduleData schedule: schedules){
            // Colors are written onto each schedule's own TimeSliceItem, so the caller's
            // ScheduleData objects change as well.
            if(schedule.is_limit == 0){
                schedule.time.color = context.getResources().getColor(R.color.gray_4);
            }else{
                schedule.time.color = context.getResources().getColor(R.color.red);
            }

            for(int i = 0; i < 7; i ++){
                if(schedule.isSelectedDay(i)){
                    List<TimeSliceItem> list = slices.get(i);
                    if(list == null){
                        list = new ArrayList<>();
                        slices.set(i, list);
                    }
                    list.add(schedule.time);
                }
            }
        }

        return slices;
    }

    /**
     * 把周计划合并成JSON形式数据
     */
    public static String mergeToJson(Context context, List<List<TimeSliceItem>> slices) {
        JSONArray array = new JSONArray();
        // Null or empty input gives "[]".
        if(AppUtils.isListEmpty(slices)) return array.toString();

        List<TimeSliceItem> ntsi = new ArrayList<>();
        for(int i = 0; i < slices.size(); i++){
            List<TimeSliceItem> temp = slices.get(i);
            if(temp == null)
                continue;
            for(TimeSliceItem tsi : temp){
                boolean equal = false;
                for(TimeSliceItem tsi1:ntsi){
                    if(tsi.start == tsi1.start && tsi.end == tsi1.end){
                        // Slots match on start and end only. A slot at the same times on days 0
                        // and 2 ends up as one entry with repeat_day 1 | 4 = 5.
                        tsi1.repeat_day |= ( 1 << i);
                        equal = true;
                        break;
                    }
                }
                if(!equal){
                    // The first occurrence overwrites repeat_day on the input item itself, so the
                    // items passed in are changed.
                    tsi.repeat_day = ( 1 << i);
                    ntsi.add(tsi);
                }
            }
        }

        for(TimeSliceItem tsi : ntsi){
            try{
                JSONObject jsonObject = new JSONObject();
                // In this method, start is written as off_at and end as on_at.
                jsonObject.put("off_at", formatTimeOfDay(tsi.start));
                jsonObject.put("on_at", formatTimeOfDay(tsi.end));
                jsonObject.put("repeat_day", tsi.repeat_day);
                array.put(jsonObject);
            }
            catch (Exception e) {
            }
        }

        return array.toString();
    }

    /**
     * 仅把第一天的时间段转成JSON
     */
    public static String toJson(List<List<TimeSliceItem>> slices) {
        JSONArray array = new JSONArray();
        if(AppUtils.isListEmpty(slices)) return array.toString();

        // Only index 0 is read, so repeat_day is always 1 here.
        for(int i=0;i<1;i++){
            List<TimeSliceItem> temp = slices.get(i);
            if(temp == null)
                continue;
            for(TimeSliceItem tsi : temp){
                try{
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("on_at", formatTimeOfDay(tsi.start));
                    jsonObject.put("off_at", formatTimeOfDay(tsi.end));
                    jsonObject.put("repeat_day", (1 << i));
                    array.put(jsonObject);
                }
                catch (Exception e){

                }
            }
        }

        return array.toString();
    }
    public static List<List<TimeSliceItem>> addScheduleToDays(List<List<TimeSliceItem>> slices,
                                                              ScheduleData scheduleData){
        // Nothing is added when scheduleData is null, or when it has neither a time nor a day
        // value. A null time with a day set still changes nothing, because the loop skips it.
        if (scheduleData == null || scheduleData.time == null && scheduleData.day == 0)
            return slices;

        // A null week is first created as seven null days.
        if (slices == null) {
            slices = new ArrayList<>();
            for (int i = 0; i < 7; i++)
                slices.add(null);
        }
        for (int i = 0; i < 7; i++) {
            if (!scheduleData.isSelectedDay(i) || scheduleData.time == null) {
                continue;
            }
            List<TimeSliceItem> list = slices.get(i);
            if (list == null) {
                list = new ArrayList<>();
                slices.set(i, list);
            }
            list.add(scheduleData.time);
        }

        return slices;
    }

    public static List<List<TimeSliceItem>> expandScheduleByDay(List<List<TimeSliceItem>> slices,
                                                                ScheduleData scheduleData) {
        if (scheduleData == null || scheduleData.time == null && scheduleData.day == 0)
            return slices;

        if (slices == null) {
            slices = new ArrayList<>();
            for (int i = 0; i < 7; i++)
                slices.add(null);
        }
        for (int i = 0; i < 7; i++) {
            if (!scheduleData.isSelectedDay(i)) {
                continue;
            }

            TimeSliceItem item = scheduleData.time;
            if(item == null)
                continue;

            List<TimeSliceItem> list = slices.get(i);
            if (list == null) {
                list = new ArrayList<>();
                slices.set(i, list);
            }
            // A slot whose end is after its start is kept as it is.
            if (item.end > item.start) {
                list.add(item);
            } else if(item.end == 0) {
                // 结束为0 表示 一整天
                list.add(new TimeSliceItem(item.start, 86400L));
            } else{
                // 结束不为0 表示一天计划是不连续，跨天,需要把跨天段放到后一天的计划中
                list.add(new TimeSliceItem(item.start, 86400L));
                // The part after midnight moves to the next day, and index 6 wraps to index 0. For
                // example, start 79200 and end 7200 give 79200 to 86400 on day 6 and 0 to 7200 on
                // day 0.
                if(i == 6){
                    if(slices.get(0) == null)
                        slices.set(0, new ArrayList<TimeSliceItem>());

                    slices.get(0).add(new TimeSliceItem(0, item.end));
                }else{
                    // 表示计划结束时间跨天，即大于 24:00
                    if(slices.get(i + 1) == null)
                        slices.set(i + 1, new ArrayList<TimeSliceItem>());

                    slices.get(i + 1).add(new TimeSliceItem(0,item.end));

                }
            }
        }
        return slices;
    }

    public static String formatTimeOfDay(long seconds) {
        // Values of a day or more wrap, so 86400 prints as "00:00". 3725 seconds gives hour 1 and
        // minute 2, returned as "01:02".
        if (86400L <= seconds) {
            seconds = seconds % 86400L;
        }
        long hour = seconds / 3600;
        long minus = (seconds % 3600) / 60;
        if(9<hour &&9<minus){
            return hour + ":" + minus;
        } else if (9 < hour)
            return hour + ":0" + minus;
        else if (9 < minus)
            return "0" + hour + ":" + minus;
        return "0" + hour + ":0" + minus;
    }
}
