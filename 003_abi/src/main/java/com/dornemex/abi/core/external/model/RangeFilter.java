/*
 * A numeric range filter with optional floor and ceiling, a flag for including nulls, and the
 * fixed RANGE type.
 */
package com.dornemex.abi.core.external.model;

import java.math.BigDecimal;

public class RangeFilter extends AbstractFilter {
/**
 * Fixed for this subclass; the decoder picks this class when the JSON type is RANGE.
 */
private final FilterType type = FilterType.RANGE;

private BigDecimal floor;
private BigDecimal ceiling;
/**
 * This is kept as a Boolean, so an unset value stays null, unlike a primitive boolean.
 */
private Boolean containNull;

@Override
public FilterType getType() {
    return type;
}

/**
 * 下限，null表示不限。
 *
 * @return floor
 */
public BigDecimal getFloor() {
    return floor;
}

public void setFloor(BigDecimal floor) {
    this.floor = floor;
}

/**
 * 上限，null表示不限。
 *
 * @return ceiling
 */
public BigDecimal getCeiling() {
    return ceiling;
}

public void setCeiling(BigDecimal ceiling) {
    this.ceiling = ceiling;
}

/**
 * 是否包含空值。
 *
 * @return 是否包含空值。注意null被视为false
 */
public boolean isContainNull() {
    // An unset flag reads as false, so null values are excluded unless the flag was explicitly set
    // to true.
    return containNull != null && containNull;
}

public void setContainNull(Boolean containNull) {
    this.containNull = containNull;
}
}
