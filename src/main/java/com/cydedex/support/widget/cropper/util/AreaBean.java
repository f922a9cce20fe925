package com.cydedex.support.widget.cropper.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The detect_area_get reply, read with Gson: "data" holds one record per stored area set, each
 * with its area_data, the JSON text that detect_area_set was given.
 */
public class AreaBean {

    private List<Data> data = new ArrayList<>();

    public List<Data> getList() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }

    public static class Data {
        private String area_data;

        /** The areas of area_data: a JSON array of polygons, each an array of {"x","y"} ratios. */
        public AreaInfo getAreaInfo() {
            return AreaInfo.parse(area_data);
        }
    }
}
