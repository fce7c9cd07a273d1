/*
 * Turns a relative period model into a concrete half-open millisecond interval [dateStart,
 * dateEnd). parseRange takes the model's anchor or now() as the base moment and floors it to the
 * start of its period. It then shifts one copy to the first period and another to one past the
 * last, and optionally trims and widens the result to whole days. The getters only read the two
 * stored fields, so parseRange must run first or they report 0. now() is static: a test timestamp
 * overrides the clock for every instance. Calendars use the default time zone and start weeks on
 * Monday.
 */
package com.dornemex.abi.common.daterange;

import com.dornemex.abi.common.daterange.RelativeDateRange.RelativePeriodEnum;

import java.util.Calendar;

/**
 * A relative date range worked out to concrete dates (parseRange): from the start, held in the
 * range, to the end, the first moment after it. The range is relative to the model's anchor, else
 * to now; a test can fix "now" (setTestableTimestamp).
 */
public class RuntimeRelativeDateRange {

    /** "Now" fixed for tests; null: the clock. */
    private static volatile Long testableTimestamp;

    private final RelativeDateRange model;
    /** Whether the values hold a time of day; else the range covers whole days. */
    private final boolean dateTime;

    /**
     * Set only by parseRange; 0 until it has run.
     */
    private long dateStart;
    private long dateEnd;

    public RuntimeRelativeDateRange(RelativeDateRange model) {
        this(model, false);
    }

    public RuntimeRelativeDateRange(RelativeDateRange model, boolean dateTime) {
        this.model = model;
        this.dateTime = dateTime;
    }

    /**
     * Fixes the time that relative ranges take as now; null goes back to the clock.
     */
    public static void setTestableTimestamp(Long timestamp) {
        testableTimestamp = timestamp;
    }

    public static long now() {
        Long testable = testableTimestamp;
        return testable == null ? System.currentTimeMillis() : testable;
    }

    public RelativeDateRange getModel() {
        return model;
    }

    /**
     * Works out the start and end of the range.
     */
    public void parseRange() {
        long base = model.getAnchor() != null ? model.getAnchor() : now();
        // A missing period counts as Day, so an empty model yields today.
        RelativePeriodEnum period = model.getRelativePeriod() == null ? RelativePeriodEnum.Day : model.getRelativePeriod();

        int first;
        int last;
        // whichPeriod wins over fromNowOn. fromNowOn -2 gives first -2 and last 0 (two past
        // periods plus the current one), and +3 gives 0..3, so the current period is always
        // included.
        if (model.getWhichPeriod() != null) {
            first = model.getWhichPeriod();
            last = first;
        } else if (model.getFromNowOn() != null) {
            first = Math.min(0, model.getFromNowOn());
            last = Math.max(0, model.getFromNowOn());
        } else {
            first = 0;
            last = 0;
        }

        Calendar current = createCalendar(base);
        floor(current, period);
        Calendar start = (Calendar) current.clone();
        add(start, period, first);
        Calendar end = (Calendar) current.clone();
        // last + 1 makes the end exclusive. For Month with whichPeriod -1 on 15 Mar, current is 1
        // Mar, so start is 1 Feb and end is 1 Mar.
        add(end, period, last + 1);

        long startMs = start.getTimeInMillis();
        long endMs = end.getTimeInMillis();
        // The end is cut at the base only when the base lies inside the range; ranges wholly past
        // or wholly future keep their full end.
        if (model.isUpToNow() && startMs <= base && base < endMs) {
            endMs = base;
        }
        if (!dateTime) {
            // whole days: from the start's day to the end of the day the range ends in
            startMs = floorToDay(startMs);
            long endDay = floorToDay(endMs);
            // An end that is not midnight is rounded up to the next midnight, as is an end equal
            // to the base. Example: upToNow, Month, base 10 Mar 14:30 gives an end cut to 14:30,
            // floored to 10 Mar 00:00, which differs, so the end becomes 11 Mar 00:00.
            if (endDay != endMs || endMs == base) {
                Calendar next = createCalendar(endDay);
                next.add(Calendar.DAY_OF_MONTH, 1);
                endDay = next.getTimeInMillis();
            }
            endMs = endDay;
        }
        this.dateStart = startMs;
        this.dateEnd = endMs;
    }

    /**
     * @return the first millisecond of the range
     */
    public long getDateStart() {
        return dateStart;
    }

    /**
     * @return the first millisecond after the range
     */
    public long getDateEnd() {
        return dateEnd;
    }

    public Calendar getCalendarStart() {
        return createCalendar(dateStart);
    }

    /**
     * @return the last millisecond of the range
     */
    public Calendar getCalendarEnd() {
        // dateEnd is exclusive, so one millisecond back is the last moment inside the range.
        return createCalendar(dateEnd - 1);
    }

    /**
     * @return the first millisecond after the range, the end of [start, end)
     */
    public Calendar getCalendarEndOpenInterval() {
        return createCalendar(dateEnd);
    }

    private static Calendar createCalendar(long ms) {
        Calendar calendar = Calendar.getInstance();
        // Makes week fields Monday-based, matching the Week branch of floor.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(ms);
        return calendar;
    }

    private static long floorToDay(long ms) {
        Calendar calendar = createCalendar(ms);
        floor(calendar, RelativePeriodEnum.Day);
        return calendar.getTimeInMillis();
    }

    /**
     * Moves the calendar back to the start of its period.
     */
    private static void floor(Calendar calendar, RelativePeriodEnum period) {
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        if (period == RelativePeriodEnum.Minute) {
            return;
        }
        calendar.set(Calendar.MINUTE, 0);
        if (period == RelativePeriodEnum.Hour) {
            return;
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        switch (period) {
            case Week:
                // Days since Monday: Sunday (1) gives (1 - 2 + 7) % 7 = 6, Monday gives 0.
                int back = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
                calendar.add(Calendar.DAY_OF_MONTH, -back);
                break;
            case Month:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case Quarter:
                // The day is set to 1 before the month so that a day such as the 31st can't roll a
                // lenient calendar into the next month. May (index 4) gives 4 / 3 * 3 = 3, which
                // is April.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) / 3 * 3);
                break;
            case Year:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
    }

    private static void add(Calendar calendar, RelativePeriodEnum period, int amount) {
        switch (period) {
            case Minute:
                calendar.add(Calendar.MINUTE, amount);
                break;
            case Hour:
                calendar.add(Calendar.HOUR_OF_DAY, amount);
                break;
            case Day:
                calendar.add(Calendar.DAY_OF_MONTH, amount);
                break;
            case Week:
                // A week is added as 7 days, since floor already put the calendar on a Monday.
                calendar.add(Calendar.DAY_OF_MONTH, 7 * amount);
                break;
            case Month:
                calendar.add(Calendar.MONTH, amount);
                break;
            case Quarter:
                calendar.add(Calendar.MONTH, 3 * amount);
                break;
            case Year:
                calendar.add(Calendar.YEAR, amount);
                break;
            default:
                // floor and add must list the same periods; an enum constant not handled here
                // fails.
                throw new IllegalArgumentException("Unknown relative period: " + period);
        }
    }
}
