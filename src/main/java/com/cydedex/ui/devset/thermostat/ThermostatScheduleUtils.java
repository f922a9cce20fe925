/*
 * Helpers shared by the schedule screens for converting between time strings, encoded positions,
 * point objects and the JSON sent with DeviceRequests.setSpecialDay. Two encodings appear. Flat
 * [position, temperature] pair lists use position = week * 1440 + minutes and feed
 * buildAddScheduleJson and toSchedulePoints. Hour-slot positions use week * 24 + hour and serve
 * encodeTimePosition and the delete helpers. buildDeleteJson walks runs of equal values with
 * findRangeEnd, overwrites them with fillRange and describes each run with buildSchedulePointJson,
 * changing the list it is given.
 */
package com.cydedex.ui.devset.thermostat;

import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatScheduleUtils {
    /**
     * Turns "HH:mm" into minutes of day; for example, "07:30" gives 450. Null gives 0, and the
     * string must contain a colon with a number on each side.
     */
    public static int parseTimeToMinutes(String timeString) {
        int minutes = 0;
        if (timeString != null) {
            String[] parts = timeString.split(":");
            if (parts != null) {
                minutes = Integer.valueOf(parts[0]) * 60 + Integer.valueOf(parts[1]);
            }
        }
        return minutes;
    }

    /**
     * Positions are hour slots: day is position / 24 and hour is position % 24, so 30 gives day 1,
     * hour 6. duration counts slots inclusively and wraps past the end of the 168-slot week; for
     * example, start 160 and end 5 give 168 - 155 + 1 = 14.
     */
    private static JSONObject buildSchedulePointJson(int startPosition, int endPosition, int mode, int temperature) {
        JSONObject json = new JSONObject();
        try {
            int day = startPosition / 24;
            json.put("week", day);
            json.put("mode", mode);
            json.put("value", temperature);
            int hours = startPosition % 24;
            json.put("time", hours);
            if (startPosition == endPosition) {
                json.put("duration", 1);
            } else if (startPosition < endPosition) {
                json.put("duration", endPosition - startPosition + 1);
            } else {
                json.put("duration", (24 * 7) - (startPosition - endPosition) + 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Debug print of pairs as "[position,temperature],"; a trailing unpaired position is printed
     * without a closing bracket.
     */
    public static void printPointList(List<Integer> schedulePointList) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < schedulePointList.size(); i++) {
            if (i % 2 == 0) { // 位置
                stringBuffer.append("[").append(schedulePointList.get(i)).append(",");
            } else {
                stringBuffer.append(schedulePointList.get(i)).append("]").append(",");
            }
        }
        System.out.println(stringBuffer.toString());
    }

    /**
     * Key 0 holds the cool list and key 1 the heat list. The puts come after all parsing, so any
     * JSONException returns an empty map rather than a partial one.
     */
    public static HashMap<Integer, List<Integer>> parseScheduleResponse(String coolAns, String heatAns) {
        HashMap<Integer, List<Integer>> scheduleListMap = new HashMap<>();
        List<Integer> coollist = new ArrayList<>();
        List<Integer> heatlist = new ArrayList<>();
        try {
            JSONArray coolArray = new JSONArray(coolAns);// "coolans"
            JSONArray heatArray = new JSONArray(heatAns);// "heatans"
            for (int i = 0; i < coolArray.length(); i++) {
                coollist.add(coolArray.getInt(i));
            }
            for (int i = 0; i < heatArray.length(); i++) {
                heatlist.add(heatArray.getInt(i));
            }
            scheduleListMap.put(0, coollist);
            scheduleListMap.put(1, heatlist);
            Logger.info("coolans=" + scheduleListMap.get(0).size() + "  heatans=" + scheduleListMap.get(1).size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return scheduleListMap;
    }


    /**
     * Writes temperature into indices start..end inclusive. When start > end the range wraps,
     * covering 0..end and start..last index.
     */
    private static void fillRange(List<Integer> list, int start, int end, int temperature) {
        if (start < end) {
            for (int i = start; i <= end; i++) {
                list.set(i, temperature);
            }
        } else if (start == end) {
            list.set(start, temperature);
        } else {
            for (int i = 0; i <= end; i++) {
                list.set(i, temperature);
            }
            for (int i = start; i < list.size(); i++) {
                list.set(i, temperature);
            }
        }
    }


    /**
     * Each even index is decoded into week, hour and minute, and the following odd index becomes
     * value. A trailing unpaired position produces no object, and an empty list yields "[]".
     */
    public static String buildAddScheduleJson(List<Integer> tempList, int mWorkMode) {
        Logger.info("getAddScheduleList() 传参： mWorkMode = " + mWorkMode + " -- tempList.size = " + tempList.size());
        JSONArray array = new JSONArray();
        int[] timeArray = new int[3];
        for (int i = 0; i < tempList.size(); i++) {
            JSONObject json = new JSONObject();
            int dataValue = tempList.get(i);
            if (i % 2 == 0) { // 位置
                timeArray = decodeTimeValue(dataValue);
            } else {
                try {
                    json.put("mode", mWorkMode);
                    json.put("week", timeArray[0]);
                    json.put("hour", timeArray[1]);
                    json.put("min", timeArray[2]);
                    json.put("value", dataValue);
                    array.put(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.info("getAddScheduleList() -- 添加Schedule json组装结果:\n" + array.toString() + "\n");
        return array.toString();
    }

    /**
     * Each pair becomes one point; the constructor gets the decoded day, hour and minute, the raw
     * position, the mode and the temperature.
     */
    public static List<ThermoSchedulePoint> toSchedulePoints(List<Integer> tempList, int mWorkMode) {
        List<ThermoSchedulePoint> pointList = new ArrayList<>();
        int[] timeArray = new int[3];
        for (int i = 0; i < tempList.size(); i++) {
            int dataValue = tempList.get(i);
            if (i % 2 == 0) { // 位置
                timeArray = decodeTimeValue(dataValue);
            } else {
                pointList.add(new ThermoSchedulePoint(timeArray[0], timeArray[1], timeArray[2], tempList.get(i - 1), mWorkMode, dataValue));
            }
        }
        Logger.info("Schedule 点的个数：" + pointList.size() + "\n");
        return pointList;
    }

    /**
     * Returns 37 when AppUtils.isChinese(), otherwise 98. getMinTemperature returns 15 or 59 in
     * the same way, and the add screen's buttons keep the temperature within this pair of bounds.
     */
    public static int getMaxTemperature() {
        return AppUtils.isChinese() ? 37 : 98;
    }

    /**
     * Splits a minute-of-week value; for example, 3330 gives day 2 and 450 minutes, which is hour
     * 7 and minute 30.
     */
    private static int[] decodeTimeValue(int value) {
        int[] array = new int[3];
        int dayCount = value / (24 * 60);
        int timeCount = value % (24 * 60);
        array[0] = dayCount;
        array[1] = timeCount / 60;
        array[2] = timeCount % 60;
        return array;
    }


    /**
     * Returns the last index of the run of entries equal to the one at startPointIndex, wrapping
     * past the end to index 0 when startPointIndex is not 0. For [3,1,3,3] from index 2, the scan
     * reaches the end and sees that index 0 equals 3. It then continues from 0 and stops there
     * because index 1 differs, returning 0.
     */
    private static int findRangeEnd(List<Integer> tempList, int startPointIndex) {
        int tempValue = tempList.get(startPointIndex);
        int end = startPointIndex;
        // 获取最大冗余的数值区间
        for (int i = startPointIndex; i < tempList.size(); ) {
            int currentLast = tempList.size() - 1;
            if (i == currentLast && startPointIndex != 0) {
                if (tempList.get(0) == tempValue) { // 首末相等，合并比较
                    end = i;
                    i = 0;
                    continue;
                } else {
                    return i;
                }
            }
            // Stops when the next entry differs or when the next index is the start itself, which
            // ends a wrapped scan before it loops again; && binds tighter than ||.
            if ((i + 1 != tempList.size()) && tempList.get(i + 1) != tempValue || ((i + 1) == startPointIndex)) {
                return i;
            } else {
                end = i;
                i = i + 1;
            }
        }
        return end;
    }

    public static int getMinTemperature() {
        return AppUtils.isChinese() ? 15 : 59;
    }

    /**
     * tempList is treated as per-slot values indexed by getTrangleIndex() and is changed in place.
     * The returned array holds one buildSchedulePointJson entry per changed run.
     */
    public static String buildDeleteJson(List<Integer> tempList, List<ThermoSchedulePoint> deleteList, List<ThermoSchedulePoint> saveList, int mWorkMode) {
        Logger.info("待删除点个数：" + deleteList.size());
        int saveSize = saveList.size();
        JSONArray array = new JSONArray();
        // 待替换的温度值
        int temp;
        // 全部删除
        if (saveSize == 0) {
            // With nothing kept, a single entry covers index 0 through the last index with value
            // 76, and every slot is set to 76.
            array.put(buildSchedulePointJson(0, tempList.size() - 1, mWorkMode, 76));
            for (int index = 0; index < tempList.size(); index++) {
                tempList.set(index, 76);
            }
            fillRange(tempList, 0, tempList.size() - 1, 76);
        } else {
            // 删除列表填充
            for (int i = 0; i < deleteList.size(); i++) {
                ThermoSchedulePoint point = deleteList.get(i);
                // Each deleted point's run takes the value just before it, or the last slot's
                // value when the run starts at index 0. fillRange runs per point, so a later point
                // sees the values written for earlier ones.
                int start = point.getTrangleIndex();
                // 获取同温度的末尾值
                int end = findRangeEnd(tempList, start);
                // 开始交界处保留 不需要被替换的温度值
                if (start == 0) { // 取数组末尾的值
                    temp = tempList.get(tempList.size() - 1);
                } else {
                    temp = tempList.get(start - 1);
                }
                array.put(buildSchedulePointJson(start, end, mWorkMode, temp));
                fillRange(tempList, start, end, temp);
            }
        }
        // 仅剩一个点时，将其前一个位置设为 -273
        if (saveSize == 1) {
            // With one point left, the slot just before it (or the last slot when the point sits
            // at index 0) is set to -273 and sent as a one-slot entry.
            ThermoSchedulePoint saveLastPoint = saveList.get(0);
            int defaultIndex = saveLastPoint.getTrangleIndex();
            int resetIndex = defaultIndex == 0 ? tempList.size() : defaultIndex;
            defaultIndex = resetIndex - 1;
            fillRange(tempList, defaultIndex, defaultIndex, -273);
            array.put(buildSchedulePointJson(defaultIndex, defaultIndex, mWorkMode, tempList.get(defaultIndex)));
        }
        Logger.info("删除JSON组装信息: " + array.toString() + "\n");
        return array.toString();
    }

    /**
     * Hour-slot key; for example, week 2 and hour 5 give 53. The edit screen uses this key for
     * changedPoints.
     */
    public static int encodeTimePosition(int week, int time_position) {
        int position = week * 24 + time_position;
        return position;
    }
}
