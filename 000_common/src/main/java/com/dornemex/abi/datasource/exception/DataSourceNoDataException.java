/*
 * Checked data-source error for a source found empty where data is required; it carries only a
 * message, never a cause.
 */
package com.dornemex.abi.datasource.exception;

/**
 * A data source that must hold data holds none.
 */
public class DataSourceNoDataException extends AbstractDataSourceException {

    private static final long serialVersionUID = 1L;

    public DataSourceNoDataException(String message) {
        super(message);
    }
}
