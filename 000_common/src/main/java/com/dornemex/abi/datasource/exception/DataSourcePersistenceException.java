/*
 * Checked data-source error for data that cannot be written out, carrying a message, a cause or
 * both; persistenceExcetpion in the base class throws it wrapping a cause.
 */
package com.dornemex.abi.datasource.exception;

/**
 * Data can't be stored (written to a data file or table).
 */
public class DataSourcePersistenceException extends AbstractDataSourceException {

    private static final long serialVersionUID = 1L;

    public DataSourcePersistenceException(String message) {
        super(message);
    }

    public DataSourcePersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourcePersistenceException(Throwable cause) {
        super(cause);
    }
}
