package com.dornemex.abi.duckdb.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 连接工厂接口。
 * <p>
 * 它负责"如何创建连接"——例如配置连接参数、应用初始设置等；
 * 由 [[com.dornemex.abi.duckdb.connection.DuckDBConnectionPool]] 在需要创建新物理连接时调用。
 */
public interface ConnectionFactory {

    /**
     * 根据数据库文件路径创建新的连接。
     * <p>
     * 此方法会被连接池在需要新连接时调用，负责创建和初始化所有逻辑连接共享的物理连接。
     *
     * @param dbFilePath 数据库文件路径
     * @return 创建的物理连接
     * @throws SQLException 如果创建连接失败
     */
    Connection createConnection(String dbFilePath) throws SQLException;
}
