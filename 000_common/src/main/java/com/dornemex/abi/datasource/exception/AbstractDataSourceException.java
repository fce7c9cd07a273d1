/*
 * Checked base class for the data-source errors, with the three usual constructor forms. Its two
 * static helpers wrap a cause in a concrete subclass and throw it.
 */
package com.dornemex.abi.datasource.exception;

/**
 * Base of the errors met while reading, writing or analysing a data source.
 */
public abstract class AbstractDataSourceException extends Exception {

    private static final long serialVersionUID = -6179393270718591203L;

    protected AbstractDataSourceException(String message) {
        super(message);
    }

    protected AbstractDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }

    protected AbstractDataSourceException(Throwable cause) {
        super(cause);
    }

    /**
     * Throws the failure to read a data source as a DataSourceAccessException.
     */
    public static void accessExcetpion(Throwable cause) throws DataSourceAccessException {
        // Always throws, but is declared void, so the compiler still expects a return or throw
        // after the call.
        throw new DataSourceAccessException(cause);
    }

    /**
     * Throws the failure to store data as a DataSourcePersistenceException.
     */
    public static void persistenceExcetpion(Throwable cause) throws DataSourcePersistenceException {
        throw new DataSourcePersistenceException(cause);
    }
}
