/*
 * Index entry for one computed metric at subject level: the metric's name and the table and field
 * where it lives.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

/**
 * 主题级计算指标索引：指标名与所在表字段
 */
public class MetricOverview {

    private String metricName;
    /**
     * The table and the field each carry both an id and a name, set independently and not checked
     * against each other.
     */
    private String tableId;
    private String tableName;
    private String fieldId;
    private String fieldName;
    /**
     * source is free text, and no values for it are fixed here.
     */
    private String source;

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
