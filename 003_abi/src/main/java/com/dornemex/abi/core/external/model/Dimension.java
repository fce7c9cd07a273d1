/*
 * A field that may also name which date part to take when the dimension holds dates.
 */
package com.dornemex.abi.core.external.model;

public class Dimension extends AbstractField {
private DatePart datePart;

public DatePart getDatePart() {
    return datePart;
}

public void setDatePart(DatePart datePart) {
    this.datePart = datePart;
}

/**
 * 维度为日期时，取日期的部分。可能的值有: 'Y', 'YQ', 'YM', 'YMD'
 */
public enum DatePart {
    Y,
    YQ,
    YM,
    YMD
}
}
