/*
 * Opens a DuckDB JDBC connection for a database path and runs one SET statement per configured
 * init setting on it before returning it. The settings come from the properties passed at
 * construction, or from default properties when null is passed.
 */
package com.dornemex.abi.duckdb.connection;

import com.dornemex.abi.duckdb.config.DuckDBConnectionProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Objects;

import org.duckdb.DuckDBConnection;

/**
 * DuckDB 连接工厂（默认实现）
 *
 * <p>负责创建和初始化 DuckDB 物理连接;
 *
 * <p>初始化 SQL 支持：创建连接后，会按 {@link DuckDBConnectionProperties#getInitSqlSettings()} 逐项执行 SET 设置。这些设置会在连接创建后立即执行;
 *
 */
public class DuckDBConnectionFactory implements ConnectionFactory {

    private final DuckDBConnectionProperties connectionProperties;

    /**
     * 构造连接工厂
     *
     * @param connectionProperties DuckDB 连接配置属性
     */
    public DuckDBConnectionFactory(DuckDBConnectionProperties connectionProperties) {
        // Falling back to default properties means initializeConnection never works with a null
        // properties object.
        this.connectionProperties = connectionProperties != null
                ? connectionProperties
                : new DuckDBConnectionProperties();
    }

    @Override
    public Connection createConnection(String dbFilePath) throws SQLException {
        Objects.requireNonNull(dbFilePath, "dbFilePath must not be null");

        // The path is appended unchanged to the jdbc:duckdb: prefix, and the cast fails with
        // ClassCastException if the driver returns another Connection type.
        String url = "jdbc:duckdb:" + dbFilePath;
        DuckDBConnection conn = (DuckDBConnection) DriverManager.getConnection(url);
        initializeConnection(conn);
        return conn;
    }

    /**
     * 执行连接初始化 SQL。
     *
     * @param conn 连接
     * @throws SQLException 如果初始化失败
     */
    private void initializeConnection(Connection conn) throws SQLException {
        Map<String, String> initSettings = connectionProperties.getInitSqlSettings();
        // With no settings, no Statement is created.
        if (initSettings.isEmpty()) {
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            // Each entry becomes SET key = 'value', run in the map's iteration order; the first
            // failing statement throws out of createConnection, and try-with-resources still
            // closes the Statement.
            for (Map.Entry<String, String> entry : initSettings.entrySet()) {
                // 拼接完整的 SET 语句，值用单引号包裹
                stmt.execute("SET " + entry.getKey() + " = '" + entry.getValue() + "'");
            }
        }
    }
}
