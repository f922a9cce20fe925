package com.cydedex.support.widget.cropper;

/** A corner of a detection area, as 0..1 ratios of the picture's width and height. */
public class Node {
    public float x;
    public float y;

    public Node(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
