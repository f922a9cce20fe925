/*
 * Represents one calendar day as the instant of its midnight in epoch milliseconds, plus the year,
 * month and day read in the zone it was built for. The constructor moves any instant back to that
 * zone's midnight, and fromYMD builds the GMT day of a date. Ordering, equality and hashing use
 * only the start instant, so two days built in different zones count as equal when their midnights
 * coincide.
 */
package com.cydedex.common;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** One calendar day in a time zone: from its midnight to the next, in epoch milliseconds. */
public class TimeRange implements Serializable, Comparable<TimeRange> {
    private static final long serialVersionUID = 1L;
    /**
     * 86,400,000 ms, added to the start by getEndMillis.
     */
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private final long beginMillis;
    private final int year;
    private final int month;
    private final int day;

    /** The day that contains millis in the zone. */
    public TimeRange(long millis, TimeZone zone) {
        // Locale.US gives a Gregorian calendar, so YEAR, MONTH and DAY_OF_MONTH are read in that
        // system whatever the device locale.
        Calendar c = Calendar.getInstance(zone, Locale.US);
        c.setTimeInMillis(millis);
        // Zeroing the four time fields moves the instant back to the zone's midnight, so 15:30
        // local becomes 00:00 of the same local date.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        beginMillis = c.getTimeInMillis();
        year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January (0) is stored as 1.
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    /** The GMT day of year-month(1..12)-day. */
    public static TimeRange fromYMD(int year, int month, int day) {
        TimeZone gmt = new SimpleTimeZone(0, "GMT");
        Calendar c = Calendar.getInstance(gmt, Locale.US);
        // clear() zeroes every field, the time included, so only the date set next counts.
        c.clear();
        // Back to Calendar's 0-based month, so month 1 becomes Calendar.JANUARY (0).
        c.set(year, month - 1, day);
        return new TimeRange(c.getTimeInMillis(), gmt);
    }

    public long getBeginMillis() {
        return beginMillis;
    }

    /** The last millisecond of the day. */
    public long getEndMillis() {
        // The end is inclusive: one millisecond before the start plus one day.
        return beginMillis + DAY_MILLIS - 1;
    }

    public int year() {
        return year;
    }

    /** 1..12 */
    public int month() {
        return month;
    }

    public int day() {
        return day;
    }

    @Override
    public int compareTo(TimeRange other) {
        return Long.compare(beginMillis, other.beginMillis);
    }

    @Override
    public boolean equals(Object o) {
        // Only the start instant is compared, which matches compareTo and hashCode.
        return o instanceof TimeRange && ((TimeRange) o).beginMillis == beginMillis;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(beginMillis).hashCode();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }
}
