/*
 * Immutable result of a date-format match: the constructor sets all three values once, every field
 * is final, and the getters only read them back.
 */
package com.dornemex.abi.data.util.formate;

/**
 * 日期格式匹配结果：是否匹配、匹配到的格式串及是否带时间
 */
public class DateFormateMatchResult {

    private final boolean succeed;

    private final String dateFormate;

    private final boolean hasTime;

    public DateFormateMatchResult(boolean succeed, String dateFormate, boolean hasTime) {
        this.succeed = succeed;
        this.dateFormate = dateFormate;
        this.hasTime = hasTime;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getDateFormate() {
        return dateFormate;
    }

    public boolean isHasTime() {
        return hasTime;
    }
}
