/*
 * Value object that fixes a locale and a time zone and carries the same date and time patterns for
 * every locale. A null locale or time zone is replaced by the JVM default when the object is
 * constructed.
 */
package com.dornemex.abi.common.i18n;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The date conventions of a language context: its locale, its time zone and the patterns
 * (SimpleDateFormat) of its dates, times and date-times. The server writes dates in one form,
 * year-month-day and a 24-hour clock, in every language.
 */
public class InternationalDate {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    private final Locale locale;
    private final TimeZone timeZone;
    private final String dateFormat;
    private final String timeFormat;

    public InternationalDate(Locale locale, TimeZone timeZone) {
        // The defaults are read once here, so later changes to the JVM defaults do not affect an
        // existing instance.
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
        this.dateFormat = DEFAULT_DATE_FORMAT;
        this.timeFormat = DEFAULT_TIME_FORMAT;
    }

    public Locale getLocale() {
        return locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getDateTimeFormat() {
        // Joins the two patterns with a space, giving "yyyy-MM-dd HH:mm:ss".
        return dateFormat + " " + timeFormat;
    }
}
