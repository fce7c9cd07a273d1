/*
 * Checked exception for a schedule that can't be read, with a message and optionally the
 * underlying cause.
 */
package com.dornemex.abi.schedule.exception;

/**
 * A stored schedule can't be read.
 */
public class ScheduleModelParseException extends Exception {

    private static final long serialVersionUID = -3620734017937316410L;

    public ScheduleModelParseException(String message) {
        super(message);
    }

    public ScheduleModelParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
