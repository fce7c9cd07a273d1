package com.dornemex.abi.ai.recall.data.provider.dc.model;

import java.util.List;

/**
 * 数据目录表
 */
public class CatalogTableEntity {

    private String tableName;
    private String tableAlias;
    private String dataspaceName;
    private String resourceId;
    private List<CatalogFieldEntity> fields;
    private CatalogSemanticConfig semanticConfig;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getDataspaceName() {
        return dataspaceName;
    }

    public void setDataspaceName(String dataspaceName) {
        this.dataspaceName = dataspaceName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public List<CatalogFieldEntity> getFields() {
        return fields;
    }

    public void setFields(List<CatalogFieldEntity> fields) {
        this.fields = fields;
    }

    public CatalogSemanticConfig getSemanticConfig() {
        return semanticConfig;
    }

    public void setSemanticConfig(CatalogSemanticConfig semanticConfig) {
        this.semanticConfig = semanticConfig;
    }
}
