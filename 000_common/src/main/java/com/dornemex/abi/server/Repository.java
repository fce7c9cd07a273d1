/*
 * Pools idle JDBC connections in an unbounded queue and holds, per thread, the Tx that
 * JdbcTransactionManagement opens. borrow reuses an idle connection that still answers, else opens
 * a new one; giveBack returns it in auto-commit mode.
 */
package com.dornemex.abi.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The repository database: pooled JDBC connections and the transaction open on each thread.
 */
public class Repository {

    /** The transaction of one thread: its connection, how deep beginRequired nests, and rollback. */
    static class Tx {
        Connection connection;
        int depth;
        boolean rollbackOnly;
    }

    /**
     * volatile so a Repository set on one thread is seen by the others; get returns null until set
     * is called.
     */
    private static volatile Repository instance;

    private final String url;
    private final String user;
    private final String password;
    private final ConcurrentLinkedQueue<Connection> idle = new ConcurrentLinkedQueue<Connection>();
    private final ThreadLocal<Tx> tx = new ThreadLocal<Tx>();

    public Repository(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public static Repository get() {
        return instance;
    }

    public static void set(Repository repository) {
        instance = repository;
    }

    public Connection borrow() throws SQLException {
        Connection connection;
        while ((connection = idle.poll()) != null) {
            // isValid waits at most 2 seconds; a connection that fails is closed and the next idle
            // one tried, so a stale pool drains down to a new connection.
            if (connection.isValid(2)) {
                return connection;
            }
            close(connection);
        }
        return DriverManager.getConnection(url, user, password);
    }

    public void giveBack(Connection connection) {
        try {
            // Work never committed on this connection is rolled back before reuse, so the next
            // borrower starts clean in auto-commit mode.
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
            idle.offer(connection);
        } catch (SQLException e) {
            // If that reset fails, the connection is closed instead of pooled.
            close(connection);
        }
    }

    private static void close(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            // already broken
        }
    }

    Tx currentTx() {
        return tx.get();
    }

    void setTx(Tx value) {
        if (value == null) {
            // remove rather than set(null), so no entry stays on the thread once its transaction
            // ends.
            tx.remove();
        } else {
            tx.set(value);
        }
    }
}
