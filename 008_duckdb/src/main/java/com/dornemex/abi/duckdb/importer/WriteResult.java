/*
 * Immutable pair returned by writeFile and createTable and later passed to dropTable: the
 * generated table name and the shard's database file name, which dropTable resolves to a full path
 * through getFullPath.
 */
package com.dornemex.abi.duckdb.importer;

/**
 * 写入结果对象
 * 包含写入成功后的表名和库文件路径
 */
public class WriteResult {

    private final String tableName;
    private final String dbFilePath;

    public WriteResult(String tableName, String dbFilePath) {
        this.tableName = tableName;
        this.dbFilePath = dbFilePath;
    }

    /**
     * 获取表名
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * 获取库文件路径
     */
    public String getDbFilePath() {
        return dbFilePath;
    }

    @Override
    public String toString() {
        return "ImportResult{" +
                "tableName='" + tableName + '\'' +
                ", dbFilePath='" + dbFilePath + '\'' +
                '}';
    }
}
