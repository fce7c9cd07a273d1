/*
 * Holds the statistics gathered for data-source fields as two maps given at construction. One maps
 * a field key to a set of its values, and the other maps a field key to a DateRange with the
 * earliest and latest date.
 */
package com.dornemex.abi.workbench.model;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 数据源字段的统计信息：文本字段的部分去重值与日期字段的取值范围，键为 "表名.字段名"
 */
public class StatisticsInfo {

    /**
     * Held by reference: the getter returns this same map, so a caller's changes show here and the
     * reverse.
     */
    private Map<String, Set<Object>> distinctValueMap;
    private Map<String, DateRange> dateRangeMap;

    public StatisticsInfo(Map<String, Set<Object>> distinctValueMap, Map<String, DateRange> dateRangeMap) {
        this.distinctValueMap = distinctValueMap;
        this.dateRangeMap = dateRangeMap;
    }

    public Map<String, Set<Object>> getDistinctValueMap() {
        return distinctValueMap;
    }

    public void setDistinctValueMap(Map<String, Set<Object>> distinctValueMap) {
        this.distinctValueMap = distinctValueMap;
    }

    public Map<String, DateRange> getDateRangeMap() {
        return dateRangeMap;
    }

    public void setDateRangeMap(Map<String, DateRange> dateRangeMap) {
        this.dateRangeMap = dateRangeMap;
    }

    /**
     * 日期字段的最小与最大值
     */
    public static class DateRange {

        private Date startDate;
        private Date endDate;

        /**
         * Neither bound is checked: either may be null, and nothing here makes sure start is not
         * after end.
         */
        public DateRange(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }
}
