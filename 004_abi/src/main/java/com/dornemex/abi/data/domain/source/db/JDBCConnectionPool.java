/*
 * Caches open JDBC connections in static idle stacks shared by all threads, keyed by
 * JDBCModel.getPoolKey. getConnectionFromPool pops the most recently returned connection, closes
 * stale or invalid ones, and otherwise opens a new one through DriverManager. The wrapper's close
 * calls release, which resets the connection and pushes it back. checkDriver stands apart and
 * loads the driver class before any connection is requested.
 */
package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.data.exception.db.DBDriverJDKVersionException;
import com.dornemex.abi.data.exception.db.DBDriverLoadException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按连接参数复用 JDBC 连接的连接池：空闲连接按参数分组保存，取出前检查可用，
 * 空闲过久或超出上限的连接直接关闭
 */
public final class JDBCConnectionPool {

    /**
     * Idle connections beyond this count per key are closed on release; connections out on loan
     * are not counted.
     */
    private static final int MAX_IDLE_PER_KEY = 8;

    /**
     * 5 × 60 × 1000 = 300000 ms. The age is checked only when a connection is borrowed.
     */
    private static final long MAX_IDLE_MILLIS = 5 * 60 * 1000L;

    /**
     * Timeout passed to Connection.isValid when vetting an idle connection.
     */
    private static final int VALID_CHECK_SECONDS = 2;

    /**
     * A stack is created on the first release for its key; each stack is guarded by synchronizing
     * on itself, while the map is concurrent.
     */
    private static final Map<String, Deque<IdleConnection>> IDLE = new ConcurrentHashMap<>();

    private JDBCConnectionPool() {
    }

    /**
     * 加载驱动类；类不存在时抛 DBDriverLoadException，驱动要求更高的 JDK 时抛 DBDriverJDKVersionException
     */
    public static void checkDriver(JDBCModel jdbcModel) throws DBDriverLoadException, DBDriverJDKVersionException {
        String driverClassName = jdbcModel.getDriverClassName();
        if (driverClassName == null || driverClassName.isEmpty()) {
            return;
        }
        try {
            // Initializing the class runs the driver's static setup, which by JDBC convention
            // registers it with DriverManager.
            Class.forName(driverClassName, true, JDBCConnectionPool.class.getClassLoader());
        } catch (UnsupportedClassVersionError e) {
            throw new DBDriverJDKVersionException(driverClassName, e);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new DBDriverLoadException(driverClassName, e);
        }
    }

    /**
     * 取一个连接：先用空闲连接，没有则新建。新建失败时返回带着异常的连接，由调用方 throwSQLExceptionIfExist 抛出
     */
    public static JDBCPooledConnection getConnectionFromPool(JDBCModel jdbcModel) {
        String key = jdbcModel.getPoolKey();
        Deque<IdleConnection> idle = IDLE.get(key);
        if (idle != null) {
            while (true) {
                IdleConnection candidate;
                synchronized (idle) {
                    candidate = idle.pollFirst();
                }
                if (candidate == null) {
                    break;
                }
                // The check runs outside the lock, so a slow isValid does not block other threads
                // using the same key; a rejected connection is closed and the loop tries the next
                // one.
                if (System.currentTimeMillis() - candidate.since <= MAX_IDLE_MILLIS && isValid(candidate.connection)) {
                    return new JDBCPooledConnection(key, candidate.connection);
                }
                closeQuietly(candidate.connection);
            }
        }
        try {
            Connection connection = DriverManager.getConnection(jdbcModel.getUrl(), jdbcModel.toConnectProperties());
            return new JDBCPooledConnection(key, connection);
        } catch (SQLException e) {
            // The exception is stored rather than thrown, so this method never fails.
            return new JDBCPooledConnection(key, e);
        }
    }

    /**
     * 归还连接：回滚未提交的事务后放回空闲队列
     */
    static void release(String key, Connection connection) {
        // Called from JDBCPooledConnection.close. Any SQLException while resetting closes the
        // connection instead of pooling it, and a connection already closed is simply dropped.
        try {
            if (connection.isClosed()) {
                return;
            }
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
            if (connection.isReadOnly()) {
                connection.setReadOnly(false);
            }
        } catch (SQLException e) {
            closeQuietly(connection);
            return;
        }
        Deque<IdleConnection> idle = IDLE.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (idle) {
            if (idle.size() < MAX_IDLE_PER_KEY) {
                // Adding to the front, with pollFirst taking from the front, reuses the newest
                // connection first and leaves older ones to age out.
                idle.addFirst(new IdleConnection(connection));
                return;
            }
        }
        closeQuietly(connection);
    }

    private static boolean isValid(Connection connection) {
        try {
            return !connection.isClosed() && connection.isValid(VALID_CHECK_SECONDS);
        } catch (SQLException | AbstractMethodError e) {
            return false;
        }
    }

    private static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (SQLException ignored) {
            // 连接已不可用
        }
    }

    private static final class IdleConnection {
        private final Connection connection;
        /**
         * Set when the connection is returned to the pool, which is the start of its idle time.
         */
        private final long since = System.currentTimeMillis();

        private IdleConnection(Connection connection) {
            this.connection = connection;
        }
    }
}
