/*
 * Holds a count of seconds and splits it into hours, minutes and seconds for display.
 */
package com.cydedex.common;

import java.util.Locale;

/** A time of day or a duration, kept in seconds and shown as HH:mm:ss. */
public class ClockTime {

    private int seconds = 0;

    public static ClockTime fromSeconds(int seconds) {
        ClockTime time = new ClockTime();
        time.seconds = seconds;
        return time;
    }

    public static ClockTime fromHMS(int hour, int minute, int second) {
        // For example, 1, 2, 3 gives 3723 seconds, shown as 01:02:03.
        return fromSeconds(hour * 3600 + minute * 60 + second);
    }

    public int getSeconds() {
        return seconds;
    }

    public void addSeconds(int delta) {
        seconds += delta;
    }

    /**
     * Hours do not wrap at 24: 90000 seconds gives 25.
     */
    public int hour() {
        return seconds / 3600;
    }

    public int minute() {
        return seconds / 60 % 60;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02d:%02d:%02d", hour(), minute(), seconds % 60);
    }
}
