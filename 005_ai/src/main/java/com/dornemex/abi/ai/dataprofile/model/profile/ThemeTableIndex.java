package com.dornemex.abi.ai.dataprofile.model.profile;

/**
 * 主题级表索引：表的基础事实与选表提示
 */
public class ThemeTableIndex extends AbstractDataProfile {

    private String tableId;
    private String tableName;
    private String displayName;
    private String modelRole;
    private Long rowCount;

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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getModelRole() {
        return modelRole;
    }

    public void setModelRole(String modelRole) {
        this.modelRole = modelRole;
    }

    public Long getRowCount() {
        return rowCount;
    }

    public void setRowCount(Long rowCount) {
        this.rowCount = rowCount;
    }
}
