/*
 * Mutable bean listing one table with its data source. The resource type is kept as a plain text
 * code, while the source type uses the SourceType enum.
 */
package com.dornemex.abi.table.model;

import com.dornemex.abi.data.model.designtime.SourceType;

/**
 * 来源表概要：主题下的来源表/分析表及其数据来源
 */
public class SourceTableSummaryVO {

    /**
     * Set by the caller; nothing here generates it.
     */
    private String tableId;

    private String tableName;

    /**
     * 资源类型编码
     */
    private String resourceType;

    /**
     * Set with sourceType, which says what kind of source this id belongs to.
     */
    private String sourceId;

    private SourceType sourceType;

    /**
     * 仅BizMetaSource有值
     */
    private String bizMetaType;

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

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getBizMetaType() {
        return bizMetaType;
    }

    public void setBizMetaType(String bizMetaType) {
        this.bizMetaType = bizMetaType;
    }
}
