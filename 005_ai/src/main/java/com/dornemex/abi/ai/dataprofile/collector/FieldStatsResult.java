/*
 * Holds statistics for one field as a plain bean: numeric bounds go in min and max, time bounds in
 * minTime and maxTime, and timeGrain sits beside them.
 */
package com.dornemex.abi.ai.dataprofile.collector;

/**
 * 字段统计结果：去重数、数值最小/最大值、时间最早/最晚值与时间粒度
 */
public class FieldStatsResult {

    /**
     * A Long rather than a long, so null can stand apart from a real count of 0.
     */
    private Long distinctCount;
    /**
     * Bounds are kept as strings, so one holder fits any column type.
     */
    private String min;
    private String max;
    private String minTime;
    private String maxTime;
    private String timeGrain;

    public Long getDistinctCount() {
        return distinctCount;
    }

    public void setDistinctCount(Long distinctCount) {
        this.distinctCount = distinctCount;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getMinTime() {
        return minTime;
    }

    public void setMinTime(String minTime) {
        this.minTime = minTime;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

    public String getTimeGrain() {
        return timeGrain;
    }

    public void setTimeGrain(String timeGrain) {
        this.timeGrain = timeGrain;
    }
}
