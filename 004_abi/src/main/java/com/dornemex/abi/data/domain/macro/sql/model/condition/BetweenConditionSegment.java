/*
 * Represents "field [not] between from and to", whose bounds a handler can replace through the
 * setters. toSQL rebuilds the text from the four parts, always joining the bounds with a lowercase
 * "and".
 */
package com.dornemex.abi.data.domain.macro.sql.model.condition;

/**
 * 区间条件：field between from and to
 */
public class BetweenConditionSegment extends AbstractConditionSegment {

    private String field;

    /**
     * The keyword exactly as matched, either "between" or "not between", keeping its source case
     * and inner blanks.
     */
    private String keyword;

    private String from;

    private String to;

    public BetweenConditionSegment(String rawText, String field, String keyword, String from, String to) {
        super(rawText);
        this.field = field;
        this.keyword = keyword;
        this.from = from;
        this.to = to;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        // Any value is accepted here; a null bound is written as "null" by toSQL and makes
        // isExpected false.
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public boolean isExpected() {
        // The keyword is not checked, because the factory's pattern always captures it.
        return isNotBlank(field) && isNotBlank(from) && isNotBlank(to);
    }

    @Override
    public String toSQL() {
        return field + " " + keyword + " " + from + " and " + to;
    }

    @Override
    public BetweenConditionSegment copy() {
        return copyOrigin(new BetweenConditionSegment(getRawText(), field, keyword, from, to));
    }
}
