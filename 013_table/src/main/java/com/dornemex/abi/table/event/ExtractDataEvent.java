/*
 * Immutable value object carrying the subject ID, table ID and optional table name to
 * IExtractDataListener callbacks.
 */
package com.dornemex.abi.table.event;

/**
 * 分析表提取数据完成事件
 */
public class ExtractDataEvent {

    private final String subjectId;
    private final String tableId;
    private final String tableName;

    public ExtractDataEvent(String subjectId, String tableId) {
        // The two-argument form leaves the table name null, so listeners must allow for a missing
        // name.
        this(subjectId, tableId, null);
    }

    public ExtractDataEvent(String subjectId, String tableId, String tableName) {
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.tableName = tableName;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }
}
