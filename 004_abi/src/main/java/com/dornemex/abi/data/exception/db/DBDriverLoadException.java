/*
 * Checked exception for a connection pool that fails to load a driver class. It carries the driver
 * name and the underlying cause so callers can report both.
 */
package com.dornemex.abi.data.exception.db;

/**
 * 连接池加载驱动类失败
 */
public class DBDriverLoadException extends Exception {

    private static final long serialVersionUID = 6174331826337302163L;

    private final String driverName;

    public DBDriverLoadException(String driverName, Throwable cause) {
        super("load DB-Driver " + driverName + " fail.", cause);
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }
}
