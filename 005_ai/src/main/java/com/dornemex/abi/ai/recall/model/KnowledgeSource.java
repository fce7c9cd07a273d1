package com.dornemex.abi.ai.recall.model;

import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;

/**
 * 知识来源：知识所属的主题、表、字段，以及召回时命中的内容
 */
public class KnowledgeSource {

    private KnowledgeSourceType sourceType;
    private String sourceId;
    private String subjectId;
    private String tableId;
    private String subTableName;
    private String fieldId;
    private String fieldName;
    private String fieldType;
    private String recalledContent;

    public KnowledgeSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(KnowledgeSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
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

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getRecalledContent() {
        return recalledContent;
    }

    public void setRecalledContent(String recalledContent) {
        this.recalledContent = recalledContent;
    }
}
