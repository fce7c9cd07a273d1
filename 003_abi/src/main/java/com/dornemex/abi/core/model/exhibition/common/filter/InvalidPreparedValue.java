/*
 * Returned in place of options when none can be offered; it carries the invalid type tag and a
 * reason code.
 */
package com.dornemex.abi.core.model.exhibition.common.filter;

/**
 * 无法给出可选值：字段有错，或字段与筛选方式不匹配
 */
public class InvalidPreparedValue extends AbstractPreparedValue {

    public static final String REASON_FIELD_ERROR = "fieldError";
    public static final String REASON_PMODEL_UNMATCH = "pmodelUnmatch";

    /**
     * 字段（计算字段）有错
     */
    public static final InvalidPreparedValue FIELD_ERROR_PREPARED_VALUE = new InvalidPreparedValue(REASON_FIELD_ERROR);
    /**
     * 字段与筛选方式不匹配
     */
    public static final InvalidPreparedValue PMODEL_UNMATCH_PREPARED_VALUE = new InvalidPreparedValue(REASON_PMODEL_UNMATCH);

    private String reason;

    public InvalidPreparedValue() {
        super(TYPE_INVALID);
    }

    /**
     * Private, so within this class a reason is set only through the two shared constants; the
     * public no-argument constructor leaves reason null.
     */
    private InvalidPreparedValue(String reason) {
        this();
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
