/*
 * Checks that DateFormatUtil.formatTime reads its string as seconds since the epoch. The default
 * zone is pinned to UTC so the expected day doesn't depend on the machine, and it is restored
 * afterwards.
 */
package com.cydedex.babymonitor;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;
import org.junit.Test;

public class DateFormatUtilTest {
    @Test
    public void photoHeaderDayComesFromSecondsNotMilliseconds() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 1,700,000,000 s is 2023-11-14 in UTC; read as milliseconds it would be 1970-01-20.
            assertEquals("2023-11-14", DateFormatUtil.formatTime("1700000000", "yyyy-MM-dd"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
