/*
 * Wraps a schedule-switch failure as an email exception carrying the cause, its message and the
 * schedule-switch error code; a null cause fails at getMessage.
 */
package com.dornemex.abi.publish.target.email.exception;

import com.dornemex.abi.push.email.exception.EmailException;

public class EmailUpdateScheduleSwitchException extends EmailException {
    private static final long serialVersionUID = -122701990444737107L;

    public EmailUpdateScheduleSwitchException(Throwable e) {
        super(e.getMessage(), e, ErrorCode.UPDATE_SCHEDULE_SWITCH_EXCEPTION);
    }
}
