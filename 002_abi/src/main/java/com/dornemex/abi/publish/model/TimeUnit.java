/*
 * Pairs each time unit with an id and a java.util.Calendar field constant; for example, month is
 * paired with Calendar.MONTH.
 */
package com.dornemex.abi.publish.model;

import java.util.Calendar;

public enum  TimeUnit {
    day(0,Calendar.DATE),
    week(1,Calendar.WEEK_OF_MONTH),
    month(2,Calendar.MONTH),
    year(4,Calendar.YEAR);

    private int id;

    private int calendarIndex;

    TimeUnit(int index, int calendarIndex) {
        this.id = index;
        this.calendarIndex = calendarIndex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCalendarIndex() {
        return calendarIndex;
    }

    public void setCalendarIndex(int calendarIndex) {
        this.calendarIndex = calendarIndex;
    }

    /**
     * Matches on ordinal, not on id. Index 3 returns year, while 4, which is year's id, returns
     * null. Any value outside 0 to 3 also returns null.
     */
    public static TimeUnit findTimeUnitByIndex(int index){
        TimeUnit[] values = TimeUnit.values();
        for (int i = 0; i < values.length; i++) {
            if(values[i].ordinal()==index){
                return values[i];
            }
        }
        return null;
    }
}
