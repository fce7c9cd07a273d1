/*
 * Checked data-source error for a failed read, carrying a message, a cause or both;
 * accessExcetpion in the base class throws it with a cause only.
 */
package com.dornemex.abi.datasource.exception;

/**
 * A data source can't be read.
 */
public class DataSourceAccessException extends AbstractDataSourceException {

    private static final long serialVersionUID = 1L;

    public DataSourceAccessException(String message) {
        super(message);
    }

    public DataSourceAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataSourceAccessException(Throwable cause) {
        super(cause);
    }
}
