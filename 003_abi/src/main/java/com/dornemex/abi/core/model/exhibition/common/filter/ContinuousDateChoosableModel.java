/*
 * Prepared value for a date filter, with the range ends as Long epoch milliseconds, tagged
 * continuousDate for JsonDecoder.
 */
package com.dornemex.abi.core.model.exhibition.common.filter;

/**
 * 连续日期的可选范围（毫秒时间戳）
 */
public class ContinuousDateChoosableModel extends AbstractPreparedValue {

    /**
     * The boxed Long lets either end stay null.
     */
    private Long fromDate;
    private Long toDate;

    public ContinuousDateChoosableModel() {
        super(TYPE_CONTINUOUS_DATE);
    }

    public Long getFromDate() {
        return fromDate;
    }

    public void setFromDate(Long fromDate) {
        this.fromDate = fromDate;
    }

    public Long getToDate() {
        return toDate;
    }

    public void setToDate(Long toDate) {
        this.toDate = toDate;
    }
}
