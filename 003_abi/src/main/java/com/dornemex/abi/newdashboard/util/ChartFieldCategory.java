/*
 * Lists the field roles a chart can use, each paired with the camel-case key that getKey and
 * toString return.
 */
package com.dornemex.abi.newdashboard.util;

public enum ChartFieldCategory {
    X_AXIS("xAxis"),
    Y_AXIS("yAxis"),
    SERIES("series"),
    STACK("stack"),
    DRILL_DOWN("drillDown"),
    COLOR("color"),
    DIMENSION("dimension"),
    ROW_DIMENSION("rowDimension"),
    COLUMN_DIMENSION("columnDimension"),
    REGION("region"),
    COORDINATE("coordinate"),
    CAPTION("caption"),
    STAGE("stage"),
    CLAUSE("clause"),
    CATEGORY("category"),
    FILTER("filter");

    private final String key;

    ChartFieldCategory(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key;
    }
}
