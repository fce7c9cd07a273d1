/*
 * Static methods convert in both directions between calendar fields and serial day numbers; an
 * instance adds one lazily made calendar for timestamps.
 */
package com.dornemex.abi.common.i18n.util;

import java.time.LocalDate;
import java.util.Calendar;

/**
 * Dates as numbers of the 1900 date system: the whole part counts the days from 1899-12-30, the
 * fraction is the time of day. For example 2.5 is 1900-01-01 12:00:00. The calendar's own fields
 * (its time zone) are read and written.
 */
public class DateAsNumber1900 {

    private static final long BASE_EPOCH_DAY = LocalDate.of(1899, 12, 30).toEpochDay();

    private static final double MILLIS_OF_DAY = 24d * 60 * 60 * 1000;

    private Calendar _calendar;

    public static double readDateAsNumber(Calendar c) {
        long epochDay = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
                .toEpochDay();
        // Time of day is rebuilt from the fields, so 06:00 gives 21,600,000 ms, a fraction of
        // 0.25.
        long millisOfDay = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60
                + c.get(Calendar.SECOND)) * 1000 + c.get(Calendar.MILLISECOND);
        return (epochDay - BASE_EPOCH_DAY) + millisOfDay / MILLIS_OF_DAY;
    }

    public static void parseNumberToCalendar(double number, Calendar calendar) {
        // floor keeps negative numbers working: -0.25 gives day -1 and a fraction of 0.75, which
        // is 18:00 on the day before the base.
        long days = (long) Math.floor(number);
        long millisOfDay = Math.round((number - days) * MILLIS_OF_DAY);
        // Rounding can reach a whole day, as 1.9999999999 does; the carry moves the result to
        // midnight of the next day.
        if (millisOfDay >= MILLIS_OF_DAY) {
            days++;
            millisOfDay = 0;
        }
        LocalDate date = LocalDate.ofEpochDay(BASE_EPOCH_DAY + days);
        // clear drops any earlier time before the date and time are set, while the calendar's zone
        // stays as it was.
        calendar.clear();
        int seconds = (int) (millisOfDay / 1000);
        calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth(), seconds / 3600,
                seconds / 60 % 60, seconds % 60);
        calendar.set(Calendar.MILLISECOND, (int) (millisOfDay % 1000));
    }

    public double calendarToNumber(Calendar calendar) {
        return readDateAsNumber(calendar);
    }

    /**
     * A timestamp (milliseconds) as a number, read in the date conventions of the current request.
     */
    public double timestampToNumber(long timestamp) {
        // One calendar from CalendarUtil.create is made lazily and then reused, so an instance is
        // not for concurrent use.
        if (_calendar == null) {
            _calendar = CalendarUtil.create();
        }
        _calendar.setTimeInMillis(timestamp);
        return readDateAsNumber(_calendar);
    }
}
