/*
 * Both formats take their pattern, locale and time zone from CalendarUtil.getInternational(),
 * which is read once when the tool is constructed.
 */
package com.dornemex.abi.common.i18n.util;

import com.dornemex.abi.common.i18n.InternationalDate;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats timestamps (milliseconds) in the date conventions of the current request. One instance
 * keeps its formats; it is not shared between threads.
 */
public class SimpleDateFormatTool {

    private SimpleDateFormat _ymdFormat;

    private SimpleDateFormat _ymdHmsFormat;

    private final InternationalDate _international = CalendarUtil.getInternational();

    private SimpleDateFormat createFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, _international.getLocale());
        // The zone is fixed here to the request's zone, so a timestamp prints as local time in
        // that zone.
        format.setTimeZone(_international.getTimeZone());
        return format;
    }

    public String formatYmd(long timestamp) {
        // Created on first use; later calls reuse the same format and pattern.
        if (_ymdFormat == null) {
            _ymdFormat = createFormat(_international.getDateFormat());
        }
        return _ymdFormat.format(new Date(timestamp));
    }

    public String formatYmdHms(long timestamp) {
        if (_ymdHmsFormat == null) {
            _ymdHmsFormat = createFormat(_international.getDateTimeFormat());
        }
        return _ymdHmsFormat.format(new Date(timestamp));
    }
}
