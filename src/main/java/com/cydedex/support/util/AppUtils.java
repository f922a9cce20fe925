/*
 * Static helpers for an Android app: input checks (email, passwords, version strings), GMT time
 * and date formatting, Wi-Fi and network lookups, bit-flag arithmetic, color and temperature
 * conversion, and bitmap save, scale and load. Several methods build on each other. getGatewayMac
 * goes through getGatewayIp, getDhcpInfo and intToIp, then reads the ARP table in getMacFromArp.
 * formatTimeLocalized and getLanguageType branch on the language checks built on getLanguage.
 * invertBitAt is built from getBit and setBitValue. The temperature-range methods combine the
 * conversion helpers with mutable static limit fields, so a change to those fields affects every
 * later call.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static; any state lives only in the non-final static fields, which every caller
 * shares.
 */
public final class AppUtils
{
    // 一周的星期名称, 从周日开始
    public static String[] WEEK_DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    /**
     * Checks if an email address is valid
     * 
     * @param email Email address
     * @return Boolean - true if the email address is valid, otherwise false
     */
    public static boolean isValidEmail(String email)
    {
        // The try turns a null or empty argument into false, since charAt(0) then throws
        // NullPointerException or StringIndexOutOfBoundsException.
        try {
            boolean check = false;

            // A leading underscore is rejected here because \w in the pattern below would accept
            // it.
            if (email.charAt(0) == '_') return false;

            Pattern pattern;
            Matcher matcher;

            String emailPattern = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";

            // The pattern is compiled again on every call.
            pattern = Pattern.compile(emailPattern);
            matcher = pattern.matcher(email);
            check = matcher.matches();

            return check;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when Wi-Fi is off, when the gateway IP has no ARP entry, or when that entry is
     * not shaped like a MAC address.
     */
    public static String getGatewayMac(Context context)
    {
        String gatewayIp = getGatewayIp(context);
        String result = getMacFromArp(gatewayIp);
        return (!isEmptyString(result) ? result.toUpperCase() : null);
    }

    /**
     * 获取SIM卡国家代码(大写), 获取失败时返回空字符串
     * 
     * @return the SIM country code
     */
    public static String getSimCountryCode(Context context)
    {
        String country = "";

        // Any failure, such as a null service or a null ISO code, is swallowed, so callers get the
        // empty string.
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country = telManager.getSimCountryIso().toUpperCase();
        } catch (Exception e) {
        }
        return country;
    }

    /**
     * 获取当前使用语言两位代码
     */
    public static String getLanguage()
    {
        // Returns the language code of the default locale, for example "en" or "zh".
        return Locale.getDefault().getLanguage();
    }

    /**
     * 当前语言为中文时返回2, 否则返回1
     */
    public static int getLanguageType()
    {
        if (isChinese()) {
            return 2;
        }
        return 1;
    }

    /**
     * Formats the time in the locale's AM/PM format Does not take into account the user's setting of displaying 24-hour clock
     * 
     * @param timeMillis Time in milliseconds to format
     * @return A string containing the locale-neutral formatted time
     */
    public static String formatTimeAmPm(long timeMillis)
    {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeMillis);
        // Setting the zone after the instant keeps the instant and recomputes the fields in GMT,
        // so the output is UTC wall time whatever the device zone is.
        date.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        // "hh" is the 12-hour clock and "a" the AM/PM marker, so 13:05:09 UTC gives "01:05:09 PM"
        // in an English locale.
        final String myTime = "hh:mm:ss a";
        CharSequence s = DateFormat.format(myTime, date);

        return s.toString();
    }

    /**
     * Formats the time (GMT) with a pattern chosen by the current language
     * 
     * @param timeMillis Time in milliseconds to format
     * @return A string containing the formatted time
     */
    public static String formatTimeLocalized(long timeMillis)
    {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeMillis);
        date.setTimeZone(TimeZone.getTimeZone("GMT+0"));

