/*
 * Raised when a database driver does not support the running JDK version; sub-code 105 gives code
 * 2020105.
 */
package com.dornemex.abi.data.exception.db;

/**
 * <p>
 * Title: DBDriverUnsupportedJDKVersionException.java
 * </p>
 */
public class DBDriverUnsupportedJDKVersionException extends AbstractDBConnectException {

    private static final long serialVersionUID = 4088680559865760449L;

    /**
     * @param message
     */
    public DBDriverUnsupportedJDKVersionException(String message) {
        super(message, ErrorCode.DB_NSUPPORT_JDK_VERSION);
    }

    /**
     * @param throwable
     * @param driverName
     */
    public DBDriverUnsupportedJDKVersionException(Throwable throwable, String driverName) {
        // Reuses the driver-load message text, "load DB-Driver <name> fail.", and keeps the
        // throwable as cause.
        super(("load DB-Driver " + driverName + " fail."), throwable, ErrorCode.DB_NSUPPORT_JDK_VERSION);
    }

}
