/*
 * Puts the low-level cause under DataSourcePersistenceException, so handlers of that base type
 * also receive the no-space case.
 */
package com.dornemex.abi.datasource.exception;

/**
 * Data can't be stored because the device holding the data folder has no space left.
 */
public class DataSourcePersistenceNoSpaceException extends DataSourcePersistenceException {

    private static final long serialVersionUID = 1L;

    public DataSourcePersistenceNoSpaceException(Throwable cause) {
        super(cause);
    }
}
