/*
 * Table-level profile that extends AbstractDataProfile with the table's base facts: subject and
 * resource identity, names, description, counts, its role in the model and, for analysis tables,
 * the source tables it reads from. Callers set every field; the class holds no logic.
 */
package com.dornemex.abi.ai.dataprofile.model.profile;

import java.util.List;

/**
 * 表级数据画像：表的基础事实与 aiProfile
 */
public class TableDataProfile extends AbstractDataProfile {

    /**
     * Identity comes as three ids (subject, table and resource), with resourceType beside
     * resourceId.
     */
    private String subjectId;
    private String tableId;
    private String resourceId;
    private String resourceType;
    private String tableName;
    /**
     * subentityName is separate from tableName, and displayName is a third, independent name.
     */
    private String subentityName;
    private String displayName;
    private String description;
    /**
     * rowCount and fieldCount are boxed, so null can mean not collected. DataProfileTableRecord
     * keeps rowCount as a primitive long, so a null here must be checked before copying it there.
     */
    private Long rowCount;
    private Integer fieldCount;
    /**
     * modelRole is free text, and no values for it are enforced here.
     */
    private String modelRole;
    /**
     * Stays null until set; nothing here requires it to be filled only for analysis tables.
     */
    private List<SourceTableRef> sourceTableRefs;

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

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSubentityName() {
        return subentityName;
    }

    public void setSubentityName(String subentityName) {
        this.subentityName = subentityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getRowCount() {
        return rowCount;
    }

    public void setRowCount(Long rowCount) {
        this.rowCount = rowCount;
    }

    public Integer getFieldCount() {
        return fieldCount;
    }

    public void setFieldCount(Integer fieldCount) {
        this.fieldCount = fieldCount;
    }

    public String getModelRole() {
        return modelRole;
    }

    public void setModelRole(String modelRole) {
        this.modelRole = modelRole;
    }

    public List<SourceTableRef> getSourceTableRefs() {
        return sourceTableRefs;
    }

    public void setSourceTableRefs(List<SourceTableRef> sourceTableRefs) {
        this.sourceTableRefs = sourceTableRefs;
    }

    /**
     * 分析表引用的源表
     */
    public static class SourceTableRef {

        private String sourceId;
        private String tableId;
        private String tableName;

        public String getSourceId() {
            return sourceId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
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
    }
}
