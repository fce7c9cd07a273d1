/*
 * Signals that a source's data can't be analysed as asked; both constructors pass the message, and
 * the cause if given, to the parent.
 */
package com.dornemex.abi.datasource.exception;

/**
 * Data can't be analysed as asked (a value or relation doesn't fit).
 */
public class UnAnalysableException extends AbstractDataSourceException {

    private static final long serialVersionUID = 1L;

    public UnAnalysableException(String message) {
        super(message);
    }

    public UnAnalysableException(String message, Throwable cause) {
        super(message, cause);
    }
}
