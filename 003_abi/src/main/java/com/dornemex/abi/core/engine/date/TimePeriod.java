/*
 * Holds a half-open millisecond range [start, end) with a calendar that stands for the whole
 * range; checkInside places a timestamp before, inside or after it, and the tree search uses that
 * result to choose a branch.
 */
package com.dornemex.abi.core.engine.date;

import java.util.Calendar;

/**
 * <p>
 * 时间段。
 * </p>
 */
class TimePeriod {

    /**
     * 毫秒数。时间段的开始时间，表示时的范围（含此时刻）。
     */
    private long _startTime;

    /**
     * 毫秒数。时间段的结束时间，表示时的范围（不含此时刻）。
     */
    private long _endTime;

    /**
     * 用于表示此时间段的一个日期对象。
     */
    private Calendar _calendar;


    public TimePeriod(long startTime, long endTime, Calendar represet) {

        _startTime = startTime;
        _endTime = endTime;
        _calendar = represet;
    }

    public long getStartTime() {

        return _startTime;
    }

    public long getEndTime() {

        return _endTime;
    }

    public Calendar getReadableCalendar() {

        return _calendar;
    }

    /**
     * 检查其它时间表示是否在此时间段之间, 包含起始时间，不含终止时间
     *
     * @param timestamp 需要检查的时间
     *
     * @return 等于0，表示处于时间段之间；小于0，表示比时间段小；大于0，表示比时间段大。
     */
    public int checkInside(long timestamp) {

        // Example: for [100, 200), 99 gives -1, 100 and 199 give 0, and 200 gives 1 because the
        // end is excluded.
        if (timestamp < _startTime) {
            return -1;
        } else if (timestamp >= _endTime) {
            return 1;
        } else {
            return 0;
        }
    }
}
