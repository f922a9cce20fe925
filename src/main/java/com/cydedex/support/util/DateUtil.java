/*
 * Static date and time helpers. They convert HH:mm texts between the device zone and UTC, format
 * instants, durations and week or month bounds, and parse text into dates. Calendar formatting
 * goes through formatCalendarLocalized, which swaps a few English patterns for Chinese-order ones
 * when AppUtils.isChinese() returns true. The static counters at the top back isCheckAllowed, a
 * rate limit in two stages. It first demands a minimum gap between allowed calls, then caps the
 * allowed calls in a longer window. Most helpers read the default time zone and locale at call
 * time.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.cydedex.R;
import com.cydedex.common.TimeRange;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
* 时间日期相关的工具函数集。
*/
@SuppressLint("SimpleDateFormat")
public final class DateUtil
{
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * This holds the time of the last call that passed the minimum-gap check. It starts at 0, so
     * the first call passes.
     */
    private static long intervalStartMillis = 0;
    private static long lastCheckMillis = 0;


    /**
     * Calls must be more than this 6 s gap apart to pass checkTimeInterval.
     */
    private static long minCheckIntervalMillis = 6000;
    private static long burstStartMillis = 0;
    private static long nowMillis = 0;
    /**
     * The burst window is 600 000 ms, ten minutes. Within it checkBurstCount allows at most 100
     * calls, counting the one that opened the window.
     */
    private static long burstWindowMillis = 6000 * 100;
    private static int burstCount = 0;

