/*
 * Groups the AI settings of one table or sub-table of a subject with the configs of its fields.
 * Each field config carries its own subject, table and sub-table ids next to the ones kept here.
 */
package com.dornemex.abi.ai.config.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一张表（或子表）的 AI 配置及其字段配置
 */
public class TableConfigVO {

    private String id;
    private String subjectId;
    private String tableId;
    private String subTableName;
    private Boolean enabled;
    /**
     * Holds a field id, not a field config; null until set.
     */
    private String defaultTimeFieldId;
    /**
     * Typed by the abstract base, so one list mixes numeric, text and time configs; it starts
     * empty and the getter returns the live list.
     */
    private List<BaseFieldConfigVO> fields = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getDefaultTimeFieldId() {
        return defaultTimeFieldId;
    }

    public void setDefaultTimeFieldId(String defaultTimeFieldId) {
        this.defaultTimeFieldId = defaultTimeFieldId;
    }

    public List<BaseFieldConfigVO> getFields() {
        return fields;
    }

    public void setFields(List<BaseFieldConfigVO> fields) {
        this.fields = fields;
    }
}
