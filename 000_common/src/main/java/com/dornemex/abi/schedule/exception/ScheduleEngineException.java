/*
 * Checked exception declared by the engine's save and delete methods; it carries a message, a
 * cause or both, and adds nothing else.
 */
package com.dornemex.abi.schedule.exception;

/**
 * A job can't be saved, deleted or run by the schedule engine.
 */
public class ScheduleEngineException extends Exception {

    private static final long serialVersionUID = 6107446185766412880L;

    public ScheduleEngineException(String message) {
        super(message);
    }

    public ScheduleEngineException(Throwable cause) {
        super(cause);
    }

    public ScheduleEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
