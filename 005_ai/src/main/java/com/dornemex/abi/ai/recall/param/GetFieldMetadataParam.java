/*
 * Names a table and a field whose metadata is requested; both are plain strings set through
 * setters, with no validation here.
 */
package com.dornemex.abi.ai.recall.param;

/**
 * 字段元数据查询参数
 */
public class GetFieldMetadataParam {

    private String tableName;
    private String fieldName;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
