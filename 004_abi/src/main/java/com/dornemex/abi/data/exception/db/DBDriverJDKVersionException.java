/*
 * Checked exception for a driver class that needs a newer JDK than the one running. It keeps the
 * driver name for callers and builds its message from that name.
 */
package com.dornemex.abi.data.exception.db;

/**
 * 驱动类要求的 JDK 版本高于当前运行环境
 */
public class DBDriverJDKVersionException extends Exception {

    private static final long serialVersionUID = -2285467126374902213L;

    private final String driverName;

    public DBDriverJDKVersionException(String driverName, Throwable cause) {
        super("DB-Driver " + driverName + " needs a newer JDK.", cause);
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }
}
