/*
 * Converts values between six data types through a 6x6 table of converter objects: the static
 * convert picks the row by the source type's index and the column by the target type's index, then
 * calls that cell's convert. Date-like values may arrive as Calendar, Date or Long epoch
 * milliseconds. Numbers mostly come out as BigDecimal, with their scale capped at 15 by
 * getSafetyBigDecimal. Several converters chain others; for example, string to date goes through
 * string to datetime and then truncation to midnight. Date text uses per-thread formats, and Long
 * timestamps become calendars through one shared calendar that is guarded by the class lock.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Base type of every cell converter, where T is the accepted input and K the result. The table
 * holds raw references, so the value passed in must already match the cell's T; otherwise the cast
 * in the generated bridge method throws ClassCastException.
 */
public abstract class AbstractConverter<T, K> {

    /**
     * SimpleDateFormat keeps parsing state and is not safe to share between threads, so each
     * thread gets its own instance on its first get(). This is the full date-and-time pattern.
     */
    protected static final ThreadLocal<DateFormat> formateToDateTime = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * Date-only pattern, used when formatting dates and as the second parse attempt in
     * StringToDateTime.
     */
    protected static final ThreadLocal<DateFormat> formateToDate = new ThreadLocal<DateFormat>() {
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    /**
     * DataType.Boolean
     */
    public static final int DATA_TYPE_BOOLEAN = 0;

    /**
     * DataType.Int
     */
    public static final int DATA_TYPE_INT = 1;

    /**
     * DataType.Number
     */
    public static final int DATA_TYPE_NUMBER = 2;

    /**
     * DataType.Date
     */
    public static final int DATA_TYPE_DATE = 3;

    /**
     * DataType.DateTime
     */

    public static final int DATA_TYPE_DATETIME = 4;

    /**
     * DataType.String
     */
    public static final int DATA_TYPE_STRING = 5;

    private static AbstractConverter SELF_TO_SELF = new ObjectToObject();

    /**
     * Returns null for every input and fills the cells where no conversion exists, which are
     * boolean to date and boolean to datetime.
     */
    private static AbstractConverter UNSUPPORT_CONVERTER = new UnsupportConverter();

    private static AbstractConverter OBJECT_TO_STRING = new ObjectToString();

    //源目标兼容矩阵
    private static final AbstractConverter[][] COMPATIBILITY = {

        //bool-----------int-----------number---------date-----------datetime-------string
        { SELF_TO_SELF, new BooleanToNumber(), new BooleanToNumber(), UNSUPPORT_CONVERTER, UNSUPPORT_CONVERTER, OBJECT_TO_STRING },//bool

        { new NumberToBoolean(), SELF_TO_SELF, new IntToNumber(), new NumberToDate(), new NumberToDateTime(),
                OBJECT_TO_STRING },//int

        { new NumberToBoolean(), new NumberToInt(), SELF_TO_SELF, new NumberToDate(), new NumberToDateTime(),
                OBJECT_TO_STRING }, //number

        { new ObjectToBoolean(), new DateToNumber(), new DateToNumber(), SELF_TO_SELF, SELF_TO_SELF, new DateToString() }, //date

        { new ObjectToBoolean(), new DateToNumber(), new DateToNumber(), new DateTimeToDate(), SELF_TO_SELF,
                new DateTimeToString() }, //datetime

        { new StringToBoolean(), new StringToInt(), new StringToNumber(), new StringToDate(), new StringToDateTime(),
                SELF_TO_SELF } //string
    };

    /**
     * Created lazily by getTempCalendar and then mutated by createCalendar, which hands out copies
     * instead of this instance.
     */
    private static Calendar _tempCalendar;

    /**
     * getTempCalendar
     *
     * @return result
     */
    public static synchronized Calendar getTempCalendar() {
        // Created on the first call only; the synchronized modifier keeps two threads from both
        // creating it.
        if (_tempCalendar == null) {
            _tempCalendar = CalendarUtil.create();
        }
        return _tempCalendar;
    }

    /**
     * createCalendar
     *
     * @param timestamp timestamp
     * @return result
     */
    private static synchronized Calendar createCalendar(long timestamp) {
        // The shared calendar is mutated here, so holding the class lock (the same lock
        // getTempCalendar uses) stops another thread from resetting its time between the set and
        // the copy. The copy is returned so that later calls do not change a calendar the caller
        // already holds.
        Calendar calendar = AbstractConverter.getTempCalendar();
        calendar.setTimeInMillis(timestamp);
        return CalendarUtil.copyNewInstance(calendar);
    }

    /**
     * convert
     *
     * @param value value
     * @return result
     */
    abstract K convert(T value);

    /**
     * convert
     *
     * @param src   src
     * @param dist  dist
     * @param value value
     * @return result
     */
    public static Object convert(DataType src, DataType dist, Object value) {
        // The row is the source's getIndex() and the column is the target's, with rows and columns
        // laid out in the order of the DATA_TYPE constants. For example, int (1) to number (2)
        // selects IntToNumber, so Integer 7 becomes BigDecimal 7, and string (5) to int (1)
        // selects StringToInt, so " 12.9 " becomes 12.
        return COMPATIBILITY[src.getIndex()][dist.getIndex()].convert(value);
    }

    public static BigDecimal getSafetyBigDecimal(BigDecimal bigDecimal) {
        // Caps the scale at 15 fractional digits with half-up rounding and keeps smaller or
        // negative scales as they are. For example, 1.23456789012345678 (scale 17) becomes
        // 1.234567890123457, while 2.5 is returned unchanged.
        int scale = Math.min(15, bigDecimal.scale());
        bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
        return bigDecimal;
    }

    /**
     * Fills the diagonal and the date-to-datetime cell, where the value needs no change of type.
     */
    static class ObjectToObject extends AbstractConverter<Object, Object> {

        Object convert(Object value) {
            if (value == null) {
                return null;
            }
            // Only a BigDecimal gets its scale capped; any other object is returned as the same
            // reference.
            if (value instanceof BigDecimal) {
                return (AbstractConverter.getSafetyBigDecimal((BigDecimal) value));
            }
            return value;
        }
    }

    static class UnsupportConverter extends AbstractConverter<Object, Object> {

        Object convert(Object value) {
            return null;
        }
    }

    static class IntToNumber extends AbstractConverter<Number, BigDecimal> {

        BigDecimal convert(Number value) {
            if (value == null) {
                return null;
            }
            // longValue drops any fraction, so 3.9 becomes 3 with scale 0.
            return BigDecimal.valueOf(value.longValue());
        }
    }

    static class ObjectToString extends AbstractConverter<Object, String> {

        String convert(Object value) {
            if (value != null) {
                return value.toString();
            }
            return null;
        }
    }

    /**
     * Serves both the int and the number target: true becomes 1 and false becomes 0.
     */
    static class BooleanToNumber extends AbstractConverter<Boolean, Number> {

        Number convert(Boolean value) {
            if (value != null) {
                if (value) {
                    return BigDecimal.ONE;
                } else {
                    return BigDecimal.ZERO;
                }
            }
            return null;
        }
    }

    static class DateToNumber extends AbstractConverter<Object, Number> {

        /**
         * The result is epoch milliseconds. Calendar, Date and Long are all accepted because date
         * values can arrive in any of these forms, and any other type yields null. The scale is 0,
         * so the cap leaves the value unchanged.
         */
        Number convert(Object value) {
            if (value != null) {
                if (value instanceof Calendar) {
                    Calendar calendar = (Calendar) value;
                    return AbstractConverter.getSafetyBigDecimal(BigDecimal.valueOf((calendar.getTimeInMillis())));
                } else if (value instanceof java.util.Date) {
                    java.util.Date date = (java.util.Date) value;
                    return AbstractConverter.getSafetyBigDecimal(BigDecimal.valueOf(date.getTime()));
                } else if (value instanceof Long) {
                    return AbstractConverter.getSafetyBigDecimal(BigDecimal.valueOf((long) (Long) value));
                } else {
                    return null;
                }
            }
            return null;
        }
    }

    static class DateTimeToDate extends AbstractConverter<Object, Calendar> {

        Calendar convert(Object value) {

            if (value != null) {
                Calendar calendar = null;
                if (value instanceof Calendar) {
                    calendar = (Calendar) ((Calendar) value).clone();
                } else if (value instanceof java.util.Date) {
                    // A Date is placed into a new calendar in the default time zone and is then
                    // truncated below, as in the Calendar case.
                    calendar = Calendar.getInstance();
                    calendar.setTime((java.util.Date) value);
                } else if (value instanceof Long) {
                    // createCalendar returns a fresh copy, so the shared temporary calendar is
                    // never handed to the caller.
                    calendar = AbstractConverter.createCalendar((long) (Long) value);
                    return calendar;
                } else {
                    return null;
                }
                // A Calendar argument is copied before truncation, so the caller's object keeps
                // its time.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar;
            }
            return null;
        }
    }

    static class DateToString extends AbstractConverter<Object, String> {

        /**
         * Formats with the date-only pattern, so any time of day is dropped. Null and unsupported
         * types return null.
         */
        String convert(Object value) {
            if (value != null) {
                if (value instanceof Calendar) {
                    return AbstractConverter.formateToDate.get().format(((Calendar) value).getTime());
                } else if (value instanceof java.util.Date) {
                    return AbstractConverter.formateToDate.get().format((java.util.Date) value);
                } else if (value instanceof Long) {
                    Calendar calendar = AbstractConverter.createCalendar((long) (Long) value);
                    return AbstractConverter.formateToDate.get().format(calendar.getTime());
                }
            }
            return null;
        }
    }

    static class DateTimeToString extends AbstractConverter<Object, String> {

        /**
         * Same as DateToString but with the full date-and-time pattern, so hours, minutes and
         * seconds are kept.
         */
        String convert(Object value) {
            if (value != null) {
                if (value instanceof Calendar) {
                    return AbstractConverter.formateToDateTime.get().format(((Calendar) value).getTime());
                } else if (value instanceof java.util.Date) {
                    return AbstractConverter.formateToDateTime.get().format((java.util.Date) value);
                } else if (value instanceof Long) {
                    Calendar calendar = AbstractConverter.createCalendar((long) (Long) value);
                    return AbstractConverter.formateToDateTime.get().format(calendar.getTime());
                }
            }
            return null;
        }
    }

    static class NumberToBoolean extends AbstractConverter<Number, Boolean> {

        Boolean convert(Number value) {
            if (value != null) {
                // intValue detects a nonzero whole part, and floatValue then catches fractions
                // that truncate to zero: 0.5 has intValue 0 but floatValue 0.5, so it gives TRUE,
                // while 0 gives FALSE. Null gives FALSE rather than null, unlike most converters
                // here.
                if (value.intValue() > 0 || value.intValue() < 0) {
                    return Boolean.TRUE;
                }
                if (value.floatValue() > 0 || value.floatValue() < 0) {
                    return Boolean.TRUE;
                }
            } else {
                return Boolean.FALSE;
            }
            return Boolean.FALSE;
        }
    }

    static class NumberToInt extends AbstractConverter<Number, Number> {

        Number convert(Number value) {
            if (value != null) {
                // Truncates toward zero: 3.7 becomes 3 and -3.7 becomes -3, both with scale 0.
                long longValue = value.longValue();
                return AbstractConverter.getSafetyBigDecimal(new BigDecimal(longValue));
            }
            return null;
        }
    }

    static class NumberToDate extends NumberToDateTime {

        private DateTimeToDate toDateTime = new DateTimeToDate();

        /**
         * Builds a calendar with the full time first, then zeroes its time fields; a null value
         * stays null through both steps.
         */
        Calendar convert(Number value) {
            Calendar date = super.convert(value);
            return toDateTime.convert(date);
        }
    }

    static class NumberToDateTime extends AbstractConverter<Number, Calendar> {

        Calendar convert(Number value) {
            if (value != null) {
                // The calendar uses the default time zone, and longValue drops any fraction of a
                // millisecond.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(value.longValue());
                return calendar;
            }
            return null;
        }
    }

    static class StringToBoolean extends AbstractConverter<String, Boolean> {

        Boolean convert(String value) {
            if (value != null) {
                // Gives TRUE only for "true" in any letter case; any other text gives FALSE.
                return Boolean.parseBoolean(value);
            }
            return null;
        }
    }

    static class StringToInt extends StringToNumber {

        private NumberToInt toInt = new NumberToInt();

        Number convert(String value) {
            // " 12.9 " parses to 12.9 and is then truncated to 12. Unparsable text gives null,
            // which NumberToInt passes through as null.
            Number number = super.convert(value);
            return toInt.convert(number);
        }
    }

    static class StringToNumber extends AbstractConverter<String, Number> {

        Number convert(String value) {
            BigDecimal bigDecimal;
            if (value != null) {
                // Surrounding spaces are trimmed so that they do not make BigDecimal throw.
                // Invalid text returns null instead of propagating the exception.
                value = value.trim();
                try {
                    bigDecimal = new BigDecimal(value);
                } catch (NumberFormatException e) {
                    return null;
                }
                return AbstractConverter.getSafetyBigDecimal(bigDecimal);
            }
            return null;
        }
    }

    static class StringToDate extends StringToDateTime {

        private DateTimeToDate dateTimeToDate = new DateTimeToDate();

        Calendar convert(String value) {
            Calendar date = super.convert(value);
            return dateTimeToDate.convert(date);
        }
    }

    static class StringToDateTime extends AbstractConverter<String, Calendar> {

        private StringToNumber stringToNumber = new StringToNumber();

        private NumberToDateTime numberToDateTime = new NumberToDateTime();

        Calendar convert(String value) {
            if (value != null) {
                try {
                    // The order matters. DateFormat.parse(String) may stop before the end of the
                    // text, so the date-only pattern would also accept a full datetime string and
                    // lose its time; trying the datetime pattern first keeps the time. Each
                    // failure is only logged, and only when debug is enabled, before the next
                    // attempt.
                    java.util.Date date = AbstractConverter.formateToDateTime.get().parse(value);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    return calendar;
                } catch (ParseException e) {
                    if (LogUtil.isDebugEnabled()) {
                        LogUtil.error(e.getMessage(), e);
                    }
                }
                try {
                    java.util.Date date = AbstractConverter.formateToDate.get().parse(value);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    return calendar;
                } catch (ParseException e) {
                    if (LogUtil.isDebugEnabled()) {
                        LogUtil.error(e.getMessage(), e);
                    }
                }
                // The last fallback reads the text as epoch milliseconds, so "1000" becomes a
                // calendar 1000 ms after the epoch. Text that is not a number gives null.
                Number number = stringToNumber.convert(value);

                return numberToDateTime.convert(number);

            }
            return null;
        }
    }

    static class ObjectToBoolean extends AbstractConverter<Object, Boolean> {

        Boolean convert(Object value) {
            // Any non-null date value gives TRUE and null gives FALSE.
            return (value == null ? Boolean.FALSE : Boolean.TRUE);
        }
    }

}
