/*
 * One streaming record, held as an insertion-ordered map from column name to value, so
 * getColumnNames returns the columns in the order they were first added.
 */
package com.dornemex.abi.etl.streaming.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 流式数据行
 * 按列顺序保存列名与值
 */
public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Names and values are paired by index. A values array shorter than columnNames throws
     * ArrayIndexOutOfBoundsException, and extra values are ignored. A repeated name keeps its
     * first position but takes the last value.
     */
    public Row(String[] columnNames, Object[] values) {
        for (int i = 0; i < columnNames.length; i++) {
            this.values.put(columnNames[i], values[i]);
        }
    }

    private Row(Map<String, Object> values) {
        this.values.putAll(values);
    }

    /**
     * 获取列名（按列顺序）
     */
    public String[] getColumnNames() {
        return values.keySet().toArray(new String[0]);
    }

    /**
     * 获取列值，列不存在时返回null
     */
    public Object getValue(String columnName) {
        return values.get(columnName);
    }

    /**
     * 添加列（同名列则覆盖其值）
     */
    public void addColumn(String columnName, Object value) {
        values.put(columnName, value);
    }

    /**
     * 复制当前行
     */
    public Row copy() {
        // The copy gets its own map, so adding columns to it leaves this row unchanged; the value
        // objects themselves are shared.
        return new Row(values);
    }

    @Override
    public String toString() {
        return "Row" + values;
    }
}
