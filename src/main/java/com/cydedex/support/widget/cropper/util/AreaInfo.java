package com.cydedex.support.widget.cropper.util;

import android.text.TextUtils;

import com.cydedex.support.widget.cropper.Node;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The detection areas of one area set, in order. Each area is a polygon whose corners are 0..1
 * ratios of the picture; x and y may be numbers or number strings ("0.25000000").
 */
public class AreaInfo {

    private final List<Area> list = new ArrayList<>();

    public List<Area> getList() {
        return list;
    }

    /** Reads area_data text; empty text gives no areas, bad JSON throws. */
    static AreaInfo parse(String areaData) {
        AreaInfo info = new AreaInfo();
        if (TextUtils.isEmpty(areaData)) {
            return info;
        }
        try {
            JSONArray polygons = new JSONArray(areaData);
            for (int i = 0; i < polygons.length(); i++) {
                JSONArray points = polygons.getJSONArray(i);
                Area area = new Area();
                for (int j = 0; j < points.length(); j++) {
                    JSONObject point = points.getJSONObject(j);
                    area.nodes.add(new Node((float) point.getDouble("x"), (float) point.getDouble("y")));
                }
                info.list.add(area);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad area_data: " + areaData, e);
        }
        return info;
    }

    public static class Area {
        private final List<Node> nodes = new ArrayList<>();

        public List<Node> getNodes() {
            return nodes;
        }
    }
}
