/*
 * Operators for the custom SQL functions, each carrying the Java type Querydsl reports for the
 * operation's result. CustomExpressions builds operations with these values, and dialect templates
 * map them to SQL text.
 */
package com.dornemex.abi.query.dsl.custom;

import com.querydsl.core.types.Operator;

import java.util.Date;

public enum CustomOps implements Operator {

    MEDIAN(Number.class),

    FORMAT(String.class),

    DATE_LONG(Number.class),

    GREATEST(Comparable.class),

    LEAST(Comparable.class),

    REPLACE(String.class),

    SUBSTITUTE(String.class),

    OVERLAY(String.class),

    CHAR_LENGTH(Number.class),
    PROPERTIES_AGG(String.class),

    NULLSAFEEQ(Boolean.class),
    PARSE_DATETIME(Date.class),
    NUMBER_TO_DATETIME(Date.class),
    FORMAT_NUMBER(String.class),
    MAKE_DATE(Date.class);

    /**
     * Returned by getType as the operator's result type; builder methods may still give the
     * operation a narrower type.
     */
    private final Class<?> type;

    CustomOps(Class<?> type) {
        this.type = type;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

}