        // Chinese is tested first because isGerman and isItalian use substring checks. Chinese
        // puts the marker before a 12-hour time, German and Italian use the 24-hour "HH", and
        // every other language uses a 12-hour time with a trailing marker.
        if (isChinese()) {
            final String myTime = "ahh:mm:ss";
            CharSequence s = DateFormat.format(myTime, date);

            return s.toString();
        } else if (isGerman() || isItalian()) {
            final String myTime = "HH:mm:ss";
            CharSequence s = DateFormat.format(myTime, date);
            return s.toString();
        } else {
            final String myTime = "hh:mm:ss a";
            CharSequence s = DateFormat.format(myTime, date);
            return s.toString();
        }
    }

    public static String formatDateMmddyyyy(long timeMillis)
    {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timeMillis);
        // The date is rendered in GMT, so 0 millis gives "01-01-1970" on any device.
        date.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        final String format = "MM-dd-yyyy";
        CharSequence s = android.text.format.DateFormat.format(format, date);
        return s.toString();
    }

    /**
     * Values below 100000, including all negatives, are returned unchanged. Larger ones are
     * divided by 1000 with integer truncation, so 123456 becomes "123k".
     */
    public static String formatNumberShort(int numberOtFans)
    {
        if (numberOtFans < 100000) { return String.valueOf(numberOtFans); }
        return String.valueOf(numberOtFans / 1000) + "k";
    }

    public static void sendEmail(final Context context, final String address, final String subject, final String text)
    {
        // The address is appended to the mailto: scheme without encoding. startActivity throws
        // ActivityNotFoundException when no app handles ACTION_SENDTO.
        final Uri emailUri = Uri.parse("mailto:" + address);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, emailUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    public static void sendSms(final Context context, final String phoneNumber, final String message)
    {
        final Uri smsUri = Uri.parse("smsto:" + phoneNumber);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        // "sms_body" is the extra that SMS apps read as the prefilled message text.
        intent.putExtra("sms_body", message);
        context.startActivity(intent);
    }

    /**
     * 断开当前连接的WIFI
     * 
     * @return true 断开成功
     */
    public static boolean disconnectWifi(Context context)
    {
        WifiInfo wifiInfo = getWifiInfo(context);
        // A null WifiInfo means Wi-Fi is disabled or the lookup failed.
        if (wifiInfo == null) return false;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Disabling the configured network stops the system from rejoining it right away. Only the
        // result of disconnect is returned; the result of disableNetwork is ignored.
        manager.disableNetwork(wifiInfo.getNetworkId());
        return manager.disconnect();
    }

    public static WifiInfo getWifiInfo(Context context)
    {
        WifiInfo wifiInfo = null;
        WifiManager wifiManager;
        try {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Connection info is only read while Wi-Fi is enabled; otherwise, or on any exception,
            // null is returned.
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                wifiInfo = wifiManager.getConnectionInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return wifiInfo;
    }

    /**
     * Uppercases the BSSID, or returns null when Wi-Fi is off or no BSSID is reported.
     */
    @SuppressLint("DefaultLocale")
    public static String getWifiBssid(Context context)
    {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo != null && wifiInfo.getBSSID() != null) {
            return wifiInfo.getBSSID().toUpperCase();
        }
        return null;
    }

    public static DhcpInfo getDhcpInfo(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns null while Wi-Fi is disabled.
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        DhcpInfo DhcpInfo = wifiManager.getDhcpInfo();

        return DhcpInfo;
    }

    /**
     * 获得设备当前连接的WiFi热点的网关IP地址
     */
    public static String getGatewayIp(Context context)
    {
        String gatewayAddress = null;
        DhcpInfo dhcpInfo = getDhcpInfo(context);
        if (dhcpInfo != null) {
            // DhcpInfo.gateway packs the IPv4 address with its first octet in the lowest byte,
            // which is the order intToIp expects.
            gatewayAddress = intToIp(dhcpInfo.gateway);
        }

        return gatewayAddress;
    }

    public static String intToIp(int i)
    {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Each line of /proc/net/arp is split on runs of spaces: column 0 is the IP and column 3 the
     * hardware address. The header row never matches because its first token is not an IP. The
     * first matching row decides the result and scanning stops there.
     */
    public static String getMacFromArp(String ipAddress)
    {
        String mac = null;
        FileReader fileReader = null;
        // A null IP, as getGatewayIp gives when Wi-Fi is off, returns null without opening the
        // file.
        if (ipAddress == null) return null;
        try {
            fileReader = new FileReader("/proc/net/arp");
            try {
                BufferedReader reader = new BufferedReader(fileReader);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    String[] arp = line.split(" +");
                    if (arp != null && arp.length >= 4 && ipAddress.equals(arp[0])) {
                        mac = arp[3];
                        // '.' matches any character, so this checks only the six colon-separated
                        // pairs; an all-zero address also passes.
                        if (!mac.matches("..:..:..:..:..:..")) {
                            return null;
                        }
                        return mac;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    public static boolean isWifiEnabled(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        return (wifiManager != null && wifiManager.isWifiEnabled());
    }

    public static boolean isMapEmpty(Map<?, ?> map)
    {
        return (map == null || map.isEmpty());
    }

    public static boolean isListEmpty(List<?> list)
    {
        return (list == null || list.isEmpty());
    }

    public static boolean isSetEmpty(Set<?> set)
    {
        return (set == null || set.isEmpty());
    }

    public static <T> boolean isArrayEmpty(T[] array)
    {
        return (array == null || array.length <= 0);
    }

    public static boolean isEmptyString(String str)
    {
        return (str == null || str.length() == 0);
    }

    /**
     * Null-safe equality: two nulls are equal, and otherwise a.equals(b) decides.
     */
    public static boolean objectsEqual(Object a, Object b)
    {
        if (a == null) {
            return b == null;
        } else {
            return a.equals(b);
        }
    }

    /**
     * 比较以'.'或'_'分隔的版本号
     * 
     * @return 1: version1较新 -1: version2较新 0: 相同
     */
    public static int compareVersion(String version1, String version2)
    {
        // Equal strings short-circuit before any parsing. A null version1 throws
        // NullPointerException.
        if (version1.equals(version2)) { return 0; }

        // '.' and '_' both separate segments, so "1_2" and "1.2" split the same way.
        String[] parts1 = version1.split("[._]");
        String[] parts2 = version2.split("[._]");
        int minLength = Math.min(parts1.length, parts2.length);
        long diff = 0L;
        int index;
        // Segments are compared as numbers, not text, so "1.10" beats "1.9" because 10 - 9 = 1. A
        // non-numeric segment throws NumberFormatException, which is not caught.
        for (index = 0; index < minLength; index++) {
            diff = Long.parseLong(parts1[index]) - Long.parseLong(parts2[index]);
            if (diff != 0L) {
                break;
            }
        }

        // Reaching here with diff 0 means all shared segments matched and index equals minLength.
        // So "1.0.0" against "1" gives 0, while "1.0.1" against "1" gives 1.
        if (diff == 0L) {
            // 公共部分相同时, 剩余部分中有非零段的版本较新
            for (int i = index; i < parts1.length; i++) {
                if (Long.parseLong(parts1[i]) > 0L) {
                    return 1;
                }
            }
            for (int i = index; i < parts2.length; i++) {
                if (Long.parseLong(parts2[i]) > 0L) {
                    return -1;
                }
            }
            return 0;
        }
        return diff > 0L ? 1 : -1;
    }

    public static String truncateWithEllipsis(String text, final int maxLength)
    {
        // Null and empty text are returned unchanged.
        if (TextUtils.isEmpty(text)) { return text; }

        // Text longer than maxLength keeps maxLength - 3 characters plus "...", so the result is
        // exactly maxLength long. "abcdefghij" with maxLength 6 gives "abc...". Text that needs
        // cutting requires maxLength of at least 3, or substring throws.
        if (text.length() > maxLength) {
            final int charsFromText = maxLength - 3;
            text = text.substring(0, charsFromText) + "...";
        }

        return text;
    }

    /**
     * Copy a single file
     */
    public static void copyFile(String filePathSource, String filePathTo)
    {
        try {
            int byteRead = 0;
            File source = new File(filePathSource);
            // A missing source does nothing. Errors are only printed, so callers cannot tell
            // whether the copy happened.
            if (source.exists()) {
                InputStream inStream = new FileInputStream(filePathSource);
                try {
                    // FileOutputStream truncates an existing destination before writing.
                    FileOutputStream fs = new FileOutputStream(filePathTo);
                    try {
                        byte[] buffer = new byte[1444];
                        // Copies in fixed-size chunks until read returns -1 at end of stream,
                        // writing only the bytes actually read.
                        while ((byteRead = inStream.read(buffer)) != -1) {
                            fs.write(buffer, 0, byteRead);
                        }
                    } finally {
                        // The nested finally blocks close the output before the input, even when
                        // the copy fails.
                        fs.close();
                    }
                } finally {
                    inStream.close();
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();

        }

    }

    public static boolean isEnglish()
    {
        // An exact, case-insensitive match on the language code.
        return getLanguage().equalsIgnoreCase("en");
    }

    public static boolean isChinese()
    {
        return getLanguage().equalsIgnoreCase("zh");
    }

    public static boolean isSpanish()
    {
        // This and the next three checks look for a substring of the language code rather than
        // testing equality.
        return getLanguage().toLowerCase().contains("es");
    }

    public static boolean isPortuguese()
    {
        return getLanguage().toLowerCase().contains("pt");
    }

    public static boolean isGerman()
    {
        return getLanguage().toLowerCase().contains("de");
    }

    public static boolean isItalian()
    {
        return getLanguage().toLowerCase().contains("it");
    }

    public static boolean isConnectedToWifi(Context context)
    {
        NetworkInfo info = getConnectedNetworkInfo(context);
        // The type comes from the network getConnectedNetworkInfo picks, which need not be the
        // active network.
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isNetworkConnected(Context context)
    {
        try {
            NetworkInfo info = getConnectedNetworkInfo(context);
            // The isConnected check matters because the active-network fallback may return a
            // network that is not connected.
            if (info != null && info.isConnected()) return true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception reports the device as connected.
            return true;
        }
    }

    /**
     * Takes the first entry of getAllNetworkInfo that is both connected and in state CONNECTED. If
     * there is none, it falls back to the active network info, which may be null.
     */
    private static NetworkInfo getConnectedNetworkInfo(Context context)
    {

        ConnectivityManager mgrConn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] infoArr = mgrConn.getAllNetworkInfo();
        NetworkInfo netWorkInfo = null;
        for (NetworkInfo info : infoArr) {
            if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                netWorkInfo = info;
                break;
            }
        }

        if (netWorkInfo == null) {
            netWorkInfo = mgrConn.getActiveNetworkInfo();
        }
        return netWorkInfo;

    }

    /**
     * 检测密码: 长度8到15位, 且同时包含数字和字母
     * 
     * @return true 合法密码
     */
    public static boolean isValidPassword(String password)
    {
        // Length must be 8 to 15 inclusive. Other characters are allowed as long as a digit and an
        // ASCII letter are both present. "abc12345" passes; "abcdefgh" fails.
        if (password == null || password.length() < 8 || password.length() > 15) { return false; }

        int counter = 0;
        if (password.matches(".*\\d+.*")) counter++;

        // Either letter case counts once, so counter reaches at most 2.
        if (password.matches(".*[a-z]+.*") || password.matches(".*[A-Z]+.*")) counter++;

        return counter >= 2;
    }

    /**
     * 密码长度6到20位, 且至少包含一个字母、数字或下划线
     */
    public static boolean isValidPasswordFormat(String password)
    {
        // The lookahead requires at least one word character anywhere, and matches() makes .{6,20}
        // cover the whole string. So "______" and "ab!!!!" pass. A null password throws
        // NullPointerException.
        String regex = "((?=.*\\w).{6,20})";
        return password.matches(regex);
    }

    /**
     * 检测长度为8到15位的密码是否包含特殊字符
     */
    public static boolean containsSpecialChars(String password)
    {
        // Passwords outside 8 to 15 characters return false even when they contain listed symbols.
        if (password == null || password.length() < 8 || password.length() > 15) { return false; }
        if (password.matches(".*[~!@#$%^&*()_+|<=>,.?/:;\'\\[\\]{}\"]+.*")) { return true; }
        return false;
    }

    public static boolean hasNoValidCharsOrSymbols(String password)
    {
        // Every part of the pattern is starred, so it can match empty. replaceAll still removes
        // every CJK ideograph in that range, ASCII letter, digit, '-', '_' and whitespace,
        // whatever order they come in.
        final String replacePattern = "[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*";
        String src = password.replaceAll(replacePattern, "");
        Logger.info("src:" + src);
        Pattern p2 = Pattern.compile("[~!@#$%^&*()_+|<=>,.?/:;'\\[\\]{}\"]");
        Matcher m2 = p2.matcher(src);
        // After the listed symbols are removed, trim drops any leftover characters up to U+0020.
        // The result is true only when the password consisted of those character classes alone.
        src = m2.replaceAll("").trim();
        Logger.info("newString src:" + src);
        return src.length() == 0;
    }

    // 判断是否只包含中文、字母、数字、'-'、'_'和空白字符
    public static boolean hasNoValidChars(String password)
    {
        final String replacePattern = "[\u4e00-\u9fa5]*[a-z]*[A-Z]*\\d*-*_*\\s*";
        // True only when every character is a CJK ideograph in that range, an ASCII letter, a
        // digit, '-', '_' or whitespace. A null password throws NullPointerException.
        String src = password.replaceAll(replacePattern, "");
        return src.length() == 0;
    }

    /**
     * 将bit左移index位后与value做或运算
     * 
     * @param index 0 <= index <= 63
     * @param bit 0 或 1
     */
    public static long setBitValue(long value, int bit, int index)
    {
        // OR can only set bits, never clear them. A bit value other than 0 or 1 spills into higher
        // positions: bit 2 at index 0 sets bit 1.
        return (value | (((long) bit) << index));
    }

    public static int getBit(long flag, int pos)
    {
        // Java takes a long shift distance mod 64, so pos 64 reads bit 0.
        return ((0L != (flag & (1L << pos))) ? 1 : 0);
    }

    public static int clearBit(int value, int bit)
    {
        // The int shift distance is taken mod 32.
        return (value & ~(1 << bit));
    }

    /** Clears one bit of a flag of size bits (up to 64); bits at size and above are dropped. */
    public static long clearBit(long value, int bit, int size)
    {
        // For size 64 or more every bit is kept, because 1L << 64 would wrap to 1 and give a mask
        // of 0. For example, value 0b1111 with bit 1 and size 3 gives 0b101, which is 5.
        long mask = size >= 64 ? -1L : ((1L << size) - 1);
        return (value & ~(1L << bit)) & mask;
    }

    public static boolean isBitSet(long flag, int pos)
    {
        return (0L != (flag & (1L << pos)));
    }

    public static int countSetBits(long value)
    {
        int count = 0;
        // Tests all 64 positions, so the count equals Long.bitCount: -1 gives 64.
        for (int i = 63; i >= 0; --i) {
            int bit = ((0L != ((1L << i) & value)) ? 1 : 0);
            if (bit != 0) {
                count += 1;
            }
        }
        Logger.debug("count = " + count);
        return count;
    }

    /** 当前位取反，其它位不变 */
    public static long invertBitAt(long oldFlag, int currentBit, int size)
    {
        // Rebuilds the flag from bits 0 to size - 1 and flips currentBit. Bits at or above size
        // are dropped, and a currentBit of size or more flips nothing. Flag 0b1101 with bit 0 and
        // size 3 gives 0b100, which is 4.
        long flag = 0;
        for (int i = 0; i < size; i++) {
            if (i == currentBit) {
                int bit = getBit(oldFlag, i);
                flag = setBitValue(flag, (bit == 1) ? 0 : 1, i);
            } else {
                int bit = getBit(oldFlag, i);
                flag = setBitValue(flag, bit, i);
            }
        }

        return flag;
    }

    /**
     * 由RGB三个分量得到颜色值
     */
    public static int toColor(int[] rgb)
    {
        // The array needs at least three entries. Color.rgb produces an opaque ARGB int.
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    public static int[] colorToRgb(int color)
    {
        // Each channel is masked before shifting, so the alpha byte and the sign are discarded.
        // 0xFF336699 gives {51, 102, 153}.
        int colorR = ((0xff << 16) & color) >> 16;
        int colorG = ((0xff << 8) & color) >> 8;
        int colorB = (0xff & color);

        return new int[] { colorR, colorG, colorB };
    }

    /**
     * Rounds a float to the nearest int
     */
    public static int roundFloat(float value)
    {
        // Halves round toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
        return Math.round(value);
    }

    public static int roundToInt(double value)
    {
        // Math.round(double) returns a long, which is narrowed to int.
        return (int) Math.round(value);
    }

    /**
     * Fahrenheit to Celsius
     */
    public static double fahrenheitToCelsius(double degrees)
    {
        // Dividing by 1.8 is the same as multiplying by 5/9, so 212 gives 100.
        return ((degrees - 32) / 1.8);
    }

    /**
     * Fahrenheit to Celsius without decimal points
     */
    public static int fahrenheitToCelsiusInt(int degreesF)
    {
        // The subtraction is done in int, then divided as a double and rounded, so 75 gives 43 /
        // 1.8 ≈ 23.9, which rounds to 24.
        return (int) Math.round(((degreesF - 32) / 1.8));
    }

    /**
     * Fahrenheit to Celsius (rounded)
     */
    public static int fahrenheitToCelsiusRounded(double degrees)
    {
        return (int) Math.round((degrees - 32) / 1.8);
    }

    /**
     * Celsius to Fahrenheit
     */
    public static double celsiusToFahrenheit(double degrees)
    {
        return (degrees * 1.8 + 32);
    }

    /**
     * Celsius to Fahrenheit (rounded)
     */
    public static int celsiusToFahrenheitRounded(int degrees)
    {
        // 21 gives 69.8, which rounds to 70.
        return (int) Math.round((degrees * 1.8 + 32));
    }

    /**
     * These non-final statics are read on every call to the adjustTemperatureRange methods;
     * changing them changes every later result.
     */
    static int upperLimitF = 90;
    static int lowerLimitF = 50;

    static int lowerLimitC = 32;
    static int upperLimitC = 10;

    /**
     * Converts a Celsius range to Fahrenheit and adjusts it
     */
    public static Integer[] adjustTemperatureRangeF(int minTemp, int maxTemp)
    {
        // The inputs are Celsius. celsiusToFahrenheitRounded already returns an int, so roundFloat
        // leaves the value unchanged.
        int tempLow = roundFloat((float) celsiusToFahrenheitRounded(minTemp));
        int tempHigh = roundFloat((float) celsiusToFahrenheitRounded(maxTemp));

        // A low above upperLimitF is lowered by one; otherwise a high below lowerLimitF is raised
        // by one.
        if (tempLow > upperLimitF) {
            tempLow--;
        } else if (tempHigh < lowerLimitF) {
            tempHigh++;
        }

        // When the two ends are less than 3 apart, one end is moved by one. Input (20, 21) gives
        // 68 and 70; the gap is 2 and 68 < 90, so the result is {69, 70}.
        if (Math.abs(tempLow - tempHigh) < 3) {
            if (tempLow < upperLimitF) {
                tempLow++;
            } else if (tempHigh > lowerLimitF) {
                tempHigh--;
            }
        }

        return new Integer[] { tempLow, tempHigh };
    }

    public static Integer[] adjustTemperatureRangeC(int minTemp, int maxTemp)
    {
        // The inputs are Fahrenheit. Input (70, 72) gives 21 and 22; the gap of 1 is below 2, and
        // 21 < lowerLimitC, so the result is {22, 22}.
        int tempLow = roundFloat((float) AppUtils.fahrenheitToCelsiusInt(minTemp));
        int tempHigh = roundFloat((float) AppUtils.fahrenheitToCelsiusInt(maxTemp));

        if (Math.abs(tempLow - tempHigh) < 2) {
            if (tempLow < lowerLimitC) {
                tempLow++;
            } else if (tempHigh > upperLimitC) {
                tempHigh--;
            }
        }
        return new Integer[] { tempLow, tempHigh };
    }

    static int maxLength = 4000;

    /**
     * @param fileName 目标文件
     * @param bitmap
     * @param format JPEG;PNG
     */
    public static boolean saveBitmap(File fileName, Bitmap bitmap, Bitmap.CompressFormat format, int quality)
    {
        // Returns false for a null file or bitmap, and a null format falls back to JPEG. PNG
        // ignores quality.
        if (fileName == null || bitmap == null) return false;
        if (format == null) {
            format = Bitmap.CompressFormat.JPEG;
        }
        boolean retValue = false;
        FileOutputStream outStream = null;
        try {
            // FileOutputStream overwrites an existing file.
            outStream = new FileOutputStream(fileName);
            boolean compressed = bitmap.compress(format, quality, outStream);
            outStream.flush();
            // true only when compress reported success and flush did not throw.
            retValue = compressed;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    // Close failures are only printed and do not change the result.
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return retValue;
    }

    public static boolean saveBitmapToPath(String fileName, Bitmap bitmap, Bitmap.CompressFormat format)
    {
        if (!TextUtils.isEmpty(fileName)) {
            // Quality is fixed at 90. A null or empty path returns false.
            return saveBitmap(new File(fileName), bitmap, format, 90);
        } else {
            return false;
        }
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int toWidth, int toHeight)
    {
        if (bitmap == null) { return null; }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) toWidth) / width;
        // Each axis is scaled on its own, so the aspect ratio is not kept: 200x100 to 100x100 uses
        // factors 0.5 and 1.0.
        float scaleHeight = ((float) toHeight) / height;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 得到新的图片
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        return bitmap;
    }

    /* 根据路径加载图片, 文件不存在或解码失败时返回null */
    public static Bitmap loadBitmap(String imageFilePath)
    {
        File file = new File(imageFilePath);
        if (!file.exists()) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;// 该模式是默认的,可以不设
        // With inJustDecodeBounds set, decodeFile only fills the options' outWidth and outHeight
        // and allocates no pixels. The flag must be cleared before the real decode.
        options.inJustDecodeBounds = true; // 获取原始图片的长宽
        BitmapFactory.decodeFile(imageFilePath, options);
        options.inJustDecodeBounds = false;
        // Catching Throwable also turns an OutOfMemoryError into null. decodeFile itself returns
        // null for data it cannot decode.
        try {
            return BitmapFactory.decodeFile(imageFilePath, options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }

    }
}