    /**
     * Adds the current default-zone offset, minutes included, so +05:30 adds 5 h 30 min. The
     * offset is taken at the current instant, not for any particular date.
     */
    public static String toLocalTimeString(String timeSlotString) {
        // Only the first two parts are used. A missing or non-numeric hour falls back to 0, and so
        // does a bad minute.
        String[] timeSlotArray = timeSlotString.split(":");
        int startHour;
        try {
            startHour = Integer.valueOf(timeSlotArray[0]);
        } catch (Exception e) {
            e.printStackTrace();
            startHour = 0;
        }

        int startMinute = 0;
        if (timeSlotArray.length == 2) {
            try {
                startMinute = Integer.valueOf(timeSlotArray[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The offset is converted from milliseconds to minutes and is negative west of UTC, for
        // example -300 at UTC-5.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
        // Wrapped into one day. Example: "3:5" at UTC+8 gives "11:05".
        int total = ((startHour * 60 + startMinute + offset) % 1440 + 1440) % 1440;

        timeSlotArray[0] = "" + total / 60;

        // Only an hour:minute input is rebuilt and zero-padded. A text without a colon is returned
        // exactly as given.
        if (timeSlotArray.length == 2) {
            timeSlotArray[1] = "" + total % 60;

            if (timeSlotArray[0].length() == 1) {
                timeSlotArray[0] = "0" + timeSlotArray[0];
            }
            if (timeSlotArray[1].length() == 1) {
                timeSlotArray[1] = "0" + timeSlotArray[1];
            }
            timeSlotString = timeSlotArray[0] + ":" + timeSlotArray[1];
        }
        return timeSlotString;
    }

    /**
     * 返回满足返回：当前时间 + add 时间的时间表示
     */
    public static String formatDateOffset(String fmt, int calendarField, int offset) {
        // calendarField is a Calendar field constant such as Calendar.DATE, and offset may be
        // negative. add carries into larger fields, so going back one day from the first of a
        // month lands on the last day of the month before.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(calendarField, offset);
        return formatCalendarLocalized(fmt, calendar);
    }


    /**
     * 根据时间戳获得时间字符串
     */
    public static String formatTimeMillis(String fmt, long millise) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millise);
        return formatCalendarLocalized(fmt, calendar);

    }

    public static String formatUtcMillis(long millise) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Each call makes a new formatter with a fixed zero-offset zone, so the result is UTC
        // wall-clock time whatever the device zone.
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return simpleDateFormat.format(new Date(millise));
    }

    /*
     * 根据所已知的本地时间转换为time zone为0的时间
     */
    public static String toUtcTimeString(String timeSlotString) {
        // The input must be an hour:minute text. Without a colon the second index throws, and
        // non-numeric parts throw NumberFormatException.
        String[] timeSlotArray = timeSlotString.split(":");
        int startHour = 0;
        int startMin = 0;
        startHour = Integer.parseInt(timeSlotArray[0]);
        startMin = Integer.parseInt(timeSlotArray[1]);

        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60;
        // This subtracts the offset and wraps into one day as toLocalTimeString does. The result
        // is not zero-padded: "9:30" at UTC+8 gives 570 - 480 = 90, returned as "1:30".
        int total = ((startHour * 60 + startMin - offset) % 1440 + 1440) % 1440;

        return "" + total / 60 + ":" + total % 60;
    }

    /*
     * 分钟数转换为HH:mm文本*/
    public static String minutesToHhmm(int min) {
        // Zero and negative minutes give "00:00". Values of a day or more are not wrapped, so 1500
        // gives "25:00".
        if (0 >= min) return "00:00";
        int hour = min / 60;
        int minute = min % 60;
        // Single digits are padded by hand, so 65 minutes gives "01:05".
        String hourText = (10 > hour ? "0" : "") + hour;
        String minText = (10 > minute ? "0" : "") + minute;
        return hourText + ":" + minText;
    }

    /**
     * 返回当前日期的表示
     */
    public static String formatNow(String fmt) {
        // This uses SimpleDateFormat directly, so the Chinese pattern rewriting in
        // formatCalendarLocalized does not apply here.
        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    /**
     * 按指定的数据格式将文本转换成时间
     */
    public static Date parseDate(String datetime, String datetimeFmt) {
        SimpleDateFormat formatter = new SimpleDateFormat(datetimeFmt);
        Date date = null;
        try {
            // This returns null when the text does not match the pattern. The ParseException is
            // only printed.
            date = formatter.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 获得以当前时间为基准偏移若干周的一周起止日期
     */
    public static String[] getWeekRange(String formt, int offset) {
        String[] ret = new String[2];

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // 获得当前日期是星期几
        // This steps back to the locale's first day of the week. With Sunday first and today
        // Wednesday, diff is 1 - 4 = -3. With Monday first and today Sunday, diff is 2 - 1 = 1,
        // which becomes -6 so the week starts in the past.
        int diff = calendar.getFirstDayOfWeek() - dayOfWeek;
        if (diff > 0) diff -= 7;
        // offset then shifts by whole weeks: -1 for last week, 1 for next week.
        calendar.add(Calendar.DATE, diff + offset * 7);

        // 偏移后一周的第一天
        ret[0] = formatCalendarLocalized(formt, calendar);

        // 偏移后一周的最后一天
        calendar.add(Calendar.DATE, 6);
        ret[1] = formatCalendarLocalized(formt, calendar);

        return ret;
    }

    /**
     * 将秒数格式化为时分秒文本
     */
    public static String formatDuration(int seconds) {
        // Zero or negative seconds use the R.string.second format with 0.
        if (0 >= seconds) return String.format(AppUtil.getStringRes(R.string.second), 0);

        // Under an hour gives minutes and seconds, so 125 gives 2 min 5 s. From an hour on, 3725
        // gives 1 h, 2 min and 5 s. The unit words come from string resources.
        int minutes = seconds / 60;
        if (minutes < 60) {
            int second = seconds % 60;
            return "" + minutes + AppUtil.getStringRes(R.string.txt_thermostat_fan_min) + second + AppUtil.getStringRes(R.string.txt_thermostat_fan_second);
        } else {
            int hour = minutes / 60;
            int minute = minutes % 60;
            int second = seconds - (hour * 60 * 60) - (minute * 60);
            return "" + hour + AppUtil.getStringRes(R.string.txt_thermostat_fan_hour) + minute + AppUtil.getStringRes(R.string.txt_thermostat_fan_min) + second + AppUtil.getStringRes(R.string.txt_thermostat_fan_second);
        }
    }

    public static String formatMillisUtcPattern(String pattern, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        TimeZone timeZone = TimeZone.getTimeZone("GMT+0");
        // Setting the zone after the instant keeps the moment but recomputes the fields in GMT.
        // The text therefore shows UTC wall-clock time.
        calendar.setTimeZone(timeZone);
        return formatCalendarLocalized(pattern, calendar);
    }

    /**
     * 频率事发保护函数
     */
    private static boolean checkBurstCount() {
        nowMillis = System.currentTimeMillis();

        /**
         * 若 time > 频率控制窗口 则后续的~ 都是允许的
         */
        if((nowMillis - burstStartMillis)> burstWindowMillis){
            burstStartMillis = nowMillis;
            burstCount = 0;
            return true;
        }else if((++burstCount) < 100){
            /**
             *  尚未超出频率控制范围
             */
            return true;
        }
        return false;
    }

    /**
     * 中文环境下调整日期格式后再格式化
     */
    private static String formatCalendarLocalized(String fmt, Calendar calendar) {

        // Only these exact patterns are rewritten, and only when AppUtils.isChinese() returns
        // true. Any other pattern is used as given.
        if(AppUtils.isChinese()) {
            switch(fmt){
                case "MMM dd, yyyy":
                    fmt = "M月d日,yyyy年";
                    break;
                case "M/d/yyyy hh:mm:ss a":
                    fmt = "M/d/yyyy a hh:mm:ss";
                    break;
                case "M/d hh:mm:ss a":
                    fmt = "M/d a hh:mm:ss";
                    break;
                case "hh:mm:ss a":
                    fmt = "a hh:mm:ss";
                    break;
                case "dd/MM hh:mm a":
                    fmt = "MM/dd hh:mm a";
                    break;
                case "dd/MMM":
                    fmt = "d日/M月";
                    break;
            }
        }
        // android.text.format.DateFormat formats the calendar's fields, so the calendar's time
        // zone decides the wall-clock time shown.
        return android.text.format.DateFormat.format(fmt, calendar).toString();
    }

    public static int hhmmToMinutes(String hhmm) {
        String[] split = hhmm.split(":");
        // The input is expected as "H:mm" or "HH:mm", so "07:30" gives 450. A text without a colon
        // throws.
        return Integer.parseInt(split[0]) * 60 + Integer.parseInt(split[1]);
    }

    public static long parseUnixSeconds(String datetime, String datetimeFmt) {
        SimpleDateFormat formatter = new SimpleDateFormat(datetimeFmt);
        Date date = new Date();
        try {
            date = formatter.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // When parsing fails, date keeps the current time, so the result is now rather than an
        // error value. Milliseconds are truncated to seconds.
        return date.getTime() / 1000;
    }

    /**
     * 获取指定时间所在月份的第一天
     */
    public static String firstDayOfMonthSeconds(Date date) {
        long time = date.getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // This sets the calendar to the start of the month's first day in the default zone.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The last three digits of the 13-digit millisecond text are dropped to get seconds, so
        // 1700000000000 becomes "1700000000". This relies on the value having 13 digits.
        return (calendar.getTime().getTime() + "").substring(0, 10);
    }


    /**
     * 时间处理的频率保护
     */
    public static boolean isCheckAllowed() {
        Log.e("aaa", "===========  checkIntreval");
        // The burst counter is consulted and advanced only for calls that pass the 6 s gap check.
        // A refused gap check leaves it untouched.
        if (checkTimeInterval()) {
            return checkBurstCount();
        }
        return false;
    }


    /**
     * 获取指定时间所在月份的最后一天
     */
    public static String lastDayOfMonthSeconds(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum gives the real month length, 28 to 31, including February in leap
        // years.
        int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, lastDay);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        // The calendar is at the last millisecond of the month, cut to seconds the same way as in
        // firstDayOfMonthSeconds.
        return (calendar.getTime().getTime() + "").substring(0, 10);
    }
    /**
     * 将毫秒时长格式化为时间文本
     */
    public static String formatElapsed(long timeMs) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        // This splits the duration into parts: 3 725 000 ms gives 1:02:05, and 65 000 ms has no
        // hours and gives 01:05. Fractions of a second are dropped.
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();

    }


    /**
	 * 获取指定日期是星期几，0表示星期日
	 */
	@SuppressLint("SimpleDateFormat")
	public static int dayOfWeekOf(int year, int month, int day) {
		// month is 1-based here because the text is parsed with the yyyy-MM-dd pattern. A parse
		// failure leaves cal at the current time.
		String start_Date = year + "-" + month + "-" + day;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Integer[] WEEK = new Integer[] { 0, 1, 2, 3, 4, 5, 6 };
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(dateFormat.parse(start_Date));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting 1 gives 0 for
		// Sunday through 6 for Saturday.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0) {
			w = 0;
		}
		return WEEK[w];
	}

    /**
     * 比较指定日期与当前日期在指定时区的夏令时状态
     */
    public static int compareDstStatus(int year, int month, int day, String locationTimezone){
        // isDaylightTimeOn relies on the ICU TimeZone from Android 7.0, so older versions always
        // report no difference.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            return 0;
        }

        long currentGMT = System.currentTimeMillis();
        TimeRange dateTimeZone = new TimeRange(currentGMT, new SimpleTimeZone(0, "GMT"));
        boolean dateLocalDst = isDaylightTimeOn(year, month, day, locationTimezone);
        boolean currentLocalDst = isDaylightTimeOn(dateTimeZone.year(), dateTimeZone.month(), dateTimeZone.day(), locationTimezone);
        // This returns 1 when the given date is outside daylight time but the current day is
        // inside it, and -1 for the reverse. It returns 0 when both agree.
        if(!dateLocalDst && currentLocalDst){
            return 1;
        }else if(dateLocalDst && !currentLocalDst){
            return -1;
        }
        return 0;
    }

    /**
     * 指定日期在指定时区是否处于夏令时
     */
    public static boolean isDaylightTimeOn(int year, int month, int day, String locationTimezone){
        try{
            android.icu.util.TimeZone timeZone = android.icu.util.TimeZone.getTimeZone(locationTimezone);
            // month is 1-based and is converted to Calendar's 0-based month. The date is local
            // midnight in the default zone, not in locationTimezone.
            Date  date = new GregorianCalendar(year, month - 1,day).getTime();
            // Any exception here yields false.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && timeZone.useDaylightTime() && timeZone.inDaylightTime(date);
        }catch (Exception e){
            return false;
        }

    }


    public static String formatMillisGmt(String pattern, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        TimeZone timeZone = TimeZone.getTimeZone("GMT+0");
        calendar.setTimeZone(timeZone);
        return formatCalendarLocalized(pattern, calendar);
    }


     /*-------计划时间相关----------*/

    public static String minutesToHhmmPadded(int min) {
        // This gives the same results as minutesToHhmm but pads with String.format, so the default
        // locale decides the digits.
        if (0 >= min) return "00:00";
        int hour = min / 60;
        int minute = min % 60;
        return String.format("%02d", hour) + ":" + String.format("%02d", minute);

    }

    /**
	 * 最小时间间隔保护
	 */
    private static boolean checkTimeInterval() {
        long currentTime = System.currentTimeMillis();
        lastCheckMillis = currentTime;
        // 大于时间保护窗口则允许
        if (currentTime - intervalStartMillis > minCheckIntervalMillis) {
            intervalStartMillis = currentTime;
            return true;
        } else
            return false;
    }

    /**
     * 将24小时制时间转换为12小时制文本
     */
    public static String toAmPmTime(String timeString) {
        String ret = "00:00";
        try {
            String[] splitedParts = timeString.split(":");
            int hour = Integer.parseInt(splitedParts[0]);
            int minute = Integer.parseInt(splitedParts[1]);
            // Hours 0 to 11 get the am string. From 12 on, 12 is subtracted, so 13:05 gives
            // "01:05" with pm and 12:30 gives "00:30" with pm.
            if (12 > hour) {
                String hourText = hour + "";
                String minText = minute + "";
                if (1 == hourText.length()) {
                    hourText = "0" + hourText;
                }
                if (1 == minText.length()) {
                    minText = "0" + minText;
                }
                ret = hourText + ":" + minText + " " + AppUtil.getStringRes(R.string.am);
            } else {
                hour -= 12;
                String hourText = hour + "";
                String minText = minute + "";
                if (1 == hourText.length()) {
                    hourText = "0" + hourText;
                }
                if (1 == minText.length()) {
                    minText = "0" + minText;
                }
                ret = hourText + ":" + minText + " " + AppUtil.getStringRes(R.string.pm);
            }
        } catch (Exception e) {

        }
        // Any failure while splitting or parsing returns "00:00" with no am or pm suffix.
        return ret;
    }
}
