/*
 * Each constant carries the string written to and matched against the type column. Changing that
 * string stops lookups of rows already stored.
 */
package com.dornemex.abi.exceptionlog.model;

/**
 * The kind of job an exception log belongs to (T_ABI_EXCEPTION_LOG.FBIZTYPE).
 */
public enum ExceptionLogBizTypeEnum {
    ROBOT_PUSH("robotPush"),
    EMAIL_TIMING_PUSH("emailTimingPush");

    private final String bizType;

    ExceptionLogBizTypeEnum(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}
