/*
 * Wraps either an open connection borrowed from JDBCConnectionPool or the SQLException raised when
 * opening it failed. Nearly every Connection method goes through raw(), which rethrows the stored
 * failure, refuses use after close, and otherwise delegates to the raw connection. close does not
 * close the raw connection but hands it to JDBCConnectionPool.release under the key it was
 * borrowed with. Callers can call throwSQLExceptionIfExist right after borrowing to fail early,
 * and must close the wrapper once per borrow.
 */
package com.dornemex.abi.data.domain.source.db;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 连接池中的连接：close 时把原始连接交还连接池；打开失败的连接带着异常，使用时才抛出
 */
public class JDBCPooledConnection implements Connection {

    /**
     * Key under which release puts the raw connection back, the same key it was borrowed under.
     */
    private final String poolKey;

    /**
     * Null exactly when openException is set.
     */
    private final Connection rawConnection;

    private final SQLException openException;

    /**
     * Volatile so a close on one thread is seen by raw() on another; it is set once and never
     * cleared, since a wrapper serves a single borrow.
     */
    private volatile boolean closed;

    /**
     * Package-private: only the pool builds wrappers.
     */
    JDBCPooledConnection(String poolKey, Connection rawConnection) {
        this.poolKey = poolKey;
        this.rawConnection = rawConnection;
        this.openException = null;
    }

    JDBCPooledConnection(String poolKey, SQLException openException) {
        this.poolKey = poolKey;
        this.rawConnection = null;
        this.openException = openException;
    }

    /**
     * 连接打开失败时抛出当时的异常
     */
    public void throwSQLExceptionIfExist() throws SQLException {
        // Each call throws the same stored exception instance.
        if (openException != null) {
            throw openException;
        }
    }

    public Connection getRawConnection() {
        // Null when opening failed, and returned even after close, since no checks are made here.
        return rawConnection;
    }

    private Connection raw() throws SQLException {
        // The open failure is checked first, so it takes precedence over the "closed" message.
        throwSQLExceptionIfExist();
        if (closed) {
            throw new SQLException("connection is closed");
        }
        return rawConnection;
    }

    private Connection clientInfoTarget() throws SQLClientInfoException {
        // The client-info setters may only throw SQLClientInfoException, so both failure cases
        // become this one generic exception.
        if (openException != null || closed) {
            throw new SQLClientInfoException("connection is not open", null);
        }
        return rawConnection;
    }

    @Override
    public void close() throws SQLException {
        // A second close returns at once, so the raw connection is never released twice.
        if (closed) {
            return;
        }
        closed = true;
        if (rawConnection != null) {
            JDBCConnectionPool.release(poolKey, rawConnection);
        }
    }

    @Override
    public boolean isClosed() throws SQLException {
        // True after close even though the raw connection stays open in the pool, and true without
        // throwing for a failed open.
        return closed || rawConnection == null || rawConnection.isClosed();
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Statements come from the raw connection and the wrapper keeps no record of them, so
        // callers close them themselves, as DBQueryRunner does.
        return raw().createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String a0) throws SQLException {
        return raw().prepareStatement(a0);
    }

    @Override
    public CallableStatement prepareCall(String a0) throws SQLException {
        return raw().prepareCall(a0);
    }

    @Override
    public String nativeSQL(String a0) throws SQLException {
        return raw().nativeSQL(a0);
    }

    @Override
    public void setAutoCommit(boolean a0) throws SQLException {
        // If auto-commit is left off, release rolls back and switches it on again when the wrapper
        // is closed.
        raw().setAutoCommit(a0);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return raw().getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        // Work not committed before close is rolled back by release.
        raw().commit();
    }

    @Override
    public void rollback() throws SQLException {
        raw().rollback();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return raw().getMetaData();
    }

    @Override
    public void setReadOnly(boolean a0) throws SQLException {
        // release switches read-only off again before the connection is reused.
        raw().setReadOnly(a0);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return raw().isReadOnly();
    }

    @Override
    public void setCatalog(String a0) throws SQLException {
        raw().setCatalog(a0);
    }

    @Override
    public String getCatalog() throws SQLException {
        return raw().getCatalog();
    }

    @Override
    public void setTransactionIsolation(int a0) throws SQLException {
        raw().setTransactionIsolation(a0);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return raw().getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return raw().getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        raw().clearWarnings();
    }

    @Override
    public Statement createStatement(int a0, int a1) throws SQLException {
        return raw().createStatement(a0, a1);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
        return raw().prepareStatement(a0, a1, a2);
    }

    @Override
    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
        return raw().prepareCall(a0, a1, a2);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return raw().getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
        raw().setTypeMap(a0);
    }

    @Override
    public void setHoldability(int a0) throws SQLException {
        raw().setHoldability(a0);
    }

    @Override
    public int getHoldability() throws SQLException {
        return raw().getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return raw().setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String a0) throws SQLException {
        return raw().setSavepoint(a0);
    }

    @Override
    public void rollback(Savepoint a0) throws SQLException {
        raw().rollback(a0);
    }

    @Override
    public void releaseSavepoint(Savepoint a0) throws SQLException {
        raw().releaseSavepoint(a0);
    }

    @Override
    public Statement createStatement(int a0, int a1, int a2) throws SQLException {
        return raw().createStatement(a0, a1, a2);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
        return raw().prepareStatement(a0, a1, a2, a3);
    }

    @Override
    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
        return raw().prepareCall(a0, a1, a2, a3);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
        return raw().prepareStatement(a0, a1);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
        return raw().prepareStatement(a0, a1);
    }

    @Override
    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
        return raw().prepareStatement(a0, a1);
    }

    @Override
    public Clob createClob() throws SQLException {
        return raw().createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return raw().createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return raw().createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return raw().createSQLXML();
    }

    @Override
    public boolean isValid(int a0) throws SQLException {
        // After close or a failed open this throws rather than returning false, because it goes
        // through raw().
        return raw().isValid(a0);
    }

    @Override
    public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
        clientInfoTarget().setClientInfo(a0, a1);
    }

    @Override
    public void setClientInfo(Properties a0) throws SQLClientInfoException {
        clientInfoTarget().setClientInfo(a0);
    }

    @Override
    public String getClientInfo(String a0) throws SQLException {
        // Unlike the setters, the getters go through raw() and throw a plain SQLException.
        return raw().getClientInfo(a0);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return raw().getClientInfo();
    }

    @Override
    public Array createArrayOf(String a0, Object[] a1) throws SQLException {
        return raw().createArrayOf(a0, a1);
    }

    @Override
    public Struct createStruct(String a0, Object[] a1) throws SQLException {
        return raw().createStruct(a0, a1);
    }

    @Override
    public void setSchema(String a0) throws SQLException {
        raw().setSchema(a0);
    }

    @Override
    public String getSchema() throws SQLException {
        return raw().getSchema();
    }

    @Override
    public void abort(Executor a0) throws SQLException {
        raw().abort(a0);
    }

    @Override
    public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
        raw().setNetworkTimeout(a0, a1);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return raw().getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> a0) throws SQLException {
        // Delegated as is, so this answers for the raw connection's types, not for this wrapper.
        return raw().unwrap(a0);
    }

    @Override
    public boolean isWrapperFor(Class<?> a0) throws SQLException {
        return raw().isWrapperFor(a0);
    }
}
