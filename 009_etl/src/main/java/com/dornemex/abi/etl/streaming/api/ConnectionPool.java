/*
 * Bounded pool of JDBC connections created by an IConnectionFactory. activeConnections counts
 * every connection the pool has created and not yet dropped, whether it is idle in the queue or
 * handed out; the queue holds only idle ones. getConnection reuses an idle connection, otherwise
 * creates one while the count is below maxConnections, otherwise waits up to 30 seconds for one to
 * come back through returnConnection. After close, getConnection throws, and returned connections
 * are ignored.
 */
package com.dornemex.abi.etl.streaming.api;

import com.dornemex.abi.etl.batch.api.IConnectionFactory;
import com.dornemex.abi.etl.streaming.events.EventPublisher;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库连接池
 * 管理数据库连接的获取和释放
 */
public class ConnectionPool {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionPool.class);

    private final EventPublisher eventPublisher;

    private final IConnectionFactory connectionFactory;
    /**
     * The queue itself is unbounded; the limit comes from the activeConnections counter alone.
     */
    private final BlockingQueue<Connection> pool;
    private final AtomicInteger activeConnections;
    private final int maxConnections;
    private final String poolName;
    /**
     * Volatile, so a close on one thread is seen by getConnection and returnConnection on others.
     */
    private volatile boolean closed = false;

    /**
     * 构造函数
     * 
     * @param connectionFactory 连接工厂
     * @param maxConnections 最大连接数
     */
    public ConnectionPool(IConnectionFactory connectionFactory, int maxConnections) {
        this(connectionFactory, maxConnections, "default");
    }

    /**
     * 构造函数
     * 
     * @param connectionFactory 连接工厂
     * @param maxConnections 最大连接数
     * @param poolName 连接池名称
     */
    public ConnectionPool(IConnectionFactory connectionFactory, int maxConnections, String poolName) {
        this.connectionFactory = connectionFactory;
        this.maxConnections = maxConnections;
        this.poolName = poolName;
        this.pool = new LinkedBlockingQueue<>();
        this.activeConnections = new AtomicInteger(0);
        this.eventPublisher = new EventPublisher("ConnectionPool");

        logger.info("Created connection pool '{}' with max {} connections for database: {}",
                poolName, maxConnections, connectionFactory.getDatabaseType());

        // Announces the new pool with its name, limit and database type through the event
        // publisher.
        eventPublisher.poolCreate(poolName, maxConnections, connectionFactory.getDatabaseType());
    }

    /**
     * 获取数据库连接
     * 
     * @return 数据库连接
     * @throws SQLException 如果获取连接失败
     */
    public Connection getConnection() throws SQLException {
        if (closed) {
            throw new SQLException("Connection pool is closed");
        }

        // 尝试从池中获取连接
        Connection conn = pool.poll();
        // poll does not block, so an empty queue goes straight on to creating a connection.
        if (conn != null) {
            // 验证连接是否有效
            if (isConnectionValid(conn)) {
                logger.debug("Reusing connection from pool '{}'", poolName);
                return conn;
            } else {
                // 连接无效，关闭它
                closeConnectionQuietly(conn);
                // A stale idle connection gives up its slot, so the create step below can replace
                // it.
                activeConnections.decrementAndGet();
            }
        }

        // 如果没有可用连接，尝试创建新连接
        // The slot is taken in one atomic step before the create, so concurrent callers can't
        // pass the limit together; a failed create gives it back.
        if (activeConnections.getAndUpdate(n -> n < maxConnections ? n + 1 : n) < maxConnections) {
            // Reaching here means the update returned a value below the limit. With max 2 and
            // count 1, it returns 1 and stores 2; with count 2, it returns 2, stores nothing, and
            // the timed wait runs instead.
            Connection newConn;
            try {
                newConn = connectionFactory.getConnection();
            } catch (SQLException | RuntimeException e) {
                activeConnections.decrementAndGet();
                throw e;
            }
            logger.debug("Created new connection in pool '{}' (active: {})",
                    poolName, activeConnections.get());
            return newConn;
        }

        // 连接池已满，等待可用连接
        try {
            // Blocks up to 30 seconds for a returned connection. A timeout, or a connection that
            // is already closed, falls through to the exception below.
            conn = pool.poll(30, TimeUnit.SECONDS);
            if (conn != null && isConnectionValid(conn)) {
                return conn;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException("Interrupted while waiting for connection", e);
        }

        throw new SQLException("Unable to get connection from pool '" + poolName +
                "' (max: " + maxConnections + ", active: " + activeConnections.get() + ")");
    }

    /**
     * 归还数据库连接
     * 
     * @param connection 数据库连接
     */
    public void returnConnection(Connection connection) {
        // Null is ignored. After close, a returned connection is neither queued nor counted down.
        if (connection == null || closed) {
            return;
        }

        // Only a connection still open goes back to the idle queue. A closed one, or one whose
        // status cannot be read, releases its slot in the count.
        try {
            // 检查连接是否仍然有效
            if (!connection.isClosed()) {
                // 归还到池中
                pool.offer(connection);
                logger.debug("Returned connection to pool '{}'", poolName);
            } else {
                // 连接已关闭，减少计数
                activeConnections.decrementAndGet();
            }
        } catch (SQLException e) {
            logger.warn("Error checking connection status: {}", e.getMessage());
            activeConnections.decrementAndGet();
        }
    }

    /**
     * 关闭连接池
     */
    public void close() {
        // The flag is set before draining, so later calls stop at their closed checks.
        closed = true;
        logger.info("Closing connection pool '{}' with {} active connections",
                poolName, activeConnections.get());

        Connection conn;
        // Only idle connections are closed here; connections that are checked out stay with their
        // holders.
        while ((conn = pool.poll()) != null) {
            closeConnectionQuietly(conn);
        }

        // The count is reset even though checked-out connections were not closed.
        activeConnections.set(0);
    }

    /**
     * 检查连接是否有效
     */
    private boolean isConnectionValid(Connection conn) {
        try {
            // Validity means only "not closed"; no query is sent to the database.
            return conn != null && !conn.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * 静默关闭连接
     */
    private void closeConnectionQuietly(Connection conn) {
        try {
            // Closing goes through the factory and skips connections that are already closed.
            if (conn != null && !conn.isClosed()) {
                connectionFactory.closeConnection(conn);
            }
        } catch (SQLException e) {
            logger.warn("Error closing connection: {}", e.getMessage());
        }
    }

    /**
     * 获取活动连接数
     * 
     * @return 活动连接数
     */
    public int getActiveConnections() {
        return activeConnections.get();
    }

    /**
     * 获取可用连接数
     * 
     * @return 可用连接数
     */
    public int getAvailableConnections() {
        // Reports idle connections only; handed-out ones are not in the queue.
        return pool.size();
    }

    /**
     * 获取连接池名称
     * 
     * @return 连接池名称
     */
    public String getPoolName() {
        return poolName;
    }
}
