package com.dornemex.abi.duckdb.connection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DuckDB 连接句柄 - 代表一个逻辑连接的生命周期。
 * <p>
 * 调用 {@code close()} 时返还连接池。
 * 调用方通过 {@code connectionPool.acquire()} 获取一个句柄，用 {@code try-with-resources}
 * 或手动 {@code close()} 归还。
 * <p>
 * 每个句柄都持有自己的逻辑连接 [java.sql.Connection]，它是通过主连接的 {@code duplicate()} 方法创建的。
 * 归还时仅关闭该逻辑连接，不会销毁主连接。
 */
public class DuckDBConnectionHandle implements AutoCloseable {

    private final String dbFilePath;
    private final Connection physicalConnection;
    private final DuckDBConnectionPool owningPool;

    /**
     * Package-private: only the pool in this package creates handles.
     */
    DuckDBConnectionHandle(String dbFilePath, Connection physicalConnection, DuckDBConnectionPool owningPool) {
        this.dbFilePath = dbFilePath;
        this.physicalConnection = physicalConnection;
        this.owningPool = owningPool;
    }

    /**
     * 获取句柄持有的 [java.sql.Connection]。
     *
     * @return 底层连接
     */
    public Connection getPhysicalConnection() {
        return physicalConnection;
    }

    /**
     * 获取该句柄所对应的数据库文件路径。
     *
     * @return 数据库文件路径
     */
    public String getDbFilePath() {
        return dbFilePath;
    }

    /**
     * 关闭该句柄，并将其返还给连接池（主连接由池统一管理）。
     * <p>
     * 由于句柄持有的是 {@code connection.duplicate()} 得到的逻辑连接，
     * 主连接不会因此被关闭。
     */
    @Override
    public void close() {
        // Returning goes through the pool so it can close this connection and then decrement the
        // master entry's active count.
        owningPool.release(this);
    }

    /**
     * 真正关闭句柄持有的 [java.sql.Connection]。
     * 由 [[com.dornemex.abi.duckdb.connection.DuckDBConnectionPool]] 在归还句柄时调用。
     *
     * @throws SQLException 关闭连接失败
     */
    void reallyClose() throws SQLException {
        // Closes only this handle's connection obtained from duplicate(); the pool's master
        // connection stays open.
        physicalConnection.close();
    }
}
