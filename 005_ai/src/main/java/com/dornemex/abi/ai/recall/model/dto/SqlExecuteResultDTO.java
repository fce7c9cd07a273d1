/*
 * Pairs a row count with the rows as column-to-value maps; both are fixed at construction because
 * the class has no setters.
 */
package com.dornemex.abi.ai.recall.model.dto;

import java.util.List;
import java.util.Map;

/**
 * SQL 执行结果：行数与数据行
 */
public class SqlExecuteResultDTO {

    private int rowCount;
    private List<Map<String, Object>> data;

    /**
     * Stores both arguments as given: rowCount is not checked against data.size(), and the list is
     * neither copied nor checked for null.
     */
    public SqlExecuteResultDTO(int rowCount, List<Map<String, Object>> data) {
        this.rowCount = rowCount;
        this.data = data;
    }

    public int getRowCount() {
        return rowCount;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }
}
