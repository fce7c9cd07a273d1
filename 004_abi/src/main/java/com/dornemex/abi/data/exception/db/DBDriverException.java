/*
 * Raised when a database driver fails to load. The message reads "load DB-Driver <name> fail." and
 * the code is 2020102; the second constructor also keeps the underlying throwable as cause.
 */
package com.dornemex.abi.data.exception.db;

public class DBDriverException extends AbstractDBConnectException {

    private static final long serialVersionUID = -2513143203954761858L;

    /**
     * @param driverName
     */
    public DBDriverException(String driverName) {
        super("load DB-Driver " + driverName + " fail.", ErrorCode.CONNECT_LOAD_DRIVER);

    }

    public DBDriverException(Throwable throwable, String driverName) {
        super("load DB-Driver " + driverName + " fail.", throwable, ErrorCode.CONNECT_LOAD_DRIVER);
    }

}
