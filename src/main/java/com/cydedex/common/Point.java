package com.cydedex.common;

/** A scroll offset in pixels. */
public class Point {
    public int x;
    public int y;
}
