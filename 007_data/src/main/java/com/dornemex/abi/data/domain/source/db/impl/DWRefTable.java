/*
 * Plain mutable holder pairing a related table's name with the key that maps its fields. Both
 * start null, and the accessors only store and return them.
 */
package com.dornemex.abi.data.domain.source.db.impl;

/**
 * 说明（模型实体）
 */
public class DWRefTable {
    // 关联表
    private String tableName;

    // 关联表字段映射关系
    private String mappingKey;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getMappingKey() {
        return mappingKey;
    }

    public void setMappingKey(String mappingKey) {
        this.mappingKey = mappingKey;
    }
}
