package com.dornemex.abi.duckdb.metadata;

import com.dornemex.abi.duckdb.exception.DuckDBException;

import java.util.List;

/**
 * 元数据存储接口
 * 负责管理分库文件列表和分库键的映射关系
 */
public interface MetadataStore extends AutoCloseable {

    /**
     * 获取所有分库文件列表
     * @return 分库文件列表（相对文件路径）
     */
    List<String> listShardFiles() throws DuckDBException;

    /**
     * 添加新的分库文件
     * @param dbFilePath 分库文件路径
     */
    void addShardFile(String dbFilePath) throws DuckDBException;

    /**
     * 根据分库键获取已映射的分库文件
     * @param shardKey 分库键
     * @return 映射的分库文件路径，没有映射返回 null
     */
    String getShardKeyMapping(String shardKey) throws DuckDBException;

    /**
     * 保存分库键映射关系
     * @param shardKey 分库键
     * @param dbFilePath 分库文件路径
     * @param tableName 表名
     */
    void saveShardKeyMapping(String shardKey, String dbFilePath, String tableName) throws DuckDBException;

    /**
     * 删除指定分库键的映射关系
     * @param shardKey 分库键
     */
    void deleteShardKeyMapping(String shardKey) throws DuckDBException;

    /**
     * 删除指定表的所有分库键映射
     * @param dbFilePath 分库文件路径
     * @param tableName 表名
     */
    void deleteShardKeyMappingByTable(String dbFilePath, String tableName) throws DuckDBException;
}
