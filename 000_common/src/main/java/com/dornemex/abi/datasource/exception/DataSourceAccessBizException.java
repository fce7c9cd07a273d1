/*
 * Checked data-source error for a read refused on business grounds; its one constructor needs both
 * a message and the cause.
 */
package com.dornemex.abi.datasource.exception;

/**
 * A data source refuses a read for a business reason (its message is shown as it is).
 */
public class DataSourceAccessBizException extends AbstractDataSourceException {

    private static final long serialVersionUID = 1L;


    public DataSourceAccessBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
