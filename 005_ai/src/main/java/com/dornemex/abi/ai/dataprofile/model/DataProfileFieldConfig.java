/*
 * Carries one AI field configuration row and answers three questions about it: which table group
 * it belongs to, whether it is switched on, and whether it is a numeric metric.
 */
package com.dornemex.abi.ai.dataprofile.model;

import com.dornemex.abi.ai.config.model.enums.FieldType;

/**
 * 数据画像字段配置（AI 字段配置一行）
 */
public class DataProfileFieldConfig {

    private String id;
    private String tableId;
    private String subTableName;
    private String fieldId;
    private String fieldType;
    /**
     * Stored as text; isEnabled treats only "1" as on, so "true", "0" and null all count as off.
     */
    private String enabled;
    private String bizSemantic;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getSubTableName() {
        return subTableName;
    }

    public void setSubTableName(String subTableName) {
        this.subTableName = subTableName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getBizSemantic() {
        return bizSemantic;
    }

    public void setBizSemantic(String bizSemantic) {
        this.bizSemantic = bizSemantic;
    }

    /**
     * 字段配置的分组 key："tableId|subTableName"，无子表时为 tableId
     */
    public static String groupKey(String tableId, String subTableName) {
        // For example, ("t1","sales") gives "t1|sales", while ("t1", null) and ("t1","") both give
        // "t1".
        return subTableName == null || subTableName.isEmpty() ? tableId : tableId + "|" + subTableName;
    }

    public boolean isEnabled() {
        return "1".equals(enabled);
    }

    public boolean isMetric() {
        // fieldType is text, so the numeric code is turned into a string before comparing; a null
        // fieldType gives false.
        return String.valueOf(FieldType.NUMERIC.getCode()).equals(fieldType);
    }
}
