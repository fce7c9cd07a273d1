package com.dornemex.abi.duckdb.importer;

import com.dornemex.abi.duckdb.exception.DuckDBException;

import java.nio.file.Path;

/**
 * 通用写服务接口
 * 多种写入格式的统一抽象
 */
public interface WriteService {

    /**
     * 写入文件到目标数据库
     * 
     * @param importFile 待写入的文件
     * @param shardKey 分片键
     * @return 写入结果（包含表名和库文件路径）
     * @throws DuckDBException 写入失败时抛出
     * @throws InterruptedException 中断时抛出
     */
    WriteResult writeFile(Path importFile, String shardKey) throws DuckDBException, InterruptedException;

    /**
     * 删除表
     * 
     * @param result 写入结果
     * @throws DuckDBException 删表失败时抛出
     * @throws InterruptedException 中断时抛出
     */
    void dropTable(WriteResult result) throws DuckDBException, InterruptedException;

    /**
     * 从查询创建表到目标数据库（支持 CTAS）
     * 
     * @param sql 包含 SELECT 的 SQL 语句
     * @param shardKey 分片键
     * @return 写入结果
     * @throws DuckDBException 失败时抛出
     * @throws InterruptedException 中断时抛出
     */
    WriteResult createTable(String sql, String shardKey) throws DuckDBException, InterruptedException;
}
