/*
 * Holds the outcome of a direct SQL query: the column descriptions, the rows as column-to-value
 * maps, and a row count.
 */
package com.dornemex.abi.ai.recall.model.dto;

import java.util.List;
import java.util.Map;

/**
 * 直接 SQL 查询结果：列、行与行数
 */
public class DirectSqlQueryResultDTO {

    private List<DirectSqlColumnDTO> columns;
    private List<Map<String, Object>> rows;
    /**
     * Set separately from rows, so nothing here keeps it equal to rows.size(); it reads 0 until
     * set.
     */
    private int rowCount;

    public List<DirectSqlColumnDTO> getColumns() {
        return columns;
    }

    public void setColumns(List<DirectSqlColumnDTO> columns) {
        this.columns = columns;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }
}
