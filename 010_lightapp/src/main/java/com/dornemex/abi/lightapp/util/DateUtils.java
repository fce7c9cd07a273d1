/*
 * Converts millisecond timestamp strings to dates, and dates to text in the default pattern. Null
 * or blank input gives null.
 */
package com.dornemex.abi.lightapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 毫秒时间戳字符串转为日期，空值时为null
     */
    public static Date stampToDate(String stamp) {
        if (stamp == null || stamp.trim().isEmpty()) {
            return null;
        }
        // Input that is not numeric throws NumberFormatException from Long.parseLong.
        return new Date(Long.parseLong(stamp.trim()));
    }

    public static String formatTo(Date date) {
        if (date == null) {
            return null;
        }
        // Creates a fresh formatter on each call, so no formatter is shared between threads. It
        // formats in the JVM's default time zone.
        return new SimpleDateFormat(DEFAULT_PATTERN).format(date);
    }
}
