/*
 * Tests whether a point lies inside a polygon, given as an ordered node list, by counting how
 * often a ray from the point toward positive x crosses the edges.
 */
package com.cydedex.support.util;

import com.cydedex.support.widget.cropper.Node;

import java.util.List;

/**
 * @Description: 判断一个点是否在给定多边形节点中
 */
public class PolygonUtil {

    public static boolean isPointInPolygon(List<Node> polygonPointList, Node point) {
        boolean isInside = false;
        int interactionPointNumber = 0;
        for (int i = 0; i < polygonPointList.size(); i++) {
            Node pointFirst = polygonPointList.get(i);
            Node pointSecond = polygonPointList.get((i + 1) % polygonPointList.size());
            //判断线段两端点是否在射线两侧
            if (pointFirst.y == pointSecond.y) {
                continue;
            }
            // The half-open range min ≤ y < max counts a vertex shared by two edges only once;
            // horizontal edges were skipped above, which also avoids dividing by zero.
            if (point.y < Math.min(pointFirst.y, pointSecond.y)) {
                continue;
            }
            if (point.y >= Math.max(pointFirst.y, pointSecond.y)) {
                continue;
            }
            //求交点
            double x = (point.y - pointFirst.y) * (pointSecond.x - pointFirst.x)
                    / (pointSecond.y - pointFirst.y) + pointFirst.x;
            if (x > point.x) {
                interactionPointNumber++;
            }
        }
        //交点为偶数，点在多边形之外 ，交点为奇数，点在多边形之内
        if (interactionPointNumber % 2 == 1) {
            isInside = true;
        }

        return isInside;
    }
}
