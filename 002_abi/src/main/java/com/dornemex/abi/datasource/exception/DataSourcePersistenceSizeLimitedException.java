/*
 * Puts the low-level cause under DataSourcePersistenceException, so handlers can tell the
 * size-limit case apart from other persistence failures by its type.
 */
package com.dornemex.abi.datasource.exception;

/**
 * Data can't be stored because the data file would exceed the allowed file size.
 */
public class DataSourcePersistenceSizeLimitedException extends DataSourcePersistenceException {

    private static final long serialVersionUID = 1L;

    public DataSourcePersistenceSizeLimitedException(Throwable cause) {
        super(cause);
    }
}
