package com.cydedex.data.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a sensor bar chart draws: one labelled slot per hour or day ("TIME" in ms, "VALUE" the
 * label), the raw readings ("TIME" in seconds, "VALUE"), and the reading that falls in each slot
 * (slot time in ms to value).
 */
public class PivotChartData {
    private final Map<Long, Integer> valueMap = new HashMap<Long, Integer>();
    private List<Map<String, String>> dayRecords = new ArrayList<Map<String, String>>();
    private List<Map<String, Integer>> dataRecords = new ArrayList<Map<String, Integer>>();

    public Map<Long, Integer> getValueMap() {
        return valueMap;
    }

    public List<Map<String, String>> getDayRecords() {
        return dayRecords;
    }

    public void setDayRecords(List<Map<String, String>> records) {
        dayRecords = records;
    }

    public List<Map<String, Integer>> getDataRecords() {
        return dataRecords;
    }

    public void setDataRecords(List<Map<String, Integer>> records) {
        dataRecords = records;
    }
}
