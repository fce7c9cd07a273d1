/*
 * Wraps one caller-owned JDBC connection: getConnection returns that same connection every time,
 * and the caller stays responsible for closing it.
 */
package com.dornemex.abi.table.analysis;

import com.dornemex.abi.etl.batch.api.IConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * 包装一个已有的 Connection。
 * close 时不关闭连接。
 */
public class SingleConnectionFactory implements IConnectionFactory {

    private final Connection connection;

    public SingleConnectionFactory(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public String getDatabaseType() {
        // Fixed value, independent of the wrapped connection.
        return "DUCKDB";
    }

    /**
     * Leaves the connection open so later getConnection calls still get a usable connection.
     */
    public void closeConnection(Connection conn) throws SQLException {
        // 连接由外部管理，不在此关闭
    }

    public void configure(Map<String, Object> properties) {
        // no-op
    }
}
