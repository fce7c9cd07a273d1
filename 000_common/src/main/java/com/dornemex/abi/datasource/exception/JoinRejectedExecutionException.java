/*
 * Checked data-source error for a refused join task; it always takes a message and can also take
 * the underlying cause.
 */
package com.dornemex.abi.datasource.exception;

/**
 * A join task is refused (the join workers are busy or the task can't be submitted).
 */
public class JoinRejectedExecutionException extends AbstractDataSourceException {

    private static final long serialVersionUID = 1L;

    public JoinRejectedExecutionException(String message) {
        super(message);
    }

    public JoinRejectedExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
