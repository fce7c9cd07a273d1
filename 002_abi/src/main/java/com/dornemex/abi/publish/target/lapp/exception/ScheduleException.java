/*
 * Scheduling failure that defaults to YZJ_SCHEDULE_ERROR (4300102). The two-string form lets
 * callers pick another code such as SCHEDULE_TIME_NO_ENOUGH, and the Throwable form keeps the
 * cause.
 */
package com.dornemex.abi.publish.target.lapp.exception;

public class ScheduleException extends LappException {
    private static final long serialVersionUID = 9121372343026206643L;

    public ScheduleException(String mls) {
        super(mls, ErrorCode.YZJ_SCHEDULE_ERROR);
    }

    public ScheduleException(String mls, int errcode) {
        super(mls, errcode);
    }

    public ScheduleException(String mls, Throwable e) {
        super(mls, e, ErrorCode.YZJ_SCHEDULE_ERROR);
    }

}
