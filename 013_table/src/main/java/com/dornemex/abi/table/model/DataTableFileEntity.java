/*
 * Mutable bean with getters and setters and no logic. Every value is stored and returned exactly
 * as given.
 */
package com.dornemex.abi.table.model;

import com.dornemex.abi.resource.model.ResourceType;

import java.util.Date;

/**
 * 数据表文件：一行 T_ABI_DATA_TABLE_FILE，记录资源的数据存放在哪个库的哪张表
 */
public class DataTableFileEntity {

    /**
     * Set by the caller; nothing here generates it.
     */
    private String fid;

    private String resourceId;

    /**
     * Uses the resource model's ResourceType enum.
     */
    private ResourceType type;

    /**
     * Uses the StorageDBType enum.
     */
    private StorageDBType dbType;

    private String dbName;

    private String tableName;

    /**
     * Held alongside tableName and set on its own, so either can be empty while the other is
     * filled.
     */
    private String subTableName;

    /**
     * The setter stores the given Date object itself, so changing that Date later changes this
     * entity too.
     */
    private Date createTime;

    /**
     * Held by reference, the same as createTime.
     */
    private Date modifiedTime;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public ResourceType getType() {
        return type;
    }

    public void setType(ResourceType type) {
        this.type = type;
    }

    public StorageDBType getDbType() {
        return dbType;
    }

    public void setDbType(StorageDBType dbType) {
        this.dbType = dbType;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSubTableName() {
        return subTableName;
    }

    public void setSubTableName(String subTableName) {
        this.subTableName = subTableName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
