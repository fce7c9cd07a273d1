/*
 * Data-source exception for a failed join of several entities, built either from a message or from
 * an underlying cause.
 */
package com.dornemex.abi.datasource.exception;

/**
 * 多实体关联（join）失败
 */
public class DataSourceJoinException extends AbstractDataSourceException {

    private static final long serialVersionUID = -2349715823349190421L;

    public DataSourceJoinException(String message) {
        super(message);
    }

    public DataSourceJoinException(Throwable cause) {
        super(cause);
    }
}
