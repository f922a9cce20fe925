package com.cydedex.ui.event;

/**
 * Linear interpolation between two values.
 */
public class Interpolation {

    /**
     * The value at fraction of the way from start to end: 0 gives start, 1 gives end.
     */
    public static float interpolate(float fraction, float start, float end) {
        return start + (end - start) * fraction;
    }
}
