/*
 * Value holder for one physical table. tableName and dbPath are fixed when it is built. entityName
 * and resourceId are filled in later through setters and stay null until a caller sets them.
 */
package com.dornemex.abi.engine;

/**
 * A physical table of the data table engine: its name and the database file that holds it, the
 * entity it stores and the resource it belongs to.
 */
public class TableInfo {

    private final String tableName;

    private final String dbPath;

    private String entityName;

    private String resourceId;

    public TableInfo(String tableName, String dbPath) {
        this.tableName = tableName;
        this.dbPath = dbPath;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDbPath() {
        return dbPath;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones shown as null, for logs.
        return "TableInfo[tableName=" + tableName + ", dbPath=" + dbPath + ", entityName=" + entityName
                + ", resourceId=" + resourceId + "]";
    }
}
