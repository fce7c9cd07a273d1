/*
 * Formats calendars as date or date-time text using the patterns and locale of
 * CalendarUtil.getInternational(), with each format built lazily and kept.
 */
package com.dornemex.abi.common.i18n.util;

import com.dornemex.abi.common.i18n.InternationalDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Formats calendars in the patterns of the current request, keeping each calendar's own time zone
 * (the calendar's fields are written as they stand).
 */
public class QingDateFormatTool {

    private final InternationalDate _international = CalendarUtil.getInternational();

    private SimpleDateFormat _ymdFormat;

    private SimpleDateFormat _ymdHmsFormat;

    private String format(SimpleDateFormat format, Calendar calendar) {
        // The zone is reset on every call to the calendar's own, so the kept format prints each
        // calendar's field values; this mutates the format, so it is not for concurrent use.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    public String formatYmd(Calendar calendar) {
        if (_ymdFormat == null) {
            _ymdFormat = new SimpleDateFormat(_international.getDateFormat(), _international.getLocale());
        }
        return format(_ymdFormat, calendar);
    }

    public String formatYmdHms(Calendar calendar) {
        if (_ymdHmsFormat == null) {
            _ymdHmsFormat = new SimpleDateFormat(_international.getDateTimeFormat(), _international.getLocale());
        }
        return format(_ymdHmsFormat, calendar);
    }
}
