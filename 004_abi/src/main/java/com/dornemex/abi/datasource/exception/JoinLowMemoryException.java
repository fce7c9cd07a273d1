/*
 * Data-source exception for a join task cancelled because memory ran low, carrying a message and
 * the cause.
 */
package com.dornemex.abi.datasource.exception;

/**
 * 内存不足，关联任务被取消
 */
public class JoinLowMemoryException extends AbstractDataSourceException {

    private static final long serialVersionUID = -1207392554188612398L;

    public JoinLowMemoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
