/*
 * Converts a row value to a string, number, boolean or date. toCalendar lets Calendar and Date
 * values be handled the same way. Text dates use two fixed patterns, and convertToDate reads the
 * same forms that convertToString writes.
 */
package com.dornemex.abi.datasource.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 数据源中字段值的类型转换：数据行里的值为 String、BigDecimal、Long/Integer、Boolean、Calendar 或 Date。
 * 空值转换后仍为 null，无法转换的值也返回 null。
 */
public class ConvertUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private ConvertUtil() {
    }

    /**
     * 数值去掉末尾的0按普通形式输出，日期没有时间部分时为“yyyy-MM-dd”，否则为“yyyy-MM-dd HH:mm:ss”。
     */
    public static String convertToString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            // 1.500 becomes "1.5" and 1E+3 becomes "1000".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            // Going through toString keeps the short decimal form, so 0.1f gives "0.1" and not the
            // float's binary value.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        Calendar calendar = toCalendar(value);
        if (calendar != null) {
            // Midnight in the calendar's own time zone counts as date-only, so a date-time at
            // exactly 00:00:00.000 prints without its time.
            boolean dateOnly = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                    && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0;
            // A new SimpleDateFormat is built on every call, because that class keeps mutable
            // state and can't be shared.
            return new SimpleDateFormat(dateOnly ? DATE_PATTERN : DATETIME_PATTERN).format(calendar.getTime());
        }
        return value.toString();
    }

    /**
     * 数值、数字文本与布尔值（1/0）转为 BigDecimal，日期取毫秒数。
     */
    public static BigDecimal convertToNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Other numbers go through toString, so a Long 12 gives 12 and a Double 2.5 gives 2.5.
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        Calendar calendar = toCalendar(value);
        if (calendar != null) {
            // Dates become epoch milliseconds.
            return BigDecimal.valueOf(calendar.getTimeInMillis());
        }
        String text = value.toString().trim();
        // Blank or whitespace-only text gives null and not an error.
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 文本“true”/“false”（不区分大小写）与数值（非0为真）转为布尔值。
     */
    public static Boolean convertToBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // A number counts as true when it is not zero, so 0.0 is false and -1 is true.
            return convertToNumber(value).signum() != 0;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        // Other text is tried as a number: "2" gives true, "0" gives false and "abc" gives null.
        BigDecimal number = convertToNumber(text);
        return number == null ? null : number.signum() != 0;
    }

    /**
     * 日期、毫秒数以及“yyyy-MM-dd”或“yyyy-MM-dd HH:mm:ss”形式的文本转为 Calendar。
     */
    public static Calendar convertToDate(Object value) {
        if (value == null) {
            return null;
        }
        Calendar calendar = toCalendar(value);
        if (calendar != null) {
            return calendar;
        }
        // Any other Number is taken as epoch milliseconds in the default time zone.
        if (value instanceof Number) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(((Number) value).longValue());
            return calendar;
        }
        String text = value.toString().trim();
        // The pattern is chosen by length: text of exactly ten characters uses the date pattern,
        // and anything longer uses the date-time pattern.
        String pattern = text.length() > DATE_PATTERN.length() ? DATETIME_PATTERN : DATE_PATTERN;
        try {
            Date date = new SimpleDateFormat(pattern).parse(text);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A Calendar is returned as it is, and a Date is wrapped in a new default-zone Calendar. Any
     * other value gives null, so callers go on to try other forms.
     */
    private static Calendar toCalendar(Object value) {
        if (value instanceof Calendar) {
            return (Calendar) value;
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar;
        }
        return null;
    }
}
