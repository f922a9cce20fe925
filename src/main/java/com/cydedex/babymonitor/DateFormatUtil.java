/*
 * Turns a string of seconds since the epoch into text, using the date pattern the caller passes
 * in.
 */
package com.cydedex.babymonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
    public static String formatTime(String time , String format){
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // Appending "000" turns seconds into milliseconds, so "1684211750" becomes 1684211750000;
        // input that is not numeric throws NumberFormatException.
        Date date = new Date(Long.valueOf(time + "000"));
        return formatter.format(date);
    }
}
