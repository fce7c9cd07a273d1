/*
 * An immutable pair of dates bounding a half-open interval. Both references are stored as given,
 * with no ordering or null check.
 */
package com.dornemex.abi.schedule.model;

import java.util.Date;

/**
 * 时间区间 (from, to]
 */
public class TimeRange {

    private final Date from;

    private final Date to;

    public TimeRange(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public Date getFrom() {
        return from;
    }

    public Date getTo() {
        return to;
    }

}
