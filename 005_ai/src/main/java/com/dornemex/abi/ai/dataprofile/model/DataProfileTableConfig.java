/*
 * Pairs a table's AI configuration with its resource name and type, and derives the table id,
 * sub-table name, enabled flag and analysis-table flag from them.
 */
package com.dornemex.abi.ai.dataprofile.model;

import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.resource.model.ResourceType;

/**
 * 参与数据画像的表：AI 表配置与表资源名称、类型
 */
public class DataProfileTableConfig {

    private TableConfigVO tableConfig;
    private String resourceName;
    private String resourceType;

    public TableConfigVO getTableConfig() {
        return tableConfig;
    }

    public void setTableConfig(TableConfigVO tableConfig) {
        this.tableConfig = tableConfig;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getTableId() {
        // Without a tableConfig, both id getters return null instead of throwing.
        return tableConfig == null ? null : tableConfig.getTableId();
    }

    public String getSubTableName() {
        return tableConfig == null ? null : tableConfig.getSubTableName();
    }

    public String getDisplayName() {
        // The display name is simply the resource name.
        return resourceName;
    }

    public boolean isEnabled() {
        // A missing config and a null enabled flag both count as disabled.
        return tableConfig != null && Boolean.TRUE.equals(tableConfig.getEnabled());
    }

    public boolean isAnalysisTable() {
        // A null resourceType gives false.
        return ResourceType.DATA_ANALYSIS.getCode().equals(resourceType);
    }
}
