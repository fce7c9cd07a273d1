/*
 * Adds formatting by pattern and locale, and the first and last instant of a day, to the inherited
 * helpers; everything here uses the JVM's default time zone.
 */
package com.dornemex.abi.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具：格式化与解析沿用数据模块的 DateUtils，另加按语言格式化和一天的起止时刻
 */
public class DateUtils extends com.dornemex.abi.data.util.DateUtils {

    /**
     * 按格式串格式化日期
     */
    public static String getDate2Str(String pattern, Date date) {
        // Uses the default locale, so month and weekday names follow the server's locale.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式串和语言格式化日期（月份、星期等名称随语言）
     */
    public static String date2StrByLang(Locale locale, String pattern, Date date) {
        return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(date);
    }

    /**
     * 日期所在当天的开始时刻 00:00:00.000
     */
    public static Date getTimeMin(Date date) {
        // Works in the default zone; a time of 15:42:10.123 becomes 00:00:00.000 on the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 日期所在当天的最后时刻 23:59:59.999
     */
    public static Date getTimeMax(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // With getTimeMin this gives an inclusive day range; one millisecond later is the next
        // day's start.
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
