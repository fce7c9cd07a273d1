/*
 * Data-source exception for a join task that ran past its time limit.
 */
package com.dornemex.abi.datasource.exception;

/**
 * 关联任务超时
 */
public class JoinTimeoutException extends AbstractDataSourceException {

    private static final long serialVersionUID = 4630181573904447186L;

    public JoinTimeoutException(String message) {
        super(message);
    }
}
