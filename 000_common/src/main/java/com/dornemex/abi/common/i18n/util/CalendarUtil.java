/*
 * Builds java.util.Calendar objects in the time zone and locale of the current request's language.
 * getInternational finds those conventions, create and createNow build on them, and
 * copyNewInstance clones an existing calendar. Each call returns a new calendar, so a caller may
 * change it freely.
 */
package com.dornemex.abi.common.i18n.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.i18n.InternationalDate;

import java.util.Calendar;

/**
 * Calendars in the date conventions (time zone, locale) of the current request.
 */
public class CalendarUtil {

    private CalendarUtil() {
    }

    /**
     * @return the date conventions of the current request's language; the server's without one
     */
    public static InternationalDate getInternational() {
        UserContext userContext = UserContext.getCurrent();
        II18nContext i18nContext = userContext == null ? null : userContext.getIi18nContext();
        // A missing user context and a missing i18n context both fall back to an InternationalDate
        // with a null zone and locale.
        return i18nContext == null ? new InternationalDate(null, null) : i18nContext.getInternationalDate();
    }

    /**
     * @return a calendar of the current conventions, set to the clock's time
     */
    public static Calendar create() {
        InternationalDate international = getInternational();
        return Calendar.getInstance(international.getTimeZone(), international.getLocale());
    }

    /**
     * @return a calendar of the current conventions, set to "now" of the relative date ranges
     *         (the clock, or the time a test fixed)
     */
    public static Calendar createNow() {
        Calendar calendar = create();
        // create() has already fixed the zone and locale; only the instant is replaced, so fields
        // such as the day are still computed in the request's zone.
        calendar.setTimeInMillis(RuntimeRelativeDateRange.now());
        return calendar;
    }

    /**
     * @return a new calendar of the same conventions and time
     */
    public static Calendar copyNewInstance(Calendar calendar) {
        // A null calendar gives null instead of failing; Calendar.clone keeps the zone, locale and
        // instant of the original.
        return calendar == null ? null : (Calendar) calendar.clone();
    }
}
