/*
 * A date filter that carries a start and end as millisecond values and always reports the DATE
 * filter type.
 */
package com.dornemex.abi.core.external.model;

public class DateFilter extends AbstractFilter {
/**
 * Fixed for this subclass; the decoder picks this class when the JSON type is DATE.
 */
private final FilterType type = FilterType.DATE;

/**
 * Both bounds are 0 until they are set.
 */
private long startDate;
private long endDate;

@Override
public FilterType getType() {
    return type;
}

/**
 * 起始日期，毫秒数。
 *
 * @return startDate
 */
public long getStartDate() {
    return startDate;
}

public void setStartDate(long startDate) {
    this.startDate = startDate;
}

/**
 * 结束日期，毫秒数。
 *
 * @return endDate
 */
public long getEndDate() {
    return endDate;
}

public void setEndDate(long endDate) {
    this.endDate = endDate;
}
}
