/*
 * Every overload funnels into closeQuietly, which skips null, so one failing close never keeps the
 * resources after it from being closed.
 */
package com.dornemex.abi.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;

/**
 * Closes streams, iterators and JDBC resources quietly: a failure to close is logged, not thrown.
 */
public class CloseUtil {

    private CloseUtil() {
    }

    /**
     * Closes the JDBC resources of one query, the result set first and the connection last.
     */
    public static void close(Connection conn, Statement stmt, ResultSet rs) {
        // Dependents go first: the result set belongs to the statement and the statement to the
        // connection.
        close(rs);
        close(stmt);
        close(conn);
    }

    public static void close(Statement stmt, ResultSet rs) {
        close(rs);
        close(stmt);
    }

    /**
     * Closes each given resource in the given order; nulls are skipped.
     */
    public static void close(AutoCloseable... closeables) {
        // A null array returns at once; null entries inside it are skipped one by one.
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            closeQuietly(closeable);
        }
    }

    /**
     * Closes in the collection's iteration order, so a List keeps its order.
     */
    public static void close(Collection<? extends AutoCloseable> closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            closeQuietly(closeable);
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // The message names the resource class, which tells which of several closes failed.
            LogUtil.warn("close " + closeable.getClass().getName() + " failed: " + e.getMessage(), e);
        }
    }
}
